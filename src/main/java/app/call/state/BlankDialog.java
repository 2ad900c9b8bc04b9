/*
 * Full-screen dialog with no title bar that steers the hardware volume keys to the voice-call
 * stream. Only volume and media keys reach the default dialog key handling; every other key press
 * is logged and consumed.
 */
package app.call.state;

import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;

import app.util.Logger;

/**
 * Called 画面で各キーの処理制御用ダイアログクラスです。
 */
public class BlankDialog extends Dialog {
    private static final String LOG_TAG = "CallActivity#BlankDialog";

    public BlankDialog(Context context) {
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // While this dialog has focus, the volume keys change the in-call volume instead of the
        // ringer or media volume.
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
    }

    /**
     * 通話中の各キー押下の処理制御を行います。
     *
     * @param keyCode キーコード
     * @param event イベント
     * @return true:処理実行有 false:処理実行無
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Logger.verbose(LOG_TAG, " onKeyDown: " + event);

        int key = event.getKeyCode();
        switch (key) {
        case KeyEvent.KEYCODE_VOLUME_UP:
        case KeyEvent.KEYCODE_VOLUME_DOWN:
        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
        case KeyEvent.KEYCODE_MEDIA_NEXT:
        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
        case KeyEvent.KEYCODE_MEDIA_PLAY:
        case KeyEvent.KEYCODE_MEDIA_PAUSE:
            break;

        // Returning true marks the key as handled, so keys outside the list above never reach the
        // Dialog's own onKeyDown handling.
        default:
            Logger.info(LOG_TAG, " onKeyDown: Ignore key");
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
