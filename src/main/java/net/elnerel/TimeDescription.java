package net.elnerel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A "t=" line with the "r=" lines that follow it.
 */
public class TimeDescription implements Serializable {

    private final List<String> lines = new ArrayList<String>();

    /**
     * Copies the lines, the t= line first, as read from the SDP text.
     */
    public TimeDescription(List<String> lines) {
        if (lines == null || lines.isEmpty() || !lines.get(0).startsWith("t=")) {
            throw new IllegalArgumentException("illegal timing (\"" + lines + "\")");
        }
        for (String line : lines) {
            this.lines.add(line.trim());
        }
    }

    /**
     * A t= line of NTP start and stop times; 0 0 is an unbounded session.
     */
    public TimeDescription(long startTime, long endTime) {
        lines.add("t=" + startTime + " " + endTime);
    }

    /**
     * The lines, each ended by CR LF.
     */
    public String toLine() {
        StringBuilder sb = new StringBuilder();
        for (String line : lines) {
            sb.append(line).append("\r\n");
        }
        return sb.toString();
    }
}
