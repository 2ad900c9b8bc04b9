/*
 * Shows the two-step verification setting for the current account and lets the user change it.
 * onCreate wraps the "param" intent extra in settingData, fills the status and contact fields, and
 * wires three buttons: the first sends an SMS auth begin request, the second opens
 * TwoStepVersificationDActivity, and the third sends a release request. Each request takes its
 * parameters from the stored phone number and password and runs through a RequestTask kept as the
 * OSS session. The listener on that task either logs an error or moves on to the next screen.
 * settingData is the shared state: updateButtonStates reads it on resume and on ready, and a
 * successful release switches it off.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.garrebex.voip.android.com050plus.R;

import app.auth.BasicOssHttpResponse;
import auth.ChangePasswordRequest;
import app.auth.NumElemAuthResponse;
import app.auth.OtherAuthCheckValidator;
import app.auth.PasswordStateResponse;
import app.jaltatix.ConfigKeys;
import app.form.ReleaseNumElemAuth;
import app.form.SetNumElemSmsAuthBegin;
import app.oss.OssHttpException;
import app.oss.RequestTask;
import app.oss.ResponseListener;
import app.util.IntentExtras;
import app.util.Logger;
import oss.OssUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * com0711
 * 2段階認証の設定
 */
public class TwoStepVersificationSettingActivity extends BasicOssActivity
{
	/**
	 * Log tag for every log call here, including those in the inner listeners.
	 */
	private static final String TAG = "TwoStepVersificationSettingActivity";
	
	/** 2段階認証の状態詳細 */
	private PasswordStateResponse settingData = null;
	
	/**
     * SMS認証要求リスナ。
     */
    private class SmsAuthListener implements ResponseListener
    {
        /**
         * Validates the reply with OtherAuthCheckValidator. On any result other than NO_ERR it
         * only logs and stays on this screen. Otherwise it opens TwoStepVersificationCActivity
         * with the current setting data.
         */
        @Override
        public void onResponse(Map<String, Object> responseDataSet)
        {
            Logger.info(TAG, "Received SetNumElemSMSAuthBeginRequester response.");
            BasicOssHttpResponse response =
                    new OtherAuthCheckValidator((HashMap<String, Object>)responseDataSet);

            if (TwoStepVersificationSettingActivity.this.validateOssResponse(response) != BasicOssHttpResponse.ResultCode.NO_ERR)
            {
                Logger.warn(TAG, "ResponseCode " + response.getResponseCode()
                        + " ErrorCode: " + response.getErrorCode());
				return;
            }
            else
            {
            	Intent intent2 = new Intent(TwoStepVersificationSettingActivity.this, TwoStepVersificationCActivity.class);
            	intent2.putExtra("param", settingData.getData());
            	// Passes this screen's COM0711 service code from getStateListener, the same value
            	// the second button sends.
            	intent2.putExtra("param_root_activity", TwoStepVersificationSettingActivity.this.getStateListener());
            	startActivity(intent2);
            }

        }

        @Override
        public void onError(OssHttpException exception)
        {
            Logger.warn(TAG, "Failed to send SetNumElemSMSAuthBeginRequester.");
            // Transport failures go to the handler from createRequestHandler, so no screen change
            // happens on this path.
            TwoStepVersificationSettingActivity.this.createRequestHandler().handle(exception);
        }
    }

    /**
     * 二段階認証解約リスナ。
     */
    private class ReleaseAuthListener implements ResponseListener
    {
        /**
         * Wraps the reply in ChangePasswordRequest for validation. On failure it only logs,
         * leaving settingData and the buttons as they were.
         */
        @Override
        public void onResponse(Map<String, Object> responseDataSet)
        {
            Logger.info(TAG, "Received ReleaseNumElemAuthRequester response.");
        	
            BasicOssHttpResponse response =
            		new ChangePasswordRequest((HashMap<String, Object>) responseDataSet);
            
            if (TwoStepVersificationSettingActivity.this.validateOssResponse(response) != BasicOssHttpResponse.ResultCode.NO_ERR)
            {
                Logger.warn(TAG, "ResponseCode " + response.getResponseCode()
                        + " ErrorCode: " + response.getErrorCode());
            }
            else
            {
            	// Switching the local state off before the dialog means settingData already reads
            	// as off when the dialog is dismissed and its data is forwarded.
            	disableTwoStep();

                TwoStepVersificationSettingActivity.this.showAlertDialogResource(R.string.com0711_two_step_verification_canceled_dialog,
                        R.string.common_ok, 0, null, new DialogInterface.OnDismissListener()
                        {
                            @Override
                            public void onDismiss(DialogInterface dialog)
                            {
                            	// The menu is opened only when the dialog is dismissed.
                            	// FLAG_ACTIVITY_CLEAR_TOP brings back an
                            	// AdministrationMenuActivity already in the task and closes the
                            	// screens above it, this one included.
                            	Intent ahIntent = new Intent(
                            			TwoStepVersificationSettingActivity.this, AdministrationMenuActivity.class);
                            	ahIntent.putExtra("param", settingData.getData());
                            	ahIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(ahIntent);
                            }
                        });
            }
        }

        @Override
        public void onError(OssHttpException exception)
        {
            Logger.warn(TAG, "Failed to send ReleaseNumElemAuthRequester.");
            TwoStepVersificationSettingActivity.this.createRequestHandler().handle(exception);
        }
    }
    
    /**
     * SMS認証開始要求のパラメータを作成する。
     */
    private HashMap<String, String> buildSmsAuthParams()
    {
        // Holds two entries, no050 and pw050, both read through OssUtil for this context.
        int entrySize = 9;
        HashMap<String, String> params = new HashMap<String, String>(entrySize);

        params.put("no050",OssUtil.getPhoneNumber(this));
        params.put("pw050",OssUtil.getStoredPassword(this));
        return params;
    }

    /**
     * 二段階認証解約要求のパラメータを作成する。
     */
    private HashMap<String, String> buildReleaseParams()
    {
        // Builds the same two entries as buildSmsAuthParams, so the two requests differ only in
        // the form class and listener they are sent with.
        int entrySize = 9;
        HashMap<String, String> params = new HashMap<String, String>(entrySize);

        params.put("no050",OssUtil.getPhoneNumber(this));
        params.put("pw050",OssUtil.getStoredPassword(this));
        return params;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Logger.debug(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // Keeps the soft keyboard hidden when the window gains focus, even though the screen holds
        // EditText fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setContentView(R.layout.com0711);
        this.disableBackKey();
        // The same three buttons from getButtonViews are also handed to each RequestTask.
        setRelatedButtons2(getButtonViews());
        
        ///// 2段階認証の状態詳細
		HashMap<String, Object> bean = IntentExtras.getExtra(getIntent(), "param", HashMap.class);
        
        // Every later read of the verification state and contact number goes through this wrapper
        // around the "param" map.
        settingData = new PasswordStateResponse(bean);
        
        ((EditText)findViewById(R.id.com0711_etxt1)).setText(settingData.isNumElemAuthOn() == true ? R.string.com0711_status02_enabled : R.string.com0711_status02_disabled);
        ((EditText)findViewById(R.id.com0711_etxt2)).setText(settingData.getContactNm());
        
        (findViewById(R.id.com0711_btn01)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startSmsAuth();
            }
        });
        
        (findViewById(R.id.com0711_btn02)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	Intent intent2 = new Intent(TwoStepVersificationSettingActivity.this, TwoStepVersificationDActivity.class);
            	intent2.putExtra("param", settingData.getData());
            	intent2.putExtra("param_root_activity", getStateListener());
            	startActivity(intent2);
            }
        });        
        
        (findViewById(R.id.com0711_btn03)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	releaseNumber();
            }
        });        
        
        // When the OS re-creates the screen, it is left at once through the back dispatcher
        // instead of being shown again, though the fields above have already been filled.
        if (savedInstanceState != null)
        {
        	Logger.warn(TAG, "call onBackPressed: Screen is re-created by OS");
            getOnBackPressedDispatcher().onBackPressed();
        }
    }

    @Override
    protected void onDestroy()
    {
        Logger.debug(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        Logger.debug(TAG, "onPause");
        super.onPause();
    }

    @Override
    protected void onRestart()
    {
        Logger.debug(TAG, "onRestart");
        super.onRestart();
    }

    @Override
    protected void onResume()
    {
        Logger.debug(TAG, "onResume");
        super.onResume();
        
    	// Refreshing on every resume makes the buttons match settingData when returning to this
    	// screen, for example after a release turned it off.
    	updateButtonStates();
    }

    @Override
    protected void onStart()
    {
        Logger.debug(TAG, "onStart");
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        Logger.debug(TAG, "onStop");
        super.onStop();
    }
    
    @Override
    protected ConfigKeys.ServiceCode getStateListener()
    {
        return ConfigKeys.ServiceCode.COM0711;
    }

    /**
     * Callback from the base class that applies the same button rules as onResume.
     */
    @Override
    public void onReady()
    {
    	updateButtonStates();
    }
    
    /**
     * Changes only the in-memory state. The server side was changed by the release request that
     * succeeded just before.
     */
    private void disableTwoStep()
    {
    	settingData.setNumElemAuthState(NumElemAuthResponse.NumElemAuthState.OFF);
    }
    
    /**
     * ボタンの有効無効状態を更新する。
     */
    private void updateButtonStates()
    {
    	// Example: with contact 09012345678 and verification off, the first two buttons are
    	// enabled and the third is disabled. Once verification is on, only the third is enabled,
    	// whatever the number.
    	boolean isEnable = this.isValidMobileNumber();
    	boolean isRegistered = settingData.isNumElemAuthOn();
    	findViewById(R.id.com0711_btn01).setEnabled(isEnable && isRegistered == false);
    	findViewById(R.id.com0711_btn02).setEnabled(isRegistered == false);
    	findViewById(R.id.com0711_btn03).setEnabled(isRegistered == true);
    }

	/**
	 * Looks the views up again on each call, always in the order first, second, third button.
	 */
	private List<View> getButtonViews() {
        List<View> containers = new ArrayList<View>();
        containers.add(findViewById(R.id.com0711_btn01));
        containers.add(findViewById(R.id.com0711_btn02));
        containers.add(findViewById(R.id.com0711_btn03));
		return containers;
	}
	
    /**
     * SMS認証登録実行。
     */
    private void startSmsAuth() 
    {
        HashMap<String, String> smsAuthParams = this.buildSmsAuthParams();
        // A new RequestTask replaces the stored session on every tap, and the listener given to it
        // decides what happens with the reply.
        this.setOssSession(new RequestTask(this, new SmsAuthListener(), getButtonViews()));
        this.getOssSession().start(new SetNumElemSmsAuthBegin(this, createHttpClient(),
                "compatibility", smsAuthParams));
    }

    /**
     * 二段階認証解約実行。
     */
    private void releaseNumber() 
    {
        HashMap<String, String> releaseAuthParams = this.buildReleaseParams();
        this.setOssSession(new RequestTask(this, new ReleaseAuthListener(), getButtonViews()));
        this.getOssSession().start(new ReleaseNumElemAuth(this, createHttpClient(),
                "compatibility", releaseAuthParams));
    }

	/**
	 * Trims the contact number, then requires exactly 11 characters starting with 090, 080 or 070.
	 * " 09012345678" trims to "09012345678" and passes, while "0312345678" fails on its length of
	 * 10.
	 */
	private boolean isValidMobileNumber() {
		String userPhoneNo = settingData.getContactNm().trim();
        return userPhoneNo.length() == 11 && 
        	(userPhoneNo.startsWith("090") || 
        	 userPhoneNo.startsWith("080") || 
        	 userPhoneNo.startsWith("070"));
	}
	

}
