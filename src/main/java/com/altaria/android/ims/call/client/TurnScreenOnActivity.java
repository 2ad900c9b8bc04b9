package com.altaria.android.ims.call.client;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

/**
 * Wakes the device for an incoming call: shown over the lock screen, it turns the screen on and
 * closes at once, leaving the screen on for the call screen or notification that follows.
 */
public class TurnScreenOnActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        finish();
    }
}
