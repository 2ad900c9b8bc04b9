package app.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import app.auth.BasicOssHttpResponse.ResponseCode;
import app.auth.BasicOssHttpResponse.ResultCode;
import app.auth.PasswordStateResponse;
import app.call.ComUtil;
import app.xml.XmlParseException;
import ims.ui.PrefKeys;
import oss.standin.OssStandInServer;
import pcall.network.PlainHttpClientFactory;

import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Sign-in to the account server: the app's requester against the stand-in, the answer parsed into
 * the account state.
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
        ComUtil.updateStringSettingForCall(context, PrefKeys.OSS_SERVER_ADDR, "127.0.0.1");
        ComUtil.updateIntSettingForCall(context, PrefKeys.OSS_SERVER_PORT, server.getPort());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private PasswordStateResponse signIn(String no050, String pw050, HashMap<String, Object> values) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("no050", no050);
        params.put("pw050", pw050);
        StartKnrMenu request = new StartKnrMenu(context, new PlainHttpClientFactory().createClient(), "compatibility", params);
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
}
