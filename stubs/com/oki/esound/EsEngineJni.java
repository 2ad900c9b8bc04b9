package com.oki.esound;

import android.content.Context;
import android.net.Uri;

/**
 * Stands in for the eSound native sound engine (com.oki.esound, a device library loaded through
 * JNI), which cannot be had here. Every call succeeds (returns ES_OK, 0) without playing or
 * recording sound; createSession hands out increasing session ids. It queues two events: the
 * end of a file played once (ES_EVT_PLAY_FINISH), when the file's sound has had its time: a PCM
 * WAV file's data length over its byte rate; and, as the engine does, the route it was asked for
 * (ES_EVT_ROUTE_CHANGED_*), with the speakerphone switched on the AudioManager for the speaker.
 */
public class EsEngineJni {
    private static int nextSessionId = 1;
    /** When the file played once ends (System.currentTimeMillis), 0 when none is playing. */
    private long playbackEnd;
    private Context context;
    /** The route-changed event still to report, 0 when none. */
    private int routeEvent;

    public class EventInfo {
        public int sessionId;
        public int eventCode;
    }

    public class SocketInfo {
        public byte[] ipAddr;
        public int rtpPort;
        public int rtcpPort;
    }

    public class CallMonitorInfo {
        public int attentionThreshold;
        public int cautionThreshold;
        public int errorCountLength;
        public int goodSequenceCoefficient;
        public int lossSequenceCoefficient;
        public int reportHangover;
    }

    public class SrtpInfo {
        public int cipherType;
        public int cipherKeyLen;
        public int authType;
        public int authKeyLen;
        public int authTagLen;
        public int secServices;
        public byte[] key;
    }

    public class CodecInfo {
        public int id;
        public int payloadType;
        public Object option;
    }

    public class SilkWbOption {
        public int bitRate;
        public int packetlossperc;
        public int usedtx;
        public int useinbandFEC;
    }

    public class SilkNbOption {
        public int bitRate;
        public int packetlossperc;
        public int usedtx;
        public int useinbandFEC;
    }

    public class AmrNbOption {
        public int dtxMode;
        public int encBitrate;
        public int cmr;
        public int format;
        public int mode;
        public int channel;
        public int interleaving;
        public int crc;
        public int robustSorting;
    }

    public class GsmFrOption {
        public int payloadFormat;
        public int testMode;
        public int delayLength;
    }

    public class JitterInfo {
        public int bufferSize;
        public int delayRecoveryStart;
        public int delayRecoveryStop;
    }

    public class JitterReport {
        public int delayRecoveryCnt;
        public int maxBufferedCnt;
        public int overflowCnt;
        public int underflowCnt;
    }

    public class SessionReport {
        public JitterReport jitter = new JitterReport();
    }

    public class AudioParamInfo {
        public int sampleRate;
        public int ch;
    }

    public class ConfigPathInfo {
    }

    public static int setLogLevel(int level) { return 0; }

    public int initialize(ConfigPathInfo configPathInfo, Context context) { this.context = context; return 0; }
    public int shutdown() { return 0; }
    public int activateEngine(int eventMode, int micSampleRate, int spkSampleRate, boolean bluetooth) { return 0; }
    public int inactivateEngine() { return 0; }
    public int message(int message) { return 0; }

    /** The end of the file played once when its time is over, else eventCode 0 and 0 (queue empty). */
    public synchronized int getEvent(EventInfo eventInfo) {
        eventInfo.sessionId = 0;
        eventInfo.eventCode = 0;
        if (routeEvent != 0) {
            eventInfo.eventCode = routeEvent;
            routeEvent = 0;
        } else if (playbackEnd != 0 && System.currentTimeMillis() >= playbackEnd) {
            playbackEnd = 0;
            eventInfo.eventCode = 5154; // ES_EVT_PLAY_FINISH
        }
        return 0;
    }

    public synchronized int createSession(int protocolId, SocketInfo localSocketInfo) { return nextSessionId++; }
    public int deleteSession(int sessionId) { return 0; }
    public int sessionStart(int sessionId, SocketInfo socketInfo, int sendMode, int receiveMode, CodecInfo codec, int payloadSize, JitterInfo jitterInfo) { return 0; }
    public int sessionStop(int sessionId, SessionReport report) { return 0; }
    public int sessionSetEnhancer(int sessionId, int mode) { return 0; }
    public int sessionCallMonitor(int sessionId, int mode, CallMonitorInfo monitorInfo) { return 0; }
    public int sessionSetPingSocket(int sessionId, int protocolId, SocketInfo local, SocketInfo remote) { return 0; }
    public int sessionSendOutbandDtmf(int sessionId, int digit, int duration, int volume, int payloadType, int endCount) { return 0; }
    public int sessionSendOutbandDtmfRfc2833(int sessionId, int digit, int duration, int volume, int payloadType, int endCount) { return 0; }
    public int sessionControlRTPSend(int sessionId, int mode) { return 0; }
    public int sessionSetSrtpOption(int sessionId, SrtpInfo send, SrtpInfo recv) { return 0; }

    public int setAudioMode(int modeDevice, int modeBluetooth, int modeRingtone) { return 0; }
    public int setEchoReductModule(int module) { return 0; }
    public int setNoiseReductModule(int module) { return 0; }
    public int setAgcModule(int module) { return 0; }
    public int setBluetoothConnection(int mode) { return 0; }
    public int setLocalPlaybackProcessing(int mode) { return 0; }
    public int controlMicGain(int controlMode, int gain, int adaptTime) { return 0; }
    public int controlSpkGain(int controlMode, int gain, int adaptTime) { return 0; }
    public int earEchoReduct(int mode) { return 0; }
    public int spkEchoReduct(int mode) { return 0; }
    public int setMicAgc(int mode, int level) { return 0; }
    public int setForceCompression(int mode) { return 0; }
    public int setForceDelayRecoveryControl(int mode) { return 0; }
    public int setDefaultForceCompression(int mode) { return 0; }
    public int setIpPrecedence(int precedence) { return 0; }
    public int setAudioParam(AudioParamInfo mic, AudioParamInfo spk) { return 0; }
    public int noiseReduct(int mode) { return 0; }
    public synchronized int setRoutingAsync(int route) {
        ((android.media.AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setSpeakerphoneOn(route == 2);
        routeEvent = route == 2 ? 6146 : route == 3 ? 6147 : 6145; // ES_EVT_ROUTE_CHANGED_SPEAKER, _BLUETOOTH, _EARPIECE
        return 0;
    }
    public int setRouting(int route) { return 0; }

    public synchronized int startLocalPlayback(byte[] fileName, int fileType, int gain, int repeat, int mixing) {
        playbackEnd = 0;
        if (repeat == 0) {
            long millis = 0;
            try (java.io.RandomAccessFile wav = new java.io.RandomAccessFile(new String(fileName), "r")) {
                byte[] header = new byte[44];
                wav.readFully(header);
                java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(header).order(java.nio.ByteOrder.LITTLE_ENDIAN);
                millis = b.getInt(40) * 1000L / Math.max(1, b.getInt(28));
            } catch (java.io.IOException e) {
                // not a WAV file that can be read: it ends at once
            }
            playbackEnd = System.currentTimeMillis() + millis + 1;
        }
        return 0;
    }
    public synchronized int stopLocalPlayback() { playbackEnd = 0; return 0; }
    public int startVibrator() { return 0; }
    public int stopVibrator() { return 0; }
    public int startVibratorPlayback(Uri uri, int fileType, int gain, int repeat, int vibration) { return 0; }
    public int stopVibratorPlayback() { return 0; }
    public int startBluetooth() { return 0; }
    public int stopBluetooth() { return 0; }
    public int startRTPSend(int protocolId, SocketInfo local, SocketInfo remote, int payloadLength, int payloadSize) { return 0; }
    public int stopRTPSend() { return 0; }
}
