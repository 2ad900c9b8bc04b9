package sip.session2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;
import org.junit.Test;
import parser.SipMessageParser;
import sip.Expires;
import sip.core.SipMessage;
import sip.core.SipRequest;
import sip.core.SipResponse;

public class SessionTimerTest {

    /** What a session asks of its timer: scheduled tasks with their delays, refreshes, expiry. */
    private static class Host implements SessionTimer.SessionTimerHost {
        final List<TimerTask> tasks = new ArrayList<TimerTask>();
        final List<Long> delays = new ArrayList<Long>();
        final List<Integer> refreshes = new ArrayList<Integer>();
        int expired;

        public long adjustExpiry(long expires) { return -1; }
        public void sendRefresh(int method) { refreshes.add(method); }
        public void onExpire() { expired++; }
        public boolean isTimerSupported() { return true; }
        public long computeSendInterval(long sessionExpires) { return sessionExpires; }
        public void scheduleTask(TimerTask task, long delay) { tasks.add(task); delays.add(delay); }
        public void cancelTask(TimerTask task) { }
    }

    private static SipMessage parse(String startLine, String headers) throws Exception {
        String text = startLine + "\r\n"
                + "Via: SIP/2.0/UDP 127.0.0.1:5060;branch=z9hG4bK776asdhds\r\n"
                + "From: <sip:alice@127.0.0.1>;tag=1928301774\r\n"
                + "To: <sip:bob@127.0.0.1>;tag=a6c85cf\r\n"
                + "Call-ID: a84b4c76e66710@127.0.0.1\r\n"
                + "CSeq: 1 INVITE\r\n"
                + headers
                + "Content-Length: 0\r\n\r\n";
        return new SipMessageParser().parse(true,
                new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), null);
    }

    @Test
    public void refresherSendsUpdateAtHalfTheSessionInterval() throws Exception {
        Host host = new Host();
        SessionTimer timer = new SessionTimer(host, 2, 1800, 90);
        SipResponse ok = (SipResponse) parse("SIP/2.0 200 OK",
                "Supported: timer\r\nSession-Expires: 120;refresher=uac\r\n"
                + "Allow: INVITE, ACK, BYE, CANCEL, UPDATE\r\n");

        timer.onSuccessResponse(ok);
        timer.start();

        // the refresh at half of 120 s, the expiry watch after the whole interval
        assertEquals(2, host.tasks.size());
        assertEquals(60000L, (long) host.delays.get(0));
        assertEquals(120000L, (long) host.delays.get(1));
        host.tasks.get(0).run();
        assertEquals(10, (int) host.refreshes.get(0));
        assertEquals(0, host.expired);
    }

    @Test
    public void peerRefresherIsWatchedAndShortIntervalsAreRefused() throws Exception {
        Host host = new Host();
        SessionTimer timer = new SessionTimer(host, 2, 1800, 90);

        // a 422 raises the interval to the peer's Min-SE, and the next request carries it
        assertTrue(timer.onUnprocessable((SipResponse) parse("SIP/2.0 422 Session Interval Too Small",
                "Min-SE: 3600\r\n")));
        SipRequest invite = (SipRequest) parse("INVITE sip:bob@127.0.0.1 SIP/2.0", "");
        timer.applyRequest(invite);
        assertEquals(3600L, ((Expires) invite.getFirstHeader(50921549)).getDeltaSeconds());

        // refresher=uas in the answer: this side only watches, 32 s before the expiry
        timer.onSuccessResponse((SipResponse) parse("SIP/2.0 200 OK",
                "Supported: timer\r\nSession-Expires: 90;refresher=uas\r\n"));
        timer.start();
        assertEquals(1, host.tasks.size());
        assertEquals(60000L, (long) host.delays.get(0));
        host.tasks.get(0).run();
        assertEquals(1, host.expired);
        assertTrue(host.refreshes.isEmpty());

        // a re-INVITE asking for less than our Min-SE is refused (the session answers 422)
        assertFalse(timer.onRefreshRequest((SipRequest) parse("INVITE sip:bob@127.0.0.1 SIP/2.0",
                "Supported: timer\r\nSession-Expires: 60\r\n")));
    }
}
