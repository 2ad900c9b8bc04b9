package com.altaria.android.ims.call.provider;

import android.content.Context;

import app.device.ObjectCache;

/**
 * Each call fetches slot 9 from ObjectCache. An empty or other-typed slot fails at the cast or
 * call.
 */
public class CallLogGateway {

	// 9 is the object cache slot of the call log store
	public void saveCallLog(Context context, CallLogUris.CallLogRecord callLog) {
		((CallLogStore) ObjectCache.get(9)).addRecord(context, callLog);
	}

	public int insertCallLog(Context context, CallLogUris.CallLogRecord callLog) {
		return ((CallLogStore) ObjectCache.get(9)).updateRecord(context, callLog);
	}
	
}
