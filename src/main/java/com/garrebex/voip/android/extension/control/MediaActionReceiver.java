/*
 * Logs each broadcast and hands it, tagged with its source, to MediaCommandSender.handleIntent.
 * Broadcasts without extras are dropped before that hand-off.
 */
package com.garrebex.voip.android.extension.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import media.MediaCommandSender;
import app.util.Logger;

public class MediaActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.d("MediaActionReceiver", "onReceive: intent=[" + intent + "]");
        if (intent.getExtras() == null) return;
        MediaCommandSender.handleIntent(context, intent, "MediaActionReceiver.onReceive");
    }
}
