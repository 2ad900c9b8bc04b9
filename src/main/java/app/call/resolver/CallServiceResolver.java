/*
 * Supplies a base for call-screen logic: many hooks do nothing or return a fixed value until a
 * subclass overrides them, and resolveCallee, normalizeNumber, buildDialUri and dialCall must be
 * implemented. tryLaunchCall decides whether to bring the in-call screen forward. It does so from
 * flags and a CallContext kept in SpitzApplication's shared store under integer keys.
 * showHeadsUpNotification and sendHeadsUpDismissed broadcast their events and set the heads-up
 * flag that tryLaunchCall reads and clears. getEncodedNumber cleans a dialled string through three
 * lookup tables in a fixed order and trims it to getMaxLength. placeCall lets the subclass's
 * dialCall fill a new call-log record before it is saved through the gateway held in ObjectCache.
 */
package app.call.resolver;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.altaria.android.ims.call.ResourceIds;
import com.altaria.android.ims.call.SpitzApplication;
import com.altaria.android.ims.call.client.CallActivity;
import com.altaria.android.ims.call.provider.CallLogGateway;
import com.altaria.android.ims.call.provider.CallLogUris.CallLogRecord;
import com.altaria.android.ims.call.util.PhoneNumberConverter;

import app.call.ContactHelper;
import app.call.NotificationUtil;
import app.call.PhoneNumberFormat;
import app.call.state.CallContext;
import app.call.state.CallHandler;
import app.contacts.ui.ImsActions;
import app.device.ObjectCache;
import app.notification.NotificationHelper;
import app.sound.CallControl;
import app.util.DeviceProfile;
import app.util.DialogHelper;
import app.util.Logger;

import net.oblafen.AudioRoute;
import net.oblafen.SipUri;
import oss.OssUtil;

import app.bus.BusException;
import sip.core.SipAddress;
import sip.core.SipRequest;
import sip.core2.ImsFramework;
import sip.core2.NetworkTypeNames;
import sip.session.MediaSession;
import sip.session.MediaStream;

import java.math.BigDecimal;
import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONObject;

public abstract class CallServiceResolver {

    // keys of the values kept by SpitzApplication / ObjectCache
    private static final int FORCE_PHONE_BUSY = 3;
    /**
     * This key is read from ObjectCache directly; SpitzApplication keeps the other keys in the same
     * store. Each key must match the one other code stores the value under.
     */
    private static final int CALL_LOG_GATEWAY = 8;
    /**
     * Boolean flag in the shared store: setHeadsUpActive writes it, and tryLaunchCall reads it,
     * taking true as leave to launch and clearing it. tryLaunchCall unboxes the stored value
     * directly, so the store must hold a value under this key before tryLaunchCall runs.
     */
    private static final int HEADS_UP_NOTIFICATION_IS_ACTIVE = 15;
    /**
     * Key of the shared CallContext. isCallStateReady, setServiceActive and isCallContextAlive
     * each read it afresh. They treat a missing context as not ready, as not alive, or as nothing
     * to update.
     */
    private static final int CALL_CONTEXT = 16;

    /**
     * The base hooks from here on either do nothing or return a fixed null, false or true. A
     * subclass overrides only those it needs, and a caller of a getter that is not overridden gets
     * that fixed value back.
     */
    public void onCallEnded(Context context, String status, String label, String encodedNumber, long callId) {

    }
    public BigDecimal calculateCharge(Context context, HashMap<String, Object> params, long callId, long duration) {
        return null;
    }
    public void onCallAnswered(Activity activity, MediaSession mediaSession, Handler handler, int mediaType) {

    }
    public boolean shouldShowCall(Context context, CallLogRecord call) {
        return false;
    }
    public Class<?> getActivityClass() {
        return null;
    }
    public Class<?> getSettingsClass() {
        return null;
    }
    public Class<?> getServiceClass() {
        return null;
    }
    public Class<?> getReceiverClass() {
        return null;
    }
    public Class<?> getBootClass() {
        return null;
    }
    public Class<?> getInCallClass() {
        return null;
    }
    public Class<?> getMissedCallClass() {
        return null;
    }
    public Class<?> getHeadsUpClass() {
        return null;
    }
    public Class<?> getDetailClass() {
        return null;
    }
    public Class<?> getContactClass() {
        return null;
    }
    public Class<?> getDialerClass() {
        return null;
    }
    /**
     * Opens the main screen's dialer with the number filled in. Does nothing here.
     */
    public void openMainWithNumber(Context context, String number, String name, String label, long phoneId) {
    }
    public String getPlanCode(Context context) {
        return null;
    }

    public InetAddress getLocalAddress(Context context) {
        return null;
    }
    /**
     * The call screen's own intent (action, number and extras) for the call service to start.
     */
    public Intent createBaseIntent(Context context) {
        // The cast needs an Activity context. The copy lets the caller change the returned intent
        // without altering the activity's own intent.
        return new Intent(((Activity) context).getIntent());
    }
    public Intent createCallIntent(Context context) {
        Intent intent = new Intent();
        // Targets whatever getInCallClass returns, so a subclass that overrides the in-call screen
        // also changes what tryLaunchCall starts.
        intent.setClass(context, getInCallClass());
        // NEW_TASK lets a context that is not an activity start the screen. CLEAR_TOP clears
        // anything stacked above an existing in-call screen instead of opening a second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }
    public abstract SipUri resolveCallee(String protocol, SipUri domain, SipUri contact);
    public void sendPhoneState(Context context, boolean active) {
        Intent intent = new Intent(ImsActions.ACTION_IMS_BUSY);
        // Receivers read the busy state from the "phone.state" boolean extra.
        intent.putExtra("phone.state", active);
        context.sendBroadcast(intent);
    }
    public void sendHeadsUpDismissed(Context context) {
        context.sendBroadcast(new Intent(ImsActions.ACTION_CANCEL_INCOMING_NOTIFICATION));
        // Clearing the flag after the broadcast means the next tryLaunchCall no longer takes the
        // heads-up path.
        setHeadsUpActive(false);
    }
    public void showHeadsUpNotification(Context context, Notification notification) {
        Intent intent = new Intent(ImsActions.ACTION_INCOMING_NOTIFICATION);
        intent.putExtra("extra.incoming_notification", notification);
        context.sendBroadcast(intent);
        // With the flag set, the next tryLaunchCall launches the in-call screen even when the busy
        // and call-state checks would fail, and it clears the flag.
        setHeadsUpActive(true);
    }
    public void prepareOutgoingCall(Context context, AudioRoute route) {

    }
    public boolean isAnonymousCall(AudioRoute route, boolean active) {
        return false;
    }
    public void onCallCreated(Context context) {

    }
    public void onServiceStarted(CallContext callContext) {

    }
    public void onServiceStopped(CallContext callContext) {

    }
    public void onServiceBound(CallContext callContext) {

    }
    public void onServiceUnbound(CallContext callContext) {

    }
    public void onMessageReceived(Context context, CallControl callControl) {

    }
    public void onCallRecordUpdated(CallLogRecord record, long timestamp, long duration) {

    }
    public void onCallStatusChanged(Context context, CallLogRecord call, boolean expression, boolean valid) {

    }
    public void onPhoneStateChanged(Context context, boolean haveAudioFocus) {

    }
    public void onScreenStateChanged(Context context, boolean toggle) {

    }
    public void onNumberDialed(Context context, String number) {

    }
    public void onServiceState(CallContext callContext, int state) {

    }
    public void onSessionChanged(MediaStream oldValue, MediaStream newValue) {

    }
    public boolean canStartCall(Context context) {
        return true;
    }

    public void onStart(Context context) {

    }
    /**
     * Returns false only when there is no intent but saved state exists. A null intent with no
     * saved state passes, as does any non-null intent.
     */
    public boolean isValidIntent(Intent intent, Bundle savedState) {
        return (intent != null || savedState == null);
    }
    public boolean canCallOut(Context context, CallLogRecord call) {
        return false;
    }
    public boolean isPermissionGranted(Context context, String permission) {
        return false;
    }
    public boolean tryLaunchCall(Context activity) {
        Logger.info("CallServiceResolver(spitz)", "checkCallActivityBoot"
                + " activity: " + activity.getClass().getSimpleName());
        // Each early return leaves the shared flags untouched; only the paths that reach the
        // launch change any state.
        if (!DeviceProfile.isAndroid10OrLater(activity)) {
            return false;
        }

        if (activity instanceof CallActivity) {
            return false;
        }

        // A pending heads-up notification wins over the other checks: the flag is cleared and the
        // launch goes ahead. Otherwise the launch needs FORCE_PHONE_BUSY to be false, a live call
        // context and an active call.
        if ((Boolean)SpitzApplication.getObject(HEADS_UP_NOTIFICATION_IS_ACTIVE)) {
            Logger.info("CallServiceResolver(spitz)", "HEADS_UP_NOTIFICATION_IS_ACTIVE : true");
            setHeadsUpActive(false);
        } else if ((Boolean) SpitzApplication.getObject(FORCE_PHONE_BUSY)
                || !isCallContextAlive() || !isCallStateReady()) {
            return false;
        }
        // Marks the call inactive on the shared context before the screen starts. A later
        // tryLaunchCall then fails isCallStateReady, unless the heads-up flag is set or something
        // marks the call active again.
        setServiceActive(false);
        launchCallActivity(activity);
        return true;
    }
    private void launchCallActivity(Context activity) {
        Intent callIntent = createCallIntent(activity);
        activity.startActivity(callIntent);
    }
    private boolean isCallStateReady() {
        // Reads the context on every call instead of caching it, so a context replaced in the
        // store is seen at once.
        CallContext callContext = (CallContext)SpitzApplication.getObject(CALL_CONTEXT);
        return callContext != null && callContext.isCallActive();
    }
    private void setServiceActive(boolean value) {
        CallContext callContext = (CallContext)SpitzApplication.getObject(CALL_CONTEXT);
        if (callContext != null) {
            callContext.setCallActive(value);
        }
    }
    protected void setHeadsUpActive(boolean value) {
        Logger.debug("CallServiceResolver(spitz)", "setHeadsUpNotificationActive:"
                + "HEADS_UP_NOTIFICATION_IS_ACTIVE: " + value);

        SpitzApplication.setObject(HEADS_UP_NOTIFICATION_IS_ACTIVE, value);
    }
    public boolean isCallContextAlive() {
        CallContext callContext = (CallContext)SpitzApplication.getObject(CALL_CONTEXT);
        return callContext != null && callContext.isContextAlive();
    }

    public String parseDisplayName(ImsFramework framework) {
        String displayName = "";
        try {
            // Reads a network type from the framework, falling back to a second key when the first
            // read gives -1. NetworkTypeNames turns the chosen value into text.
            int networkType = framework.getInt(65542);
            if (-1 == networkType) {
                networkType = framework.getInt(65544);
            }
            displayName = NetworkTypeNames.nameOf(networkType);
        } catch (RuntimeException e) {
            // A RuntimeException from either read or from the name lookup is logged. The empty
            // default is then returned, so callers get a string rather than the exception.
            e.printStackTrace();
        }
        return displayName;
    }
    public void onActivityResumed(Activity activity) {

    }
    public void onActivityPaused(Activity activity) {

    }
    public void onActivityStopped(Activity activity) {

    }
    public String getDisplayName(Context context, String number) {
        // Name lookup is handed to ContactHelper as is; a subclass can override this to use
        // another source.
        return ContactHelper.findDisplayName(context, number);
    }
    public boolean isBlockedNumber(Context context, String number) {
        return false;
    }
    public boolean isEmergencyNumber(String number) {
        return false;
    }
    public boolean isCallIntent(Intent intent) {
        // A null intent gives a null action, which matches none of the three actions below, so the
        // result is false.
        String action = (intent != null) ? intent.getAction() : null;
        return ImsActions.ACTION_IMS_CALL.equals(action)
                || Intent.ACTION_CALL.equals(action)
                || "android.intent.action.CALL_PRIVILEGED".equals(action);
    }
    public boolean isCursorValid(Context context, Cursor cursor) {
        return false;
    }
    /**
     * getEncodedNumber passes the cleaned string here and truncates it to the returned length.
     * Because the number is passed in, an override can make the limit depend on it.
     */
    public int getMaxLength(String number) {
        return 16;
    }
    public String getCarrierName(String encodedNumber) {
        return null;
    }
    public String getCallerName(Context context, String address) {
        return "";
    }
    public Uri getCallUri(Context context, CallLogRecord call) {
        return null;
    }
    public void setStatusText(TextView view, String text) {

    }
    public void setCallerText(TextView view, String text) {

    }
    public String getIconName(Context context) {
        return null;
    }
    public String buildCallTitle(Context context, boolean directionIn, int duration, String number) {
        return null;
    }
    public String formatCallTime(Context context, long duration) {
        return null;
    }
    public Intent createSettingsIntent(Context context) {
        return null;
    }
    public Intent createContentIntent(Context context) {
        return null;
    }
    public Intent createMainIntent(Context context) {
        return null;
    }
    public String getDurationText(Activity activity, long duration) {
        return null;
    }
    public ArrayList<Long> loadCallLogs(Context context, Cursor cursor) {
        return null;
    }
    public void applyWindowFlags(String tag, Window window, Activity activity, boolean onLockScreen) {
        int flags;
        // From API level 27, show-when-locked and turn-screen-on are set on the Activity, so only
        // keep-screen-on stays a window flag. Older levels set all three as window flags.
        if (Build.VERSION.SDK_INT >= 27) {
            activity.setShowWhenLocked(true);
            activity.setTurnScreenOn(true);
            flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        } else {
            flags = WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        }
        window.addFlags(flags);
        Logger.info(tag, "setWindowFlags");
    }

    public void clearWindowFlags(String tag, Window window, Activity activity) {
        int flags;
        // Must take the same branch as applyWindowFlags, so each setting it turned on is turned
        // off the same way.
        if (Build.VERSION.SDK_INT >= 27) {
            activity.setShowWhenLocked(false);
            activity.setTurnScreenOn(false);
            flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        } else {
            flags = WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        }
        window.clearFlags(flags);
        Logger.info(tag, "clearWindowFlags");
    }

    public JSONObject addCallExtras(Context context, JSONObject params,
                                    @NonNull Bundle extrasContainer) {
        // Returns the given object unchanged; the bundle is not read here.
        return params;
    }
    public boolean isLocked(Context context) {
        return false;
    }
    public boolean isVideoCall() {
        return false;
    }
    public boolean isSupportedNumber(Context context, String number) {
        return false;
    }
    /**
     * Whether the chat takes the number: a 050 or a mobile number, separators aside.
     */
    public boolean isChatCategory(Context context, String number) {
        // The -1 is passed to the converter as it stands. A null result means the number is not a
        // chat candidate.
        String digits = PhoneNumberConverter.convert(context, -1, number);
        return digits != null && (OssUtil.isSip050Number(digits) || OssUtil.isMobileNumber(digits));
    }
    public Dialog createDialog(Activity activity, CallLogRecord call, DialogHelper dialogHelper) {
        return null;
    }
    public ArrayList<String[]> getHistory(Context context) {
        return null;
    }
    public ArrayList<String[]> queryContacts(Context context, String constraint) {
        return null;
    }
    public HashMap<String, Object> buildParams(Context context, String signature, String carrier) {
        return null;
    }
    public String getNotificationTitle(Context context) {
        return null;
    }
    public String getContactName(Context context, long id) {
        return null;
    }
    public String getAccountName(Context context) {
        return null;
    }
    public String getChannelId(Context context) {
        return null;
    }
    public boolean isRoaming(Context context) {
        return false;
    }
    public Calendar getCallDate(Context context, Calendar dateTime) {
        return null;
    }
    public String getCallerLabel(Context context, long callId) {
        return null;
    }
    public boolean isEnabled() {
        return true;
    }
    public boolean canShowNotification(Context context) {
        return true;
    }
    public Notification buildNotification(Context context, String state, String label) {
        String title;
        // A non-null state takes priority over the label. Otherwise the label values "-1", "-2"
        // and "-3" are replaced by their own strings, and any other label goes into the same
        // format as it is.
        if (state != null) {
            title = context.getString(ResourceIds.StringIds.notificationTextFormat());
            title = MessageFormat.format(title, state);
        } else if ("-1".equals(label)) {
            title = context.getString(ResourceIds.StringIds.notificationTextFormat());
            title = MessageFormat.format(title,
                    context.getString(ResourceIds.StringIds.numberCodeMinusOneText()));
        } else if ("-2".equals(label)) {
            title = context.getString(ResourceIds.StringIds.notificationTextFormat());
            title = MessageFormat.format(title,
                    context.getString(ResourceIds.StringIds.numberCodeMinusTwoText()));
        } else if ("-3".equals(label)) {
            title = context.getString(ResourceIds.StringIds.notificationTextFormat());
            title = MessageFormat.format(title,
                    context.getString(ResourceIds.StringIds.numberCodeMinusThreeText()));
        } else {
            title = context.getString(ResourceIds.StringIds.notificationTextFormat());
            title = MessageFormat.format(title, label);
        }
        // Uses request code 0 and FLAG_IMMUTABLE. The tap target comes from createContentIntent,
        // which a subclass overrides.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                createContentIntent(context), PendingIntent.FLAG_IMMUTABLE);
        Notification notification = NotificationHelper.createForegroundNotification(context,
                ResourceIds.DrawableIds.notificationIcon(), title,
                context.getString(ResourceIds.StringIds.notificationTitle()), title, contentIntent);
        // FLAG_ONGOING_EVENT keeps the user from clearing the notification while it is shown.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        return notification;
    }
    public String getSubtitle(Context context) {
        return null;
    }
    public String getEncodedNumber(String number) {
        // Percent sequences are undone first, so the full-width characters they produce are then
        // caught by replaceFullWidth and keypadMap. The input must not be null, since
        // replaceEncodings calls replace on it. For example, "%2B81%20abc" becomes "+81abc" at
        // this step.
        String encodedNumber = replaceFullWidth(replaceEncodings(number));

        StringBuilder digits = new StringBuilder();
        for (int i = 0, length = encodedNumber.length(); i < length; i++) {
            char c = encodedNumber.charAt(i);
            // Linear scan where the first match wins: a letter becomes its keypad digit, so
            // "+81abc" turns into "+81222" before filtering. Characters with no entry pass through
            // unchanged.
            for (int j = 0; j < keypadMap.length; j++) {
                if (c == keypadMap[j][0]) {
                    c = keypadMap[j][1];
                    break;
                }
            }
            // Characters that PhoneNumberFormat does not count as dialable are dropped here. This
            // happens after the letter mapping, so mapped letters survive as digits.
            if (PhoneNumberFormat.isDialableChar(c)) {
                digits.append(c);
            }
        }

        String result = digits.toString();
        // Truncation keeps the leading part: with the default limit of 16, a 20-character result
        // keeps its first 16 characters. An empty result stays empty.
        if (getMaxLength(result) < result.length()) {
            result = result.substring(0, getMaxLength(result));
        }

        return result;
    }
    /**
     * Carries only the bind action, with no component or extras.
     */
    public Intent createDialIntent(Context context) {
        return new Intent(ImsActions.ACTION_IMS_BIND);
    }

    public String toDisplayString(Object data) {
        return null;
    }
    public abstract String normalizeNumber(String number);
    public abstract Uri buildDialUri(String number, Context context);
    public void placeCall(Context origin, CallControl call, SipAddress remote,
                          SipRequest signature) {
        // The record is created and dated before dialCall, so the subclass can fill it in. It is
        // saved only after dialCall returns, through the gateway stored in ObjectCache.
        CallLogRecord record = new CallLogRecord(3);
        record.setDate(System.currentTimeMillis());

        dialCall(origin, call, remote, record, signature);
        ((CallLogGateway) ObjectCache.get(CALL_LOG_GATEWAY))
                .saveCallLog(origin, record);
        NotificationUtil.onMissedCall(origin);
    }
    public abstract void dialCall(Context context, CallControl call,
                                  SipAddress remote, CallLogRecord history, SipRequest signature);
    public CallHandler createCallService(Service service) {
        return null;
    }
    public String replaceEncodings(String s) {
        for (int i = 0; i < percentEncodings.length; i++) {
            // Entries are applied in table order with exact, case-sensitive matching, so a
            // lower-case sequence such as "%2b" is left as it is.
            s = s.replace(percentEncodings[i][0], percentEncodings[i][1]);
        }
        return s;
    }
    private String replaceFullWidth(String s) {
        for (int i = 0; i < fullWidthToAscii.length; i++) {
            s = s.replace(fullWidthToAscii[i][0], fullWidthToAscii[i][1]);
        }
        return s;
    }
    /**
     * The first six entries drop line breaks and spaces or restore '+', '#' and ','. Each
     * remaining entry yields a character that fullWidthToAscii or keypadMap goes on to convert.
     */
    private final String[][] percentEncodings = {
        { "%0A", "" }, // LF
        { "%0D", "" }, // CR
        { "%20", "" }, // SP
        { "%2B", "+" },
        { "%23", "#" },
        { "%2C", "," },
        // percent-encoded full-width characters
        { "%EF%BC%83", "\uff03" },
        { "%E2%99%AF", "\u266f" },
        { "%EF%BC%8A", "\uff0a" },
        { "%EF%BC%8B", "\uff0b" },
        { "%EF%BC%8D", "\uff0d" },
        { "%EF%BC%90", "\uff10" },
        { "%EF%BC%91", "\uff11" },
        { "%EF%BC%92", "\uff12" },
        { "%EF%BC%93", "\uff13" },
        { "%EF%BC%94", "\uff14" },
        { "%EF%BC%95", "\uff15" },
        { "%EF%BC%96", "\uff16" },
        { "%EF%BC%97", "\uff17" },
        { "%EF%BC%98", "\uff18" },
        { "%EF%BC%99", "\uff19" },
        { "%EF%BC%A1", "\uff21" },
        { "%EF%BC%A2", "\uff22" },
        { "%EF%BC%A3", "\uff23" },
        { "%EF%BC%A4", "\uff24" },
        { "%EF%BC%A5", "\uff25" },
        { "%EF%BC%A6", "\uff26" },
        { "%EF%BC%A7", "\uff27" },
        { "%EF%BC%A8", "\uff28" },
        { "%EF%BC%A9", "\uff29" },
        { "%EF%BC%AA", "\uff2a" },
        { "%EF%BC%AB", "\uff2b" },
        { "%EF%BC%AC", "\uff2c" },
        { "%EF%BC%AD", "\uff2d" },
        { "%EF%BC%AE", "\uff2e" },
        { "%EF%BC%AF", "\uff2f" },
        { "%EF%BC%B0", "\uff30" },
        { "%EF%BC%B1", "\uff31" },
        { "%EF%BC%B2", "\uff32" },
        { "%EF%BC%B3", "\uff33" },
        { "%EF%BC%B4", "\uff34" },
        { "%EF%BC%B5", "\uff35" },
        { "%EF%BC%B6", "\uff36" },
        { "%EF%BC%B7", "\uff37" },
        { "%EF%BC%B8", "\uff38" },
        { "%EF%BC%B9", "\uff39" },
        { "%EF%BC%BA", "\uff3a" },
        { "%EF%BD%81", "\uff41" },
        { "%EF%BD%82", "\uff42" },
        { "%EF%BD%83", "\uff43" },
        { "%EF%BD%84", "\uff44" },
        { "%EF%BD%85", "\uff45" },
        { "%EF%BD%86", "\uff46" },
        { "%EF%BD%87", "\uff47" },
        { "%EF%BD%88", "\uff48" },
        { "%EF%BD%89", "\uff49" },
        { "%EF%BD%8A", "\uff4a" },
        { "%EF%BD%8B", "\uff4b" },
        { "%EF%BD%8C", "\uff4c" },
        { "%EF%BD%8D", "\uff4d" },
        { "%EF%BD%8E", "\uff4e" },
        { "%EF%BD%8F", "\uff4f" },
        { "%EF%BD%90", "\uff50" },
        { "%EF%BD%91", "\uff51" },
        { "%EF%BD%92", "\uff52" },
        { "%EF%BD%93", "\uff53" },
        { "%EF%BD%94", "\uff54" },
        { "%EF%BD%95", "\uff55" },
        { "%EF%BD%96", "\uff56" },
        { "%EF%BD%97", "\uff57" },
        { "%EF%BD%98", "\uff58" },
        { "%EF%BD%99", "\uff59" },
        { "%EF%BD%9A", "\uff5a" },
    };

    /**
     * Converts only symbols and digits. Full-width letters are left for keypadMap, which maps them
     * straight to keypad digits.
     */
    private final String[][] fullWidthToAscii = {

        // # - * + -
        { "\uff03", "#" },
        { "\u266f", "#" },
        { "\uff0a", "*" },
        { "\uff0b", "+" },
        { "\uff0d", "-" },

        // 0 1 2 3 4
        { "\uff10", "0" },
        { "\uff11", "1" },
        { "\uff12", "2" },
        { "\uff13", "3" },
        { "\uff14", "4" },

        // 5 6 7 8 9
        { "\uff15", "5" },
        { "\uff16", "6" },
        { "\uff17", "7" },
        { "\uff18", "8" },
        { "\uff19", "9" },

    };

    /**
     * Follows the standard phone keypad lettering, where 7 and 9 take four letters each.
     * Lower-case, upper-case and full-width forms are listed separately because the lookup
     * compares exact chars.
     */
    private final char[][] keypadMap = {
        { 'a', '2' }, { 'b', '2' }, { 'c', '2' },
        { 'A', '2' }, { 'B', '2' }, { 'C', '2' },
        { 'd', '3' }, { 'e', '3' }, { 'f', '3' },
        { 'D', '3' }, { 'E', '3' }, { 'F', '3' },
        { 'g', '4' }, { 'h', '4' }, { 'i', '4' },
        { 'G', '4' }, { 'H', '4' }, { 'I', '4' },
        { 'j', '5' }, { 'k', '5' }, { 'l', '5' },
        { 'J', '5' }, { 'K', '5' }, { 'L', '5' },
        { 'm', '6' }, { 'n', '6' }, { 'o', '6' },
        { 'M', '6' }, { 'N', '6' }, { 'O', '6' },
        { 'p', '7' }, { 'q', '7' }, { 'r', '7' }, { 's', '7' },
        { 'P', '7' }, { 'Q', '7' }, { 'R', '7' }, { 'S', '7' },
        { 't', '8' }, { 'u', '8' }, { 'v', '8' },
        { 'T', '8' }, { 'U', '8' }, { 'V', '8' },
        { 'w', '9' }, { 'x', '9' }, { 'y', '9' }, { 'z', '9' },
        { 'W', '9' }, { 'X', '9' }, { 'Y', '9' }, { 'Z', '9' },

        // full-width entries
        { '\uff41', '2' }, { '\uff42', '2' }, { '\uff43', '2' },
        { '\uff21', '2' }, { '\uff22', '2' }, { '\uff23', '2' },
        { '\uff44', '3' }, { '\uff45', '3' }, { '\uff46', '3' },
        { '\uff24', '3' }, { '\uff25', '3' }, { '\uff26', '3' },
        { '\uff47', '4' }, { '\uff48', '4' }, { '\uff49', '4' },
        { '\uff27', '4' }, { '\uff28', '4' }, { '\uff29', '4' },
        { '\uff4a', '5' }, { '\uff4b', '5' }, { '\uff4c', '5' },
        { '\uff2a', '5' }, { '\uff2b', '5' }, { '\uff2c', '5' },
        { '\uff4d', '6' }, { '\uff4e', '6' }, { '\uff4f', '6' },
        { '\uff2d', '6' }, { '\uff2e', '6' }, { '\uff2f', '6' },
        { '\uff50', '7' }, { '\uff51', '7' }, { '\uff52', '7' }, { '\uff53', '7' },
        { '\uff30', '7' }, { '\uff31', '7' }, { '\uff32', '7' }, { '\uff33', '7' },
        { '\uff54', '8' }, { '\uff55', '8' }, { '\uff56', '8' },
        { '\uff34', '8' }, { '\uff35', '8' }, { '\uff36', '8' },
        { '\uff57', '9' }, { '\uff58', '9' }, { '\uff59', '9' }, { '\uff5a', '9' },
        { '\uff37', '9' }, { '\uff38', '9' }, { '\uff39', '9' }, { '\uff3a', '9' }
    };
}
