package oss;

import oss.FieldKinds.FieldKind;

/**
 * 応答項目1つの定義。
 * required: the element must be present. emptyAllowed: an empty value passes whatever the length
 * limits. Lengths count characters; a negative maximum means no limit. allowedValues, when given, lists the only values that pass.
 */
public class FieldSpec {
    private String name;
    private boolean required;
    private boolean emptyAllowed;
    private int minLength;
    private int maxLength;
    private FieldKind kind;
    private String[] allowedValues;

    public FieldSpec(String name, boolean required, boolean emptyAllowed, int minLength, int maxLength, FieldKind kind) {
        this(name, required, emptyAllowed, minLength, maxLength, kind, null);
    }

    public FieldSpec(String name, boolean required, boolean emptyAllowed, int minLength, int maxLength, FieldKind kind, String[] allowedValues) {
        this.name = name;
        this.required = required;
        this.emptyAllowed = emptyAllowed;
        this.minLength = minLength;
        this.maxLength = maxLength;
        this.kind = kind;
        this.allowedValues = allowedValues;
    }

    public String getName() {
        return name;
    }

    public boolean isRequired() {
        return required;
    }

    /**
     * Checks one value against this definition.
     */
    public boolean accepts(String value) {
        if (value.length() == 0) {
            return emptyAllowed;
        }
        if (value.length() < minLength || (maxLength >= 0 && maxLength < value.length())) {
            return false;
        }
        if (!kind.matches(value)) {
            return false;
        }
        if (allowedValues != null) {
            for (String allowed : allowedValues) {
                if (allowed.equals(value)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }
}
