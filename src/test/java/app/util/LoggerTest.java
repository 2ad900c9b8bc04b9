package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    @After
    public void tearDown() {
        Logger.setTag(null);
        Logger.setLevel(Log.ASSERT + 3);
    }

    @Test
    public void writesOnlyFromTheLevelUnderTheProcessTag() {
        Logger.setTag("050App");
        Logger.setLevel(LogLevels.parseLogLevel("info"));

        Logger.debug("Dialer", "hidden");
        Logger.info("Dialer", "shown");
        Logger.error("Dialer", "failed", new IllegalStateException("boom"));

        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("050App");
        assertEquals(2, items.size());
        assertEquals(Log.INFO, items.get(0).type);
        assertEquals("[Dialer] shown", items.get(0).msg);
        assertEquals(Log.ERROR, items.get(1).type);
        assertTrue(items.get(1).msg.contains("boom"));
        assertFalse(Logger.isDebugEnabled());
    }

    @Test
    public void levelNoneWritesNothing() {
        Logger.setLevel(LogLevels.parseLogLevel("none"));
        Logger.error("Dialer", "not written");
        assertTrue(ShadowLog.getLogsForTag("Dialer").isEmpty());
    }
}
