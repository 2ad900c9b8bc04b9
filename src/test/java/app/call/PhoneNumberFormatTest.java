package app.call;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Formatting of dialled numbers from the format assets, as the call log and dialer show them. */
@RunWith(RobolectricTestRunner.class)
public class PhoneNumberFormatTest {

    @Before
    public void setUp() {
        PhoneNumberFormat.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void formatsNationalNumbers() {
        assertEquals("03-1234-5678", PhoneNumberFormat.formatPhoneNumber("0312345678", null));
        assertEquals("090-1234-5678", PhoneNumberFormat.formatPhoneNumber("09012345678", null));
    }

    @Test
    public void formatsInternationalNumbers() {
        assertEquals("+81-3-1234-5678", PhoneNumberFormat.formatPhoneNumber("+81312345678", null));
        assertEquals("010-1-212-555-1234", PhoneNumberFormat.formatPhoneNumber("01012125551234", null));
    }
}
