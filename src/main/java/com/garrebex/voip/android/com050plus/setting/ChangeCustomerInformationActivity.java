/*
 * Shows a customer's registered details, which arrive as a serialized map in the "param" extra and
 * are wrapped in a PasswordStateResponse, and sends edited contact and address data back to the
 * server. A seven-character postal code enables the search button, whose request converts the code
 * into candidate addresses; the chosen address fills the address field and sets addressCode. The
 * register button validates all fields through FieldErrorDisplay and the shared errorFieldIds
 * table, may ask for confirmation, then sends the update through a RequestTask. On success the
 * edited values are copied into customerInfo and the user returns to AdministrationMenuActivity
 * with that data. Each request must be stored with setOssSession before getOssSession().start is
 * called.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.garrebex.voip.android.com050plus.R;

import app.auth.AddressConvResponse;
import app.auth.BasicOssHttpResponse.ErrorCode;
import app.auth.BasicOssHttpResponse.ResponseCode;
import app.auth.BasicOssHttpResponse.ResultCode;
import app.auth.DnwAuthStateCheck;
import app.auth.NumElemAuthResponse.NumElemAuthState;
import app.auth.PasswordStateResponse;
import app.util.DialogHelper;
import app.jaltatix.ConfigKeys;
import app.form.AddressConvRequester;
import app.form.UpdateContractInfoRequester;
import app.oss.OssHttpException;
import app.oss.RequestTask;
import app.oss.ResponseListener;
import app.util.IntentExtras;
import app.util.Logger;
import app.util.SecureSettingsUtils;
import oss.FieldErrorDisplay;
import oss.OssUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChangeCustomerInformationActivity extends BasicOssActivity
{
    private static final String TAG = "ChangeCustomerInformationActivity";

    /**
     * Each row lists an edit view, its description view, then message ids for the empty, numeric
     * and digit checks, with 0 in a slot that has no message. FieldErrorDisplay reads this table
     * in validateInputs and in both response listeners, so the description ids tview05 to tview10
     * used by the server error mapping must stay in these rows.
     */
    private static int[][] errorFieldIds = {
        // editView No, descView No, メッセージID(EMPTY_ERR_CD), メッセージID(NUMERIC_ERR_CD), メッセージID(DIGIT_ERR_CD)
        {R.id.com0702_etxt05, R.id.com0702_tview05, R.string.com0702_etxt05_errmsg_required,
                R.string.com0702_etxt05_errmsg_type, R.string.com0702_etxt05_errmsg_size},
        {R.id.com0702_etxt06, R.id.com0702_tview06, R.string.com0702_etxt06_errmsg_required, 0, 0},
        {R.id.com0702_etxt07, R.id.com0702_tview07, R.string.com0702_etxt07_errmsg_required,
                R.string.com0702_etxt07_errmsg_type, R.string.com0702_etxt07_errmsg_size},
        {R.id.com0702_etxt08, R.id.com0702_tview08, 0, R.string.com0702_etxt08_errmsg_type,
                R.string.com0702_etxt08_errmsg_size},
        {R.id.com0702_etxt09, R.id.com0702_tview09, R.string.com0702_etxt09_errmsg_required,
                R.string.com0702_etxt09_errmsg_type, R.string.com0702_etxt09_errmsg_size},
        {R.id.com0702_etxt10, R.id.com0702_tview10, R.string.com0702_etxt10_errmsg_required,
                R.string.com0702_etxt10_errmsg_type, R.string.com0702_etxt10_errmsg_size}
    };

    private Button searchButton;
    private EditText postalCodeField;
    private EditText addressField;
    private EditText houseNumberField;
    private EditText apartmentNameField;
    private EditText contactNameField;
    private EditText mailAddressField;
    private EditText reservedField;

    private PasswordStateResponse customerInfo;

    private EditText customerNameField;
    private EditText customerKanaField;
    private EditText customerPhoneField;
    private EditText customerFaxField;
    private EditText extraField;

    /**
     * Holds the address code sent as adCd: it starts from customerInfo.getAdCd(), is replaced by
     * each address search result and is saved back into customerInfo after a successful update.
     */
    private String addressCode;
    
    /**
     * Attached only to the postal code field, so each edit reruns the seven-character rule for the
     * search button.
     */
    private final TextWatcher textWatcher = new TextWatcher() {
        /*-------------------------------------------------------------------------------*
         * TextWatcher
         *-------------------------------------------------------------------------------*/
        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count)
        {
            updateSearchButtonState();
        }

        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after)
        {
            //DO NOTHING
        }

        @Override
        public void afterTextChanged(final Editable s)
        {
            //DO NOTHING
        }
    };
    
    /**
     * 同期ネットワーク通信用ルーチン
     */
    private class AddressConvListener implements ResponseListener
    {
        public AddressConvListener()
        {
            super();
        }

        /**
         * Runs in three stages: the generic response check, then consistency checks on the address
         * counts, then either direct filling of the address or a choice dialog.
         */
        @Override
        public void onResponse(Map<String, Object> results)
        {
            Logger.info(TAG, "Received AddressConvRequester response.");

            // The raw map is cast to HashMap because the response wrapper takes a HashMap.
            AddressConvResponse response = new AddressConvResponse((HashMap)results);

            ResultCode resultCode = validateOssResponse(response);
            // Every result other than NO_ERR ends here; result codes that match neither branch
            // below show nothing from this method.
            if (resultCode != ResultCode.NO_ERR)
            {
                // E4000 with an exceptional response code is shown as an error tied to the COMPW1
                // service code instead of a field error.
                if (resultCode == ResultCode.EXCEPTIONAL_RESP_CD
                        && response.getResponseCode() == ResponseCode.E4000)
                {
                    showErrorResource(response.getResponseCode().getMessageId(),
                                      ConfigKeys.ServiceCode.COMPW1);
                }
                else if (resultCode == ResultCode.EXCEPTIONAL_ERR_CD)
                {
                    final ErrorCode errorCode = response.getErrorCode();
                    switch (errorCode)
                    {
                    /******************** <Field Error>********************/
                    case E0041: // Error on ポスト番号
                    case E0042: // Error on ポスト番号
                    case E0043: // Error on ポスト番号
                        // Only the three postal code error codes are shown, against the postal
                        // code description view; any other error code reaches the empty default
                        // and shows nothing.
                        final FieldErrorDisplay fieldErrorDisplay = new FieldErrorDisplay(errorFieldIds, ChangeCustomerInformationActivity.this);
                        fieldErrorDisplay.showError(
                                fieldErrorDisplay.new ValidationError(
                                        R.id.com0702_tview05, getString(errorCode.getMessageId())),
                                R.id.com0702_root, R.id.com0702_mtxt01);
                        break;
                    default:
                    }
                }

                return;
            }

            // A missing count is treated as a malformed response, not as zero results.
            final Integer numOfAddrCount = response.getNumOfAddrCount();

            /******************** <Business Error>********************/
            if (numOfAddrCount == null)
            {
                        Logger.error(TAG, "Invalid data. NumOfAddrCount is nothing.");
                        showErrorResource(R.string.oss_app_err_bad_response_9710,
                                          ConfigKeys.ServiceCode.COM0601);
                        return;
                    }

            // Zero matches is a normal outcome for an unknown postal code, so it shows a plain
            // message rather than the bad-response error.
            if (numOfAddrCount.intValue() == 0)
            {
                        Logger.error(TAG, "NumOfAddrCount is zero.");
                        showMessageResource(R.string.oss_err_code_msg_e0044_no_code);
                        return;
                    }

            // The address list and code list are read by the same index below, so all three counts
            // must agree. For example, a count of 3 with only 2 addresses shows the bad-response
            // error instead of failing during the loop.
            if (numOfAddrCount.intValue() != response.getNumOfAddr() || numOfAddrCount.intValue() != response.getNumOfAddrCode())
            {
                        Logger.error(TAG, "Invalid data. NumOfAddrCount=[" + numOfAddrCount
                                + "], NumOfAddr=[" + response.getNumOfAddr() + "], NumOfAddrCode=["
                                + response.getNumOfAddrCode() + "]");
                        showErrorResource(R.string.oss_app_err_bad_response_9710,
                                          ConfigKeys.ServiceCode.COM0601);
                        return;
                    }

            // numOfAddrCount is unboxed for the array sizes; it is already known to be non-null
            // and positive here.
            final String[] addresses = new String[numOfAddrCount];
            final String[] addrCodes = new String[numOfAddrCount];
            for (int i = 0; i < numOfAddrCount; i++)
            {
                addresses[i] = response.getAddress(i);
                addrCodes[i] = response.getAddressCode(i);
                    }

                    // A single candidate is applied at once; with two or more, the user picks from
                    // a dialog whose item index selects the matching code.
                    if (numOfAddrCount.intValue() == 1)
                    {
                ((EditText)ChangeCustomerInformationActivity.this.findViewById(R.id.com0702_etxt06)).setText(addresses[0]);
                ChangeCustomerInformationActivity.this.addressCode = addrCodes[0].toString();
                    }
                    else
                    {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(ChangeCustomerInformationActivity.this);
                        builder.setTitle(R.string.com0702_txt16);
                // Both arrays go to the listener so the tapped row's index picks the address and
                // its code together.
                builder.setItems(addresses, new AddressChoiceClickListener(addresses, addrCodes));
                        builder.show();
                    }
            /********************End<Business Error>********************/
                }

        @Override
        public void onError(OssHttpException ossHttpException)
        {
            Logger.errorWithCause(TAG, "Failed to send AddressConvRequester. ", ossHttpException);

            // Transport failures go to the shared request handler, which decides how to report
            // them.
            createRequestHandler().handle(ossHttpException);
        }
    }

    /**
     * Address select event.
     */
    private class AddressChoiceClickListener implements DialogInterface.OnClickListener
    {
        /**
         * Parallel arrays: addresses[i] and codes[i] belong to the same candidate, and both have
         * the length checked in AddressConvListener.
         */
        private CharSequence[] addresses;
        private CharSequence[] codes;
        AddressChoiceClickListener(final CharSequence[] addresses, final CharSequence[] codes)
        {
            super();
            this.addresses = addresses;
            this.codes = codes;
        }

        /**
         * which is the index of the tapped dialog item, used in both arrays.
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {
            ((EditText)findViewById(R.id.com0702_etxt06)).setText(this.addresses[which]);
            addressCode = this.codes[which].toString();
        }
    }

    @Override
    protected ConfigKeys.ServiceCode getStateListener()
    {
        return ConfigKeys.ServiceCode.COM0702;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Logger.trace(TAG, "onCreate");

        super.onCreate(savedInstanceState);

        // Keeps the soft keyboard closed when the screen opens, even though the first views are
        // editable.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.com0702);
        
        disableBackKey();
        
        // Registers the search and register buttons as one related group; the submit paths later
        // call enableRelatedButtons on this group when they stop before a request is sent.
        setRelatedButtons2(getButtonViews());

        // customerInfo wraps this map, and its getData() is passed back to
        // AdministrationMenuActivity after a successful update.
        final HashMap<String, Object> params = IntentExtras.getSerializable(
                getIntent(), "param", HashMap.class);
        customerInfo = new PasswordStateResponse(params);

        /* [ボタン] 検索 */
        searchButton = (Button)findViewById(R.id.com0702_btn01);
        // The lookup sends only the postal code under "postNm". The listener must be given to
        // RequestTask and stored with setOssSession before start is called on getOssSession().
        searchButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                final ChangeCustomerInformationActivity context = ChangeCustomerInformationActivity.this;

                // ハッシュマップの作成
                final int mapSize = 1; // 検索の為、引数１個だけ
                final HashMap<String, String> map = new HashMap<String, String>(mapSize);

                String  postalCode = postalCodeField.getText().toString();
                Logger.info(TAG,"[Search] is pushed. zip-code=[" + postalCode + "]");
                // ポスト番号をハッシュマップに登録
                map.put("postNm", postalCode);

                // 同期ネットワーク通信スレッドを開始
                setOssSession(new RequestTask(context, new AddressConvListener(), getButtonViews()));

                // 郵便番号→住所コードの変換
                getOssSession().start(new AddressConvRequester(context, createHttpClient(), "compatibility", map));
            }
        });

        /* [ボタン] 登録 */
        final Button submitButton = (Button)findViewById(R.id.com0702_btn02);
        // Validation runs first. The confirmation dialog appears only when the number-element
        // authentication is on and the contact number differs from the loaded value. OK submits,
        // and Cancel re-enables the button group.
        submitButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (!validateInputs())
                {
                    // 入力チェックNG
                    ((OssButton)view).enableRelatedButtons();
                    return;
                }

                if (customerInfo.isNumElemAuthOn() && isPhoneNumberChanged())
                {
                    showAlertDialogResource(
                            R.string.com0702_confirm_change_telnum_dialog,
                            R.string.common_ok,
                            R.string.common_cancel,
                            new OnNegativeClickListener()
                    {
                        @Override
                        public void onClick2(DialogInterface dialog, int which)
                        {
                            if (Dialog.BUTTON_POSITIVE == which)
                            {
                                submitChange();
                            }
                            else if (Dialog.BUTTON_NEGATIVE == which)
                            {
                                ((OssButton)findViewById(R.id.com0702_btn02)).enableRelatedButtons();
                            }
                        }
                    }, null);
                }
                else
                {
                    submitChange();
                }
            }
        });

        // The fields etxt01 to etxt04 are only filled for display; buildUpdateParams and
        // saveCustomerInfo never read them.
        customerNameField = (EditText)findViewById(R.id.com0702_etxt01);
        customerNameField.setText(customerInfo.getKanjSei());

        customerKanaField = (EditText)findViewById(R.id.com0702_etxt02);
        customerKanaField.setText(customerInfo.getKanjMei());

        customerPhoneField = (EditText)findViewById(R.id.com0702_etxt03);
        customerPhoneField.setText(customerInfo.getKanaSei());

        customerFaxField = (EditText)findViewById(R.id.com0702_etxt04);
        customerFaxField.setText(customerInfo.getKanaMei());

        addressField = (EditText)findViewById(R.id.com0702_etxt06);
        // addressField and searchButton are already assigned here on purpose: setting the postal
        // code text fires the watcher, and updateSearchButtonState uses both and clears the
        // address when the code is not seven characters long.
        postalCodeField = (EditText)findViewById(R.id.com0702_etxt05);
        postalCodeField.addTextChangedListener(textWatcher);
        postalCodeField.setText(customerInfo.getPostNm());

        // The loaded code applies until a new address search replaces it.
        addressCode = customerInfo.getAdCd();

        addressField = (EditText)findViewById(R.id.com0702_etxt06);
        // The address is filled after the postal code, so the clearing that the watcher may do
        // during setup does not erase it.
        addressField.setText(customerInfo.getAddress());

        houseNumberField = (EditText)findViewById(R.id.com0702_etxt07);
        houseNumberField.setText(customerInfo.getBanchi());

        apartmentNameField = (EditText)findViewById(R.id.com0702_etxt08);
        apartmentNameField.setText(customerInfo.getTatenm());

        contactNameField = (EditText)findViewById(R.id.com0702_etxt09);
        // With the 070-zero setting off, a stored number such as "90312345678" is shown as
        // "0312345678"; buildUpdateParams adds the 9 back for numbers that isLandlineNumber
        // accepts.
        String phoneNumber = OssUtil.isEnable070ZeroAbj(this) ?
                customerInfo.getContactNm2() :
                    stripLeadingNine(customerInfo.getContactNm2());
        contactNameField.setText(phoneNumber);

        setAttentionMessage();

        mailAddressField = (EditText)findViewById(R.id.com0702_etxt10);
        mailAddressField.setText(customerInfo.getMailAd());

        reservedField = (EditText)findViewById(R.id.com0702_etxt11);
        reservedField.setText(customerInfo.getChargReferId());

        // The extra table row and extraField are set up only when the pay-means value is "02";
        // otherwise extraField stays null, and nothing else in this class reads it.
        if ("02".equals(customerInfo.getPayMeans()))
        {
            final View tableLayout = findViewById(R.id.com0702_tlay01);
            tableLayout.setVisibility(View.VISIBLE);
            extraField = (EditText)findViewById(R.id.com0702_etxt12);
            extraField.setText(customerInfo.getSkyNNo());
        }
    }

    @Override
    protected void onStart()
    {
        Logger.trace(TAG, "onStart");

        super.onStart();
    }

    @Override
    protected void onResume()
    {
        Logger.trace(TAG, "onResume");

        super.onResume();
    }

    @Override
    protected void onPause()
    {
        Logger.trace(TAG, "onPause");

        super.onPause();

        // Re-enables the button group after a delay, then re-applies the seven-character rule so
        // the search button is not left enabled for an incomplete postal code.
        enableButtonsDelayed(getButtonViews());

        updateSearchButtonState();
    }

    @Override
    protected void onRestart()
    {
        Logger.trace(TAG, "onRestart");

        super.onRestart();
    }

    @Override
    protected void onStop()
    {
        Logger.trace(TAG, "onStop");

        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        Logger.trace(TAG, "onDestroy");

        super.onDestroy();
    }

    /**
     * Builds a new list on each call, always with the search button first and the register button
     * second.
     */
    private List<View> getButtonViews()
    {
        final List<View> buttons = new ArrayList<View>();
        buttons.add(findViewById(R.id.com0702_btn01)); // 「検索」ボタン
        buttons.add(findViewById(R.id.com0702_btn02)); // 「登録」ボタン
        return buttons;
    }

    private void setAttentionMessage()
    {
        // The URL comes from an encrypted string resource; a null or blank result leads to plain
        // text with no link.
        final String url = SecureSettingsUtils.decrypt(getString(R.string.defval_web_bill));
        final boolean enable = (url != null) && (url.trim().length() != 0);

        final StringBuilder sb = new StringBuilder();
        final TextView attentionMessage = (TextView)findViewById(R.id.com0702_tview11);
        if (enable)
        {
            // The link text sits between two plain parts, and the trimmed URL goes into a quoted
            // href, so the text reads txt25, linked txt26, txt27.
            sb
            .append(getString(R.string.com0702_txt25))
            .append("<a href=")
            .append('"')
            .append(url.trim())
            .append('"')
            .append('>')
            .append(getString(R.string.com0702_txt26))
            .append("</a>")
            .append(getString(R.string.com0702_txt27));
            // Without LinkMovementMethod the anchor would be shown but would not respond to taps.
            attentionMessage.setMovementMethod(LinkMovementMethod.getInstance());
            setHtmlText(attentionMessage, sb);
            // The listener passes each touch to the view's own handling, which opens the link. It
            // catches any Throwable thrown while doing so, logs it and consumes the touch, so a
            // failed link open does not propagate.
            attentionMessage.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(final View v, final MotionEvent e)
                {
                    try
                    {
                        // 既定のハンドラに処理を委譲する
                        return v.onTouchEvent(e);
                    }
                    catch (final Throwable error)
                    {
                        Logger.warn(TAG, "failed to start web browser. ", error);
                        return true;
                    }
                }
            });
        }
        else
        {
            // Same three texts as the linked version but without markup, so the wording matches
            // whether or not a URL is set.
            attentionMessage.setText(
                    sb
                    .append(getString(R.string.com0702_txt25))
                    .append(getString(R.string.com0702_txt26))
                    .append(getString(R.string.com0702_txt27))
                    .toString());
        }
        Logger.verbose(TAG, "setAttentionMessage: text=[" + attentionMessage.getText().toString() + "]");

        // If all three strings resolve to empty, the view is removed from the layout instead of
        // leaving an empty gap.
        if (attentionMessage.getText().length() == 0)
        {
            attentionMessage.setVisibility(View.GONE);
        }
    }

    /**
     * HTML文を設定する
     */
    private void setHtmlText(
            final TextView view, final StringBuilder html)
    {
        // Legacy mode keeps the older fromHtml parsing of the built anchor markup.
        view.setText(Html.fromHtml(html.toString(), Html.FROM_HTML_MODE_LEGACY));
    }

    /**
     * Compares the loaded contact number with the field text. If the loaded value is non-empty,
     * any difference counts as a change. If it is empty or null, any non-empty field text counts
     * as a change. When both are empty the result is false.
     */
    private boolean isPhoneNumberChanged()
    {
        final String backup = customerInfo.getContactNm2();
        final String current = contactNameField.getText().toString();

        if (!TextUtils.isEmpty(backup))
        {
            return !backup.equals(current);
        }
        else if (!TextUtils.isEmpty(current))
        {
            return !current.equals(backup);
        }
        return false;
    }

    /**
     * Only a length of exactly seven enables search. For example, "123456" disables the button and
     * clears the address field, while "1234567" enables it and leaves the address as it is. The
     * address code is not touched here.
     */
    private void updateSearchButtonState()
    {
        if (postalCodeField.getText().length() == 7)
        {
            searchButton.setEnabled(true);
        }
        else
        {
            searchButton.setEnabled(false);
            addressField.setText("");
        }
    }

    /**
     * Checks every row of errorFieldIds. If any check fails, all errors are shown together and
     * submission stops.
     */
    private boolean validateInputs()
    {
        final FieldErrorDisplay fieldError = new FieldErrorDisplay(errorFieldIds, this);
        final List<FieldErrorDisplay.ValidationError> errors = fieldError.validate();
        if (errors.size() != 0)
        {
            fieldError.showErrors(errors, R.id.com0702_root, R.id.com0702_mtxt01);
            return false;
        }
        return true;
    }

    /**
     * The params are read from the fields before the request starts, so edits made while the
     * request runs are not sent.
     */
    private void submitChange()
    {
        final HashMap<String, String> params = buildUpdateParams();

        // 同期ネットワーク通信スレッドを開始
        setOssSession(new RequestTask(this, new UpdateContractListener(), getButtonViews()));

        getOssSession().start(new UpdateContractInfoRequester(this, createHttpClient(), "compatibility", params));
    }

    private HashMap<String, String> buildUpdateParams()
    {
        // The capacity matches the nine keys put below.
        final HashMap<String, String> params = new HashMap<String, String>(9);

        // 番号の指定
        final String no050 = customerInfo.getNo050();
        params.put("no050", no050);

        // ポスト番号
        final String postNm = postalCodeField.getText().toString();
        params.put("postNm", postNm);

        // 住所コード
        params.put("adCd", addressCode);

        // 住所
        final String address = addressField.getText().toString();
        params.put("address", address);

        // 番地
        final String banchi = houseNumberField.getText().toString();
        params.put("banchi", banchi);

        // アパート名、マンション名
        final String apaNm = apartmentNameField.getText().toString();
        params.put("apaNm", apaNm);

        // 連絡先電話番号
        final String contactNm = contactNameField.getText().toString();
        // When the 070-zero setting is off, a landline contact number gets the 9 prefix that
        // stripLeadingNine removed for display.
        params.put("contactNm", OssUtil.isEnable070ZeroAbj(this) ?
                contactNm : prependNinePrefix(contactNm));

        // E-mailアドレス
        final String mailAd = mailAddressField.getText().toString();
        params.put("mailAd", mailAd);

        // E-mail通知設定
        params.put("reqNoticeMail", "2"); // 固定値

        return params;
    }

    /**
     * Adds "9" only when OssUtil.isLandlineNumber accepts the number; other numbers are sent
     * unchanged.
     */
    private String prependNinePrefix(final String phoneNumber)
    {
        return OssUtil.isLandlineNumber(phoneNumber) ? "9" + phoneNumber : phoneNumber;
    }

    /**
     * Strips only an 11-character value starting with "90". For example, "90312345678" becomes
     * "0312345678", while "09012345678" and any 10-character value are returned unchanged.
     */
    private String stripLeadingNine(final String phoneNumber)
    {
        if (phoneNumber.length() != 11)
        {
            return phoneNumber;
        }

        if (phoneNumber.startsWith("90"))
        {
            return phoneNumber.substring(1);
        }
        return phoneNumber;
    }

    /**
     * Handles the update result. Server field errors are mapped to the matching description views;
     * a success saves the edits and returns to the administration menu.
     */
    private class UpdateContractListener implements ResponseListener
    {
        @Override
        public void onResponse(Map<String, Object> results)
        {
            // Runs before anything else, on success and failure alike, so the search button again
            // follows the postal code length.
            updateSearchButtonState();

            // レスポンスを取得
            Logger.info(TAG, "Received UpdateContractInfoRequester response.");
            DnwAuthStateCheck response = new DnwAuthStateCheck((HashMap)results);

         // レスポンスをチェック
            ResultCode resultCode = validateOssResponse(response);

            if (resultCode != ResultCode.NO_ERR)
            {
                if (resultCode == ResultCode.EXCEPTIONAL_RESP_CD
                        && response.getResponseCode() == ResponseCode.E4000)
                {
                    showErrorResource(response.getResponseCode().getMessageId(),
                                      ConfigKeys.ServiceCode.COMPW1);
                }
                else if (resultCode == ResultCode.EXCEPTIONAL_ERR_CD)
                {
                    // Each group of error codes points to the description view of one field:
                    // postal code tview05, address tview06, house number tview07, apartment
                    // tview08, contact tview09 and mail tview10. E0132 and E0134 are shown as
                    // general errors instead, and unlisted codes show nothing.
                    final FieldErrorDisplay fieldErr = new FieldErrorDisplay(errorFieldIds, ChangeCustomerInformationActivity.this);
                    final ErrorCode errCode = response.getErrorCode();
                    switch (errCode)
                    {
                    /******************** 共通エラーハンドリング ********************/
                    // フィールドエラー
                    case E0041: // ポスト番号のエラー
                    case E0042: // ポスト番号のエラー
                    case E0043: // ポスト番号のエラー
                    case E0045: // ポスト番号のエラー
                        fieldErr.showError(fieldErr.new ValidationError(
                                R.id.com0702_tview05, getString(errCode.getMessageId())), R.id.com0702_root, R.id.com0702_mtxt01);
                        return;
                    case E0124: // 住所のエラー
                    case E0131: // 住所のエラー
                        fieldErr.showError(fieldErr.new ValidationError(
                                R.id.com0702_tview06, getString(errCode.getMessageId())), R.id.com0702_root, R.id.com0702_mtxt01);
                        return;

                    case E0132:
                    case E0134:
                        showErrorResource(errCode.getMessageId(), ConfigKeys.ServiceCode.COM0601);
                        return;

                    case E0141: // 番地のエラー
                    case E0142: // 番地のエラー
                        fieldErr.showError(fieldErr.new ValidationError(
                                R.id.com0702_tview07, getString(errCode.getMessageId())), R.id.com0702_root, R.id.com0702_mtxt01);
                                return;

                    case E0151: // アパート名、マンション名のエラー
                    case E0152: // アパート名、マンション名のエラー
                        fieldErr.showError(fieldErr.new ValidationError(
                                R.id.com0702_tview08, getString(errCode.getMessageId())), R.id.com0702_root, R.id.com0702_mtxt01);
                                return;

                    case E0161: // 連絡先電話番号のエラー
                    case E0162: // 連絡先電話番号のエラー
                    case E0163: // 連絡先電話番号のエラー
                    case E0164: // 連絡先電話番号のエラー
                        fieldErr.showError(fieldErr.new ValidationError(
                                R.id.com0702_tview09, getString(errCode.getMessageId())), R.id.com0702_root, R.id.com0702_mtxt01);
                                return;

                    case E0171: // E-mailアドレスのエラー
                    case E0172: // E-mailアドレスのエラー
                    case E0173: // E-mailアドレスのエラー
                    case E0175: // E-mailアドレスのエラー
                        fieldErr.showError(fieldErr.new ValidationError(
                                R.id.com0702_tview10, getString(errCode.getMessageId())), R.id.com0702_root, R.id.com0702_mtxt01);
                                return;

                    default:
                    }
                }

                return;
            }

            // 二段階認証設定がOFFになったか確認
            final boolean wasTurnedOff = isTwoStepVerificationTurnedOff(response);

            saveCustomerInfo(response);

            // The dialog has only an OK button (negative id 0). Any click returns to the menu with
            // CLEAR_TOP, and only the positive button adds the flag that forces the two-step
            // verification setting.
            if (wasTurnedOff)
            {
                // 管理メニューへ戻る (OKを押下した場合は二段階認証設定を促す)
                showAlertDialogResource(
                        R.string.com0702_two_step_verification_canceled_dialog,
                        R.string.common_ok,
                        0,
                        new OnNegativeClickListener()
                {
                    @Override
                    public void onClick2(DialogInterface dialog, int which)
                    {
                        final Intent intent = new Intent(ChangeCustomerInformationActivity.this, AdministrationMenuActivity.class);
                        // customerInfo now holds the saved edits, so the menu receives the updated
                        // data.
                        intent.putExtra("param", customerInfo.getData());
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        if (DialogInterface.BUTTON_POSITIVE == which)
                        {
                            intent.putExtra("extra_force_two_step_verification_setting", true);
                        }

                        startActivity(intent);
                    }
                }, null);

                return;
            }

            // On an ordinary success, a non-cancelable message offers only Close, which returns to
            // the menu the same way but without the two-step extra.
            AlertDialog.Builder alternative = new AlertDialog.Builder(ChangeCustomerInformationActivity.this);
            alternative.setMessage(getString(R.string.com0702_validation_okmsg))
                .setCancelable(false)
                .setPositiveButton(R.string.common_close, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    final Intent intent = new Intent(ChangeCustomerInformationActivity.this, AdministrationMenuActivity.class);
                    intent.putExtra("param", customerInfo.getData());
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            });

            // ダイアログを表示
            AlertDialog dialog = alternative.create();
            dialog.show();
            DialogHelper.dismissDialog(ChangeCustomerInformationActivity.this,
                    dialog);
        }

        @Override
        public void onError(OssHttpException ossHttpException)
        {
            Logger.errorWithCause(TAG, "Failed to send UpdateContractInfoRequester. ", ossHttpException);

            /*
             * エラーカードを表示 
             */

            updateSearchButtonState();

            createRequestHandler().handle(ossHttpException);
        }
    }

    /**
     * Returns true only when the state has changed and the new state is OFF. ON to OFF gives true;
     * OFF to OFF and ON to any other state give false.
     */
    private boolean isTwoStepVerificationTurnedOff(final DnwAuthStateCheck response)
    {
        if (customerInfo.getNumElemAuthState() == response.getNumElemAuthState()
                || NumElemAuthState.OFF != response.getNumElemAuthState())
        {
            return false;
        }
        return true;
    }

    /**
     * Copies the submitted fields and the returned authentication state into customerInfo. The
     * contact number is stored as typed, without the 9 prefix that buildUpdateParams may have
     * added.
     */
    private void saveCustomerInfo(final DnwAuthStateCheck response)
    {
        // ポスト番号
        final String postNm = postalCodeField.getText().toString();
        customerInfo.setPostNm(postNm);

        // 住所
        final String address = addressField.getText().toString();
        customerInfo.setAddress(address);

        // 住所コード
        customerInfo.setAdCd(addressCode);

        // 番地
        final String banchi = houseNumberField.getText().toString();
        customerInfo.setBanchi(banchi);

        // アパート、マンション
        final String tatenm = apartmentNameField.getText().toString();
        customerInfo.setTatenm(tatenm);

        // 連絡先
        final String contactNm = contactNameField.getText().toString();
        customerInfo.setContactNm(contactNm);

        // メールアドレス
        final String mailAd = mailAddressField.getText().toString();
        customerInfo.setMailAd(mailAd);

        // 二段階認証の状態
        customerInfo.setNumElemAuthState(response.getNumElemAuthState());
    }
}
