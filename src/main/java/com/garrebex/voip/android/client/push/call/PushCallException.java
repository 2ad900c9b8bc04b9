/*
 * An OssException that also records whether the failure is critical, which the settings worker
 * reads to decide whether to report an error when the run ends.
 */
package com.garrebex.voip.android.client.push.call;

import pcall.network.BaseRequest;
import pcall.network.OssException;

public class PushCallException extends OssException {

	boolean critical;

	public PushCallException(BaseRequest.ErrorLevel err, int statusCode, String replyContent, boolean critical) {
		super(err, statusCode, replyContent, null);

		this.critical = critical;
	}

}
