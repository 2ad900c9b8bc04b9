package ims.info;

import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import enabler.EnablerInfoPreference;
import parser.SipMessageParser;
import sip.core.SipRequest;
import sip.core2.Fuser;

/** The call enabler's CANCEL of a ringing INVITE finds the INVITE's session in the IMS framework. */
@RunWith(RobolectricTestRunner.class)
public class CancelMatchTest {

    private static SipRequest request(String method) throws Exception {
        String text = method + " sip:0622223333@127.0.0.1 SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:5060;branch=z9hG4bK1\r\n"
                + "From: <sip:127.0.0.1>;tag=ktag-1\r\nTo: <sip:0622223333@127.0.0.1>\r\nCall-ID: call-1\r\n"
                + "CSeq: 1 " + method + "\r\nContent-Length: 0\r\n\r\n";
        return (SipRequest) new SipMessageParser().parse(false,
                new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), null);
    }

    @Test
    public void cancelFindsTheRingingInvitesSession() throws Exception {
        Fuser host = (Fuser) Proxy.newProxyInstance(Fuser.class.getClassLoader(), new Class<?>[] {Fuser.class},
                (proxy, method, args) -> null);
        PcscfProxy proxy = new ImsFramework(host, null,
                new EnablerInfoPreference(RuntimeEnvironment.getApplication())).getPcscfManager();
        Object session = proxy.createForkedTransaction(request("INVITE"));

        assertSame(session, proxy.findSlaveTransaction(request("CANCEL")));
    }
}
