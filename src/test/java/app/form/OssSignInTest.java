package app.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import app.auth.BasicOssHttpResponse.ResponseCode;
import app.auth.BasicOssHttpResponse.ResultCode;
import app.auth.DnwAuthStateCheck;
import app.auth.OptionRecord;
import app.auth.PublishTicketResponse;
import app.auth.PasswordStateResponse;
import app.xml.XmlParseException;
import app.call.ComUtil;
import app.jaltatix.CoreConfig;
import app.jaltatix.VoIPSettingsAdapter;
import com.altaria.android.ims.call.BaseComApplication;
import com.altaria.android.ims.call.FreshProcess;
import ims.ui.ImsConstants;
import ims.ui.PrefKeys;
import form.FreeCallColumns;
import oss.standin.OssStandInServer;
import pcall.network.PlainHttpClientFactory;

import java.util.HashMap;

import org.apache.http.client.HttpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Sign-in to the account server and a change of the customer data: the app's requesters against
 * the stand-in, the answers parsed into the account state.
 */
@RunWith(RobolectricTestRunner.class)
public class OssSignInTest {
    private OssStandInServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = new OssStandInServer();
        server.start();
        server.addAccount("05012345678", "secret12");
        context = RuntimeEnvironment.getApplication();
        FreshProcess.keys();
        // The app writes its setting items with their defaults; the OSS server setting is then
        // pointed at the stand-in's port on this machine.
        new VoIPSettingsAdapter(context, new CoreConfig(ImsConstants.LABEL,
                new BaseComApplication.SettingsAccessor(context))).start();
        assertTrue(ComUtil.updateIntSettingForCall(context, PrefKeys.OSS_SERVER_PORT, server.getPort()));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private PasswordStateResponse signIn(String no050, String pw050, HashMap<String, Object> values) {
        return signIn(new PlainHttpClientFactory().createClient(), no050, pw050, values);
    }

    private PasswordStateResponse signIn(HttpClient client, String no050, String pw050, HashMap<String, Object> values) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("no050", no050);
        params.put("pw050", pw050);
        StartKnrMenu request = new StartKnrMenu(context, client, "compatibility", params);
        values.putAll(((XmlParseException) request.send()).getValues());
        return new PasswordStateResponse(values);
    }

    @Test
    public void signInIsParsedIntoTheAccountState() {
        HashMap<String, Object> values = new HashMap<String, Object>();
        PasswordStateResponse account = signIn("05012345678", "secret12", values);

        assertEquals(ResultCode.NO_ERR, account.resolveResult());
        assertTrue(account.validate());
        assertEquals(PasswordStateResponse.PasswordState.AUTHENTICATED, account.getPasswordState());
        assertEquals("05012345678", account.getNo050());
        // The session cookie of the answer is handed on with the values.
        assertEquals(account.getFirstValue("sessionId"), values.get("sessionId"));
    }

    @Test
    public void wrongPasswordOrNumberIsRefused() {
        PasswordStateResponse wrongPassword = signIn("05012345678", "guess", new HashMap<String, Object>());
        assertEquals(ResultCode.EXCEPTIONAL_RESP_CD, wrongPassword.resolveResult());
        assertEquals(ResponseCode.E1031, wrongPassword.getResponseCode());

        PasswordStateResponse unknown = signIn("05099999999", "secret12", new HashMap<String, Object>());
        assertEquals(ResultCode.EXCEPTIONAL_RESP_CD, unknown.resolveResult());
        assertEquals(ResponseCode.E1021, unknown.getResponseCode());
    }

    private static HashMap<String, Object> answer(FormRequest request) {
        return new HashMap<String, Object>(((XmlParseException) request.send()).getValues());
    }

    @Test
    public void customerDataChangeNeedsTheSignInSession() {
        HashMap<String, String> change = new HashMap<String, String>();
        change.put("no050", "05012345678");
        change.put("postNm", "1000001");
        change.put("adCd", "13101001000");
        change.put("address", "東京都千代田区千代田");
        change.put("banchi", "２番地");
        change.put("apaNm", "");
        change.put("contactNm", "0398765432");
        change.put("mailAd", "new@example.com");
        change.put("reqNoticeMail", "2");

        DnwAuthStateCheck anonymous = new DnwAuthStateCheck(answer(new UpdateContractInfoRequester(context,
                new PlainHttpClientFactory().createClient(), "compatibility", change)));
        assertEquals(ResultCode.EXCEPTIONAL_RESP_CD, anonymous.resolveResult());
        assertEquals(ResponseCode.E4000, anonymous.getResponseCode());

        HttpClient session = new PlainHttpClientFactory().createClient();
        signIn(session, "05012345678", "secret12", new HashMap<String, Object>());
        DnwAuthStateCheck updated = new DnwAuthStateCheck(answer(new UpdateContractInfoRequester(context,
                session, "compatibility", change)));
        assertEquals(ResultCode.NO_ERR, updated.resolveResult());
        assertEquals("0398765432", signIn("05012345678", "secret12", new HashMap<String, Object>()).getContactNm2());
    }

    @Test
    public void cancelledContractIsReportedByTheTicketRequest() {
        HttpClient session = new PlainHttpClientFactory().createClient();
        signIn(session, "05012345678", "secret12", new HashMap<String, Object>());
        HashMap<String, String> reasons = new HashMap<String, String>();
        reasons.put("canResAns1", "1");
        OptionRecord cancelled = new OptionRecord(answer(new FreeCallColumns(context, session, "compatibility", reasons)));
        assertEquals(ResultCode.NO_ERR, cancelled.resolveResult());

        HashMap<String, String> account = new HashMap<String, String>();
        account.put("no050", "05012345678");
        account.put("pw050", "secret12");
        PublishTicketResponse ticket = new PublishTicketResponse(answer(new PublishTicketRequester(context,
                new PlainHttpClientFactory().createClient(), "compatibility", account)));
        assertEquals(PublishTicketResponse.CancelState.CANCELED, ticket.getCancelState());
    }
}
