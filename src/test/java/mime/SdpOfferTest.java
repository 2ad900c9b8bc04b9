package mime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import net.elnerel.MediaDescription;
import net.elnerel.SessionDescription;
import org.junit.Test;
import parser.SipMessageParser;
import sip.core.SipRequest;

public class SdpOfferTest {

    /** The offer of RFC 3264 section 10.1, carried by an INVITE. */
    private static final String SDP = "v=0\r\n"
            + "o=alice 2890844526 2890844526 IN IP4 host.atlanta.example.com\r\n"
            + "s=\r\n"
            + "c=IN IP4 host.atlanta.example.com\r\n"
            + "t=0 0\r\n"
            + "m=audio 49170 RTP/AVP 0 8 97\r\n"
            + "a=rtpmap:0 PCMU/8000\r\n"
            + "a=rtpmap:8 PCMA/8000\r\n"
            + "a=rtpmap:97 iLBC/8000\r\n"
            + "m=video 51372 RTP/AVP 31 32\r\n"
            + "a=rtpmap:31 H261/90000\r\n"
            + "a=rtpmap:32 MPV/90000\r\n";

    @Test
    public void offerIsParsed() throws Exception {
        String invite = "INVITE sip:bob@biloxi.example.com SIP/2.0\r\n"
                + "Via: SIP/2.0/TCP host.atlanta.example.com;branch=z9hG4bK74bf9\r\n"
                + "From: Alice <sip:alice@atlanta.example.com>;tag=9fxced76sl\r\n"
                + "To: Bob <sip:bob@biloxi.example.com>\r\n"
                + "Call-ID: 3848276298220188511@atlanta.example.com\r\n"
                + "CSeq: 1 INVITE\r\n"
                + "Contact: <sip:alice@host.atlanta.example.com;transport=tcp>\r\n"
                + "Content-Type: application/sdp\r\n"
                + "Content-Length: " + SDP.length() + "\r\n\r\n" + SDP;
        SipRequest req = (SipRequest) new SipMessageParser().parse(true,
                new ByteArrayInputStream(invite.getBytes(StandardCharsets.UTF_8)), null);

        MimePart body = req.getContentBody();
        assertTrue(body instanceof SdpContent);
        SessionDescription sdp = ((SdpContent) body).getSession();
        assertEquals("host.atlanta.example.com", sdp.getOrigin().getAddress());
        assertEquals("host.atlanta.example.com", sdp.getConnection().getAddress());
        assertEquals(2, sdp.getMediaDescriptionCount());
        MediaDescription audio = sdp.getMediaDescription(0);
        assertEquals("audio", audio.getMediaType());
        assertEquals(49170, audio.getPort());
        assertEquals("RTP/AVP", audio.getProtocol());
        assertEquals(3, audio.getFormatCount());
        assertTrue(audio.hasFormat("97"));
        assertEquals("97 iLBC/8000", audio.getAttributes("97")[0].getValue());
        assertEquals(51372, sdp.getMediaDescription(1).getPort());
    }

    @Test
    public void multipartChildKeepsBinaryBytes() throws Exception {
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0};
        java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
        body.write("--b1\r\nContent-Type: image/jpeg\r\nContent-Length: 4\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        body.write(jpeg);
        body.write("\r\n--b1--\r\n".getBytes(StandardCharsets.US_ASCII));
        MimePart multipart = MimePart.createPart("multipart/mixed;boundary=b1", null, body.size(), body.toByteArray());

        java.lang.reflect.Field parts = MultipartContent.class.getDeclaredField("parts");
        parts.setAccessible(true);
        MimePart child = ((List<MimePart>) parts.get(multipart)).get(0);
        assertArrayEquals(jpeg, child.getContent());
    }
}
