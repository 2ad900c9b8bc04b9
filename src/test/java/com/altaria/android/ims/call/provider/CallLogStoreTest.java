package com.altaria.android.ims.call.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Call log rows written and read through the app's call log provider.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CallLogStoreTest {

    private Context context;
    private CallLogStore store;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        store = new CallLogStore();
        // The provider's database helper is one per process, so rows outlive a test.
        context.getContentResolver().delete(CallLogUris.CONTENT_URI, null, null);
    }

    private CallLogUris.CallLogRecord record(int type, String number, long date) {
        CallLogUris.CallLogRecord r = new CallLogUris.CallLogRecord(type);
        r.setNumber(number);
        r.setDate(date);
        r.setDuration(65_400);
        return r;
    }

    @Test
    public void recordsAreListedByDirectionAndDeleted() {
        long in = store.addRecord(context, record(CallLogUris.CallTypes.INCOMING, "0501234567", 1000));
        long out = store.addRecord(context, record(CallLogUris.CallTypes.OUTGOING, "0311112222", 2000));

        assertEquals(List.of(in), store.getRecordIds(context, 1));
        assertEquals(List.of(out), store.getRecordIds(context, 2));
        CallLogUris.CallLogRecord read = store.getRecordById(context, in);
        assertEquals("0501234567", read.getNumber());
        // Stored in whole seconds.
        assertEquals(65_000, read.getDuration());

        context.getContentResolver().delete(CallLogUris.CONTENT_URI, "_id=?", new String[]{String.valueOf(in)});
        assertNull(store.getRecordById(context, in));
        assertEquals(List.of(out), store.getRecordIds(context, 2));
    }

    @Test
    public void recordWithoutTypeOrNumberIsNotStored() {
        assertEquals(-1, store.addRecord(context, record(0, "0501234567", 1)));
        assertEquals(-1, store.addRecord(context, record(CallLogUris.CallTypes.MISSED, null, 1)));
        assertEquals(0, store.getRecordIds(context, 1).size());
    }

    @Test
    public void eachDirectionKeepsItsNewestHundred() {
        for (int i = 0; i < 101; i++) {
            store.addRecord(context, record(CallLogUris.CallTypes.INCOMING, "05000000" + i, i));
        }
        store.addRecord(context, record(CallLogUris.CallTypes.OUTGOING, "0311112222", 5));

        List<Long> incoming = store.getRecordIds(context, 1);
        assertEquals(100, incoming.size());
        // The oldest (date 0) went; the newest comes first.
        assertEquals("05000000100", store.getRecordById(context, incoming.get(0)).getNumber());
        assertEquals(1, store.getRecordIds(context, 2).size());
    }
}
