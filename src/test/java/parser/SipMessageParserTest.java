package parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.net.HeaderParseException;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import sip.DelegatingHeader;
import sip.DigestChallenge;
import sip.RawMessage;
import sip.core.CrlfBody;
import sip.core.SipMessage;
import sip.core.SipRequest;
import sip.core.SipResponse;

public class SipMessageParserTest {

    private static final String REGISTER = "REGISTER sip:registrar.example.com SIP/2.0\r\n"
            + "Via: SIP/2.0/UDP 192.0.2.4:5060;branch=z9hG4bKnashds7\r\n"
            + "Max-Forwards: 70\r\n"
            + "To: Bob <sip:bob@example.com>\r\n"
            + "From: Bob <sip:bob@example.com>;tag=456248\r\n"
            + "Call-ID: 843817637684230@998sdasdh09\r\n"
            + "CSeq: 1826 REGISTER\r\n"
            + "Contact: <sip:bob@192.0.2.4>;expires=7200\r\n"
            + "Supported: path, outbound\r\n"
            + "Content-Length: 0\r\n\r\n";

    private static final String UNAUTHORIZED = "SIP/2.0 401 Unauthorized\r\n"
            + "Via: SIP/2.0/UDP 192.0.2.4:5060;branch=z9hG4bKnashds7;received=192.0.2.4\r\n"
            + "To: Bob <sip:bob@example.com>;tag=2493k59kd\r\n"
            + "From: Bob <sip:bob@example.com>;tag=456248\r\n"
            + "Call-ID: 843817637684230@998sdasdh09\r\n"
            + "CSeq: 1826 REGISTER\r\n"
            + "WWW-Authenticate: Digest realm=\"atlanta.example.com\", qop=\"auth,auth-int\",\r\n"
            + " nonce=\"ea9c8e88df84f1cec4341ae6cbe5a359\", opaque=\"\", stale=FALSE, algorithm=MD5\r\n"
            + "Content-Length: 0\r\n\r\n";

    private static SipMessage parse(String text, boolean stream) throws Exception {
        return new SipMessageParser().parse(stream,
                new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), null);
    }

    @Test
    public void registerIsParsedAndBuiltAgain() throws Exception {
        SipRequest req = (SipRequest) parse(REGISTER, true);
        assertTrue(req.isRegister());
        assertEquals("sip:registrar.example.com", req.getRequestUri().toString());
        assertEquals("456248", req.getFrom().getTag());
        assertEquals("843817637684230@998sdasdh09", req.getCallId());
        assertEquals(1826L, req.getCseq());
        RawMessage via = req.getLeadingHeader();
        assertEquals("192.0.2.4", via.getHost());
        assertEquals(5060, via.getPort());
        assertEquals("z9hG4bKnashds7", via.getBranchParameter());
        assertTrue(req.hasOptionTag(235012178, "outbound"));

        String built = new String(req.toBytes(), StandardCharsets.UTF_8);
        assertTrue(built.startsWith("REGISTER sip:registrar.example.com SIP/2.0\r\n"));
        SipRequest again = (SipRequest) parse(built, true);
        assertEquals(req.headersToString(), again.headersToString());
        assertEquals("7200", ((DelegatingHeader) again.getFirstHeader(235274253)).getDelegate().getParameter("expires"));
    }

    @Test
    public void onlyRequestsWithoutToTagAreInitial() throws Exception {
        assertTrue(((SipRequest) parse(REGISTER, true)).isInitial());
        String inDialog = REGISTER.replace("To: Bob <sip:bob@example.com>",
                "To: Bob <sip:bob@example.com>;tag=2493k59kd");
        assertFalse(((SipRequest) parse(inDialog, true)).isInitial());
    }

    @Test
    public void unauthorizedIsParsedAndBuiltAgain() throws Exception {
        SipResponse res = (SipResponse) parse(UNAUTHORIZED, false);
        assertEquals(401, res.getStatusCode());
        assertTrue(res.isRegister());
        DigestChallenge challenge = (DigestChallenge) res.getFirstHeader(65626);
        assertEquals("atlanta.example.com", challenge.getRealm());
        assertEquals("ea9c8e88df84f1cec4341ae6cbe5a359", challenge.getNonce());
        assertEquals(3, challenge.getQopOptions());
        assertEquals(1, challenge.getAlgorithmType());
        assertFalse(challenge.isStale());

        String built = new String(res.toBytes(), StandardCharsets.UTF_8);
        assertTrue(built.startsWith("SIP/2.0 401 Unauthorized\r\n"));
        SipResponse again = (SipResponse) parse(built, false);
        assertEquals(res.headersToString(), again.headersToString());
        assertEquals("atlanta.example.com", ((DigestChallenge) again.getFirstHeader(65626)).getRealm());
    }

    @Test
    public void malformedHeadersAreRefused() throws Exception {
        String[] bad = {
            REGISTER.replace("CSeq: 1826 REGISTER", "CSeq: one REGISTER"),
            REGISTER.replace("From: Bob <sip:bob@example.com>;tag=456248", "From: Bob <sip:bob@example.com"),
            REGISTER.replace("Max-Forwards: 70", "Max-Forwards 70"),
            REGISTER.replace("Contact: <sip:bob@192.0.2.4>;expires=7200", "Contact: \"Bob <sip:bob@192.0.2.4>"),
        };
        for (String text : bad) {
            try {
                parse(text, true);
                fail("accepted: " + text);
            } catch (HeaderParseException expected) {
            }
        }
    }

    @Test
    public void keepAliveAndEndOfInput() throws Exception {
        SipMessageParser parser = new SipMessageParser();
        ByteArrayInputStream in = new ByteArrayInputStream("\r\n\r\n".getBytes(StandardCharsets.UTF_8));
        assertTrue(parser.parse(true, in, null) instanceof CrlfBody);
        assertTrue(parser.parse(true, in, null) instanceof CrlfBody);
        try {
            parser.parse(true, in, null);
            fail();
        } catch (EOFException expected) {
        }
    }

    @Test(expected = EOFException.class)
    public void bodyEndingBeforeItsLengthEndsInput() throws Exception {
        parse(REGISTER.replace("Content-Length: 0", "Content-Length: 2147483647") + "v=0\r\n", true);
    }
}
