/*
 * Base dialpad screen that keeps the entered number as a raw string in the number field's tag and
 * shows a normalized form as the field's text. Every edit path (key taps, long presses, delete,
 * paste, incoming intents, restored state) rewrites the tag, then refreshes the text, caller text,
 * contact name and toggle from it, and most paths then call the subclass's updateButtons.
 * Subclasses supply the views through the abstract getters, and onViewCreated wires listeners to
 * them. Carrier and VoIP calls each pass a permission check, with the number parked in a pending
 * field until a launcher result arrives, and the outcome goes to the CallListener. The tone
 * generator lives from onResume to onPause and the contacts observer from onViewCreated to
 * onDestroyView.
 */
package app.dialer;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentOnAttachListener;
import androidx.fragment.app.FragmentTransaction;

import com.altaria.android.ims.call.ResourceIds;
import com.altaria.android.ims.call.SpitzApplication;

import app.util.AppUtils;
import app.util.Logger;
import app.util.NetworkActions;

import app.device.DeviceEnvironment;
import app.call.ContactHelper;
import app.call.CallingStateMonitor;
import app.call.SipUriParser;
import app.call.resolver.CallServiceResolver;
import app.contacts.ui.ImsActions;
import app.permission.PermissionDialogFragment;

import carrier.AppPermissions;

import sip.core2.ProfileRegistry;

import account.AccountResolver;
import app.state.PushStateStore;

import java.util.List;
import java.util.Map;

public abstract class BaseDialerFragment extends Fragment
        implements ImsActions, ClipboardDialogFragment.ClipboardCallback, AppPermissions {

    public static final String ACTION_DIAL_INTENT = DeviceEnvironment.ACTION_PREFIX + "ACTION_DIAL";
    private static final String TAG = "BaseDialerFragment";
    /**
     * Each entry is one keypad key: the first char is what a tap appends and the char used to find
     * the key's view; a second char, present only on '*' and '0', is the '+' that a long press
     * inserts.
     */
    public static final char[][] DIAL_KEYS = new char[][]{{'1'}, {'2'}, {'3'}, {'4'}, {'5'}, {'6'}, {'7'}, {'8'}, {'9'}, {'*', '+'}, {'0', '+'}, {'#'}};
    private View backgroundView;
    private TextView numberField;
    private TextView nameField;
    private TextView toggleLabel;
    /**
     * Receives dial, call and send requests; it is null before setCallListener and after onDetach,
     * and requests made then are dropped.
     */
    private CallListener callListener;
    private ClipboardDialogFragment clipboardDialog;
    private CallServiceResolver dialerHelper;
    /**
     * Raw number kept across view destruction: written in onDestroyView, reapplied in
     * onViewCreated and reset in onCreate.
     */
    private String savedNumber;
    /**
     * Mirrors the last isPermissionGranted answer handled by updateToggle, starting false to match
     * the off state.
     */
    private boolean isToggled;
    /**
     * Contact name and phone id passed along with onCall; -1 means no known contact row. They are
     * set by updateContactName when the shown name changes and by dial extras in onResume.
     */
    private String pendingName = null;
    private long pendingPhoneId = -1L;
    private ToneGenerator toneGenerator;
    /**
     * Its handler runs on the main looper, so the view updates happen on the UI thread; on any
     * contacts change it re-renders the current raw number so the shown name follows edits to the
     * address book.
     */
    private final ContentObserver contactObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            String rawNumber = (String) numberField.getTag();
            numberField.setText(SipUriParser.normalize(rawNumber));
            dialerHelper.setCallerText(numberField, rawNumber);
            updateContactName(rawNumber);
            updateToggle(rawNumber);
        }
    };
    /**
     * Tracks whether registerContentObserver actually ran, since registration is skipped without
     * contact permission and unregistering must then be skipped too.
     */
    private boolean observerRegistered = false;
    /**
     * Registered as a field initializer because activity-result launchers must be registered
     * before the fragment is created. The result re-registers the telephony listener and refreshes
     * the stored permission state whatever the outcome, then either places the call or shows the
     * denial dialog.
     */
    private final ActivityResultLauncher<String[]> callPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            new ActivityResultCallback<Map<String, Boolean>>() {
                @Override
                public void onActivityResult(Map<String, Boolean> result) {
                    boolean isGranted = NetworkActions.allGranted(result);
                    Logger.info(TAG, "callPermissionCheckLauncher isGranted: " + isGranted);
                    CallingStateMonitor.getInstance().registerTelephonyListener();
                    NetworkActions.refreshPermissionState(getActivity());
                    onCallPermissionResult(isGranted);
                }
            }
    );
    /**
     * Numbers held while a permission request is in flight; each is reset to empty once its call
     * has been handed on.
     */
    private String pendingMicNumber = "";
    private String pendingCallNumber = "";
    /**
     * Requests a single permission; the Boolean result goes straight to onMicPermissionResult.
     */
    private final ActivityResultLauncher<String> micPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            new ActivityResultCallback<Boolean>() {
                @Override
                public void onActivityResult(Boolean result) {

                    Logger.info(TAG, "micPermissionCheckLauncher onActivityResult isGranted: " + result);
                    onMicPermissionResult(result);
                }
            }
    );

    protected abstract View getAddContactView();

    /**
     * Returns what NetworkActions.hasPermissions reports for READ_CONTACTS_PERMISSIONS; the denial
     * log reads entries 0 to 2, so that array needs at least three.
     */
    protected boolean hasContactPermission() {

        Logger.debug(TAG, "hasPermissionReadContacts: start");
        FragmentActivity activity = getActivity();
        String[] readContactsPermissions = AppPermissions.READ_CONTACTS_PERMISSIONS;
        boolean phoneGranted = NetworkActions.hasPermissions(activity, readContactsPermissions);
        if (!phoneGranted) {
            Logger.debug(TAG, "hasPermissionReadContacts: " + readContactsPermissions[0] + "," + readContactsPermissions[1] + "," + readContactsPermissions[2] + " is denied.");
            return false;
        }
        return true;
    }

    protected abstract TextView getNameField();

    protected abstract TextView getNumberField();

    protected abstract View getBackgroundView();

    protected abstract TextView getToggleButton();

    protected abstract View getCallButton();

    protected abstract View getVoipView();

    protected abstract View getDeleteButton();

    public void setCallListener(CallListener listener) {

        this.callListener = listener;
    }

    protected CallServiceResolver getCallHelper() {

        return this.dialerHelper;
    }

    /**
     * Adds a char to the end of the raw number. Once the length reaches the helper's limit for the
     * current value, tone code 21 plays and nothing changes; with a limit of 5, "12345" stays as
     * it is. Otherwise the key's tone plays and the new value is written to the tag before the
     * text, caller text, name, toggle and buttons are refreshed from it.
     */
    protected void appendDigit(char digit) {

        String currentValue = (String) this.numberField.getTag();
        if ((currentValue != null) && (currentValue.length() >= this.dialerHelper.getMaxLength(currentValue))) {

            playToneCode(21);
        } else {

            playToneForKey(digit);

            String newValue;
            if (TextUtils.isEmpty(currentValue)) {

                newValue = String.valueOf(digit);
            } else {

                newValue = currentValue + String.valueOf(digit);
            }

            this.numberField.setTag(newValue);
            this.numberField.setText(SipUriParser.normalize(newValue));
            this.dialerHelper.setCallerText(this.numberField, newValue);
            updateContactName(newValue);
            updateToggle(newValue);
            updateButtons();
        }
    }

    /**
     * Replaces the whole number with the helper's normalized form of raw, with no length check and
     * no tone; paste and the restore of the saved number come through here.
     */
    protected void setNumber(String raw) {

        String display = this.dialerHelper.normalizeNumber(raw);
        this.numberField.setTag(display);
        this.numberField.setText(SipUriParser.normalize(display));
        this.dialerHelper.setCallerText(this.numberField, display);
        updateContactName(display);
        updateToggle(display);
        updateButtons();
    }

    /**
     * Same limit and refresh as appendDigit but inserts at the front; a long press on '*' uses it,
     * so "123" becomes "+123".
     */
    private void prependDigit(char digit) {

        String currentValue = (String) this.numberField.getTag();
        if ((currentValue != null) && (currentValue.length() >= this.dialerHelper.getMaxLength(currentValue))) {

            playToneCode(21);
        } else {

            playToneForKey(digit);

            String newValue;
            if (TextUtils.isEmpty(currentValue)) {

                newValue = String.valueOf(digit);
            } else {

                newValue = String.valueOf(digit) + currentValue;
            }

            this.numberField.setTag(newValue);
            this.numberField.setText(SipUriParser.normalize(newValue));
            this.dialerHelper.setCallerText(this.numberField, newValue);
            updateContactName(newValue);
            updateToggle(newValue);
            updateButtons();
        }
    }

    /**
     * Called after changes to the number so the subclass can enable or disable its buttons.
     */
    public abstract void updateButtons();

    /**
     * Plays a 150 ms tone only when a generator exists, the relevant system setting is nonzero and
     * the ringer is in normal mode; each outcome leaves exactly one log message.
     */
    private void playToneCode(int code) {
        String message = null;

        if (this.toneGenerator == null) {

            message = "ToneGenerator = null";
        } else {

            // Devices with telephony follow the dial-pad tone setting, all others the general
            // sound-effects setting.
            boolean isTelephony = this.getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);

            // Stays 0 when the setting is missing, which suppresses the tone.
            int soundEffectsEnabled = 0;
            try {
                Logger.verbose(TAG, "FEATURE_TELEPHONY == " + isTelephony + " : " + (isTelephony ? "Settings.System.DTMF_TONE_WHEN_DIALING" : "Settings.System.SOUND_EFFECTS_ENABLED"));
                soundEffectsEnabled = isTelephony ? Settings.System.getInt(
                        this.getContentResolver2(),
                        Settings.System.DTMF_TONE_WHEN_DIALING
                ) : Settings.System.getInt(
                        this.getContentResolver2(),
                        Settings.System.SOUND_EFFECTS_ENABLED);
            } catch (Settings.SettingNotFoundException snfe) {

                Logger.error(TAG, "SettingNotFoundException=[" + snfe.getMessage() + "]");
            }

            if (soundEffectsEnabled == 0) {

                message = "Settings.System.DTMF_TONE_WHEN_DIALING or SOUND_EFFECTS_ENABLED=[false]";
            } else {

                AudioManager audioManager = (AudioManager) this.getActivity().getSystemService(Context.AUDIO_SERVICE);

                int ringerMode = audioManager.getRingerMode();

                // Silent and vibrate modes play no tone.
                if ((ringerMode == 0) || (ringerMode == 1)) {

                    message = "ringerMode=[" + ringerMode + "]";
                } else {

                    boolean response = this.toneGenerator.startTone(code, 150);
                    message = "ToneGenerator.invoke=[" + response + "]";
                }
            }
        }

        Logger.verbose(TAG, message);
    }

    /**
     * Maps '0' to '9' onto codes 0 to 9, '*' to 10, '#' to 11, '+' to 12 and any other char to 21,
     * the same code that plays when the number is full.
     */
    private void playToneForKey(char digit) {

        int code;
        switch (digit) {

            case '0':
                code = 0;
                break;
            case '1':
                code = 1;
                break;
            case '2':
                code = 2;
                break;
            case '3':
                code = 3;
                break;
            case '4':
                code = 4;
                break;
            case '5':
                code = 5;
                break;
            case '6':
                code = 6;
                break;
            case '7':
                code = 7;
                break;
            case '8':
                code = 8;
                break;
            case '9':
                code = 9;
                break;
            case '*':
                code = 10;
                break;
            case '#':
                code = 11;
                break;
            case '+':
                code = 12;
                break;
            default:
                code = 21;
        }

        playToneCode(code);
    }

    /**
     * Watches the contacts URI and its descendants, and only when contact permission is held.
     */
    private void registerContactObserver(ContentObserver contactObserver) {

        if (hasContactPermission()) {
            observerRegistered = true;

            getContentResolver2().registerContentObserver(ContactHelper.CONTACTS_URI, true, contactObserver);
        }
    }

    private void unregisterContactObserver(ContentObserver contactObserver) {

        if (observerRegistered) {

            getContentResolver2().unregisterContentObserver(contactObserver);
            observerRegistered = false;
        }
    }

    /**
     * Does nothing while the name field is hidden. Without permission or with an empty number it
     * clears the name; otherwise it shows the helper's display name and, when that is non-null and
     * lookupContact returns data, takes the name from index 0 and the phone id from index 1.
     */
    private void updateContactName(String rawNumber) {

        if (this.nameField.getVisibility() == View.VISIBLE) {

            String previousName = this.nameField.getText().toString();
            String resolvedName = null;
            long phoneId = -1L;

            if (!hasContactPermission() || (rawNumber == null) || (rawNumber.length() == 0)) {
                nameField.setText(null);
            } else {

                resolvedName = dialerHelper.getDisplayName(getActivity(), rawNumber);
                nameField.setText(resolvedName);

                if (resolvedName != null) {

                    List<Object> lookupData = ContactHelper.lookupContact(getActivity(), rawNumber);
                    if (!lookupData.isEmpty()) {

                        resolvedName = (String) lookupData.get(0);
                        phoneId = (Long) lookupData.get(1);
                    }
                }
            }

            // The pending name and id are kept only when this call changed the shown text; when it
            // did not, for instance when one more digit still resolves to the same name, they
            // reset to null and -1.
            if (!nameField.getText().toString().equals(previousName)) {

                pendingName = resolvedName;
                pendingPhoneId = phoneId;
            } else {

                pendingName = null;
                pendingPhoneId = -1L;
            }
        }
    }

    /**
     * Raw number from the tag, not the normalized display text; null when nothing has been entered
     * or after clearNumber.
     */
    protected String getNumber() {

        return (String) this.numberField.getTag();
    }

    protected long getPendingPhoneId() {

        return this.pendingPhoneId;
    }

    protected abstract String extractNumber(String raw);

    /**
     * Defaults to true when no listener is attached.
     */
    protected boolean isDialAllowed() {

        return this.callListener != null ? this.callListener.isDialAllowed() : true;
    }

    /**
     * Defaults to false when no listener is attached.
     */
    protected boolean isMicAllowed() {

        return this.callListener != null ? this.callListener.isMicAllowed() : false;
    }

    protected void sendNumber(String number) {

        if (this.callListener != null) {

            this.callListener.onSend(number);
        }
    }

    /**
     * Starts the carrier-call path: an empty number does nothing, otherwise the number waits in
     * pendingCallNumber while the phone permission is checked.
     */
    protected void onCallClick() {

        String number = (String) this.numberField.getTag();
        if (!TextUtils.isEmpty(number)) {

            dialWithPermission(number);
        }
    }

    private void dialWithPermission(String number) {

        this.pendingCallNumber = number;
        checkCallPermission();
    }

    /**
     * On denial a permission dialog is added to the child manager; commitAllowingStateLoss lets
     * this go ahead even if the result arrives after the fragment's state was saved.
     */
    private void onCallPermissionResult(boolean isGranted) {

        if (isGranted) {

            placeCall();
        } else {

            PermissionDialogFragment dialog = PermissionDialogFragment.newInstance("CellularPermission", ResourceIds.StringIds.cellularPermissionMessage());
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.add(dialog, null);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Example: "+81#1" reaches onDial as "%2B81%231"; the pending number is then emptied for the
     * next request.
     */
    private void placeCall() {

        // Percent-encode '+' and '#' before handing the number on.
        this.pendingCallNumber = this.pendingCallNumber.replace("+", "%2B");
        this.pendingCallNumber = this.pendingCallNumber.replace("#", "%23");
        dialNumber(this.pendingCallNumber);
        this.pendingCallNumber = "";
    }

    protected void dialNumber(String number) {

        if (this.callListener != null) {

            this.callListener.onDial(number);
        }
    }

    /**
     * Hands the number to onCall with the contact name and id resolved for it, or null and -1 when
     * there are none.
     */
    protected void placeMicCall(String phoneNumber) {

        if (this.callListener != null) {

            this.callListener.onCall(phoneNumber, this.pendingName, this.pendingPhoneId);
        }
    }

    /**
     * Starts the VoIP path, mirroring onCallClick but using the microphone permission and
     * pendingMicNumber.
     */
    protected void onVoipClick() {

        String number = getNumber();
        if (!TextUtils.isEmpty(number)) {

            callWithMicPermission(number);
        }
    }

    private void callWithMicPermission(String number) {

        this.pendingMicNumber = number;
        checkMicPermission();
    }

    /**
     * Chooses the listener method by isBlockedNumber: false sends the number through onSend, true
     * passes it to onCall with the pending contact data. The pending number is emptied afterwards.
     */
    private void proceedCall() {

        if (!this.dialerHelper.isBlockedNumber(getActivity(), pendingMicNumber)) {

            sendNumber(pendingMicNumber);
        } else {
            placeMicCall(pendingMicNumber);
        }

        this.pendingMicNumber = "";
    }

    private void onMicPermissionResult(boolean isGranted) {

        if (isGranted) {

            proceedCall();
        } else {

            PermissionDialogFragment dialog_fragment = PermissionDialogFragment.newInstance("MicrophonePermission", ResourceIds.StringIds.microphonePermissionMessage());
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.add(dialog_fragment, null);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Reads the key's char pair from its tag, so it depends on the key having two chars, which
     * setupDialKey ensures by adding the long-press listener only then. A long press on '0'
     * appends the second char and one on '*' prepends it, so "44" becomes "44+" or "+44".
     */
    protected void onDialKeyLongClick(View view) {

        char c0 = ((char[]) view.getTag())[0];
        char c1 = ((char[]) view.getTag())[1];

        if (c0 == '0') {

            Logger.debug(TAG, "onLongPressDialKeyClick c0=[" + c0 + "], c1=[" + c1 + "]");
            appendDigit(c1);
        } else if (c0 == '*') {

            Logger.debug(TAG, "onLongPressDialKeyClick c0=[" + c0 + "], c1=[" + c1 + "]");
            prependDigit(c1);
        } else {

            Logger.debug(TAG, "onLongPressDialKeyClick nothing c0=[" + c0 + "], c1=[" + c1 + "]");
        }
    }

    /**
     * Removes the last raw char, so "123" becomes "12", and re-renders; on an empty number only
     * updateButtons runs. No tone or length check applies here.
     */
    protected void onDeleteClick() {

        String currentValue = (String) this.numberField.getTag();

        if (!TextUtils.isEmpty(currentValue)) {

            String updatedValue = currentValue.substring(0, currentValue.length() - 1);
            this.numberField.setTag(updatedValue);
            this.numberField.setText(SipUriParser.normalize(updatedValue));
            this.dialerHelper.setCallerText(this.numberField, updatedValue);
            updateContactName(updatedValue);
            updateToggle(updatedValue);
        }

        updateButtons();
    }

    /**
     * Always returns true so the delete key consumes the long press; the number is cleared only
     * when it is non-empty.
     */
    protected boolean onClearLongClick() {

        String currentValue = (String) this.numberField.getTag();
        if (!TextUtils.isEmpty(currentValue)) {

            clearNumber();
        }

        return true;
    }

    /**
     * Flips isToggled only when it differs from the helper's answer for this number, so afterwards
     * the two agree. Example: with isToggled false and granted true it shows the on label and sets
     * the background drawable to level 1; a later false answer shows the off label and level 0.
     * Repeated equal answers change nothing.
     */
    protected void updateToggle(String number) {

        boolean granted = this.dialerHelper.isPermissionGranted(getActivity(), number);
        if (this.isToggled != granted) {

            if (this.isToggled) {

                this.toggleLabel.setText(getString(ResourceIds.StringIds.toggleOffLabel()));
                this.backgroundView.getBackground().setLevel(0);
            } else {

                this.toggleLabel.setText(getString(ResourceIds.StringIds.toggleOnLabel()));
                this.backgroundView.getBackground().setLevel(1);
            }

            this.isToggled = !this.isToggled;
        }
    }

    /**
     * Gives the clipboard dialog the displayed, normalized text rather than the raw tag.
     */
    @Override
    public String getText2() {

        return this.numberField.getText().toString();
    }

    /**
     * Pasted text arrives here and is normalized by setNumber.
     */
    @Override
    public void setText(String text) {

        setNumber(text);
    }

    /**
     * Any ClipboardDialogFragment attached to the child manager, including one the framework
     * restores, gets this fragment as its callback, since the dialog's callback field is not saved
     * with it.
     */
    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        FragmentManager childManager = getChildFragmentManager();
        childManager.addFragmentOnAttachListener(new FragmentOnAttachListener() {
            @Override
            public void onAttachFragment(@NonNull FragmentManager fragmentManager, @NonNull Fragment fragment) {

                Logger.debug(TAG, "onAttachFragment: " + fragment);
                if ((fragment != null) && (fragment instanceof ClipboardDialogFragment)) {

                    ((ClipboardDialogFragment) fragment).setCallback(BaseDialerFragment.this);
                }
            }
        });
    }

    /**
     * Fetches the call helper as SpitzApplication object 2; every rendering path uses it, so
     * nothing may render before this runs. The clipboard dialog is reused when a fragment tagged
     * "clipboard" exists in the parent manager, otherwise a new one is created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Logger.debug(TAG, "onCreate");

        this.dialerHelper = (CallServiceResolver) SpitzApplication.getObject(2);

        FragmentManager parentManager = getParentFragmentManager();
        Fragment fragment = parentManager.findFragmentByTag("clipboard");

        this.clipboardDialog = ((fragment != null) && (fragment instanceof ClipboardDialogFragment)) ? (ClipboardDialogFragment) fragment : new ClipboardDialogFragment();

        this.savedNumber = null;
    }

    /**
     * Saves the raw number before the view goes, so onViewCreated can restore it, and drops the
     * contacts observer, whose callback touches the views.
     */
    @Override
    public void onDestroyView() {

        Logger.debug(TAG, "onDestroyView");

        this.savedNumber = getNumber();

        unregisterContactObserver(contactObserver);

        super.onDestroyView();
    }

    /**
     * Clears the listener, so requests made after detaching are ignored.
     */
    @Override
    public void onDetach() {

        super.onDetach();

        Logger.debug(TAG, "onDetach");

        this.callListener = null;
    }

    /**
     * Stops and releases the tone generator; onResume creates a fresh one.
     */
    @Override
    public void onPause() {

        super.onPause();

        Logger.debug(TAG, "onPause");

        if (this.toneGenerator != null) {

            this.toneGenerator.stopTone();
            this.toneGenerator.release();
            this.toneGenerator = null;
        }
    }

    /**
     * Creates the tone generator at volume 80 on the music stream; if that fails it stays null and
     * tones are only logged as skipped. It then applies any pending dial request, taken from the
     * Intent stored as SpitzApplication object 5 or from the activity intent's data, and finally
     * refreshes the buttons.
     */
    @Override
    public void onResume() {

        super.onResume();

        Logger.debug(TAG, "onResume");

        try {

            this.toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 80);
        } catch (Exception e) {

            Logger.warn(TAG, "ToneGenerator create failed...", e);
        }

        FragmentActivity activity = getActivity();
        Intent intent = activity.getIntent();

        Uri data = intent.getData();

        Logger.info(TAG, "onResume: intent data=[" + data + "]");
        Logger.info(TAG, "onResume: intent [" + intent + "]");

        Intent extraIntent = (Intent) SpitzApplication.getObject(5);

        // A stored dial Intent first clears the pending phone id, so the branch below can still
        // run when the account has no profile.
        if (extraIntent != null) {

            this.pendingPhoneId = -1L;
        }

        // A stored Intent with a profiled account supplies number, name, label and phone id from
        // its extras; the name is shown with the label after three spaces, and the Intent is
        // removed so it applies only once.
        if ((extraIntent != null) && ProfileRegistry.NONE != ProfileRegistry.getBase(AccountResolver.resolve(getActivity()))) {

            Logger.info(TAG, "INTENT_ACTION_DIAL");

            String phone = extraIntent.getStringExtra("EXTRA_NUMBER");
            this.pendingName = extraIntent.getStringExtra("EXTRA_NAME");
            String label = extraIntent.getStringExtra("EXTRA_LABEL");
            this.pendingPhoneId = extraIntent.getLongExtra("EXTRA_PHONEID", -1L);

            String display = this.dialerHelper.normalizeNumber(phone);
            this.numberField.setTag(display);
            this.numberField.setText(SipUriParser.normalize(display));
            this.dialerHelper.setCallerText(this.numberField, display);

            if ((this.pendingName != null) && (label != null)) {

                this.nameField.setText(this.pendingName + "   " + label);
            } else {

                updateContactName(display);
            }

            updateToggle(display);
            SpitzApplication.setObject(5, null);
        } else if (this.pendingPhoneId == -1L) {

            if (extraIntent != null) {

                data = extraIntent.getData();
                Logger.info(TAG, "onResume: uri [" + data + "]");
                SpitzApplication.setObject(5, null);
            }

            if (data != null) {

                Logger.info(TAG, "onResume: set dial=[" + data + "]");
                String phone = extractNumber(data.toString());

                String display = this.dialerHelper.normalizeNumber(phone);
                this.numberField.setTag(display);

                // Clears the activity intent's data so the next onResume does not overwrite later
                // edits with the same number.
                intent.setData(null);
            }

            // Re-renders from the tag whether or not a URI was applied, so a number restored
            // earlier also gets its name and toggle refreshed.
            String current = (String) this.numberField.getTag();
            this.numberField.setText(SipUriParser.normalize(current));
            this.dialerHelper.setCallerText(this.numberField, current);
            updateContactName(current);
            updateToggle(current);
        }

        updateButtons();
    }

    /**
     * Caches the subclass views and attaches listeners. A getter that returns null is skipped,
     * except for the name, number, toggle and background views, which the rendering methods use
     * directly and which therefore must be non-null.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        this.backgroundView = getBackgroundView();

        this.numberField = getNumberField();
        if (this.numberField != null) {

            this.numberField.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    // Long-pressing the number opens the copy/paste dialog in the child manager,
                    // where onAttach hands it its callback.
                    clipboardDialog.show(getChildFragmentManager(), "clipboard");

                    return false;
                }
            });
        }

        this.nameField = getNameField();

        this.toggleLabel = getToggleButton();

        View callButton = getCallButton();
        if (callButton != null) {

            callButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

                    onCallClick();

                    // The outgoing mode is recorded after onCallClick even when the number is
                    // empty and nothing was dialed.
                    PushStateStore.record(getContext(), "outgo_mobile_mode");
                }
            });
        }

        View voipButton = getVoipView();
        if (voipButton != null) {

            voipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

                    onVoipClick();

                    PushStateStore.record(getContext(), "outgo_voip");
                }
            });
        }

        View deleteButton = getDeleteButton();
        if (deleteButton != null) {

            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

                    onDeleteClick();
                }
            });

            deleteButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {

                    return onClearLongClick();
                }
            });
        }

        View addContactButton = getAddContactView();
        if (addContactButton != null) {

            addContactButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the insert-or-edit contact screen prefilled with the raw number; does
                    // nothing when the number is empty.
                    String currentNumber = (String) numberField.getTag();
                    if (!TextUtils.isEmpty(currentNumber)) {
                        Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                        intent.setType(ContactHelper.CONTACT_MIME_TYPE);
                        intent.putExtra(ContactHelper.EXTRA_PHONE, currentNumber);
                        AppUtils.startActivitySafely(getContext(), intent);
                    }
                }
            });
        }

        // Only keys whose view the subclass provides get wired.
        for (char[] keyInfo : DIAL_KEYS) {

            View keyView = getDialKeyView(keyInfo[0]);
            if (keyView != null) {

                setupDialKey(keyView, keyInfo);
            }
        }

        // Registered after the views are cached, because onChange reads the number and name
        // fields.
        registerContactObserver(this.contactObserver);

        // Restores the number saved by onDestroyView when the view is recreated.
        if (!TextUtils.isEmpty(this.savedNumber)) {

            setNumber(this.savedNumber);
        }

        Logger.debug(TAG, "onViewCreated");
    }

    protected abstract View getDialKeyView(char digit);

    /**
     * Stores the key's chars in the view tag, where the click and long-click handlers read them; a
     * tap appends the first char, and only keys with a second char also get a long press.
     */
    protected void setupDialKey(View view, char[] keyInfo) {

        view.setTag(keyInfo);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                char digit = ((char[]) v.getTag())[0];
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                appendDigit(digit);
            }
        });

        if (keyInfo.length > 1) {

            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    onDialKeyLongClick(v);
                    return true;
                }
            });
        }
    }

    /**
     * Places the call at once when the phone permissions are already held; otherwise the rationale
     * check is only logged and the system request is launched, with the outcome arriving in
     * callPermissionLauncher.
     */
    protected void checkCallPermission() {

        Logger.debug(TAG, "checkPermissionCallPhoneGranted: start");
        String[] phonePermission = AppPermissions.CALL_PHONE_PERMISSIONS;
        boolean granted = NetworkActions.hasPermissions(getActivity(), phonePermission);

        if (granted) {

            placeCall();
        } else {

            if (NetworkActions.shouldShowRationale(getActivity(), phonePermission)) {

                Logger.info(TAG, "shouldShowRequestPermissionRationale");
            }

            this.callPermissionLauncher.launch(phonePermission);
        }
    }

    /**
     * Works like checkCallPermission, but only the first entry of MICROPHONE_PERMISSIONS is
     * requested through the launcher.
     */
    protected void checkMicPermission() {

        Logger.debug(TAG, "checkPermissionMicrophoneGranted: start");
        String[] micPermission = AppPermissions.MICROPHONE_PERMISSIONS;
        boolean granted = NetworkActions.hasPermissions(getActivity(), micPermission);

        if (granted) {

            proceedCall();
        } else {

            if (NetworkActions.shouldShowRationale(getActivity(), micPermission)) {

                Logger.info(TAG, "shouldShowRequestPermissionRationale");
            }

            this.micPermissionLauncher.launch(micPermission[0]);
        }
    }

    /**
     * Needs an attached activity; the tone settings lookup and observer registration and removal
     * use it.
     */
    protected ContentResolver getContentResolver2() {

        return getActivity().getContentResolver();
    }

    protected String getPendingName() {

        return this.pendingName;
    }

    /**
     * Resets the raw tag, both fields and the toggle to the empty state; unlike the other edit
     * paths it leaves the pending name and id untouched.
     */
    public void clearNumber() {

        this.numberField.setTag(null);
        this.numberField.setText(null);
        this.nameField.setText(null);
        updateToggle(null);
        updateButtons();
    }

    /**
     * Implemented by the host to carry out the dialer's requests: onDial gets the percent-encoded
     * carrier number, onSend and onCall get the VoIP number, and the two queries back
     * isDialAllowed and isMicAllowed.
     */
    public interface CallListener {

        void onCall(String rawNumber, String contactName, long phoneId);

        boolean isMicAllowed();

        boolean isDialAllowed();

        void onSend(String number);

        void onDial(String number);
    }
}
