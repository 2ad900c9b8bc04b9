package logcat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * How a "logcat -v time" line is read, and which tags the recorder keeps.
 */
@RunWith(RobolectricTestRunner.class)
public class LogFilterRulesTest {

    @Test
    public void lineGivesLevelTagAndPriority() {
        LogEntry entry = new LogEntry("01-02 03:04:05.678 W/SipStack(1234): timeout", 0);
        assertEquals("SipStack", entry.getTag());
        assertEquals(5, entry.getPriority());
        // A letter that is no level counts as info.
        assertEquals(4, new LogEntry("01-02 03:04:05.678 F/Tag(1): fatal", 1).getPriority());
    }

    @Test(expected = IllegalArgumentException.class)
    public void lineWithoutMessageIsRejected() {
        new LogEntry("01-02 03:04:05.678 E/Tag(1)", 2);
    }

    @Test
    public void tagsMatchExactlyOrByPrefix() {
        String[] tags = {"App"};
        String[] prefixes = {"Net"};
        assertTrue(LogcatRecorder.matchesTag("App", tags, prefixes));
        assertFalse(LogcatRecorder.matchesTag("AppX", tags, prefixes));
        assertTrue(LogcatRecorder.matchesTag("NetMonitor", tags, prefixes));
        assertFalse(LogcatRecorder.matchesTag("", tags, prefixes));
        // Without any filter every tag is kept, an empty one too.
        assertTrue(LogcatRecorder.matchesTag("", new String[0], null));
    }
}
