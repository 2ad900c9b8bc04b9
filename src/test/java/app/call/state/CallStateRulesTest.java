package app.call.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.altaria.android.ims.call.provider.CallLogUris.CallLogRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** Rules the call states rest on: how an ended call's result is read, and the call timers. */
@RunWith(RobolectricTestRunner.class)
public class CallStateRulesTest {

	private static int result(int type, long duration, int cause, int lastCause) {
		CallLogRecord record = new CallLogRecord(type);
		record.setDuration(duration);
		CallResult r = new CallResult();
		r.setCause(cause);
		r.setLastCause(lastCause);
		return r.resolveResult(record);
	}

	@Test
	public void endedCallResultFollowsTypeDurationAndCause() {
		// outgoing: talked, cancelled, server error, server error already seen
		assertEquals(1, result(2, 30, 0, 0));
		assertEquals(3, result(2, 0, 487, 0));
		assertEquals(5, result(2, 0, 500, 0));
		assertEquals(4, result(2, 0, 500, 500));
		assertEquals(4, result(2, 0, 486, 0));
		// incoming: not answered in time
		assertEquals(6, result(1, 0, 480, 0));
		// missed: duration does not count
		assertEquals(2, result(3, 30, 487, 0));
		assertEquals(4, result(3, 30, 0, 0));
	}

	@Test
	public void timersFireOnceAndOnlyWhilePending() {
		final List<String> fired = new ArrayList<>();
		CallTimer timer = new CallTimer(new Handler(Looper.getMainLooper()),
				(id, ch) -> fired.add(id + "/" + ch));

		timer.startTimer(1, 0, 1000);
		timer.startTimer(1, 9, 10);          // ignored: timer 1 is pending
		timer.startTimer(2, 0, 1000);
		timer.restartTimer(2, 5, 3000);      // replaces timer 2
		timer.startTimer(3, 0, 500);
		timer.cancelTimer(3);
		assertTrue(timer.isTimerStarted(1));
		assertFalse(timer.isTimerStarted(3));

		ShadowLooper.idleMainLooper(1500, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertEquals(List.of("1/0"), fired);
		assertFalse(timer.isTimerStarted(1));

		ShadowLooper.idleMainLooper(2000, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertEquals(List.of("1/0", "2/5"), fired);
	}
}
