package com.altaria.android.ims.call.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

/**
 * Turns a contact's phone number into the plain digits the chat uses.
 */
public final class PhoneNumberConverter {
    private PhoneNumberConverter() {
    }

    /**
     * @param phoneId the contact phone row the number came from, or -1
     * @param number  the number as shown
     * @return the number of that phone row (or the given one when the row is unknown) without
     *         separators, e.g. "090-1234 5678" gives "09012345678"
     */
    public static String convert(Context context, long phoneId, String number) {
        String result = number;
        if (phoneId >= 0) {
            Cursor cursor = context.getContentResolver().query(
                    ContentUris.withAppendedId(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, phoneId),
                    new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER }, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                    result = cursor.getString(0);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return result == null ? null : result.replaceAll("[\\s\\-()]", "");
    }
}
