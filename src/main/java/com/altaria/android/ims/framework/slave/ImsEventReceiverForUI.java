/*
 * Forwards notice broadcasts to the receiver of the SlaveBusMgr stored as session data on the
 * DeviceEnvironment that ObjectCache holds under 10; SlaveBusMgr.start stores it there on API 34
 * and later. Any other action, a missing environment, or session data of another type makes it do
 * nothing.
 */
package com.altaria.android.ims.framework.slave;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.device.DeviceEnvironment;
import app.device.ObjectCache;

import enabler.NoticeUtils;

public class ImsEventReceiverForUI extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (NoticeUtils.NOTICE_ACTION.equals(action)) {
            DeviceEnvironment intentHelper = (DeviceEnvironment) ObjectCache.get(10);
            if (intentHelper != null) {
                Object session = intentHelper.getSessionData();
                if (session instanceof SlaveBusMgr) {
                    SlaveBusMgr slaveBusMgr = (SlaveBusMgr) session;
                    if (slaveBusMgr != null) {
                        // The intent is passed on unchanged, so the inner receiver checks the
                        // action again and parses the notice itself.
                        SlaveBusMgr.SlaveBroadcastReceiver receiver = slaveBusMgr.getSlaveReceiver();
                        if (receiver != null) {
                            receiver.onReceive(context, intent);
                        }
                    }
                }
            }
        }
    }
}
