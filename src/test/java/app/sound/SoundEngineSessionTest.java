package app.sound;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import java.net.InetAddress;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import sip.session.MediaSession;

@RunWith(RobolectricTestRunner.class)
public class SoundEngineSessionTest {

    @Test
    public void mediaOfACallRunsOnTheEngine() throws Exception {
        MediaSession.RtpConfig rtp = new MediaSession.RtpConfig();
        rtp.setAddress(InetAddress.getLoopbackAddress());
        rtp.setPort(40000);
        MediaSession media = new SoundEngineSession(RuntimeEnvironment.getApplication(),
                new Handler(Looper.getMainLooper()), rtp);

        // as a call session drives it: open the RTP port, then start with the negotiated media
        media.configure(rtp, false);
        MediaSession.MediaConfig call = new MediaSession.MediaConfig();
        call.setLocalAddress(InetAddress.getLoopbackAddress());   // the peer
        call.setMinFrames(41000);
        call.setMode(2);                                          // G.711 u-law
        call.setPtimeMs(20);
        media.applyConfig(call);

        assertTrue(media.sendDtmf('5', 100));
        media.stopSending();
        assertTrue(media.isMuted());
        media.startSending();
        assertFalse(media.isMuted());

        // stopped media sends no DTMF, and the engine's report of the call is kept
        media.resume();
        assertFalse(media.sendDtmf('5', 100));
        assertNotNull(((SoundEngineSession) media).getSessionInfo());
    }
}
