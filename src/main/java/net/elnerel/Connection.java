package net.elnerel;

import java.io.Serializable;

/**
 * Holds one SDP c= field as three strings. Equality and hashing both go through toString, so two
 * connections are equal exactly when their rendered "net addr address" text matches.
 */
public class Connection implements Serializable {

    private String netType;
    private String addrType;
    private String address;

    /**
     * Constructs the Connection object from a SDP connection field line.
     * @param connLine The SDP connection field line with 'c=' header.
     */
    public Connection(String connLine) {
        // The line must carry the c= prefix; parsing starts at index 2, right after it.
        if ((connLine == null) || !(connLine.startsWith("c="))) {
            throw new IllegalArgumentException("illegal connection line (\"" + connLine + "\")");
        }
        int sep = connLine.indexOf(" ", 2);
        if (sep < 0) {
            throw new IllegalArgumentException("illegal connection line (\"" + connLine + "\")");
        }
        int sep2 = connLine.indexOf(" ", sep+1);
        if (sep2 < 0) {
            throw new IllegalArgumentException("illegal connection line (\"" + connLine + "\")");
        }
        netType = connLine.substring(2, sep).trim();
        addrType = connLine.substring(sep+1, sep2).trim();
        address = connLine.substring(sep2+1).trim();

        // A space directly after "c=", or two spaces in a row, leaves an empty field and is
        // rejected here.
        if ((netType == null) || (netType.length() == 0) ||
                (addrType == null) || (addrType.length() == 0) ||
                (address == null) || (address.length() == 0)) {
            throw new IllegalArgumentException("illegal connection line (\"" + connLine + "\")");
        }
    }

    /**
     * Creates a new connection object.
     *
     * @param netType The network type.
     * @param addrType The address type.
     * @param address The address.
     */
    public Connection(String netType, String addrType, String address) {
        this.netType = netType;
        this.addrType = addrType;
        this.address = address;
    }

    /**
     * Leaves all fields null, and toString then renders "null null null".
     */
    public Connection() {

    }

    public static Connection ofAddress(String adr, boolean hasIpv6) {
        return new Connection("IN", hasIpv6 ? "IP6" : "IP4", adr);
    }

    public static Connection ofAnyAddress(boolean hasIpv6) {
        return ofAddress("0.0.0.0", hasIpv6);
    }

    /**
     * Provides the address type.
     *
     * @return The type of address, String type IPv4 or IPv6.
     */
    public String getAddrType() {
        return addrType;
    }

    /**
     * Provides the network address.
     *
     * @return The address, and IPv4 or IPv6 type address.
     */
    public String getAddress() {
        return address;
    }

    /**
     * Like call the toString(), and find relative field name, combine
     * with the value, and add line separator(\r\n).
     * @return A line of SDP protocol starting with c=
     */
    public String toLine() {
        return ("c=" + toString() + "\r\n");
    }

    /**
     * Compares an object with this one for equality.
     *
     * @param other The object to compare with this one.
     *
     * @return <code>true</code> if the two objects are deemed to be equal,
     * <code>false</code> otherwise.  Two connections are equal
     * if the results of their <code>toString()</code> methods are equal.
     */
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (other == null || !(other instanceof Connection)) {
            return false;
        }
        Connection othConn = (Connection) other;
        return toString().equals(othConn.toString());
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
     * Provides a string representation of this connection.
     *
     * @return The string.
     */
    @Override
    public String toString() {
        return netType + " " + addrType + " " + address;
    }
}
