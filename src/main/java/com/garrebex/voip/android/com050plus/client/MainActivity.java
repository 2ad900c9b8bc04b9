/*
 * Serves as the launcher screen on top of a shared base main activity. Each first resume reads
 * stored contract, carrier, version and push-consent state to decide whether to stay on the tabbed
 * dialer or forward to a welcome, carrier-selection, password, initial-setting or push-consent
 * screen. isExStarting marks that first resume after onCreate or an ACTION_MAIN onNewIntent, so
 * the version check, AGC setup and routing in onResume run once per such start, and later resumes
 * take a lighter path. Menus go first to the resumed fragment. The last tab is kept in the "sp01"
 * preferences, and dial or call-log intents reach the tabs through SpitzApplication slots 5 and 6.
 */
package com.garrebex.voip.android.com050plus.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;

import com.garrebex.voip.android.client.push.call.PushCallUtils;
import com.garrebex.voip.android.com050plus.R;
import com.garrebex.voip.android.com050plus.client.push.PushActivity;
import com.garrebex.voip.android.com050plus.service.FCMPushCallService;
import com.garrebex.voip.android.com050plus.setting.InitialSettingIPPhoneActivity;
import com.garrebex.voip.android.com050plus.setting.Pw3Activity;
import com.garrebex.voip.android.com050plus.setting.Pw5Activity;
import com.garrebex.voip.android.com050plus.setting.SelectCarrierActivity;
import com.garrebex.voip.android.com050plus.setting.SettingIndexActivity;
import com.garrebex.voip.android.com050plus.setting.VerifyCustomerInformationActivity;
import com.garrebex.voip.android.com050plus.setting.WelcomeActivity;
import com.garrebex.voip.android.net.NetworkManager;
import com.altaria.android.ims.call.BaseComApplication;
import com.altaria.android.ims.call.ResourceIds;
import com.altaria.android.ims.call.SpitzApplication;
import com.altaria.android.ims.call.admin.Com9901CActivity;
import com.altaria.android.ims.call.admin.Com9902Activity;
import com.altaria.android.ims.call.setting.PushCallActivity;

import app.device.DeviceEnvironment;
import app.device.ObjectCache;
import app.util.DeviceProfile;
import app.util.DialogHelper;
import app.util.Logger;
import util.NetworkState;
import app.util.SecureSettingsUtils;

import account.AccountResolver;
import app.call.SettingStore;
import app.call.SipUriParser;
import app.contacts.ui.ImsActions;
import carrier.AppPermissions;
import carrier.CarrierType;
import app.article.ContractEvent;
import app.dialer.BaseDialerFragment;
import app.events.SystemEvent;
import oss.OssUtil;
import app.outgoingcall.OutgoingCallUtils;
import app.prefs.AppSettings;
import app.push2.PushHelper;
import app.call.resolver.CallServiceResolver;
import app.jaltatix.ConfigKeys.ServiceCode;
import app.voip.bridge.ImsServiceLauncher;
import voip.settings.VoipSettings;
import app.ui.DialerFragment;

import java.util.ArrayList;
import java.util.List;

public class MainActivity
    extends com.garrebex.voip.android.client.MainActivity
    implements AppPermissions {

    /**
     * Action that onNewIntent handles by finishing this activity and starting it again in a new
     * task one second later.
     */
    public static final String REBOOT_ACTION = DeviceEnvironment.ACTION_PREFIX + "REBOOT";

    private static final String TAG = "MainActivity";

    private static final String ARG_PUSH_CALL_STARTED = "restore_push_call_activity_started";

    /**
     * Static, so it is shared by every instance. It is set true at the start of onCreate and
     * cleared only in finish.
     */
    protected static boolean isRunning = false;

    /**
     * Current version code, assigned on the first resume. onResumeUncontracted compares the stored
     * previous version against it, so it stays zero until that first resume has run.
     */
    private int appVersionCode;

    /**
     * A uri passed from other app or browser.
     */
    private Uri launchUri = null;

    /**
     * An access point to platform specific controllers/models
     */
    private CallServiceResolver spitzController = null;

    /**
     * Guards startPushCallForFirstBoot so PushCallActivity is started once per activity instance.
     * It is written to the saved-instance bundle and restored in onCreate, so recreation does not
     * show the screen again.
     */
    private boolean pushCallStarted = false;

    /**
     * This flag specifies it's the process just started or not.
     */
    private boolean isExStarting;

    /**
     * Launcher for PushActivity when the welcome screen must follow it. Whatever result comes
     * back, onLauncherResult with code 0 opens WelcomeActivity. It is registered during field
     * initialization because the Activity Result API needs registration before the activity is
     * started.
     */
    private ActivityResultLauncher<Intent> welcomeResultLauncher =
        registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {

                @Override
                public void onActivityResult(ActivityResult result) {
                    onLauncherResult(0, result.getResultCode(), result.getData());
                }
            });

    /**
     * Same pattern as welcomeResultLauncher, but code 1 makes onLauncherResult open the carrier
     * selection screen after PushActivity returns.
     */
    private ActivityResultLauncher<Intent> carrierResultLauncher =
        registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {

                @Override
                public void onActivityResult(ActivityResult result) {
                    onLauncherResult(1, result.getResultCode(), result.getData());
                }
            });

    @Override
    public void finish() {
        // The static flag is cleared before the base finish runs.
        isRunning = false;
        super.finish();
    }

    @Override
    protected void initServices() {
        Logger.debug(TAG, "initService");

        // Slot 1 of the ObjectCache is cast to ImsServiceLauncher. The service is started only
        // when isReady reports it is not running.
        ImsServiceLauncher c = (ImsServiceLauncher)ObjectCache.get(1);
        if(!c.isReady(this)) {
            Logger.debug(TAG, "IMS service is stopped. start service.");
            Intent intent = c.getStartIntent(this);
            if(intent != null) {
                // The "cause" extra is added only when push calls are enabled; otherwise the
                // intent goes out exactly as getStartIntent built it.
                if(PushCallUtils.isPushCallEnabled(this)) {
                    intent.putExtra("cause", "boot_only");
                }
                // A null start intent skips this, so nothing is started.
                c.startForegroundServiceCompat(this, intent);
            }
        }
    }

    @Override
    protected void onMenuSelected() {
        // The destination class comes from the resolver taken from SpitzApplication slot 2 in
        // onCreate, so this must not run before onCreate.
        startActivity(
            new Intent(
                this,
                spitzController.getReceiverClass()));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The resumed fragment adds its items before the activity's own. The cast requires that
        // fragment to implement MenuProvider.
        Fragment current = getResumedFragment();
        if(current != null) {
            ((MenuProvider)current).onCreateMenu(menu, getMenuInflater());
        }

        // resolveDefval turns the stored resource into the value NetworkState.of parses. Only
        // admin mode gets the extra item.
        String appMode = resolveDefval(R.string.defval_app_mode);
        if(NetworkState.of(appMode).isAdminMode()) {
            // Item id 100 is matched in onOptionsItemSelected and opens Com9901CActivity.
            menu.add(0, 100, 0, R.string.com9901_label).setIcon(android.R.drawable.ic_menu_manage);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Fragment current = getResumedFragment();
        if(current != null) {
            ((MenuProvider)current).onPrepareMenu(menu);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consume = false;

        // The resumed fragment gets the first chance at the item. If it consumes it, the
        // activity's own handling is skipped.
        Fragment current = getResumedFragment();
        if(current != null) {
            consume = ((MenuProvider)current).onMenuItemSelected(item);
        }
        if(consume) {
            return true;
        }

        Intent i = null;
        // Id 12 opens the settings index and id 100, present only in admin mode, opens the admin
        // screen. Any other id falls through to the base class.
        switch(item.getItemId()) {
            case 12:
                i = new Intent(MainActivity.this, SettingIndexActivity.class);
                break;

            case 100:
                i = new Intent(this, Com9901CActivity.class);
                break;
        }

        if(i != null) {
            startActivity(i);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onTabChanged(String tabId) {
        // The base class handles the tab change first, then the Dialer fragment, if attached, is
        // told as well.
        super.onTabChanged(tabId);
        //Delegate to dialer
        DialerFragment dialer = (DialerFragment)
            getSupportFragmentManager().findFragmentByTag("Dialer");
        if(dialer != null) {
            dialer.onTabChanged(tabId);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        isRunning = true;

        Logger.debug(TAG, "onCreate");
        // launchUri and spitzController are set before super.onCreate, so they are available to
        // any overridden hook the base class runs during its onCreate.
        launchUri = getIntent().getData();

        spitzController = (CallServiceResolver)SpitzApplication.getObject(2);

        super.onCreate(savedInstanceState);

        DialerFragment dialer = (DialerFragment)
            getSupportFragmentManager().findFragmentByTag("Dialer");
        // The launch URI is passed on only when a fragment tagged "Dialer" is already attached at
        // this point.
        if(dialer != null) {
            DialerFragment.setLogUri(launchUri);
        }

        //Caution: #onCreate() and #onResume() should have same flow
        //but some values need to set explicitly and the flag is necessary.
        //This flag should be turned off within #onResume ONLY ONCE.
        isExStarting = true;

        // Queues the ON_BOOT timing for the push-call service on every activity creation.
        FCMPushCallService.enqueueTiming(this, SystemEvent.ON_BOOT.name());

        // Mirrors the current push-enabled state and the contract state name into AppSettings each
        // time the activity is created.
        AppSettings.setPushNotifyEnabled(this, PushHelper.isPushEnabled(this));
        AppSettings.setContractState(this, OssUtil.getContractStateName(this));

        // Only a recreated activity restores the flag; a fresh start keeps false.
        if (savedInstanceState != null) {
            pushCallStarted = savedInstanceState.getBoolean(ARG_PUSH_CALL_STARTED);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keeps the push-call guard across recreation so the consent screen is not started twice.
        outState.putBoolean(ARG_PUSH_CALL_STARTED, pushCallStarted);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        Logger.debug(TAG, "onResume");
        // The unhook check runs only on API level 29 and above.
        if (Build.VERSION.SDK_INT >= 29) {
            handleForceUnhook();
        }

        // Read before super.onResume, so the routing below uses the screen id as it stood before
        // the base resume ran.
        ServiceCode startingScreen = OssUtil.getScreenId(this);
        //check if event handled
        Intent intent = getIntent();
        String action = intent.getAction();

        // A call-log intent that launched the activity is cloned into slot 6 and the Calllog tab
        // selected, the same handling onNewIntent gives it.
        if(ImsActions.ACTION_IMS_LOG.equals(action)) {
            //different array may be set to model
            SpitzApplication.setObject(
                6,
                intent.clone());
            selectTab("Calllog");
        }

        //ReadPhoneState permission will be checked under shouldCheckReadPhoneState()
        super.onResume();


        // consumeExStarting returns true only on the first resume after onCreate or an ACTION_MAIN
        // onNewIntent, and clears the flag. The else branch therefore runs once per start, and
        // every other resume takes this branch.
        if (!consumeExStarting()) {
            // The auto-network dialog (id 2) is shown again only while the resource flag is set,
            // the contract is active and the network settings are not yet marked ready.
            if (VoipSettings.isResourceFlagOrDefault(this) &&
                OssUtil.isContractedState(this) &&
                !VoipSettings.isSettingsReady(this)) {

                DialogHelper.showDialog(this, 2, null);
            }

            //if startPushCallActivityForFirstBoot was not invoked on onCreate, start it now
            if (!pushCallStarted && !PushCallUtils.isConfirmDone(this)) {
                // Push-call consent is offered once an account is ready, and only if setup was not
                // skipped or the user is contracted anyway.
                if (AccountResolver.isAccountReady(this) && (!OssUtil.isSetupSkipped(this) || OssUtil.isContractedState(this))) {
                    Logger.info(TAG, "startPushCallActivityForFirstBoot: isExStarting == false");
                    startPushCallForFirstBoot();
                }
            }
        }
        else {
            //check if DB upgrade on OTA version upgrade
            int prevVersion = getLastApVersionCode();
            // A previous value of -1 means no version was ever stored.
            int curVersion = DeviceProfile.getVersionCode(this);
            // The current version is stored at once, so the next first resume sees it as the
            // previous version.
            setLastApVersionCode(curVersion);
            appVersionCode = curVersion;

            // Read before the flag may be set below, so both routing methods receive the value
            // from before this resume.
            boolean isPushConfirmDone = PushHelper.isPushConfirmDone(this);

            boolean isAgcInstallDone = isAgcConfirmDone();

            Logger.notice(TAG, "Check AP version code. prev=[" + prevVersion + "],cur=[" +
                    curVersion + "],isPushConfirmDone=[" + isPushConfirmDone + "],isAgcInstalled[" +
                    isAgcInstallDone + "]");

            //Mark push confirm as done when push is supported but not confirmed yet.
            if(PushHelper.isPushSupported(this) && !isPushConfirmDone) {
                // Example: push is supported and not yet confirmed. false is still passed on, so a
                // push screen can appear on this start, while the stored true keeps later starts
                // from seeing it as pending.
                PushHelper.setPushConfirmDone(this, true);
            }

            if (!isAgcInstallDone) {
                // configureAgc marks itself done, so this runs at most once per install data.
                configureAgc();
            }

            // Contracted and uncontracted users follow different first-start routes.
            if(OssUtil.isContractedState(this)) {
                onResumeContracted(prevVersion, isPushConfirmDone, startingScreen);
            }
            else {
                onResumeUncontracted(prevVersion, isPushConfirmDone, startingScreen);
            }
        }
    }

    private void configureAgc () {
        // The done flag is committed before the settings are written.
        setAgcConfirmDone(true);

        SettingStore settingStore = new SettingStore(this, "spitz.call", 2);

        // Compares the stored and sent values of setting 65583. When they differ, 0 is written to
        // 1114129; when they are equal, 1 is written.
        int storeValue = settingStore.getIntSetting(65583);
        int sendValue = settingStore.getIntValue(65583);

        if(storeValue != sendValue) {
            //UseAGCSetting
            settingStore.setSettingInt(1114129, 0);
        }
        else {
            //SendAGCSetting
            settingStore.setSettingInt(1114129, 1);
        }

        Logger.debug(TAG, "AGCSetting sendval = " + sendValue + " useagc = " + (storeValue == sendValue));
    }

    private void handleForceUnhook() {

        // The delayed flag is cleared before the hook mode is reset, so each time the flag is set
        // leads to only one reset.
        if (OutgoingCallUtils.getPrefBoolean(this, "force_call_unhook_delayed", false)) {
            OutgoingCallUtils.setPrefBoolean(this, "force_call_unhook_delayed", false, false);

            // Resets the call hook mode to the default string resource.
            OutgoingCallUtils.setCallHookMode(this, getString(ResourceIds.StringIds.callHookModeDefault()));
        }
    }

    private Dialog buildInsuffSettingsDialog() {
        // Dialog id 1. Its single button opens Com9902Activity.
        return new AlertDialog.Builder(this)
            .setTitle(R.string.sp01_insuff_settings_title)
            .setMessage(R.string.sp01_insuff_settings_msg)
            .setNeutralButton(
                R.string.sp01_insuff_settings_button,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(MainActivity.this, Com9902Activity.class);
                        startActivity(intent);
                    }
                })
            .create();
    }

    private Intent createNavigationIntent (Class<? extends Activity> destination) {

        Intent intent = new Intent(this, destination);

        // Classes are compared by name. Only the three destinations checked here get extras; any
        // other class gets a bare intent.
        if (VerifyCustomerInformationActivity.class.getName().equals(destination.getName())) {

            intent.putExtra("param_trigger", 3);
        }
        else if (Pw3Activity.class.getName().equals(destination.getName())) {
            //Tells the password screen which screen to open next
            int next = -1;
            // Example: a next screen of COM0209 gives 3, COM0215 gives 2, and any other value
            // gives 1.
            switch (OssUtil.getScreenAfterPw3(this)) {
                case COM0209:
                    next = 3;
                    break;

                case COM0215:
                    next = 2;
                    break;

                default:
                    next = 1;
                    break;
            }

            intent.putExtra("param_next_activity", next);
        }
        else if (Pw5Activity.class.getName().equals(destination.getName())) {

            int next = -1;
            // The position of the default label does not matter in Java: COM0209 still gives 3,
            // and every other value gives 2.
            switch (OssUtil.getScreenAfterPw5(this)) {
                default:
                    next = 2;
                    break;

                case COM0209:
                    next = 3;
                    break;
            }

            intent.putExtra("param_next_activity", next);
        }

        return intent;

    }

    private String resolveDefval(int res) {
        // The resource string is kept in its stored form; NetworkState.of receives its plain
        // value.
        return SecureSettingsUtils.decrypt(getString(res));
    }

    private int getLastApVersionCode() {
        // Reads from the "otoku" preferences and returns -1 when no version code has been written
        // yet.
        SharedPreferences shp = getSharedPreferences("otoku", Context.MODE_PRIVATE);
        return shp.getInt("last_ap_version_code", -1);
    }

    private void initCarrierPlan() {

        // Keeps the stored plan when it equals the first element of any entry listed for the
        // stored carrier. Otherwise the plan is replaced with the first entry's id.
        String storedCarrierId = OssUtil.getCarrier(this);
        String storedPlanId = OssUtil.getPlan(this);

        ArrayList<String[]> carrierPlanList = spitzController.queryContacts(this, storedCarrierId);
        // An empty or null list leaves the stored plan unchanged.
        if (carrierPlanList == null || carrierPlanList.isEmpty()) {
            return;
        }

        boolean found = false;
        for (int i=0; i<carrierPlanList.size(); i++) {
            String[] plan = carrierPlanList.get(i);
            // Null or zero-length entries are skipped during matching.
            if (plan == null || plan.length <= 0) {
                continue;
            }

            if (storedPlanId.equals(plan[0])) {
                found = true;
                break;
            }
        }

        if (!found) {
            //初期化処理
            Logger.debug(TAG, "initCSCarrierPlanForTaxChange201910");

            // Example: entries [["A"],["B"]] and stored plan "C" update the plan to "A". If the
            // first entry is null or empty, nothing is updated even though no match was found.
            String[] plan = carrierPlanList.get(0);
            if (plan != null && plan.length > 0) {
                //Update database.
                OssUtil.updatePlan(this, plan[0]);
            }
        }

    }

    private boolean isAgcConfirmDone() {
        // Defaults to false, so AGC is configured on the first resume after the "agc" preferences
        // are created.
        SharedPreferences spf = getSharedPreferences("agc", Context.MODE_PRIVATE);
        return spf.getBoolean("is_agc_confirm_done", false);
    }

    /**
     * @return true if {@link #isExStarting} was true
     */
    private boolean consumeExStarting() {
        // Reads the flag and clears it in one step, so only the first caller after it is set gets
        // true.
        boolean tmp = isExStarting;
        isExStarting = false;
        return tmp;
    }

    private void onLauncherResult(int requestCode, int result, Intent data) {
        // The result code and data are only logged; routing depends on the request code alone.
        Logger.debug(TAG, "onActivityResult. requestCode=[" + requestCode + "], resultCode=[" + result + "]");
        switch (requestCode) {
            /**
             * @see WelcomeActivity
             */
            case 0:
                // Reached after PushActivity returns, so the welcome screen follows the push
                // notice.
                startActivity(new Intent(this, WelcomeActivity.class));
                break;

            /**
             * @see SelectCarrierActivity
             */
            case 1:
                // Reached after PushActivity returns in the contracted first-launch path.
                openSelectCarrier();
                break;
        }
    }

    private void setAgcConfirmDone(Boolean flag){
        SharedPreferences spf = getSharedPreferences("agc", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = spf.edit();
        editor.putBoolean("is_agc_confirm_done", flag);
        // commit writes synchronously, so the flag is stored before configureAgc writes the AGC
        // settings.
        editor.commit();
    }

    private void setLastApVersionCode(int versionCode) {
        SharedPreferences shp = getSharedPreferences("otoku", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shp.edit();
        editor.putInt("last_ap_version_code", versionCode);
        // Written synchronously, so a restart right after sees the new value.
        editor.commit();
    }

    protected void onResumeUncontracted(int prevVersion, boolean isPushConfirmDone, ServiceCode startingScreen) {
        // On the first recorded launch the stored value1 is reset before the carrier plan is
        // checked.
        if (prevVersion == -1) {
            OssUtil.resetValue1(this);
        }

        initCarrierPlan();

        // Turns the stored starting screen into the screen to show now, then into an Activity
        // class.
        ServiceCode screenId = OssUtil.getScreenIdWhenStarting(this, startingScreen);
        Logger.debug(TAG, "onResume: getScreenIdWhenStarting returned [" + screenId + "]");
        Class destination = OssUtil.getActivityClassForScreen(screenId);
        // A null class, or this activity itself, means stay on the tabs and continue below.
        if (destination != null && destination != MainActivity.class) {
            if (destination == WelcomeActivity.class) {

                // For the welcome screen a launch URI decides the route. Scheme "initset" opens
                // initial settings and "welcome" continues. Any other scheme, including none,
                // returns without navigating.
                if (launchUri != null) {
                    String scheme = launchUri.getScheme();
                    if (scheme != null && scheme.equals("initset")) {
                        openInitialSettings();
                        return;
                    }
                    else if (!"welcome".equals(scheme)) {
                        return;
                    }
                }

                // The push notice comes before the welcome screen. Its launcher reopens
                // WelcomeActivity when it returns.
                if(PushHelper.isPushSupported(this) && !isPushConfirmDone){
                    launchPushActivity(ContractEvent.FIRST_BOOT, 0/*WelcomeActivity*/);
                    return;
                }
            }
            startActivity(createNavigationIntent(destination));
            return;
        }

        //initset support
        if (launchUri != null && launchUri.getScheme() != null &&
            launchUri.getScheme().equals("initset")) {
            openInitialSettings();
            return;
        }

        // An upgrade from version 130 or later marks push-call consent done without showing it.
        // Example: previous 130 and current 140 mark it done; previous 129 or -1 do not.
        if (130 <= prevVersion && prevVersion < appVersionCode) {
            PushCallUtils.setConfirmDone(this, true);
        }
        // Consent is shown only with a ready account and setup not skipped.
        if (!PushCallUtils.isConfirmDone(this)) {
            if (AccountResolver.isAccountReady(this)) {
                if (!OssUtil.isSetupSkipped(this)) {
                    Logger.info(TAG, "startPushCallActivityForFirstBoot: onResumeUncontracted");
                    startPushCallForFirstBoot();
                }
            }
        }
    }

    protected void onResumeContracted(int prevVersion, boolean isPushConfirmDone, ServiceCode startingScreen) {
        CarrierType carrierType = OssUtil.getOssPlan(this);
        // The full contracted flow runs when the plan type is NONE or OTHER, or when any version
        // was stored before. Only a first launch (-1) with another carrier type goes to the push
        // and carrier-selection branch.
        if (carrierType == CarrierType.NONE || carrierType == CarrierType.OTHER ||
            prevVersion != -1) {

            // Fills the carrier and plan only when no carrier is stored yet, then checks the plan
            // against the carrier's list.
            updateOtokuDb(carrierType);
            initCarrierPlan();
            //If push confirm not done yet, just display push notice then quit
            if(PushHelper.isPushSupported(this) && !isPushConfirmDone){
                // Without a result launcher nothing follows the push notice on this resume.
                startPushActivity(ContractEvent.FIRST_BOOT);
                return;
            }
            //Ask for the network setting when it is not ready yet
            if (VoipSettings.isResourceFlagOrDefault(this) &&
                !VoipSettings.isSettingsReady(this)) {
                // Dialog id 2 lets the user choose automatic network mode.
                DialogHelper.showDialog(this, 2, null);
            }

            //initset support
            if (launchUri != null && launchUri.getScheme() != null &&
                launchUri.getScheme().equals("initset")) {
                openInitialSettings();
                return;
            }

            // Push-call consent takes priority, and returning here skips navigation on this
            // resume.
            if (!PushCallUtils.isConfirmDone(this)) {
                Logger.info(TAG, "startPushCallActivityForFirstBoot: onResumeContracted");
                startPushCallForFirstBoot();
                return;
            }

            ServiceCode screenId = OssUtil.getScreenIdWhenStarting(this, startingScreen);
            Logger.debug(TAG, "onResume: getScreenIdWhenStarting(Contracted) returned [" + screenId + "]");
            Class destination = OssUtil.getActivityClassForScreen(screenId);
            if (destination != null && destination != MainActivity.class) {
                startActivity(createNavigationIntent(destination));
            }
        }
        else {
            if (PushHelper.isPushSupported(this)) {
                // With push supported, the notice is shown first and its launcher opens carrier
                // selection afterwards; otherwise carrier selection opens directly.
                launchPushActivity(ContractEvent.FIRST_BOOT, 1/*SelectCarrierActivity*/);
            }
            else {
                openSelectCarrier();
            }
        }
    }

    private void openInitialSettings() {
        // Callers check launchUri and its scheme first. With several info parameters the last is
        // used: "?info=a&info=b" passes "b".
        List<String> info = launchUri.getQueryParameters("info");

        Intent intent = createNavigationIntent(InitialSettingIPPhoneActivity.class);
        if (info != null && info.size() != 0) {
            intent.putExtra("param_useinfo", info.get(info.size() - 1));
        }

        startActivity(intent);
    }

    private void updateOtokuDb(CarrierType carrierType) {
        String stored = OssUtil.getCarrier(this);
        // Returns when a carrier is already stored, so an existing choice is never overwritten.
        if(stored != null && stored.length() != 0) {
            return;
        }
        Logger.debug(TAG, "updateOtokuDB");

        String carrier = null;
        // The three named carrier types map to CSCarrier0, CSCarrier1 and CSCarrier2, OTHER keeps
        // its own name, and any other type leaves carrier null.
        switch (carrierType) {
            case NTT_DOCOMO:
                carrier = "CSCarrier0";
                break;
            case AU:
                carrier = "CSCarrier1";
                break;
            case SOFTBANK:
                carrier = "CSCarrier2";
                break;
            case OTHER:
                carrier = CarrierType.OTHER.name();
                break;
        }

        String plan = null;
        if(carrier != null && !carrier.equals(CarrierType.OTHER.name())) {
            // The plan depends on both the getIntT1 value and the carrier. Example: value 2 with
            // CSCarrier2 gives CSPlan1, while value 3 with CSCarrier2 leaves plan null.
            switch (OssUtil.getIntT1(this)) {
                case 1:
                    if (carrier.equals("CSCarrier0") || carrier.equals("CSCarrier1")) {
                        plan = "CSPlan1";
                    } else if (carrier.equals("CSCarrier2")) {
                        plan = "CSPlan0";
                    }
                    break;
                case 2:
                    if (carrier.equals("CSCarrier0") || carrier.equals("CSCarrier1")) {
                        plan = "CSPlan2";
                    } else if (carrier.equals("CSCarrier2")) {
                        plan = "CSPlan1";
                    }
                    break;
                case 3:
                    if (carrier.equals("CSCarrier0")) {
                        plan = "CSPlan3";
                    } else if (carrier.equals("CSCarrier1")) {
                        plan = "CSPlan0";
                    }
                    break;
                case 4:
                    if (carrier.equals("CSCarrier0")) {
                        plan = "CSPlan4";
                    } else if (carrier.equals("CSCarrier1")) {
                        plan = "CSPlan3";
                    }
                    break;
                case 5:
                    if (carrier.equals("CSCarrier0")) {
                        plan = "CSPlan5";
                    } else if (carrier.equals("CSCarrier1")) {
                        plan = "CSPlan4";
                    }
                    break;
                case 6:
                    if (carrier.equals("CSCarrier0")) {
                        plan = "CSPlan0";
                    } else if (carrier.equals("CSCarrier1")) {
                        plan = "CSPlan5";
                    }
                    break;
            }
        }

        // OTHER stores only the carrier; no plan is written.
        if(CarrierType.OTHER.name().equals(carrier)) {

            OssUtil.updateCarrier(this, carrier);

            Logger.debug(TAG, "updateOtokuDB:carrierId = " + carrier);
        }
        else if (carrier != null && plan != null) {

            // The carrier and plan are written together only when both were resolved.
            OssUtil.updateCarrier(this, carrier);

            OssUtil.updatePlan(this, plan);

            Logger.debug(TAG, "updateOtokuDB:carrierId = " + carrier + ", planId = " + plan);
        }
        else {
            // No carrier, or a carrier without a matching plan, is stored as NONE. Example:
            // CSCarrier2 with value 3 ends as NONE.
            carrier = CarrierType.NONE.name();
            OssUtil.updateCarrier(this, carrier);
            Logger.debug(TAG, "updateOtokuDB:carrierId = " + carrier);
        }
    }

    private void startPushActivity(ContractEvent event) {
        // -1 selects a plain startActivity with no result callback.
        launchPushActivity(event, /*UNKNOWN*/ -1);
    }

    private void launchPushActivity(ContractEvent event, int requestCodeForResult) {
        // Posting to the main looper delays the launch until the current callback, such as
        // onResume, has returned.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(MainActivity.this, PushActivity.class);
                intent.putExtra("push_timing", event.name());
                // A non-negative code other than 0 or 1 launches nothing.
                if (requestCodeForResult >= 0) {
                    switch (requestCodeForResult) {
                        case 0:
                            //@see WelcomeActivity
                            welcomeResultLauncher.launch(intent);
                            break;

                        case 1:
                            //@see SelectCarrierActivity
                            carrierResultLauncher.launch(intent);
                            break;
                    }
                }
                else {
                    startActivity(intent);
                }
            }
        });
    }

    private void startPushCallForFirstBoot() {
        // Repeat calls are no-ops once the flag is set.
        if (!pushCallStarted) {
            Logger.info(TAG, "startPushCallActivityForFirstBoot");

            startActivity(new Intent(this, PushCallActivity.class)
                .putExtra("push_call_timing", SystemEvent.FIRST_BOOT.name()));

            //No more from here to appear PushCallActivity
            pushCallStarted = true;
        }
    }

    private void openSelectCarrier() {
        Intent intent = new Intent(this, SelectCarrierActivity.class);
        // Carrier selection is always opened with "key_is_carry_on_otoku" set to true.
        intent.putExtra("key_is_carry_on_otoku", true);
        startActivity(intent);
    }

    @Override
    protected void selectDefaultTab() {
        String tab;
        // With no launch URI, the tab saved in onPause is restored, defaulting to Dialer.
        // skipTabSelect must be set before selectTab. A launch URI always opens Dialer.
        if(launchUri == null) {
            String currentTabTag = getCurrentTabId();
            SharedPreferences sp = getSharedPreferences("sp01", Context.MODE_PRIVATE);
            tab = sp.getString("last_selected_tab_tag", "Dialer");
            // No tab change happens when the current tab id is null or already equals the saved
            // tag.
            if(currentTabTag != null && !currentTabTag.equals(tab)){
                // Set enabled flag before tab change.
                skipTabSelect = true;
                selectTab(tab);
            }
        }
        else {
            //to open dialer, anyway
            tab = "Dialer";
            selectTab(tab);
        }
        // Tabs are refreshed in both branches, after any selection.
        refreshTabs();
    }

    @Override
    protected boolean shouldCheckReadPhoneState() {
        // The read-phone-state check runs only when the base class allows it and no launch URI is
        // pending. Setup must not be skipped unless contracted, and push consent must be done.
        return super.shouldCheckReadPhoneState()
            && (!OssUtil.isSetupSkipped(this) || OssUtil.isContractedState(this))
            && PushHelper.isPushConfirmDone(this)
            && launchUri == null;
    }

    @Override
    protected void onPause() {
        Logger.debug(TAG, "onPause");
        // The current tab id is saved after the base pause, for selectDefaultTab to restore.
        super.onPause();

        // Store last opened tab tag
        SharedPreferences sp = getSharedPreferences("sp01", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("last_selected_tab_tag", getCurrentTabId());
        // A synchronous commit, so the tag is stored before the activity can be stopped.
        editor.commit();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        boolean isSizeSet = false;

        // A stored width or height of zero means the size has not been measured yet.
        if (OssUtil.getScreenWidth(this) != 0 &&
            OssUtil.getScreenHeight(this) != 0) {
            isSizeSet = true;
        }

        // Sizeが既に取得できている場合は時間の無駄のため見直しの処理がスタートされないように設定
        if (!isSizeSet) {
            View fragment_container = getPager();
            // The pager's current size is stored as the screen size.
            OssUtil.setScreenWidth(this, fragment_container.getWidth());
            OssUtil.setScreenHeight(this, fragment_container.getHeight());

            isSizeSet = false;
            // The size is checked again after storing, because the pager may not be laid out yet
            // and report zero; the result is only logged.
            if (OssUtil.getScreenWidth(this) != 0 &&
                OssUtil.getScreenHeight(this) != 0) {
                isSizeSet = true;
            }

            Logger.info(TAG, "onWindowFocusChanged hasFocus: " + hasFocus + " setSize: " + isSizeSet);
        }
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args, DialogHelper dialogHelper) {
        // Ids 1 and 2 are the values passed to DialogHelper.showDialog. Other ids go to the base
        // class.
        switch(id) {
            case 1:
                return buildInsuffSettingsDialog();

            case 2:
                return buildAutoNetworkDialog();
        }
        // Invokes a super handler for uninterested id
        return super.onCreateDialog(id, args, dialogHelper);
    }

    private Dialog buildAutoNetworkDialog() {
        return new AlertDialog.Builder(this)
            .setTitle(ResourceIds.StringIds.autoNetworkTitle())
            .setMessage(ResourceIds.StringIds.autoNetworkMessage())
            .setPositiveButton(ResourceIds.StringIds.autoNetworkPositive(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Both buttons mark the settings ready, which stops the onResume checks from
                    // showing this dialog again. The positive button stores true for setting3 and
                    // enables AUTO network mode.
                    VoipSettings.setSettingsReady(getApplication(), true);
                    VoipSettings.setSetting3(getApplication(), true);

                    NetworkManager networkManager =
                        ((BaseComApplication) getApplication()).getNetworkManager();
                    NetworkManager.NetworkMode.AUTO.enable(networkManager);
                }
            })
            .setNegativeButton(ResourceIds.StringIds.autoNetworkNegative(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The negative button also marks the settings ready, but stores false and
                    // disables AUTO mode.
                    VoipSettings.setSettingsReady(getApplication(), true);
                    VoipSettings.setSetting3(getApplication(), false);

                    NetworkManager networkManager =
                        ((BaseComApplication) getApplication()).getNetworkManager();
                    NetworkManager.NetworkMode.AUTO.disable(networkManager);
                }
            })
            .create();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Logger.info(TAG, "onNewIntent: " + intent.toUri(0).toString());
        String action = intent.getAction();
        // The activity finishes now, and a runnable posted for one second later starts it again.
        if(REBOOT_ACTION.equals(action)) {
            //Relaunch this activity after a second
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent launchIntent = new Intent(Intent.ACTION_MAIN, null, MainActivity.this,
                        MainActivity.class);
                    // NEW_TASK is needed because the intent is started after this activity has
                    // finished.
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(launchIntent);
                }
            }, 1000);

            finish();
            return;
        }
        else if(BaseDialerFragment.ACTION_DIAL_INTENT.equals(action)) {

            // The dial intent is cloned into slot 5 for the Dialer tab, which is then selected.
            SpitzApplication.setObject(
                5,
                intent.clone());

            selectTab("Dialer");
        }
        else if(ImsActions.ACTION_IMS_LOG.equals(action)) {
            //different array may be set to model
            SpitzApplication.setObject(
                6,
                intent.clone());
            selectTab("Calllog");
        }
        else if (Intent.ACTION_MAIN.equals(action)) {
            // Open Dialer screen if dial number is specified
            Uri data = intent.getData();
            if (data != null) {
                launchUri = data;
                Logger.info(TAG, "External number: " + launchUri.toString());
                String number = SipUriParser.extractNumber(launchUri.toString());
                Intent dialIntent = new Intent(BaseDialerFragment.ACTION_DIAL_INTENT);
                dialIntent.putExtra("EXTRA_NUMBER", number);
                SpitzApplication.setObject(
                    5,
                    dialIntent);
                selectTab("Dialer");
            }
            // Set for any ACTION_MAIN, so the next onResume runs the first-start routing again
            // with any new launchUri.
            isExStarting = true;
        }
    }
}
