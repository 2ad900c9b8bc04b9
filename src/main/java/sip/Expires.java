package sip;

/**
 * This header is in seconds.
 * <p>
 * Expires: 1000
 * <p>
 * May have comments.
 * <p>
 * Expires SHOULD = "Expires" HCOLON ttl [SEMI comment]
 */
public class Expires extends ParameterizedHeader {

    /**
     * Time in elapsed seconds after which content expires
     */
    private long deltaSeconds;

    public Expires() {
        // -1 means no delta has been set.
        this.deltaSeconds = -1;
    }

    public Expires(String value) {
        this.deltaSeconds = -1;
        if (value == null) {
        } else {
            // For example, "3600;foo=bar" gives 3600 with parameters "foo=bar". A null value
            // leaves the delta at -1. A ';' at index 0 is not split off, so parseLong throws
            // NumberFormatException.
            int idx = value.indexOf(";");
            if (idx > 0) {
                this.deltaSeconds = Long.parseLong(value.substring(0, idx).trim());
                parseParameters(value.substring(idx + 1), ";");
            } else {
                deltaSeconds = Long.parseLong(value);
            }
        }
    }

    @Override
    public synchronized Object clone() {
        return (Expires) super.clone();
    }

    /**
     * Returns the delta in seconds of this object, -1 if not set.
     */
    public synchronized long getDeltaSeconds() {
        return deltaSeconds;
    }

    /**
     * Sets the time in seconds to expire of this object. The value must be greater
     * or equal to 0.
     */
    public synchronized void setDeltaSeconds(long deltaSeconds) {
        this.deltaSeconds = deltaSeconds;
    }

    // the delta followed by the parameters
    @Override
    public synchronized String toString() {
        // An unset delta is written as -1.
        return String.valueOf(deltaSeconds) + super.toString();
    }
}
