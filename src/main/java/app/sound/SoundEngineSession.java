package app.sound;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;

import com.oki.esound.EsEngineJni;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;

import app.util.Logger;
import sip.session.MediaSession;

/**
 * The media session on the eSound engine (EsoundManager): RTP media of a call, routing, DTMF,
 * and local tones and files played by the engine. Each MediaSession method does what the
 * pure-Java ReferenceSoundMgr does for it, through the engine.
 */
public class SoundEngineSession extends AbstractSoundManager {

    private static final String TAG = "SoundEngineSession";

    private final EsoundManager manager;
    private MediaSession.RtpConfig rtpConfig;
    private MediaSession.MediaConfig mediaConfig;
    private MediaSession.ToneListener listener;
    private EsoundManager.Session session;
    private boolean activated = false;

    /** The call's engine, set up from the call's sound settings. */
    public SoundEngineSession(Context context, Handler handler, MediaSession.RtpConfig config) throws IOException {
        this(context, handler);
        this.rtpConfig = config;
    }

    /** An engine whose sound settings come later through setRtpConfig. */
    public SoundEngineSession(Context context, Handler handler) {
        super(context);
        manager = new EsoundManager(0);
        manager.initialize(context, handler);
    }

    public static void setLogLevel(int level) {
        EsoundManager.setLogLevel(level);
    }

    public void setRtpConfig(MediaSession.RtpConfig config) {
        this.rtpConfig = config;
    }

    /** Report of the last media the engine stopped, or null. */
    public EsEngineJni.SessionReport getSessionInfo() {
        return manager.getSessionReport();
    }

    private synchronized void activate() {
        if (!activated) {
            manager.activate(rtpConfig);
            activated = true;
            if (listener != null) {
                manager.setRouteChangeListener(listener);
            }
        }
    }

    private synchronized void closeSession() {
        if (session != null) {
            if (session.isStarted()) {
                session.stopSession();
            }
            session.deleteSession();
            session = null;
        }
    }

    // ---- media ----

    /** prepare: activates the engine and creates the RTP session on the configured port. */
    @Override
    public synchronized void encodeAndSend(MediaSession.RtpConfig config) throws IOException {
        if (config != null) {
            rtpConfig = config;
        }
        Logger.info(TAG, "prepare: port=[" + rtpConfig.getPort() + "]");
        activate();
        if (session == null) {
            session = manager.createSession(rtpConfig.getAddress(), rtpConfig.getPort(), false, null, 0, null,
                    100, new MediaSession.CodecInfo(null, 0, 0, null, 0, 0));
        }
    }

    public void prepare() throws IOException {
        encodeAndSend(rtpConfig);
    }

    /** recoverSocket: a new RTP session on the same port. */
    @Override
    public synchronized void receivePacket(MediaSession.RtpConfig config) throws IOException {
        Logger.info(TAG, "recoverSocket");
        closeSession();
        encodeAndSend(config);
    }

    /** startMedia: starts sending and receiving RTP with the negotiated codec and peer. */
    @Override
    public synchronized void applyConfig(MediaSession.MediaConfig config) {
        Logger.info(TAG, "startMedia");
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        mediaConfig = config;
        if (session == null) {
            Logger.warn(TAG, "startMedia: no session prepared");
            return;
        }
        session.startSession(config);
    }

    public void startMedia(MediaSession.MediaConfig config) {
        applyConfig(config);
    }

    /** updateMedia: restarts the media with the new parameters. */
    @Override
    public synchronized void updateConfig(MediaSession.MediaConfig config) {
        Logger.info(TAG, "updateMedia");
        mediaConfig = config;
        if (session != null && session.isStarted()) {
            session.stopSession();
            session.startSession(config);
        }
    }

    @Override
    public synchronized void setConfig(MediaSession.MediaConfig config) {
        mediaConfig = config;
    }

    /** stopMedia: stops RTP and frees the session. */
    @Override
    public synchronized void resume() {
        Logger.info(TAG, "stopMedia");
        closeSession();
    }

    public void stopMedia() {
        resume();
    }

    /** suspend media: as stopMedia. */
    @Override
    public void mute() {
        resume();
    }

    /** Sending is paused (silent) or not. */
    @Override
    public synchronized boolean isMuted() {
        return session != null && session.getMode() != 1;
    }

    @Override
    public synchronized void stopSending() {
        if (session != null) {
            session.setRtpSendMode(2);
        }
    }

    @Override
    public synchronized void startSending() {
        if (session != null) {
            session.setRtpSendMode(1);
        }
    }

    @Override
    public void close() {
        startSending();
    }

    @Override
    public boolean open(InetAddress localAddress, int audioPort, InetAddress remoteAddress, int remotePort,
                        int sampleRate, int frameSize) {
        return true;
    }

    @Override
    public void flush() {
        manager.sendForegroundMessage();
    }

    @Override
    public void startRecording() {
        manager.sendBackgroundMessage();
    }

    @Override
    public void stopRecording() {
        Logger.info(TAG, "pauseMedia");
        stopSending();
    }

    // ---- routing and DTMF ----

    @Override
    public synchronized void setListener(MediaSession.ToneListener listener) {
        this.listener = listener;
        if (activated && listener != null) {
            manager.setRouteChangeListener(listener);
        }
    }

    /** Routes audio: 1 earpiece, 2 speaker, 3 Bluetooth. */
    @Override
    public void setMode(int route) {
        manager.setRouteAsync(route);
    }

    /** The current route. */
    @Override
    public int getCodec() {
        return manager.getRouting();
    }

    /** The call's audio mode as the engine's RTP send mode: 1 normal, 2 silent (mute), 3 stop (hold). */
    @Override
    public synchronized void setGainLevel(int gainLevel) {
        if (session != null) {
            session.setRtpSendMode(gainLevel);
        }
    }

    /** sendTone: a DTMF digit out of band on the media session. */
    @Override
    public synchronized boolean sendDtmf(char key, int duration) {
        if (session == null || !session.isStarted()) {
            return false;
        }
        session.setDtmfDuration(duration);
        return session.sendDtmf(MediaSession.DtmfCodes.digitValue(key), 101);
    }

    // ---- local tones and files ----

    private void playResource(int index) {
        SoundResource sr = soundResources[index];
        if (!sr.hasFile()) {
            Logger.warn(TAG, "sound file not found. file=[" + sr.getFileName() + "]");
            return;
        }
        activate();
        manager.startLocalFilePlayback(sr.getFile(), sr.isLoop(), false);
    }

    /** stopLocalTones: stops tones, files, ringtone and vibration. */
    @Override
    public synchronized void hold() {
        Logger.info(TAG, "stopLocalTones");
        stopTone();
        if (activated) {
            manager.stopLocalPlayback();
            manager.stopVibratorPlayback();
        }
        toneState.clearFlags();
    }

    /** playRingbackTone. */
    @Override
    public synchronized void release() {
        Logger.info(TAG, "playRingbackTone");
        hold();
        playResource(0);
        toneState.setRingbackPlaying(true);
    }

    /** playRingTone: the ringtone at the URI, with vibration when the device rings with it. */
    @Override
    public synchronized boolean sendDtmfString(String tone) {
        Logger.info(TAG, "playRingTone uri=[" + tone + "]");
        hold();
        activate();
        return manager.playVibratorUri(Uri.parse(tone), true, isVibrationEnabled());
    }

    /** playLocalBT (busy tone). */
    @Override
    public synchronized void enableAec() {
        hold();
        playResource(3);
        toneState.setBtPlaying(true);
    }

    /** playLocalHold. */
    @Override
    public synchronized void disableAec() {
        hold();
        playResource(1);
    }

    /** playLocalSDT. */
    @Override
    public synchronized void enableAgc() {
        hold();
        playResource(2);
        toneState.setSdtPlaying(true);
    }

    /** playLocalSST. */
    @Override
    public synchronized void disableAgc() {
        hold();
        playResource(4);
        toneState.setSstPlaying(true);
    }

    /** stopLocalSDT. */
    @Override
    public synchronized void startReceiving() {
        if (toneState.isSdtPlaying()) {
            manager.stopLocalPlayback();
            toneState.setSdtPlaying(false);
        }
    }

    /** stopLocalHold. */
    @Override
    public synchronized void stopReceiving() {
        if (activated) {
            manager.stopLocalPlayback();
        }
    }

    /** A file played by the engine, its end or failure reported to the listener. */
    public synchronized void play(File file, boolean repeat, boolean mixing, EsoundManager.PlaybackListener listener) {
        activate();
        manager.startLocalFilePlaybackWithListener(file, repeat, mixing, listener);
    }

    public void stopPlayback() {
        manager.stopFilePlayback();
    }

    /** Releases the engine with everything played or sent on it. */
    @Override
    public synchronized void resetState() {
        super.resetState();
        closeSession();
        if (activated) {
            manager.inactivate();
            activated = false;
        }
    }
}
