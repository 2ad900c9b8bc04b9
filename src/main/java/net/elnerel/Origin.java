package net.elnerel;

import java.io.Serializable;

/**
 * Holds one SDP o= field as six strings. Equality and hashing go through toString.
 */
public class Origin implements Serializable, Cloneable {

    private String username;
    private String sessionId;
    private String sessionVersion;
    private String netType;
    private String addrType;
    private String address;

    /**
     * Constructs the Origin from a SDP owner line.
     * @param originLine The SDP origin field line with 'o=' header.
     */
    public Origin(String originLine) {
        if ((originLine == null) || !(originLine.startsWith("o="))) {
            throw new IllegalArgumentException("illegal origin (\"" + originLine + "\")");
        }
        // Six fields need five separating spaces, and each missing one throws.
        int sep = originLine.indexOf(" ", 2);
        if (sep < 0) {
            throw new IllegalArgumentException("illegal origin (\"" + originLine + "\")");
        }

        int sep2 = originLine.indexOf(" ", sep+1);
        if (sep2 < 0) {
            throw new IllegalArgumentException("illegal origin (\"" + originLine + "\")");
        }

        int sep3 = originLine.indexOf(" ", sep2+1);
        if (sep3 < 0) {
            throw new IllegalArgumentException("illegal origin (\"" + originLine + "\")");
        }

        int sep4 = originLine.indexOf(" ", sep3+1);
        if (sep4 < 0) {
            throw new IllegalArgumentException("illegal origin (\"" + originLine + "\")");
        }

        int sep5 = originLine.indexOf(" ", sep4+1);
        if (sep5 < 0) {
            throw new IllegalArgumentException("illegal origin (\"" + originLine + "\")");
        }

        username = originLine.substring(2, sep).trim();
        sessionId = originLine.substring(sep+1, sep2).trim();
        sessionVersion = originLine.substring(sep2+1, sep3).trim();
        netType = originLine.substring(sep3+1, sep4).trim();
        addrType = originLine.substring(sep4+1, sep5).trim();
        address = originLine.substring(sep5+1).trim();

        if ((username == null) || (username.length() == 0) ||
                (sessionId == null) || (sessionId.length() == 0) ||
                (sessionVersion == null) || (sessionVersion.length() == 0) ||
                (netType == null) || (netType.length() == 0) ||
                (addrType == null) || (addrType.length() == 0) ||
                (address == null) || (address.length() == 0)) {
            throw new IllegalArgumentException("illegal origin (\"" + originLine + "\")");
        }

    }

    /**
     * Constructs the Origin from the given data.
     * @param username The username.
     * @param sessionId The session id.
     * @param sessionVersion The session version.
     * @param netType The network type.
     * @param addrType The address type.
     * @param address The address.
     */
    public Origin(String username, String sessionId, String sessionVersion,
            String netType, String addrType, String address) {
        this.username = username;
        this.sessionId = sessionId;
        this.sessionVersion = sessionVersion;
        this.netType = netType;
        this.addrType = addrType;
        this.address = address;
    }

    /**
     * Leaves all fields null, and toString renders each of them as the text "null".
     */
    public Origin() {

    }

    private static final boolean differs(String oneValue, String otherValue) {
        if (oneValue == null) {
            return otherValue != null;
        }
        if (otherValue == null) {
            return true;
        }
        return (!oneValue.equals(otherValue));
    }

    /**
     * Method getAddress
     *
     * @return String
     */
    public String getAddress() {
        return address;
    }

    /**
     * Method getAddrType
     *
     * @return String
     */
    public String getAddrType() {
        return addrType;
    }

    public String toLine() {
        return ("o=" + toString() + "\r\n");
    }

    /**
     * All fields are immutable strings, so the shallow copy from super.clone cannot be changed
     * through the original.
     */
    public Object clone() throws CloneNotSupportedException {
        return (Origin) super.clone();

    }

    /**
     * Indicates whether this origin has been modified from
     * another origin.
     *
     * @param other
     *            The other origin.
     */
    public boolean isModifiedFrom(Origin other) {
        // Only session id and version are compared, so a change of username, network or address
        // alone does not count as modified. A null other always counts as modified.
        if (other == null) {
            // force true if null
            return true;
        }
        if (differs(other.sessionId, this.sessionId)) {
            return true;
        }
        if (differs(other.sessionVersion, this.sessionVersion)) {
            return true;
        }
        return false;
    }

    /**
     * Compares an object with this one for equality.
     *
     * @param other The object to compare with this one.
     *
     * @return <code>true</code> if the two objects are deemed to be equal,
     * <code>false</code> otherwise.  Two origins are equal if the
     * results of their <code>toString()</code> methods are equal.
     */
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (other == null || !(other instanceof Origin)) {
            return false;
        }
        Origin othOrig = (Origin) other;
        return toString().equals(othOrig.toString());
    }

    /**
     * Returns the hash code for this object.
     *
     * @return The hash code.
     */
    public int hashCode() {
        return toString().hashCode();
    }

    /**
     * Provides a string representation of this origin.
     *
     * @return The string.
     */
    public String toString() {
        return username + " " + sessionId + " " + sessionVersion + " " +
               netType + " " + addrType + " " + address;
    }

}
