package com.garrebex.voip.android.com050plus.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.startup.InitializationProvider;

import com.altaria.android.ims.call.BaseComApplication;
import com.altaria.android.ims.call.FreshProcess;
import com.altaria.android.ims.call.ComApplication;
import com.altaria.android.ims.call.LifecycleCallbacksSupportApplication;
import com.altaria.android.ims.call.SpitzApplication;
import com.garrebex.voip.android.client.http.FileCookieStore;
import com.garrebex.voip.android.com050plus.R;
import com.garrebex.voip.android.com050plus.client.MainActivity;
import com.garrebex.voip.android.com050plus.client.MainActivityStarter;
import com.garrebex.voip.android.com050plus.service.IpphoneService;
import com.garrebex.voip.android.com050plus.service.IpphoneServiceContract.ContractState;

import app.auth.BasicOssHttpResponse;
import app.auth.OptServiceInfo;
import app.call.ComUtil;
import app.form.StartKnrMenu;
import app.jaltatix.CoreConfig;
import app.jaltatix.ImsServiceResolver;
import app.jaltatix.VoIPSettingsAdapter;
import app.notification.ResourceProvider;
import app.notification.ResourceRegistry;
import app.voip.bridge.ImsSettingsHandler;
import ims.ui.ImsConstants;
import ims.ui.PrefKeys;
import oss.OssUtil;
import oss.standin.OssStandInServer;
import pcall.network.PlainHttpClientFactory;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.AbstractHttpClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

/**
 * The account screens against the account stand-in: sign-up, the first run with a contract, sign-in,
 * password change and cancellation; a form with an empty required field shows its error and sends nothing.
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
        // A fresh process for the application class: no calling-state monitor from another test.
        FreshProcess.begin();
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
    public void tearDown() throws Exception {
        server.stop();
        FreshProcess.end();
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

    /** Runs the main looper until the condition holds (the requests run on their own thread). */
    private static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The screen that the given one starts next, created with the intent it was given. */
    private static <T extends Activity> T open(Activity from, Class<T> screen) throws InterruptedException {
        Intent started = nextStarted(from);
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    /** The IMS service as the splash leaves it: started and ready; binding it gives its remote. */
    private ServiceController<IpphoneService> startImsService() throws InterruptedException {
        // Android creates the manifest's start-up provider with the process; it starts WorkManager.
        Robolectric.setupContentProvider(InitializationProvider.class, context.getPackageName() + ".androidx-startup");
        // the splash starts the service once the app's settings are in place
        ComApplication.initSettings("OssScreensTest", context);
        ImsServiceResolver resolver = (ImsServiceResolver) SpitzApplication.getObject(1);
        ServiceController<IpphoneService> ims = Robolectric.buildService(IpphoneService.class,
                resolver.getStartIntent(context)).create().startCommand(0, 1);
        Intent intent = resolver.createServiceIntent(context);
        shadowOf((Application) context).setComponentNameAndServiceForBindServiceForIntent(intent,
                intent.getComponent(), ims.get().onBind(intent));
        // As on Android, unbinding does not report a disconnection.
        shadowOf((Application) context).setUnbindServiceCallsOnServiceDisconnected(false);
        until(() -> shadowOf((Application) context).getBroadcastIntents().stream()
                .anyMatch(sent -> MainActivityStarter.ACTION_READY_TO_START.equals(sent.getAction())));
        return ims;
    }

    /** The customer form's fields but the postal code and the address. */
    private static void fillCustomerForm(Activity form) {
        type(form, R.id.com0207_etxt01, "山田");
        type(form, R.id.com0207_etxt02, "花子");
        type(form, R.id.com0207_etxt03, "ヤマダ");
        type(form, R.id.com0207_etxt04, "ハナコ");
        type(form, R.id.com0207_etxt07, "１番地");
        type(form, R.id.com0207_etxt09, "0312345678");
        type(form, R.id.com0207_etxt10, "hanako@example.com");
        type(form, R.id.com0207_etxt18, "hanako@example.com");
        type(form, R.id.com0207_etxt11, "secret56");
        type(form, R.id.com0207_etxt12, "secret56");
        type(form, R.id.com0207_etxt13, "4111111111111111");
        type(form, R.id.com0207_etxt14, "123");
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void signInOpensTheAdministrationMenu() throws Exception {
        Pw1Activity activity = Robolectric.buildActivity(Pw1Activity.class).setup().get();
        type(activity, R.id.com_pw1_etxt01, "secret12");
        activity.findViewById(R.id.com_pw1_btn02).performClick();

        AdministrationMenuActivity menu = open(activity, AdministrationMenuActivity.class);
        assertEquals("secret12", OssUtil.getStoredPassword(context));
        // Each menu button opens the screen that its label names.
        assertEquals(CancellationActivity.class.getName(), SettingScreensTest.opened(menu, "Cancel the contract"));
        assertEquals(InternationalCallActivity.class.getName(), SettingScreensTest.opened(menu, "International calls"));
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

    /** Signs in on the sign-in screen and opens the administration menu it leads to. */
    private static AdministrationMenuActivity toMenu(String password) throws InterruptedException {
        Pw1Activity signIn = Robolectric.buildActivity(Pw1Activity.class).setup().get();
        type(signIn, R.id.com_pw1_etxt01, password);
        signIn.findViewById(R.id.com_pw1_btn02).performClick();
        return open(signIn, AdministrationMenuActivity.class);
    }

    /**
     * The account menu's changes: the customer data are taken and their success dialog stays until
     * Close, which returns to the menu; the card change opens the web card page on the account server
     * for an account that pays by card, and the page that says it cannot be changed for one that does not.
     */
    @Test
    public void menuChangesCustomerDataAndOpensTheCardPageByPaymentType() throws Exception {
        AdministrationMenuActivity menu = toMenu("secret12");
        menu.findViewById(R.id.com0701_btn03).performClick();
        assertEquals(DontChangeCardInformationActivity.class.getName(),
                shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

        menu.findViewById(R.id.com0701_btn01).performClick();
        ChangeCustomerInformationActivity form = open(menu, ChangeCustomerInformationActivity.class);
        type(form, R.id.com0702_etxt10, "taro@example.com");
        form.findViewById(R.id.com0702_btn02).performClick();
        until(() -> "taro@example.com".equals(account.mailAd));
        shadowOf(Looper.getMainLooper()).idle();
        android.app.AlertDialog done = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(done.isShowing());
        assertEquals(form.getString(R.string.com0702_validation_okmsg),
                ((TextView) done.findViewById(android.R.id.message)).getText().toString());
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AdministrationMenuActivity.class.getName(),
                shadowOf(form).getNextStartedActivity().getComponent().getClassName());

        // a card payer on means 02, whose sign-in brings its billing number
        account.payMeans = "02";
        menu = toMenu("secret12");
        menu.findViewById(R.id.com0701_btn03).performClick();
        ChangeCardInfoWebActivity card = open(menu, ChangeCardInfoWebActivity.class);
        card.findViewById(R.id.com0704a_btn00).performClick();
        Uri page = shadowOf(card).getNextStartedActivity().getData();
        assertEquals(context.getString(R.string.defval_oss_server_addr) + ":"
                + context.getString(R.string.defval_oss_server_port), page.getAuthority());
        // the browser reaches the account server, here at the stand-in's port, which shows the
        // page for the session that the app opened
        HttpURLConnection browser = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort()
                + page.getEncodedPath() + "?" + page.getEncodedQuery()).openConnection();
        assertEquals(200, browser.getResponseCode());
        browser.disconnect();
    }

    @Test
    public void wrongCurrentPasswordIsShownAtItsField() throws Exception {
        signIn();
        ChangePasswordActivity activity = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        type(activity, R.id.com0703_etxt01, "secret99");
        type(activity, R.id.com0703_etxt02, "secret34");
        type(activity, R.id.com0703_etxt03, "secret34");
        activity.findViewById(R.id.com0703_btn01).performClick();

        TextView error = (TextView) activity.findViewById(R.id.com0703_tview01);
        String wrongPassword = activity.getString(BasicOssHttpResponse.ErrorCode.E0314.getMessageId());
        until(() -> wrongPassword.equals(error.getText().toString()));
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("secret12", account.password);
        assertFalse(activity.isFinishing());
    }

    /** The app's own Application: the reset after a cancellation clears what it holds. */
    @Test
    @Config(application = ComApplication.class)
    @LazyApplication(LazyApplication.LazyLoad.ON)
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
        Intent started = nextStarted(reasons);
        assertEquals(3, account.cancelUm);
        assertEquals(CancellationCompletionActivity.class.getName(), started.getComponent().getClassName());
        // The account's number is no longer stored.
        assertFalse("05012345678".equals(OssUtil.getPhoneNumber(context)));
    }

    @Test
    @Config(application = ComApplication.class)
    @LazyApplication(LazyApplication.LazyLoad.ON)
    public void signUpRunsFromTheStepsToTheMainScreen() throws Exception {
        ServiceController<IpphoneService> ims = startImsService();
        // The offer the steps screen opens with: a charged plan whose number is chosen from a list.
        HashMap<String, Object> offer = new HashMap<String, Object>();
        offer.put("resCd", "N0000");
        offer.put("impDt", "<p>notice</p>");
        offer.put("chargeCd", "02");
        offer.put("optServNm", "0");
        offer.put("selectNmPtNm", "1");
        offer.put("selectNmPt", "2");
        offer.put("frdCdShowFlg", "0");
        SubscribeStepsActivity steps = Robolectric.buildActivity(SubscribeStepsActivity.class,
                new Intent(context, SubscribeStepsActivity.class).putExtra("param", offer)).setup().get();
        steps.findViewById(R.id.com0202_btn01).performClick();
        ImportantExplanationActivity explanation = open(steps, ImportantExplanationActivity.class);
        explanation.findViewById(R.id.com0203_btn02).performClick();
        SelectPhoneActivity select = open(explanation, SelectPhoneActivity.class);
        select.findViewById(R.id.com0204_btn01).performClick();

        RandomPhoneListActivity list = open(select, RandomPhoneListActivity.class);
        ListView numbers = (ListView) list.findViewById(R.id.com0205_listview);
        String number = (String) numbers.getItemAtPosition(0);
        numbers.performItemClick(null, 0, 0);

        EnterCustomerInformationActivity form = open(list, EnterCustomerInformationActivity.class);
        type(form, R.id.com0207_etxt05, "1000001");
        form.findViewById(R.id.com0207_btn01).performClick();
        EditText address = (EditText) form.findViewById(R.id.com0207_etxt06);
        until(() -> address.getText().length() != 0);
        fillCustomerForm(form);
        form.findViewById(R.id.com0207_btn04).performClick();

        // The customer data are confirmed and the contract is applied for.
        VerifyCustomerInformationActivity verify = open(form, VerifyCustomerInformationActivity.class);
        verify.findViewById(R.id.com0208_btn02).performClick();
        until(() -> verify.findViewById(R.id.com0209_etxt01) != null);
        assertEquals("hanako@example.com", server.getAccount(number).mailAd);
        assertEquals(number, OssUtil.getPhoneNumber(context));

        // The number is verified with a passcode, which the user then calls in with.
        type(verify, R.id.com0209_etxt01, "1234");
        verify.findViewById(R.id.com0209_btn01).performClick();
        until(() -> verify.findViewById(R.id.com0210_btn01) != null);
        assertTrue(server.callInWithPasscode(number, "1234"));
        verify.findViewById(R.id.com0210_btn01).performClick();

        // Once verified, the initial setting brings the SIP account that the server issued; the IMS
        // service then asks for the line's state and the contract is done (screen 0216).
        until(() -> verify.findViewById(R.id.com0216_btn01) != null);
        ImsSettingsHandler settings = new ImsSettingsHandler(context);
        assertFalse("".equals(settings.getStringValue("framework", 196615)));
        assertEquals(ContractState.CONTRACTED, OssUtil.getContractState(context));
        assertEquals(Arrays.asList("GetIpDnwBng", "SearchAddr", "RgtKyk", "IpDnwBngAuth", "AuthStateChk", "InitSet",
                "TelCallHkko"), server.getRequests());
        verify.findViewById(R.id.com0216_btn01).performClick();
        assertFalse(open(verify, MainActivity.class).isFinishing());
        ims.destroy();
    }

    /** The first run with a contract already made elsewhere: the number and its password set the app up. */
    @Test
    @Config(application = ComApplication.class)
    @LazyApplication(LazyApplication.LazyLoad.ON)
    public void firstRunWithAContractTakesTheNumberToTheInitialSetting() throws Exception {
        OssUtil.setPhoneNumber(context, "");
        ServiceController<IpphoneService> ims = startImsService();
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.com0201_btn04).performClick();
        InitialSettingIPPhoneActivity form = open(welcome, InitialSettingIPPhoneActivity.class);
        type(form, R.id.com0607_etxt01, "05012345678");
        type(form, R.id.com0607_etxt02, "secret12");
        form.findViewById(R.id.com0607_btn02).performClick();

        // The server knows the number as signed up: the initial setting is made at once.
        open(form, VerifyCustomerInformationActivity.class);
        assertEquals("05012345678", OssUtil.getPhoneNumber(context));
        assertEquals("secret12", OssUtil.getStoredPassword(context));
        until(() -> server.getRequests().contains("InitSet"));
        assertEquals(Arrays.asList("UsrStateChk", "InitSet"), server.getRequests().subList(0, 2));
        ims.destroy();
    }

    @Test
    public void customerFormChecksItsFieldsBeforeTheConfirmations() {
        EnterCustomerInformationActivity form = Robolectric.buildActivity(EnterCustomerInformationActivity.class)
                .setup().get();
        fillCustomerForm(form);
        type(form, R.id.com0207_etxt05, "1000001");
        type(form, R.id.com0207_etxt06, "東京都千代田区千代田");
        type(form, R.id.com0207_etxt13, "4111");
        type(form, R.id.com0207_etxt18, "other@example.com");
        View next = form.findViewById(R.id.com0207_btn04);
        TextView cardError = (TextView) form.findViewById(R.id.com0207_tview13);
        TextView mailError = (TextView) form.findViewById(R.id.com0207_tview19);

        // A field of the wrong size is reported first; the confirmations are not compared yet.
        next.performClick();
        assertEquals(View.VISIBLE, cardError.getVisibility());
        assertEquals(form.getString(R.string.com0207_etxt13_errmsg_size), cardError.getText().toString());
        assertFalse(mailError.getText().toString().equals(form.getString(R.string.com0207_errmsg_mailaddr_diff)));

        // With the fields right, a confirmation that differs is reported.
        type(form, R.id.com0207_etxt13, "4111111111111111");
        next.performClick();
        assertEquals(form.getString(R.string.com0207_errmsg_mailaddr_diff), mailError.getText().toString());
        assertEquals(null, shadowOf(form).getNextStartedActivity());
        assertTrue(server.getRequests().isEmpty());
    }

    /** A customer who barred international calls is shown as not allowed to make them. */
    @Test
    public void barredInternationalCallsAreNotAllowed() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("disableInternationalCall", "true");
        assertFalse(new OptServiceInfo(params).isInternationalCallAllowed());
        params.put("disableInternationalCall", "false");
        assertTrue(new OptServiceInfo(params).isInternationalCallAllowed());
    }
}
