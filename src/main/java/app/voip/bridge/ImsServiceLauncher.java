/*
 * Builds the intents that start, stop, restart and shut down a service inside this app's own
 * package, and sends broadcasts or foreground-service starts with platform-version handling.
 * getAutoStartIntent is the one decision point: it reads a stored boolean through
 * ImsSettingsHandler.loadBoolean and returns either the boot-only start intent or the plain start
 * intent. Every service intent is built from an IntentActions constant. The Context kept from the
 * constructor is used only by createConnector; the other methods use the context passed in.
 */
package app.voip.bridge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.brabevik.NetworkState;

import app.util.Logger;

import enabler.EnablerInfoPreference;

import ims.settings.ImsSettingsItem;

import sip.core2.DialogMessage;
import sip.core2.ErrorInfo;
import sip.core2.ImsFramework;
import sip.core2.SessionConfig;
import sip.core2.SessionManager2;

public class ImsServiceLauncher {

    private final Context context;

    public ImsServiceLauncher(Context context) {
        this.context = context;
    }

    public Intent getAutoStartIntent(Context context) {
        // When the "framework" setting (key 131098) reads true, the result is the start intent
        // tagged with cause "boot_only"; otherwise it is the plain start intent. A missing setting
        // makes loadBoolean return false, so it falls to the plain start intent.
        return isFrameworkEnabled(context) ? getBootOnlyStartIntent(context) : getStartIntent(context);
    }

    public Intent getBeagleIntent(Context context) {
        // No package is set here, unlike the service intents, so this intent is not restricted to
        // this app.
        return new Intent(IntentActions.beagleAction);
    }

    // Start request that only brings the service up at boot.
    public Intent getBootOnlyStartIntent(Context context) {
        // setPackage restricts resolution to components of this app.
        Intent intent = new Intent(IntentActions.startServiceAction).setPackage(context.getPackageName());
        // This extra is the only thing that separates this intent from the one getStartIntent
        // builds.
        intent.putExtra("cause", "boot_only");
        return intent;
    }

    public SessionManager2 createConnector() {
        // A new EnablerInfoPreference is made on every call, using the Context held since
        // construction rather than one passed in.
        return new EnablerInfoPreference(context);
    }

    public ServiceNotice createSession(Context context, DialogMessage message) {
        return null;
    }

    public Intent getDefaultIntent() {
        return null;
    }

    public ServiceNotice getDefaultConfig() {
        return null;
    }

    public String getDisplayName(ErrorInfo errorInfo) {
        return null;
    }

    public int getExtraFlags() {
        return -1;
    }

    public int getMaxRetries() {
        return -1;
    }

    public int getPriority() {
        return -1;
    }

    public Class<? extends BroadcastReceiver> getReceiverClass() {
        return null;
    }

    public ServiceNotice getCallState(ErrorInfo errorInfo) {
        return null;
    }

    public SessionConfig[] getServiceTypes() {
        return null;
    }

    public ServiceNotice getSessionState() {
        return null;
    }

    public ServiceNotice getSmsState() {
        return null;
    }

    public int getRetryInterval() {
        return -1;
    }

    public Intent getQuickDownIntent(Context context) {
        return new Intent(IntentActions.quickDownServiceAction).setPackage(context.getPackageName());
    }

    public Intent getQuickStartIntent(Context context) {
        return new Intent(IntentActions.quickStartServiceAction).setPackage(context.getPackageName());
    }

    public Intent getRestartIntent(Context context) {
        return new Intent(IntentActions.restartServiceAction).setPackage(context.getPackageName());
    }

    public Intent getShutdownIntent(Context context) {
        return new Intent(IntentActions.shutdownServiceAction).setPackage(context.getPackageName());
    }

    public Intent getStartIntent(Context context) {
        return new Intent(IntentActions.startServiceAction).setPackage(context.getPackageName());
    }

    public Intent getStopIntent(Context context) {
        return new Intent(IntentActions.stopServiceAction).setPackage(context.getPackageName());
    }

    public boolean handleCommand(int command, ImsSettingsItem item, ImsFramework framework) {
        return false;
    }

    public boolean isAutoStart() {
        return true;
    }

    public boolean isFrameworkEnabled(Context context) {
        // A missing setting item is logged and read as false.
        return ImsSettingsHandler.loadBoolean(context, "framework", 131098);
    }

    public boolean isMultiInstance() {
        return false;
    }

    public boolean isReady(Context context) {
        return true;
    }

    public void onBoot(Context context) {
    }

    public void onStateChanged(NetworkState networkState, ImsFramework framework) {
    }

    public Intent getUserInterfaceIntent(Context context) {
        // Like getBeagleIntent, this intent carries no package.
        return new Intent(IntentActions.userInterfaceAction);
    }

    public void sendBroadcastCompat(Context context, Intent intent) {
        // A null context or intent means nothing is sent and nothing is logged.
        if ((context == null) || (intent == null)) {
            return;
        }
        // Newer platforms need an explicit receiver component.
        if (Build.VERSION.SDK_INT >= 34) {
            // setClass changes the caller's own Intent object, so the caller sees the component
            // set after the call. Below API 34 the intent is sent exactly as passed in.
            intent.setClass(context, getReceiverClass());
        }
        context.sendBroadcast(intent);
    }

    public void startForegroundServiceCompat(Context context, Intent intent) {
        // There is no version branch or null check here; the call goes straight to
        // startForegroundService after logging.
        Logger.info("ImsServiceResolver", "startForegroundServiceCompat: APILevel=[" + Build.VERSION.SDK_INT + "]");
        context.startForegroundService(intent);
    }
}
