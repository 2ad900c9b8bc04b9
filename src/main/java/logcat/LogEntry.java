/*
 * Parses one line of `logcat -v time` output into a level letter, a tag and a message using fixed
 * character positions, and maps the level letter to a numeric priority. A line that is too short
 * or has no ':' after the tag makes the constructor throw IllegalArgumentException, and appendLine
 * drops such lines.
 */
package logcat;

public class LogEntry {

    private final long sequence;
    private final String level;
    private String tag;
    private final String message;
    private final int priority;

    /**
     * Example: "01-02 03:04:05.678 W/NetSvc(123): down" has 'W' at index 19. The tag runs from
     * index 21 up to the first ':' at or after index 21, giving "NetSvc(123)", which is cut to
     * "NetSvc". The message is " down", keeping its leading space.
     */
    public LogEntry(final String line, long seq) {
        this.sequence = seq;
        if (line.length() < 22) {
            throw new IllegalArgumentException();
        }
        final int messageStart = line.indexOf(':', 21);
        if (messageStart < 0) {
            throw new IllegalArgumentException();
        }
        this.level = line.substring(19, 20);
        this.tag = line.substring(21, messageStart);
        final int tagStart = tag.indexOf('(');
        if ((tagStart > 0)) {
            tag = tag.substring(0, tagStart);
        }
        this.message = line.substring(messageStart + 1);
        // These values equal the android.util.Log constants (ERROR 6, WARN 5, INFO 4, DEBUG 3,
        // VERBOSE 2). Any other letter counts as info.
        if ("E".equals(this.level)) {
            priority = 6;
        } else if ("W".equals(this.level)) {
            priority = 5;
        } else if ("I".equals(this.level)) {
            priority = 4;
        } else if ("D".equals(this.level)) {
            priority = 3;
        } else if ("V".equals(this.level)) {
            priority = 2;
        } else {
            priority = 4;
        }
    }

    public int getPriority() {
        return priority;
    }

    public String getTag() {
        return tag;
    }


}
