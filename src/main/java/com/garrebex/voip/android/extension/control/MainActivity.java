/*
 * A screen with start and stop buttons that send commands through MediaCommandSender. Start sends
 * mode 4 with a call state labelled with the current date and time, and stop sends mode 0 with no
 * state. Mode 4 is one of the modes 3 to 5 for which RemoteControlService starts playback on a
 * START intent.
 */
package com.garrebex.voip.android.extension.control;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import java.util.Date;

import media.ButtonIds;
import media.LayoutIds;
import media.MediaCommandSender;

import extension.CallStateInfo;

public class MainActivity extends Activity implements View.OnClickListener {
    @Override
    public void onClick(View v) {
        if (v.getId() == ButtonIds.start) {
            CallStateInfo callState = new CallStateInfo();
            String label = new Date(System.currentTimeMillis()).toString();
            callState.setLabel(label);
            callState.setMode(4);

            MediaCommandSender.sendCommand(this, 4, callState);
        } else if (v.getId() == ButtonIds.stop) {
            MediaCommandSender.sendCommand(this, 0, null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.main);
        findViewById(ButtonIds.start).setOnClickListener(this);
        findViewById(ButtonIds.stop).setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
