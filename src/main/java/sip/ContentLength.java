/*
 * Holds a length parsed from decimal text, where Long.parseLong throws on bad text. A negative
 * length prints as an empty string.
 */
package sip;

public class ContentLength extends Header2 {

    private long length;

    public ContentLength(long len) {
        this.length = len;
    }

    public ContentLength(String num) {
        this.length = Long.parseLong(num);
    }

    public long getLength() {
        return length;
    }

    @Override
    public String toString() {
        if (length < 0) {
            return "";
        } else {
            return Long.toString(length);
        }
    }
}
