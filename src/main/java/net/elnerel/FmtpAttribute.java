/*
 * Represents an SDP fmtp attribute, splitting its value at the first space into a format and a
 * parameter string and rebuilding the value whenever either is set.
 */
package net.elnerel;

public class FmtpAttribute extends SdpAttribute {

    private String format;
    private String parameters;

    public FmtpAttribute(String line) {
        // The inherited parser extracts name and value; parseValue then rejects any name other
        // than fmtp and a line without a value.
        super(line);
        this.parseValue();
    }

    public FmtpAttribute() {
        super.setName("fmtp");
    }

    private void parseValue() {
        if (this.value == null) {
            throw new IllegalArgumentException("invalid attribute value (" + this.value + ")");
        } else if (!"fmtp".equals(this.name)) {
            throw new IllegalArgumentException("invalid attribute value (" + this.value + ")");
        }

        // Example: 101 0-15 gives format 101 and parameters 0-15; a value with no space, such as
        // 101, gives an empty parameter string.
        int pos = this.value.indexOf(" ", 0);
        if (pos < 0) {
            format = this.value;
            this.parameters = "";
        } else {
            format = this.value.substring(0, pos);
            this.parameters = this.value.substring(pos + 1);
        }
    }

    private void rebuildValue() {
        StringBuffer s = new StringBuffer();

        s.append(format);

        // Null or empty parameters drop the separating space, so 101 with no parameters rebuilds
        // as just 101.
        if (this.parameters != null && this.parameters.length() > 0) {
            s.append(" ");
            s.append(this.parameters);
        }

        this.value = s.toString();
    }

    @Override
    public String getPayloadId() {
        return "" + this.format;
    }

    @Override
    public boolean equals(Object arg0) {
        return super.equals(arg0);
    }

    @Override
    public void setValue(String value) {
        super.setValue(value);
        this.parseValue();
    }

    public String getParameters() {
        return this.parameters;
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    public void setParameters(String parameters) {
        this.parameters = parameters;
        this.rebuildValue();
    }

    public void setFormat(String format) {
        this.format = format;
        this.rebuildValue();
    }
}
