/*
 * Shows a fixed screen whose single OK button finishes the activity. It hands the COM0607C service
 * code to BasicOssActivity through getStateListener. Its lifecycle overrides only log and delegate
 * to the base class.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.garrebex.voip.android.com050plus.R;

import app.util.Logger;

import app.jaltatix.ConfigKeys;

public class ServiceUnavailableActivity2 extends BasicOssActivity {

  private static final String TAG = "ServiceUnavailableActivity2";

  @Override
  protected ConfigKeys.ServiceCode getStateListener() {
    return ConfigKeys.ServiceCode.COM0607C;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    Logger.log(TAG, "onCreate");
    super.onCreate(savedInstanceState);
    // There is no disableBackKey call here, so the back key keeps whatever behaviour
    // BasicOssActivity gives it, alongside the OK button.
    setContentView(R.layout.com0607b);

    Button ok = (Button) findViewById(R.id.com0607b_btn01);
    ok.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View arg0) {
        finish();
      }
    });

  }

  @Override
  protected void onDestroy() {
    Logger.log(TAG, "onDestroy");
    super.onDestroy();
  }

  @Override
  protected void onPause() {
    Logger.log(TAG, "onPause");
    super.onPause();
  }

  @Override
  protected void onRestart() {
    Logger.log(TAG, "onRestart");
    super.onRestart();
  }

  @Override
  protected void onResume() {
    Logger.log(TAG, "onResume");
    super.onResume();
  }

  @Override
  protected void onStart() {
    Logger.log(TAG, "onStart");
    super.onStart();
  }

  @Override
  protected void onStop() {
    Logger.log(TAG, "onStop");
    super.onStop();
  }
}
