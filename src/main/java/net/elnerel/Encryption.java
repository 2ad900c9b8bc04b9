package net.elnerel;

import java.io.Serializable;

public class Encryption implements Serializable {

    private String method;
    private String key;

    /**
     * Constructs the Encryption object from a SDP encryption line.
     * @param encryptLine The SDP encryption line with 'k=' header.
     */
    public Encryption(String encryptLine) {
        if ((encryptLine == null) || !(encryptLine.startsWith("k="))) {
            throw new IllegalArgumentException("illegal encryption (\"" + encryptLine + "\")");
        }
        // Only the first colon splits the line, so a key may itself contain colons. For example,
        // "k=clear:7612" yields method "clear" and key "7612".
        int sep = encryptLine.indexOf(":", 2);
        if (sep > 2) {
            method = encryptLine.substring(2, sep).trim();
            // Unlike the method, the key is kept untrimmed.
            key = encryptLine.substring(sep+1);
        } else if (2 == sep) {
            // no method before the separator
            throw new IllegalArgumentException("illegal encryption (\"" + encryptLine + "\")");
        } else {
            // Without a colon the key stays null, and toString renders the method alone, as in
            // "k=prompt".
            method = encryptLine.substring(2).trim();
        }

        if ((method == null) || (method.length() == 0)) {
            throw new IllegalArgumentException("illegal encryption (\"" + encryptLine + "\")");
        }
    }

    public Encryption() {

    }


    /**
     * Like call the toString(), and find relative field name, combine
     * with the value, and add line separator(\r\n).
     * @return A line of SDP protocol, like k=clear:7612
     */
    public String toLine() {
        return ("k=" + toString() + "\r\n");
    }

    /**
     * Compares an object with this one for equality.
     *
     * @param other The object to compare with this one.
     *
     * @return <code>true</code> if the two objects are deemed to be equal,
     * <code>false</code> otherwise.  Two encryption keys are equal
     * if the results of their <code>toString()</code> methods are equal.
     */
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (other == null || !(other instanceof Encryption)) {
            return false;
        }
        Encryption othEnc = (Encryption) other;
        return toString().equals(othEnc.toString());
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
     * Provides a string representation of this encryption key.
     *
     * @return The string.
     */
    public String toString() {
        if (key == null) {
            return method;
        }
        return method + ":" + key;
    }

}
