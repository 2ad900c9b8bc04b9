/*
 * Maps notice records between Article objects and the notifications table reached through
 * PushContract.NotificationsTable.NOTIFICATIONS_URI. writeContent fills the Japanese and
 * US-English title, info and link columns of rows that already hold a given number. loadContent
 * reads the newest row with that number back through cursorToContents into a DatabaseContents.
 * getMaxArticleCount supplies the cap that PushNotifyHelper puts on its badge count. Instance
 * methods use the Context given to the constructor; the static ones take one per call.
 */
package com.garrebex.voip.android.com050plus.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.garrebex.voip.android.com050plus.R;

import app.article.Article;
import app.util.Logger;
import ims.settings.SettingsDatabase;
import pcall.network.OssException;

import java.util.Locale;

public class ArticleStore {
	
	/** ログ出力用タグ */
	private static final String TAG = "a";
	
	/** Contextオブジェクト */
	private Context context;
	
	/**
	 * @param context Contextオブジェクト
	 */
	public ArticleStore(final Context context) {
		this.context = context;
	}
	
	/**
	 * Builds a DatabaseContents from the cursor's current row, so the caller must have moved the
	 * cursor onto a row. A column missing from the cursor leaves its field at the default: null,
	 * or -1 for date and type. A null cursor gives an entirely blank record.
	 */
	public static Article cursorToContents(final Cursor cursor) {
		final DatabaseContents articleContents = new DatabaseContents();
		if (cursor != null) {
			int col = cursor.getColumnIndex("number");
			if (col != -1) {
				articleContents.articleNumber = cursor.getString(col);
			}
			col = cursor.getColumnIndex("title_ja");
			if (col != -1) {
				articleContents.titleJa = cursor.getString(col);
			}
			col = cursor.getColumnIndex("title_en");
			if (col != -1) {
				articleContents.titleEn = cursor.getString(col);
			}
			col = cursor.getColumnIndex("date");
			if (col != -1) {
				articleContents.date = cursor.getLong(col);
			}
			col = cursor.getColumnIndex("type");
			if (col != -1) {
				articleContents.type = cursor.getInt(col);
			}
			col = cursor.getColumnIndex("info_ja");
			if (col != -1) {
				articleContents.infoJa = cursor.getString(col);
			}
			col = cursor.getColumnIndex("info_en");
			if (col != -1) {
				articleContents.infoEn = cursor.getString(col);
			}
			col = cursor.getColumnIndex("link_ja");
			if (col != -1) {
				articleContents.linkJa = cursor.getString(col);
			}
			col = cursor.getColumnIndex("link_en");
			if (col != -1) {
				articleContents.linkEn = cursor.getString(col);
			}
		}
		return articleContents;
	}

	/**
	 * 最大記事保持数を取得します.
	 * @param context Contextオブジェクト
	 * @return 最大記事保持数
	 */
	public static final int getMaxArticleCount(final Context context) {
		// The default resource string is passed through SettingsDatabase.decodeValue and parsed as
		// an int. Integer.valueOf throws NumberFormatException if the decoded text is not a
		// number.
		final String defval = context.getString(R.string.defval_push_max_article_count);
		final String maxval = SettingsDatabase.decodeValue(defval);
		return Integer.valueOf(maxval);
	}

	/**
	 * 記事内容名称をキーとして記事内容をデータベースに書き込みます.
	 * @param context Contextオブジェクト
	 * @param key 検索キー
	 * @param d 記事内容
	 */
	public static int writeContent(final Context context, final String key, final Article d) {
		
		Logger.debug(TAG, "saveContent: " + d.toString());
		// d must not be null, since toString is called on it first. Articles reporting no
		// application info are rejected with -1 before any database access.
		if (!d.hasApplicationInfo()) {
			Logger.error(TAG, "Illegal content.");
			return -1;
		}
		int rc = -1;
		final ContentValues values = new ContentValues();
		// Japanese text goes to the _ja columns and US-English text to the _en columns. The number
		// column is not set, so matching rows keep their key.
		values.put("title_ja", d.getTitleFor(Locale.JAPAN));
		values.put("title_en", d.getTitleFor(Locale.US));
		values.put("date", d.getDate());
		values.put("type", d.getType());
		values.put("info_ja", d.getInfo(Locale.JAPAN));
		values.put("info_en", d.getInfo(Locale.US));
		values.put("link_ja", d.getLink(Locale.JAPAN));
		values.put("link_en", d.getLink(Locale.US));
		final String sel = "number=?";
		final String selargs[] = { key };
		final ContentResolver resolver = context.getContentResolver();
		// Only an update is issued. The result is the count of rows whose number equals key, so it
		// is 0 when no row has that number, and nothing is inserted in that case.
		rc = resolver.update(PushContract.NotificationsTable.NOTIFICATIONS_URI, values, sel, selargs);
		return rc;
	}
	
	/**
	 * 検索キー用 トークンからデータベースの記事を取得します.
	 * @param iabToken 検索キー
	 * @return 記事内容
	 */
	public Article loadContent(final String iabToken) {
		
		Logger.debug(TAG, "loadContent: article=[" + iabToken + "]");
		final ContentResolver resolver = context.getContentResolver();
		// A null projection asks the provider for every mapped column. Sorting by _id descending
		// puts the newest row with this number first when duplicates exist.
		final Cursor cursor = resolver.query(PushContract.NotificationsTable.NOTIFICATIONS_URI, null,
				"number=?", 
				new String[]{ iabToken }, PushContract.NotificationsTable._ID + " DESC");
		// Never returns null: with no cursor or no matching row, the caller gets a blank record,
		// which PushNotifyHelper.isContentEmpty reports as empty.
		DatabaseContents ret = new DatabaseContents();
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					// The cast holds because cursorToContents always creates a DatabaseContents.
					ret = (DatabaseContents) cursorToContents(cursor);
				}
			} finally {
				cursor.close();
			}
		}
		return ret;
	}
	
	/**
	 * 記事内容をデータベースに保存します.
	 * @param token 検索キー
	 * @param d 記事データ
	 */
	public int saveContent(final String token, final Article d) {
		return writeContent(context, token, d);
	}
	
	/**
	 * データベースから読み込んだ記事データ保持用のクラスです.
	 */
	private static class DatabaseContents implements Article {
		
		/** 記事番号 */
		private String articleNumber = null;
		
		/** タイトル(日本語) */
		private String titleJa = null;
		
		/** タイトル(英語) */
		private String titleEn = null;
		
		/** 日付 */
		private long date = -1;
		
		/** 種別 */
		private int type = -1;
		
		/** 情報(日本語) */
		private String infoJa = null;
		
		/** 情報(英語) */
		private String infoEn = null;
		
		/** URL(日本語) */
		private String linkJa = null;
		
		/** URL(英語) */
		private String linkEn = null;
		
		/** サービス例外オブジェクト */
		private OssException contents = null;

		/**
		 * コンストラクタ
		 */
		public DatabaseContents() {
			// 何もしない
		}

		@Override
		public String getArticleNumber() {
			return articleNumber;
		}
		
		@Override
		public String getTitle() {
			return getTitleFor(Locale.getDefault());
		}
		
		@Override
		public String getTitleFor(final Locale defLocale) {
			// Only an exact match with Locale.JAPAN (ja_JP) selects the Japanese field; any other
			// locale, including Japanese without a country, gets the English one. getInfo and
			// getLink follow the same rule.
			if (Locale.JAPAN.equals(defLocale)) {
				return titleJa;
			} else {
				return titleEn;
			}
		}
		
		@Override
		public int getType() {
			return type;
		}
		
		@Override
		public String getInfo(final Locale defLocale) {
			if (Locale.JAPAN.equals(defLocale)) {
				return infoJa;
			} else {
				return infoEn;
			}
		}
		
		@Override
		public String getInfoDefault() {
			return getInfo(Locale.getDefault());
		}
		
		@Override
		public String getLink(final Locale defLocale) {
			if (Locale.JAPAN.equals(defLocale)) {
				return linkJa;
			} else {
				return linkEn;
			}
		}
		
		@Override
		public String getLinkDefault() {
			return getLink(Locale.getDefault());
		}
		
		@Override
		public long getDate() {
			return date;
		}

		@Override
		public OssException getError() {
			return contents;
		}

		@Override
		public void setError(final OssException e) {
			contents = e;
		}
		
		@Override
		public boolean hasApplicationInfo() {
			// Always true, so a record read from the database passes writeContent's check if
			// written back.
			return true;
		}

		@Override
		public String getNotificationTitle(final Context context) {
			final String lang;
			// Falls back to the push_notify_title resource when the default-locale title is null
			// or empty.
			if (!TextUtils.isEmpty(getTitle())) {
				final Locale loc = Locale.getDefault();
				lang = getTitleFor(loc);
			} else {
				lang = context.getString(R.string.push_notify_title);
			}
			return lang;
		}

		/*
		 * (非 Javadoc)
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			final StringBuilder builder = new StringBuilder();
			builder.append("DatabaseContents:\n");
			builder.append("ArticleNumber=[");
			builder.append(articleNumber);
			builder.append("]\n");
			builder.append("TitleJa=[");
			builder.append(titleJa);
			builder.append("]\n");
			builder.append("TitleEn=[");
			builder.append(titleEn);
			builder.append("]\n");
			builder.append("Date=[");
			builder.append(date);
			builder.append("]\n");
			builder.append("Type=[");
			builder.append(type);
			builder.append("]\n");
			builder.append("InfoJa=[");
			builder.append(infoJa);
			builder.append("]\n");
			builder.append("InfoEn=[");
			builder.append(infoEn);
			builder.append("]\n");
			builder.append("LinkJa=[");
			builder.append(linkJa);
			builder.append("]\n");
			builder.append("LinkEn=[");
			builder.append(linkEn);
			builder.append("]");
			return builder.toString();
		}
	}
}
