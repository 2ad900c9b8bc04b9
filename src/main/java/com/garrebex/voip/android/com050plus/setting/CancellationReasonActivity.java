/*
 * Collects a contract-cancellation survey from checkboxes, two spinners and a free-text field, and
 * sends it to the server. When the send button is pressed, validateInputs first checks the
 * free-text field against textFieldRules. If it passes, collectAnswers builds the answer
 * parameters and a RequestTask is started with CancelRequestCallback as its listener. The callback
 * turns a failed response into a message or a field error. On success it sends a cancel notice,
 * resets local data and registration, and opens the completion screen. Several values inside one
 * parameter are joined with the '$' separator.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.garrebex.voip.android.client.push.call.PushCallUtils;
import com.garrebex.voip.android.com050plus.R;

import app.auth.BasicOssHttpResponse;
import app.auth.BasicOssHttpResponse.ErrorCode;
import app.auth.BasicOssHttpResponse.ResponseCode;
import app.auth.BasicOssHttpResponse.ResultCode;
import app.auth.OptionRecord;
import form.FreeCallColumns;
import app.oss.OssHttpException;
import app.oss.RequestTask;
import app.oss.ResponseListener;
import app.jaltatix.ConfigKeys.ServiceCode;
import app.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oss.FieldErrorDisplay;
import oss.OssUtil;

public class CancellationReasonActivity extends BasicOssActivity {

    /**
     * Validation table with one row, for the free-text field and its two error message ids. The
     * same table serves the check before sending and the field error display built in the response
     * callback.
     */
    private static int[][] textFieldRules = { // 解約理由（その他）
    new int[] { R.id.com0706_etxt01, 0, 0, R.string.com0706_etxtx01_errmsg_type, R.string.com0706_etxtx01_errmsg_size }, };

    /**
     * Parameter names for the first four answers; collectAnswers pairs answerKeys[i] with
     * checkboxIdGroups[i].
     */
    private static String[] answerKeys = { // 解約理由1-4
    "canResAns1", "canResAns2", "canResAns3", "canResAns4" };

    /**
     * Each row lists checkbox ids by answer position, and a checked box is sent as its index in
     * its row, not as its id. A 0 keeps an index slot that has no checkbox. Example: in the first
     * row, checkbox01 to checkbox10 fill indexes 0 to 9 and index 10 is 0, so checking checkbox33
     * sends "11".
     */
    private static int[][] checkboxIdGroups = { // 解約理由1-4のチェックボックスid
    new int[] { R.id.com0706_checkbox01, R.id.com0706_checkbox02, R.id.com0706_checkbox03,
            R.id.com0706_checkbox04, R.id.com0706_checkbox05, R.id.com0706_checkbox06,
            R.id.com0706_checkbox07, R.id.com0706_checkbox08, R.id.com0706_checkbox09,
            R.id.com0706_checkbox10, 0, R.id.com0706_checkbox33, R.id.com0706_checkbox34, R.id.com0706_checkbox35,
            R.id.com0706_checkbox36, R.id.com0706_checkbox37, R.id.com0706_checkbox38, 0, 0, 0,
            R.id.com0706_checkbox53 }, // 解約理由1
                    new int[] { R.id.com0706_checkbox11, 0, 0, R.id.com0706_checkbox14, 0, 0,
                            R.id.com0706_checkbox40, R.id.com0706_checkbox48, R.id.com0706_checkbox49,
                            R.id.com0706_checkbox50, R.id.com0706_checkbox54 }, // 解約理由2
                    new int[] { R.id.com0706_checkbox15, R.id.com0706_checkbox16, R.id.com0706_checkbox17,
                            R.id.com0706_checkbox18, R.id.com0706_checkbox19, R.id.com0706_checkbox20,
                            R.id.com0706_checkbox21, R.id.com0706_checkbox22 }, // 解約理由3
                    new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, R.id.com0706_checkbox32, 0, 0, 0,
                            R.id.com0706_checkbox43, 0, 0, 0, R.id.com0706_checkbox47, R.id.com0706_checkbox51, 0 }, // 解約理由4
    };

    /**
     * Delimiter between several checked indexes, and between the sex and age values.
     */
    private final char separator = '$';

    /**
     * Handles the `Cancel Request` response,
     * and displays the completion screen when succeeded.
     */

    private class CancelRequestCallback implements ResponseListener {

        /**
         * Wraps the raw map in OptionRecord and classifies it with validateOssResponse. Any result
         * other than NO_ERR is a failure, and only the two branches below react to it; a failure
         * of another kind does nothing here.
         */
        @Override
        public void onResponse(Map<String, Object> map) {
            Logger.info("CancellationReasonActivity", "Received CancelRequester response.");
            final CancellationReasonActivity context = CancellationReasonActivity.this;
            final BasicOssHttpResponse response = new OptionRecord((HashMap<String, Object>) map);
            final ResultCode luckLevel = validateOssResponse(response);
            if (luckLevel != ResultCode.NO_ERR) {
                if (luckLevel == ResultCode.EXCEPTIONAL_RESP_CD
                        && response.getResponseCode() == ResponseCode.E4000) {
                    // An exceptional response code of E4000 shows that code's message resource,
                    // tagged with the COMPW1 service code.
                    showErrorResource(response.getResponseCode().getMessageId(), ServiceCode.COMPW1);
                } else if (luckLevel == ResultCode.EXCEPTIONAL_ERR_CD) {
                    // Clears title highlighting left by an earlier error before a new one is
                    // shown.
                    resetTextColors();
                    final FieldErrorDisplay errorDisplay = new FieldErrorDisplay(textFieldRules, CancellationReasonActivity.this);
                    final ErrorCode errorCode = response.getErrorCode();
                    switch (errorCode) {
                        case E0351:
                        case E0352:
                        case E0353:
                        case E0361:
                        case E0362:
                        case E0363:
                        case E0371:
                        case E0372:
                        case E0373:
                        case E0381:
                        case E0382:
                        case E0383:
                            // Every error code in this group shows the generic default message,
                            // formatted with the raw error code string from the response.
                            showMessage(String.format(
                                    context.getString(R.string.oss_app_err_default_msg),
                                    response.getErrCd()));
                            break;
                        case E0401:
                        case E0402:
                            // E0401 and E0402 mark the title view txt38 with the error code's own
                            // message text.
                            errorDisplay.showError(errorDisplay.new ValidationError(
                                    R.id.com0706_txt38, getString(errorCode.getMessageId())),
                                    R.id.com0706_root, R.id.com0706_mtxt01);
                            break;
                        // Any other error code shows nothing beyond the colour reset above.
                        default:
                    }
                }
            } else {
                // Success path: the cancel notice is sent before local data and registration are
                // reset, and only then does the completion screen open.
                PushCallUtils.sendCancelContract(context);
                OssUtil.resetDataAndRegistration(context);
                startActivity(new Intent(context, CancellationCompletionActivity.class));
            }
        }

        @Override
        public void onError(OssHttpException error) {
            Logger.error("CancellationReasonActivity", "Failed to send CancelRequester. ", error);
            // Transport-level failures go to the handler from createRequestHandler rather than to
            // the branches in onResponse.
            createRequestHandler().handle(error);
        }
    }

    /**
     * {@inheritDoc}
     */

    @Override
    protected ServiceCode getStateListener() {
        return ServiceCode.COM0706;
    }

    /**
     * Constructor
     */

    public CancellationReasonActivity() {

    }

    /**
     * Append "Age" parameter.
     * 
     * @param builder
     * @return
     */

    private StringBuilder appendAgeValue(StringBuilder builder) {
        // The spinner's selected position indexes com0706_age_vals, so that array must have an
        // entry for each spinner item. An empty entry adds nothing. If the builder already holds
        // the sex value, the result is that value, '$', then the age value.
        final Spinner ageSpinner = (Spinner) findViewById(R.id.com0706_spinner_age);
        final String age = getResources().getStringArray(R.array.com0706_age_vals)[ageSpinner
                .getSelectedItemPosition()];
        if (age == null || age.length() == 0) {
            // to next
        } else {
            if (builder.length() != 0) {
                builder.append(separator); // delimiter
            }
            builder.append(age);
        }
        return builder;
    }

    /**
     * Collects cancel reason answers.
     * 
     * @return HashMap<String,String> including answers.
     */

    private HashMap<String, String> collectAnswers() {
        // Builds every parameter for the request; any answer that is empty is stored as null
        // instead of "".
        final HashMap<String, String> parameters = new HashMap<String, String>();
        for (int i = 0; i < answerKeys.length; ++i) {
            // The i < checkboxIdGroups.length guard gives null to any key without a checkbox row.
            // Both arrays have four entries, so each of the four keys gets its checked indexes, or
            // null when nothing in its row is checked.
            final String comment = i < checkboxIdGroups.length ? checkedValuesOf(checkboxIdGroups[i])
                    : null;
            parameters.put(answerKeys[i], comment);
        }
        // ans5
        final String comment = getPersonalAttributes();
        // canResAns5 carries the sex and age values joined by '$', or null when neither was
        // chosen.
        parameters.put("canResAns5", comment == null || comment.length() == 0 ? null : comment);
        // ans6
        final EditText editText = (EditText) findViewById(R.id.com0706_etxt01);
        final String ans6 = editText.getText().toString();
        // canResAns6 is the free-text field as typed, or null when it is empty.
        parameters.put("canResAns6", ans6 == null || ans6.length() == 0 ? null : ans6);
        return parameters;
    }

    /**
     * Make values delimited by character `separator` from checked checkboxes specified by ids.
     * 
     * @param cbIds List of checkbox IDs to collect checked values.
     * @return String values of all checked checkboxes, concatenated by character "`separator`"
     *         or null if all checkboxes are not checked.
     */

    private String checkedValuesOf(int[] cbIds) {
        // Walks the row in order, so indexes come out ascending. Example: for row {checkbox11, 0,
        // 0, checkbox14, ...} with checkbox11 and checkbox14 checked, the result is "0$3".
        StringBuilder builder = new StringBuilder("");
        for (int i = 0; i < cbIds.length; ++i) {
            final int cbId = cbIds[i];
            // Zero slots are skipped before findViewById, and every nonzero id is cast to
            // CheckBox, so each one must be a CheckBox in the com0706 layout.
            if (cbId != 0 && ((CheckBox) findViewById(cbId)).isChecked() == true) {
                if (builder.length() > 0) {
                    builder.append(separator);
                }
                builder.append(i);
            }
        }
        return builder.length() > 0 ? builder.toString() : null;
    }

    /**
     * Builds the "Sex" and "Age" values delimited by `separator`.
     * 
     * @return the joined values, or null if both are empty.
     */

    private String getPersonalAttributes() {
        // Sex is appended before age, so when both are set the sex value always comes first.
        final StringBuilder builder = new StringBuilder("");
        appendSexValue(builder);
        appendAgeValue(builder);
        return builder.length() != 0 ? builder.toString() : null;
    }

    /**
     * Define buttons related to the service.
     */

    private List<View> getButtonViews() {
        // Only the send button is listed; the same list goes to setRelatedButtons2 and to each
        // RequestTask.
        final List<View> views = new ArrayList<View>(1);
        views.add(findViewById(R.id.com0706_btn01));
        return views;
    }

    /**
     * {@inheritDoc}
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.debug("CancellationReasonActivity", "onCreate");
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call in this class, including those in
        // the click handler.
        setContentView(R.layout.com0706);
        disableBackKey();
        // Buttons related to the service
        setRelatedButtons2(getButtonViews());

        // Send Request
        final Button nextButton = (Button) findViewById(R.id.com0706_btn01);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A failed check shows the field errors and calls enableRelatedButtons on the
                // clicked view so the user can retry; the view must be an OssButton.
                if (validateInputs() == false) {
                    ((OssButton) view).enableRelatedButtons();
                } else {
                    final CancellationReasonActivity context = CancellationReasonActivity.this;
                    final HashMap<String, String> parameters = collectAnswers();
                    // A new RequestTask is stored as the session for each valid click, then
                    // started with a FreeCallColumns request that carries the collected answers.
                    setOssSession(new RequestTask(context,
                            new CancelRequestCallback(), getButtonViews()));
                    getOssSession()
                            .start(new FreeCallColumns(context, createHttpClient(), "compatibility",
                                    parameters));
                }
            }
        });
    }

    /**
     * Resets the title colors to black.
     */

    private void resetTextColors() {
        // Sets five title views back to black before a response error is displayed.
        final TextView txt02View = (TextView) findViewById(R.id.com0706_txt02);
        txt02View.setTextColor(Color.BLACK);
        final TextView txt13View = (TextView) findViewById(R.id.com0706_txt13);
        txt13View.setTextColor(Color.BLACK);
        final TextView txt18View = (TextView) findViewById(R.id.com0706_txt18);
        txt18View.setTextColor(Color.BLACK);
        final TextView txt27View = (TextView) findViewById(R.id.com0706_txt27);
        txt27View.setTextColor(Color.BLACK);
        final TextView txt38View = (TextView) findViewById(R.id.com0706_txt38);
        txt38View.setTextColor(Color.BLACK);
    }

    /**
     * Append sex parameter.
     * 
     * @param builder
     * @return
     */

    private StringBuilder appendSexValue(StringBuilder builder) {
        final Spinner sexSpinner = (Spinner) findViewById(R.id.com0706_spinner_sex);
        // The selected position indexes com0706_sex_vals; an empty entry leaves the builder
        // unchanged.
        final String sex = getResources().getStringArray(R.array.com0706_sex_vals)[sexSpinner
                .getSelectedItemPosition()];
        if (sex == null || sex.length() == 0) {
            // skip adding if nothing is selected.
        } else {
            if (builder.length() != 0) {
                builder.append(separator); // delimiter
            }
            builder.append(sex);
        }
        return builder;
    }

    /**
     * Validates inputs.
     * 
     * @return true if succeed, false otherwise.
     */

    private boolean validateInputs() {
        // Errors come from FieldErrorDisplay.validate using textFieldRules. Any error is shown
        // under the root and message views, and the method returns false.
        final FieldErrorDisplay errorDisplay = new FieldErrorDisplay(textFieldRules, this);
        final List<FieldErrorDisplay.ValidationError> errors = errorDisplay.validate();
        if (errors.size() != 0) {
            errorDisplay.showErrors(errors, R.id.com0706_root, R.id.com0706_mtxt01);
            return false;
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */

    @Override
    protected void onDestroy() {
        // The remaining lifecycle overrides only log and delegate to the superclass.
        Logger.debug("CancellationReasonActivity", "onDestroy");
        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */

    @Override
    protected void onPause() {
        Logger.debug("CancellationReasonActivity", "onPause");
        super.onPause();
    }

    /**
     * {@inheritDoc}
     */

    @Override
    protected void onRestart() {
        Logger.debug("CancellationReasonActivity", "onRestart");
        super.onRestart();
    }

    /**
     * {@inheritDoc}
     */

    @Override
    protected void onResume() {
        Logger.debug("CancellationReasonActivity", "onResume");
        super.onResume();
    }

    /**
     * {@inheritDoc}
     */

    @Override
    protected void onStart() {
        Logger.debug("CancellationReasonActivity", "onStart");
        super.onStart();
    }

    /**
     * {@inheritDoc}
     */

    @Override
    protected void onStop() {
        Logger.debug("CancellationReasonActivity", "onStop");
        super.onStop();
    }
}
