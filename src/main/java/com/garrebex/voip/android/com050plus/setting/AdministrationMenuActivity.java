/*
 * Shows the account administration menu for a customer whose data arrives as the "param" intent
 * extra. Its buttons open screens for customer details, password, card, two-step verification, web
 * pages, international calls, cancellation and bills. The bill button starts an asynchronous API
 * request through RequestTask. BillRequesterCallback then decides from the result, error and
 * response codes whether to open ViewBillingActivity. The nine menu buttons are handed to the base
 * class as one related group and re-enabled on pause. The baseMonth field carries the requested
 * billing month from the request to the billing screen.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import com.garrebex.voip.android.com050plus.R;

import app.jaltatix.ConfigKeys.ServiceCode;

import app.auth.BasicOssHttpResponse;
import app.auth.CustomerInfoBase;
import app.auth.DemandRecord;
import app.auth.PasswordStateResponse;

import app.form.ApiRequest2;

import app.oss.OssHttpException;
import app.oss.RequestTask;
import app.oss.ResponseListener;

import app.util.IntentExtras;
import app.util.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oss.OssUtil;

public class AdministrationMenuActivity extends BasicOssActivity {

    /**
     * Customer data map from the launching intent. Each handler rebuilds a PasswordStateResponse
     * from it and forwards it to child screens.
     */
    private HashMap<String, Object> params;
    /**
     * Written by requestBill before the request starts and read by openBillingView when the
     * response arrives.
     */
    private String baseMonth;

    private class BillRequesterCallback implements ResponseListener {

        @Override
        public void onResponse(Map<String, Object> result) {
            Logger.info("AdministrationMenuActivity", "Received BillRequester response.");
            // お客様請求情報返却
            DemandRecord demandRecord = new DemandRecord((HashMap<String, Object>) result);
            // A null result code leaves the screen unchanged.
            BasicOssHttpResponse.ResultCode resultCode = validateOssResponse(demandRecord);
            boolean isOkToOpenBillingView = false;
            if (resultCode != null) {
                switch(resultCode) {
                    case NO_ERR:
                        isOkToOpenBillingView = true;
                        break;
                    // The error codes E0516 and E0515, and the response code E4000, still open the
                    // billing view. Any other non-success result stays on this screen with no
                    // further action here.
                    case EXCEPTIONAL_ERR_CD:
                        if (demandRecord.getErrorCode() == BasicOssHttpResponse.ErrorCode.E0516 || demandRecord.getErrorCode() == BasicOssHttpResponse.ErrorCode.E0515) {
                            isOkToOpenBillingView = true;
                        }
                        break;
                    case EXCEPTIONAL_RESP_CD:
                        if (demandRecord.getResponseCode() == BasicOssHttpResponse.ResponseCode.E4000) {
                            isOkToOpenBillingView = true;
                        }
                        break;
                }
            }

            if (isOkToOpenBillingView) {
                // 請求額表示画面起動
                openBillingView(demandRecord);
            }
        }

        @Override
        public void onError(OssHttpException exception) {
            Logger.error("AdministrationMenuActivity", "Failed to send BillRequester. ", exception);
            // Failures are passed to the base class's request handler instead of being handled
            // here.
            createRequestHandler().handle(exception);
        }
    }

    /**
     * Request body for the bill API: the customer's charge reference id under "bundleID" and the
     * formatted month under "inDemdYM".
     */
    private HashMap<String, String> buildBillParams(String baseMonth, String bundleId) {
        HashMap<String, String> params = new HashMap<String, String>(2);
        params.put("bundleID", bundleId);
        params.put("inDemdYM", baseMonth);
        return params;
    }

    /**
     * Looks up all nine menu buttons, btn01 to btn09, fresh on each call. The same group is used
     * for disabling buttons during a request and for re-enabling them later.
     */
    private List<View> getMenuButtons() {
        List<View> list = new ArrayList<View>(8);
        list.add((View) findViewById(R.id.com0701_btn01));
        list.add((View) findViewById(R.id.com0701_btn02));
        list.add((View) findViewById(R.id.com0701_btn03));
        list.add((View) findViewById(R.id.com0701_btn04));
        list.add((View) findViewById(R.id.com0701_btn05));
        list.add((View) findViewById(R.id.com0701_btn06));
        list.add((View) findViewById(R.id.com0701_btn07));
        list.add((View) findViewById(R.id.com0701_btn08));
        list.add((View) findViewById(R.id.com0701_btn09));
        return list;
    }

    /**
     * Takes the billing base month from the customer data, or the current date when it is absent
     * or cannot be read, then sends the bill request.
     */
    private void requestBill() {
        CustomerInfoBase response = new PasswordStateResponse(params);
        Calendar billingYm = null;
        try {
            billingYm = response.getDemdBaseMonth();
            if (billingYm == null) {
                billingYm = Calendar.getInstance();
            }
        } catch (OssHttpException e) {
            // パラメータが正しくないので、請求書取込に使用する年月は現在年月日を使用する。
            billingYm = Calendar.getInstance();
        }

        // Stored in the field so openBillingView labels the bill with the same month that was
        // requested.
        this.baseMonth = OssUtil.formatYearMonth(billingYm);
        HashMap<String, String> req = buildBillParams(baseMonth, response.getChargReferId());
        // A new RequestTask replaces the current session, and the menu buttons are given to it
        // together with the callback that will handle the result.
        setOssSession(new RequestTask(AdministrationMenuActivity.this,
                new BillRequesterCallback(),
                getMenuButtons()));
        getOssSession().start(new ApiRequest2(this, createHttpClient(), "compatibility", req));
    }

    private void openBillingView(DemandRecord resp) {
        // Passes the raw bill data, the requested month and the customer's charge reference id to
        // the billing screen.
        Intent receiveIntent = new Intent(this, ViewBillingActivity.class);
        // パラメータ
        receiveIntent.putExtra("param", resp.getData());
        // 請求年月
        receiveIntent.putExtra("base_month", baseMonth);
        // お客さま番号
        PasswordStateResponse response = new PasswordStateResponse(params);
        receiveIntent.putExtra("inquiry_id", response.getChargReferId());
        startActivity(receiveIntent);
    }

    @Override
    protected ServiceCode getStateListener() {
        return ServiceCode.COM0701;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.debug("AdministrationMenuActivity", "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com0701);

        // Back navigation returns to SettingIndexActivity with CLEAR_TOP, instead of simply
        // finishing this screen.
        final OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                final Intent intent = new Intent(AdministrationMenuActivity.this, SettingIndexActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }
        };
        getOnBackPressedDispatcher().addCallback(onBackPressedCallback);

        disableBackKey();

        params = IntentExtras.getExtra(getIntent(), "param", HashMap.class);

        // Groups the menu buttons so they can be disabled later.
        setRelatedButtons2(getMenuButtons()); // 後でDisableできるようにダウケースでボタンをまとめておく

        // ログイン日時
        TextView txtTime = (TextView) findViewById(R.id.com0701_txt_login_date);
        CustomerInfoBase response = new PasswordStateResponse(params);
        // Appends the last login date from the customer data to the label text.
        txtTime.setText(getString(R.string.com0701_txt05) + response.getLastLoginDate());

        // お客さま情報変更ボタン
        OssButton btn01 = (OssButton) findViewById(R.id.com0701_btn01);
        btn01.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AdministrationMenuActivity.this, ChangeCustomerInformationActivity.class);
                intent.putExtra("param", params);
                startActivity(intent);
            }
        });

        // パスワード変更ボタン
        OssButton btn02 = (OssButton) findViewById(R.id.com0701_btn02);
        btn02.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AdministrationMenuActivity.this, ChangePasswordActivity.class);
                intent.putExtra("param", params);
                intent.putExtra("param_from_activity", getStateListener());
                startActivity(intent);
            }
        });

        // クレジットカード（クレカ）情報変更ボタン
        Button btn03 = (Button) findViewById(R.id.com0701_btn03);
        btn03.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomerInfoBase resp = new PasswordStateResponse(params);

                Intent intent = null;

                // Pay-means codes "03" and "02" open the web card-change screen; any other value
                // opens DontChangeCardInformationActivity.
                if ("03".equals(resp.getPayMeans()) || "02".equals(resp.getPayMeans())) {
                    intent = new Intent(AdministrationMenuActivity.this, ChangeCardInfoWebActivity.class);
                } else {
                    intent = new Intent(AdministrationMenuActivity.this, DontChangeCardInformationActivity.class);
                }

                intent.putExtra("param", params);
                startActivity(intent);
            }
        });

        // 2段階認証設定
        OssButton btnTwoStepVerification = findViewById(R.id.com0701_btn09);
        btnTwoStepVerification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final Intent intent =
                        new Intent(AdministrationMenuActivity.this, TwoStepVersificationSettingActivity.class);
                intent.putExtra("param", params);
                startActivity(intent);
            }
        });

        // 請求書ボタン
        final Button btn07 = (Button) findViewById(R.id.com0701_btn07);
        btn07.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestBill();
            }
        });

        // A missing base month hides the bill button. A read failure shows an error and returns
        // early, so the listeners for btn04, btn05, btn08 and btn06 are never set, and neither the
        // forced two-step step nor the re-creation step runs.
        try {
            Calendar billingYm = response.getDemdBaseMonth();
            if (billingYm == null) {
                btn07.setVisibility(View.GONE);
            }
        } catch (OssHttpException e) {
            showErrorResource(R.string.oss_app_err_bad_response_9710, ServiceCode.COM0601);
            return;
        }

        // Both web buttons open this same URL and differ only in their title and req_screen_id,
        // "002" versus "001".
        final String targetUrl = OssUtil.getCustomerControlUrl(this);

        Button btn04 = (Button) findViewById(R.id.com0701_btn04);
        btn04.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AdministrationMenuActivity.this, WebViewActivity.class);
                intent.putExtra("target_url", targetUrl);
                intent.putExtra("target_url_title", getString(R.string.web_call_title));
                intent.putExtra("method", 2);
                intent.putExtra("unique_id", getSessionId());
                intent.putExtra("req_screen_id", "002");
                intent.putExtra("is_come_from_admin_menu", true);
                startActivity(intent);
            }
        });

        Button btn05 = (Button) findViewById(R.id.com0701_btn05);
        btn05.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AdministrationMenuActivity.this, WebViewActivity.class);
                intent.putExtra("target_url", targetUrl);
                intent.putExtra("target_url_title", getString(R.string.web_option_title));
                intent.putExtra("method", 2);
                intent.putExtra("unique_id", getSessionId());
                intent.putExtra("req_screen_id", "001");
                intent.putExtra("is_come_from_admin_menu", true);
                startActivity(intent);
            }
        });

        Button btn08 = (Button) findViewById(R.id.com0701_btn08);
        btn08.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AdministrationMenuActivity.this, InternationalCallActivity.class);
                intent.putExtra("param", params);
                intent.putExtra("is_come_from_admin_menu", true);
                startActivity(intent);
            }
        });

        Button btn06 = (Button) findViewById(R.id.com0701_btn06);
        btn06.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AdministrationMenuActivity.this, CancellationActivity.class);
                intent.putExtra("param", params);
                startActivity(intent);
            }
        });

        // When the launcher requests it, the two-step verification screen opens immediately
        // through the button's own click handler, after every listener has been set.
        if (getIntent().getBooleanExtra("extra_force_two_step_verification_setting", false)) {
            findViewById(R.id.com0701_btn09).performClick();
        }

        // When the OS re-creates the screen from saved state, it dispatches back at once, which
        // runs the callback above and returns to SettingIndexActivity.
        if (savedInstanceState != null) {
            Logger.warn("AdministrationMenuActivity", "call onBackPressed: Screen is re-created by OS");
            getOnBackPressedDispatcher().onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        Logger.debug("AdministrationMenuActivity", "onDestroy");
        super.onDestroy();
    }

    /**
     * Fired when an activity is paused, such as when a dialog appears over it. {@inheritDoc}
     */
    @Override
    protected void onPause() {
        Logger.debug("AdministrationMenuActivity", "onPause");
        super.onPause();
        // Re-enables the menu buttons through the base class with a delay, so buttons disabled
        // while starting another screen or request are usable again when the user returns.
        enableButtonsDelayed(getMenuButtons());
    }

    /**
     * Fired when an activity is restarted, such as when a user returns to an application. {@inheritDoc}
     */
    @Override
    protected void onRestart() {
        Logger.debug("AdministrationMenuActivity", "onRestart");
        super.onRestart();
    }

    /**
     * Fired when an activity is resumed, such as when a dialog closes or a user returns to an application. {@inheritDoc}
     */
    @Override
    protected void onResume() {
        Logger.debug("AdministrationMenuActivity", "onResume");
        super.onResume();
    }

    /**
     * Fired when an activity is started, ie when the cycle begins. {@inheritDoc}
     */
    @Override
    protected void onStart() {
        Logger.debug("AdministrationMenuActivity", "onStart");
        super.onStart();
    }

    /**
     * Fired when an activity is stopped, such as when a user receives a call or leaves the application. {@inheritDoc}
     */
    @Override
    protected void onStop() {
        Logger.debug("AdministrationMenuActivity", "onStop");
        super.onStop();
    }

}
