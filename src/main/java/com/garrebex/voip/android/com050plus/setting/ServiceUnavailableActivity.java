/*
 * Shows a screen that blocks the back key and gives two ways onward: the OK button finishes the
 * activity, and a text link opens WebViewActivity at a URL decoded from a string resource.
 * getStateListener hands the COM0201B service code to BasicOssActivity. The lifecycle overrides
 * only log and delegate to the base class.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garrebex.voip.android.com050plus.R;

import ims.settings.SettingsDatabase;

import app.util.Logger;

import app.jaltatix.ConfigKeys;

public class ServiceUnavailableActivity extends BasicOssActivity {

  private static final String TAG = "ServiceUnavailableActivity";

  @Override
  protected ConfigKeys.ServiceCode getStateListener() {
    // BasicOssActivity reads this code through getStateListener. Each screen returns its own code.
    return ConfigKeys.ServiceCode.COM0201B;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    Logger.log(TAG, "onCreate");
    super.onCreate(savedInstanceState);
    setContentView(R.layout.com0201b);
    // With the back key disabled, the OK button's finish() and the link are the ways off this
    // screen.
    disableBackKey();

    Button ok = (Button) findViewById(R.id.com0201b_btn01);
    ok.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View arg0) {
        finish();
      }
    });

    TextView link = (TextView) findViewById(R.id.com0201b_txt02);
    link.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View arg0) {
        // WebViewActivity reads these three extras. The URL is stored encoded in a resource and is
        // decoded with SettingsDatabase.decodeValue before it is passed on. This activity is not
        // finished, so returning from the web view lands back here.
        Intent intent = new Intent(ServiceUnavailableActivity.this, WebViewActivity.class);
        intent.putExtra("target_url",
            SettingsDatabase.decodeValue(getString(R.string.defval_web_unsupported)));
        intent.putExtra("target_url_title", getString(R.string.web_unsupported_title));
        intent.putExtra("method", 1);
        startActivity(intent);
      }
    });
  }

  @Override
  protected void onDestroy() {
    // This override and the others below only log the lifecycle step before calling super.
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
