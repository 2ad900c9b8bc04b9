/*
 * Represents an SDP rtpmap attribute mapping a payload type to an encoding name, clock rate and
 * optional encoding parameters, parsed from the value and written back into it by each setter.
 */
package net.elnerel;

public class RtpMapAttribute extends SdpAttribute {

    private int payloadType;
    private String encodingName;
    private String clockRate;
    private String encodingParams;

    public RtpMapAttribute(String line) {
        super(line);
        this.parseValue();
    }

    public RtpMapAttribute() {
        super.setName("rtpmap");
    }

    private void parseValue() {
        if (this.value == null) {
            throw new IllegalArgumentException("invalid attribute value (" + this.value + ")");
        } else if ("rtpmap".equals(this.name) != true) {
            throw new IllegalArgumentException("invalid attribute value (" + this.value + ")");
        }

        // Example: 97 opus/48000/2 gives payload type 97, encoding opus, clock rate 48000 and
        // parameters 2, while 0 PCMU/8000 gives clock rate 8000 and null parameters; the first
        // slash is searched only after the first space.
        int mainSeparator = this.value.indexOf(" ");
        int clockSeparator = this.value.indexOf("/", mainSeparator + 1);
        int channelSeparator = this.value.indexOf("/", clockSeparator + 1);

        // The positions are computed before this check, but nothing is read from them unless both
        // the space and the first slash exist.
        if (mainSeparator < 0 || clockSeparator < 0) {
            throw new IllegalArgumentException("invalid attribute value (" + this.value + ")");
        }

        // A non-numeric payload type throws NumberFormatException, a subclass of
        // IllegalArgumentException, so callers catching the latter still see it.
        this.payloadType = Integer.parseInt(this.value.substring(0, mainSeparator));
        this.encodingName = this.value.substring(mainSeparator + 1, clockSeparator);

        if (channelSeparator > clockSeparator) {
            this.clockRate = this.value.substring(clockSeparator + 1, channelSeparator).trim();
            this.encodingParams = this.value.substring(channelSeparator + 1);
        } else {
            this.clockRate = this.value.substring(clockSeparator + 1).trim();
            this.encodingParams = null;
        }
    }

    private void rebuildValue() {
        StringBuffer s = new StringBuffer();

        s.append(payloadType);
        s.append(" ");
        s.append(encodingName);
        s.append("/");
        s.append(clockRate);
        // Null parameters omit the second slash, so a parsed two-part value rebuilds in the same
        // form.
        if (encodingParams != null) {
            s.append("/");
            s.append(encodingParams);
        }

        this.value = s.toString();
    }

    @Override
    public String getPayloadId() {
        // Returns the payload number as text, e.g. 97, the same kind of key FmtpAttribute returns
        // from its format field.
        return "" + this.payloadType;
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

    public String getClockRate() {
        return this.clockRate;
    }

    public String getEncodingName() {
        return this.encodingName;
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    public void setClockRate(String clockRate) {
        this.clockRate = clockRate;
        this.rebuildValue();
    }

    public void setEncodingName(String encodingName) {
        this.encodingName = encodingName;
        this.rebuildValue();
    }

    public void setPayloadType(int payloadType) {
        this.payloadType = payloadType;
        this.rebuildValue();
    }
}
