package auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import org.junit.Before;
import org.junit.Test;
import parser.SipMessageParser;
import sip.DigestCredentials;
import sip.core.SipRequest;
import sip.core.SipResponse;
import sip.core2.SessionInfo;

/** The credentials of RFC 2617 section 3.5 answering a 401 to a REGISTER. */
public class DigestAuthenticationTest {

    private static final String CHALLENGE = "SIP/2.0 401 Unauthorized\r\n"
            + "Via: SIP/2.0/UDP 192.0.2.4;branch=z9hG4bKnashds7\r\n"
            + "To: <sip:Mufasa@host.com>;tag=1\r\n"
            + "From: <sip:Mufasa@host.com>;tag=2\r\n"
            + "Call-ID: 1@192.0.2.4\r\n"
            + "CSeq: 1 REGISTER\r\n"
            + "WWW-Authenticate: Digest realm=\"testrealm@host.com\", qop=\"auth,auth-int\","
            + " nonce=\"dcd98b7102dd2f0e8b11d0f600bfb0c093\", opaque=\"5ccc069c403ebaf9f0171e9517f40e41\"\r\n"
            + "Content-Length: 0\r\n\r\n";

    private static final byte[] CK = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);

    private AuthManager manager;

    @Before
    public void setUp() {
        final AkaAuthenticator subscriber = new AkaAuthenticator();
        subscriber.setUsername("Mufasa");
        subscriber.setRealm("Circle Of Life");
        SessionInfo config = (SessionInfo) Proxy.newProxyInstance(SessionInfo.class.getClassLoader(),
                new Class<?>[] {SessionInfo.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "getTitle":
                        return "Mufasa";
                    case "getLabel":
                        return "testrealm@host.com";
                    case "isEnabled":
                        return false;
                    default:
                        throw new UnsupportedOperationException(method.getName());
                    }
                });
        // The IMS service answers createCredential with its AkaAuthenticator.
        manager = new AuthManager(null, config) {
            @Override
            public AuthIdentity createCredential(String realm, String nonce, String cnonce, boolean full) {
                return subscriber.buildResponse(realm, nonce, cnonce, full);
            }

            @Override
            public AkaParams createAkaCredential(byte[] rand, byte[] autn) {
                return AkaParams.fromKeys(CK, new byte[16], rand);
            }
        };
    }

    private static String md5(String text) throws Exception {
        byte[] d = java.security.MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new java.math.BigInteger(1, d));
    }

    private static SipResponse challenge() throws Exception {
        return challenge(CHALLENGE);
    }

    private static SipResponse challenge(String text) throws Exception {
        return (SipResponse) new SipMessageParser().parse(true,
                new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), null);
    }

    @Test
    public void answersTheChallenge() throws Exception {
        manager.handleChallenge(challenge());
        SipRequest register = new SipRequest(1, net.oblafen.AudioRoute.parse("sip:host.com"));
        manager.addAuthorizationHeader(register);

        DigestCredentials auth = (DigestCredentials) register.getFirstHeader(65546);
        assertEquals("Mufasa", auth.getParameter("username"));
        assertEquals("testrealm@host.com", auth.getUnquotedParameter("realm"));
        assertEquals("auth", auth.getParameter("qop"));
        assertEquals(1, auth.getNonceCount());
        // HA1 of RFC 2617 section 3.5
        String ha1 = "939e7578ed9e3c518a452acee763bce9";
        String expected = md5(ha1 + ":dcd98b7102dd2f0e8b11d0f600bfb0c093:00000001:"
                + auth.getParameter("cnonce") + ":auth:" + md5("REGISTER:sip:host.com"));
        assertEquals(expected, auth.getParameter("response"));
        assertEquals("5ccc069c403ebaf9f0171e9517f40e41", auth.getUnquotedParameter("opaque"));
    }

    @Test
    public void answersAnAkaChallengeWithTheHexHa1() throws Exception {
        String nonce = "000102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f";
        manager.handleChallenge(challenge(CHALLENGE.replace("qop=\"auth,auth-int\",", "qop=\"auth\", algorithm=AKAv1-MD5,")
                .replace("dcd98b7102dd2f0e8b11d0f600bfb0c093", nonce)));
        SipRequest register = new SipRequest(1, net.oblafen.AudioRoute.parse("sip:host.com"));
        manager.addAuthorizationHeader(register);

        DigestCredentials auth = (DigestCredentials) register.getFirstHeader(65546);
        String ha1 = md5("Mufasa:testrealm@host.com:0123456789abcdef");
        assertEquals(md5(ha1 + ":" + nonce + ":00000001:" + auth.getParameter("cnonce") + ":auth:"
                + md5("REGISTER:sip:host.com")), auth.getParameter("response"));
    }

    @Test
    public void unsupportedAlgorithmFailsTheChallenge() throws Exception {
        try {
            manager.handleChallenge(challenge(CHALLENGE.replace("qop=", "algorithm=SHA-256, qop=")));
            fail();
        } catch (AuthException expected) {
        }
    }

    @Test
    public void sameNonceAgainFails() throws Exception {
        manager.handleChallenge(challenge());
        try {
            manager.handleChallenge(challenge());
            fail();
        } catch (AuthException expected) {
        }
    }
}
