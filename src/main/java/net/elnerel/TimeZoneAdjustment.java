package net.elnerel;

import java.io.Serializable;

/**
 * A "z=" line of time zone adjustments.
 */
public class TimeZoneAdjustment implements Serializable {

    private final String adjustments;

    public TimeZoneAdjustment(String zoneLine) {
        if (zoneLine == null || !zoneLine.startsWith("z=")) {
            throw new IllegalArgumentException("illegal time zone (\"" + zoneLine + "\")");
        }
        adjustments = zoneLine.substring(2).trim();
    }

    public String toLine() {
        return "z=" + adjustments + "\r\n";
    }
}
