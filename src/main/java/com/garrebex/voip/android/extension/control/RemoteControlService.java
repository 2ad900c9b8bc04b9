/*
 * Runs a media session during a call and maps media button intents to call commands. A START
 * intent stores the call mode. For modes 3 to 5 it also takes audio focus, marks the session as
 * playing and shows the call label as metadata. Media button intents are turned by curMode into
 * cancel, reject, end or accept commands, sent through the extension binder. STOP and unhandled
 * cases call stopSelf, and onDestroy then clears the session, gives up focus and unbinds.
 */
package com.garrebex.voip.android.extension.control;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import media.AudioFocusHelper;
import media.AudioFocusListener;
import media.MediaCommandSender;
import media.StringIds;
import app.util.IntentExtras;
import app.util.Logger;

import extension.CallStateInfo;
import extension.ExtensionCommand;
import extension.ExtensionServiceBinder;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
@SuppressLint("InlinedApi")
public class RemoteControlService extends Service implements AudioFocusListener {
    private static boolean running;
    /**
     * The call mode last set by a START intent. It is 0 at creation, after STOP and at
     * destruction, and media button handling reads it to choose a command.
     */
    private static int curMode;
    private AudioManager audioManager = null;
    private AudioFocusHelper audioFocusHelper = null;
    private MediaSessionCompat mediaSession = null;
    private AudioFocusState audioFocusState = AudioFocusState.NoFocusNoDuck;
    private ExtensionServiceBinder extSvcBinder;
    private ComponentName mediaButtonReceiver;

    /**
     * Reverses activateMediaSession: the session goes inactive first, then focus is given up.
     */
    private void deactivateMediaSession() {
        if (mediaSession != null) mediaSession.setActive(false);
        giveUpAudioFocus();
    }

    private void setPlaybackState(int state) {
        if (mediaSession != null) {
            PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();
            // Position -1 marks it as unknown and speed 0 keeps it from advancing, so only the
            // state value differs between calls.
            stateBuilder.setState(state, -1, 0f);
            // tell the world what we are doing
            mediaSession.setPlaybackState(stateBuilder.build());
        }
    }

    private void activateMediaSession() {
        // Focus is requested before the session turns active. If the request is refused, the
        // session still becomes active and audioFocusState stays as it was.
        tryToGetAudioFocus();
        if (mediaSession != null) mediaSession.setActive(true);
    }

    /**
     * These senders pass no params bundle, and ExtensionService's handling of these four commands
     * reads nothing from params.
     */
    private void sendRejectCall() {
        extSvcBinder.sendMessage(ExtensionCommand.REJECT_CALL.getCode(), null);
    }

    private void sendAcceptCall() {
        extSvcBinder.sendMessage(ExtensionCommand.ACCEPT_CALL.getCode(), null);
    }

    private void sendEndCall() {
        extSvcBinder.sendMessage(ExtensionCommand.END_CALL.getCode(), null);
    }

    private void sendCancelCall() {
        extSvcBinder.sendMessage(ExtensionCommand.CANCEL_CALL.getCode(), null);
    }

    /**
     * Clears metadata, reports STOPPED, then releases the session and focus. onDestroy calls it,
     * so it runs after STOP and after every other stopSelf path.
     */
    private void stopPlaying() {
        updateMetadata(null);
        setPlaybackState(PlaybackStateCompat.STATE_STOPPED);
        deactivateMediaSession();
    }

    private void startPlaying(CallStateInfo callState) {
        activateMediaSession();
        setPlaybackState(PlaybackStateCompat.STATE_PLAYING);
        updateMetadata(callState);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        running = true;
        curMode = 0;
        Logger.i("RemoteControlService", "onCreate");
        super.onCreate();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioFocusHelper = new AudioFocusHelper(audioManager, this);
        // Names MediaActionReceiver as the media button receiver handed to the session below.
        mediaButtonReceiver = new ComponentName(getPackageName(), MediaActionReceiver.class.getName());
        extSvcBinder = new ExtensionServiceBinder(getApplicationContext());
        // Bound here, before any key can trigger a send, and unbound in onDestroy.
        extSvcBinder.bind();
        // Create a MediaSessionCompat
        mediaSession = new MediaSessionCompat(getApplicationContext(), "RemoteControlService", mediaButtonReceiver, null);
        mediaSession.setCallback(new MediaSessionCallback());
    }

    @Override
    public void onDestroy() {
        running = false;
        curMode = 0;
        stopPlaying();
        if (extSvcBinder != null) extSvcBinder.unbind();
        if (mediaSession != null) mediaSession.release();
        Logger.d("RemoteControlService", "onDestroy.");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent == null) ? null : intent.getAction();
        Logger.i("RemoteControlService", "onStartCommand action: " + action + " curMode: " + MediaCommandSender.modeName(curMode));
        // A START intent must carry a CallStateInfo under "call_state". Its mode is stored even
        // when it is not 3, 4 or 5, and such a mode skips playback and reaches stopSelf.
        if ("com.garrebex.voip.android.extension.action.START".equals(action)) {
            CallStateInfo callState = IntentExtras.get(intent, "call_state", CallStateInfo.class);
            curMode = callState.getMode();
            int mode = callState.getMode();
            switch (mode) {
                case 3:
                case 4:
                case 5:
                    startPlaying(callState);
                    return START_NOT_STICKY;
            }
        } else if ("com.garrebex.voip.android.extension.action.STOP".equals(action)) {
            // STOP falls through to stopSelf, and onDestroy then calls stopPlaying.
            curMode = 0;
        } else if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
            // The key comes from a "key_code" int extra. A missing extra gives -1, which takes the
            // default branch.
            int code = intent.getIntExtra("key_code", -1);
            switch (code) {
                case KeyEvent.KEYCODE_ENDCALL:
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    // For these keys the mode picks the command: 3 cancels, 4 rejects, 5 ends. For
                    // example, curMode 4 with KEYCODE_MEDIA_NEXT sends REJECT_CALL and keeps the
                    // service running. Any other mode breaks out to stopSelf.
                    switch (curMode) {
                        case 3:
                            sendCancelCall();
                            return START_NOT_STICKY;
                        case 4:
                            sendRejectCall();
                            return START_NOT_STICKY;
                        case 5:
                            sendEndCall();
                            return START_NOT_STICKY;
                    }
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    // Play and pause keys act only in mode 4, where they accept the call. In modes
                    // 3 and 5 they are ignored but the service keeps running, and with any other
                    // mode, such as 0, the service stops.
                    switch (curMode) {
                        case 3:
                            return START_NOT_STICKY;
                        case 4:
                            sendAcceptCall();
                            return START_NOT_STICKY;
                        case 5:
                            return START_NOT_STICKY;
                    }
                    break;
                default:
                    // other keys leave the service running
                    return START_NOT_STICKY;
            }
        } else {
            // unknown actions leave the service running
            return START_NOT_STICKY;
        }
        // Reached by STOP, by a START whose mode has no playback, and by a call key pressed while
        // curMode is outside 3 to 5.
        stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public void onGainedAudioFocus() {
        Logger.d("RemoteControlService", "onGainedAudioFocus.");
        audioFocusState = AudioFocusState.Focused;
    }

    @Override
    public void onLostAudioFocus(boolean canDuck) {
        Logger.d("RemoteControlService", "onLostAudioFocus: canDuck=[" + canDuck + "]");
        audioFocusState = canDuck ? AudioFocusState.NoFocusCanDuck : AudioFocusState.NoFocusNoDuck;
    }

    private void giveUpAudioFocus() {
        // The state drops to NoFocusNoDuck only when focus was held and abandonFocus reports
        // success. Otherwise it is left unchanged and just logged.
        if (audioFocusState == AudioFocusState.Focused && audioFocusHelper != null && audioFocusHelper.abandonFocus())
            audioFocusState = AudioFocusState.NoFocusNoDuck;
        Logger.d("RemoteControlService", "giveUpAudioFocus: AudioFocus=[" + audioFocusState.name() + "]");
    }

    private void tryToGetAudioFocus() {
        if (audioFocusState != AudioFocusState.Focused && audioFocusHelper != null && audioFocusHelper.requestFocus())
            audioFocusState = AudioFocusState.Focused;
        Logger.d("RemoteControlService", "tryToGetAudioFocus: AudioFocus=[" + audioFocusState.name() + "]");
    }

    /**
     * A null callState clears the session's metadata.
     */
    private void updateMetadata(CallStateInfo callState) {
        MediaMetadataCompat metaData = null;
        if (callState != null) {

            // For a call on hold, the label on the passed object is overwritten with the on-hold
            // string, so the title shows that string.
            if (callState.isOnHold()) callState.setLabel(getString(StringIds.onHold));

            // Album and artist both carry the app name, and the title carries the label.
            metaData = new MediaMetadataCompat.Builder().putString(MediaMetadataCompat.METADATA_KEY_ALBUM, callState.getAppName())
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, callState.getAppName())
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, callState.getLabel())
                    .build();
        }

        if (mediaSession != null) mediaSession.setMetadata(metaData);
    }

    enum AudioFocusState {
        NoFocusNoDuck,    // we don't have audio focus, and can't duck
        NoFocusCanDuck,   // we don't have focus, but can play at a low volume
        Focused           // we have full audio focus
    }

    private final class MediaSessionCallback extends MediaSessionCompat.Callback {
        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            // Every session button event goes to the same handler that MediaActionReceiver uses.
            // Returning true marks the event as handled, so the default callback handling does not
            // run.
            MediaCommandSender.handleIntent(getApplicationContext(), mediaButtonEvent, "onMediaButtonEvent");
            return true;
        }
    }
}
