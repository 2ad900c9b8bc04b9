package com.altaria.android.ims.chat.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The chat provider's rules for the numbers that have chatted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ChatDataProviderTest {
    private static final Uri TABLE = Uri.parse("content://com.altaria.android.ims.chat.provider/chat_result_numbers");
    private ContentResolver resolver;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(ChatDataProvider.class, "com.altaria.android.ims.chat.provider");
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    private Uri insert(long phoneId, String number) {
        ContentValues values = new ContentValues();
        values.put("phone_id", phoneId);
        values.put("number", number);
        return resolver.insert(TABLE, values);
    }

    @Test
    public void rowUriReadsAndUpdatesOnlyThatRow() {
        Uri first = insert(3, "05011112222");
        insert(4, "05033334444");

        ContentValues values = new ContentValues();
        values.put("number", "05099998888");
        assertEquals(1, resolver.update(first, values, null, null));

        Cursor cursor = resolver.query(first, new String[] { "_id", "phone_id", "number" }, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals(ContentUris.parseId(first), cursor.getLong(0));
        assertEquals("05099998888", cursor.getString(2));
        assertEquals(1, cursor.getCount());
        cursor.close();
        Cursor all = resolver.query(TABLE, null, "number=?", new String[] { "05033334444" }, null);
        assertEquals(1, all.getCount());
        all.close();
    }

    @Test
    public void missingColumnsGetTheDefaults() {
        ContentValues onlyNumber = new ContentValues();
        onlyNumber.put("number", "05011112222");
        ContentValues onlyPhone = new ContentValues();
        onlyPhone.put("phone_id", 7L);

        Cursor first = resolver.query(resolver.insert(TABLE, onlyNumber), null, null, null, null);
        Cursor second = resolver.query(resolver.insert(TABLE, onlyPhone), null, null, null, null);

        assertTrue(first.moveToFirst() && second.moveToFirst());
        assertEquals(-1, first.getLong(first.getColumnIndex("phone_id")));
        assertEquals("", second.getString(second.getColumnIndex("number")));
        first.close();
        second.close();
    }

    @Test(expected = UnsupportedOperationException.class)
    public void deletingByRowUriIsRefused() {
        resolver.delete(insert(3, "05011112222"), null, null);
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownUriIsRefused() {
        resolver.query(Uri.parse("content://com.altaria.android.ims.chat.provider/rooms"), null, null, null, null);
    }
}
