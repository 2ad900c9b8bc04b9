package com.altaria.android.ims.call.provider;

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

import com.altaria.android.ims.call.provider.AppContract.CallLogs;
import com.altaria.android.ims.call.provider.AppContract.CallValues;
import com.altaria.android.ims.call.provider.AppContract.ContactGroups;
import com.altaria.android.ims.call.provider.AppContract.Favorites;

import app.util.Logger;

import java.util.HashMap;

/**
 * Content provider over one SQLite file with four tables. Each table has a directory URI and a
 * by-id URI, and call logs also has a number filter URI.
 */
public class AppDataProvider extends ContentProvider {

	
	/*--------------
	 * Define urls
	 */
	private static final int CALL_LOGS = 1001;
	private static final int CALL_LOGS_ID = 1002;
	private static final int CALL_LOGS_FILTER_NUMBER = 1003;

	private static final int CALL_VALUES = 2001;
	private static final int CALL_VALUES_ID = 2002;
	
	private static final int FAVORITES = 3001;
	private static final int FAVORITES_ID = 3002;

	private static final int CONTACT_GROUPS = 4001;
	private static final int CONTACT_GROUPS_ID = 4002;

	// Set database version
	public static int databaseVersion = 1;

	// Set uri matcher
	private static final UriMatcher uriMatcher;
	static {
		// Unmatched URIs give NO_MATCH, which falls to each method's default branch and throws.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(AppContract.AUTHORITY, "call_logs", CALL_LOGS);
		uriMatcher.addURI(AppContract.AUTHORITY, "call_logs/#", CALL_LOGS_ID);
		// "*" matches exactly one segment, so the number must be a single encoded path segment.
		uriMatcher.addURI(AppContract.AUTHORITY, "call_logs/filter/*", CALL_LOGS_FILTER_NUMBER);

		uriMatcher.addURI(AppContract.AUTHORITY, "call_values", CALL_VALUES);
		uriMatcher.addURI(AppContract.AUTHORITY, "call_values/#", CALL_VALUES_ID);

		uriMatcher.addURI(AppContract.AUTHORITY, "favorites", FAVORITES);
		uriMatcher.addURI(AppContract.AUTHORITY, "favorites/#", FAVORITES_ID);

		uriMatcher.addURI(AppContract.AUTHORITY, "contact_groups", CONTACT_GROUPS);
		uriMatcher.addURI(AppContract.AUTHORITY, "contact_groups/#", CONTACT_GROUPS_ID);
	};
	

	/*--------------
	 * Define database column lists
	 */ 
	// Filled in by initProjectionMaps()
	protected static final HashMap<String, String> callLogProjection;
	static {
		// Being static, the map is shared by all provider instances. Filling it again puts the
		// same keys and leaves it unchanged.
		callLogProjection = new HashMap<String, String>();
	}

	private static final HashMap<String, String> callValuesProjection;
	static {
		callValuesProjection = new HashMap<String, String>();
		// Each visible name maps to itself. A requested column missing from a map makes the strict
		// query builder throw.
		callValuesProjection.put(CallValues._ID, CallValues._ID);
		callValuesProjection.put(CallValues._COUNT, CallValues._COUNT);
		callValuesProjection.put(CallValues.UNIT, CallValues.UNIT);
		callValuesProjection.put(CallValues.COUNT, CallValues.COUNT);
		callValuesProjection.put(CallValues.DURATION, CallValues.DURATION);
		callValuesProjection.put(CallValues.CHARGE, CallValues.CHARGE);
		callValuesProjection.put(CallValues.VALUE1, CallValues.VALUE1);
		callValuesProjection.put(CallValues.VALUE2, CallValues.VALUE2);
	}

	private static final HashMap<String, String> favoritesProjection;
	static {
		favoritesProjection = new HashMap<String, String>();
		favoritesProjection.put(Favorites._ID, Favorites._ID);
		favoritesProjection.put(Favorites._COUNT, Favorites._COUNT);
		favoritesProjection.put(Favorites.COLUMN_PHONE_ID, Favorites.COLUMN_PHONE_ID);
		favoritesProjection.put(Favorites.COLUMN_PHONE_NUMBER, Favorites.COLUMN_PHONE_NUMBER);
	}

	private static final HashMap<String, String> contactGroupsProjection;
	static {
		contactGroupsProjection = new HashMap<String, String>();
		contactGroupsProjection.put(ContactGroups._ID, ContactGroups._ID);
		contactGroupsProjection.put(ContactGroups._COUNT, ContactGroups._COUNT);
		contactGroupsProjection.put(ContactGroups.COLUMN_GROUP_ID, ContactGroups.COLUMN_GROUP_ID);
		contactGroupsProjection.put(ContactGroups.COLUMN_COLOR, ContactGroups.COLUMN_COLOR);
	}
	
	
	
	
	/*--------------
	 * Utility function
	 */ 
	private static String andSelection(String a, String b) { 
		// A null or empty side yields the other side unchanged. Both sides are wrapped so an OR
		// inside one keeps its grouping: "a=1 OR b=2" with "_id=5" gives "(a=1 OR b=2) AND
		// (_id=5)".
		if (TextUtils.isEmpty(a)) { return b; };
		if (TextUtils.isEmpty(b)) { return a; };
		return "(" + a + ") AND (" + b + ")";
	}

	/**
	 * Called from onCreate so the schema exists before the first query. The handle is released at
	 * once, and later calls get it again through dbHelper.
	 */
	protected void releaseDatabase() {
		Logger.log("AppDataProvider", "callOnUpgradeOrOnDowngrade called.");

		// Opening the database runs any pending upgrade or downgrade
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (db != null) {
			db.releaseReference();
		}
	}
	

	/*--------------
	 * Methods
	 */ 
	protected void notifyChange2(Uri uri) {
		// A null observer means every observer registered for the URI is told, including cursors
		// returned by query.
		getContext().getContentResolver().notifyChange(uri, null);
	}
	
	/**
	 * Run from the helper's onCreate only when it holds a provider. Columns must match the keys of
	 * callLogProjection.
	 */
	protected void createCallLogTable(SQLiteDatabase db) {
		Logger.log("AppDataProvider", "onCreateCallLogDatabase");
		String sql = "CREATE TABLE " + CallLogs.TABLE_NAME + " (" + 
				CallLogs._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
				CallLogs.COLUMN_NUMBER + " TEXT," +
				CallLogs.COLUMN_DATE + " INTEGER," +
				CallLogs.COLUMN_DURATION + " INTEGER," +
				CallLogs.COLUMN_TYPE + " INTEGER," +
				CallLogs.COLUMN_NEW + " INTEGER," +
				CallLogs.COLUMN_NAME + " TEXT," +
				CallLogs.COLUMN_NUMBER_TYPE + " INTEGER," +
				CallLogs.COLUMN_NUMBER_LABEL + " TEXT," +
				CallLogs.COLUMN_DIAL_PHONE_ID + " INTEGER" +
				");";
		db.execSQL(sql);
		
	}

	/*--------------
	 * Delete data from database
	 */ 
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String table;

		// Only directory URIs are accepted. A by-id or filter URI throws, so one row is deleted
		// through a selection on _id.
		switch (uriMatcher.match(uri)) {
		case CALL_LOGS:
			table = CallLogs.TABLE_NAME;
			break;
		case CALL_VALUES:
			table = CallValues.TABLE_NAME;
			break;
		case FAVORITES:
			table = Favorites.TABLE_NAME;
			break;
		case CONTACT_GROUPS:
			table = ContactGroups.TABLE_NAME;
			break;
		default:
			throw new UnsupportedOperationException("Cannot delete that URL: " + uri);
		}

		int count = db.delete(table, selection, selectionArgs);

		// Observers are notified only when rows actually changed.
		if (count > 0) {
			notifyChange2(uri);
		}
		return count;
	}
	
	/**
	 * Hook for onUpgrade. Being empty, a version change leaves the existing tables as they are.
	 */
	protected void onDatabaseUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }

	/**
	 * Hook for onDowngrade. Overriding SQLiteOpenHelper.onDowngrade avoids its default exception,
	 * and the tables stay as they are.
	 */
	public void onDatabaseDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) { }

	protected void initProjectionMaps() {
		callLogProjection.put(CallLogs._ID, CallLogs._ID);
		callLogProjection.put(CallLogs._COUNT, CallLogs._COUNT);
		callLogProjection.put(CallLogs.COLUMN_NUMBER, CallLogs.COLUMN_NUMBER);
		callLogProjection.put(CallLogs.COLUMN_DATE, CallLogs.COLUMN_DATE);
		callLogProjection.put(CallLogs.COLUMN_DURATION, CallLogs.COLUMN_DURATION);
		callLogProjection.put(CallLogs.COLUMN_TYPE, CallLogs.COLUMN_TYPE);
		callLogProjection.put(CallLogs.COLUMN_NEW, CallLogs.COLUMN_NEW);
		callLogProjection.put(CallLogs.COLUMN_NAME, CallLogs.COLUMN_NAME);
		callLogProjection.put(CallLogs.COLUMN_NUMBER_TYPE, CallLogs.COLUMN_NUMBER_TYPE);
		callLogProjection.put(CallLogs.COLUMN_NUMBER_LABEL, CallLogs.COLUMN_NUMBER_LABEL);
		callLogProjection.put(CallLogs.COLUMN_DIAL_PHONE_ID, CallLogs.COLUMN_DIAL_PHONE_ID);
	}
	

	/*--------------
	 * Get content type
	 */ 
	@Override
	public String getType(Uri uri) {
		switch (uriMatcher.match(uri)) {
			case CALL_LOGS:
				return CallLogs.CONTENT_TYPE;
			case CALL_LOGS_ID:
				return CallLogs.CONTENT_ITEM_TYPE;
			// The filter can match many rows, so it reports the directory type.
			case CALL_LOGS_FILTER_NUMBER:
				return CallLogs.CONTENT_TYPE;
	        
			case CALL_VALUES:
				return CallValues.CONTENT_TYPE;
			case CALL_VALUES_ID:
				return CallValues.CONTENT_ITEM_TYPE;

			case FAVORITES:
				return Favorites.CONTENT_TYPE;
			case FAVORITES_ID:
				return Favorites.CONTENT_ITEM_TYPE;

			case CONTACT_GROUPS:
				return ContactGroups.CONTENT_TYPE;
			case CONTACT_GROUPS_ID:
				return ContactGroups.CONTENT_ITEM_TYPE;

			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);
		}
	}
	
	
	/*--------------
	 * Insert data to database
	 */ 
	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		// Only directory URIs are accepted. The new row's URI is built from the returned row id.
		String table;
		
		switch (uriMatcher.match(uri)) {
		case CALL_LOGS:
			table = CallLogs.TABLE_NAME;
			break;
		case CALL_VALUES:
			table = CallValues.TABLE_NAME;
			break;
		case FAVORITES:
			table = Favorites.TABLE_NAME;
			break;
		case CONTACT_GROUPS:
			table = ContactGroups.TABLE_NAME;
			break;
		default:
			throw new UnsupportedOperationException("Cannot insert that URL: " + uri);
		}

		long rowId = dbHelper.getWritableDatabase().insert(table, null, initialValues);
		// SQLiteDatabase.insert returns -1 on failure, so nothing is notified and the caller gets
		// null.
		if (rowId > 0) {
			// Example: favorites with row 7 gives favorites/7. Cursors from query registered on
			// the directory URI also see this, because notification URIs cover their descendants.
			Uri regUri = ContentUris.withAppendedId(uri, rowId);
			notifyChange2(regUri);

			return regUri;
		}

		return null;
	}
	
	/*--------------
	 * Initial create database tables
	 */ 
	@Override
	public boolean onCreate() {
		Logger.log("AppDataProvider", "Create AppDataProvider version: " + databaseVersion);
		// The call log map must be filled before any query uses callLogProjection.
		initProjectionMaps();
		// The helper is a process-wide singleton, so only the provider passed on the first call is
		// ever used for its callbacks.
		dbHelper = DatabaseHelper.getInstance(getContext(), this);
		releaseDatabase();
		return true;
	}
	
	/*--------------
	 * Query data from database
	 */ 
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		SQLiteQueryBuilder qBuilder = new SQLiteQueryBuilder();
		// Strict mode makes the builder check the caller's selection on its own, so it cannot
		// close the appended id or filter clause and add terms outside it.
		qBuilder.setStrict(true);
		
		switch (uriMatcher.match(uri)) {

		case CALL_LOGS:
			qBuilder.setTables(CallLogs.TABLE_NAME);
			qBuilder.setProjectionMap(callLogProjection);
			break;
		case CALL_LOGS_ID:
			qBuilder.setTables(CallLogs.TABLE_NAME);
			qBuilder.setProjectionMap(callLogProjection);
			// Matching "#" ensures segment 1 holds only digits.
			qBuilder.appendWhere(CallLogs.TABLE_NAME + "." + CallLogs._ID + "=");
			qBuilder.appendWhere(uri.getPathSegments().get(1));
			break;
		case CALL_LOGS_FILTER_NUMBER:
			{
				qBuilder.setTables(CallLogs.TABLE_NAME);
				qBuilder.setProjectionMap(callLogProjection);
				// Segment 0 is call_logs and 1 is "filter", so 2 is the number. It is quoted by
				// appendWhereEscapeString and compared with PHONE_NUMBERS_EQUAL, so different
				// formats of one number can match.
				String number = uri.getPathSegments().get(2);
				qBuilder.appendWhere("PHONE_NUMBERS_EQUAL(" + CallLogs.COLUMN_NUMBER + ", ");
				qBuilder.appendWhereEscapeString(number);
				qBuilder.appendWhere(")");
			}
			break;

		case CALL_VALUES:
			qBuilder.setTables(CallValues.TABLE_NAME);
			qBuilder.setProjectionMap(callValuesProjection);
			break;
		case CALL_VALUES_ID:
			qBuilder.setTables(CallValues.TABLE_NAME);
			qBuilder.setProjectionMap(callValuesProjection);
			qBuilder.appendWhere(CallValues.TABLE_NAME + "." + CallValues._ID + "=");
			qBuilder.appendWhere(uri.getPathSegments().get(1));
			break;

		case FAVORITES:
			qBuilder.setTables(Favorites.TABLE_NAME);
			qBuilder.setProjectionMap(favoritesProjection);
			break;
		case FAVORITES_ID:
			qBuilder.setTables(Favorites.TABLE_NAME);
			qBuilder.setProjectionMap(favoritesProjection);
			qBuilder.appendWhere(Favorites.TABLE_NAME + "." + Favorites._ID + "=");
			qBuilder.appendWhere(uri.getPathSegments().get(1));
			break;

		case CONTACT_GROUPS:
			qBuilder.setTables(ContactGroups.TABLE_NAME);
			qBuilder.setProjectionMap(contactGroupsProjection);
			break;
		case CONTACT_GROUPS_ID:
			qBuilder.setTables(ContactGroups.TABLE_NAME);
			qBuilder.setProjectionMap(contactGroupsProjection);
			qBuilder.appendWhere(ContactGroups.TABLE_NAME + "." + ContactGroups._ID + "=");
			qBuilder.appendWhere(uri.getPathSegments().get(1));
			break;

		default:
			throw new IllegalArgumentException("Unknown URL " + uri);
		}

		SQLiteDatabase db = dbHelper.getReadableDatabase();

		Cursor c = qBuilder.query(db, projection, selection, selectionArgs, null, null,
				sortOrder, null);
		if (c != null) {
			// Tell the cursor what uri to watch, so it knows when its source data changes
			c.setNotificationUri(getContext().getContentResolver(), uri);
		}
		return c;
	}
	
	/*--------------
	 * Update data to database
	 */ 
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count;
		String finalWhere;
		String table;

		// If the URI is a specific ID, add that to the where clause so 
		// it is changed, too.
		switch (uriMatcher.match(uri)) {
		case CALL_LOGS:
			table = CallLogs.TABLE_NAME;
			break;
		case CALL_LOGS_ID:
			table = CallLogs.TABLE_NAME;
			// The "#" pattern lets only digits reach here, so the id is put into the SQL directly
			// and selectionArgs keep their places. Example: "type=?" on call_logs/12 gives
			// "(type=?) AND (_id=12)".
			finalWhere = "_id=" + uri.getPathSegments().get(1);
			selection = andSelection(selection, finalWhere);
			break;
		case CALL_VALUES:
			table = CallValues.TABLE_NAME;
			break;
		case CALL_VALUES_ID:
			table = CallValues.TABLE_NAME;
			finalWhere = "_id=" + uri.getPathSegments().get(1);
			selection = andSelection(selection, finalWhere);
			break;
		case FAVORITES:
			table = Favorites.TABLE_NAME;
			break;
		case FAVORITES_ID:
			table = Favorites.TABLE_NAME;
			finalWhere = "_id=" + uri.getPathSegments().get(1);
			selection = andSelection(selection, finalWhere);
			break;
		case CONTACT_GROUPS:
			table = ContactGroups.TABLE_NAME;
			break;
		case CONTACT_GROUPS_ID:
			table = ContactGroups.TABLE_NAME;
			finalWhere = "_id=" + uri.getPathSegments().get(1);
			selection = andSelection(selection, finalWhere);
			break;

		default:
			throw new UnsupportedOperationException("Cannot update URL: " + uri);
		}

		count = db.update(table, values, selection, selectionArgs);

		if (count > 0) {
			notifyChange2(uri);
		}
		return count;
	}


	/*-------------------------
	 * Definer for create database 
	 */
	private static final class DatabaseHelper extends SQLiteOpenHelper {

		private static final String DATABASE_NAME = "app_data.db";
		/**
		 * Shared by every provider instance in the process, and created under the class lock in
		 * getInstance.
		 */
		private static DatabaseHelper instance;
		private AppDataProvider provider;
		
		public DatabaseHelper(Context context, AppDataProvider p) {
			// databaseVersion is read only here, so changing it after the helper exists has no
			// effect.
			super(context, DATABASE_NAME, null, databaseVersion);
			this.provider = p;
		}

		public static synchronized DatabaseHelper getInstance(Context context, AppDataProvider p) {
			if( instance == null ){
				instance = new DatabaseHelper(context, p);
			}
			return instance;
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			Logger.log("AppDataProvider.DatabaseHelper", "Bootstrapping database");

			// Skipped when the helper has no provider, and then call_logs is not created.
			if (provider != null) provider.createCallLogTable(db);
			
			String sql = "CREATE TABLE " + CallValues.TABLE_NAME + " (" + 
					CallValues._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
					CallValues.UNIT + " TEXT," +
					CallValues.COUNT + " INTEGER," +
					CallValues.DURATION + " INTEGER," +
					CallValues.CHARGE + " FLOAT," +
					CallValues.VALUE1 + " FLOAT," +
					CallValues.VALUE2 + " FLOAT" +
					");";
			db.execSQL(sql);
			
			sql = "CREATE TABLE " + Favorites.TABLE_NAME + " (" + 
					Favorites._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
					Favorites.COLUMN_PHONE_ID + " INTEGER," +
					Favorites.COLUMN_PHONE_NUMBER + " TEXT" +
					");";
			db.execSQL(sql);

			sql = "CREATE TABLE " + ContactGroups.TABLE_NAME + " (" + 
					ContactGroups._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
					ContactGroups.COLUMN_GROUP_ID + " INTEGER," +
					ContactGroups.COLUMN_COLOR + " INTEGER" +
					");";
			db.execSQL(sql);

		}

		@Override
		public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Logger.log("AppDataProvider.DatabaseHelper", "Downgrading from version " + oldVersion + " to " + newVersion);

			if( provider != null )	provider.onDatabaseDowngrade(db, oldVersion, newVersion);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Logger.log("AppDataProvider.DatabaseHelper", "Upgrading from version " + oldVersion + " to " + newVersion);

			if( provider != null )	provider.onDatabaseUpgrade(db, oldVersion, newVersion);
		}
	}
	private DatabaseHelper dbHelper;



}
