/*
 * An EditText that reads validation settings from its XML attributes (minLength, required,
 * charType, ignoreLineSeparator) once at construction and exposes them through getters. It does
 * not apply these settings itself.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import oss.FieldKinds;

public class OssEditText extends EditText {

    private int minLength;
    private boolean required;
    private FieldKinds.FieldKind charType;
    private boolean ignoreLineSeparator;

    public OssEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Attributes are looked up with a null namespace, so they are written without a prefix in
        // the layout. Absent ones default to 0 and false.
        this.minLength = attrs.getAttributeIntValue(null, "minLength", 0);
        this.required = attrs.getAttributeBooleanValue(null, "required", false);
        // The raw attribute string is converted by FieldKinds.parseCharType. Android returns null
        // for an attribute that is not set.
        this.charType = FieldKinds.parseCharType(attrs.getAttributeValue(null, "charType"));
        this.ignoreLineSeparator = attrs.getAttributeBooleanValue(null, "ignoreLineSeparator", false);
    }

    /**
     * 改行とCRを無視するかを取得する
     *
     * @return true 改行とCRを無視する
     */
    public boolean isIgnoreLineSeparator() {
        return this.ignoreLineSeparator;
    }

    /**
     * 必須かを取得する
     *
     * @return true 必須
     */
    public boolean isRequired() {
        return this.required;
    }

    /**
     * 文字種別を取得する
     *
     * @return 文字種別
     */
    public FieldKinds.FieldKind getCharType() {
        return this.charType;
    }

    /**
     * 最小文字数を取得する
     *
     * @return 最小文字数
     */
    public int getMinLength() {
        return this.minLength;
    }
}
