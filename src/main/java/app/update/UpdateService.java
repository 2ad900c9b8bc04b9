/*
 * Reacts to outcomes reported by the OssHttpErrorHandler base class. A handled error resets the
 * registration through OssUtil and posts the error message as a notice; a failed one only posts
 * the notice.
 */
package app.update;

import android.content.Context;

import app.jaltatix.ConfigKeys;
import app.oss.OssHttpErrorHandler;
import oss.OssUtil;

public class UpdateService extends OssHttpErrorHandler {
    public UpdateService(Context mContext) {
        // Defaults to service code COM0601 with autoUnregister off.
        this(mContext, ConfigKeys.ServiceCode.COM0601, false);
    }

    public UpdateService(Context mContext, ConfigKeys.ServiceCode mServiceCode, boolean autoUnregister) {
        super(mContext, mServiceCode, autoUnregister);
    }

    @Override
    protected void onHandled() {
        OssUtil.resetRegistration(getContext(),false);
        OssUtil.setNoticeMessage(getContext(),getErrorMessage());
    }

    @Override
    protected void onFailed() {
        OssUtil.setNoticeMessage(getContext(),getErrorMessage());
    }
}
