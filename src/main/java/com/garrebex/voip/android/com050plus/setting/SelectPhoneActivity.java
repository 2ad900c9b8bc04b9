/*
 * Offers the ways of picking an 050 number that an imported record allows, and drives the list
 * lookup request. onCreate reads the HashMap extra "param" into an ImportRecord; only a CHARGED
 * record reveals buttons, each one chosen by the record's selection items. The list button starts
 * a "compatibility" API request through a RequestTask stored as the OSS session, and
 * TelNoResponseHandler checks the reply before opening RandomPhoneListActivity. The lower-4-digit
 * button opens SearchPhoneListActivity directly. The same two buttons from getPhoneButtons are
 * registered as related buttons, handed to the request task and passed to enableButtonsDelayed on
 * pause.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.garrebex.voip.android.com050plus.R;

import app.form.ApiRequest;
import app.auth.BasicOssHttpResponse;
import app.auth.ImportRecord;
import app.auth.No050Record;
import app.jaltatix.ConfigKeys;
import app.oss.OssHttpException;
import app.oss.RequestTask;
import app.oss.ResponseListener;
import app.util.IntentExtras;
import app.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectPhoneActivity extends BasicOssActivity {
    private static final String TAG = "SelectPhoneActivity";

    @Override
    protected ConfigKeys.ServiceCode getStateListener() {
        return ConfigKeys.ServiceCode.COM0204;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    Logger.debug(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.com0204);
		disableBackKey();

		// Registers both buttons with the base class as one related set. The same pair of views is
		// later passed to RequestTask and enableButtonsDelayed.
		setRelatedButtons2(getPhoneButtons());

        HashMap<String, Object> record = IntentExtras.getSerializableExtra(getIntent(), "param", HashMap.class);
        ImportRecord importRecord = new ImportRecord(record);

        // Any charge type other than CHARGED only logs an error, so no button is made visible or
        // given a listener here.
        switch(importRecord.getChargeCdType()) {
		case CHARGED:
		    showPlanButtons(importRecord);
			break;
		default:
		    Logger.error(TAG, "Invalid plan code.");
			break;
		}
	}


    /**
     * Walks the record's selection items by index from 0 to getSelectNmPtNm minus one. Each LIST
     * item reveals the first button with the list listener, and each LOWER4 item reveals the
     * second with the lower-4 listener. A repeated item just sets a new listener on the same
     * button.
     */
    private void showPlanButtons(ImportRecord importRecord) {
        int count = importRecord.getSelectNmPtNm();
        for (int i = 0; i < count; i++) {
            Button btn;
            View.OnClickListener listener;
            switch (importRecord.getSelectNmPtItem(i)) {
            case LIST:
                btn = (Button) findViewById(R.id.com0204_btn01);
                btn.setVisibility(View.VISIBLE);
                listener = new ListButtonListener();
                break;
            case LOWER4:
                btn = (Button) findViewById(R.id.com0204_btn02);
                btn.setVisibility(View.VISIBLE);
                listener = new Lower4ButtonListener();
                break;
            default:
                // Unknown items are skipped with continue, which also keeps the setOnClickListener
                // call below from running when no button was chosen.
                continue;
            }
            btn.setOnClickListener(listener);
        }
    }

    /**
     * The request carries one parameter, getNmKd, set to the code of the LIST list type.
     */
    private HashMap<String, String> createPlanParams() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("getNmKd", BasicOssHttpResponse.ListType.LIST.getCode());
		return params;
	}

    private List<View> getPhoneButtons() {
        List<View> buttons = new ArrayList<>();
        buttons.add(findViewById(R.id.com0204_btn01));
        buttons.add(findViewById(R.id.com0204_btn02));
        return buttons;
    }

	@Override
	protected void onStart() {
    	Logger.debug(TAG, "onStart");
    	super.onStart();
    }

    @Override
    protected void onRestart() {
    	Logger.debug(TAG, "onRestart");
    	super.onRestart();
    }

    @Override
    protected void onResume() {
    	Logger.debug(TAG, "onResume");
    	super.onResume();
    }

    @Override
    protected void onPause() {
    	Logger.debug(TAG, "onPause");
    	super.onPause();
    	// This runs after super.onPause on every pause, including the one caused by starting the
    	// next screen.
    	enableButtonsDelayed(getPhoneButtons());
    }

    @Override
    protected void onStop() {
    	Logger.debug(TAG, "onStop");
    	super.onStop();
    }

    @Override
    protected void onDestroy() {
    	Logger.debug(TAG, "onDestroy");
    	super.onDestroy();
    }


    /**
     * Go to [Select from list] screen.
     *
     */
    private class ListButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Logger.info(TAG, "[Select from list] is pushed.");

            SelectPhoneActivity activity = SelectPhoneActivity.this;
            HashMap<String, String> params = createPlanParams();

            // The new RequestTask becomes the current OSS session before start is called. It holds
            // the handler that receives the reply and the buttons it works on.
            setOssSession(new RequestTask(activity, new TelNoResponseHandler(), getPhoneButtons()));
            // The request is made under the name "compatibility" with the single getNmKd parameter
            // built by createPlanParams.
            getOssSession().start(new ApiRequest(activity, createHttpClient(),
                    "compatibility", params));
        }
    }


    /**
     * Go to [Low 4-digit] screen.
     *
     */
    private class Lower4ButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Logger.info(TAG, "[Low 4-digit] is pushed.");

            Intent intent = new Intent(SelectPhoneActivity.this, SearchPhoneListActivity.class);
            startActivity(intent);
            // The message text view is hidden once the next screen has been started.
            findViewById(R.id.com0204_mtxt01).setVisibility(View.GONE);
        }
    }

    private class TelNoResponseHandler implements ResponseListener {

        @Override
        public void onResponse(Map<String, Object> record) {
            Logger.info(TAG, "Received TelNoRequester response.");

            // The cast requires the listener to be given a HashMap. The same map is later
            // forwarded unchanged as the intent extra.
            HashMap<String, Object> responseMap = (HashMap<String, Object>) record;
            No050Record no050Record = new No050Record(responseMap);

            // Any result other than NO_ERR goes to the default branch, which always returns
            // without opening the next screen. Only the listed response and error codes show
            // anything to the user; any other code just returns silently.
            BasicOssHttpResponse.ResultCode result = validateOssResponse(no050Record);
            switch (result) {
            case NO_ERR:
                break;
            default:
                BasicOssHttpResponse.ResponseCode responseCode = no050Record.getResponseCode();
                switch (result) {
                case EXCEPTIONAL_RESP_CD:
                    switch (responseCode) {
                    // E4000 shows its own message and passes COM0201 as the service code.
                    case E4000:
                        showErrorResource(no050Record.getResponseCode().getMessageId(),
                                ConfigKeys.ServiceCode.COM0201);
                        break;
                    }
                    break;
                case EXCEPTIONAL_ERR_CD:
                    BasicOssHttpResponse.ErrorCode errorCode = no050Record.getErrorCode();
                    switch (errorCode) {
                    // E0071 and E0072 show their own message resource. The four codes below
                    // instead show the default error text formatted with the raw error code.
                    case E0071:
                    case E0072:
                        showErrorResource(errorCode.getMessageId(),
                                ConfigKeys.ServiceCode.COM0601);
                        break;
                    case E0021:
                    case E0022:
                    case E0023:
                    case E0036:
                        showError(String.format(getString(R.string.oss_app_err_default_msg), no050Record.getErrCd()),
                                ConfigKeys.ServiceCode.COM0601);
                        break;
                    case E0035:
                        // Not assigned 050 phone number
                        showMessageResource(errorCode.getMessageId());
                        break;
                    }
                    break;
                }
                return;
            }

            // The count field is checked in three steps. A missing count is a bad response, zero
            // means no numbers are assigned, and a value that differs from the number of entries
            // actually present is also a bad response.
            Integer count = no050Record.getNo050Cnt();
            if (count == null) {
                Logger.error(TAG, "Invalid data. NumOf050TelCount is nothing.");
                showErrorResource(R.string.oss_app_err_bad_response_9710, ConfigKeys.ServiceCode.COM0601);
                return;
            }

            if (count == 0) {
                Logger.error(TAG, "Number of 050 TEL no count is zero.");
                showMessageResource(R.string.oss_err_code_msg_e0035_no_code);
                return;
            }

            if (count != no050Record.countNo050()) {
                Logger.error(TAG, "Invalid data. " +
                        "NumOf050TelCount=[" + no050Record.getNo050Cnt() + "], " +
                        "NumOf050Tel=[" + no050Record.countNo050() + "]");
                showErrorResource(R.string.oss_app_err_bad_response_9710,
                        ConfigKeys.ServiceCode.COM0601);
                return;
            }

            // Only a reply that passed every check reaches here, and the whole response map is
            // forwarded under "param".
            Intent intent = new Intent(SelectPhoneActivity.this, RandomPhoneListActivity.class);
            intent.putExtra("param", responseMap);
            startActivity(intent);
            findViewById(R.id.com0204_mtxt01).setVisibility(View.GONE);
        }

        @Override
        public void onError(OssHttpException exception) {
            // Transport failures are logged and then passed to the base class's request handler
            // rather than handled here.
            Logger.errorWithThrowable(TAG, "Failed to send TelNoRequester. ", exception);
            createRequestHandler().handle(exception);
        }
    }
}
