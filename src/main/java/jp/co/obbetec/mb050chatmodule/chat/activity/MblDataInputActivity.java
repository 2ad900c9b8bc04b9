/*
 * Base activity for input screens that reports cancellation to a callback object registered
 * elsewhere. onCreate looks up a Callback and a Delegate by the names passed in the "callback" and
 * "delegate" extras, and only the Callback is kept. Back and cancelInput post onCancel to the main
 * thread and finish.
 */
package jp.co.obbetec.mb050chatmodule.chat.activity;

import android.os.Bundle;

import chatmodule.sdk.base.core.util.event.ChatEventListener;
import chatmodule.sdk.base.core.util.ui.ChatUiUtils;

public class MblDataInputActivity extends BaseActivity implements ChatEventListener {

    public interface Callback {
        void onCancel();
    }

    public interface Delegate {

    }

    private Callback callback;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        cancelInput();
    }

    /**
     * Subclasses can call this to cancel; with no registered callback it only finishes.
     */
    protected void cancelInput() {
        if (callback != null) {
            ChatUiUtils.postToMainThread(new Runnable() {
                @Override
                public void run() {
                    callback.onCancel();
                }
            });
        }

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent().getExtras() != null) {
            String callbackName = getIntent().getExtras().getString("callback");
            String delegateName = getIntent().getExtras().getString("delegate");
            callback = (Callback) ChatUiUtils.getRegisteredObject(callbackName);
            Delegate delegate = (Delegate) ChatUiUtils.getRegisteredObject(delegateName);
        }
    }

    @Override
    public void onEvent(Object sender, String event, Object... args) {
        // No op
    }
}
