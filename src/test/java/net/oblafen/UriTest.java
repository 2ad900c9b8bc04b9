package net.oblafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.net.HeaderParseException;
import org.junit.Test;

public class UriTest {

    @Test
    public void sipUriIsParsed() throws Exception {
        SipUri uri = (SipUri) AudioRoute.parse("sip:alice:secret@atlanta.com:5061;transport=tcp;lr");
        assertTrue(uri.isSipUri());
        assertFalse(uri.isSecure());
        assertEquals("alice", uri.getUser());
        assertEquals("secret", uri.getPassword());
        assertEquals("atlanta.com", uri.getHost());
        assertEquals(5061, uri.getPort());
        assertEquals("tcp", uri.getParameter("TRANSPORT"));
        assertTrue(uri.isLooseRouting());

        uri.setPort(5070);
        assertEquals("sip:alice:secret@atlanta.com:5070;transport=tcp;lr", uri.toString());
        assertTrue(((SipUri) AudioRoute.parse("sips:bob@biloxi.com")).isSecure());
    }

    @Test
    public void sipUriWithIpv6HostIsParsed() throws Exception {
        SipUri uri = (SipUri) AudioRoute.parse("sip:alice@[2001:db8::1]:5060");
        assertEquals("2001:db8::1", uri.getHost());
        assertEquals(5060, uri.getPort());

        uri.setPort(5070);
        assertEquals("sip:alice@[2001:db8::1]:5070", uri.toString());
    }

    @Test
    public void telUriIsParsed() throws Exception {
        TelUri uri = (TelUri) AudioRoute.parse("tel:+81-3-1234-5678;phone-context=example.com");
        assertTrue(uri.isTelUri());
        assertEquals("+81-3-1234-5678", uri.getNumber());
        assertEquals("example.com", uri.getParam("phone-context"));
        assertEquals("tel:+81-3-1234-5678;phone-context=example.com", uri.toString());
    }

    /** RFC 3261 section 19.1.4: host and parameter names ignore case, the user part does not. */
    @Test
    public void sipUriComparison() throws Exception {
        assertEquals(AudioRoute.parse("sip:ALICE@AtLanTa.CoM;Transport=UDP"),
                AudioRoute.parse("sip:ALICE@atlanta.com;transport=udp"));
        assertFalse(AudioRoute.parse("sip:alice@atlanta.com").equals(AudioRoute.parse("sip:ALICE@atlanta.com")));
        assertFalse(AudioRoute.parse("sip:bob@biloxi.com;user=phone").equals(AudioRoute.parse("sip:bob@biloxi.com")));
        assertNull(((SipUri) AudioRoute.parse("sip:bob@biloxi.com")).getParameter("lr"));
    }

    @Test
    public void malformedUrisAreRefused() {
        String[] bad = {"sip:atlanta.com:abc", "sip:atlanta.com:", "tel:;x=1", "atlanta.com", "<sip:atlanta.com"};
        for (String text : bad) {
            try {
                AudioRoute.parse(text);
                fail("accepted: " + text);
            } catch (HeaderParseException expected) {
            }
        }
    }
}
