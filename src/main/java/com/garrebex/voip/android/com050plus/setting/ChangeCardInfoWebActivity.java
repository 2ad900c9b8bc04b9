/*
 * Shows a screen whose single button opens a card-information page in an external browser.
 * onCreate reads the "param" HashMap extra into a PasswordStateResponse. A click builds the page
 * URL from the CARD_INFO_URL setting with language, distinguishing-id and session-id query
 * parameters, checks the two ids, and starts the browser intent. If the check fails or the intent
 * cannot be started, it shows a message, logs a warning and re-enables the button. onPause
 * schedules the buttons to be re-enabled.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.garrebex.voip.android.com050plus.R;

import app.auth.PasswordStateResponse;
import app.util.AppUtils;
import app.util.IntentExtras;
import app.util.Logger;

import app.call.ComUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import oss.OssUtil;

import ims.ui.PrefKeys;

import app.jaltatix.ConfigKeys.ServiceCode;

public class ChangeCardInfoWebActivity extends BasicOssActivity {

    /**
     * Set in onCreate from the "param" extra and read on each click by buildCardInfoIntent and
     * isValidResponse.
     */
    private PasswordStateResponse params;

    /**
     * Defines buttons related to the service.
     * 
     * @return A List of buttons.
     */

    private List<View> getButtonViews() {
        final List<View> views = new ArrayList<View>(1);
        views.add(findViewById(R.id.com0704a_btn00));
        return views;
    }

    /**
     * Builds intent to invoke browser from the given params.
     * 
     * @return Intent to invoke a card information browser. 
     */

    private Intent buildCardInfoIntent() {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        String targetUrl = ComUtil.getStringSettingForCall(this, PrefKeys.CARD_INFO_URL);
        {
            final String lane = Locale.getDefault().getLanguage();
            // Sends "ja" when the device language is Japanese and "en" for any other language; for
            // example, a French device gets lang=en.
            final String local = Locale.JAPANESE.getLanguage().equals(lane) ? lane
                    : Locale.ENGLISH.getLanguage();
            String disting = params.getRDistingId();
            String sessId = getSessionId();
            // Result has the form base?lang=...&distingId=...&sessionId=..., with the values
            // appended exactly as returned by params and getSessionId.
            targetUrl = new StringBuilder(targetUrl).append("?").append("lang").append("=")
                    .append(local).append("&").append("distingId").append("=").append(disting)
                    .append("&").append("sessionId").append("=").append(sessId).toString();
        }
        intent.setData(Uri.parse(targetUrl));
        return intent;
    }

    /**
     * Check whether received params are valid. 
     * 
     * @return true if the params are valid, false otherwise.
     */

    private boolean isValidResponse() {
        // Valid only when the distinguishing id is exactly 9 digits and the session id is 24 to
        // 255 alphanumeric characters. A null in either value fails the check.
        final String distingId = params.getRDistingId();
        final String sessionId = getSessionId();
        if (distingId == null) {
            return false;
        } else if (9 != distingId.length()) {
            return false;
        } else if (!OssUtil.isDigitsOnly(distingId)) {
            return false;
        } else if (sessionId == null) {
            return false;
        } else if (sessionId.length() < 24 || sessionId.length() > 255) {
            return false;
        } else if (!OssUtil.isAlphanumeric(sessionId)) {
            return false;
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */

    @Override
    protected ServiceCode getStateListener() {
        return ServiceCode.COM0704A;
    }

    /**
     * {@inheritDoc}
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.debug("ChangeCardInfoWebActivity", "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com0704a2);
        disableBackKey();
        // Buttons related to the service
        setRelatedButtons2(getButtonViews());
        // get and set params
        {
            final HashMap<String, Object> map = IntentExtras.getExtra(getIntent(), "param",
                    HashMap.class);
            params = new PasswordStateResponse((HashMap<String, Object>) map);
        }
        // Open the card information page in a browser.
        {
            final Button cancelButton = (Button) findViewById(R.id.com0704a_btn00);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // check validation
                    final Intent intent = buildCardInfoIntent();
                    if (isValidResponse() == false) {
                        showMessage(getString(R.string.oss_app_err_bad_response_9710));
                        Logger.warn(
                                "ChangeCardInfoWebActivity",
                                getString(R.string.oss_app_err_bad_response_9710));
                        ((OssButton) view).enableRelatedButtons();
                    } else if (!AppUtils.startActivitySafelyWithToast(
                            ChangeCardInfoWebActivity.this, intent, null, -1)) {
                        showMessage(getString(R.string.oss_app_err_no_valid_browser));
                        Logger.warn(
                                "ChangeCardInfoWebActivity",
                                getString(R.string.oss_app_err_no_valid_browser));
                        ((OssButton) view).enableRelatedButtons();
                    }
                }
            });
        }
    }

    /**
     * {@inheritDoc}
     */

    @Override
    protected void onDestroy() {
        Logger.debug("ChangeCardInfoWebActivity", "onDestroy");
        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */

    @Override
    protected void onPause() {
        Logger.debug("ChangeCardInfoWebActivity", "onPause");
        super.onPause();
        // The success path never calls enableRelatedButtons, so re-enabling here makes the button
        // usable again after the browser has taken the foreground.
        enableButtonsDelayed(getButtonViews());
    }

    /**
     * {@inheritDoc}
     */

    @Override
    protected void onRestart() {
        Logger.debug("ChangeCardInfoWebActivity", "onRestart");
        super.onRestart();
    }

    /**
     * {@inheritDoc}
     */

    @Override
    protected void onResume() {
        Logger.debug("ChangeCardInfoWebActivity", "onResume");
        super.onResume();
    }

    /**
     * {@inheritDoc}
     */

    @Override
    protected void onStart() {
        Logger.debug("ChangeCardInfoWebActivity", "onStart");
        super.onStart();
    }

    /**
     * {@inheritDoc}
     */

    @Override
    protected void onStop() {
        Logger.debug("ChangeCardInfoWebActivity", "onStop");
        super.onStop();
    }
}
