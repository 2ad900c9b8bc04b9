/*
 * Lets the user enter two text fields and an expiry month and year, checks them locally, and sends
 * them to the server as a credit information update. onCreate rebuilds cardInfo from the "param"
 * extra, fills the month and year choice lists, and wires the three buttons. The update button
 * validates through FieldErrorDisplay, then either asks for confirmation (dialog 11) or calls
 * sendUpdateRequest at once. The server reply reaches UpdateCreditInfoCallback, which marks
 * matching fields with error messages or, on success, returns to AdministrationMenuActivity with
 * the changed cardInfo data. Each path that ends without sending the request passes
 * getButtonViews() back to enableButtonsDelayed.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.garrebex.voip.android.com050plus.R;
import com.altaria.android.ims.call.ResourceIds;

import app.oss.OssHttpException;
import app.oss.RequestTask;
import app.oss.ResponseListener;

import form.UpdateCreditInfoRequester;

import app.auth.BasicOssHttpResponse;
import app.auth.PasswordStateResponse;
import app.auth.ServiceRecord;

import app.util.DialogHelper;
import app.util.IntentExtras;
import app.util.Logger;

import app.jaltatix.ConfigKeys;

import oss.FieldErrorDisplay;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds on BasicOssActivity, whose helpers (setOssSession, validateOssResponse,
 * showErrorResource, createRequestHandler, enableButtonsDelayed) carry the request and error
 * handling used below.
 */
public class ChangeCardInformationActivity extends BasicOssActivity {

    private static final String TAG = "ChangeCardInformationActivity";

    /**
     * Built from the "param" extra in onCreate. Its pay-means value decides whether the
     * confirmation dialog appears, is set to "03" after a successful update, and its data is
     * forwarded to the next screen.
     */
    private PasswordStateResponse cardInfo;

    private Button expiryMonthButton;

    private Button expiryYearButton;

    /**
     * Filled in onCreate with "01" to "12". The index a user picks in dialog 12 indexes this array
     * directly.
     */
    private String[] monthLabels = new String[12];

    /**
     * Filled in onCreate with sixteen consecutive years, starting at the current year. The picker
     * offers only these, so an expiry more than fifteen years ahead cannot be chosen.
     */
    private String[] yearLabels = new String[16];

    /**
     * Each row is an edit text id, its label view id, and the message ids for required, type and
     * size errors, in the layout FieldErrorDisplay expects. The first row's label (tview01) and
     * second row's label (tview02) are also the targets for the server error codes in the
     * callback.
     */
    private static int[][] fieldValidationIds = {
            {R.id.com0704a_etxt01, R.id.com0704a_tview01, R.string.com0704a_etxt01_errmsg_required, R.string.com0704a_etxt01_errmsg_type, R.string.com0704a_etxt01_errmsg_size},
            {R.id.com0704a_etxt02, R.id.com0704a_tview02, R.string.com0704a_etxt02_errmsg_required, R.string.com0704a_etxt02_errmsg_type, R.string.com0704a_etxt02_errmsg_size}};

    /**
     * Supplies the service code COM0704A to the base class through this override.
     */
    @Override
    protected ConfigKeys.ServiceCode getStateListener() {
        return ConfigKeys.ServiceCode.COM0704A;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.debug(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // Keeps the soft keyboard closed when the screen opens, so it stays shut until a text
        // field is touched.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setContentView(R.layout.com0704a);
        disableBackKey();

        // Hands the same three buttons, month, year and update, from getButtonViews to the base
        // class.
        setRelatedButtons2(getButtonViews());

        // The extra arrives as a raw HashMap, which is why onCreate suppresses unchecked warnings.
        HashMap<String, Object> callerStack = IntentExtras.getSerializable(getIntent(),
                                                               "param",
                                                               HashMap.class);

        cardInfo = new PasswordStateResponse(callerStack);

        expiryMonthButton = (Button) findViewById(R.id.com0704a_btn01);
        // "%02d" pads to two digits, so index 0 becomes "01" and index 11 becomes "12".
        for (int i = 0; i < monthLabels.length; i++) {
            monthLabels[i] = String.format("%02d", i + 1);
        }
        Calendar now = Calendar.getInstance();
        // Calendar.MONTH counts from zero, so the +1 turns January (0) into "01". The label must
        // start with the two-digit month, because buildRequestParams reads its first two
        // characters.
        expiryMonthButton.setText(String.format("%02d", now.get(Calendar.MONTH) + 1)
                                  + getString(R.string.com0704a_btn01));
        expiryMonthButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The ids 12 and 13 used here are matched in onCreateDialog.
                DialogHelper.showDialog(ChangeCardInformationActivity.this, 12, null);
            }
        });

        expiryYearButton = (Button) findViewById(R.id.com0704a_btn02);
        int currentYear = Calendar.getInstance()
                                    .get(Calendar.YEAR);
        for (int i = 0; i < yearLabels.length; i++) {
            // Stored as plain decimal strings. buildRequestParams later takes the first four
            // characters of the chosen label.
            yearLabels[i] = String.valueOf(currentYear + i);
        }
        expiryYearButton.setText(yearLabels[0]
                                 + getString(R.string.com0704a_btn02));
        expiryYearButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                DialogHelper.showDialog(ChangeCardInformationActivity.this, 13, null);
            }
        });

        Button updateButton = (Button) findViewById(R.id.com0704a_btn03);
        updateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // On a local validation failure, nothing is sent, so the buttons are re-enabled
                // here.
                if (!validateFields()) {
                    ChangeCardInformationActivity.this.enableButtonsDelayed(getButtonViews());
                    return;
                }
                String status = cardInfo.getPayMeans();
                // Only a pay-means value of "02" routes through the confirmation dialog. Any other
                // value, null included, sends the request immediately.
                if ("02".equals(status)) {
                    DialogHelper.showDialog(ChangeCardInformationActivity.this, 11, null);
                } else {
                    sendUpdateRequest();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        Logger.debug(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        Logger.debug(TAG, "onPause");
        super.onPause();
        // Re-enables the buttons when the screen loses focus, so they are not left disabled on
        // return.
        enableButtonsDelayed(getButtonViews());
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
    protected void onStart() {
        Logger.debug(TAG, "onStart");
        super.onStart();
    }

    @Override
    protected void onStop() {
        Logger.debug(TAG, "onStop");
        super.onStop();
    }

    /**
     * Builds dialog 11 as the confirmation, 12 as the month list and 13 as the year list, and
     * passes any other id to the base class. Dialogs 12 and 13 register a dismiss listener, so the
     * buttons come back whether or not an item was picked.
     */
    @Override
    public Dialog onCreateDialog(int id, Bundle params, DialogHelper helper) {

        AlertDialog.Builder builder;

        switch (id) {
            case 11:
                return createConfirmDialog(helper);
            case 12:
                helper.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface arg0) {
                        ChangeCardInformationActivity.this.enableButtonsDelayed(getButtonViews());
                    }
                });
                builder = new AlertDialog.Builder(this).setTitle(getString(R.string.com0704a_txt06))
                                                       .setItems(monthLabels,
                                                                 new DialogInterface.OnClickListener() {

                                                                     @Override
                                                                     public void onClick(DialogInterface dialog, int which) {
                                                                         // Replaces the label with the chosen month plus the
                                                                         // resource suffix, keeping the two leading digits
                                                                         // that buildRequestParams reads.
                                                                         expiryMonthButton.setText(monthLabels[which]
                                                                                                   + getString(R.string.com0704a_btn01));
                                                                     }
                                                                 });
                break;
            case 13:
                helper.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface arg0) {
                        ChangeCardInformationActivity.this.enableButtonsDelayed(getButtonViews());
                    }
                });
                builder = new AlertDialog.Builder(this).setTitle(getString(R.string.com0704a_txt07))
                                                       .setItems(yearLabels,
                                                                 new DialogInterface.OnClickListener() {

                                                                     @Override
                                                                     public void onClick(DialogInterface dialog, int which) {
                                                                         // Same as the month picker, but here the four
                                                                         // leading year digits are what buildRequestParams
                                                                         // reads.
                                                                         expiryYearButton.setText(yearLabels[which]
                                                                                                   + getString(R.string.com0704a_btn02));
                                                                     }
                                                                 });
                break;
            default:
                return super.onCreateDialog(id, params, helper);
        }
        // Reached only from cases 12 and 13, the only cases that assign builder.
        return builder.create();
    }

    /**
     * Inflates com0704a_item for the dialog body. Positive sends the request, while negative and
     * cancel only re-enable the buttons.
     */
    private Dialog createConfirmDialog(DialogHelper helper) {

        ViewGroup content = (ViewGroup) findViewById(R.id.com0704a_item_root);
        View layout = getLayoutInflater().inflate(R.layout.com0704a_item, content);

        TextView messageView = (TextView) layout.findViewById(R.id.com0704a_item_txt01);
        // The item text acts as a MessageFormat pattern, with {0} replaced by
        // cardInfo.getSkyNNo().
        String message = MessageFormat.format(messageView.getText()
                                                         .toString(),
                                              cardInfo.getSkyNNo());
        messageView.setText(message);

        AlertDialog dialog = new AlertDialog.Builder(this).setView(layout)
                                                          .setPositiveButton(ResourceIds.StringIds.getPositiveButtonText(),
                                                                             new DialogInterface.OnClickListener() {

                                                                                 @Override
                                                                                 public void onClick(DialogInterface dialog, int which) {
                                                                                     sendUpdateRequest();
                                                                                 }
                                                                             })
                                                          .setNegativeButton(ResourceIds.StringIds.getNegativeButtonText(),
                                                                             new DialogInterface.OnClickListener() {

                                                                                 @Override
                                                                                 public void onClick(DialogInterface dialog, int which) {
                                                                                     ChangeCardInformationActivity.this.enableButtonsDelayed(getButtonViews());
                                                                                 }
                                                                             })
                                                          .create();
        // The cancel listener is registered on the helper rather than on the dialog, unlike the
        // two button handlers.
        helper.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                ChangeCardInformationActivity.this.enableButtonsDelayed(getButtonViews());
            }
        });
        return dialog;
    }

    /**
     * Collects the request body under the keys creditNm and secuCd, taken from the two edit texts,
     * and creditEx. For example, a year label starting with "YYYY" and a month label "07…" give
     * "YYYY07". A label shorter than four or two characters would make subSequence throw.
     */
    private HashMap<String, String> buildRequestParams() {

        HashMap<String, String> jsonObject = new HashMap<String, String>();
        jsonObject.put("creditNm", ((TextView) findViewById(R.id.com0704a_etxt01)).getText()
                                                                                  .toString());
        jsonObject.put("secuCd", ((TextView) findViewById(R.id.com0704a_etxt02)).getText()
                                                                                .toString());
        // expiry as yyyyMM taken from the year and month button labels
        jsonObject.put("creditEx", new StringBuilder(expiryYearButton.getText()
                                                                     .subSequence(0, 4)).append(expiryMonthButton.getText()
                                                                                                                 .subSequence(0, 2))
                                                                                        .toString());
        return jsonObject;
    }

    /**
     * Returns a new list on each call, in the fixed order month, year, update. Callers pass it to
     * the base class to enable or disable those buttons together.
     */
    private List<View> getButtonViews() {
        List<View> buttons = new ArrayList<View>(3);
        buttons.add(findViewById(R.id.com0704a_btn01));
        buttons.add(findViewById(R.id.com0704a_btn02));
        buttons.add(findViewById(R.id.com0704a_btn03));
        return buttons;
    }

    /**
     * Reads the fields before the task starts, then stores a new RequestTask as the session. The
     * reply goes to UpdateCreditInfoCallback, and the task receives the button list as well.
     */
    private void sendUpdateRequest() {
        HashMap<String, String> params = buildRequestParams();
        setOssSession(new RequestTask(this, new UpdateCreditInfoCallback(), getButtonViews()));
        getOssSession().start(new UpdateCreditInfoRequester(this, createHttpClient(), "compatibility", params));
    }

    /**
     * Returns true only when FieldErrorDisplay reports no errors for the two rows in
     * fieldValidationIds. Otherwise it draws the errors into com0704a_root and com0704a_mtxt01 and
     * returns false.
     */
    private boolean validateFields() {

        FieldErrorDisplay display = new FieldErrorDisplay(fieldValidationIds, this);
        List<FieldErrorDisplay.ValidationError> errors = display.validate();

        if (errors.size() != 0) {
            TextView textView = (TextView) findViewById(R.id.com0704a_tview03);
            // The third label is set back to black before the errors are drawn, the same step the
            // server error path takes before marking fields.
            textView.setTextColor(Color.BLACK);
            display.showErrors(errors, R.id.com0704a_root,
                                                  R.id.com0704a_mtxt01);
            return false;
        }
        return true;
    }

    /**
     * Receives the update reply, turns error codes into field-level messages, and on success shows
     * a closing dialog that leads back to the menu.
     */
    private class UpdateCreditInfoCallback implements ResponseListener {

        @Override
        public void onResponse(Map<String, Object> response) {

            Logger.info(TAG, "Received UpdateCreditInfoRequester response.");

            // Wraps the raw reply map in a ServiceRecord, so the base class can check its result
            // and error codes.
            BasicOssHttpResponse resp = new ServiceRecord((HashMap) response);

            BasicOssHttpResponse.ResultCode resultCode;
            // For any result other than NO_ERR, this method always returns from within this block.
            // An E4000 response code shows that code's message under COMPW1, an EXCEPTIONAL_ERR_CD
            // result is mapped to fields, and any other result shows nothing here.
            if ((resultCode = validateOssResponse(resp)) != BasicOssHttpResponse.ResultCode.NO_ERR) {
                if ((resultCode == BasicOssHttpResponse.ResultCode.EXCEPTIONAL_RESP_CD)
                    && (resp.getResponseCode() == BasicOssHttpResponse.ResponseCode.E4000)) {
                    showErrorResource(resp.getResponseCode().getMessageId(),
                                          ConfigKeys.ServiceCode.COMPW1);
                } else if (resultCode == BasicOssHttpResponse.ResultCode.EXCEPTIONAL_ERR_CD) {

                    FieldErrorDisplay display = new FieldErrorDisplay(fieldValidationIds,
                                                                                      ChangeCardInformationActivity.this);
                    TextView textView = (TextView) findViewById(R.id.com0704a_tview03);
                    textView.setTextColor(Color.BLACK);

                    BasicOssHttpResponse.ErrorCode errorCode = resp.getErrorCode();
                    // Codes E0211–E0213 mark the first label, E0221–E0223 the second, and
                    // E0231–E0234 the third. E0341–E0343 put the message on the first label and
                    // empty markers on the other two. Other codes fall through and show nothing.
                    switch (errorCode) {
                        case E0211:
                        case E0212:
                        case E0213:
                            display.showError(display.new ValidationError(R.id.com0704a_tview01,
                                                                      getString(errorCode.getMessageId())),
                                                             R.id.com0704a_root,
                                                             R.id.com0704a_mtxt01);
                            return;
                        case E0221:
                        case E0222:
                        case E0223:
                            display.showError(display.new ValidationError(R.id.com0704a_tview02,
                                                                      getString(errorCode.getMessageId())),
                                                             R.id.com0704a_root,
                                                             R.id.com0704a_mtxt01);
                            return;
                        case E0231:
                        case E0232:
                        case E0233:
                        case E0234:
                            display.showError(display.new ValidationError(R.id.com0704a_tview03,
                                                                      getString(errorCode.getMessageId())),
                                                             R.id.com0704a_root,
                                                             R.id.com0704a_mtxt01);
                            return;
                        case E0341:
                        case E0342:
                        case E0343:
                            // The empty strings mark the second and third labels without adding
                            // text, so the single message appears once, against the first field.
                            List<FieldErrorDisplay.ValidationError> errors = Arrays.asList(new FieldErrorDisplay.ValidationError[]{
                                    display.new ValidationError(R.id.com0704a_tview01,
                                                                    getString(errorCode.getMessageId())),
                                    display.new ValidationError(
                                                                    R.id.com0704a_tview02, ""),
                                    display.new ValidationError(R.id.com0704a_tview03, "")});
                            display.showErrors(errors, R.id.com0704a_root,
                                                                   R.id.com0704a_mtxt01);
                            return;
                        default:
                            break;
                    }
                }
                return;
            }

            // Recorded before the data is forwarded, so the next screen receives the pay-means
            // value "03".
            cardInfo.setPayMeans("03");

            AlertDialog.Builder builder = new AlertDialog.Builder(ChangeCardInformationActivity.this);
            // Not cancelable, so Close is the only way out. That way, the success path always ends
            // by returning to the menu.
            builder.setMessage(getString(R.string.com0702_validation_okmsg))
                   .setCancelable(false)
                   .setPositiveButton(R.string.common_close,
                                      new DialogInterface.OnClickListener() {

                                          @Override
                                          public void onClick(DialogInterface dialog, int which) {
                                              Intent intent = new Intent(ChangeCardInformationActivity.this,
                                                                         AdministrationMenuActivity.class);

                                              intent.putExtra("param", cardInfo.getData());
                                              // FLAG_ACTIVITY_CLEAR_TOP returns to an existing
                                              // AdministrationMenuActivity in the task, removing
                                              // the screens above it, this one included.
                                              intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                              ChangeCardInformationActivity.this.startActivity(intent);
                                          }
                                      });
            builder.create().show();
        }

        @Override
        public void onError(OssHttpException error) {

            Logger.error(TAG, "Failed to send UpdateCreditInfoRequester. ", error);
            // Transport failures are handled by the base class's request handler, not on this
            // screen.
            createRequestHandler().handle(error);
        }
    }
}
