/*
 * Lets a tester set up and launch automated call tests. An IMS settings store (prefStore) holds
 * the test parameters, and the preference fields on screen mirror it. On resume every field is
 * loaded from the store with writes off, and only then is the change listener registered. After
 * that, each edited field is checked and written back through syncPref. The start button copies
 * the stored parameters into extras of an Intent for CallAutomationService and starts it, the stop
 * button stops that service, and onPause removes the listener.
 */
package com.altaria.android.ims.call.admin;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import com.garrebex.voip.android.test.CallAutomationService;
import com.altaria.android.ims.call.BasePreferenceActivity;
import com.altaria.android.ims.call.ResourceIds;
import com.altaria.android.ims.call.SpitzApplication;

import app.voip.bridge.ImsSettingsHandler;

import app.util.Logger;

import ims.ui.PrefKeys;
import ims.ui.ImsConstants;

import app.call.resolver.CallServiceResolver;

public class Com9926Activity extends BasePreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {
    /**
     * Default shared preferences that back the on-screen fields; used only to register and
     * unregister this activity as change listener.
     */
    private SharedPreferences prefs;
    /**
     * Store that holds the test settings under ImsConstants.LABEL; fields are copied from it on
     * load and written to it on change.
     */
    private ImsSettingsHandler prefStore;
    
    /**
     * Keeps the outgoing and incoming check boxes in step with the store. keyWrite names the box
     * that changed, key is the slot set true for it, and writePrefs says whether that box's state
     * is copied to the store before both boxes are reloaded from it.
     */
    private void syncDirectionPrefs(String keyWrite, int key, boolean writePrefs) {

        CheckBoxPreference outoingFlagPref = (CheckBoxPreference) findPreferenceByKey("com9926_key_is_outgoing");
        CheckBoxPreference incomingFlagPref = (CheckBoxPreference) findPreferenceByKey("com9926_key_is_incoming");

        // Both boxes must exist, since the end of the method sets each of them.
        if (outoingFlagPref == null || incomingFlagPref == null) {
            return;
        }

        // Checking one direction clears the other one.
        if (writePrefs) {
            boolean isOutgoing;
            int tmpKey;

            // tmpKey is the opposite slot: a checked outgoing box clears the incoming slot and
            // vice versa. isOutgoing holds the state of whichever box changed, not only the
            // outgoing one.
            if ("com9926_key_is_outgoing".equals(keyWrite)) {
                isOutgoing = outoingFlagPref.isChecked();
                tmpKey = PrefKeys.INCOMING_SLOT;
            }
            else {
                isOutgoing = incomingFlagPref.isChecked();
                tmpKey = PrefKeys.OUTGOING_SLOT;
            }

            // An unchecked box writes nothing, and the reload below shows the stored state again,
            // so a box is turned off by checking the other one.
            if (isOutgoing) {
                prefStore.setBoolean(ImsConstants.LABEL, key, true);
                prefStore.setBoolean(ImsConstants.LABEL, tmpKey, false);
            }
        }

        // Both boxes are always refreshed from the store, so one call for either key updates the
        // pair; this is why syncAllPrefs passes only the outgoing key.
        boolean outgoing = prefStore.getBoolean(ImsConstants.LABEL, PrefKeys.OUTGOING_SLOT);
        boolean incoming = prefStore.getBoolean(ImsConstants.LABEL, PrefKeys.INCOMING_SLOT);
        outoingFlagPref.setChecked(outgoing);
        incomingFlagPref.setChecked(incoming);
    }

    /**
     * Checks an integer field against the lower bound min and shows it with a "(default)" marker
     * when it matches the store's default. On load (writePrefs false) the text is first filled
     * from the store; on change the checked value is written back. Example: with min 5, text "3"
     * is rejected, so the field is reset to the default and the default is stored.
     */
    private void syncIntPref(String keyWrite, int key, boolean writePrefs, int min) {
        EditTextPreference pref = (EditTextPreference) findPreferenceByKey(keyWrite);
        if (pref == null) {
            return;
        }

        if (!writePrefs) {
            pref.setText(Integer.toString(prefStore.getIntValue(ImsConstants.LABEL, key)));
        }

        // defVal from getInt serves both as the fallback for bad text and as the value that gets
        // the "(default)" marker.
        int defVal = prefStore.getInt(ImsConstants.LABEL, key);
        String str = pref.getText();
        int value;
        String summary;

        try {
            value = Integer.parseInt(str);
            // Values below min take the same fallback path as non-numeric text; for the test count
            // min is 0, so only negatives are rejected.
            if(value < min) {
            	throw new NumberFormatException();
            }
        } catch (NumberFormatException e) {
            Logger.warn("Com9926Activity", "invalid int value(" + str + "), set default(" + defVal + ")", e);
            value = defVal;
            str = Integer.toString(defVal);
            // The field text is replaced too, so the screen does not keep the rejected input.
            pref.setText(str);
        }

        if (value == defVal) {
            summary = str + " (default)";
        }
        else {
            summary = str;
        }
        pref.setSummary(summary);

        if (writePrefs) {
            prefStore.setInt(ImsConstants.LABEL, key, value);
        }
    }

    /**
     * Routes a field key to its sync helper with the store slot it maps to; unknown keys,
     * including the start and stop buttons, are ignored. Both delay fields require at least 5 and
     * the test count at least 0.
     */
    private void syncPref(String key, boolean writePrefs) {
        if ("com9926_key_is_outgoing".equals(key)) {
            syncDirectionPrefs("com9926_key_is_outgoing", PrefKeys.OUTGOING_SLOT, writePrefs);
        }
        else if ("com9926_key_is_incoming".equals(key)) {
            syncDirectionPrefs("com9926_key_is_incoming", PrefKeys.INCOMING_SLOT, writePrefs);
        }
        else if ("com9926_key_remote_number".equals(key)) {
            syncStringPref("com9926_key_remote_number", PrefKeys.REMOTE_NUMBER, writePrefs);
        }
        else if ("com9926_key_stop_call_delay".equals(key)) {
            syncIntPref("com9926_key_stop_call_delay", PrefKeys.DELAY_STOP_CALL, writePrefs, 5);
        }
        else if ("com9926_key_accept_call_delay".equals(key)) {
            syncIntPref("com9926_key_accept_call_delay", PrefKeys.DELAY_ACCEPT_CALL, writePrefs, 5);
        }
        else if ("com9926_key_max_test_count".equals(key)) {
            syncIntPref("com9926_key_max_test_count", PrefKeys.MAX_TEST_COUNT, writePrefs, 0);
        }
    }

    /**
     * Loads every field from the store with writes off; it runs before the listener is registered,
     * so these updates are not written back.
     */
    private void syncAllPrefs() {
        syncPref("com9926_key_is_outgoing", false);
        syncPref("com9926_key_remote_number", false);
        syncPref("com9926_key_stop_call_delay", false);
        syncPref("com9926_key_accept_call_delay", false);
        syncPref("com9926_key_max_test_count", false);
    }

    /**
     * Same flow as syncIntPref for a text field but without validation: any text, including empty,
     * is shown and, on change, stored as it is.
     */
    private void syncStringPref(String keyWrite, int key, boolean writePrefs) {
        EditTextPreference pref = (EditTextPreference) findPreferenceByKey(keyWrite);
        if (pref == null) {
            return;
        }

        if (!writePrefs) {
            pref.setText(prefStore.getStringValue(ImsConstants.LABEL, key));
        }

        String defVal = prefStore.getString(ImsConstants.LABEL, key);
        String value = pref.getText();
        String summary;
        // TextUtils.equals treats two nulls as equal, so an unset field with no default still gets
        // the marker.
        if (TextUtils.equals(value, defVal)) {
            summary = value + " (default)";
        }
        else {
            summary = value;
        }
        pref.setSummary(summary);

        if (writePrefs) {
            prefStore.setString(ImsConstants.LABEL, key, value);
        }
    }

    @Override
    public void onHostReady() {
        super.onHostReady();
        // The start and stop entries are buttons rather than stored values; their clicks go to
        // onPreferenceClick.
        findPreferenceByKey("com9926_key_start").setOnPreferenceClickListener(this);
        findPreferenceByKey("com9926_key_stop").setOnPreferenceClickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Loads the layout that provides the com9926 keys looked up by the sync methods.
        setPreferenceFragment(ResourceIds.LayoutResources.getCom9926Layout());

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefStore = new ImsSettingsHandler(this);
    }

    @Override
    protected void onPause() {

        super.onPause();
        // Stops reacting to edits while paused; onResume reloads the fields before registering
        // again.
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceClick(Preference pref) {
        String key = pref.getKey();
        Logger.info("Com9926Activity", "onPreferenceClick, key=" + key + "]");

        Intent i = new Intent(this, CallAutomationService.class);

        if ("com9926_key_start".equals(key)) {
            // Roaming state comes from the resolver object that SpitzApplication holds under 2,
            // and it is sent as show_otoku.
            boolean isRoaming = ((CallServiceResolver) SpitzApplication.getObject(2)).isRoaming(this);
            boolean isOutgoing = prefStore.getBoolean(ImsConstants.LABEL, PrefKeys.OUTGOING_SLOT);
            String remoteNumber = prefStore.getStringValue(ImsConstants.LABEL, PrefKeys.REMOTE_NUMBER);
            // The initial, dial, start-call and close-otoku delays are read from the store even
            // though this screen edits none of them.
            int delayInitial = prefStore.getIntValue(ImsConstants.LABEL, PrefKeys.DELAY_INITIAL);
            int delayDial = prefStore.getIntValue(ImsConstants.LABEL, PrefKeys.DELAY_DIAL);
            int delayStartCall = prefStore.getIntValue(ImsConstants.LABEL, PrefKeys.DELAY_START_CALL);
            int delayStopCall = prefStore.getIntValue(ImsConstants.LABEL, PrefKeys.DELAY_STOP_CALL);
            int delayAcceptCall = prefStore.getIntValue(ImsConstants.LABEL, PrefKeys.DELAY_ACCEPT_CALL);
            int delayCloseOtoku = prefStore.getIntValue(ImsConstants.LABEL, PrefKeys.DELAY_CLOSE_OTOKU);
            int maxTestCount = prefStore.getIntValue(ImsConstants.LABEL, PrefKeys.MAX_TEST_COUNT);

            i.putExtra("is_outgoing", isOutgoing);
            i.putExtra("remote_number", remoteNumber);
            i.putExtra("delay_initial", delayInitial);
            i.putExtra("delay_dial", delayDial);
            i.putExtra("delay_start_call", delayStartCall);
            i.putExtra("delay_stop_call", delayStopCall);
            i.putExtra("delay_accept_call", delayAcceptCall);
            i.putExtra("delay_close_otoku", delayCloseOtoku);
            i.putExtra("show_otoku", isRoaming);
            i.putExtra("max_test_count", maxTestCount);

            // Each start sends the values stored at that moment; later edits take effect only on
            // the next start.
            startService(i);
        }
        else if ("com9926_key_stop".equals(key)) {
            // stopService matches on the component, so the Intent with no extras still names the
            // test service.
            stopService(i);
        }

        return false;
    }

    @Override
    protected void onResume() {

        super.onResume();

        // Fields are filled before the listener is added, so loading does not trigger writes back
        // to the store.
        syncAllPrefs();
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        Logger.info("Com9926Activity", "onSharedPreferenceChanged, key=" + key + "]");

        // Every change is treated as a user edit: it is checked and written to the store.
        syncPref(key, true);
    }
}
