package com.garrebex.voip.android.com050plus.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * The notice list's items as the GCM-era push receiver stores them: each pushed notice number is a
 * row of PushDataProvider's notifications table, as PushNotifyHelper stores it.
 */
public final class ItemStore {
    private ItemStore() {
    }

    /** @return the new row, or null when it could not be stored */
    public static Uri storeItem(Context context, String number) {
        ContentValues values = new ContentValues();
        values.put("number", number);
        return context.getContentResolver().insert(PushContract.NotificationsTable.NOTIFICATIONS_URI, values);
    }

    public static int getCount(Context context) {
        Cursor cursor = context.getContentResolver().query(PushContract.NotificationsTable.NOTIFICATIONS_URI,
                new String[] { PushContract.NotificationsTable._ID }, null, null, null);
        if (cursor == null) {
            return 0;
        }
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }
}
