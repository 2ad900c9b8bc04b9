package jp.co.obbetec.mb050chatmodule.chat.utils;

import jp.co.obbetec.mb050chatmodule.chat.data.MediaCallInfo;

/**
 * Runs a media request on an executor, counting its attempts, and reports a cancel.
 */
public class CallWrapper implements Runnable {
    public interface CancelListener {
        void onCallCanceled(CallWrapper callWrapper, CallTask callTask, MediaCallInfo callInfo);
    }

    private final CallTask task;
    private final MediaCallInfo info;
    private final CancelListener listener;

    public CallWrapper(CallTask task, MediaCallInfo info, CancelListener listener) {
        this.task = task;
        this.info = info;
        this.listener = listener;
    }

    @Override
    public void run() {
        info.addAttempt();
        try {
            task.run();
        } catch (Exception e) {
            Utilities.logException("CallWrapper", e.getMessage(), e);
        }
    }

    public void cancel() {
        task.cancel();
        listener.onCallCanceled(this, task, info);
    }
}
