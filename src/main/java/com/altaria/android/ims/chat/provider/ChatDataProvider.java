/*
 * Exposes one SQLite table, chat_result_numbers, whose rows hold an ID, a phone ID and a number,
 * through a content provider under a single authority. UriMatcher codes separate the whole table
 * (1) from a single row by ID (2). query and update accept both codes, while insert and delete
 * accept only the whole-table form and throw otherwise. Each write that changes at least one row
 * notifies observers of its URI, and query cursors watch the URI they were queried with. onCreate
 * also hands the provider's context to the chat client.
 */
package com.altaria.android.ims.chat.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import app.util.Logger;
import com.altaria.android.ims.chat.lib.base.ChatClientFactory;

import java.util.HashMap;

/**
 * Extends from ContentProvider.
 */
public class ChatDataProvider extends ContentProvider {
	/**
	 * Maps the table path to 1 and the table path plus a numeric ID segment to 2; any other URI
	 * gets NO_MATCH and is rejected by every operation.
	 */
	private static final UriMatcher uriMatcher;
	private static final HashMap<String, String> projectionMap;

	private DatabaseHelper dbHelper;

	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		// 1: all rows, 2: a single row
		uriMatcher.addURI(
				"com.altaria.android.ims.chat.provider",
				"chat_result_numbers",
				1);
		uriMatcher.addURI(
				"com.altaria.android.ims.chat.provider",
				"chat_result_numbers/#",
				2);

		// Identity mapping of the three table columns. The query builder resolves requested
		// columns through it and uses its values when the projection is null.
		projectionMap = new HashMap<String, String>();
		projectionMap.put("_id", "_id");
		projectionMap.put("phone_id", "phone_id");
		projectionMap.put("number", "number");
	}

	/**
	 * Joins two optional WHERE fragments with AND, wrapping each in parentheses so an OR inside
	 * one stays contained. If either fragment is empty, the other is returned unchanged. For
	 * example, ("number='1'", "_id=5") gives "(number='1') AND (_id=5)".
	 */
	private static String combineSelection(final String selection1,
										   final String selection2) {
		if (TextUtils.isEmpty(selection1)) {
			return selection2;
		}

		if (TextUtils.isEmpty(selection2)) {
			return selection1;
		}

		return "(" + selection1 + ") AND (" + selection2 + ")";
	}

	/**
	 * Notifies database change.
	 * 
	 * @param uri
	 */
	protected void notifyChange2(final Uri uri) {
		this.getContext().getContentResolver().notifyChange(uri, null);
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.content.ContentProvider#delete(android.net.Uri, java.lang.String, java.lang.String[])
	 */
	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		int count = 0;

		SQLiteDatabase db = dbHelper.getWritableDatabase();

		switch (uriMatcher.match(uri)) {
		case 1:
			// Only code 1 reaches here, so the rows are chosen solely by the caller's where
			// clause; a null where deletes every row.
			count = db.delete("chat_result_numbers", where, whereArgs);

			// Sends a notification if the number of rows is greater than 0.
			if (count > 0) {
				notifyChange2(uri);
			}
			break;

		default:
			throw new UnsupportedOperationException("Cannot delete that URL: " + uri);
		}

		return count;
	}

	/*
	 * (non-Javadoc)
	 * @see android.content.ContentProvider#getType(android.net.Uri)
	 */
	@Override
	public String getType(Uri uri) {
		switch (uriMatcher.match(uri)) {
		case 1:
			return "vnd.android.cursor.dir/vnd.com.altaria.android.ims.chat.provider/chat_result_numbers";

		case 2:
			return "vnd.android.cursor.item/vnd.com.altaria.android.ims.chat.provider/chat_result_numbers";

		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.content.ContentProvider#insert(android.net.Uri, android.content.ContentValues)
	 */
	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		if (uriMatcher.match(uri) != 1) {
			throw new UnsupportedOperationException("Cannot insert that URL: " + uri);
		}

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// SQLiteDatabase.insert returns -1 on failure, so a non-positive row ID yields null and
		// sends no notification. On success, observers are told the new row's URI, for example
		// chat_result_numbers/7.
		long rowID = db.insert("chat_result_numbers", null, initialValues);

		if (rowID > 0) {
			Uri newUri = ContentUris.withAppendedId(uri, rowID);
			this.notifyChange2(newUri);
			return newUri;
		}

		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see android.content.ContentProvider#onCreate()
	 */
	@Override
	public boolean onCreate() {
		Logger.debug("ChatDataProvider", "Create ChatDataProvider");

		// Every provider instance in the process shares the one helper returned here.
		dbHelper = DatabaseHelper.getInstance(getContext());
		// The provider starts with the app's process, so the chat client gets the app context
		// before any push or chat screen needs it.
		ChatClientFactory.getClient().setContext(getContext());
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see android.content.ContentProvider#query(android.net.Uri, java.lang.String[], java.lang.String, java.lang.String[], java.lang.String)
	 */
	@Override
	public Cursor query(Uri uri,
						String[] projection,
						String selection, 
						String[] selectionArgs,
						String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		switch (uriMatcher.match(uri)) {
		case 1:
			qb.setTables("chat_result_numbers");
			qb.setProjectionMap(projectionMap);
			break;

		case 2:
			qb.setTables("chat_result_numbers");
			qb.setProjectionMap(projectionMap);
			qb.appendWhere("chat_result_numbers._id=");
			// For code 2, the second path segment is the row ID. The matcher's # has already
			// limited it to digits, and it is appended to the WHERE text as is.
			qb.appendWhere(uri.getPathSegments().get(1));
			break;

		default:
			throw new IllegalArgumentException( "Unknown URL " + uri);
		}

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// No grouping, having or limit is applied; selection and sort come straight from the
		// caller.
		Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder, null);
		if (c != null) {
			// Ties the cursor to change notifications on the queried URI, so writes that notify
			// that URI reach it.
			c.setNotificationUri(getContext().getContentResolver(), uri);
		}

		return c;
	}

	/*
	 * (non-Javadoc)
	 * @see android.content.ContentProvider#update(android.net.Uri, android.content.ContentValues, java.lang.String, java.lang.String[])
	 */
	@Override
	public int update(Uri uri,
					  ContentValues values,
					  String where,
					  String[] whereArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count = 0;

		switch (uriMatcher.match(uri)) {
		case 1:
			// Code 1 updates rows chosen only by the caller's where clause. Code 2 adds the row ID
			// from the path; for example, chat_result_numbers/5 with where "number='1'" updates
			// "(number='1') AND (_id=5)".
			break;

		case 2:
			where = combineSelection(where, "_id=" + uri.getPathSegments().get(1));
			break;

		default:
			throw new UnsupportedOperationException("Cannot update URL: " + uri);
		}

		count = db.update("chat_result_numbers", values, where, whereArgs);
		// When no rows change, no notification is sent.
		if (count > 0) {
			notifyChange2(uri);
		}

		return count;
	}

	/**
	 * Helper class for talking to a SQLite database.
	 */
	private static final class DatabaseHelper extends SQLiteOpenHelper {
		private static final String DATABASE_NAME = "chat.db";

		private static final int DATABASE_VERSION = 1;
		private static DatabaseHelper instance;

		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * Keeps one helper per process. The method is synchronized so that concurrent first calls
		 * create only one helper, and later calls ignore their context argument.
		 */
		public static synchronized DatabaseHelper getInstance(Context context) {
			if(instance == null) {
				instance = new DatabaseHelper(context);
			}

			return instance;
		}

		/*
		 * (non-Javadoc)
		 * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			Logger.debug("ChatDataProvider", "Bootstrapping database");

			// Runs only when chat.db is first created; phone_id defaults to -1 when an insert
			// omits it.
			db.execSQL("CREATE TABLE IF NOT EXISTS chat_result_numbers (_id INTEGER PRIMARY KEY AUTOINCREMENT,phone_id INTEGER DEFAULT '-1',number TEXT DEFAULT '');");
		}

		/*
		 * (non-Javadoc)
		 * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Only logs the version change and leaves the schema as it is.
			Logger.debug("ChatDataProvider", "Upgrading from version " + oldVersion
																	   + " to " + newVersion);
		}
	}
}
