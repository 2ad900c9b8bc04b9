package app.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.auth.BasicOssHttpResponse.ResultCode;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * How an OSS answer is classified (response code, then error code) and checked field by field.
 */
@RunWith(RobolectricTestRunner.class)
public class OssResponseRulesTest {

    private static HashMap<String, Object> answer(String resCd, String errCd) {
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("resCd", resCd);
        data.put("resMsg", "");
        if (errCd != null) {
            data.put("errCd", errCd);
        }
        return data;
    }

    @Test
    public void responseCodeDecidesTheResultInOrder() {
        assertEquals(ResultCode.NO_RESP_CD, new PublishTicketResponse(answer("", null)).resolveResult());
        assertEquals(ResultCode.UNEXPECTED_RESP_CD, new PublishTicketResponse(answer("X0000", null)).resolveResult());
        // A known code this answer does not accept.
        assertEquals(ResultCode.UNEXPECTED_RESP_CD, new PublishTicketResponse(answer("E3001", null)).resolveResult());
        assertEquals(ResultCode.EXCEPTIONAL_RESP_CD, new PublishTicketResponse(answer("E1031", null)).resolveResult());
        assertEquals(ResultCode.CRITICAL_RESP_CD, new PublishTicketResponse(answer("E9001", null)).resolveResult());
    }

    @Test
    public void errorCodeIsReadOnlyUnderItsResponseCode() {
        assertEquals(ResultCode.EXCEPTIONAL_ERR_CD, new DemandRecord(answer("E3018", "E0515")).resolveResult());
        assertEquals(ResultCode.CRITICAL_ERR_CD, new DemandRecord(answer("E3018", "E0501")).resolveResult());
        assertEquals(ResultCode.NO_ERR_CD, new DemandRecord(answer("E3018", null)).resolveResult());
        assertEquals(ResultCode.UNEXPECTED_ERR_CD, new DemandRecord(answer("E3018", "E0041")).resolveResult());
        // Under a response code with no error codes of its own, errCd is not read.
        assertEquals(ResultCode.CRITICAL_RESP_CD, new DemandRecord(answer("E9999", "E0041")).resolveResult());
    }

    @Test
    public void ticketFieldsAreChecked() {
        HashMap<String, Object> data = answer("N0000", null);
        data.put("frdCdMailInFlg", "0");
        data.put("tranGwAd", "127.0.0.1");
        data.put("payTranGwPNm", "5060");
        data.put("freeTranGwPNm", "5060");
        data.put("nicNm", "05012345678");
        data.put("pingTm", "30");
        data.put("pongTm", "10");
        data.put("cancelUm", "1");
        data.put("accessDTime", "20240501120000");
        PublishTicketResponse ticket = new PublishTicketResponse(data);
        assertEquals(ResultCode.NO_ERR, ticket.resolveResult());
        assertTrue(ticket.validate());
        assertEquals(PublishTicketResponse.CancelState.IN_SERVICE, ticket.getCancelState());

        data.put("cancelUm", "2");
        assertFalse(new PublishTicketResponse(data).validate());
        data.put("cancelUm", "3");
        data.put("nicNm", "0501234567");
        assertFalse(new PublishTicketResponse(data).validate());
    }
}
