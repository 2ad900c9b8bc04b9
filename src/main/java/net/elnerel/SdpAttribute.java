/*
 * Holds one SDP a= line as a name and an optional value, parsing a=name:value or a flag line
 * a=name and printing it back with toLine. Equality and hashing compare the name:value text, so
 * subclasses with the same text, or a plain SdpAttribute, compare equal.
 */
package net.elnerel;

import java.io.Serializable;

public class SdpAttribute implements Serializable {

    protected String name;
    protected String value;

    public SdpAttribute(String line) {

        if (line == null || !line.startsWith("a=")) {
            throw new IllegalArgumentException("illegal attribute line (\"" + line + "\")");
        }

        // The colon search starts after the prefix: a=rtpmap:0 PCMU/8000 gives name rtpmap and the
        // untrimmed value 0 PCMU/8000, a=sendrecv has no colon and becomes a flag with null value,
        // and a=:x is rejected for its empty name.
        int sePos = line.indexOf(":", 2);
        if (sePos > 2) {
            name = line.substring(2, sePos).trim();
            value = line.substring(sePos + 1);
        } else if (2 == sePos) {
            throw new IllegalArgumentException("illegal attribute line (\"" + line + "\")");
        } else {
            name = line.substring(2).trim();
            value = null;
        }

        // Also rejects a= alone and names made only of whitespace.
        if (name.length() == 0) {
            throw new IllegalArgumentException("illegal attribute line (\"" + line + "\")");
        }
    }

    public SdpAttribute(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public SdpAttribute() {
    }

    public String getName() {
        return name;
    }

    public String toLine() {
        return ("a=" + this.toString() + "\r\n");
    }

    public String getPayloadId() {
        return null;
    }

    public String getValue() {
        return value;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object object) {
        if (object == this) {
            return true;
        } else if ((object == null) || !(object instanceof SdpAttribute)) {
            return false;
        } else { // casting
            SdpAttribute sdp = (SdpAttribute) object;
            return this.toString().equals(sdp.toString());
        }
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public int hashCode() {
        return this.toString().hashCode();
    }

    @Override
    public String toString() {
        if (value == null) {
            return name;
        } else {
            return (name + ":" + value);
        }
    }
}
