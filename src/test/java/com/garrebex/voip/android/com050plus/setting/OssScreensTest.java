package com.garrebex.voip.android.com050plus.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.altaria.android.ims.call.BaseComApplication;
import com.altaria.android.ims.call.LifecycleCallbacksSupportApplication;
import com.altaria.android.ims.call.SpitzApplication;
import com.garrebex.voip.android.client.http.FileCookieStore;
import com.garrebex.voip.android.com050plus.R;

import app.call.ComUtil;
import app.form.StartKnrMenu;
import app.jaltatix.CoreConfig;
import app.jaltatix.VoIPSettingsAdapter;
import app.notification.ResourceProvider;
import app.notification.ResourceRegistry;
import ims.ui.ImsConstants;
import ims.ui.PrefKeys;
import oss.OssUtil;
import oss.standin.OssStandInServer;
import pcall.network.PlainHttpClientFactory;

import java.util.HashMap;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.AbstractHttpClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The account screens against the account stand-in: sign-in, password change and cancellation;
 * a form with an empty required field shows its error and sends nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LifecycleCallbacksSupportApplication.class)
public class OssScreensTest {
    private OssStandInServer server;
    private OssStandInServer.Account account;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = new OssStandInServer();
        server.start();
        account = server.addAccount("05012345678", "secret12");
        context = RuntimeEnvironment.getApplication();
        ResourceRegistry.register(new ResourceProvider());
        // The flag that the app sets at its start: no incoming call is being taken.
        SpitzApplication.setObject(3, Boolean.FALSE);
        // The app writes its setting items with their defaults; the OSS server setting is then
        // pointed at the stand-in's port on this machine.
        new VoIPSettingsAdapter(context, new CoreConfig(ImsConstants.LABEL,
                new BaseComApplication.SettingsAccessor(context))).start();
        assertTrue(ComUtil.updateIntSettingForCall(context, PrefKeys.OSS_SERVER_PORT, server.getPort()));
        OssUtil.setPhoneNumber(context, "05012345678");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Signs in as the screens do, so their session cookie is the stand-in's. */
    private void signIn() {
        HttpClient client = new PlainHttpClientFactory().createClient();
        ((AbstractHttpClient) client).setCookieStore(new FileCookieStore(context, "oss_cookie.dat"));
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("no050", "05012345678");
        params.put("pw050", account.password);
        new StartKnrMenu(context, client, "compatibility", params).send();
    }

    /** Runs the main looper until the screen starts another one (the request runs on its own thread). */
    private static Intent nextStarted(Activity activity) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) {
                return started;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no screen started");
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void signInOpensTheAdministrationMenu() throws Exception {
        Pw1Activity activity = Robolectric.buildActivity(Pw1Activity.class).setup().get();
        type(activity, R.id.com_pw1_etxt01, "secret12");
        activity.findViewById(R.id.com_pw1_btn02).performClick();

        Intent started = nextStarted(activity);
        assertEquals(AdministrationMenuActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("secret12", OssUtil.getStoredPassword(context));
    }

    @Test
    public void emptyRequiredFieldShowsItsErrorAndSendsNothing() {
        Pw1Activity activity = Robolectric.buildActivity(Pw1Activity.class).setup().get();
        activity.findViewById(R.id.com_pw1_btn02).performClick();

        TextView error = (TextView) activity.findViewById(R.id.com_pw1_txt02);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(activity.getString(R.string.com_pw1_etxt01_errmsg_required), error.getText().toString());
        assertTrue(server.getRequests().isEmpty());
    }

    @Test
    public void passwordChangeIsStored() throws Exception {
        signIn();
        ChangePasswordActivity activity = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        type(activity, R.id.com0703_etxt01, "secret12");
        type(activity, R.id.com0703_etxt02, "secret34");
        type(activity, R.id.com0703_etxt03, "secret34");
        activity.findViewById(R.id.com0703_btn01).performClick();

        for (int i = 0; i < 100 && !"secret34".equals(account.password); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("secret34", account.password);
        assertEquals("secret34", OssUtil.getStoredPassword(context));
    }

    @Test
    public void cancellationNeedsTheAgreementAndEndsTheContract() throws Exception {
        signIn();
        CancellationActivity start = Robolectric.buildActivity(CancellationActivity.class).setup().get();
        View proceed = start.findViewById(R.id.com0705_btn01);
        assertFalse(proceed.isEnabled());
        start.findViewById(R.id.com0705_checkbox01).performClick();
        proceed.performClick();
        assertEquals(CancellationReasonActivity.class.getName(),
                shadowOf(start).getNextStartedActivity().getComponent().getClassName());

        CancellationReasonActivity reasons = Robolectric.buildActivity(CancellationReasonActivity.class).setup().get();
        reasons.findViewById(R.id.com0706_btn01).performClick();
        for (int i = 0; i < 100 && account.cancelUm != 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertEquals(3, account.cancelUm);
    }
}
