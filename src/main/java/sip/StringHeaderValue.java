package sip;

/**
 * Value made of a main part and optional ";" parameters, e.g. Content-Type or Event.
 */
public class StringHeaderValue extends ParameterizedHeader {

    private String value;

    public StringHeaderValue(String text) {
        int idx = text.indexOf(';');
        if (idx > 0) {
            value = text.substring(0, idx).trim();
            parseParameters(text.substring(idx + 1), ";");
        } else {
            value = text.trim();
        }
    }

    public String getValue() {
        return value;
    }

    @Override
    public synchronized String toString() {
        return value + super.toString();
    }
}
