/*
 * Parses and formats an SDP bandwidth line b=modifier:value; b=AS:64 yields modifier AS and
 * bandwidth 64 and prints back as b=AS:64 followed by CRLF.
 */
package net.elnerel;

import java.io.Serializable;

public class BandwidthAttribute implements Serializable {

    private long bandwidth;
    private String modifier;

    public BandwidthAttribute(String line) {
        if (line == null || !line.startsWith("b=")) {
            throw new IllegalArgumentException("illegal bandwidth line (\"b=\")");
        }

        // The colon search starts after the prefix; b=:64 is accepted with an empty modifier, and
        // a non-numeric value makes Long.parseLong throw NumberFormatException.
        int sepPos = line.indexOf(":", 2);
        if (sepPos < 0) {
            throw new IllegalArgumentException("illegal bandwidth line (\"b=\")");
        }

        this.modifier = line.substring(2, sepPos);
        this.bandwidth = Long.parseLong(line.substring(sepPos + 1));
    }

    public BandwidthAttribute() {
    }

    public String toLine() {
        return ("b=" + this.toString() + "\r\n");
    }

    @Override
    public boolean equals(Object object) {
        if (object == this) {
            return true;
        } else if ((object == null) || !(object instanceof BandwidthAttribute)) {
            return false;
        } else { // casting
            BandwidthAttribute sdp = (BandwidthAttribute) object;
            return this.toString().equals(sdp.toString());
        }
    }

    @Override
    public int hashCode() {
        return this.toString().hashCode();
    }

    @Override
    public String toString() {
        return (modifier + ":" + bandwidth);
    }
}
