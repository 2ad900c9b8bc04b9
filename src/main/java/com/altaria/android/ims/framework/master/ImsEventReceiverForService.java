/*
 * Manifest-side receiver that passes notice broadcasts to the MasterBusMgr held as user data on
 * the cached DeviceEnvironment, when one is held there. MasterBusMgr.start stores itself there on
 * SDK 34 and above, and stop clears it, so a notice that arrives outside that window is dropped.
 */
package com.altaria.android.ims.framework.master;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import enabler.NoticeUtils;

import app.device.DeviceEnvironment;
import app.device.ObjectCache;

public class ImsEventReceiverForService extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if(NoticeUtils.NOTICE_ACTION.equals(action)) {
			DeviceEnvironment receiverRegistrar =
					(DeviceEnvironment)ObjectCache.get(10);
			if(receiverRegistrar != null) {
				Object data = receiverRegistrar.getUserData();
				if(data instanceof MasterBusMgr) {
					MasterBusMgr busMgr = (MasterBusMgr)data;
					if(busMgr != null) {
						MasterBusMgr.MasterBroadcastReceiver broadcastReceiver = busMgr.getBroadcastReceiver();
						if(broadcastReceiver != null) {
							broadcastReceiver.onReceive(context, intent);
						}
					}
				}
			}
		}
	}
}
