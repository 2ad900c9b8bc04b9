package app.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import app.call.resolver.PlainResolver;
import app.device.ObjectCache;
import carrier.CarrierType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Charges of calls from the tariff assets, as the call log's charge dialog computes them. */
@RunWith(RobolectricTestRunner.class)
public class PhoneNumberTariffTest {

    /** The app's resolver as far as the tariff reads it: a user without a mobile carrier plan. */
    static class Resolver extends PlainResolver {
        public String getIconName(Context context) {
            return CarrierType.OTHER.name();
        }
    }

    private PhoneNumberTariff tariff;

    @Before
    public void setUp() {
        ObjectCache.put(2, new Resolver());
        tariff = PhoneNumberTariff.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void chargesCallByStartedBlocks() {
        ArrayList<HashMap<String, Object>> tariffs = tariff.getTariffs("0312345678", null);
        assertEquals(2, tariffs.size());
        // 8 yen a started 180 s: 200 s are two blocks
        assertEquals(new BigDecimal(16), tariff.calculateCharge(tariffs.get(0), 200, System.currentTimeMillis()));
    }

    @Test
    public void freeDialIsNotCharged() {
        assertTrue(tariff.isFreeCallNumber("+81-800-123-4567"));
        ArrayList<HashMap<String, Object>> tariffs = tariff.getTariffs("08001234567", null);
        assertTrue(tariffs.get(0).isEmpty());
    }
}
