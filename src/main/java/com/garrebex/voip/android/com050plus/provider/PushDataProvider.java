/*
 * Serves the notifications table of push.db under the authority in PushContract.CONTENT_URI.
 * URI_MATCHER recognizes the table URI and a single-row URI ending in a numeric _id. query and
 * update accept both forms, with update narrowing the single-row form by _id, while insert and
 * delete accept only the table URI and throw for anything else. Each write that changes rows calls
 * notifyUriChanged, and query registers its cursor on the requested URI so the cursor hears of
 * those changes. All database access goes through one DatabaseHelper shared process-wide.
 */
package com.garrebex.voip.android.com050plus.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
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

import java.util.HashMap;

/**
 * プッシュ通知管理用のContentProviderです.
 */
public class PushDataProvider extends ContentProvider {

	/** ログ出力用タグ */
	private static final String TAG = PushDataProvider.class.getSimpleName();
	
	/** URIマッチセレクタ */
	private static final UriMatcher URI_MATCHER;
	
	/** プロジェクションマップ */
	private static final HashMap<String, String> PROJECTION_MAP;
	/**
	 * These are the match codes returned by URI_MATCHER; they only need to differ from each other
	 * and from UriMatcher.NO_MATCH.
	 */
	private static  final int NOTIFICATIONS = 6001;
	private static final int NOTIFICATIONS_ID = 6002;
	
	/**
	 * プロジェクション設定のためのstaticブロックです.
	 */
	static {
		URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
		// The # wildcard matches only digits, so the path segment later placed into SQL as an _id
		// is numeric.
		URI_MATCHER.addURI(PushContract.CONTENT_URI.getAuthority(), "notifications", NOTIFICATIONS);
		URI_MATCHER.addURI(PushContract.CONTENT_URI.getAuthority(), "notifications/#", NOTIFICATIONS_ID);
		// This identity map limits query projections to these ten columns. SQLiteQueryBuilder
		// rejects a projection naming any other column, and a null projection selects all of them.
		PROJECTION_MAP = new HashMap<String, String>();
		PROJECTION_MAP.put("_id", "_id");
		PROJECTION_MAP.put("number", "number");
		PROJECTION_MAP.put("title_ja", "title_ja");
		PROJECTION_MAP.put("title_en", "title_en");
		PROJECTION_MAP.put("date", "date");
		PROJECTION_MAP.put("type", "type");
		PROJECTION_MAP.put("info_ja", "info_ja");
		PROJECTION_MAP.put("info_en", "info_en");
		PROJECTION_MAP.put("link_ja", "link_ja");
		PROJECTION_MAP.put("link_en", "link_en");
	}

	/** DBヘルパーオブジェクト */
	private DatabaseHelper dbHelper;
	
	/**
	 * 2つのセレクションをANDで結合します.
	 * @param sel1 セレクション文字列1
	 * @param sel2 セレクション文字列2
	 * @return 結合後の文字列
	 */
	private static String combineSelections(final String sel1, final String sel2) {
		// Empty or null parts are dropped; otherwise both are parenthesized so an OR inside either
		// stays grouped, e.g. (number=?) AND (_id=5).
		if (TextUtils.isEmpty(sel1)) {
			return sel2;
		} else if (TextUtils.isEmpty(sel2)) {
			return sel1;
		} else {
			return "(" + sel1 + ") AND (" + sel2 + ")";
		}
	}
	
	/**
	 * ContentResolverに通知を行います.
	 * @param uri URI
	 */
	protected void notifyUriChanged(final Uri uri) {
		final ContentResolver resolver = getContext().getContentResolver(); 
		resolver.notifyChange(uri, null);
	}
	
	@Override
	public int delete(final Uri uri, final String sel, final String[] selargs) {
		final SQLiteDatabase db = dbHelper.getWritableDatabase();
		final int uc = URI_MATCHER.match(uri);
		// Only the whole-table URI is accepted, so a single row must be deleted with a selection
		// such as _id=?.
		switch (uc) {
		case NOTIFICATIONS:
			break;
		default:
			throw new UnsupportedOperationException("Cannot delete that URL: " + uri);
		}
		final int count = db.delete("notifications", sel, selargs);
		// Observers are notified only when rows were actually removed.
		if (count > 0) {
			notifyUriChanged(uri);
		}
		return count;
	}

	@Override
	public String getType(final Uri uri) {
		switch (URI_MATCHER.match(uri)) {
		case NOTIFICATIONS:
			return "vnd.android.cursor.dir/vnd.com.ntt.voip.android.com050plus.provider.push/notifications";
		case NOTIFICATIONS_ID:
			return "vnd.android.cursor.item/vnd.com.ntt.voip.android.com050plus.provider.push/notifications";
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
	}

	@Override
	public Uri insert(final Uri uri, final ContentValues values) {
		if (URI_MATCHER.match(uri) != NOTIFICATIONS) {
			throw new UnsupportedOperationException("Cannot insert that URL: " + uri);
		}
		final SQLiteDatabase db = dbHelper.getWritableDatabase();
		// SQLiteDatabase.insert returns -1 on failure, so a non-positive id returns null and sends
		// no notification. On success the result is the table URI with the new id appended, e.g.
		// /12.
		final long rowid = db.insert("notifications", null, values);
		if (rowid > 0) {
			final Uri resultUri = ContentUris.withAppendedId(uri, rowid);
			notifyUriChanged(resultUri);
			return resultUri;
		}
		return null;
	}

	@Override
	public boolean onCreate() {
		Logger.debug(TAG, "onCreate");
		// The shared helper is used here; the database itself opens only on the first get*Database
		// call.
		dbHelper = DatabaseHelper.getInstance(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		final int uc = URI_MATCHER.match(uri);
		switch (uc) {
		case NOTIFICATIONS:
			qb.setTables("notifications");
			qb.setProjectionMap(PROJECTION_MAP);
			break;
		case NOTIFICATIONS_ID:
			qb.setTables("notifications");
			qb.setProjectionMap(PROJECTION_MAP);
			qb.appendWhere("notifications._id=");
			// Segment 1 is the _id after "notifications". It is appended to the WHERE clause and
			// ANDed with any caller selection.
			qb.appendWhere(uri.getPathSegments().get(1));
			break;
		default:
			throw new IllegalArgumentException("Unknown URL " + uri);
		}
		// Grouping, having and limit are not offered through this provider and are passed as null.
		final Cursor cursor = qb.query(dbHelper.getReadableDatabase(), projection,
				selection, selectionArgs, null, null, sortOrder, null);
		if (cursor != null) {
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
		}
		return cursor;
	}
	
	@Override
	public int update(final Uri uri, final ContentValues values, String where,
			final String[] whereArgs) {
		final SQLiteDatabase db = dbHelper.getWritableDatabase();
		final int uc = URI_MATCHER.match(uri);
		switch (uc) {
		case NOTIFICATIONS:
			break;
		case NOTIFICATIONS_ID:
			// The id condition is ANDed onto the caller's where through combineSelections. For
			// example, where number=? on the URI ending /7 becomes (number=?) AND (_id=7).
			final String idx = PushContract.NotificationsTable._ID + "=" + uri.getPathSegments().get(1);
			where = combineSelections(where, idx);
			break;
		default:
			throw new UnsupportedOperationException("Cannot update URL: " + uri);
		}
		final int count;
		count = db.update("notifications", values, where, whereArgs);
		if (count > 0) {
			notifyUriChanged(uri);
		}
		return count;
	}
	
	/**
	 * プッシュ通知用のデータベースヘルパーです.
	 */
	private static final class DatabaseHelper extends SQLiteOpenHelper {
		
		/** データベースインスタンス */
		private static DatabaseHelper instance = null;
		
		/**
		 * @param context Contextオブジェクト
		 */
		public DatabaseHelper(final Context context) {
			// The database file is push.db at schema version 1; a higher version number triggers
			// onUpgrade.
			super(context, "push.db", null, 1);
		}
		
		/**
		 * データベースのインスタンスを取得します.
		 * @param context Contextオブジェクト
		 * @return データベースヘルパーのインスタンス
		 */
		public static synchronized DatabaseHelper getInstance(final Context context) {
			// synchronized keeps two threads from creating separate helpers; the first caller's
			// context is the one kept.
			if (instance == null) {
				instance = new DatabaseHelper(context);
			}
			return instance;
		}

		@Override
		public void onCreate(final SQLiteDatabase db) {
			Logger.debug("DatabaseHelper", "Bootstrapping database");
			// AUTOINCREMENT never reuses an _id, so larger ids always belong to later rows. The
			// _id DESC ordering in ArticleStore.loadContent relies on this to put the newest row
			// first.
			db.execSQL("CREATE TABLE IF NOT EXISTS "
					+ "notifications" + " ("
					+ PushContract.NotificationsTable._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "number TEXT,"
					+ "title_ja TEXT,"
					+ "title_en TEXT,"
					+ "date INTEGER,"
					+ "type INTEGER,"
					+ "info_ja TEXT,"
					+ "info_en TEXT,"
					+ "link_ja TEXT,"
					+ "link_en TEXT" + ");");
		}

		@Override
		public void onUpgrade(final SQLiteDatabase db, final int oldVersion,
				final int newVersion) {
			Logger.debug("DatabaseHelper", "Upgrading from version "
					+ oldVersion + " to " + newVersion);
			// Upgrading discards every stored notice, because the table is dropped and recreated
			// empty.
			db.execSQL("DROP TABLE IF EXISTS "
					+ "notifications");
			onCreate(db);
		}
	}
}
