package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class AddressHelperTest {

    @Test
    public void parsesAddressLiteralsWithoutLookup() throws Exception {
        assertEquals(InetAddress.getByName("192.0.2.10"), AddressHelper.toInetAddress(" 192.0.2.10 "));
        assertEquals(InetAddress.getByName("2001:db8::1"), AddressHelper.toInetAddress("[2001:db8::1]"));
        assertNull(AddressHelper.toInetAddress(""));
    }

    @Test
    public void rejectsHostNamesAndBadOctets() {
        for (String text : new String[] {"sip.example", "192.0.2.256"}) {
            try {
                AddressHelper.toInetAddress(text);
                fail("accepted " + text);
            } catch (UnknownHostException expected) {
                // a name is no literal
            }
        }
    }
}
