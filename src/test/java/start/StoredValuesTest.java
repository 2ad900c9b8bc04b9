package start;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;

import app.contacts.ui.ImsActions;
import app.call.SettingStore;

import com.altaria.android.ims.call.ComApplication;
import com.altaria.android.ims.call.FreshProcess;
import com.altaria.android.ims.call.admin.Com9906Activity;
import com.altaria.android.ims.call.admin.Com9909Activity;
import com.altaria.android.util.SecureListPreference;
import com.garrebex.voip.android.com050plus.R;
import com.garrebex.voip.android.com050plus.client.push.PushActivity;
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

    @Test
    public void otherSettingsKeepAChangedValue() {
        // the items of the first start: the IP header TOS and the INVITE wait timer at their defaults
        SettingStore sip = new SettingStore(app, "framework", 2);
        OtherSettingActivity activity = Robolectric.buildActivity(OtherSettingActivity.class).setup().get();
        assertEquals("180", list(activity, "pref_invite_wait_timer").getSummary().toString());
        SecureListPreference tos = list(activity, "pref_sip_ip_header_tos");
        // the user picks the entry "160"
        tos.setValue(tos.getEntryValues()[1].toString());
        assertEquals(160, sip.getIntValue(65567));

        activity = Robolectric.buildActivity(OtherSettingActivity.class).setup().get();
        assertEquals("160", list(activity, "pref_sip_ip_header_tos").getSummary().toString());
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
}
