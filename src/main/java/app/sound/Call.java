package app.sound;

import android.content.Context;
import android.media.AudioManager;

import app.util.Logger;

import java.io.IOException;

import sip.core.SipAddress;
import sip.core.SipRequest;
import sip.session.CallSession;
import sip.session.CallStatus;
import sip.session.MediaStream;

/**
 * One call as the application sees it: it drives its CallSession, plays the local tones through
 * the sound library of CallControl, and passes the session's events on to its CallAdapter.
 */
public class Call implements CallSession.SessionUser {
    private static final String TAG = "Call";

    /// Events of a call, each with the call they belong to; an event a listener leaves out is ignored.
    public interface CallAdapter {
        default void onEstablished(Call call) {
        }

        default void onFailed(Call call, int code, String reason) {
        }

        default void onStarting(Call call, int cause, String reason) {
        }

        default void onHold(Call call) {
        }

        default void onUnhold(Call call) {
        }

        default void onHoldFailed(Call call) {
        }

        default void onUnholdFailed(Call call) {
        }

        default void onTerminated(Call call, int code, int cause) {
        }

        default void onStopped(Call call) {
        }

        default void onTransferFailed(Call call) {
        }

        default void onTransferDone(Call call) {
        }

        default void onSendingTransfer(Call call) {
        }

        default void onHeld(Call call, boolean isHeld) {
        }

        default void onRtpSessionEstablished(Call call) {
        }

        default void onUnheld(Call call) {
        }
    }

    private final CallControl control;
    private final CallSession session;
    private volatile CallAdapter listener;
    private volatile boolean connected = false;
    private volatile boolean playingTone = false;

    Call(CallControl control, CallSession session) {
        this.control = control;
        this.session = session;
        session.setUser(this);
    }

    public void setCallListener(CallAdapter listener) {
        this.listener = listener;
    }

    /**
     * Sends the INVITE of an outgoing call.
     */
    void startOutgoing() throws IOException {
        session.start();
    }

    /**
     * An incoming call waits for the application to ring, answer or reject it.
     */
    void startIncoming() {
        Logger.info(TAG, "incoming call. caller=[" + getCaller() + "]");
    }

    public SipAddress getCaller() {
        return session.getRemoteNameAddress();
    }

    public SipRequest getRequest() {
        return session.getInitialInvite();
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isOnHold() {
        return session.isOnHold();
    }

    public boolean isHeld() {
        return session.isRemoteHeld();
    }

    public void setHold(boolean hold) {
        session.setHold(hold);
    }

    public void setMuted(boolean muted) {
        session.setMute(muted);
    }

    public boolean sendDtmf(char tone) {
        return session.sendDigits(String.valueOf(tone));
    }

    /**
     * Sends 180 Ringing; a failure is logged.
     */
    public void sendRinging() {
        try {
            session.alert();
        } catch (IOException e) {
            Logger.error(TAG, "failed to send ringing", e);
        }
    }

    public void answer() throws IOException {
        session.accept();
    }

    public void reject(int code) throws IOException {
        session.rejectWithCode(code);
    }

    /**
     * Cancels or ends the call from this side.
     */
    public void hangup() throws IOException {
        session.stop();
        connected = false;
        CallAdapter l = listener;
        if (l != null) {
            l.onStopped(this);
        }
    }

    /**
     * Stops the local tones of the call, such as the busy tone after it ended.
     */
    public void stop() {
        stopTones();
    }

    /**
     * Stops the local tones and drops the session without any further message.
     */
    public void release() {
        stopTones();
        session.terminate();
    }

    /**
     * True when the ringer would make no sound.
     */
    public boolean isRingerMuted() {
        AudioManager am = (AudioManager) control.getContext().getSystemService(Context.AUDIO_SERVICE);
        return am.getRingerMode() != AudioManager.RINGER_MODE_NORMAL
                || am.getStreamVolume(AudioManager.STREAM_RING) == 0;
    }

    /**
     * Plays the ringtone at the given URI; false if it could not be played.
     */
    public boolean playRingtone(String uri) {
        return control.getAudio().sendDtmfString(uri);
    }

    public boolean isPlayingTone() {
        return playingTone;
    }

    public void playBusyTone() {
        playingTone = true;
        control.getAudio().enableAec();
    }

    public void stopBusyTone() {
        stopTones();
    }

    /**
     * Plays the special dial tone.
     */
    public void playSdt() {
        playingTone = true;
        control.getAudio().enableAgc();
    }

    public void stopSdt() {
        playingTone = false;
        control.getAudio().startReceiving();
    }

    /**
     * Plays the call waiting tone while this call goes on.
     */
    public void handleWaitingCall() {
        control.getAudio().setVolume(22);
    }

    private void stopTones() {
        playingTone = false;
        control.getAudio().hold();
    }

    // -----------------------------------------
    // events of the session
    // -----------------------------------------

    @Override
    public void onSessionStarting(CallStatus evt) {
        CallAdapter l = listener;
        if (l != null) {
            l.onStarting(this, evt.getCause(), evt.getPhrase());
        }
    }

    @Override
    public void onSessionStarted() {
        connected = true;
        CallAdapter l = listener;
        if (l != null) {
            l.onEstablished(this);
        }
    }

    @Override
    public void onSessionStartFailed(CallStatus evt) {
        CallAdapter l = listener;
        if (l != null) {
            l.onFailed(this, evt.getCause(), evt.getPhrase());
        }
    }

    @Override
    public void onSessionRejected(CallStatus evt) {
        onSessionStartFailed(evt);
    }

    @Override
    public void onSessionStopped(CallStatus evt) {
        connected = false;
        CallAdapter l = listener;
        if (l != null) {
            l.onTerminated(this, evt.getCause(), evt.getDetailCause());
        }
    }

    @Override
    public void onMediaStarted() {
        CallAdapter l = listener;
        if (l != null) {
            l.onRtpSessionEstablished(this);
        }
    }

    @Override
    public void onHoldStarted() {
        CallAdapter l = listener;
        if (l != null) {
            l.onHold(this);
        }
    }

    @Override
    public void onHoldReleased() {
        CallAdapter l = listener;
        if (l != null) {
            l.onUnhold(this);
        }
    }

    @Override
    public void onHoldFailed() {
        CallAdapter l = listener;
        if (l != null) {
            l.onHoldFailed(this);
        }
    }

    @Override
    public void onHoldInfoFailed() {
        onHoldFailed();
    }

    @Override
    public void onUnholdFailed() {
        CallAdapter l = listener;
        if (l != null) {
            l.onUnholdFailed(this);
        }
    }

    @Override
    public void onRemoteHold(boolean held) {
        CallAdapter l = listener;
        if (l != null) {
            l.onHeld(this, held);
        }
    }

    @Override
    public void onRemoteHoldReleased() {
        CallAdapter l = listener;
        if (l != null) {
            l.onUnheld(this);
        }
    }

    @Override
    public void onDigitsSent() {
        CallAdapter l = listener;
        if (l != null) {
            l.onSendingTransfer(this);
        }
    }

    @Override
    public void onSpecialDialCompleted() {
        CallAdapter l = listener;
        if (l != null) {
            l.onTransferDone(this);
        }
    }

    @Override
    public void onReorderTone() {
        CallAdapter l = listener;
        if (l != null) {
            l.onTransferFailed(this);
        }
    }

    @Override
    public void onMediaChanged(MediaStream oldMedia, MediaStream newMedia) {
    }

    @Override
    public void onPrepareMedia() {
    }
}
