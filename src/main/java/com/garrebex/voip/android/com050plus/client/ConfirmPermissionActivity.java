/*
 * Runs the gate an activity must pass before MainActivityStarter is launched: privacy-policy
 * agreement, location and battery-optimization settings, a chain of runtime permission requests, a
 * full-screen-intent check and a call-redirection role check. onCreate finishes at once for a
 * handled push-notify intent, jumps to proceedStarter when either SpitzApplication lookup returns
 * true, and otherwise shows the policy page or the permission explanation. Each later step calls
 * the next one directly or from a result callback, and runtime permission results only set a
 * pending flag that onPostResume consumes to go on. PermissionDialogFragment shows the
 * non-cancelable prompts, picks its text and button action from its fragment_tag argument, and
 * calls back into the hosting activity. The chain ends in proceedStarter, which starts the starter
 * activity and finishes this one.
 */
package com.garrebex.voip.android.com050plus.client;

import app.outgoingcall.OutgoingCallUtils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentOnAttachListener;
import androidx.fragment.app.FragmentTransaction;

import com.garrebex.voip.android.com050plus.R;
import com.garrebex.voip.android.com050plus.client.push.PushNotifyHelper;
import com.altaria.android.ims.call.BaseComApplication;
import com.altaria.android.ims.call.SpitzApplication;
import com.altaria.android.ims.call.ResourceIds;

import app.util.DialogHelper;
import app.util.Logger;
import app.util.NetworkActions;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import carrier.AppPermissions;

import app.call.CallingStateMonitor;
import app.call.ComUtil;
import app.push2.PushHelper;

/**
 * Implementing AppPermissions supplies the permission-array constants used below, such as
 * FOREGROUND_LOCATION_PERMISSIONS and NOTIFICATION_PERMISSIONS. Implementing
 * DialogHelper.DialogCallbacks lets DialogHelper dialogs, attached through the listener set in
 * onCreate, build their content via createDialog.
 */
public class ConfirmPermissionActivity extends FragmentActivity implements AppPermissions, DialogHelper.DialogCallbacks {
    private final static String TAG = ConfirmPermissionActivity.class.getSimpleName();
    /**
     * Preferences file and key that hold the agreed policy version string; savePolicyVersion
     * writes it, and loadSavedPolicyVersion reads it for isPolicyAccepted and
     * isPolicyVersionOutdated.
     */
    private static String prefName = "PrivacyPolicyDataPref";
    private static String replacedDateKey = "replaced_date";
    /**
     * Static monitor shared by every caller of savePolicyAccepted, so the read of the saved
     * version and the agreement update run one at a time.
     */
    private static final Object lock = new Object();
    private WebView policyWebView;
    private WebView explainWebView;
    /**
     * Set when the battery-exemption screen could not be launched and the TerminateExceptionTag
     * dialog is already showing, so a later battery result does not stack a second terminate
     * dialog.
     */
    private boolean terminateDialogShown = false;
    /**
     * True between onPause and onResume; onBatteryOptimizationResult reads it to decide whether to
     * run confirmPermissions now or defer it through policyPending.
     */
    private boolean inBackground;
    /**
     * Current policy version string, fixed in onCreate; isPolicyAccepted compares it with the
     * saved string, and policyVersionNumber is its numeric form from the application.
     */
    private String policyVersion;
    private int policyVersionNumber;
    /**
     * Set when the result for the main required-permission request (code 1000) arrives;
     * onPostResume clears it and continues with checkNotificationPermission.
     */
    private boolean locationResultPending = false;
    /**
     * Set when the foreground-location request (code 1004) returns; onPostResume clears it and
     * continues with checkBackgroundLocationPermission.
     */
    private boolean notificationPending = false;
    /**
     * Set when the background-location request (code 1005) returns; onPostResume clears it and
     * continues with checkFullScreenIntentPermission.
     */
    private boolean batteryResultPending = false;
    /**
     * Set when the notification request (code 1006) returns; onPostResume clears it and runs
     * checkNotificationPermissionStatus, which shows the settings prompt if the permission is
     * still missing.
     */
    private boolean fullScreenResultPending = false;
    /**
     * Set by the NotificationSettingRequestKey fragment result; onPostResume clears it and moves
     * on to the foreground-location check.
     */
    private boolean notificationDialogDone = false;
    /**
     * Set by the FullScreenIntentSettingRequestKey fragment result; onPostResume clears it and
     * runs proceedNextCheck.
     */
    private boolean policyDialogDone = false;
    /**
     * Outcome of the last confirmPermissions pass; only logged in onWindowFocusChanged.
     */
    private boolean allGranted = false;
    /**
     * Guards requestInProgress. While that flag is true, confirmPermissions,
     * checkNotificationPermission and checkForegroundLocationPermission issue no new request;
     * onRequestPermissionsResult clears it for every request code.
     */
    private Object requestLock = new Object();
    private boolean requestInProgress = false;
    /**
     * Set when the battery exemption is granted while the activity is in the background; onResume
     * clears it and runs confirmPermissions, and onDestroy drops it.
     */
    private boolean policyPending = false;
    /**
     * Back and forward controls of the policy browser; each click disables its button, and
     * onPageFinished re-enables them from the WebView history.
     */
    private Button backButton, forwardButton;

    /**
     * Runtime permissions confirmPermissions requires, built once per process in the static block
     * below.
     */
    private static final String[] requiredPermissions;

    static {
        List<String> perms = new ArrayList<>();
        perms.add(Manifest.permission.READ_CONTACTS);
        perms.add(Manifest.permission.WRITE_CONTACTS);
        perms.add(Manifest.permission.GET_ACCOUNTS);
        perms.add(Manifest.permission.READ_PHONE_STATE);
        perms.add(Manifest.permission.CALL_PHONE);
        perms.add(Manifest.permission.READ_CALL_LOG);
        perms.add(Manifest.permission.WRITE_CALL_LOG);
        // Example of the resulting length: seven fixed entries plus ADDITIONAL_PERMISSIONS[0] and
        // RECORD_AUDIO give 9 on API 29 and 30, and 10 on API 28 or lower (PROCESS_OUTGOING_CALLS)
        // and on API 31 or higher (BLUETOOTH_CONNECT).
        if (Build.VERSION.SDK_INT <= 28) {
            perms.add(Manifest.permission.PROCESS_OUTGOING_CALLS);
        }
        perms.add(AppPermissions.ADDITIONAL_PERMISSIONS[0]);
        perms.add(Manifest.permission.RECORD_AUDIO);
        if (Build.VERSION.SDK_INT >= 31) {
            perms.add(Manifest.permission.BLUETOOTH_CONNECT);
        }
        requiredPermissions = perms.toArray(new String[perms.size()]);
    }

    /**
     * Non-cancelable single-button dialog whose message text, button text and click action are all
     * chosen by the fragment_tag argument. The click handlers cast getActivity() to
     * ConfirmPermissionActivity, so the fragment must be hosted by that activity.
     */
    public static class PermissionDialogFragment extends DialogFragment {
        private static String currentTag = "";

        /**
         * Dismisses the dialog before finishing the host, so the activity closes without this
         * dialog still attached.
         */
        private void finishParentActivity() {
            ConfirmPermissionActivity confirmActivity = (ConfirmPermissionActivity) getActivity();
            dismiss();
            confirmActivity.finish();
        }

        /**
         * Requests through the activity, so the result arrives in
         * ConfirmPermissionActivity.onRequestPermissionsResult with code 1005, which then sets
         * batteryResultPending.
         */
        private void requestBackgroundPermission() {
            Activity activity = getActivity();
            ActivityCompat.requestPermissions(activity, BACKGROUND_LOCATION_PERMISSIONS, 1005);
        }

        /**
         * Opens the settings screen named by the action read by reflection in
         * checkFullScreenIntentPermission, scoped to this app's package through the package URI.
         */
        private void openFullScreenIntentSettings(String action) {
            Intent intent = new Intent(action);
            intent.setData(Uri.fromParts("package", "com.garrebex.voip.android.com050plus", null));
            startActivity(intent);
            Bundle bundle = new Bundle();
            // The result is sent right after the settings screen is started, not when the user
            // returns; the activity's listener sets policyDialogDone, which the next onPostResume
            // acts on after the user comes back.
            getParentFragmentManager().setFragmentResult("FullScreenIntentSettingRequestKey", bundle);
        }

        /**
         * Opens this app's details page in system settings so the user can enable notifications
         * there.
         */
        private void openNotificationSettings() {
            Uri uri = Uri.fromParts("package", "com.garrebex.voip.android.com050plus", null);
            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri));
            Bundle bundle = new Bundle();
            // Sent immediately, as in openFullScreenIntentSettings; the activity turns it into
            // notificationDialogDone, consumed by the next onPostResume.
            getParentFragmentManager().setFragmentResult("NotificationSettingRequestKey", bundle);
        }

        /**
         * Button action of the explanation dialog: opens location settings if no location provider
         * is on, otherwise asks for the battery exemption if it is missing, otherwise continues
         * the normal check. Each of the first two routes comes back through its result launcher.
         */
        private void onExplainNext() {
            ConfirmPermissionActivity confirmActivity = (ConfirmPermissionActivity) getActivity();
            if (!confirmActivity.isLocationEnabled()) {
                confirmActivity.openLocationSourceSettings();
            } else if (!confirmActivity.isIgnoringBatteryOptimizations2()) {
                confirmActivity.checkBatteryOptimizationOrProceed();
            } else {
                confirmActivity.proceedPermissionCheck();
            }
            dismiss();
        }

        /**
         * Button action for the PrivacyPolicyTag dialog: saves the current policy version as
         * agreed, then either continues the checks or, when location or battery exemption is
         * missing, shows the explanation dialog first.
         */
        private void onPrivacyAgree() {
            ConfirmPermissionActivity confirmActivity = (ConfirmPermissionActivity) getActivity();
            confirmActivity.savePolicyVersion();
            if (confirmActivity.isLocationEnabled() && confirmActivity.isIgnoringBatteryOptimizations2()) {
                confirmActivity.proceedPermissionCheck();
            } else {
                confirmActivity.showExplainPermissionDialog();
            }
            dismiss();
        }

        /**
         * Parses legacy HTML; the caller turns the result into a plain String, so tags are removed
         * and only the text remains in the dialog.
         */
        private Spanned toHtmlText(final String message) {
            return Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY);
        }

        /**
         * Stores the tag and message resource id as arguments, which survive re-creation of the
         * fragment, unlike fields.
         */
        public static PermissionDialogFragment newInstance(String tag, int messageId) {
            PermissionDialogFragment fragment = new PermissionDialogFragment();
            Bundle args = new Bundle();
            args.putString("fragment_tag", tag);
            args.putInt("message_id", messageId);
            fragment.setArguments(args);
            PermissionDialogFragment.currentTag = tag;
            return fragment;
        }

        /**
         * Same as newInstance but also stores the settings action that the
         * FullScreenIntentPermissionTag click hands to openFullScreenIntentSettings.
         */
        public static PermissionDialogFragment newInstanceWithAction(String tag, int messageId, String action) {
            PermissionDialogFragment fragment = new PermissionDialogFragment();
            Bundle args = new Bundle();
            args.putString("fragment_tag", tag);
            args.putInt("message_id", messageId);
            args.putString("intent_action", action);
            fragment.setArguments(args);
            PermissionDialogFragment.currentTag = tag;
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            Logger.debug("ConfirmPermissionDialogFragment", "onCreateDialog tag:" + getTag());

            String message;
            int buttonTextId;
            final Bundle data = getArguments();
            // Fragments built by the two factory methods always carry these arguments; an absent
            // fragment_tag reads as an empty string and takes the last branch below.
            int messageId = data.getInt("message_id");
            final String currentTag = data.getString("fragment_tag", "");

            // Branching reads this fragment's fragment_tag argument, which is kept across
            // activity recreation. Any tag not listed, including an empty one, falls to the
            // last branch.
            if ("PrivacyPolicyTag".equals(currentTag)) {
                message = getString(messageId);
                buttonTextId = R.string.privacy_policy_dlg_button_terminate;
            } else if ("ExplainPermissionTag".equals(currentTag)) {
                // Calling toString on the Spanned drops the styling, so the message shows as plain
                // text with the HTML markup stripped.
                message = toHtmlText(getString(messageId)).toString();
                buttonTextId = R.string.explain_permission_button_next;
            } else if ("TerminateTag".equals(currentTag)) {
                message = getString(messageId);
                buttonTextId = R.string.application_not_used_explain_button;
            } else if ("TerminateExceptionTag".equals(currentTag)) {
                message = getString(messageId);
                buttonTextId = R.string.activity_not_found_exception_ignoring_battery_button;
            } else if ("BackgroundPermissionTag".equals(currentTag) ||
                    "NotificationPermissionTag".equals(currentTag) ||
                    "FullScreenIntentPermissionTag".equals(currentTag)) {
                message = getString(messageId);
                buttonTextId = R.string.explain_permission_button_next;
            } else {
                message = getString(messageId);
                buttonTextId = R.string.permission_location_source_setting_dlg_button_terminate;
            }
            // Back presses and outside touches cannot dismiss the dialog, so the positive button
            // is the only way out.
            setCancelable(false);
            Dialog dialog = new AlertDialog.Builder(getActivity())
                    .setMessage(message)
                    .setPositiveButton(buttonTextId, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Same tag dispatch as for the texts above, so a tag's message and its
                            // action stay paired.
                            if ("PrivacyPolicyTag".equals(currentTag)) {
                                onPrivacyAgree();
                            } else if ("ExplainPermissionTag".equals(currentTag)) {
                                onExplainNext();
                            } else if ("BackgroundPermissionTag".equals(currentTag)) {
                                requestBackgroundPermission();
                            } else if ("NotificationPermissionTag".equals(currentTag)) {
                                openNotificationSettings();
                            } else if ("FullScreenIntentPermissionTag".equals(currentTag)) {
                                openFullScreenIntentSettings(data.getString("intent_action"));
                            } else {
                                // Reached for TerminateTag, TerminateExceptionTag and any other
                                // tag, including the location-source one; the host activity is
                                // closed without starting the starter activity.
                                finishParentActivity();
                            }
                        }
                    })
                    .create();
            // Weight 1.0 with MATCH_PARENT width stretches the positive button across the dialog's
            // button bar.
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);

            // The AlertDialog creates its buttons only when it is shown, so the layout params are
            // applied in onShow; getButton may still return null, hence the check.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    Button positiveButton = ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE);
                    if (positiveButton != null) {
                        positiveButton.setLayoutParams(param);
                    }
                }
            });
            return dialog;
        }
    }

    /**
     * Uses PrivacyPolicyTag with the startup-failed message, so its button runs onPrivacyAgree,
     * which saves the policy version and continues the checks.
     */
    private void showStartupFailedDialog() {
        PermissionDialogFragment dialogFragment = PermissionDialogFragment.newInstance("PrivacyPolicyTag", R.string.privacy_policy_dlg_webview_startup_failed);
        final FragmentManager manager = getSupportFragmentManager();
        final FragmentTransaction ft = manager.beginTransaction();
        // Added without a tag and with commitAllowingStateLoss, so it commits even after the
        // activity state is saved, though the dialog may then not survive a re-creation.
        ft.add(dialogFragment, null);
        ft.commitAllowingStateLoss();
    }

    /**
     * Shows a dialog whose button finishes the activity, given any tag that falls to
     * finishParentActivity, such as TerminateTag or TerminateExceptionTag.
     */
    private void showTerminateDialog(final String fragmentTag, final int messageId) {
        PermissionDialogFragment dialogFragment = PermissionDialogFragment.newInstance(fragmentTag, messageId);
        final FragmentManager manager = getSupportFragmentManager();
        final FragmentTransaction ft = manager.beginTransaction();
        ft.add(dialogFragment, null);
        ft.commitAllowingStateLoss();
    }

    /**
     * Keeps page navigation of the policy WebView in the app, hands PDF links to an external
     * viewer, and keeps the back and forward buttons in step with the history.
     */
    private class PageWebViewClient extends WebViewClient {
        private boolean flag = false;
        /**
         * Online document-viewer prefix; the PDF URL is appended to it when no installed app can
         * open the PDF.
         */
        String googleViewerPrefix = "https://docs.google.com/viewer?embedded=true&url=";

        /**
         * Legacy callback for older API levels; errors are only logged and the page stays as the
         * WebView left it.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Logger.error(
                    TAG, "Error occurred in WebView. URL=[" + failingUrl +
                            "],ErrorCode=[" + errorCodeName(errorCode) +
                            "],description=[" + description + "]");
        }

        /**
         * Returns true for every URL, so the WebView never loads a link on its own: non-PDF links
         * are loaded explicitly into policyWebView.
         */
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String reqUrl = request.getUrl().toString();
            String path = request.getUrl().getPath();
            // Tests the URI path, so a link such as doc.pdf?lang=en still counts as a PDF here,
            // while the String overload below, which tests the whole URL, would not match it.
            if (path != null && path.endsWith(".pdf")) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri uri = Uri.parse(reqUrl);
                intent.setDataAndType(uri, "application/pdf");
                try {
                    // Starts an external PDF viewer when one resolves; otherwise opens the
                    // document through the viewer prefix inside this WebView.
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        view.getContext().startActivity(intent);
                    } else {
                        view.loadUrl(googleViewerPrefix + reqUrl);
                    }
                } catch (ActivityNotFoundException e) {
                    Logger.info(TAG, e.toString());
                    e.printStackTrace();
                }
            } else {
                policyWebView.loadUrl(reqUrl);
            }
            return true;
        }

        /**
         * Newer error callback; same log format as the legacy one, with the code mapped through
         * errorCodeName.
         */
        @RequiresApi(api = Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            Logger.error(
                    TAG, "Error occurred in WebView. URL=[" + request.getUrl().toString() +
                            "],ErrorCode=[" + errorCodeName(error.getErrorCode()) +
                            "],description=[" + error.getDescription() + "]");
        }

        /**
         * Legacy overload for older API levels; it tests the full URL string, so a query or
         * fragment after .pdf stops it being treated as a PDF.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.endsWith(".pdf")) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri uri = Uri.parse(url);
                intent.setDataAndType(uri, "application/pdf");
                try {
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        view.getContext().startActivity(intent);
                    } else {
                        view.loadUrl(googleViewerPrefix + url);
                    }
                } catch (ActivityNotFoundException e) {
                    Logger.info(TAG, e.toString());
                    e.printStackTrace();
                }
            } else {
                policyWebView.loadUrl(url);
            }
            return true;
        }

        /**
         * Maps the WebViewClient ERROR_ constants to their names for logs; any other value yields
         * "Unknown error code".
         */
        private String errorCodeName(int errorCode) {
            switch (errorCode) {
                case ERROR_AUTHENTICATION:
                    return "ERROR_AUTHENTICATION";
                case ERROR_BAD_URL:
                    return "ERROR_BAD_URL";
                case ERROR_CONNECT:
                    return "ERROR_CONNECT";
                case ERROR_FAILED_SSL_HANDSHAKE:
                    return "ERROR_FAILED_SSL_HANDSHAKE";
                case ERROR_FILE:
                    return "ERROR_FILE";
                case ERROR_FILE_NOT_FOUND:
                    return "ERROR_FILE_NOT_FOUND";
                case ERROR_HOST_LOOKUP:
                    return "ERROR_HOST_LOOKUP";
                case ERROR_IO:
                    return "ERROR_IO";
                case ERROR_PROXY_AUTHENTICATION:
                    return "ERROR_PROXY_AUTHENTICATION";
                case ERROR_REDIRECT_LOOP:
                    return "ERROR_REDIRECT_LOOP";
                case ERROR_TIMEOUT:
                    return "ERROR_TIMEOUT";
                case ERROR_TOO_MANY_REQUESTS:
                    return "ERROR_TOO_MANY_REQUESTS";
                case ERROR_UNKNOWN:
                    return "ERROR_UNKNOWN";
                case ERROR_UNSUPPORTED_AUTH_SCHEME:
                    return "ERROR_UNSUPPORTED_AUTH_SCHEME";
                case ERROR_UNSUPPORTED_SCHEME:
                    return "ERROR_UNSUPPORTED_SCHEME";
                default:
                    return "Unknown error code";
            }
        }

        /**
         * Re-enables navigation only where history exists; the click handlers disable the buttons
         * first, so a button stays off until the next page finishes loading.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            backButton.setEnabled(view.canGoBack());
            forwardButton.setEnabled(view.canGoForward());
        }
    }

    /**
     * Drives the policy page's progress bar and stop button from load progress; the views are
     * looked up on every call, and a layout without them is only logged.
     */
    private class ProgressWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            ProgressBar progressBar = (ProgressBar) findViewById(R.id.pp_wv_progress);
            Button cancelButton = (Button) findViewById(R.id.pp_wv_cancel);
            if (progressBar != null && cancelButton != null) {
                // At 100 the load is complete, so the progress bar is hidden, stop is disabled and
                // focus moves into the page; any lower value shows the bar and enables stop.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                    cancelButton.setEnabled(false);
                    view.requestFocus(View.FOCUS_DOWN);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    cancelButton.setEnabled(true);
                }
            } else {
                Logger.info(TAG, "ProgressBar or Button null");
            }
        }
    }

    /**
     * The result returns through locationSettingsLauncher as request 1002, which
     * handleActivityResult turns into the battery-exemption step.
     */
    private void openLocationSourceSettings() {
        Intent it = new Intent();
        it.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        locationSettingsLauncher.launch(it);
    }

    /**
     * Order of the settings checks: location providers first (API 27 and up), then
     * battery-optimization exemption, then runtime permissions. A missing item opens its settings
     * screen, and its launcher callback resumes the chain.
     */
    private void proceedPermissionCheck() {
        if (Build.VERSION.SDK_INT >= 27) {
            if (!isLocationEnabled()) {
                openLocationSourceSettings();
                return;
            }
        }
        if (!isIgnoringBatteryOptimizations2()) {
            requestIgnoreBatteryOptimization();
        } else {
            confirmPermissions();
        }
    }

    /**
     * Calls checkFullScreenIntentPermission on every path except one: when
     * BACKGROUND_LOCATION_PERMISSION is held but BACKGROUND_LOCATION_PERMISSIONS is not and a
     * rationale should be shown, a dialog is shown instead and its button requests the permission
     * with code 1005.
     */
    private void checkBackgroundLocationPermission() {
        Logger.info(TAG, "startConfirmBgLocationPermission");
        boolean result = false;
        // Checks necessity of background location permission.
        if (Build.VERSION.SDK_INT >= 30) {
            if (!NetworkActions.hasPermissions(this, BACKGROUND_LOCATION_PERMISSION)) {
                // If the permission is not granted, do nothing.
                // Proceed to the next check.
            } else if (!NetworkActions.hasPermissions(this, BACKGROUND_LOCATION_PERMISSIONS)) {
                boolean shouldShowRationale = NetworkActions.shouldShowRationale(this, BACKGROUND_LOCATION_PERMISSIONS);
                if (shouldShowRationale) {
                    PermissionDialogFragment dialogFragment = PermissionDialogFragment.newInstance("BackgroundPermissionTag", R.string.permission_background_location_dialog_text);
                    final FragmentManager manager = getSupportFragmentManager();
                    final FragmentTransaction ft = manager.beginTransaction();
                    ft.add(dialogFragment, null);
                    ft.commitAllowingStateLoss();
                } else {
                    checkFullScreenIntentPermission();
                }
                // Marks that this branch already chose the next step, so the fallback below does
                // not call checkFullScreenIntentPermission a second time.
                result = true;
            }
        }
        if (!result) {
            checkFullScreenIntentPermission();
        }
    }

    /**
     * When the foreground location permissions are held it goes straight to the background check;
     * otherwise it requests them with code 1004, and the result continues the chain through
     * notificationPending in onPostResume.
     */
    private void checkForegroundLocationPermission() {
        Logger.info(TAG, "startConfirmFgLocationPermission");
        if (NetworkActions.hasPermissions(this, FOREGROUND_LOCATION_PERMISSIONS)) {
            checkBackgroundLocationPermission();
            return;
        }
        // If a request is already outstanding nothing is issued here, and the chain waits for that
        // result to resume it.
        synchronized (requestLock) {
            Logger.info(TAG, "startConfirmFgLocationPermission: mDoing=[" + requestInProgress + "]");
            if (!requestInProgress) {
                ActivityCompat.requestPermissions(this, FOREGROUND_LOCATION_PERMISSIONS, 1004);
                requestInProgress = true;
            }
        }
    }

    /**
     * Below API 34 there is nothing to check. Otherwise NotificationManager.canUseFullScreenIntent
     * and the Settings action constant are read by reflection; a failure of either leaves its
     * value unset and logs the error.
     */
    private void checkFullScreenIntentPermission() {
        Logger.info(TAG, "startConfirmFullScreenIntentPermission");
        if (Build.VERSION.SDK_INT < 34) {
            proceedNextCheck();
            return;
        }
        // Stays null when reflection fails or returns a non-Boolean, which counts as "no answer"
        // rather than "denied".
        Boolean isGranted = null;
        try {
            Method method = NotificationManager.class.getMethod("canUseFullScreenIntent");
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            Object invocationObjects = method.invoke(notificationManager);
            if (invocationObjects instanceof Boolean) {
                isGranted = (Boolean) invocationObjects;
            }
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException | IllegalArgumentException ex) {
            Logger.error(TAG, "getMethod() Error " + ex.toString());
        }
        Logger.info(TAG, "canUseFullScreenIntent() isGranted: " + isGranted);

        String action = "";
        try {
            Field field = Settings.class.getField("ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT");
            Object invocationObjects = field.get(null);
            if (invocationObjects instanceof String) {
                action = (String) invocationObjects;
            }
        } catch (NoSuchFieldException | IllegalAccessException | IllegalArgumentException ex) {
            Logger.error(TAG, "getField() Error: " + ex.toString());
        }
        Logger.info(TAG, "action: " + action);

        // The dialog is shown only for an explicit false with a known action. For example, if
        // getMethod throws NoSuchMethodException, isGranted stays null and the flow goes straight
        // to proceedNextCheck.
        if (isGranted != null && !isGranted && !TextUtils.isEmpty(action)) {
            // Registered before the dialog is added, so the result sent by
            // openFullScreenIntentSettings is delivered to onFullScreenIntentResult while this
            // activity is at least started.
            getSupportFragmentManager().setFragmentResultListener("FullScreenIntentSettingRequestKey", this, (requestKey, bundle) -> {
                this.onFullScreenIntentResult("FullScreenIntentSettingRequestKey", requestKey, bundle);
            });
            PermissionDialogFragment dialogFragment = PermissionDialogFragment
                    .newInstanceWithAction("FullScreenIntentPermissionTag", R.string.permission_full_screen_intent_dialog_text, action);
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(dialogFragment, null);
            ft.commitAllowingStateLoss();
        } else {
            proceedNextCheck();
        }
    }

    /**
     * On API 33 and up, requests the notification permission with code 1006 when it is missing and
     * stops there; otherwise, or on older APIs, moves on to the foreground-location check.
     */
    private void checkNotificationPermission() {
        Logger.info(TAG, "startConfirmNotificationPermission");
        if (Build.VERSION.SDK_INT >= 33) {
            if (!NetworkActions.hasPermissions(this, NOTIFICATION_PERMISSIONS)) {
                synchronized (requestLock) {
                    Logger.info(TAG, "startConfirmNotificationPermission: mDoing=[" + requestInProgress + "]");
                    if (!requestInProgress) {
                        ActivityCompat.requestPermissions(this, NOTIFICATION_PERMISSIONS, 1006);
                        requestInProgress = true;
                    }
                    // Returns even when a request is already in progress, so no further check runs
                    // until some permission result arrives.
                    return;
                }
            }
        }
        checkForegroundLocationPermission();
    }

    /**
     * The exemption prompt's result returns as request 1001. If launching fails,
     * terminateDialogShown is set before a finish-only dialog is shown, so the 1001 handler does
     * not add a second one.
     */
    private void requestIgnoreBatteryOptimization() {
        Logger.info(TAG, "startIgnoringBatteryOptimizationActivityForResult");
        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        intent.setData(Uri.parse("package:" + getPackageName()));
        try {
            batteryResultLauncher.launch(intent);
        } catch (ActivityNotFoundException ex) {
            Logger.info(TAG, "startIgnoringBatteryOptimizationActivityForResult:[" + ex.toString() + "]");
            terminateDialogShown = true;
            // The dialog's button finishes the activity, so a device without this settings screen
            // cannot pass the gate.
            showTerminateDialog("TerminateExceptionTag", R.string.activity_not_found_exception_ignoring_battery);
        } catch (Exception ex) {
            Logger.info(TAG, "startIgnoringBatteryOptimizationActivityForResult:[" + ex.toString() + "]");
            terminateDialogShown = true;
            showTerminateDialog("TerminateExceptionTag", R.string.activity_not_found_exception_ignoring_battery);
        }
    }

    /**
     * Used after the location settings screen returns and from the explanation dialog: request the
     * exemption if missing, otherwise check runtime permissions.
     */
    private void checkBatteryOptimizationOrProceed() {
        if (!isIgnoringBatteryOptimizations2()) {
            requestIgnoreBatteryOptimization();
        } else {
            confirmPermissions();
        }
    }

    /**
     * Forwards this activity's data URI and its EXTRA_LAUNCH_ACTION extra to MainActivityStarter
     * as a launcher-category MAIN intent.
     */
    private void startStarterActivity() {
        Intent intent = new Intent(Intent.ACTION_MAIN, getIntent().getData());
        intent.setClass(this, MainActivityStarter.class);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.putExtra("EXTRA_LAUNCH_ACTION", getIntent().getStringExtra("EXTRA_LAUNCH_ACTION"));
        startActivity(intent);
    }

    /**
     * Reads back the saved version and records it as the agreed version through ComUtil under the
     * static lock. It is public static, so other code can record agreement without an instance.
     */
    public static void savePolicyAccepted(Context context) {
        synchronized (lock) {
            String version = loadSavedPolicyVersion(context);
            ComUtil.updatePrivacyPolicyAgreementVersion(context, version);
        }
    }

    /**
     * The prefs write uses apply, which updates the in-memory preferences at once, so the read in
     * savePolicyAccepted already sees the new version. The application's policy manager is then
     * asked to apply the update.
     */
    private void savePolicyVersion() {
        SharedPreferences pref = getSharedPreferences(prefName, MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(replacedDateKey, policyVersion);
        editor.apply();
        savePolicyAccepted(this);
        BaseComApplication application = (BaseComApplication) getApplicationContext();
        application.getPolicyManager().applyPolicyUpdate();
    }

    /**
     * Returns whether a call activity is active.
     */
    private boolean isCallActivityActive() {
        Logger.debug(TAG, "checkCallActivityActive");
        // The returned object is unboxed as a boolean by the cast below.
        final Object activeCallActivityCount = SpitzApplication.getObject(3);
        if ((boolean) activeCallActivityCount) {
            return true;
        }
        return false;
    }

    /**
     * Call-hook check: if the current mode is not the unhook mode, the call redirection role is
     * required. If the role cannot exist, the force-unhook dialog is shown and a delayed fallback
     * preference is set; if it is not held, it is requested and the 1003 result decides; if it is
     * held, or the mode is unhook, the starter runs.
     */
    private void checkCallHookMode() {
        String callHookMode = OutgoingCallUtils.getCallHookMode(this);
        Logger.verbose(TAG, "current hook mode=[" + callHookMode + "]");

        // The unhook mode name comes from a string resource, so the comparison tracks that
        // resource value.
        if (!getString(ResourceIds.StringIds.unhookModeName()).equals(callHookMode)) {
            if (!OutgoingCallUtils.isCallRedirectionRoleAvailable(this)) {
                showForceUnhookDialog();
                Logger.error(TAG, "Call redirection role is not available. Fallback to unhook mode.");
                // The starter is not started here; the force-unhook dialog's button calls
                // proceedStarter.
                OutgoingCallUtils.setPrefBoolean(this, "force_call_unhook_delayed", true, false);
                return;
            }

            if (!OutgoingCallUtils.isCallRedirectionRoleHeld(this)) {
                // Requested through callRoleLauncher, whose result handleActivityResult receives
                // as request 1003.
                OutgoingCallUtils.requestCallRedirectionRole(this, callRoleLauncher);
                return;
            } else {
                Logger.verbose(TAG, "Call redirection role is held.");
            }
        }
        proceedStarter();
    }

    private void showForceUnhookDialog() {
        // Display name of the current call hook mode.
        String callHookModeName = getCallHookModeName();
        Bundle data = new Bundle();
        data.putString("selected_call_hook_mode", callHookModeName);
        // Dialog id 1 is built in createDialog, which reads selected_call_hook_mode back from this
        // bundle.
        DialogHelper.showDialog(ConfirmPermissionActivity.this, 1, data);
    }

    private void showPolicyUpdateDialog() {
        // Dialog id 2 is the policy-update notice; createDialog gives it a button that only
        // dismisses it.
        DialogHelper.showDialog(ConfirmPermissionActivity.this, 2, null);
    }

    private boolean isHeadsUpNotificationActive() {
        Logger.debug(TAG, "checkHeadsUpNotification");

        // As in isCallActivityActive, the stored object is unboxed as a boolean.
        Object notificationState = SpitzApplication.getObject(15);
        if ((boolean) notificationState) {
            return true;
        }
        return false;
    }

    /**
     * Check the notification permission.
     * If the notification permission is not granted, ask the user to enable it in the app settings.
     */
    private void checkNotificationPermissionStatus() {
        Logger.debug(TAG, "checkNotificationPermission");

        if (Build.VERSION.SDK_INT >= 33) {
            final String notificationPermission = NOTIFICATION_PERMISSIONS[0];
            final int status = ContextCompat.checkSelfPermission(this, notificationPermission);
            if (status == PackageManager.PERMISSION_GRANTED) {
                Logger.info(TAG, "checkNotificationPermission, " + notificationPermission + " is already granted");
                checkForegroundLocationPermission();
            } else {
                Logger.info(TAG, "checkNotificationPermission, " + notificationPermission + " is not granted");
                // The listener is registered before the dialog is added, so the result sent by
                // openNotificationSettings reaches onNotificationResult.
                getSupportFragmentManager().setFragmentResultListener("NotificationSettingRequestKey", this, (requestKey, bundle) -> {
                    this.onNotificationResult("NotificationSettingRequestKey", requestKey, bundle);
                });
                PermissionDialogFragment fragment = PermissionDialogFragment.newInstance("NotificationPermissionTag", R.string.permission_notification_dialog_text);
                final FragmentManager manager = getSupportFragmentManager();
                final FragmentTransaction ft = manager.beginTransaction();
                ft.add(fragment, null);
                ft.commitAllowingStateLoss();
            }
        } else {
            checkForegroundLocationPermission();
        }
    }

    /**
     * Check whether the passed intent relates to push notify information.
     * If so, the push notify URL is shown.
     *
     * @param intent intent of this activity
     * @return whether the process is ended at this point
     */
    private boolean handlePushNotifyIntent(final Intent intent) {
        Logger.debug(TAG, "checkPushNotifyIntent");

        // Clears the notification for both push-notify intent kinds, even when the URL is not
        // shown afterwards.
        if (PushNotifyHelper.isPushNotifyIntent(intent) || PushNotifyHelper.isAppFgPushNotifyIntent(intent)) {
            // Clear notification.
            PushNotifyHelper.cancelNotification(this);
        }
        // Tests the activity's own intent; onCreate passes getIntent(), so both checks look at the
        // same intent. Only the first kind can end the flow, and only when push reception is
        // enabled.
        if (PushNotifyHelper.isPushNotifyIntent(getIntent())) {
            if (PushHelper.isPushEnabled(this)) {
                // Push reception is enabled: show the notified URL.
                PushNotifyHelper.showPushNotifyUrl(this);
                return true;
            } else {
                Logger.info(TAG, "Ignore push notify information. (OFF)");
            }
        }
        return false;
    }

    /**
     * Returns null only for a null context; with no saved value it returns an empty string, which
     * never equals policyVersion, so the policy is shown again.
     */
    private static String loadSavedPolicyVersion(Context context) {
        if (context == null) {
            return null;
        }
        SharedPreferences pref = context.getSharedPreferences(prefName, MODE_PRIVATE);
        String savedPolicyVersion = pref.getString(replacedDateKey, "");
        return savedPolicyVersion;
    }

    /**
     * Finds the display name by index in two parallel arrays: if vals[2] equals the current mode,
     * entries[2] is returned. No match, or arrays of different length, gives null.
     */
    private String getCallHookModeName() {
        String callHookMode = OutgoingCallUtils.getCallHookMode(this);

        String[] entries = getResources().getStringArray(R.array.com0616_call_hook_mode_entries);
        String[] vals = getResources().getStringArray(R.array.com0616_call_hook_mode_vals);

        String name = null;

        if (entries != null && vals != null && entries.length == vals.length) {
            for (int i = 0; i < vals.length; i++) {
                if (callHookMode.equals(vals[i])) {
                    name = entries[i];
                    break;
                }
            }
        }

        return name;
    }

    /**
     * Fragment-result listener for the notification settings prompt; it only raises
     * notificationDialogDone, and onPostResume acts on it.
     */
    private void onNotificationResult(String requestKey, String requestKey2, Bundle bundle) {
        Logger.info(TAG, "onFragmentResult(key=" + requestKey + ") is called");
        notificationDialogDone = true;
    }

    /**
     * Fragment-result listener for the full-screen-intent prompt; it raises policyDialogDone,
     * which onPostResume turns into proceedNextCheck.
     */
    private void onFullScreenIntentResult(String requestKey, String requestKey2, Bundle bundle) {
        Logger.info(TAG, "onFragmentResult(key=" + requestKey + ") is called");
        policyDialogDone = true;
    }

    /**
     * Launchers are created as field initializers so registration happens before the activity is
     * started, as the Activity Result API requires; each forwards its result to
     * handleActivityResult with a fixed request code.
     */
    private final ActivityResultLauncher<Intent> batteryResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    ConfirmPermissionActivity.this.handleActivityResult(1001, result.getResultCode(), result.getData());
                }
            });

    private final ActivityResultLauncher<Intent> locationSettingsLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    ConfirmPermissionActivity.this.handleActivityResult(1002, result.getResultCode(), result.getData());
                }
            });

    private final ActivityResultLauncher<Intent> callRoleLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    ConfirmPermissionActivity.this.handleActivityResult(1003, result.getResultCode(), result.getData());
                }
            });

    /**
     * Request 1001 is the battery-exemption screen, 1002 the location source settings, 1003 the
     * call redirection role.
     */
    private void handleActivityResult(final int requestCode, final int resultCode, final Intent data) {
        Logger.info(TAG, "onActivityResult: requestCode=[" + requestCode + "]");
        if (requestCode == 1001) {
            Logger.info(TAG, "onActivityResult[REQ_CODE_IGNORE_BATTERY_OPTIMIZATIONS] "
                    + "IgnoreBatteryFlag=[" + isIgnoringBatteryOptimizations2() + "]");
            // Success continues to the runtime permissions; refusal shows the TerminateTag dialog
            // unless a terminate dialog is already up.
            if (isIgnoringBatteryOptimizations2()) {
                onBatteryOptimizationResult();
            } else {
                if (!terminateDialogShown) {
                    showTerminateDialog("TerminateTag", R.string.application_not_used_explain);
                } else {
                    // already displayed terminate dialog
                    Logger.info(TAG, "onActivityResult[REQ_CODE_IGNORE_BATTERY_OPTIMIZATIONS] terminate_dialog_displayed is true");
                }
            }
        } else if (requestCode == 1002) {
            // Continues to the battery step whatever the location state now is; below API 27 this
            // request code is never raised, since openLocationSourceSettings is reached only when
            // isLocationEnabled returns false.
            if (Build.VERSION.SDK_INT >= 27) {
                Logger.info(TAG, "onActivityResult[REQ_CODE_LOCATION_SOURCE_SETTINGS] "
                        + "LocationFlag=[" + isLocationEnabled() + "]");
                checkBatteryOptimizationOrProceed();
            }
        } else if (1003 == requestCode) {
            // A refused role falls back like an unavailable role: force-unhook dialog plus the
            // delayed preference, with the dialog button leading to proceedStarter.
            if (!OutgoingCallUtils.isCallRedirectionRoleHeld(this)) {
                showForceUnhookDialog();
                Logger.error(TAG, "User denied 'Call redirection role'. Fallback to unhook mode.");
                OutgoingCallUtils.setPrefBoolean(this, "force_call_unhook_delayed", true, false);
            } else {
                proceedStarter();
            }
        }
    }

    /**
     * Result handler for a granted battery exemption; the deferred case resumes from onResume
     * through policyPending.
     */
    private void onBatteryOptimizationResult() {
        Logger.info(TAG, "onActivityResult: isIgnoreBatteryOptimizations=[" + isIgnoringBatteryOptimizations2() + "]");
        // While in the background, defer the permission check until onResume().
        if (!inBackground) {
            confirmPermissions();
        } else {
            policyPending = true;
        }
    }

    @Override
    public void onDialogDismissed(int dialogId, Dialog dialog, Bundle data, DialogHelper sender) {
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        // Registered before super.onCreate so that DialogHelper fragments restored during
        // super.onCreate already get their callbacks when they attach.
        getSupportFragmentManager().addFragmentOnAttachListener(new FragmentOnAttachListener() {

            @Override
            public void onAttachFragment(@NonNull FragmentManager fragmentManager, @NonNull Fragment fragment) {
                if (fragment instanceof DialogHelper) {
                    ((DialogHelper) fragment).setCallbacks(ConfirmPermissionActivity.this);
                }
            }

        });
        super.onCreate(savedInstanceState);
        Logger.info(TAG, "onCreate");

        // An always-enabled callback swallows the back key, so the user cannot leave this gate
        // with back.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Ignore
                Logger.info(TAG, "Ignore back key");
            }
        };
        getOnBackPressedDispatcher().addCallback(callback);

        // Check whether this activity is called for push notification process.
        if (handlePushNotifyIntent(getIntent())) {
            finish();
            return;
        }

        // An active heads-up notification or call activity skips the policy and permission checks
        // and goes straight to the starter.
        if (isHeadsUpNotificationActive() || isCallActivityActive()) {
            Logger.info(TAG, "checkHeadsUpNotification (true) || checkCallActivityActive(true)");
            proceedStarter();
            return;
        }

        // The application converts the fixed version string to a number; isPolicyAccepted requires
        // that number to be positive.
        policyVersion = "20230201";
        BaseComApplication application = (BaseComApplication) getApplicationContext();
        policyVersionNumber = application.getVersionNumber(policyVersion);
        // An agreed policy with location and battery exemption in place goes straight to the
        // checks; an agreed policy with either missing shows the explanation first; otherwise the
        // policy page is shown.
        if (isPolicyAccepted()) {
            if (isLocationEnabled() && isIgnoringBatteryOptimizations2()) {
                proceedPermissionCheck();
            } else {
                showExplainPermission(false);
            }
        } else {
            showPrivacyPolicy("https://privacy.example/phone/privacy.html");
        }
    }

    /**
     * Shows the policy page with browser controls and an agree button. If the layout cannot be
     * inflated, the startup-failed dialog is shown instead; in both cases the update notice
     * follows when the saved version is older.
     */
    private void showPrivacyPolicy(String privacyPolicyUrl) {
        try {
            // Blocks the calling thread for 500 ms before inflating; an interrupt is only logged.
            Thread.sleep(500L);
        } catch (InterruptedException ex) {
            Logger.info(TAG, ex.toString());
            ex.printStackTrace();
        }
        try {
            setContentView(ResourceIds.LayoutIds.privacyPolicyLayout());
        } catch (Exception ex) {
            Logger.info(TAG, ex.toString());
            showStartupFailedDialog();
            // Notify new policy version available
            if (isPolicyVersionOutdated()) {
                showPolicyUpdateDialog();
            }
            return;
        }
        // The remote policy page is loaded into the layout's WebView; the custom clients and
        // JavaScript come from setupWebView on the next call.
        policyWebView = (WebView) findViewById(R.id.webBrowser);
        policyWebView.loadUrl(privacyPolicyUrl);
        setupWebView(policyWebView);
        setupBrowserControls();
        View agreeButton = findViewById(R.id.agree);
        // Agreeing saves the version first, so isPolicyAccepted succeeds on the next launch, then
        // replaces the policy content with the explanation in place when location or battery
        // exemption is missing.
        agreeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                savePolicyVersion();
                if (isLocationEnabled() && isIgnoringBatteryOptimizations2()) {
                    proceedPermissionCheck();
                } else {
                    showExplainPermission(true);
                }
            }
        });

        // Notify new policy version available
        if (isPolicyVersionOutdated()) {
            showPolicyUpdateDialog();
        }
    }

    /**
     * isRetry true inflates the explanation into the existing policy layout's parent after
     * clearing it; false sets it as the whole content after a 500 ms wait, falling back to the
     * explanation dialog if inflation fails.
     */
    private void showExplainPermission(boolean isRetry) {
        if (isRetry) {
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.privacy_policy_parent);
            linearLayout.removeAllViews();
            getLayoutInflater()
                    .inflate(ResourceIds.LayoutIds.explainPermissionLayout(), linearLayout);
        } else {
            try {
                Thread.sleep(500L);
            } catch (InterruptedException ex) {
                Logger.info(TAG, ex.toString());
                ex.printStackTrace();
            }
            try {
                setContentView(ResourceIds.LayoutIds.explainPermissionLayout());
            } catch (Exception ex) {
                Logger.info(TAG, ex.toString());
                showExplainPermissionDialog();
                return;
            }
        }
        explainWebView = (WebView) findViewById(R.id.webBrowser_explain_permission);
        // Locale.JAPAN is ja_JP, so only that exact default picks the Japanese asset; a default of
        // plain ja or ja_XX gets the English page.
        if (Locale.JAPAN.equals(Locale.getDefault())) {
            explainWebView.loadUrl("file:///android_asset/explain_permission_jp.html");
        } else {
            explainWebView.loadUrl("file:///android_asset/explain_permission_en.html");
        }
        View nextButton = findViewById(R.id.next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Location and battery exemption are re-checked here, since the user may have
                // changed them after reading.
                proceedPermissionCheck();
            }
        });
    }

    /**
     * Dialog form of the explanation, used when the explanation layout cannot be set and after
     * agreeing through the startup-failed dialog; its button runs onExplainNext.
     */
    private void showExplainPermissionDialog() {
        // Show the permission explanation dialog
        PermissionDialogFragment permissionDialogFragment =
                PermissionDialogFragment.newInstance("ExplainPermissionTag", R.string.explain_permission_dialog_text);
        final FragmentManager mgr = getSupportFragmentManager();
        final FragmentTransaction tran = mgr.beginTransaction();
        tran.add(permissionDialogFragment, null);
        tran.commitAllowingStateLoss();
    }

    /**
     * Outdated means a saved, non-empty version whose number is at least 1 and below the current
     * one: saved number 5 with current 7 gives true, while a saved number of 0 or an equal number
     * gives false.
     */
    private boolean isPolicyVersionOutdated() {
        String version = loadSavedPolicyVersion(this);
        BaseComApplication application = (BaseComApplication) getApplicationContext();
        int savedPolicyVersionNumber = application.getVersionNumber(version);
        if (!version.isEmpty() && (savedPolicyVersionNumber >= 1) && (savedPolicyVersionNumber < this.policyVersionNumber)) {
            return true;
        }
        return false;
    }

    /**
     * Asks PowerManager whether this package is exempt from battery optimizations.
     */
    private boolean isIgnoringBatteryOptimizations2() {
        PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(POWER_SERVICE);
        return powerManager.isIgnoringBatteryOptimizations(getPackageName());
    }

    /**
     * Below API 27 it reports true without checking; from 27 on it needs the GPS or the network
     * provider to be enabled, so one of the two is enough.
     */
    private boolean isLocationEnabled() {
        if (27 <= Build.VERSION.SDK_INT) {
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            boolean gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean wifiEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            Logger.info(TAG, "checkLocationPermission: gpsEnabled = [" + gpsEnabled + "], wifiEnabled = [" + wifiEnabled + "]");
            if (!gpsEnabled && !wifiEnabled) {
                return false;
            }
        }
        return true;
    }

    /**
     * Installs the link and progress handlers and enables JavaScript; in this file it is applied
     * only to policyWebView, which the link handler loads into.
     */
    private void setupWebView(WebView webView) {
        WebViewClient wc = new PageWebViewClient();
        webView.setWebViewClient(wc);
        WebChromeClient cc = new ProgressWebChromeClient();
        webView.setWebChromeClient(cc);

        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
    }

    /**
     * Wires the four policy-browser buttons to policyWebView; back and forward start disabled
     * until onPageFinished finds history.
     */
    private void setupBrowserControls() {
        backButton = (Button) findViewById(R.id.pp_wv_back);
        backButton.setEnabled(false);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled right away so repeated taps cannot queue several history moves;
                // onPageFinished re-enables it from canGoBack.
                view.setEnabled(false);
                policyWebView.goBack();
            }
        });

        forwardButton = (Button) findViewById(R.id.pp_wv_forward);
        forwardButton.setEnabled(false);
        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setEnabled(false);
                policyWebView.goForward();
            }
        });

        Button reloadButton = (Button) findViewById(R.id.pp_wv_reload);
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                policyWebView.reload();
            }
        });

        Button stopLoadingButton = (Button) findViewById(R.id.pp_wv_cancel);
        stopLoadingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                policyWebView.stopLoading();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.info(TAG, "onDestroy");
        // Drops a deferred confirmPermissions so it does not outlive this instance.
        policyPending = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.info(TAG, "onPause");
        // Marks the background state that onBatteryOptimizationResult checks while a settings
        // screen covers this activity.
        inBackground = true;
    }

    /**
     * Runs at most one pending step per resume, in this order, after clearing its flag; a flag
     * that stays set waits for a later resume.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        Logger.info(TAG, "onPostResume");
        if (locationResultPending) {
            locationResultPending = false;
            checkNotificationPermission();
        } else if (fullScreenResultPending) {
            fullScreenResultPending = false;
            checkNotificationPermissionStatus();
        } else if (notificationDialogDone) {
            notificationDialogDone = false;
            checkForegroundLocationPermission();
        } else if (notificationPending) {
            notificationPending = false;
            checkBackgroundLocationPermission();
        } else if (batteryResultPending) {
            batteryResultPending = false;
            checkFullScreenIntentPermission();
        } else if (policyDialogDone) {
            policyDialogDone = false;
            proceedNextCheck();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.info(TAG, "onResume");
        // Cleared before policyPending is checked, so a confirmPermissions started here runs in
        // the foreground state.
        inBackground = false;
        if (policyPending) {
            policyPending = false;
            confirmPermissions();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Logger.info(TAG, "onWindowFocusChanged: hasFocus=[" + hasFocus + "], mIsBackground=[" + inBackground +
                "], mIsAllGranted=[" + allGranted + "]");
    }

    /**
     * Builds the DialogHelper dialogs: id 1 is the non-cancelable force-unhook notice naming the
     * current hook mode, whose button runs proceedStarter; id 2 is the non-cancelable
     * policy-update notice. Any other id returns null.
     */
    @Override
    public Dialog createDialog(int dialogId, Bundle data, DialogHelper sender) {
        AlertDialog.Builder builder;
        int buttonTextId;
        DialogInterface.OnClickListener listener;
        if (dialogId == 1) {
            sender.setCancelable(false);
            String callHookModeName = data.getString("selected_call_hook_mode");
            builder = new AlertDialog.Builder(this)
                    .setTitle("")
                    .setMessage(getString(R.string.com0616_msg_force_call_unhook, callHookModeName));
            buttonTextId = ResourceIds.StringIds.forceUnhookDialogButton();
            listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    proceedStarter();
                }
            };
        } else if (dialogId == 2) {
            sender.setCancelable(false);
            builder = new AlertDialog.Builder(this)
                    .setTitle("")
                    .setMessage(getString(R.string.privacy_policy_update_dlg_message));
            buttonTextId = ResourceIds.StringIds.policyUpdateDialogButton();
            // No action beyond the default dismissal of the AlertDialog on its positive button.
            listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            };
        } else {
            return null;
        }
        return builder.setPositiveButton(buttonTextId, listener).create();
    }

    /**
     * Only logs each outcome and sets the pending flag for its request code; the next step itself
     * runs later from onPostResume, whether the permissions were granted or denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Logger.info(TAG, "onRequestPermissionsResult: " +
                        "requestCode=[" + requestCode + "]," +
                        " permissions.length=[" + permissions.length + "]," +
                        " grantResult.length=[" + grantResults.length + "]"
        );
        // Any request code other than the four issued by this activity just clears the in-progress
        // flag.
        if ((requestCode != 1000) &&
                (requestCode != 1004) &&
                (requestCode != 1005) &&
                (requestCode != 1006)
        ) {
            synchronized (requestLock) {
                requestInProgress = false;
            }
            return;
        }
        try {
            // An empty result array, as for an interrupted request, skips the remaining permission
            // checks and goes to proceedNextCheck at once.
            if (grantResults.length <= 0) {
                Logger.info(TAG, "grantResults.length == 0");
                proceedNextCheck();
                return;
            }
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                        Logger.info(TAG, "onRequestPermissionsResult: " + permissions[i] + " is denied.");
                    } else {
                        Logger.info(TAG, "onRequestPermissionsResult: " + permissions[i] + " is PERMANENTLY denied.");
                    }
                } else {
                    Logger.info(TAG, "onRequestPermissionsResult: " + permissions[i] + " is granted.");
                }
            }
            // Mapping used by onPostResume: 1000 leads to the notification check, 1006 to the
            // notification settings prompt, 1004 to the background location check, 1005 to the
            // full-screen-intent check.
            if (1000 == requestCode) {
                locationResultPending = true;
            } else if (1006 == requestCode) {
                fullScreenResultPending = true;
            } else if (1004 == requestCode) {
                notificationPending = true;
            } else if (1005 == requestCode) {
                batteryResultPending = true;
            }
        } finally {
            // Cleared in finally so that neither the early return nor an exception leaves later
            // requests blocked.
            synchronized (requestLock) {
                requestInProgress = false;
            }
        }
    }

    /**
     * The call redirection role check applies only from API 29; older devices go straight to the
     * starter.
     */
    private void proceedNextCheck() {
        Logger.info(TAG, "proceedNextCheck");
        if (Build.VERSION.SDK_INT >= 29) {
            checkCallHookMode();
        } else {
            proceedStarter();
        }
    }

    /**
     * Final step of every path that passes the gate: registers the telephony listener, releases
     * the network through NetworkActions, starts the starter activity and finishes this one.
     */
    private void proceedStarter() {
        Logger.info(TAG, "proceedStarter");
        // Preparation for telephony listener
        CallingStateMonitor.getInstance().registerTelephonyListener();

        NetworkActions.releaseNetwork(this);
        startStarterActivity();
        finish();
    }

    /**
     * Collects the state of every required permission; all granted continues to the notification
     * check, otherwise the whole array, granted ones included, is requested with code 1000.
     */
    private void confirmPermissions() {
        Logger.info(TAG, "confirmPermissions: start");
        boolean isAllGranted = true;
        boolean isSomeDenied = false;
        for (String permission : requiredPermissions) {
            int state = ContextCompat.checkSelfPermission(this, permission);
            if (state != PackageManager.PERMISSION_GRANTED) {
                isAllGranted = false;
                // Counts as denied only when a rationale should be shown; this flag is only logged
                // and does not change the flow.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                    Logger.info(TAG, "confirmPermissions: " + permission + " was denied.");
                    isSomeDenied = true;
                }
            }
        }
        allGranted = isAllGranted;
        Logger.info(TAG, "confirmPermissions: allGranted=[" + isAllGranted + "], denied=[" + isSomeDenied + "]");
        if (isAllGranted) {
            checkNotificationPermission();
            return;
        }
        // At most one outstanding request; if one is already running, its result resumes the
        // chain.
        synchronized (requestLock) {
            Logger.info(TAG, "confirmPermissions: mDoing=[" + requestInProgress + "]");
            if (!requestInProgress) {
                ActivityCompat.requestPermissions(this, requiredPermissions, 1000);
                requestInProgress = true;
            }
        }
    }

    /**
     * Requires the saved string to equal the current version and the current version number to be
     * positive; a missing save reads as an empty string and fails the match.
     */
    private boolean isPolicyAccepted() {
        String version = loadSavedPolicyVersion(this);
        return policyVersion != null && policyVersion.equals(version) && policyVersionNumber > 0;
    }

}
