package com.garrebex.voip.android.com050plus.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * プッシュ通知管理用のデータベースコントラクトです.
 */
public final class PushContract {
	
	/** コンテンツURI */
	public static final Uri CONTENT_URI = 
			Uri.parse("content://com.garrebex.voip.android.com050plus.provider.push");

	/**
	 * プッシュ通知のデータテーブルです.
	 */
	public static final class NotificationsTable implements BaseColumns {
		
		/** テーブルのURI */
		public static final Uri NOTIFICATIONS_URI = 
			Uri.parse(CONTENT_URI + "/notifications");
	}
}
