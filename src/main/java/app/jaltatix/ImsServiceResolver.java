/*
 * Binds a generic IMS service launcher to one concrete Android service: most intent overrides take
 * the base class's intent and point it at IpphoneService, and the same service class drives the
 * running check in isReady. On a network change, onStateChanged sorts the connection into a
 * profile number through resolveNetworkProfile, reads that profile's pair of SIP and L7 profile
 * ids from settings, then stores them and pushes them to the live framework. Error information
 * becomes notification titles and texts through switches over resource ids. Auto-start depends on
 * a preference and, when that preference is on, on the contract state.
 */
package app.jaltatix;

import app.notification.ResourceRegistry;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.garrebex.voip.android.com050plus.client.ConfirmPermissionActivity;
import com.garrebex.voip.android.com050plus.service.FCMPushCallService;
import com.garrebex.voip.android.com050plus.service.IpphoneService;
import com.garrebex.voip.android.com050plus.service.IpphoneServiceContract;
import com.altaria.android.ims.call.ResourceIds;
import com.altaria.android.ims.call.util.RegisterConnectionReceiver;
import com.altaria.android.ims.core.service.ImsService;

import app.brabevik.CellularNetworkState;
import app.brabevik.NetworkState;

import app.util.Logger;

import app.voip.bridge.CallBridge;
import app.voip.bridge.ImsServiceLauncher;
import app.voip.bridge.ImsSettingsHandler;
import app.voip.bridge.ServiceNotice;

import app.events.SystemEvent;

import ims.settings.ImsSettingsItem;
import ims.ui.PrefKeys;
import ims.ui.ImsConstants;

import oss.OssUtil;

import sip.core.SipResponse;

import sip.core2.DialogMessage;
import sip.core2.ErrorInfo;
import sip.core2.FrameworkException;
import sip.core2.ImsFramework;
import sip.core2.SessionConfig;
import sip.core2.SessionManager2;

import app.call.ComUtil;

import java.text.MessageFormat;
import java.util.List;

public class ImsServiceResolver extends ImsServiceLauncher {

    private static final String TAG = "ImsServiceResolver";

    /**
     * Context kept from the constructor; later calls use it to build ImsSettingsHandler instances,
     * load string resources and read preferences, so strings are resolved at call time rather than
     * at construction.
     */
    private final Context mContext;

    public ImsServiceResolver(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * キャリアを示すプロファイル種別を返す.<br>
     * @param nstat ネットワーク状態
     * @return プロファイル種別
     */
    private int resolveNetworkProfile(final NetworkState nstat) {
        // A missing network state falls back to default profile 1, the same result as a network
        // that matches nothing below.
        if (nstat == null) {
            Logger.debug(TAG, "resolveNetworkProfile: nstat is null");
            return 1;
        }

        // Wi-Fi is tested before mobile, so a state that reports both resolves to 2.
        if (nstat.isWifi()) {
            Logger.debug(TAG, "resolveNetworkProfile: found WiFi[2]");
            return 2;
        }

        if (nstat.isMobile()) {
            final ImsSettingsHandler settings = new ImsSettingsHandler(mContext);
            // Precondition: any state whose isMobile() is true must be a CellularNetworkState, or
            // this cast throws ClassCastException.
            final CellularNetworkState cns = (CellularNetworkState)nstat;
            // The APN checks run in a fixed order and the first match wins; two different APN
            // resources both map to 4, and the profile-6 branch tests cns.isAu() instead of an
            // APN.
            if (cns.hasApn(settings.getStringResource(ResourceIds.StringIds.apnSpMode()))) {
                Logger.debug(TAG, "resolveNetworkProfile: found sp-mode[3] (apn=[" + cns.getApn() + "])");
                return 3;
            }
            else if (cns.hasApn(settings.getStringResource(ResourceIds.StringIds.apnMoperaU()))) {
                Logger.debug(TAG, "resolveNetworkProfile: found mopera-U[4] (apn=[" + cns.getApn() + "])");
                return 4;
            }
            else if (cns.hasApn(settings.getStringResource(ResourceIds.StringIds.apnMvno()))) {
                Logger.debug(TAG, "resolveNetworkProfile: found MVNO/COM[4] (apn=[" + cns.getApn() + "])");
                return 4;
            }
            else if (cns.hasApn(settings.getStringResource(ResourceIds.StringIds.apnSoftBank()))) {
                Logger.debug(TAG, "resolveNetworkProfile: found SoftBank[5] (apn=[" + cns.getApn() + "])");
                return 5;
            }
            else if (cns.isAu()) {
                Logger.debug(TAG, "resolveNetworkProfile: found au[6] (apn=[" + cns.getApn() + "])");
                return 6;
            }
            else if (cns.hasApn(settings.getStringResource(ResourceIds.StringIds.apnEMobile()))) {
                Logger.debug(TAG, "resolveNetworkProfile: found E-MOBILE[7] (apn=[" + cns.getApn() + "])");
                return 7;
            }
        }
        else if (nstat.isWimax()) {
            Logger.debug(TAG, "resolveNetworkProfile: found WiMAX[8]");
            return 8;
        }

        // Also reached by a mobile connection whose APN matches none of the checks, and by a state
        // that is none of Wi-Fi, mobile or isWimax.
        Logger.debug(TAG, "resolveNetworkProfile: use default profile[1]");
        return 1;
    }

    @Override
    public Intent getAutoStartIntent(final Context context) {
        // setClass only replaces the target component, so the action and extras set by the base
        // class are kept; the intent now starts IpphoneService explicitly.
        final Intent intent = super.getAutoStartIntent(context);
        intent.setClass(context, IpphoneService.class);
        return intent;
    }

    @Override
    public Intent getStopIntent(final Context context) {
        final Intent intent = super.getStopIntent(context);
        intent.setClass(context, IpphoneService.class);
        return intent;
    }

    @Override
    public Intent getUserInterfaceIntent(final Context context) {
        final Intent intent = super.getUserInterfaceIntent(context);
        intent.setClass(context, IpphoneService.class);
        return intent;
    }

    @Override
    public void onStateChanged(final NetworkState nstat, final ImsFramework fw) {
        // Both ids start at 0, but every switch branch assigns them, so 0 remains only if the
        // settings lookup itself yields 0.
        int sipProfileId = 0;
        int L7ProfileId = 0;
        final ImsSettingsHandler settings = new ImsSettingsHandler(mContext);

        int profile;
        // When this setting flag is off, the network type is ignored and the default profile 1 is
        // always used.
        if (settings.getBoolean("beagle", 1179650)) {
            profile = resolveNetworkProfile(nstat);
            Logger.debug(TAG, "updateNetworkProfile: prof=[" + profile + "]");
        } else {
            Logger.debug(TAG, "updateNetworkProfile: prof=[1] (disabled)");
            profile = 1;
        }

        // Each profile reads its own pair of consecutive setting keys; for example, profile 3
        // reads keys 1114120 and 1114121, while profile 1 and any unlisted value fall to the
        // default pair.
        switch (profile) {
            // wifi : WLAN
            case 2:
                sipProfileId = settings.getInt("beagle", 1114118);
                L7ProfileId = settings.getInt("beagle", 1114119);
                break;

            // sp-mode
            case 3:
                sipProfileId = settings.getInt("beagle", 1114120);
                L7ProfileId = settings.getInt("beagle", 1114121);
                break;

            // mopera-U / MVNO
            case 4:
                sipProfileId = settings.getInt("beagle", 1114122);
                L7ProfileId = settings.getInt("beagle", 1114123);
                break;

            // SoftBank
            case 5:
                sipProfileId = settings.getInt("beagle", 1114124);
                L7ProfileId = settings.getInt("beagle", 1114125);
                break;

            // au
            case 6:
                sipProfileId = settings.getInt("beagle", 1114126);
                L7ProfileId = settings.getInt("beagle", 1114127);
                break;

            // eMOBILE
            case 7:
                sipProfileId = settings.getInt("beagle", 1114128);
                L7ProfileId = settings.getInt("beagle", 1114129);
                break;

            // WiMAX
            case 8:
                sipProfileId = settings.getInt("beagle", 1114130);
                L7ProfileId = settings.getInt("beagle", 1114131);
                break;

            // default profile
            default:
                sipProfileId = settings.getInt("beagle", 1114116);
                L7ProfileId = settings.getInt("beagle", 1114117);
                break;
        }

        // Values are persisted in settings first and then pushed to the running framework; if the
        // framework rejects them, the persisted values stay and the exception is only logged.
        settings.setInt("framework", 65558, sipProfileId);
        settings.setInt("framework", 65559, L7ProfileId);

        try {
            // Precondition: fw must be non-null, since only FrameworkException is caught here.
            fw.setIntFor("framework", 65558, sipProfileId);
            fw.setIntFor("framework", 65559, L7ProfileId);
        } catch (FrameworkException e) {
            Logger.error(TAG, "illegal config", e);
        }
    }

    @Override
    public ServiceNotice getDefaultConfig() {
        return null;
    }

    /**
     * isReady compares this class's canonical name against running service class names, so
     * changing it changes what counts as running.
     */
    public Class<? extends ImsService> getServiceClass() {
        return IpphoneService.class;
    }


    public Intent createServiceIntent(Context context) {
        // Unlike the overrides, this builds a fresh intent from the contract action instead of
        // starting from a base-class intent.
        final Intent intent = new Intent(IpphoneServiceContract.SERVICE_ACTION);
        intent.setClass(context, IpphoneService.class);
        return intent;
    }

    @Override
    public SessionManager2 createConnector() {
        return new CallBridge(mContext);
    }


    @Override
    public SessionConfig[] getServiceTypes() {
        return null;
    }

    @Override
    public int getMaxRetries() {
        return -1;
    }

    @Override
    public ServiceNotice createSession(Context context, DialogMessage dm) {
        return null;
    }

    @Override
    public ServiceNotice getSessionState() {
        // Same icon, title and text as the non-auto-start branch of getSmsState, and likewise no
        // tap intent.
        return new ServiceNotice(ResourceIds.DrawableIds.getNotificationIcon(),
                mContext.getString(ResourceIds.StringIds.initialTitle()), mContext.getString(ResourceIds.StringIds.initialText()), null);
    }

    @Override
    public int getRetryInterval() {
        return -1;
    }

    @Override
    public String getDisplayName(final ErrorInfo err) {
        String domain = null;
        // Precondition: err must be non-null, because unlike getCallState there is no null check
        // before getType().
        int errId = err.getType();
        int id = 0;

        // Error types with no case here, such as -1 or -3, leave id at 0, and the method returns
        // null.
        switch (errId) {
            case -99:
                id = ResourceIds.StringIds.errorTitle99();
                break;
            case -9:
                id = ResourceIds.StringIds.errorTitle9();
                break;
            case -8:
                id = ResourceIds.StringIds.errorTitle8();
                break;
            case -7:
                id = ResourceIds.StringIds.errorTitle7();
                break;
            case -6:
                id = ResourceIds.StringIds.errorTitle6();
                break;
            case -5:
                id = ResourceIds.StringIds.errorTitle5();
                break;
            case -4:
                id = ResourceIds.StringIds.errorTitle4();
                break;
            case -2:
                id = ResourceIds.StringIds.errorTitle2();
                break;
            default:
                break;
        }

        if (id != 0) {
            domain = mContext.getString(id);
            if (domain != null) {
                // The label is prefixed, so type -5 yields "SIP-IF/Core: " followed by the
                // errorTitle5 text.
                domain = "SIP-IF/Core: " + domain;
            }
        }

        return domain;
    }

    @Override
    public ServiceNotice getCallState(final ErrorInfo err) {
        // With no error information there is nothing to show, so no notice is built.
        if (err == null) {
            return null;
        }

        int errId = err.getType();
        SipResponse res = err.getResource();
        // A missing SIP response gives status -1, which skips both the 401 and the server-error
        // branches below.
        int status = res != null ? res.getStatusCode() : -1;

        String title = null;
        String text = null;
        int titleId = 0;
        int id = 0;

        // Only these five error types have their own title and text; every other type falls back
        // on the SIP status checks below.
        switch (errId) {
            case -99:
                titleId = ResourceIds.StringIds.errorTitle99();
                id = ResourceIds.StringIds.errorText99();
                break;
            case -4:
                titleId = ResourceIds.StringIds.errorTitle4();
                id = ResourceIds.StringIds.errorText4();
                break;
            case -2:
                titleId = ResourceIds.StringIds.errorTitle2();
                id = ResourceIds.StringIds.errorText2();
                break;
            case -8:
                titleId = ResourceIds.StringIds.errorTitle8();
                id = ResourceIds.StringIds.errorText8();
                break;
            case -7:
                titleId = ResourceIds.StringIds.errorTitle7();
                id = ResourceIds.StringIds.errorText7();
                break;
            default:
                break;
        }

        // The explicit error type takes priority over the status, and 401 is checked before any
        // other positive status. For example, type -3 with status 401 gives the auth-failed texts,
        // type -3 with 503 gives the server-error texts, and type -3 with no response gives the
        // unknown-error texts.
        if (id != 0) {
            title = mContext.getString(titleId);
            text = mContext.getString(id);
        }
        else if (status == 401) {
            // 認証失敗
            title = MessageFormat.format(mContext.getString(ResourceIds.StringIds.authFailedTitle()), status);
            text = MessageFormat.format(mContext.getString(ResourceIds.StringIds.authFailedText()), status);
        }
        else if (status > 0) {
            title = MessageFormat.format(mContext.getString(ResourceIds.StringIds.serverErrorTitle()), status);
            text = MessageFormat.format(mContext.getString(ResourceIds.StringIds.serverErrorText()), status);
        }
        else {
            // The code is turned into a String first, so MessageFormat inserts it as-is instead of
            // with locale grouping; 1234 stays "1234" rather than "1,234".
            title = MessageFormat.format(mContext.getString(ResourceIds.StringIds.unknownErrorTitle()), "" + err.getCode());
            text = MessageFormat.format(mContext.getString(ResourceIds.StringIds.unknownErrorText()), "" + err.getCode());
        }
        // Tapping the error notice opens the launcher activity built by getDefaultIntent.
        final Intent intent = getDefaultIntent();
        return new ServiceNotice(ResourceIds.DrawableIds.getErrorIcon(), title, text, intent);
    }

    @Override
    public ServiceNotice getSmsState() {
        // When auto-start applies, the default icon, texts and launcher intent from
        // ResourceRegistry are shown; otherwise the initial title and text are shown with no tap
        // intent.
        if (isAutoStart() == true) {
            Logger.debug(TAG, "getInitialNotification: show default notification");
            return new ServiceNotice(ResourceRegistry.DrawableIds.getDefaultIcon(),
                    mContext.getText(ResourceRegistry.StringIds.getDefaultTitle()), mContext.getText(ResourceRegistry.StringIds.getDefaultText()), getDefaultIntent());
        }
        else {
            Logger.debug(TAG, "getInitialNotification: show notification. tick=["
                    + mContext.getString(ResourceIds.StringIds.initialTitle()) + "], text=["
                    + mContext.getString(ResourceIds.StringIds.initialText()) + "]");
            return new ServiceNotice(ResourceIds.DrawableIds.getNotificationIcon(),
                    mContext.getString(ResourceIds.StringIds.initialTitle()), mContext.getString(ResourceIds.StringIds.initialText()), null);
        }
    }


    @Override
    public Intent getDefaultIntent() {
        // Explicit launcher intent aimed at ConfirmPermissionActivity and built from the
        // application context. FLAG_ACTIVITY_NEW_TASK is required whenever it is started from a
        // non-activity context such as a service or notification.
        Intent intent = new Intent(Intent.ACTION_MAIN, null,
                mContext.getApplicationContext(), ConfirmPermissionActivity.class);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        return intent;
    }

    @Override
    public int getPriority() {
        return -1;
    }

    @Override
    public int getExtraFlags() {
        return -1;
    }

    @Override
    public Class<? extends BroadcastReceiver> getReceiverClass() {
        return RegisterConnectionReceiver.class;
    }

    @Override
    public boolean isMultiInstance() {
        return false;
    }

    @Override
    public boolean handleCommand(final int commandId, final ImsSettingsItem item, final ImsFramework framework) {
        // Precondition: item must be non-null, since it is dereferenced before any check.
        String enId = item.getEnablerId();
        String kn = item.getKeyName();

        // Only items belonging to the ImsConstants.LABEL enabler are examined; items for any other
        // enabler always return false.
        if (ImsConstants.LABEL.equals(enId)) {

            // Only the two restart keys can require a restart, and only when the new value differs
            // from the framework's current one. TextUtils.equals treats two nulls as equal, so
            // null to null is no change. Other keys under this enabler are logged as a warning and
            // return false.
            if (PrefKeys.RESTART_KEY_A == commandId ||
                    PrefKeys.RESTART_KEY_B == commandId) {
                String oldValue = framework.getStringFor(ImsConstants.LABEL, commandId);
                String newValue = item.getStringValue();

                if (TextUtils.equals(oldValue, newValue) == false) {
                    Logger.debug(TAG, "isRestartRequired: enablerId=[" + enId + "], keyName=["
                        + kn + "] is updated. ["+ oldValue + "]->[" + newValue + "]");
                    return true;
                }
            }
            else {
                Logger.warn(TAG, "isRestartRequired: unsupported restart item. enablerId=["
                    + enId + "], keyName=[" + kn + "]");
            }
        }
        return false;
    }


    @Override
    public boolean isAutoStart() {
        // With the USE_OSS preference off, auto-start is allowed without looking at the contract.
        if (ComUtil.getBooleanSettingForCall(mContext, PrefKeys.USE_OSS) == false) {
            Logger.debug(TAG, "isServiceEnabled: useOss=[false]");
            return true;
        }

        IpphoneServiceContract.ContractState cstat = OssUtil.getContractState(mContext);
        // With USE_OSS on, only the CONTRACTED state allows auto-start; every other state returns
        // false without logging.
        if (cstat != IpphoneServiceContract.ContractState.CONTRACTED) {
            return false;
        }

        Logger.debug(TAG, "isServiceEnabled: cstat=[" + cstat.name() + "]");
        return true;
    }


    @Override
    public boolean isReady(Context context) {
        // Integer.MAX_VALUE places no limit on the list size. On newer platform versions
        // getRunningServices reports only the caller's own services, which the package filter
        // below already expects.
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceList
            = manager.getRunningServices(Integer.MAX_VALUE);

        String pkgName = context.getApplicationInfo().packageName;

        for (ActivityManager.RunningServiceInfo service : serviceList) {
            // Services from other packages are skipped. The package's own services are logged, and
            // the method returns true on the first one whose class name equals getServiceClass()'s
            // canonical name.
            if (pkgName.equals(service.service.getPackageName())) {

                Logger.info(TAG, "isServiceRunning name: " + service.service.getClassName());

                if (getServiceClass().getCanonicalName().equals(service.service.getClassName())) {
                    return true;
                }

            }
        }

        return false;
    }



    @Override
    public void onBoot(final Context context) {
        // Boot does not start the service directly; it enqueues work on FCMPushCallService,
        // passing the APPLICATION_UPDATE event name as the timing value.
        FCMPushCallService.enqueueTiming(context, SystemEvent.APPLICATION_UPDATE.name());
    }

    /**
     * Beagle用のIntentを生成する
     */
    @Override
    public Intent getBeagleIntent(Context context) {
        Intent intent = super.getBeagleIntent(context);
        intent.setClass(context, IpphoneService.class);
        return intent;
    }

    /**
     * QuickDown用のIntentを生成する
     */
    @Override
    public Intent getQuickDownIntent(Context context) {
        Intent intent = super.getQuickDownIntent(context);
        intent.setClass(context, IpphoneService.class);
        return intent;
    }

    /**
     * QuickStart用のIntentを生成する
     */
    @Override
    public Intent getQuickStartIntent(Context context) {
        Intent intent = super.getQuickStartIntent(context);
        intent.setClass(context, IpphoneService.class);
        return intent;
    }

    /**
     * Restart用のIntentを生成する
     */
    @Override
    public Intent getRestartIntent(Context context) {
        Intent intent = super.getRestartIntent(context);
        intent.setClass(context, IpphoneService.class);
        return intent;
    }

    /**
     * Shutdown用のIntentを生成する
     */
    @Override
    public Intent getShutdownIntent(Context context) {
        Intent intent = super.getShutdownIntent(context);
        intent.setClass(context, IpphoneService.class);
        return intent;
    }

    /**
     * Start用のIntentを生成する
     */
    @Override
    public Intent getStartIntent(Context context) {
        Intent intent = super.getStartIntent(context);
        intent.setClass(context, IpphoneService.class);
        // The start intent is the only one here that adds the cause extra "user"; the auto-start
        // and boot-only start intents leave it out.
        intent.putExtra("cause", "user");
        return intent;
    }

    /**
     * BootStart用のIntentを生成する.
     */
    @Override
    public Intent getBootOnlyStartIntent(Context context) {
        Intent intent = super.getBootOnlyStartIntent(context);
        intent.setClass(context, IpphoneService.class);
        return intent;
    }


}
