package sip;

/**
 * place holder for non parsed value (parse can be done after because tokenizing
 * need to tell the difference between"" and empty = the header has no value
 * while "" should be an existing empty string
 */

public class RawValue extends Header2 {
    /**
     * Holds the unparsed text. HeaderField.getParsed replaces this object with a typed value on
     * first access.
     */
    private String raw;

    public RawValue(String raw) {
        this.raw = raw;
    }

    public String getValue() {
        return raw;
    }

    @Override
    public String toString() {
        return raw;
    }
}
