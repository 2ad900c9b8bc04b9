package ims.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PrefKeysTest {

    @Test
    public void keyNamesAreTheLowerCaseConstantNames() {
        assertEquals("oss_server_addr", PrefKeys.getName(PrefKeys.OSS_SERVER_ADDR));
        assertEquals("call_lock", PrefKeys.getName(PrefKeys.callLockKey));
        assertNull(PrefKeys.getName(0x7f0001));
        assertEquals("0x7f0001", PrefKeys.describeKey(0x7f0001));
    }

    @Test
    public void idsCarryTheValueTypeOfTheirSetting() {
        assertEquals(0x030000, PrefKeys.SIP_SERVER & 0xff0000);
        assertEquals(0x020000, PrefKeys.SIP_SERVER_SECURE & 0xff0000);
        assertEquals(0x010000, PrefKeys.SIP_PORT & 0xff0000);
        assertEquals(0x070000, PrefKeys.KEEP_ALIVE_INTERVAL & 0xff0000);
    }
}
