package sip.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import mime.SdpContent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import parser.SipMessageParser;
import sip.core.SipRequest;

public class MediaNegotiatorTest {

    private LoopbackHost host;
    private MediaNegotiator negotiator;

    @Before
    public void setUp() throws Exception {
        host = new LoopbackHost();
        host.set(65556, 20);            // ptime
        host.set(131082, true);         // G.711 u-law on the mobile network
        host.set(65574, 1);
        negotiator = new MediaNegotiator(0, new CallSettingNames("spitz.call", host.framework),
                InetAddress.getLoopbackAddress(), null, null);
    }

    @After
    public void tearDown() {
        host.close();
    }

    private static SdpContent offer(String formats, String direction) throws Exception {
        String sdp = "v=0\r\no=bob 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
                + "m=audio 41000 RTP/AVP " + formats + "\r\na=" + direction + "\r\n";
        String invite = "INVITE sip:alice@127.0.0.1 SIP/2.0\r\n"
                + "Via: SIP/2.0/UDP 127.0.0.1:5060;branch=z9hG4bK1\r\nFrom: <sip:bob@127.0.0.1>;tag=1\r\n"
                + "To: <sip:alice@127.0.0.1>\r\nCall-ID: 1@127.0.0.1\r\nCSeq: 1 INVITE\r\n"
                + "Content-Type: application/sdp\r\nContent-Length: " + sdp.length() + "\r\n\r\n" + sdp;
        SipRequest req = (SipRequest) new SipMessageParser().parse(false,
                new ByteArrayInputStream(invite.getBytes(StandardCharsets.UTF_8)), null);
        return (SdpContent) req.getContentBody();
    }

    @Test
    public void answerTakesTheCommonCodecAndMirrorsTheDirection() throws Exception {
        negotiator.setRemoteOfferSdp(offer("8 0", "sendonly"));
        MediaStream answer = negotiator.createLocalAnswer(40000, 0);

        assertEquals(2, answer.firstCodec().getPayloadType());   // u-law, the only one both have
        assertEquals(0, answer.firstCodec().getPtype());
        assertEquals(1, answer.getPtype());
        assertEquals(2, answer.getDirection());                  // recvonly to a sendonly offer
        assertEquals(20, answer.getPtime());

        // an offer without a common codec gets an answer without any
        negotiator.setRemoteOfferSdp(offer("8", "sendrecv"));
        answer = negotiator.createLocalAnswer(40000, 0);
        assertNull(answer.firstCodec());
        assertEquals(0, answer.getDirection());
    }
}
