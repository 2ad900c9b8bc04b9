/*
 * Stores IMS settings in one SQLite table and serves them through a ContentProvider. Each URI is
 * matched to a code that picks the rows: code 1 is the whole table, 5 is one row by _id, and 2, 3
 * and 4 name a row by enablerId and keyId taken from path segments. query, update and delete turn
 * that code into a WHERE clause joined with any caller selection, while insert accepts only the
 * table URI. onCreate must open the database before any other call, since every operation uses the
 * shared database field. Observers learn of changes through the content resolver.
 */
package com.altaria.android.ims.settings;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import ims.settings.SettingsContract;

import app.util.UriMatcher2;
import app.util.Logger;

import java.util.HashMap;
import java.util.List;

public class ImsSettingsProvider extends ContentProvider
{
    /**
     * Maps the provider's URIs to match codes
     */
    private static final UriMatcher2 uriMatcher = new UriMatcher2(-1);

    static
    {
        uriMatcher.addURI(SettingsContract.AUTHORITY, "settings", 1);
        uriMatcher.addURI(SettingsContract.AUTHORITY, "settings/#", 5);
        // Codes 2 and 3 have four path segments and code 4 has three, so the extra "update" or
        // "reset" segment keeps the patterns apart; the segment indexes used in delete, query and
        // update depend on this layout.
        uriMatcher.addURI(SettingsContract.AUTHORITY, "settings/*/#", 4);
        uriMatcher.addURI(SettingsContract.AUTHORITY, "settings/update/*/#", 2);
        uriMatcher.addURI(SettingsContract.AUTHORITY, "settings/reset/*/#", 3);
    }

    /**
     * Identity map of every table column plus _count; query hands it to the builder, so requested
     * column names are looked up here.
     */
    private static final HashMap<String, String> projectionMap;

    static
    {
        projectionMap = new HashMap<String, String>();
        projectionMap.put("_id", "_id");
        projectionMap.put("_count", "_count");
        projectionMap.put("enablerId", "enablerId");
        projectionMap.put("keyType", "keyType");
        projectionMap.put("keyId", "keyId");
        projectionMap.put("keyName", "keyName");
        projectionMap.put("dataType", "dataType");
        projectionMap.put("restart", "restart");
        projectionMap.put("isDefault", "isDefault");
        projectionMap.put("value", "value");
        projectionMap.put("defval", "defval");
        projectionMap.put("extraText1", "extraText1");
        projectionMap.put("extraText2", "extraText2");
        projectionMap.put("extraInt1", "extraInt1");
    }

    /**
     * Opened once in onCreate and shared by all operations.
     */
    private SQLiteDatabase database;

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        String where;
        switch (uriMatcher.match(uri))
        {
         case 3: // settings/reset/*/#
         case 2: // settings/update/*/#
            {
                // For settings/update/E/K the segments are [settings, update, E, K], so E is at
                // index 2 and K at index 3.
                final List<String> pathSegments = uri.getPathSegments();
                where = new StringBuilder().append("enablerId").append("=").append(
                                DatabaseUtils.sqlEscapeString(pathSegments.get(2))).append(" AND ").append(
                                "keyId").append("=").append(
                                DatabaseUtils.sqlEscapeString(pathSegments.get(3))).append(
                                TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")").toString();
                break;
            }
         case 4: // settings/*/#
            {
                // For settings/E/K the segments are [settings, E, K], so the indexes are one lower
                // than in the update and reset forms.
                final List<String> pathSegments = uri.getPathSegments();
                where = new StringBuilder().append("enablerId").append("=").append(
                                DatabaseUtils.sqlEscapeString(pathSegments.get(1))).append(" AND ").append(
                                "keyId").append("=").append(
                                DatabaseUtils.sqlEscapeString(pathSegments.get(2))).append(
                                TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")").toString();
                break;
            }
         case 5: // settings/#
            {
                where = new StringBuilder().append("_id").append("=").append(
                                DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(1))).append(
                                TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")").toString();
                break;
            }
         // Code 1 and any unmatched URI use the caller's selection alone; a null selection deletes
         // every row.
         default:
            {
                where = selection;
            }
        }

        final int deleteCount = database.delete("settings", where, selectionArgs);
        // Observers are notified even when no row was deleted, unlike in update.
        getContext().getContentResolver().notifyChange(uri,  null);

        return deleteCount;
    }

    @Override
    public String getType(Uri uri)
    {
        String type = null;

        // Single-row codes report an item type and the table code a directory type; any other URI
        // throws.
        switch (uriMatcher.match(uri))
        {
         case 3:
         case 2:
         case 4:
         case 5:
            {
                type = "vnd.android.cursor.item/vnd.altaria.ims.ims_settings";
                break;
            }

         case 1:
            {
                type = "vnd.android.cursor.dir/vnd.altaria.ims.settings.ims_settings";
                break;
            }

         default:
            {
                throw new IllegalArgumentException("unsupported uri. uri=[" + uri + "]");
            }
        }

        return type;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        // Check URI provided
        switch (uriMatcher.match(uri))
        {
         // Only the table URI accepts inserts; a row URI throws before the database is touched.
         case 1:
            break;

         default:
            {
                throw new IllegalArgumentException("Unknown Uri:" + uri);
            }
        }

        // Add a new record
        final long rowId = database.insert("settings",
                        "nullColumn", values);

        // insert returns -1 on failure and AUTOINCREMENT ids start at 1, so any value of 0 or less
        // means no row was added.
        if (rowId <= 0)
        {
            throw new SQLException("failed to insert row into uri=[" + uri + "]");
        }

        // The new row's URI is the table URI with the id appended, e.g. settings plus id 7 gives
        // settings/7, which matches code 5.
        final Uri insertUri = ContentUris.withAppendedId(uri, rowId);
        getContext().getContentResolver().notifyChange(insertUri, null);
        return insertUri;
    }

    @Override
    public boolean onCreate()
    {
        final Context context = getContext();
        // getWritableDatabase creates settings.db and the table on first use; raising the version
        // argument above 1 makes the helper call onUpgrade on existing files.
        database = new SettingsDbHelper(
                        context,
                        "settings.db",
                        null,
                        1).getWritableDatabase();
        return (database != null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                    String sortOrder)
    {
        final SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        // Strict mode has the builder check the caller's selection before running it.
        queryBuilder.setStrict(true);
        queryBuilder.setProjectionMap(projectionMap);

        String orderBy;
        if (TextUtils.isEmpty(sortOrder))
        {
            // With no sort order, rows come back in _id order, which is insertion order for this
            // AUTOINCREMENT key.
            orderBy = "_id ASC";
        }
        else
        {
            orderBy = sortOrder;
        }

        // get table
        queryBuilder.setTables("settings");

        // Code 1 and unmatched URIs add no restriction, so they read the whole table filtered only
        // by the caller's selection.
        switch (uriMatcher.match(uri))
        {
         case 3:
         case 2:
            {
                final List<String> pathSegments = uri.getPathSegments();
                // The builder ANDs this fragment with the caller's selection, so the row filter
                // always applies alongside it.
                queryBuilder.appendWhere("enablerId" + "=" +
                                DatabaseUtils.sqlEscapeString(pathSegments.get(2)) +
                                " AND " + "keyId" + "=" +
                                DatabaseUtils.sqlEscapeString(pathSegments.get(3)));
                break;
            }

         case 4:
            {
                final List<String> pathSegments = uri.getPathSegments();
                queryBuilder.appendWhere("enablerId" + "=" +
                                DatabaseUtils.sqlEscapeString(pathSegments.get(1)) +
                                " AND " + "keyId" + "=" +
                                DatabaseUtils.sqlEscapeString(pathSegments.get(2)));
                break;
            }

         case 5:
            {
                queryBuilder.appendWhere("_id" + "=" + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(1)));
                break;
            }
        }

        final Cursor cursor = queryBuilder.query(
                        database, projection, selection, selectionArgs, null, null, orderBy);

        // Registers the cursor for changes on the requested URI, so notifyChange from insert,
        // update and delete on that URI reaches it.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        int updateCount = 0;

        switch (uriMatcher.match(uri))
        {
         case 3: // settings/reset/*/#
            {
                // A reset ignores the caller's values: the row is marked default and its value set
                // to NULL, leaving defval as the stored default.
                values = new ContentValues();
                values.put("isDefault", 1);
                values.putNull("value");

                final List<String> pathSegments = uri.getPathSegments();
                final String where = new StringBuilder().append("enablerId").append("=").append(
                                DatabaseUtils.sqlEscapeString(pathSegments.get(2))).append(" AND ").append(
                                "keyId").append("=").append(
                                DatabaseUtils.sqlEscapeString(pathSegments.get(3))).append(
                                TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")").toString();
                updateCount = database.update("settings", values, where, selectionArgs);
                break;
            }

         case 2: // settings/update/*/#
            {
                // Any caller-supplied isDefault is dropped and replaced with 0, so an explicit
                // update always marks the value as non-default.
                if (values.containsKey("isDefault"))
                {
                    values.remove("isDefault");
                }

                values.put("isDefault", 0);

                final List<String> pathSegments = uri.getPathSegments();
                final String where = new StringBuilder().append("enablerId").append("=").append(
                                DatabaseUtils.sqlEscapeString(pathSegments.get(2))).append(" AND ").append(
                                "keyId").append("=").append(
                                DatabaseUtils.sqlEscapeString(pathSegments.get(3))).append(
                                TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")").toString();
                updateCount = database.update("settings", values, where, selectionArgs);
                break;
            }

         case 4: // settings/*/#
            {
                final List<String> pathSegments = uri.getPathSegments();
                final String where = new StringBuilder().append("enablerId").append("=").append(
                                DatabaseUtils.sqlEscapeString(pathSegments.get(1))).append(" AND ").append(
                                "keyId").append("=").append(
                                DatabaseUtils.sqlEscapeString(pathSegments.get(2))).append(
                                TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")").toString();
                updateCount = database.update("settings", values, where, selectionArgs);
                break;
            }

         case 5: // settings/#
            {
                final String where = new StringBuilder().append("_id").append("=").append(
                                DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(1))).append(
                                TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")").toString();
                updateCount = database.update("settings", values, where, selectionArgs);
                break;
            }

         // Code 1 and unmatched URIs update with the caller's selection alone.
         default:
            {
                updateCount = database.update("settings", values, selection, selectionArgs);
                break;
            }
        }

        // Listeners are notified only when at least one row changed.
        if (updateCount > 0)
        {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return updateCount;
    }

    /**
     * Creates the settings table on first open; the version passed from onCreate decides when
     * onUpgrade runs.
     */
    private static final class SettingsDbHelper extends SQLiteOpenHelper
    {
        public SettingsDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
        {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            db.execSQL("CREATE TABLE settings (_id INTEGER PRIMARY KEY AUTOINCREMENT, enablerId TEXT, keyType INTEGER, keyId INTEGER, keyName TEXT, dataType INTEGER, restart INTEGER, isDefault INTEGER, value TEXT, defval TEXT, extraText1 TEXT, extraText2 TEXT, extraInt1 INTEGER);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            Logger.log("ImsSettingsProvider", "All data are destroyed while upgrading database verson [" + oldVersion + "] -> [" + newVersion + "]");

            // An upgrade drops the table and recreates it empty, so every stored setting is lost.
            db.execSQL("DROP TABLE IF EXISTS settings");
            onCreate(db);
        }
    }
}
