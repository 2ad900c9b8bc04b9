/*
 * Stores and reads call-log rows through the content resolver at CallLogUris.CONTENT_URI,
 * converting between CallLogRecord objects and column values. addRecord inserts a row, writes the
 * new id back into the record and trims the inserted record's type group to its newest 100 rows.
 * The two groups are type 2 and every other type. toRecord is the single cursor-to-record mapping
 * used by the list and lookup methods, and updateRecord rewrites an existing row by id. Records
 * hold durations in milliseconds and the table holds whole seconds, so the write paths divide by
 * 1000 and toRecord multiplies by 1000.
 */
package com.altaria.android.ims.call.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import app.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class CallLogStore {
    /**
     * Returns the new row id, or -1 when the record has type 0 or no number, or when the insert
     * yields no uri; in those -1 cases the record's id is left as it was.
     */
    public long addRecord(Context context, CallLogUris.CallLogRecord callLogRecord) {
        Logger.debug("CallLogStore", "adding call record. item=[" + callLogRecord + "]");
        if (callLogRecord.getType() == 0 || callLogRecord.getNumber() == null) {
            return -1L;
        }
        ContentResolver contentResolver = context.getContentResolver();
        ContentValues contentValues = new ContentValues();
        contentValues.put("type", Integer.valueOf(callLogRecord.getType()));
        contentValues.put("number", callLogRecord.getNumber());
        contentValues.put("date", Long.valueOf(callLogRecord.getDate()));
        // Whole seconds are stored and the remainder is dropped: 65500 ms is written as 65, and
        // toRecord reads it back as 65000 ms. phone_id is not written here; only updateRecord sets
        // it.
        contentValues.put("duration", Long.valueOf(callLogRecord.getDuration() / 1000));
        contentValues.put("new", Boolean.valueOf(callLogRecord.isNew()));
        contentValues.put("name", callLogRecord.getCachedName());
        contentValues.put("numberlabel", callLogRecord.getCachedNumberLabel());
        contentValues.put("numbertype", Integer.valueOf(callLogRecord.getCachedNumberType()));
        Uri contentUri = CallLogUris.CONTENT_URI;
        Uri insertedUri = contentResolver.insert(contentUri, contentValues);
        if (insertedUri == null) {
            return -1L;
        }
        long id = ContentUris.parseId(insertedUri);
        // The caller's record gets the new row id, so it can be passed straight to updateRecord.
        callLogRecord.setId(id);
        // Keeps the newest 100 records of the same type group and deletes the rest.
        Cursor cursor = contentResolver.query(contentUri, null, callLogRecord.getType() == 2 ? "type=2" : "type!=2", null, "date DESC");
        if (cursor != null) {
            // The query runs after the insert, so the new row is counted. Position 100 is the
            // 101st newest row; with 103 rows in the group, rows at positions 100 to 102, the
            // three oldest, are deleted one by one by id.
            if (cursor.getCount() > 100) {
                cursor.moveToPosition(100);
                do {
                    contentResolver.delete(CallLogUris.CONTENT_URI,
                            "_id=?",
                            new String[] { String.valueOf(cursor.getLong(cursor.getColumnIndex("_id"))) });
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return id;
    }

    /**
     * Builds a record from the cursor's current row, which the caller must already have
     * positioned. phone_id is optional: when the column is absent the record gets -1 instead.
     */
    public CallLogUris.CallLogRecord toRecord(Cursor cursor) {
        int columnIndex = cursor.getColumnIndex("_id");
        int columnIndex2 = cursor.getColumnIndex("type");
        int columnIndex3 = cursor.getColumnIndex("number");
        int columnIndex4 = cursor.getColumnIndex("date");
        int columnIndex5 = cursor.getColumnIndex("duration");
        int columnIndex6 = cursor.getColumnIndex("new");
        int columnIndex7 = cursor.getColumnIndex("name");
        int columnIndex8 = cursor.getColumnIndex("numberlabel");
        int columnIndex9 = cursor.getColumnIndex("numbertype");
        int columnIndex10 = cursor.getColumnIndex("phone_id");
        return new CallLogUris.CallLogRecord(cursor.getLong(columnIndex), cursor.getInt(columnIndex2), cursor.getString(columnIndex3), cursor.getLong(columnIndex4), cursor.getLong(columnIndex5) * 1000, cursor.getInt(columnIndex6) != 0, cursor.getString(columnIndex7), cursor.getString(columnIndex8), cursor.getInt(columnIndex9), columnIndex10 == -1 ? -1L : cursor.getLong(columnIndex10));
    }

    /**
     * Selects every row whose type is not 2, newest first; a null cursor or no rows gives an empty
     * list.
     */
    public List<CallLogUris.CallLogRecord> getIncomingItems(Context context) {
        ArrayList arrayList = new ArrayList();
        Cursor cursor = context.getContentResolver().query(CallLogUris.CONTENT_URI, null, "type!=2", null, "date DESC");
        if (cursor == null) {
            return arrayList;
        }
        if (cursor.moveToFirst()) {
            do {
                arrayList.add(toRecord(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return arrayList;
    }

    /**
     * The counterpart of getIncomingItems for rows of type 2 only, with the same newest-first
     * order and empty-list fallback.
     */
    public List<CallLogUris.CallLogRecord> getOutgoingItems(Context context) {
        ArrayList arrayList = new ArrayList();
        Cursor cursor = context.getContentResolver().query(CallLogUris.CONTENT_URI, null, "type=2", null, "date DESC");
        if (cursor == null) {
            return arrayList;
        }
        if (cursor.moveToFirst()) {
            do {
                arrayList.add(toRecord(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return arrayList;
    }

    /**
     * Maps listType 1 to getIncomingItems and 2 to getOutgoingItems and returns just the ids in
     * the same newest-first order; any other listType gives an empty list.
     */
    public List<Long> getRecordIds(Context context, int listType) {
        ArrayList arrayList = new ArrayList();
        List<CallLogUris.CallLogRecord> records = new ArrayList<>();
        if (listType == 1) {
            records = getIncomingItems(context);
        } else if (listType == 2) {
            records = getOutgoingItems(context);
        }
        ListIterator<CallLogUris.CallLogRecord> listIterator = records.listIterator();
        while (listIterator.hasNext()) {
            arrayList.add(Long.valueOf(listIterator.next().getId()));
        }
        return arrayList;
    }

    public CallLogUris.CallLogRecord getRecordById(Context context, long id) {
        return getRecordByUri(context, ContentUris.withAppendedId(CallLogUris.CONTENT_URI, id));
    }

    /**
     * Returns null unless the query on the uri yields exactly one row, so a uri matching zero or
     * several rows never gives a partial result.
     */
    public CallLogUris.CallLogRecord getRecordByUri(Context context, Uri uri) {
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        CallLogUris.CallLogRecord callLogRecord = null;
        if (cursor == null) {
            return null;
        }
        if (cursor.getCount() != 1) {
            cursor.close();
            return null;
        }
        if (cursor.moveToFirst()) {
            callLogRecord = toRecord(cursor);
        }
        cursor.close();
        return callLogRecord;
    }

    /**
     * Rewrites the row with the record's id and returns the number of rows the resolver reports as
     * updated, or -1 without touching the table when the id is negative. Number and date are not
     * written, so they keep the values from the insert.
     */
    public int updateRecord(Context context, CallLogUris.CallLogRecord callLogRecord) {
        if (callLogRecord.getId() < 0) {
            Logger.warn("CallLogStore", "updateItem; Incorrect ID. Updates invalid");
            return -1;
        }
        ContentResolver contentResolver = context.getContentResolver();
        ContentValues contentValues = new ContentValues();
        contentValues.put("type", Integer.valueOf(callLogRecord.getType()));
        contentValues.put("duration", Long.valueOf(callLogRecord.getDuration() / 1000));
        contentValues.put("new", Boolean.valueOf(callLogRecord.isNew()));
        contentValues.put("name", callLogRecord.getCachedName());
        contentValues.put("numberlabel", callLogRecord.getCachedNumberLabel());
        contentValues.put("numbertype", Integer.valueOf(callLogRecord.getCachedNumberType()));
        contentValues.put("phone_id", Long.valueOf(callLogRecord.getPhoneId()));
        Logger.verbose("CallLogStore", "updateItem; id=[" + callLogRecord.getId() + "]");
        return contentResolver.update(ContentUris.withAppendedId(CallLogUris.CONTENT_URI, callLogRecord.getId()), contentValues, null, null);
    }
}
