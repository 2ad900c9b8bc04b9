package com.altaria.android.ims.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import app.device.DeviceEnvironment;
import app.device.ObjectCache;
import app.ims.SipEventHandler;

import com.altaria.android.ims.framework.master.MasterBusMgr;
import com.altaria.android.ims.framework.slave.SlaveBusMgr;

import ims.info.InfoProvider;

import net.oblafen.AudioRoute;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import parser.SipMessageParser;
import sip.core.SipMessage;
import sip.core2.SessionConfig;

/**
 * SIP messages between the UI (slave bus) and the IMS service (master bus).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BusTest {

    private static final String REGISTER = "REGISTER sip:127.0.0.1 SIP/2.0\r\n"
            + "Via: SIP/2.0/UDP 127.0.0.1:5062;branch=z9hG4bK776asdhds\r\n"
            + "Max-Forwards: 70\r\n"
            + "From: <sip:user@127.0.0.1>;tag=1928301774\r\n"
            + "To: <sip:user@127.0.0.1>\r\n"
            + "Call-ID: a84b4c76e66710@127.0.0.1\r\n"
            + "CSeq: 1 REGISTER\r\n"
            + "Contact: <sip:user@127.0.0.1:5062>\r\n"
            + "Content-Length: 0\r\n\r\n";

    private final BlockingQueue<Object> atService = new ArrayBlockingQueue<Object>(4);
    private final BlockingQueue<Object> atUi = new ArrayBlockingQueue<Object>(4);
    private MasterBusMgr master;
    private SlaveBusMgr slave;

    private static SipMessage parse(String text) throws Exception {
        return new SipMessageParser().parse(false,
                new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), null);
    }

    /** What the service's framework would do with what arrives over the master bus. */
    private class ServiceSide implements InfoProvider {
        public String getStringInfo(int keyId) { return null; }
        public int getIntInfo(int keyId) { return 0; }
        public InetAddress getAddressInfo(int keyId) { return null; }
        public boolean getBoolInfo(int keyId) { return false; }
        public int getEnablerState(String enablerId) { return 0; }
        public AudioRoute getUriInfo(int keyId) { return null; }
        public void onNotice(sip.core2.SipMessage notice) { }
        public void onSipMessage(String enablerId, SipMessage msg) { atService.add(msg); }
        public void onEnablerUpdate(SessionConfig config) { atService.add(config.getKey()); }
        public void onEnablerDeleted(String enablerId) { }
    }

    /** What the UI's framework would do with what arrives over the slave bus. */
    private class UiSide implements SipEventHandler {
        public void onConnectionChanged(boolean connected) { }
        public void onSipMessage(SipMessage sipMessage) { atUi.add(sipMessage); }
        public void onNotice(sip.core2.SipMessage message) { }
        public int getSessionCount(String sessionName) { return 0; }
        public SessionConfig getSessionState(String sessionName) { return new SessionConfig(sessionName); }
    }

    @Before
    public void connect() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // as the application class does before anything starts
        DeviceEnvironment.setConfig(app.getPackageName(), app.getPackageName() + ".action.", null, null, null, null, null);
        DeviceEnvironment environment = new DeviceEnvironment();
        ObjectCache.put(10, environment);
        master = new MasterBusMgr(app);
        master.setEnablerManager(new ServiceSide());
        master.start();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                environment.createPrimaryIntent(app).setPackage(app.getPackageName()),
                new ComponentName(app, "ImsService"), master.getBinder());

        slave = new SlaveBusMgr("spitz.call");
        slave.setListener(new UiSide());
        slave.start(app, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("spitz.call", atService.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void messageFromTheUiReachesTheService() throws Exception {
        slave.getBus().sendMessage(parse(REGISTER));

        SipMessage received = (SipMessage) atService.poll(5, TimeUnit.SECONDS);
        assertTrue(received.isRegister());
        assertEquals("a84b4c76e66710@127.0.0.1", received.getCallId());
    }

    @Test
    public void messageFromTheServiceReachesTheUi() throws Exception {
        assertTrue(master.isConnected("spitz.call"));

        master.getBusImpl().sendSipMessage("spitz.call", parse(REGISTER));

        SipMessage received = (SipMessage) atUi.poll(5, TimeUnit.SECONDS);
        assertEquals("a84b4c76e66710@127.0.0.1", received.getCallId());
    }
}
