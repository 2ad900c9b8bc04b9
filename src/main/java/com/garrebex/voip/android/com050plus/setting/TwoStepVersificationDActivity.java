/*
 * Runs the first step of two-step verification, where the user types a four-character code and the
 * screen sends one of three "begin" requests. onCreate reads two intent extras into fields:
 * "param_root_activity" becomes rootScreen and "param" becomes dataHolder. The click handler uses
 * rootScreen to pick the request, and the listener attached to that request reads both fields. A
 * text watcher keeps the action button enabled only while the code has exactly four characters.
 * Each request carries the phone number, the stored password and the typed code. On a NO_ERR
 * result, its listener opens TwoStepVersificationEActivity and forwards rootScreen to it.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.garrebex.voip.android.com050plus.R;

import app.auth.BasicOssHttpResponse;
import app.auth.DetailRecord;
import app.auth.PasswordAuthResponse;
import app.auth.PasswordStateResponse;
import app.auth.VpRegCheck;
import app.jaltatix.ConfigKeys.ServiceCode;
import app.form.InitNumElemDownloadAuthBegin;
import app.form.KnrMenuNumElemDownloadAuthBegin;
import app.form.SetNumElemDownloadAuthBegin;
import app.oss.OssHttpException;
import app.oss.RequestTask;
import app.oss.ResponseListener;
import app.util.IntentExtras;
import app.util.Logger;
import oss.OssUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Both fields are set once in onCreate, before any click can send a request, so every listener
 * sees the values from the launching intent.
 */
public class TwoStepVersificationDActivity extends BasicOssActivity {

    private static final String TAG = "TwoStepVersificationDActivity";

    /**
     * Wraps the "param" map from the launching intent. The KnrMnu and SetNum listeners forward its
     * getData() to the next screen unchanged.
     */
    private PasswordStateResponse dataHolder;
    /**
     * Decides which of the three requests a click sends, and is forwarded to
     * TwoStepVersificationEActivity so that screen makes the same choice. It stays null if the
     * extra is absent.
     */
    private ServiceCode rootScreen;

    /**
     * Builds the parameters of the InitSetNumElemDnwBngAuthBegin request.
     */
    private HashMap<String, String> buildInitParams() {
        // All three builders fill the same three keys from the same sources, and each is a
        // separate copy. Editing one request's fields does not change the other two.
        final HashMap<String, String> requestFormData = new HashMap<>(9);
        final EditText passwordField = (EditText) findViewById(R.id.com0714_etxt1);

        requestFormData.put("no050", OssUtil.getPhoneNumber(this));
        requestFormData.put("pw050", OssUtil.getStoredPassword(this));
        // The code is read at click time exactly as typed. It is not trimmed and its characters
        // are not checked, only its length, which updateButtonState enforces.
        requestFormData.put("passCd", passwordField.getText().toString());

        return requestFormData;
    }

    /**
     * Builds the parameters of the KnrMnuNumElemDnwBngAuthBegin request.
     */
    private HashMap<String, String> buildKnrMnuParams() {
        final HashMap<String, String> requestFormData = new HashMap<>(9);
        final EditText passwordField = (EditText) findViewById(R.id.com0714_etxt1);

        requestFormData.put("no050", OssUtil.getPhoneNumber(this));
        requestFormData.put("pw050", OssUtil.getStoredPassword(this));
        requestFormData.put("passCd", passwordField.getText().toString());

        return requestFormData;
    }

    /**
     * Builds the parameters of the SetNumElemDnwBngAuthBegin request.
     */
    private HashMap<String, String> buildSetNumParams() {
        final HashMap<String, String> requestFormData = new HashMap<>(9);
        final EditText passwordField = (EditText) findViewById(R.id.com0714_etxt1);

        requestFormData.put("no050", OssUtil.getPhoneNumber(this));
        requestFormData.put("pw050", OssUtil.getStoredPassword(this));
        requestFormData.put("passCd", passwordField.getText().toString());

        return requestFormData;
    }

    /**
     * return Action buttons.
     */
    private List<View> getActionButtons() {
        // Holds only the action button. The same list goes to setRelatedButtons2 in onCreate and
        // to every RequestTask created here.
        final List<View> views = new ArrayList<>();

        views.add(findViewById(R.id.com0714_btn01));

        return views;
    }

    /**
     * Sends the InitSetNumElemDnwBngAuthBegin request.
     */
    private void startInitSetNumRequest() {
        final HashMap<String, String> requestFormData = buildInitParams();

        // A new RequestTask replaces the current session before start is called. The listener
        // passed here decides which response handler runs, so the request and the listener must be
        // kept as a matching pair.
        this.setOssSession(new RequestTask(this, new InitSetNumBeginListener(), getActionButtons()));
        this.getOssSession().start(new InitNumElemDownloadAuthBegin(this, createHttpClient(),
                "compatibility", requestFormData));
    }

    /**
     * Sends the KnrMnuNumElemDnwBngAuthBegin request.
     */
    private void startKnrMnuRequest() {
        final HashMap<String, String> requestFormData = buildKnrMnuParams();

        this.setOssSession(new RequestTask(this, new KnrMnuBeginListener(), getActionButtons()));
        this.getOssSession().start(new KnrMenuNumElemDownloadAuthBegin(this, createHttpClient(),
                "compatibility", requestFormData));
    }

    /**
     * Sends the SetNumElemDnwBngAuthBegin request.
     */
    private void startSetNumRequest() {
        final HashMap<String, String> requestFormData = buildSetNumParams();

        this.setOssSession(new RequestTask(this, new SetNumBeginListener(), getActionButtons()));
        this.getOssSession().start(new SetNumElemDownloadAuthBegin(this, createHttpClient(),
                "compatibility", requestFormData));
    }

    /**
     * Enables the action button only when a 4-character code is entered.
     */
    private void updateButtonState() {
        // This is the same code field the parameter builders read, despite the variable's name.
        final TextView editTextWaitingTime = (TextView) findViewById(R.id.com0714_etxt1);
        final CharSequence password = editTextWaitingTime.getText();

        final View button = findViewById(R.id.com0714_btn01);
        // Examples: "12" disables the button, "1234" enables it and "12345" disables it again. A
        // null text also disables it.
        if (null == password || password.length() != 4) {
            button.setEnabled(false);
        } else {
            button.setEnabled(true);
        }
    }

    @Override
    protected ServiceCode getStateListener() {
        return ServiceCode.COM0714;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        Logger.debug(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.com0714);

        // The back key is disabled, so leaving this step depends on the response flow or on the
        // forced back press below.
        disableBackKey();

        setRelatedButtons2(getActionButtons());

        // If the extra is missing or holds any other code, rootScreen matches no branch in the
        // click handler and a click sends nothing.
        this.rootScreen = (ServiceCode) IntentExtras.getSerializable(this.getIntent(), "param_root_activity", ServiceCode.class);

        // Action button: the request depends on the screen this flow started from
        final View placeButton = findViewById(R.id.com0714_btn01);
        placeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // COM0201 or COM0607A sends the init request, COMPW1 sends the KnrMnu request and
                // COM0711 sends the SetNum request.
                if (ServiceCode.COM0201 == TwoStepVersificationDActivity.this.rootScreen || ServiceCode.COM0607A == TwoStepVersificationDActivity.this.rootScreen) {
                    startInitSetNumRequest();
                } else if(ServiceCode.COMPW1 == TwoStepVersificationDActivity.this.rootScreen) {
                    startKnrMnuRequest();
                } else if (ServiceCode.COM0711 == TwoStepVersificationDActivity.this.rootScreen) {
                    startSetNumRequest();
                }
            }
        });
        // The button starts disabled. It is only turned on when updateButtonState runs from the
        // text watcher, onResume or onReady.
        placeButton.setEnabled(false);

        final EditText editTextChangedListener = (EditText) findViewById(R.id.com0714_etxt1);
        editTextChangedListener.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The check runs on every edit, so deleting one character from a four-character
                // code turns the button off again.
                updateButtonState();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Do Nothing
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Do Nothing
            }
        });

        final Intent intent = this.getIntent();
        // This is an unchecked cast to HashMap. The map is passed into PasswordStateResponse as
        // is.
        final HashMap<String, Object> param = (HashMap<String, Object>) IntentExtras.getSerializable(intent, "param", HashMap.class);
        this.dataHolder = new PasswordStateResponse(param);

        if (null != savedInstanceState) {
            Logger.warn(TAG, "call onBackPressed: Screen is re-created by OS");
            // When the system re-creates the screen from saved state, it immediately dispatches a
            // back press instead of continuing the verification step.
            getOnBackPressedDispatcher().onBackPressed();
        }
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

        // Recomputes the button on every resume, because the field may already hold text when the
        // screen returns.
        updateButtonState();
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

    @Override
    public void onReady() {
        // Applies the same four-character rule whenever the base class calls onReady.
        updateButtonState();
    }

    /**
     * Handles the InitSetNumElemDnwBngAuthBegin response.
     */
    private class InitSetNumBeginListener implements ResponseListener {
        @Override
        public void onResponse(final Map<String, Object> data) {
            Logger.info(TAG, "Received InitSetNumElemDnwBngAuthBeginRequester response.");

            final VpRegCheck vpRegCheck = new VpRegCheck((HashMap<String, Object>) data);
            // validateOssResponse turns the parsed VpRegCheck into a ResultCode. Only NO_ERR moves
            // on to the next screen.
            final BasicOssHttpResponse.ResultCode resultCode = validateOssResponse(vpRegCheck);

            if (resultCode != BasicOssHttpResponse.ResultCode.NO_ERR) {
                Logger.warn(TAG, "ResponseCode " + vpRegCheck.getResponseCode() + " ErrorCode: " + vpRegCheck.getErrorCode());
                // Of the three listeners, only the init flow passes a failed result to
                // OssUtil.handleInitSetResponse. The KnrMnu and SetNum listeners only log.
                OssUtil.handleInitSetResponse(TwoStepVersificationDActivity.this, resultCode);
            } else {
                final Intent intent = new Intent(TwoStepVersificationDActivity.this, TwoStepVersificationEActivity.class);
                // Only the root screen is forwarded here. Unlike the other two listeners, this one
                // does not add a "param" extra.
                intent.putExtra("param_root_activity", rootScreen);
                startActivity(intent);
            }
        }

        @Override
        public void onError(final OssHttpException e) {
            Logger.warn(TAG, "Failed to send InitSetNumElemDnwBngAuthBeginRequester.");

            // When the request handler returns true for the exception, the failure is escalated to
            // handleInitSetResponse as CRITICAL.
            if (createRequestHandler().handle(e)) {
                OssUtil.handleInitSetResponse(TwoStepVersificationDActivity.this,
                        BasicOssHttpResponse.ResultCode.CRITICAL);
            }
        }
    }

    /**
     * Handles the KnrMnuNumElemDnwBngAuthBegin response.
     */
    private class KnrMnuBeginListener implements ResponseListener {
        @Override
        public void onResponse(final Map<String, Object> data) {
            Logger.info(TAG, "Received KnrMnuNumElemDnwBngAuthBeginRequester response.");

            final PasswordAuthResponse passwordAuthResponse = new PasswordAuthResponse((HashMap<String, Object>) data);
            final BasicOssHttpResponse.ResultCode resultCode = validateOssResponse(passwordAuthResponse);

            if (resultCode != BasicOssHttpResponse.ResultCode.NO_ERR) {
                Logger.warn(TAG, "ResponseCode " + passwordAuthResponse.getResponseCode() + " ErrorCode: "
                        + passwordAuthResponse.getErrorCode());
            } else {
                final Intent intent = new Intent(TwoStepVersificationDActivity.this, TwoStepVersificationEActivity.class);
                // Forwards the map from the launching intent so the next screen can rebuild its
                // own PasswordStateResponse.
                intent.putExtra("param", dataHolder.getData());
                intent.putExtra("param_root_activity", rootScreen);
                startActivity(intent);
            }
        }

        @Override
        public void onError(final OssHttpException e) {
            Logger.warn(TAG, "Failed to send KnrMnuNumElemDnwBngAuthBeginRequester.");
            // The handler's boolean result is ignored here, so no follow-up action is taken after
            // a send failure.
            createRequestHandler().handle(e);
        }
    }

    /**
     * Handles the SetNumElemDnwBngAuthBegin response.
     */
    private class SetNumBeginListener implements ResponseListener {
        @Override
        public void onResponse(final Map<String, Object> data) {
            Logger.info(TAG, "Received SetNumElemDnwBngAuthBeginRequester response.");

            final DetailRecord detailRecord = new DetailRecord((HashMap<String, Object>) data);
            final BasicOssHttpResponse.ResultCode resultCode = validateOssResponse(detailRecord);

            if (resultCode != BasicOssHttpResponse.ResultCode.NO_ERR) {
                Logger.warn(TAG, "ResponseCode " + detailRecord.getResponseCode() + " ErrorCode: "
                        + detailRecord.getErrorCode());
            } else {
                final HashMap<String, Object> param = dataHolder.getData();
                Intent intent = new Intent(TwoStepVersificationDActivity.this, TwoStepVersificationEActivity.class);
                intent.putExtra("param", param);
                // Reads the root screen again from this screen's intent rather than from the
                // field. Both come from the same extra, so the value matches rootScreen.
                final ServiceCode rootScreen = (ServiceCode)IntentExtras.getSerializable(getIntent(), "param_root_activity", ServiceCode.class);
                // Casting to Serializable selects the putExtra(String, Serializable) overload for
                // the enum value.
                Serializable val = (Serializable)rootScreen;
                intent.putExtra("param_root_activity", val);

                startActivity(intent);
            }
        }

        @Override
        public void onError(final OssHttpException e) {
            Logger.warn(TAG, "Failed to send SetNumElemDnwBngAuthBeginRequester.");
            createRequestHandler().handle(e);
        }
    }
}
