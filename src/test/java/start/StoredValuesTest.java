package start;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;

import app.contacts.ui.ImsActions;
import app.call.SettingStore;
import app.util.FileUtils;

import com.altaria.android.ims.call.ComApplication;
import com.altaria.android.ims.call.FreshProcess;
import com.altaria.android.ims.call.admin.Com9921Activity;
import com.altaria.android.ims.call.admin.Com9906Activity;
import com.altaria.android.ims.call.admin.Com9909Activity;
import com.altaria.android.util.SecureListPreference;
import com.garrebex.voip.android.com050plus.R;
import com.garrebex.voip.android.com050plus.client.push.PushActivity;
import com.garrebex.voip.android.com050plus.setting.AdvanceSettingActivity;
import com.garrebex.voip.android.com050plus.setting.ChangeCustomerInformationActivity;
import com.garrebex.voip.android.com050plus.setting.OtherSettingActivity;
import com.garrebex.voip.android.com050plus.setting.SettingAppliAndCallActivity;
import com.garrebex.voip.android.com050plus.setting.TestCallActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Under the manifest's ComApplication, with the settings of a first start: the screens that read
 * values in their stored form (list preferences, hidden resources) show and keep plain values.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StoredValuesTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        FreshProcess.begin();
        app = RuntimeEnvironment.getApplication();
        ComApplication.initSettings("StoredValuesTest", app);
    }

    @After
    public void tearDown() throws Exception {
        FreshProcess.end();
    }

    private static SecureListPreference list(FragmentActivity activity, String key) {
        return ((PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentById(android.R.id.content)).findPreference(key);
    }

    /** The first number of the admin screen Com9921. */
    private EditTextPreference firstNumber(Com9921Activity admin) {
        return ((PreferenceFragmentCompat) admin.getSupportFragmentManager().findFragmentById(android.R.id.content))
                .findPreference(app.getString(R.string.com9921_first_number_key));
    }

    /** Picks an entry in the list's dialog, as the user does. */
    private static void pick(FragmentActivity activity, String key, int entry) {
        list(activity, key).performClick();
        ShadowLooper.idleMainLooper();
        ListView entries = ((androidx.appcompat.app.AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG")).getDialog()).getListView();
        entries.performItemClick(null, entry, entry);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void otherSettingsOpenFromAdvancedKeepChangesAndReset() {
        // the items of the first start: the IP header TOS and the INVITE wait timer at their defaults
        SettingStore sip = new SettingStore(app, "framework", 2);
        SettingStore call = new SettingStore(app, "spitz.call", 2);
        AdvanceSettingActivity advanced = Robolectric.buildActivity(AdvanceSettingActivity.class).setup().get();
        View button = advanced.findViewById(R.id.com0616_btn_other_settings);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ActivityController<OtherSettingActivity> first = Robolectric.buildActivity(OtherSettingActivity.class,
                shadowOf(advanced).getNextStartedActivity()).setup();
        OtherSettingActivity activity = first.get();
        assertTrue(list(activity, "pref_invite_wait_timer").isShown());
        assertEquals("180", list(activity, "pref_invite_wait_timer").getSummary().toString());
        assertTrue(list(activity, "pref_esound_spk_channel").isShown());
        // sampling rate and DTMF duration start at values of their lists
        assertEquals("8000", list(activity, "pref_esound_sampling_rate").getSummary().toString());
        assertEquals("100", list(activity, "pref_esound_dtmf_duration").getSummary().toString());
        pick(activity, "pref_sip_ip_header_tos", 1);
        pick(activity, "pref_esound_spk_channel", 1);
        assertEquals(160, sip.getIntValue(65567));
        assertEquals(1, call.getIntValue(1114172));
        first.pause().stop().destroy();

        activity = Robolectric.buildActivity(OtherSettingActivity.class).setup().get();
        assertEquals("160", list(activity, "pref_sip_ip_header_tos").getSummary().toString());
        assertEquals("1", list(activity, "pref_esound_spk_channel").getSummary().toString());
        ((PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(android.R.id.content))
                .findPreference("pref_other_init").performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, sip.getIntValue(65567));
        assertEquals(0, call.getIntValue(1114172));
        assertEquals("0", list(activity, "pref_sip_ip_header_tos").getSummary().toString());
    }

    @Test
    public void otherSettingsLeaveTheAdminNumbersAlone() {
        ActivityController<Com9921Activity> admin = Robolectric.buildActivity(Com9921Activity.class).setup();
        firstNumber(admin.get()).setText("7");
        admin.pause().stop().destroy();
        ActivityController<OtherSettingActivity> other = Robolectric.buildActivity(OtherSettingActivity.class).setup();
        pick(other.get(), "pref_esound_ip_precedence", 1);
        pick(other.get(), "pref_esound_dtmf_duration", 1);
        other.pause().stop().destroy();

        assertEquals("7", firstNumber(Robolectric.buildActivity(Com9921Activity.class).setup().get()).getText());
        OtherSettingActivity reopened = Robolectric.buildActivity(OtherSettingActivity.class).setup().get();
        assertEquals("5", list(reopened, "pref_esound_ip_precedence").getSummary().toString());
        assertEquals("200", list(reopened, "pref_esound_dtmf_duration").getSummary().toString());
    }

    @Test
    public void crashReportOfTheMainProcessIsNamedWithItsPrefix() throws Exception {
        // the handler that ComApplication installed; a thread dies of an exception
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("crash");
        });
        crashing.setUncaughtExceptionHandler(Thread.getDefaultUncaughtExceptionHandler());
        crashing.start();
        crashing.join();
        String[] names = FileUtils.getStorageDir(app, app.getString(R.string.crash_log_dir)).list();
        assertEquals(1, names.length);
        assertTrue(names[0], names[0].matches("crash_-\\d{8}-\\d{6}\\.txt"));
    }

    @Test
    public void appAndCallSettingsKeepThePushNoticeSwitch() {
        SettingAppliAndCallActivity settings = Robolectric.buildActivity(SettingAppliAndCallActivity.class).setup().get();
        CheckBox push = settings.findViewById(R.id.com0602_check_push_enabled);
        assertTrue(push.isShown());
        assertFalse(push.isChecked());
        // the switch asks on the push screen; Yes turns the notices on
        settings.findViewById(R.id.com0602_btn_push_enabled).performClick();
        IntentForResult asked = shadowOf(settings).getNextStartedActivityForResult();
        PushActivity screen = Robolectric.buildActivity(PushActivity.class, asked.intent).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        shadowOf(settings).receiveResult(asked.intent, shadowOf(screen).getResultCode(), null);
        assertTrue(push.isChecked());

        settings = Robolectric.buildActivity(SettingAppliAndCallActivity.class).setup().get();
        assertTrue(((CheckBox) settings.findViewById(R.id.com0602_check_push_enabled)).isChecked());
    }

    @Test
    public void adminListsShowTheirValues() {
        Com9906Activity codecs = Robolectric.buildActivity(Com9906Activity.class).setup().get();
        assertNotNull(list(codecs, "pref_codec_3g").getEntry());
        Com9909Activity media = Robolectric.buildActivity(Com9909Activity.class).setup().get();
        assertEquals("0 (default)", list(media, "pref_packet_time").getSummary().toString());
    }

    @Test
    public void clearedAdminNumberKeepsItsStoredValue() {
        Com9909Activity media = Robolectric.buildActivity(Com9909Activity.class).setup().get();
        EditTextPreference jitter = ((PreferenceFragmentCompat) media.getSupportFragmentManager()
                .findFragmentById(android.R.id.content)).findPreference("pref_jitter_size");
        String stored = jitter.getText();
        jitter.setText("");
        assertEquals(stored, jitter.getText());
        assertEquals(stored, Integer.toString(new SettingStore(app, "spitz.call", 2).getIntValue(65558)));
    }

    @Test
    public void webBillLinkOpensTheBillAddress() {
        HashMap<String, Object> customer = new HashMap<>();
        customer.put("postNm", "1000001");
        customer.put("contactNm", "0312345678");
        ChangeCustomerInformationActivity activity = Robolectric.buildActivity(ChangeCustomerInformationActivity.class,
                new Intent(app, ChangeCustomerInformationActivity.class).putExtra("param", customer)).setup().get();
        TextView attention = activity.findViewById(R.id.com0702_tview11);
        URLSpan[] links = ((Spanned) attention.getText()).getSpans(0, attention.length(), URLSpan.class);
        links[0].onClick(attention);
        // an address on this machine, not its stored form
        assertEquals("127.0.0.1", shadowOf(app).getNextStartedActivity().getData().getHost());
    }

    @Test
    public void testCallStartsItsReadyTimer() throws Exception {
        TestCallActivity activity = Robolectric.buildActivity(TestCallActivity.class,
                new Intent(ImsActions.ACTION_IMS_CALL)).setup().get();
        assertFalse(activity.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
        // no IMS service comes up: when the ready timer runs out, the call is given up
        Thread.sleep(3500);
        ShadowLooper.idleMainLooper();
        assertNotNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void testCallScreenClosesAMomentAfterItsEnd() {
        TestCallActivity activity = Robolectric.buildActivity(TestCallActivity.class,
                new Intent(ImsActions.ACTION_IMS_CALL)).setup().get();
        // the user cancels the test call: "Call ended", then the screen closes by itself
        activity.findViewById(R.id.get_end_call_stub_id).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.sp54_stat), ((TextView) activity.findViewById(R.id.sp50_test_state)).getText().toString());
        assertFalse(activity.isFinishing());
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(activity.isFinishing());
    }
}
