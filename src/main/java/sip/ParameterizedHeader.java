/*
 * Base for header values that carry named parameters. The list is null until parseParameters or
 * setParameter creates it, and the getters return null while it is missing. parseParameters builds
 * the list through createParameters, which subclasses override to choose the list type. toString
 * prints only the list, and Expires puts its own value in front of it. clone copies the list so
 * the copy's parameters change independently.
 */
package sip;

import sip.core.ParameterList;
import sip.util.HeaderStrings;

/**
 * Header value carrying a list of parameters.
 */
public abstract class ParameterizedHeader extends Header2 {
    private ParameterList params;

    protected ParameterList createParameters(String str, String sep) {
        return new ParameterList(str, sep);
    }

    /**
     * Long.parseLong throws NumberFormatException for a missing (null) or non-decimal parameter.
     * DigestCredentials.getNonceCount relies on that to report -1.
     */
    public long getLong(String name) {
        return Long.parseLong(getParameter(name));
    }

    public synchronized String getParameter(String name) {
        return params == null ? null : params.get(name);
    }

    public String getParameterValue(String name) {
        return getParameter(name);
    }

    public synchronized String getUnquotedParameter(String name) {
        return params == null ? null : HeaderStrings.unquote(params.get(name));
    }

    public synchronized void removeParameter(String name) {
        if (params != null) {
            params.remove(name);
        }
    }

    public void setLongParameter(String name, long value) {
        setParameter(name, String.valueOf(value));
    }

    public synchronized void setParameter(String name, String value) {
        if (params == null) {
            params = new ParameterList();
        }
        params.put(name, value);
    }

    /**
     * Replaces any earlier list as a whole, so parameters set before parsing are lost.
     */
    protected synchronized void parseParameters(String str, String sep) {
        if (str == null) {
            throw new IllegalArgumentException("str is null");
        } else if (sep == null) {
            throw new IllegalArgumentException("sep is null");
        } else {
            params = createParameters(str, sep);
        }
    }

    public void putParameter(String name, String value) {
        setParameter(name, value);
    }

    @Override
    public synchronized Object clone() {
        ParameterizedHeader a = (ParameterizedHeader) super.clone();
        synchronized (a) {
            // clone the parameter if any.
            if (this.params != null) {
                a.params = (ParameterList) params.clone();
            }
        }
        return a;
    }

    @Override
    public synchronized String toString() {
        return params == null ? "" : params.toString();
    }
}
