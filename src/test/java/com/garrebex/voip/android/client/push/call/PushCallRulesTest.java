package com.garrebex.voip.android.client.push.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Bundle;

import com.garrebex.voip.android.com050plus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pcall.network.BaseRequest.ErrorLevel;
import pcall.network.OssException;

/**
 * How the push-call server's answer to a setting decides success, the message shown and whether
 * the failure is critical; and the message of a failed exchange.
 */
@RunWith(RobolectricTestRunner.class)
public class PushCallRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private PushCallHttpRequest.PushCallResponse answer(String json) throws Exception {
        PushCallHttpRequest request = new PushCallHttpRequest(context, new Bundle(), "on", "info", "uuid", "fqdn");
        return request.new PushCallResponse("application/json", json);
    }

    private PushCallException refused(String json, String status, String method) throws Exception {
        try {
            PushCallUtils.validateServerResponse(context, answer(json), status, method);
        } catch (PushCallException e) {
            return e;
        }
        fail("accepted " + json);
        return null;
    }

    @Test
    public void serverAnswerDecidesTheOutcome() throws Exception {
        assertTrue(PushCallUtils.validateServerResponse(context,
                answer("{\"method\":\"register\",\"code\":200,\"regstatus\":\"nothing\"}"), "on", "register"));
        assertTrue(PushCallUtils.validateServerResponse(context,
                answer("{\"method\":\"get\",\"code\":200,\"regstatus\":\"on\"}"), "on", "get"));

        // still proceeding: told, not critical; a state other than the one asked for is critical
        PushCallException e = refused("{\"method\":\"register\",\"code\":200,\"regstatus\":\"proceeding\"}", "on", "register");
        assertFalse(e.critical);
        assertEquals(context.getString(R.string.msg_reg_proceeding), e.getMessage());
        e = refused("{\"method\":\"get\",\"code\":200,\"regstatus\":\"errorauth\"}", "on", "get");
        assertTrue(e.critical);
        assertEquals(context.getString(R.string.msg_reg_auth_error), e.getMessage());
        assertFalse(refused("{\"method\":\"get\",\"code\":500,\"regstatus\":\"on\"}", "on", "get").critical);

        // an answer lacking a field is an application error
        try {
            PushCallUtils.validateServerResponse(context, answer("{\"method\":\"get\",\"code\":200}"), "on", "get");
            fail();
        } catch (OssException missing) {
            assertEquals(ErrorLevel.APP_ERROR, missing.getReason());
        }
    }

    @Test
    public void failedExchangeGetsTheMessageOfItsKind() {
        assertEquals(context.getString(R.string.msg_timeout),
                PushCallUtils.getErrorMessage(context, new OssException(ErrorLevel.NO_RESP)));
        assertEquals(context.getString(R.string.msg_app_error),
                PushCallUtils.getErrorMessage(context, new OssException(ErrorLevel.APP_ERROR)));
        assertEquals("refused", PushCallUtils.getErrorMessage(context, new PushCallException(ErrorLevel.OK, 200, "refused", true)));
    }
}
