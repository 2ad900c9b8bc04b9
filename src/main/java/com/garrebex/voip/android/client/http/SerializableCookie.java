package com.garrebex.voip.android.client.http;

import org.apache.http.cookie.Cookie;

import java.io.Serializable;
import java.util.Date;

/**
 * A cookie that FileCookieStore can write to its file: a copy of the given cookie's fields.
 */
public class SerializableCookie implements Cookie, Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String value;
    private final String comment;
    private final String commentURL;
    private final Date expiryDate;
    private final String domain;
    private final String path;
    private final int[] ports;
    private final boolean secure;
    private final int version;

    public SerializableCookie(Cookie cookie) {
        name = cookie.getName();
        value = cookie.getValue();
        comment = cookie.getComment();
        commentURL = cookie.getCommentURL();
        expiryDate = cookie.getExpiryDate();
        domain = cookie.getDomain();
        path = cookie.getPath();
        ports = cookie.getPorts();
        secure = cookie.isSecure();
        version = cookie.getVersion();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public String getComment() {
        return comment;
    }

    @Override
    public String getCommentURL() {
        return commentURL;
    }

    @Override
    public Date getExpiryDate() {
        return expiryDate;
    }

    @Override
    public boolean isPersistent() {
        return expiryDate != null;
    }

    @Override
    public String getDomain() {
        return domain;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public int[] getPorts() {
        return ports;
    }

    @Override
    public boolean isSecure() {
        return secure;
    }

    @Override
    public int getVersion() {
        return version;
    }

    @Override
    public boolean isExpired(Date date) {
        return expiryDate != null && expiryDate.getTime() <= date.getTime();
    }
}
