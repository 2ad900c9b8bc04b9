package sip;

/**
 * Free text value, kept as received, e.g. Call-ID or User-Agent.
 */
public class TextHeaderValue extends Header2 {

    private String text;

    public TextHeaderValue(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
