/*
 * Collects a phone number and a mail address, checks them locally, and sends them as a
 * MailPasswordRequest through a RequestTask. PublishTmpPwListener then turns the server result
 * into a dialog or an inline field error. The srcActivity value read in onCreate steers the whole
 * flow: it picks the layout and hint, decides whether the number field is prefilled, whether the
 * request is authenticated, and how several response codes are shown. The static fieldErrorRes
 * table is shared by local validation and by the listener, and each of them builds a fresh
 * FieldErrorDisplay from it.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.garrebex.voip.android.com050plus.R;

import app.auth.BasicOssHttpResponse;
import auth.PublishTmpPwResponse;
import app.jaltatix.ConfigKeys;
import app.form.MailPasswordRequest;
import app.oss.OssHttpException;
import app.oss.RequestTask;
import app.oss.ResponseListener;
import app.util.Logger;
import oss.FieldErrorDisplay;
import oss.OssUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 仮パスワード発行画面におけるUI処理を実装しています。
 */
public class Pw4Activity extends BasicOssActivity {

    private static final String TAG = "Pw4Activity";
    
    /**
     * One row per checked input: the edit text, the label view that listener errors attach to,
     * then three message strings. Row order follows the form, number first and mail second. Both
     * validateInputs and the response listener build their FieldErrorDisplay from this table, so a
     * change here affects both.
     */
    private static int[][] fieldErrorRes = {
        {R.id.com_pw4_etxt01, R.id.com_pw4_txt01,
         R.string.com_pw4_etxt01_errmsg_required, R.string.com_pw4_etxt01_errmsg_type, R.string.com_pw4_etxt01_errmsg_size},
        {R.id.com_pw4_etxt02, R.id.com_pw4_txt02,
         R.string.com_pw4_etxt02_errmsg_required, R.string.com_pw4_etxt02_errmsg_type, R.string.com_pw4_etxt02_errmsg_size}
    };
    
    private EditText telnoEditText;
    private EditText mailEditText;
    /**
     * Set to 1 when the number is editable, which is also the default when the extra is absent;
     * any other value means the stored number is shown and not typed. It is read once in onCreate
     * and checked again on every tap and every response.
     */
    private int srcActivity;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.info(TAG, "onCreate");
        
        super.onCreate(savedInstanceState);
        
        int layoutId = R.layout.com_pw4;
        srcActivity = getIntent().getIntExtra("param_src_activity", 1);
        // Any value other than 1, for example 2, selects the layout whose number field cannot be
        // edited.
        if (srcActivity != 1) {
            layoutId = R.layout.com_pw4_non_editable_telno;
        }

        setContentView(layoutId);
        disableBackKey();
        
        // Registers the send-button list with the base class; when validation fails, the click
        // handler calls enableRelatedButtons on that button.
        setRelatedButtons2(getButtonViews());
        
        telnoEditText = (EditText)findViewById(R.id.com_pw4_etxt01);
        mailEditText = (EditText)findViewById(R.id.com_pw4_etxt02);
        
        TextView textHint = (TextView)findViewById(R.id.com_pw4_txt00);
        if (srcActivity == 1) {
            textHint.setText(R.string.com_pw4_txt00_01);
        } else {
            textHint.setText(R.string.com_pw4_txt00_02);
            // In the non-editable case the field is filled from storage, so buildFormData sends
            // the stored number.
            telnoEditText.setText(OssUtil.getPhoneNumber(this));
        }
        
        // 仮パスワード発行ボタンに対してイベントリスナーを設定
        Button button = (Button)findViewById(R.id.com_pw4_btn01);
        button.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View pView) {
                boolean success = validateInputs();
                
                // 入力チェックに失敗した場合は再タップ可能な状態に戻して処理を終了
                if (!success) { 
                    ((OssButton)pView).enableRelatedButtons();
                    return;
                }
                
                Pw4Activity activity = Pw4Activity.this;
                
                // 前画面から遷移した場合で、保存済みの電話番号が未設定または入力値と異なる場合は認証なしで送信
                String storedTelNo = OssUtil.getPhoneNumber(activity);
                
                // Authentication is skipped only when the number is editable and either nothing is
                // stored or the typed number differs from the stored one. Example: srcActivity 1
                // with an empty stored number gives true; srcActivity 1 with the typed number
                // equal to the stored one gives false; srcActivity 2 always gives false, whatever
                // is stored.
                boolean ignoreAuth = (srcActivity == 1 && (storedTelNo == null || storedTelNo.length() == 0 || !(storedTelNo.equals(telnoEditText.getText().toString()))));
				
                // The negated flag is passed twice, once to choose the cookie-carrying client and
                // once as the request's own argument, so the two always agree.
                MailPasswordRequest request = 
                        new MailPasswordRequest(activity, createHttpClientWithCookies(!ignoreAuth), "compatibility", buildFormData(), !ignoreAuth);
                
                // A new RequestTask with a new PublishTmpPwListener is built on every tap and
                // installed as the session before start is called on it.
                setOssSession(new RequestTask(activity, new PublishTmpPwListener(), getButtonViews()));
                
                getOssSession().start(request);
            }
        });
    }

    @Override
    protected void onStart() {
        Logger.info(TAG, "onStart");
        
        super.onStart();
    }
    
    @Override
    protected void onRestart() {
        Logger.info(TAG, "onRestart");
        
        super.onRestart();
    }

    @Override
    protected void onResume() {
        Logger.info(TAG, "onResume");
        
        super.onResume();
    }

    @Override
    protected void onPause() {
        Logger.info(TAG, "onPause");
        
        super.onPause();
        
        // On every pause, the current button list is handed to the base class's
        // enableButtonsDelayed.
        enableButtonsDelayed(getButtonViews());
    }

    @Override
    protected void onStop() {
        Logger.info(TAG, "onStop");
        
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Logger.info(TAG, "onDestroy");
    
        super.onDestroy();
    }

    @Override
    protected ConfigKeys.ServiceCode getStateListener() {
        return ConfigKeys.ServiceCode.COMPW4;
    }

    /**
     * The button is looked up again on each call, so every caller gets a fresh one-element list.
     */
    private List<View> getButtonViews() {
        List<View> views = new ArrayList<View>();
        views.add(findViewById(R.id.com_pw4_btn01));
        return views;
    }
    
    /**
     * Keys no050 and mailAd carry the raw field texts without trimming; in the non-editable
     * layout, no050 is the prefilled stored number.
     */
    private HashMap<String, String> buildFormData() {
        HashMap<String, String> data = new HashMap<String, String>(2);
        data.put("no050", telnoEditText.getText().toString());
        data.put("mailAd", mailEditText.getText().toString());
        return data;
    }
    
    private boolean validateInputs() {
        FieldErrorDisplay errorDisplay = new FieldErrorDisplay(fieldErrorRes, this);
        List<FieldErrorDisplay.ValidationError> errors = errorDisplay.validate();
        // An empty error list is the only success case; otherwise the errors go to the
        // com_pw4_mtxt01 area inside com_pw4_root and false is returned.
        final boolean success = errors.size() == 0;
        if (!success) {
            errorDisplay.showErrors(errors, R.id.com_pw4_root, R.id.com_pw4_mtxt01);
        }
        return success;
    }
    
    /**
     * 仮パスワード発行処理の応答リスナー。
     */
    private class PublishTmpPwListener implements ResponseListener {
        
        @Override
        public void onResponse(Map<String, Object> pResponse) {
            Logger.debug(TAG, "Received PublishTmpPwRequester response.");
            
            // エラーメッセージ領域をリセットする
            FieldErrorDisplay errorDisplay = new FieldErrorDisplay(fieldErrorRes, Pw4Activity.this);
            // Clears the message area left by an earlier attempt before this response decides what
            // to show.
            errorDisplay.clearErrors(R.id.com_pw4_mtxt01);
            
            Context context = Pw4Activity.this;
            BasicOssHttpResponse response = new PublishTmpPwResponse((HashMap)pResponse);
            // Result codes other than the three handled below make this listener show nothing.
            switch (validateOssResponse(response)) {
                case NO_ERR:
                    
                    // Success is reported with the com_pw4_txt05 text through showErrorResource,
                    // with COM0601 as the service code.
                    showErrorResource(R.string.com_pw4_txt05, ConfigKeys.ServiceCode.COM0601);
                    
                    break;
                case EXCEPTIONAL_RESP_CD:
                    
                    switch (response.getResponseCode()) {
                        case E1021:
                        case E1022:
                        case E1023:
                            
                            // For E1021 to E1023, the editable screen marks the number label
                            // inline with that code's own message. The non-editable screen instead
                            // shows the default message formatted with getResCode.
                            if (srcActivity == 1) {
                                FieldErrorDisplay.ValidationError ve = errorDisplay.new ValidationError(R.id.com_pw4_txt01, 
                                    getString(response.getResponseCode().getMessageId()));
                                
                                errorDisplay.showError(ve, R.id.com_pw4_root, R.id.com_pw4_mtxt01);
                            } else {
                                String message = String.format(context.getString(R.string.oss_app_err_default_msg),
                                    response.getResCode());
                                
                                showError(message, ConfigKeys.ServiceCode.COM0601);
                            }
                            
                            break;
                        case E1012:
                        case E1013:
                            
                            String message = String.format(context.getString(R.string.oss_app_err_default_msg),
                                response.getResCode());
                            
                            showError(message, ConfigKeys.ServiceCode.COM0601);
                            
                            break;
                        case E1101:
                            
                            // E1101 chooses its message by origin: the mail variant when
                            // srcActivity is 1, otherwise the pw1 variant. Response codes not
                            // listed in this inner switch show nothing.
                            int messageId = (srcActivity == 1) ? R.string.oss_resp_code_msg_e1101_0607a_mail :
                                R.string.oss_resp_code_msg_e1101_pw1;
                            showMessage(context.getString(messageId));
                            
                            break;
                        case E1102:
                            
                            showMessage(context.getString(R.string.oss_resp_code_msg_e1102_code));
                            
                            break;
                        case E2000:
                            
                            showMessage(context.getString(R.string.oss_resp_code_msg_e2000_code));
                            
                            break;
                        case E2001:
                        
                            showMessage(context.getString(R.string.oss_resp_code_msg_e2001_code));
                        
                        break;
                    }
                    
                    break;
                case EXCEPTIONAL_ERR_CD:
                    
                    // Only E0171, E0172, E0173 and E0175 are handled; each marks the mail label
                    // com_pw4_txt02 with that error code's message.
                    switch (response.getErrorCode()) {
                        case E0171:
                        case E0172:
                        case E0173:
                        case E0175:
                            FieldErrorDisplay.ValidationError ve = errorDisplay.new ValidationError(R.id.com_pw4_txt02, 
                                getString(response.getErrorCode().getMessageId()));
                            
                            errorDisplay.showError(ve, R.id.com_pw4_root, R.id.com_pw4_mtxt01);
                            
                            break;
                    }
                    
                    break;
            }
        }
        
        @Override
        public void onError(OssHttpException pError) {
            Logger.error(TAG, "Failed to send PublishTmpPwRequester. ", pError);
            
            // Transport failures go to the base class's request handler, and the message area is
            // not cleared on this path.
            createRequestHandler().handle(pError);
        }
        
    }
    
}
