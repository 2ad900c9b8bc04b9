/*
 * Posts and clears missed-call notifications built from call-log records, and keeps a persistent
 * missed-call counter in SettingStore. onMissedCall increments the counter and posts an untagged
 * count notification under id 4098. Per-call notifications are tagged "missed_incoming" and use
 * the call-log id as their id. A grouped summary is added under the same tag with id 4098 once
 * more than one per-call notification is active. Records are read through the call-log content
 * provider and converted by a CallLogStore taken from ObjectCache, which is also used to mark a
 * record as no longer new when its notification is cleared.
 */
package app.call;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.provider.CallLog;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import app.call.resolver.CallServiceResolver;
import app.contacts.ui.ImsActions;
import app.device.ObjectCache;
import app.notification.NotificationHelper;
import app.util.CursorUtils;
import app.util.Logger;

import com.altaria.android.ims.call.ResourceIds;
import com.altaria.android.ims.call.provider.CallLogStore;
import com.altaria.android.ims.call.provider.CallLogUris;
import com.altaria.android.ims.call.provider.CallLogUris.CallLogRecord;
import com.altaria.android.ims.call.util.MissedNotificationDeleteIntentReceiver;

import java.text.MessageFormat;
import java.util.ArrayList;

public class NotificationUtil {

    private final static String TAG = "NotificationUtil";

    /**
     * Read-modify-write of the counter, synchronized on the class like the other counter methods
     * so concurrent missed calls don't lose an increment. Returns -1 without touching storage when
     * context is null, otherwise the new value; a stored 4 becomes 5.
     */
    private synchronized static int incrementMissedCount(Context context) {
        if(context == null) return -1;

        // 1114113 is the key of the missed call counter
        SettingStore store = new SettingStore(context, "spitz.call", 1);
        int missCount = store.getIntValue(1114113);
        missCount++;
        store.setSettingInt(1114113, missCount);
        return missCount;
    }

    /**
     * The counter is incremented first because the count notification reads the stored value when
     * it is built.
     */
    public static void onMissedCall(Context context) {
        incrementMissedCount(context);
        showMissedCountNotification(context);
    }

    /**
     * The summary is refreshed only when the per-call notification was actually posted. Passing
     * false for excludeMissedExist reposts it even if it is already shown.
     */
    public static void showMissedCallNotification(Context context, CallLogRecord callRecordItem) {
        boolean success = postMissedCallNotification(context, callRecordItem, false, true, null);
        if(success) {
            showMissedNotificationSummary(context, true);
        }
    }

    public static void cancelMissedNotification(Context context, CallLogRecord callRecordItem) {
        if(context == null || callRecordItem == null) return;

        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Tag and id must match those used in postMissedCallNotification, where the id is the
        // call-log id cast to int.
        manager.cancel("missed_incoming", (int)callRecordItem.getId());
    }

    /**
     * Returns true only when at least one row was updated, so a record no longer in the store
     * yields false. The in-memory record is flagged not new even when nothing is written.
     */
    private static boolean markCallRecordRead(Context context, CallLogRecord callRecordItem) {
        boolean result = false;
        if(context == null || callRecordItem == null) return result;
        callRecordItem.setNew(false);
        CallLogStore callStore = (CallLogStore) ObjectCache.get(9);
        int updatedRows = -1;
        if(callStore.getRecordById(context, callRecordItem.getId()) != null) {
            updatedRows = callStore.updateRecord(context, callRecordItem);
        }
        if(updatedRows > 0) {
            result = true;
        }
        return result;
    }

    /**
     * Writes zero only when the count is non-zero, skipping a needless store write.
     */
    public static synchronized void resetMissedCount(Context context) {
        int missCount = getMissedCount(context);
        if(missCount != 0) {
            SettingStore store = new SettingStore(context, "spitz.call", 1);
            store.setSettingInt(1114113, 0);
        }
    }

    /**
     * Negative ids are ignored. A lookup that finds no row passes null on, and
     * clearMissedNotification ignores null.
     */
    public static void clearMissedNotificationById(Context context, long callLogId) {
        if(context == null || callLogId <= -1) return;
        CallLogRecord callRecordItem = findCallRecordById(context, callLogId);
        clearMissedNotification(context, callRecordItem);
    }

    /**
     * Cancels before updating the store, so the notification disappears even when the record can't
     * be marked read; only a successful update is logged.
     */
    public static void clearMissedNotification(Context context, CallLogRecord callRecordItem) {
        if(context == null || callRecordItem == null) return;

        cancelMissedNotification(context, callRecordItem);
        boolean settled = markCallRecordRead(context, callRecordItem);
        if(settled)
            Logger.debug(TAG, "clearMissedNotification callLogId: " + callRecordItem.getId());
    }

    /**
     * Returns null without querying when READ_CONTACTS isn't granted; otherwise returns the
     * display name of the first matching row, or null.
     */
    private static String lookupContactName(Context context, String number) {
        int result = ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_CONTACTS);
        if(result != PackageManager.PERMISSION_GRANTED) return null;
        String contactName = null;
        String[] contactProjection = new String[] {
            ContactHelper.NUMBER,
            ContactHelper.NUMBER_TYPE,
            ContactHelper.NUMBER_LABEL,
            ContactHelper.DISPLAY_NAME,
            ContactHelper.PHOTO_ID,
            ContactHelper.CONTACT_ID
        };
        // Only reached after PhoneNumberFormat.init has run in postMissedCallNotification.
        String normalizedNumber = PhoneNumberFormat.formatNumber(context, number);
        // Matches the formatted number exactly, or the stored number with dashes, spaces and
        // parentheses removed against the raw input. A stored "(012) 345-678" becomes "012345678"
        // and matches raw input "012345678".
        String contactSelection = ContactHelper.NUMBER + "=? OR REPLACE(REPLACE(REPLACE(REPLACE(" + ContactHelper.NUMBER + ",'-',''),' ',''),'(',''),')','')=?";
        String[] contactSelectionArgs = {
            normalizedNumber, String.valueOf(number)
        };
        Cursor contactCursor = context.getContentResolver().query(ContactHelper.CONTENT_URI, contactProjection, contactSelection, contactSelectionArgs, null);
        if(contactCursor != null && contactCursor.moveToFirst()) {
            int displayNameIndex = contactCursor.getColumnIndex(ContactHelper.DISPLAY_NAME);
            if(displayNameIndex > -1) {
                contactName = contactCursor.getString(displayNameIndex);
            }
        }
        // Closed on every path, including when no row matched.
        CursorUtils.closeQuietly(contactCursor);
        return contactName;
    }

    /**
     * Returns the first row the store can convert. Returns null for a negative id, a failed query
     * or no convertible row.
     */
    private static CallLogRecord findCallRecordById(Context context, long callLogId) {
        CallLogRecord callRecordItem = null;
        if(callLogId > -1) {
            Cursor c = context.getContentResolver().query(CallLogUris.CONTENT_URI, null, "_id=?", new String[]{String.valueOf(callLogId)}, "date DESC");
            if(c != null) {
                if(c.moveToFirst()) {
                    do {
                        CallLogStore dataStore = (CallLogStore) ObjectCache.get(9);
                        callRecordItem = dataStore.toRecord(c);
                        if(callRecordItem != null) {
                            break;
                        }
                    } while (c.moveToNext());
                }
                c.close();
            }
        }
        return callRecordItem;
    }

    private static ArrayList<CallLogRecord> getNewMissedCallRecords(Context context) {
        ArrayList<CallLogRecord> list = new ArrayList<>();
        // Selects only missed-type rows still flagged new, newest first. Rows the store can't
        // convert are skipped.
        Cursor c = context.getContentResolver().query(CallLogUris.CONTENT_URI, null, "type=? AND new=?", new String[]{String.valueOf(CallLog.Calls.MISSED_TYPE), String.valueOf(1)}, "date DESC");
        if(c != null) {
            if(c.moveToFirst()) {
                do {
                    CallLogStore dataStore = (CallLogStore) ObjectCache.get(9);
                    CallLogRecord callRecordItem = dataStore.toRecord(c);
                    if(callRecordItem != null) {
                        Logger.debug(TAG, "call_log_id: " + callRecordItem.getId() + " isNew: " + callRecordItem.isNew());
                        list.add(callRecordItem);
                    }
                } while (c.moveToNext());
            }
            c.close();
        }
        return list;
    }

    /**
     * Uses the same selection as getNewMissedCallRecords but drops every row whose date equals
     * excludedDate exactly.
     */
    public static ArrayList<CallLogRecord> getMissedCallRecordsExcept(Context context, long excludedDate) {
        ArrayList<CallLogRecord> list = new ArrayList<>();
        Cursor c = context.getContentResolver().query(CallLogUris.CONTENT_URI, null, "type=? AND new=? AND date!=?", new String[]{String.valueOf(CallLog.Calls.MISSED_TYPE), String.valueOf(1), String.valueOf(excludedDate)}, "date DESC");
        if(c != null) {
            if(c.moveToFirst()) {
                do {
                    CallLogStore dataStore = (CallLogStore) ObjectCache.get(9);
                    CallLogRecord callRecordItem = dataStore.toRecord(c);
                    if(callRecordItem != null) {
                        Logger.debug(TAG, "getMissedCallRecordsWithoutPushCall call_log_id: " + callRecordItem.getId() + " isNew: " + callRecordItem.isNew());
                        list.add(callRecordItem);
                    }
                } while (c.moveToNext());
            }
            c.close();
        }
        return list;
    }

    private synchronized static int getMissedCount(Context context) {
        SettingStore store = new SettingStore(context, "spitz.call", 1);
        int missCount = store.getIntValue(1114113);
        return missCount;
    }

    /**
     * True only for an active notification with both the given non-empty tag and the given id. An
     * empty tag never matches, so untagged notifications such as the count notification are never
     * found here.
     */
    private static boolean isNotificationActive(Context context, String tag, int id) {
        boolean active = false;
        if(context == null) return active;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        StatusBarNotification[] notifications = notificationManager.getActiveNotifications();
        if(notifications != null) {
            int notificationId = id;
            for(StatusBarNotification notification : notifications) {
                if(notification != null) {
                    String notificationTag = notification.getTag();
                    notificationId = notification.getId();
                    if(!TextUtils.isEmpty(tag) && tag.equals(notificationTag) && notificationId == id) {
                        active = true;
                        break;
                    }
                }
            }
        }
        return active;
    }

    /**
     * Does nothing when the counter is zero. The badge number is capped at 99, so a stored 120
     * gives notification.number 99. The message text is formatted from a fresh read of the
     * counter.
     */
    public static void showMissedCountNotification(Context context) {
        int missedCount = getMissedCount(context);
        if(missedCount == 0) return;

        if(missedCount > 99) missedCount = 99;
        String resMessage = context.getString(ResourceIds.StringIds.missedCallCountFormat());
        String formattedMessage = MessageFormat.format(resMessage, getMissedCount(context));

        CallServiceResolver serviceResolver = (CallServiceResolver) ObjectCache.get(2);
        Intent launchIntent = new Intent(Intent.ACTION_MAIN);
        launchIntent.setClass(context, serviceResolver.getActivityClass());
        launchIntent.putExtra("EXTRA_LAUNCH_ACTION", ImsActions.ACTION_IMS_LOG);
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // Uses a request code from ResourceIds, while the per-call launch intents use the call-log
        // id.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, ResourceIds.ViewIds.missedCountNotification(), launchIntent, PendingIntent.FLAG_IMMUTABLE);
        Notification notification = NotificationHelper.createNotification(
            context,
            ResourceIds.DrawableIds.missedCallIcon(),
            formattedMessage,
            context.getString(ResourceIds.StringIds.missedCallTicker()),
            formattedMessage,
            pendingIntent,
            missedCount,
            Color.GREEN,
            300,
            1000,
            4
        );
        notification.number = missedCount;
        Intent deleteIntent = new Intent(context, MissedNotificationDeleteIntentReceiver.class);
        // Dismissing the count notification broadcasts to MissedNotificationDeleteIntentReceiver
        // without a call_log_id extra, unlike per-call notifications.
        PendingIntent deletePendingIntent = PendingIntent.getBroadcast(context, 0, deleteIntent, PendingIntent.FLAG_IMMUTABLE);
        notification.deleteIntent = deletePendingIntent;
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posted with no tag, so it is separate from the tagged summary that also uses id 4098.
        notificationManager.notify(4098, notification);
    }

    /**
     * Returns false for a null context or record, or when excludeMissedExist is set and this
     * call's notification is already active; otherwise it posts and returns true. The caller name
     * comes from a placeholder label, the cached name, a contact lookup or the formatted number,
     * in that order, and only the last leaves hasName false. loadedName is an optional
     * pre-resolved responder name; without it, the name is looked up.
     */
    public static boolean postMissedCallNotification(Context context, CallLogRecord callRecordItem, boolean excludeMissedExist, boolean putMissedCallEvent, String loadedName) {
        if(context == null || callRecordItem == null) {
            Logger.info(TAG, "missedNotification failed: callRecordItem is null");
            return false;
        }
        PhoneNumberFormat.init(context);

        // This int is both the notification id and the request code of both PendingIntents, so
        // FLAG_UPDATE_CURRENT keeps one launch and one delete intent per call.
        int id = (int)callRecordItem.getId();
        if(excludeMissedExist && isNotificationActive(context, "missed_incoming", id)) {
            Logger.info(TAG, "missedNotification skip: already shown");
            return false;
        }

        CallServiceResolver serviceResolver = (CallServiceResolver) ObjectCache.get(2);
        Intent launchIntent = new Intent(Intent.ACTION_MAIN);
        launchIntent.setClass(context, serviceResolver.getActivityClass());
        launchIntent.putExtra("EXTRA_LAUNCH_ACTION", ImsActions.ACTION_IMS_LOG);
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        boolean hasName = false;
        String number = callRecordItem.getNumber();
        String contactName = callRecordItem.getCachedName();
        // "-1", "-2" and "-3" are placeholder numbers shown with a fixed label
        if("-1".equals(number)) {
            contactName = context.getString(ResourceIds.StringIds.secretNumberName());
            hasName = true;
        }
        else if("-2".equals(number)) {
            contactName = context.getString(ResourceIds.StringIds.unknownNumberName());
            hasName = true;
        }
        else if("-3".equals(number)) {
            contactName = context.getString(ResourceIds.StringIds.ipAddressNumberName());
            hasName = true;
        }
        else if(!TextUtils.isEmpty(contactName)) {
            hasName = true;
        }
        else {
            contactName = lookupContactName(context, number);
            if(!TextUtils.isEmpty(contactName)) {
                hasName = true;
            }
            else {
                contactName = PhoneNumberFormat.formatPhoneNumber(number, null);
            }
        }
        // The call-type label is prefixed directly to the name, with no separator added here.
        String callTypeLabel = serviceResolver.getCallerName(context, callRecordItem.getIncomingCallType());
        contactName = callTypeLabel + contactName;
        String notificationTitle = context.getString(ResourceIds.StringIds.missedCallTitle(), contactName);
        boolean isInstiationFailed = false;
        String missedDescription = "";
        // Only incoming call type "01" can get a description; other types post with an empty body.
        boolean isIncoming = "01".equals(callRecordItem.getIncomingCallType());
        if(isIncoming) {
            String cause = callRecordItem.getResponder();
            // A responder equal to the resolver's notification title counts as this app's own.
            // Like an already-resolved responder, it yields no description.
            boolean isOwn = (cause != null && !cause.isEmpty())  ? cause.equals(serviceResolver.getNotificationTitle(context)) : false;
            if ((callRecordItem.getResponderResolved() == 0) && !isOwn) {
                // "non-response" and "hangup" use a fixed message, and "failure" or an empty cause
                // gives a single-space body. Any other cause is passed as a number to the contact
                // lookup and number formatting to name the responder.
                if ("non-response".equals(cause) || "hangup".equals(cause)) {
                    missedDescription = context.getString(ResourceIds.StringIds.missedCallNoResponse());
                }
                else if ("failure".equals(cause) || TextUtils.isEmpty(cause)) {
                    missedDescription = " ";
                    isInstiationFailed = false;
                }
                else {
                    boolean isResolved = false;
                    String rawReason = cause;
                    if (!TextUtils.isEmpty(loadedName)) {
                        isResolved = true;
                    } else {
                        loadedName = lookupContactName(context, rawReason);
                        if (!TextUtils.isEmpty(loadedName)) {
                            isResolved = true;
                        } else {
                            loadedName = PhoneNumberFormat.formatPhoneNumber(rawReason, null);
                        }
                    }
                    missedDescription = context.getString(ResourceIds.StringIds.missedCallRespondedBy(), loadedName);
                    // Marked failed only when the responder name had to fall back to number
                    // formatting.
                    isInstiationFailed = !isResolved;
                }
            }
            else {
                isInstiationFailed = false;
            }
        }
        Intent deleteIntent = new Intent(context, MissedNotificationDeleteIntentReceiver.class);
        // The dismissal broadcast carries the call-log id under "call_log_id", unlike the count
        // notification's.
        deleteIntent.putExtra("call_log_id", callRecordItem.getId());
        PendingIntent deletePendingIntent = PendingIntent.getBroadcast(context, id, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = NotificationHelper.createGroupedNotification(
            context,
            ResourceIds.DrawableIds.missedCallIcon(),
            notificationTitle,
            notificationTitle,
            missedDescription,
            pendingIntent,
            deletePendingIntent,
            callRecordItem.getDate(),
            Color.GREEN,
            300,
            1000,
            4,
            context.getString(ResourceIds.StringIds.missedCallGroup())
        );
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Tag plus id identify this notification for cancelMissedNotification,
        // isNotificationActive and the summary count.
        notificationManager.notify("missed_incoming", id, notification);
        Logger.info(TAG, "missedNotification number: " + callRecordItem.getNumber() + " id: " + callRecordItem.getId());
        if(putMissedCallEvent) {
            // The status callback fires only when the caller stayed unnamed or the responder name
            // wasn't resolved, and its flags tell which.
            if(!hasName || isInstiationFailed) {
                serviceResolver.onCallStatusChanged(context, callRecordItem, !hasName, isInstiationFailed);
            }
        }
        return true;
    }

    /**
     * With a null list, new missed calls are read from the provider and any already shown are
     * skipped; a supplied list is reposted unconditionally. Records not flagged new are ignored
     * either way. The summary is refreshed at the end even if nothing was posted.
     */
    public static void restoreMissedNotifications(Context context, ArrayList<CallLogRecord> callRecordItemList) {
        Logger.debug(TAG, "restoreMissedNotification list-size: " + (callRecordItemList != null ? callRecordItemList.size() : 0));
        boolean fromDb = false;
        if(callRecordItemList == null) {
            callRecordItemList = getNewMissedCallRecords(context);
            fromDb = true;
        }
        for(CallLogRecord callRecordItem : callRecordItemList) {
            if(callRecordItem != null && callRecordItem.isNew()) {
                postMissedCallNotification(context, callRecordItem, fromDb, true, null);
            }
        }
        showMissedNotificationSummary(context, true);
    }

    /**
     * Counts active "missed_incoming" notifications other than the summary's own id 4098. A
     * summary is posted only when more than one remains, so 3 per-call notifications give a
     * summary with count 3.
     */
    private static void showMissedNotificationSummary(Context context, boolean needCheckPrevious) {
        if(context == null) {
            Logger.info(TAG, "showMissedNotificationSummary failed: context is null");
            return;
        }
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        int summarizedCount = 0;
        StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();
        for(StatusBarNotification activeNotification : activeNotifications) {
            if(activeNotification != null) {
                int messageId = activeNotification.getId();
                String tag = activeNotification.getTag();
                if("missed_incoming".equals(tag)) {
                    if(4098 != messageId) {
                        summarizedCount++;
                    }
                }
            }
        }
        // With needCheckPrevious, an active summary is left as it is instead of being updated with
        // the new count.
        if(needCheckPrevious && isNotificationActive(context, "missed_incoming", 4098)) {
            return;
        }
        if(summarizedCount > 1) {
            Notification notification = NotificationHelper.createSummaryNotification(
                context,
                ResourceIds.DrawableIds.missedCallIcon(),
                null,
                null,
                null,
                null,
                summarizedCount,
                Color.GREEN,
                300,
                1000,
                4,
                true,
                context.getString(ResourceIds.StringIds.missedCallGroup())
            );
            notificationManager.notify("missed_incoming", 4098, notification);
            Logger.debug(TAG, "showMissedNotificationSummary count: " + summarizedCount);
        }
    }

}
