/*
 * Turns incoming Firebase Cloud Messaging messages into one status-bar notification that opens
 * ConfirmPermissionActivity when tapped, and maps service failures reported as OssException to
 * localized error strings. handleRemoteMessage adds the message metadata to the data map and
 * records any "item" value. When the message has a notification payload, it hands the map to
 * showNotification, which attaches it as extras of the content PendingIntent. The static
 * badgeCount is shared across calls: it grows while the notification is still posted and restarts
 * at one otherwise. cancelNotification removes both the notification and its PendingIntent, so the
 * next message starts a fresh count.
 */
package com.garrebex.voip.android.com050plus.client.push;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.google.firebase.messaging.RemoteMessage;
import com.garrebex.voip.android.com050plus.R;
import com.garrebex.voip.android.com050plus.client.ConfirmPermissionActivity;
import com.garrebex.voip.android.com050plus.provider.ArticleStore;
import com.garrebex.voip.android.com050plus.provider.ItemStore;

import app.article.Article;
import app.call.ComUtil;
import app.notification.NotificationHelper;
import app.push2.PushHelper;
import app.util.Logger;
import ims.ui.PrefKeys;
import pcall.network.OssException;

import java.io.IOException;
import java.net.BindException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Map;

import org.apache.http.ConnectionClosedException;
import org.apache.http.HttpException;
import org.apache.http.NoHttpResponseException;
import org.apache.http.conn.ConnectTimeoutException;

/**
 * プッシュ通知のユーティリティクラスです.
 */
public class PushNotifyHelper extends PushHelper {
	
	// バッジカウント
    private static int badgeCount = 0;

	/**
	 * 通知をキャンセルします.
	 * @param context Contextオブジェクト
	 */
	public static void cancelNotification(final Context context) {
		
		final NotificationManager pm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels by R.id.push_notify, the same id that showNotification posts under.
		pm.cancel(R.id.push_notify);
		// PendingIntent matching ignores extras, so a null map returns a handle to the same
		// PendingIntent that showNotification created. Cancelling it makes isNotificationShown
		// return false afterwards, so the next notification resets badgeCount to 1.
		final PendingIntent pendingIntent = createContentIntent(context, null);
		pendingIntent.cancel();
	}
	
	/**
	 * FCMからのRemoteMessageを処理します。
	 */
	public static void handleRemoteMessage(final Context context, final RemoteMessage rm) {
		
		// A null message or a null data map is logged and dropped; nothing is stored or shown.
		if (rm == null) {
			Logger.error(PREFIX_KEY, "RemoteMessage is null.");
			return;
		}
		final Map<String, String> m = rm.getData();
		if (m == null) {
			Logger.error(PREFIX_KEY, "map is null.");
			return;
		}
		// Each data entry is logged at verbose level before the metadata keys are added, so the
		// log shows only the sender's payload.
		for (String key : m.keySet()) {
			String value = m.get(key);
			Logger.verbose(PREFIX_KEY, "Message: key=[" + key + "], value=[" + value + "]");
		}
		// Message metadata is merged into the same map under fixed keys so it reaches the activity
		// as intent extras. A data key sent with one of these names is overwritten.
		m.put("from", rm.getFrom());
		m.put("google.delivered_priority", String.valueOf(rm.getPriority()));
		m.put("google.sent_time", String.valueOf(rm.getSentTime()));
		m.put("google.ttl", String.valueOf(rm.getTtl()));
		m.put("google.original_priority", String.valueOf(rm.getOriginalPriority()));
		m.put("google.message_id", rm.getMessageId());
		m.put("collapse_key", rm.getCollapseKey());
		// The notice number goes to the notice list's store; ArticleLoader fetches its contents
		// by this number when the notice is opened.
		if (m.containsKey("item")) {
			ItemStore.storeItem(context, m.get("item"));
		}
		
		// Only messages with a notification payload produce a visible notification; data-only
		// messages stop after the item is stored.
		final RemoteMessage.Notification rn = rm.getNotification();
		if (rn != null) {
			final String title = rn.getTitle();
			final String body = rn.getBody();
			Logger.info(PREFIX_KEY, "title: " + title);
			Logger.info(PREFIX_KEY, "body: " + body);
			// The empty value is enough, because isAppFgPushNotifyIntent checks only that the key
			// exists.
			m.put("app_fg_push_notify", "");
			showNotification(context, title, body, m);
		}
	}
	
	/**
	 * 通知が表示されているかを判定します.
	 * @param context Contextオブジェクト
	 * @return 表示されている場合はtrue
	 */
	private static boolean isNotificationShown(final Context context) {
		// FLAG_NO_CREATE returns null instead of creating a PendingIntent. A non-null result
		// therefore means the one built by createContentIntent is still live: same activity,
		// request code 0, with extras ignored in the match.
		final PendingIntent pi = PendingIntent.getActivity(context, 0, createPushIntent(context), PendingIntent.FLAG_NO_CREATE|PendingIntent.FLAG_IMMUTABLE);
		return pi != null;
	}
	
	/**
	 * 設定を取得します.
	 * @param context Contextオブジェクト
	 * @return 設定値
	 */
	public static int getPushIconSetting(final Context context) {
		return ComUtil.getIntSettingForCall(context, PrefKeys.PUSH_ICON_KEY);
	}
	
	/**
	 * 設定を取得します.
	 * @param context Contextオブジェクト
	 * @return 設定値
	 */
	public static String getPushSettingText(final Context context) {
		return ComUtil.getStringSettingForCall(context, PrefKeys.PUSH_SETTING_TEXT_KEY);
	}

	/**
	 * プッシュ通知のIntentを生成します(メイン用).
	 * @param context Contextオブジェクト
	 * @return Intentオブジェクト
	 */
	private static Intent createPushIntent(final Context context) {
		// The explicit component with CLEAR_TOP brings an existing ConfirmPermissionActivity in
		// the task to the front instead of stacking a new one on top.
		final Intent intent = new Intent(Intent.ACTION_MAIN, null, context.getApplicationContext(), com.garrebex.voip.android.com050plus.client.ConfirmPermissionActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}
	
	/**
	 * プッシュ通知のPendingIntentを生成します(詳細画面用).
	 * @param context Contextオブジェクト
	 * @param m Intent引数
	 * @return PendingIntentオブジェクト
	 */
	private static PendingIntent createContentIntent(final Context context, final Map<String, String> m) {
		final Intent intent = createPushIntent(context);
		// Every map entry becomes a String extra, including the metadata and the
		// app_fg_push_notify marker added by handleRemoteMessage; a null map adds none.
		if (m != null && m.keySet() != null) {
			for (final String k : m.keySet()) {
				intent.putExtra(k, m.get(k));
			}
		}
		// FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent. With a
		// single notification id, a tap therefore carries the most recent message's map.
		final PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
		return pendingIntent;
	}
	
	/**
	 * 起動引数からプッシュ通知のIntentを判別します(for app-fg).
	 * @param intent Intentオブジェクト
	 * @return プッシュ通知Intentの場合はtrue
	 */
	public static boolean isAppFgPushNotifyIntent(final Intent intent) {
		final boolean result;
		if (intent != null) {
			// Within this class, only handleRemoteMessage adds this key, and only for messages
			// with a notification payload.
			result = intent.hasExtra("app_fg_push_notify");
		} else {
			result = false;
		}
		Logger.info(PREFIX_KEY, "isAppFGPushNotifyIntent: " + result);
		return result;
	}
	
	/**
	 * 記事の内容が空かどうか判別します.
	 * @param article Articleオブジェクト
	 * @return 空の場合はtrue
	 */
	public static boolean isContentEmpty(final Article article) {
		// A record not found by ArticleStore.loadContent comes back blank with no info text, so it
		// counts as empty here, as does a null article.
		return article == null || article.getInfoDefault() == null;
	}
	
	/**
	 * 起動引数からプッシュ通知のIntentを判別します(for app-bg).
	 * @param intent Intentオブジェクト
	 * @return プッシュ通知Intentの場合はtrue
	 */
	public static boolean isPushNotifyIntent(final Intent intent) {
		final boolean result;
		if (intent != null) {
			// Checks the "item" key from the sender's data payload, which reaches the intent once
			// handleRemoteMessage attaches the map.
			result = intent.hasExtra("item");
		} else {
			result = false;
		}
		Logger.info(PREFIX_KEY, "isPushNotifyIntent: " + result);
		return result;
	}
	
	/**
	 * プッシュ通知を表示します.
	 * @param context Contextオブジェクト
	 * @param title 通知タイトル
	 * @param info 通知情報
	 * @param m Intentのために残しておく情報
	 */
	private static void showNotification(final Context context, final String title, final String info, final Map<String, String> m) {
		
		// While the earlier notification is still posted, the count rises by one up to
		// ArticleStore.getMaxArticleCount and then stays there; otherwise it restarts at 1. With a
		// maximum of 3, four messages give 1, 2, 3, 3, and the count is 1 again after
		// cancelNotification. The field is static, so it is 0 again after a process restart.
		final boolean exists = isNotificationShown(context);
		Logger.debug(PREFIX_KEY, "showNotification: exists=[" + exists + "]");
		if (exists) {
			if (ArticleStore.getMaxArticleCount(context) > badgeCount) {
				badgeCount++;
			}
		} else {
			badgeCount = 1;
		}
		
		final NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The content intent is rebuilt from the current map before posting, and the sound is the
		// system default notification URI.
		final Notification notification = NotificationHelper
				.createSoundNotification(context, R.drawable.ic_notify_app, null, title, info, createContentIntent(context, m),Settings.System.DEFAULT_NOTIFICATION_URI);
		// The badge count travels in notification.number, for launchers that display it.
		notification.number = badgeCount;
		// Posting under the same id replaces any earlier notification instead of adding another.
		notificationManager.notify(R.id.push_notify, notification);
	}
	
	/**
	 * プッシュ通知の詳細表示画面を起動します.
	 * @param activity Activityオブジェクト
	 */
	public static void showPushNotifyUrl(final Activity activity) {
		
		Logger.info(PREFIX_KEY, "showPushNotifyURL");
		// BrowseNotificationActivity is started with no extras; nothing from the push message is
		// passed along here.
		final Intent intent = new Intent(activity, BrowseNotificationActivity.class);
		activity.startActivity(intent);
	}
	
	/**
	 * サービス障害のエラーメッセージを管理するためのクラスです.
	 */
	public static enum ServiceErrorMessages {

		/** DMSサービスのエラーメッセージ */
		DMS {
			// Each reason maps to one string resource. ERROR_RESP formats the HTTP status,
			// PROTOCOL_ERROR and IO_ERROR classify the exception's cause, and any unlisted reason,
			// APP_ERROR included, falls to the generic message.
			@Override
			public String getErrorMessage(final Context context, final OssException ex) {
				switch (ex.getReason()) {
				case ERROR_RESP: {
					return getErrorResponseMessage(context, ex.getStatusCode());
				}
				case NO_HEADER:
				case NO_BODY:
				case CRITICAL_ERROR: {
					return context.getString(R.string.dms_app_err_bad_data_9324);
				}
				case NO_RESP: {
					return context.getString(R.string.dms_app_err_trans_to_9311);
				}
				case PROTOCOL_ERROR:
				case IO_ERROR: {
					return getConnectionErrorMessage(context, ex);
				}
				default: {
					return context.getString(R.string.dms_app_err_other_9300);
				}
				}
			}
			/**
			 * 通信エラーの原因に応じたエラーメッセージを取得します.
			 * @param context Contextオブジェクト
			 * @param ex 例外オブジェクト
			 * @return エラーメッセージ
			 */
			String getConnectionErrorMessage(final Context context,	final OssException ex) {
				// Order matters. HttpException is checked first, then the Apache
				// ConnectTimeoutException, which is itself an IOException and so must come before
				// the general IOException branch. A cause that is null or neither kind keeps the
				// generic message. For example, an UnknownHostException cause gives
				// dms_app_err_dns_resolve_9313, and a SocketTimeoutException gives the same
				// timeout text as NO_RESP.
				final Throwable c = ex.getCause();
				Logger.debug(PREFIX_KEY, "getConnectionErrorMessage: Cause=[" + c + "]");
				int msgId = R.string.dms_app_err_other_9300;
				if (c != null) {
					if (c instanceof HttpException) {
						msgId = R.string.dms_app_err_bad_data_9324;
					} else if (c instanceof ConnectTimeoutException) {
						msgId = R.string.dms_app_err_trans_to_9311;
					} else if (c instanceof IOException) {
						// Every SocketException subtype, listed or not, resolves to
						// dms_app_err_conn_9314.
						if (c instanceof SocketException) {
							if (c instanceof BindException 
									|| c instanceof ConnectException
									|| c instanceof NoRouteToHostException
									|| c instanceof PortUnreachableException) {
								msgId = R.string.dms_app_err_conn_9314;
							} else {
								msgId = R.string.dms_app_err_conn_9314;
							}
						} else if (c instanceof SocketTimeoutException) {
							msgId = R.string.dms_app_err_trans_to_9311;
						} else if (c instanceof UnknownHostException) {
							msgId = R.string.dms_app_err_dns_resolve_9313;
						} else if (c instanceof ConnectionClosedException) {
							msgId = R.string.dms_app_err_conn_9315;
						} else if (c instanceof NoHttpResponseException) {
							msgId = R.string.dms_app_err_trans_to_9311;
						} else {
							msgId = R.string.dms_app_err_conn_9315;
						}
					}
				}
				return context.getString(msgId);
			}
			
			/**
			 * レスポンスコードに応じたエラーメッセージを取得します.
			 * @param context Contextオブジェクト
			 * @param rc レスポンスコード
			 * @return エラーメッセージ
			 */
			String getErrorResponseMessage(final Context context, final int rc) {
				Logger.debug(PREFIX_KEY, "getErrorResponseMessage: StatusCode=[" + rc + "]");
				// The status code is the single format argument. 404 gets the 4xx text with 404,
				// 503 gets the 5xx text, and 302 or any value outside 400–599 gets the fallback
				// text.
				if (400 <= rc && rc < 500) {
					return String.format(context.getString(R.string.dms_app_err_sc_4xx), rc);
				} else if (500 <= rc && rc < 600) {
					return String.format(context.getString(R.string.dms_app_err_sc_5xx), rc);
				} else {
					// 100台,200台,300台のレスポンスコードもこのブロックに来る
					return String.format(context.getString(R.string.dms_app_err_sc_other), rc);
				}
			}
		},
		/** 
		 * WNSサービスのエラーメッセージ
		 */
		WNS {
			@Override
			public String getErrorMessage(final Context context, final OssException ex) {
				// Uses the same mapping as DMS with the wns_ resources, plus APP_ERROR, which here
				// gets its own bad-content text instead of the generic one.
				switch (ex.getReason()) {
				case ERROR_RESP: {
					return getErrorResponseMessage(context, ex.getStatusCode());
				}
				case NO_HEADER:
				case NO_BODY:
				case CRITICAL_ERROR: {
					return context.getString(R.string.wns_app_err_bad_data_9224);
				}
				case NO_RESP: {
					return context.getString(R.string.wns_app_err_trans_to_9211);
				}
				case PROTOCOL_ERROR:
				case IO_ERROR: {
					return getConnectionErrorMessage(context, ex);
				}
				case APP_ERROR: {
					return context.getString(R.string.wns_app_err_bad_content_9225);
				}
				default: {
					return context.getString(R.string.wns_app_err_other_9200);
			}
			}
			}
			
			/**
			 * 通信エラーの原因に応じたエラーメッセージを取得します.
			 * @param context Contextオブジェクト
			 * @param ex 例外オブジェクト
			 * @return エラーメッセージ
			 */
			public String getConnectionErrorMessage(final Context context,
					final OssException ex) {
				// Follows the DMS classification step for step, differing only in the wns_
				// resource ids.
				final Throwable c = ex.getCause();
				Logger.debug(PREFIX_KEY, "getConnectionErrorMessage: Cause=[" + c + "]");
				int msgId = R.string.wns_app_err_other_9200;
				if (c != null) {
					if (c instanceof HttpException) {
						msgId = R.string.wns_app_err_bad_data_9224;
					} else if (c instanceof ConnectTimeoutException) {
						msgId = R.string.wns_app_err_trans_to_9211;
					} else if (c instanceof IOException) {
						if (c instanceof SocketException) {
							if (c instanceof BindException 
									|| c instanceof ConnectException
									|| c instanceof NoRouteToHostException
									|| c instanceof PortUnreachableException) {
								msgId = R.string.wns_app_err_conn_9214;
							} else {
								msgId = R.string.wns_app_err_conn_9214;
							}
						} else if (c instanceof SocketTimeoutException) {
							msgId = R.string.wns_app_err_trans_to_9211;
						} else if (c instanceof UnknownHostException) {
							msgId = R.string.wns_app_err_dns_resolve_9213;
						} else if (c instanceof ConnectionClosedException) {
							msgId = R.string.wns_app_err_conn_9215;
						} else if (c instanceof NoHttpResponseException) {
							msgId = R.string.wns_app_err_trans_to_9211;
						} else {
							msgId = R.string.wns_app_err_conn_9215;
						}
					}
				}
				return context.getString(msgId);
			}
			
			/**
			 * レスポンスコードに応じたエラーメッセージを取得します.
			 * @param context Contextオブジェクト
			 * @param rc レスポンスコード
			 * @return エラーメッセージ
			 */
			String getErrorResponseMessage(final Context context, final int rc) {
				Logger.debug(PREFIX_KEY, "getErrorResponseMessage: StatusCode=[" + rc + "]");
				// Uses the same status ranges as the DMS version, so 404 and 503 get the 4xx and
				// 5xx texts and 302 gets the fallback.
				if (400 <= rc && rc < 500) {
					return String.format(context.getString(R.string.wns_app_err_sc_4xx), rc);
				} else if (500 <= rc && rc < 600) {
					return String.format(context.getString(R.string.wns_app_err_sc_5xx), rc);
				} else {
					// 100台,200台,300台のレスポンスコードもこのブロックに来る
					return String.format(context.getString(R.string.wns_app_err_sc_other), rc);
				}	
			}
		};
		
		/**
		 * サービス障害のエラーメッセージを取得します.
		 * @param context Contextオブジェクト
		 * @param ex 例外オブジェクト
		 * @return エラーメッセージ
		 */
		public abstract String getErrorMessage(final Context context, final OssException ex);
	}
}
