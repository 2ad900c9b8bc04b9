/*
 * Wraps a native voice engine reached through EsEngineJni, driving its lifecycle, RTP media
 * sessions, local file and vibrator playback, audio routing and lead RTP sending. The calls must
 * come in order: initialize stores the Context and Handler, activate turns the engine on, starts
 * event polling on that Handler and pushes the audio settings, createSession yields a Session that
 * is started and stopped, and inactivate and shutdownEngine tear it down. Engine events are
 * drained every 200 ms by EventChecker and passed, filtered by event code, to at most five
 * registered handlers, such as the playback and route adapters. Every engine result code is logged
 * through name lookup tables. Most failures are only logged, while a few are thrown as
 * IOException, partly through Lombok's SneakyThrows, which lets a checked exception escape a
 * method that does not declare it.
 */
package app.sound;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.widget.Toast;

import com.google.firebase.perf.metrics.Trace;
import com.oki.esound.EsEngineJni;
import com.altaria.android.ims.call.ResourceIds;

import lombok.SneakyThrows;

import app.veldevel.TraceProvider;
import sip.core2.ProfileRegistry;
import net.elnerel.CryptoAttribute;
import sip.session.MediaSession;
import app.util.Logger;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;

/**
 * One manager owns one engine handle and the state its inner classes share: the Handler used for
 * polling and toasts, the current EventChecker, the last known route, the last session report and
 * one call-level Firebase Performance trace.
 */
@SuppressWarnings({"UnusedDeclaration", "RedundantIfStatement"})
public class EsoundManager {

    // Filter given to each PlaybackEventAdapter, so that only these eight playback codes reach it.
    // PLAY_START_OK keeps the adapter registered, and every other code in the list ends its
    // registration.
    private static final int[] playbackEventCodes = {
            -268430287, // ES_EVT_PLAY_ERROR
            5154,       // ES_EVT_PLAY_FINISH
            5145,       // ES_EVT_PLAY_START_CANCEL
            -268430319, // ES_EVT_PLAY_START_FAILURE
            -268430318, // ES_EVT_PLAY_START_FILE_NOTFOUND
            5137,       // ES_EVT_PLAY_START_OK
            -268430317, // ES_EVT_PLAY_START_UNSUPPORTED_FORMAT
            5153        // ES_EVT_PLAY_STOP_DONE
    };

    // Returning true frees the handler's slot after this event. Returning false keeps it
    // registered for later events.
    private static interface EventHandler {
        boolean handleEvent(EsEngineJni.EventInfo eventInfo);
    }

    // Pairs a handler with its code filter. A null filter makes matchesCode accept every event,
    // while an empty array accepts none.
    private static class EventReceiver {
        final EventHandler listener;
        final int[] eventCodes;

        EventReceiver(EventHandler listener, int[] eventCodes) {
            this.listener = listener;
            this.eventCodes = eventCodes;
        }
    }

    // Polling task that reposts itself on the manager's Handler, so handlers run on that Handler's
    // thread. As an inner class it reads engine, handler and TAG from the enclosing manager, and
    // activate builds a new one on each successful activation.
    private class EventChecker implements Runnable {

        /**
         * A single EventInfo is refilled by every getEvent call and handed to every handler. A
         * handler that keeps the reference will see the values of later events, so it must read
         * what it needs inside handleEvent.
         */
        private final EsEngineJni.EventInfo eventInfo = engine.new EventInfo();

        /**
         * Five fixed slots, where null marks a free one. A slot is freed when its handler returns
         * true or throws.
         */
        private final EventReceiver[] receivers = new EventReceiver[5];

        /**
         * Linear scan of the filter list. For example, code 5154 against playbackEventCodes
         * matches at index 1.
         */
        private boolean matchesCode(int eventCode, int[] eventCodes) {

            if (eventCodes == null) {return true;}

            for (int evt : eventCodes) {
                if (evt == eventCode) {return true;}
            }

            return false;
        }

        EventChecker() {
            clearReceivers();
        }

        /**
         * Takes the lowest free slot under the same lock that run holds while dispatching. When
         * all five slots are taken, findFreeSlot logs a warning and the receiver is dropped
         * without any signal to the caller. The same handler added twice takes two slots and is
         * called twice per event.
         */
        void addReceiver(EventHandler listener, int[] eventCodes) {

            synchronized (receivers) {
                int freeIdx = findFreeSlot();
                if (freeIdx >= 0) {
                    receivers[freeIdx] = new EventReceiver(listener, eventCodes);
                }
            }
        }

        /**
         * Not locked, because it is only called from the constructor, before the checker is posted
         * anywhere.
         */
        void clearReceivers() {
            for (int i = 0; i < 5; i++) {
                receivers[i] = null;
            }
        }

        @Override
        public void run() {

            // Drains events in one pass. A positive result loops again at once, zero ends the
            // loop, and a negative result logs and leaves the loop with ecode below zero.
            int ecode;
            do {
                ecode = engine.getEvent(eventInfo);
                // After this break the task is not reposted, so polling stays stopped until
                // activate creates a new checker.
                if (ecode < 0) {
                    Logger.error(TAG, "failed to get event");
                    break;
                }

                // An event whose code is 0 is logged nowhere and reaches no handler.
                if (eventInfo.eventCode != 0) {
                    Logger.debug(TAG, "EsEngineJni.getEvent: sessionId=[" + eventInfo.sessionId +"], event=[" + engineEventName(eventInfo.eventCode) + "]");
                    // The lock is held while handlers run. A handler that calls addReceiver on
                    // this same thread re-enters the lock, because Java monitors are reentrant. A
                    // caller on another thread waits until the dispatch ends.
                    synchronized (receivers) {
                        for (int i = 0; i < 5; i++) {
                            final EventReceiver listener = receivers[i];
                            // Every matching receiver gets the event, in slot order. Dispatch does
                            // not stop at the first one that handles it.
                            if (listener != null && matchesCode(eventInfo.eventCode, listener.eventCodes)) {
                                Logger.info(TAG, "EsEngineJni.getEvent: sessionId=[" + eventInfo.sessionId +"], event=[" + engineEventName(eventInfo.eventCode) + "]");
                                try {
                                    if (listener.listener.handleEvent(eventInfo)) {
                                        // The freed slot can be taken by a later addReceiver,
                                        // including one made from inside a handler called later in
                                        // this same loop.
                                        receivers[i] = null;
                                    }
                                } catch (Exception e) {
                                    Logger.error(TAG, "EsEngineJni.getEvent: got error onEvent", e);
                                    receivers[i] = null;  // remove the listener if it throws any exception
                                }
                            }
                        }
                    }
                }
            } while(ecode != 0);

            // Reposting only on a clean drain keeps the interval at 200 ms between the end of one
            // drain and the start of the next.
            if (ecode == 0) {
                handler.postDelayed(this, 200);
            }
        }

        /**
         * Returns the lowest null index, or -1 when all five are in use. Callers must hold the
         * receivers lock, as addReceiver does.
         */
        int findFreeSlot() {
            for (int i = 0; i < 5; i++) {
                if (receivers[i] == null) {return i;}
            }
            Logger.warn(TAG, "EventChecker: too many event receivers");
            return -1;
        }

    }

    // Through PlaybackEventAdapter, at most one of these two callbacks fires per registration,
    // since either one ends it.
    public static interface PlaybackListener {
        void onFinished();
        void onError();
    }

    private class PlaybackEventAdapter implements EventHandler {

        private final PlaybackListener listener;

        PlaybackEventAdapter(PlaybackListener listener) {
            this.listener = listener;
        }

        @Override
        public boolean handleEvent(EsEngineJni.EventInfo eventInfo) {

            switch (eventInfo.eventCode) {
                case 5154: // ES_EVT_PLAY_FINISH
                    listener.onFinished();
                    return true;
                case 5137: // ES_EVT_PLAY_START_OK
                    return false;
                default:
                    listener.onError();
                    return true;
            }
        }

    }

    // Always returns false, so it stays registered for the life of its EventChecker. It writes the
    // manager's routing field from the Handler's thread, and getRouting reads that field.
    private class RouteChangeAdapter implements EventHandler {

		private final MediaSession.ToneListener listener;

		RouteChangeAdapter(MediaSession.ToneListener listener) {
			this.listener = listener;
		}

		@Override
		public boolean handleEvent(EsEngineJni.EventInfo eventInfo) {
            // The three route-changed events set routing to 3, 1 or 2, the same numbers routeName
            // uses, and pass that number to onToneReceived. The Bluetooth connect and disconnect
            // events only call onMuteChanged with true or false and leave routing as it was.
            switch (eventInfo.eventCode) {
                case 6147: // ES_EVT_ROUTE_CHANGED_BLUETOOTH
                    routing = 3;
                    listener.onToneReceived(3);
                    break;
                case 6145: // ES_EVT_ROUTE_CHANGED_EARPIECE
                    routing = 1;
                    listener.onToneReceived(1);
                    break;
                case 6146: // ES_EVT_ROUTE_CHANGED_SPEAKER
                    routing = 2;
                    listener.onToneReceived(2);
                    break;
                case 6401: // ES_EVT_BLUETOOTH_CONNECTED
                    listener.onMuteChanged(true);
                    break;
                case 6402: // ES_EVT_BLUETOOTH_DISCONNECTED
                    listener.onMuteChanged(false);
                    break;
                default:
            }
			return false;
		}
	}

    // Wraps one engine session id returned by createSession, which is the only place one is built,
    // since the constructor is private. setRtpSendMode, startSession and stopSession synchronize
    // on the Session, so they do not interleave for the same session.
    public class Session {

        private final int sessionId;

        /**
         * Decides whether startSession asks for an RTCP port one above the RTP port, or passes 0.
         */
        private final boolean rtcpEnabled;

        /**
         * Starts at 1, which rtpModeName shows as ES_RTP_MODE_NORMAL. startSession passes this
         * value through toRtpMode as the send mode, so a setRtpSendMode call before startSession
         * changes how the session starts.
         */
        private int rtpSendMode;

        /**
         * Set to true only after a successful sessionStart, and cleared by stopSession whatever
         * the engine returns.
         */
        private boolean started = false;

		/**
		 * Default of 100, which createSession always overwrites with its own dtmfDuration
		 * argument.
		 */
		private int dtmfDuration = 100;

		private Session(int sessionId, boolean rtcpEnabled) {
            this.sessionId = sessionId;
            this.rtcpEnabled = rtcpEnabled;
            this.rtpSendMode = 1;
        }

		/**
		 * Maps a crypto suite to an SRTP tag length: 1 gives 4, 2 and 3 give 10, 0 gives 0, and
		 * any other value logs the suite and gives -1.
		 */
		private int toAuthTagLength(int suite) {
			switch (suite) {
				case 1:
					return 4;
				case 2:
				case 3:
					return 10;
				case 0:
					return 0;
				default:
					Logger.error(TAG, "unsupported auth type. suite=[" + CryptoAttribute.SuiteCodec.formatSuite(suite) + "]");
					return -1;
			}
		}

		/**
		 * Suites 1, 2 and 3 all give auth type 3, and 0 gives 0. Any other value logs and gives
		 * -1.
		 */
		private int toAuthType(int suite) {
			switch (suite) {
				case 1:
				case 2:
				case 3:
					return 3;
				case 0:
					return 0;
				default:
					Logger.error(TAG, "unsupported auth type. suite=[" + CryptoAttribute.SuiteCodec.formatSuite(suite) + "]");
					return -1;
			}
		}

		/**
		 * Only suites 0, 1 and 3 map here. Any other value, 2 included, logs the suite and gives
		 * -1.
		 */
		private int toCipherType(int suite) {
			switch (suite) {
				case 1:
				case 3:
					return 1;
				case 0:
					return 0;
				default:
					Logger.error(TAG, "unsupported cipher type. suite=[" + CryptoAttribute.SuiteCodec.formatSuite(suite) + "]");
					return -1;
			}
		}

		/**
		 * The engine result is only logged, so createSession goes on even if the enhancer is
		 * rejected.
		 */
		private void setEnhancer(int enhancer) {
			int ecode = engine.sessionSetEnhancer(sessionId, enhancer);
			Logger.info(TAG , "EsEngineJni.sessionSetEnhancer => [" + engineErrorName(ecode) + "]");
			Logger.info(TAG , "     sessionId = [" + sessionId + "]");
			Logger.info(TAG , "     mode = [" + enhancerModeName(enhancer) + "]");
		}

		/**
		 * The MediaStats getters are used as they stand for the monitor thresholds, and
		 * getReceivedOctets is passed as the monitor mode. A non-zero engine result throws IOException.
		 */
		private void applyCallMonitor(MediaSession.MediaStats config) throws IOException {
			// Any non-zero result throws, and because createSession calls this before it returns,
			// a failure here leaves createSession with the exception and no Session.
			EsEngineJni.CallMonitorInfo monitorInfo = engine.new CallMonitorInfo();
			monitorInfo.attentionThreshold = config.getSentPackets();
			monitorInfo.cautionThreshold = config.getReceivedPackets();
			monitorInfo.errorCountLength = config.getLostPackets();
			monitorInfo.goodSequenceCoefficient = config.getJitter();
			monitorInfo.lossSequenceCoefficient = config.getDelay();
			monitorInfo.reportHangover = config.getSentOctets();
			int ecode = engine.sessionCallMonitor(sessionId, config.getReceivedOctets(), monitorInfo);
			Logger.info(TAG, "EsEngineJni.sessionCallMonitor => [" + engineErrorName(ecode) + "]");
			Logger.info(TAG, "     sessionId = [" + sessionId + "]");
			Logger.info(TAG, "     mode = [" + callMonitorModeName(config.getReceivedOctets()) + "]");
			Logger.info(TAG, "     monitorInfo.attentionThreshold = [" + monitorInfo.attentionThreshold + "]");
			Logger.info(TAG, "     monitorInfo.cautionThreshold = [" + monitorInfo.cautionThreshold + "]");
			Logger.info(TAG, "     monitorInfo.errorCountLength = [" + monitorInfo.errorCountLength + "]");
			Logger.info(TAG, "     monitorInfo.goodSequenceCoefficient = [" + monitorInfo.goodSequenceCoefficient + "]");
			Logger.info(TAG, "     monitorInfo.lossSequenceCoefficient = [" + monitorInfo.lossSequenceCoefficient + "]");
			Logger.info(TAG, "     monitorInfo.reportHangover = [" + monitorInfo.reportHangover + "]");
			if (ecode != 0) {
				String message = "failed to set call monitor parameters. ecode=[" + engineErrorName(ecode) + "]";
				Logger.error(TAG, message);
				throw new IOException(message);
			}
		}

		/**
		 * The CodecInfo getters are used as they stand: getName is the remote address,
		 * getPayloadType the remote RTP port, getClockRate the remote RTCP port, getEncoding the
		 * local address, getPacketTime the local RTP port and getFrameSize the local RTCP port.
		 * codecInfo must not be null, since it is read without a check.
		 */
		private void applyPingParams(MediaSession.CodecInfo codecInfo) {

			Logger.info(TAG, "setPingParams");
			Logger.info(TAG, "     remoteAddress = [" + codecInfo.getName() + "]");
			Logger.info(TAG, "     remoteRtpPort = [" + codecInfo.getPayloadType() + "]");
			Logger.info(TAG, "     remoteRtcpPort = [" + codecInfo.getClockRate() + "]");
			Logger.info(TAG, "     localAddress = [" + codecInfo.getEncoding() + "]");
			Logger.info(TAG, "     localRtpPort = [" + codecInfo.getPacketTime() + "]");
			Logger.info(TAG, "     localRtcpPort = [" + codecInfo.getFrameSize() + "]");

			EsEngineJni.SocketInfo localSocketInfo = engine.new SocketInfo();
			// Address text becomes bytes in the platform default charset. A null string leaves
			// ipAddr null, which the check below uses to skip the engine call.
			localSocketInfo.ipAddr = (codecInfo.getEncoding() == null)? null : codecInfo.getEncoding().getBytes();
			localSocketInfo.rtpPort = codecInfo.getPacketTime();
			localSocketInfo.rtcpPort = codecInfo.getFrameSize();

			EsEngineJni.SocketInfo remoteSocketInfo = engine.new SocketInfo();
			remoteSocketInfo.ipAddr = (codecInfo.getName() != null)? codecInfo.getName().getBytes() : null;
			remoteSocketInfo.rtpPort = codecInfo.getPayloadType();
			remoteSocketInfo.rtcpPort = codecInfo.getClockRate();

			// Ping sockets are set only when both addresses are present. Otherwise nothing beyond
			// the log lines happens, and an engine failure is also only logged.
			if (localSocketInfo.ipAddr != null && remoteSocketInfo.ipAddr != null) {
				int ecode = engine.sessionSetPingSocket(sessionId, 1, localSocketInfo, remoteSocketInfo);
				if (ecode != 0) {
					Logger.error(TAG, "failed to set ping parameters. ecode=[" + engineErrorName(ecode) + "]");
				}
			}
		}

		private void applyRFactorParams(MediaSession.PortRange portRange) {
			Logger.info(TAG, "setRFactorParams");
			Logger.info(TAG, "     mode = [" + portRange.getRtpMin() + "]");
			Logger.info(TAG, "     assumedEchoLevel = [" + portRange.getRtpMax() + "]");
			Logger.info(TAG, "     assumedNetDelay = [" + portRange.getRtcpMin() + "]");
			Logger.info(TAG, "     calcPeriod = [" + portRange.getRtcpMax() + "]");
		}

		protected void deleteSession() {
            int ecode = engine.deleteSession(sessionId);
            Logger.info(TAG , "EsEngineJni.deleteSession => [" + engineErrorName(ecode) + "]");
            Logger.info(TAG , "     sessionId = [" + sessionId + "]");
            if (ecode != 0) {
                Logger.error(TAG, "failed to delete eSound session. ecode=[" + engineErrorName(ecode) + "]");
            }
        }

        /**
         * Returns the last value given to setRtpSendMode, even if the engine rejected it.
         */
        public int getMode() {
            return rtpSendMode;
        }

        public boolean isStarted() {
            return started;
        }

		/**
		 * Sends a DTMF digit out of band.
		 *
		 * @param digit DTMF tone number
		 * @param payloadType payload type of the DTMF packets
		 * @return true - success to send dtmf. false - failure
		 */
        public boolean sendDtmf(int digit, int payloadType) {

			// Maps the caller's digit to the engine code. Values 0 to 9 stay the same, 10 to 13
			// become 12 to 15, 14 becomes 11 and 15 becomes 10, and anything else becomes -1 and
			// is still sent. For example, 10 becomes 12, which dtmfDigitName logs as
			// ES_DTMF_CODE_A.
			digit = toDtmfCode(digit);

			// The profile lookup for this manager's instanceId picks the RFC 2833 call or the
			// plain one. Both get the same digit, duration, volume of -10, payload type and end
			// count of 3.
			boolean rfc2833 = ProfileRegistry.isNcomFmc(instanceId);
			int ecode =
					(rfc2833)?
							engine.sessionSendOutbandDtmfRfc2833(sessionId, digit, dtmfDuration, -10, payloadType, 3) :
							engine.sessionSendOutbandDtmf(sessionId, digit, dtmfDuration, -10, payloadType, 3);
			Logger.info(TAG , "EsEngineJni." + (rfc2833? "sessionSendOutbandDtmfRfc2833" : "sessionSendOutbandDtmf") + " => [" + engineErrorName(ecode) + "]");
			Logger.info(TAG, "     sessionId = [" + sessionId + "]");
			Logger.info(TAG, "     digit = [" + dtmfDigitName(digit) + "]");
			Logger.info(TAG, "     duration = [" + dtmfDuration + "]");
			Logger.info(TAG, "     volume = [-10]");
			Logger.info(TAG, "     payloadType = [" + payloadType + "]");
			Logger.info(TAG, "     endCount = [3]");
			// Any non-zero engine result gives false, so a digit that mapped to -1 shows up here
			// only if the engine rejects it.
			if (ecode != 0) {
				Logger.error(TAG, "failed to send DTMF tone. ecode=[" + engineErrorName(ecode) + "]");
				return false;
			}

			return true;
    	}

		/**
		 * Only affects sendDtmf calls made after this one.
		 */
		public void setDtmfDuration(int duration) {
			this.dtmfDuration = duration;
		}

		public synchronized void setRtpSendMode(int mode) {

            // Stored before the engine call, so getMode reports this value even when the engine
            // call fails.
            rtpSendMode = mode;

			int sndMdl = toRtpMode(mode);
            int ecode = engine.sessionControlRTPSend(sessionId, mode);
			Logger.info(TAG , "EsEngineJni.sessionControlRTPSend => [" + engineErrorName(ecode) + "]");
			Logger.info(TAG, "     sessionId = [" + sessionId + "]");
			Logger.info(TAG, "     rtpSendMode    = [" + rtpModeName(sndMdl) + "]");
            if (ecode != 0) {
				Logger.error(TAG, "failed to update RTP send mode. ecode=[" + engineErrorName(ecode) + "]");
            }
        }

		@SneakyThrows
		public void applySrtp(MediaSession.MediaConfig mediaConfig) {

			final int sendSuite = mediaConfig.getLocalKey().getPayloadType();
			final int recvSuite = mediaConfig.getRemoteKey().getPayloadType();

			// A mismatch is only logged. Each direction is then built from its own suite.
			if (sendSuite != recvSuite) {
				Logger.error(TAG, "unmatched crypto suite. send=[" + CryptoAttribute.SuiteCodec.formatSuite(sendSuite) + "], recv=[" + CryptoAttribute.SuiteCodec.formatSuite(recvSuite) + "]");
			}

            // Send parameters use the local key and receive parameters use the remote key. Suite 1
            // gives cipher 1, auth 3 and tag 4, suite 3 gives cipher 1, auth 3 and tag 10, and
            // suite 0 gives 0 for all three.
            EsEngineJni.SrtpInfo sendSrtpInfo = engine.new SrtpInfo();
            sendSrtpInfo.cipherType = toCipherType(sendSuite);
            // The cipher key length of 30, the auth key length of 20 and secServices of 3 are
            // fixed for every suite, in both directions.
            sendSrtpInfo.cipherKeyLen = 30;
            sendSrtpInfo.authType = toAuthType(sendSuite);
            sendSrtpInfo.authKeyLen = 20;
            sendSrtpInfo.authTagLen = toAuthTagLength(sendSuite);
            sendSrtpInfo.secServices = 3;
            sendSrtpInfo.key = mediaConfig.getLocalKey().getData();

            EsEngineJni.SrtpInfo recvSrtpInfo = engine.new SrtpInfo();
            recvSrtpInfo.cipherType = toCipherType(recvSuite);
            recvSrtpInfo.cipherKeyLen = 30;
            recvSrtpInfo.authType = toAuthType(recvSuite);
            recvSrtpInfo.authKeyLen = 20;
            recvSrtpInfo.authTagLen = toAuthTagLength(recvSuite);
            recvSrtpInfo.secServices = 3;
            recvSrtpInfo.key = mediaConfig.getRemoteKey().getData();

            int ecode = engine.sessionSetSrtpOption(sessionId, sendSrtpInfo, recvSrtpInfo);
			Logger.info(TAG, "EsEngineJni.sessionSetSrtpOption => [" + engineErrorName(ecode) + "]");
			Logger.info(TAG, "     sessionId = [" + sessionId + "]");
			// key material is not written to the log
			Logger.info(TAG, "     sendInfo.key = [***]");
			Logger.info(TAG, "     recvInfo.key = [***]");
			if (ecode != 0) {
                String message = "failed to set SRTP option. ecode=[" + engineErrorName(ecode) + "]";
                Logger.error(TAG, message);
                throw new IOException(message);
            }
        }

        @SneakyThrows
        public synchronized void startSession(MediaSession.MediaConfig mediaConfig) {
			// Times one start attempt. It is stopped on success and before the codec and engine
			// failure throws.
			Trace traceSessionStart = TraceProvider.startTrace("sessionStartTrace");
            // SRTP is set before sessionStart, so the keys are in place before media begins. An
            // SRTP failure throws before any socket or codec is built.
            if (mediaConfig.isSecure()){
                applySrtp(mediaConfig);
            }

            EsEngineJni.SocketInfo socketInfo = engine.new SocketInfo();
            // The local address is sent as its text form in bytes, and the RTP port is taken from
            // getMinFrames as it stands.
            socketInfo.ipAddr = mediaConfig.getLocalAddress().getHostAddress().getBytes();
            socketInfo.rtpPort = mediaConfig.getMinFrames();
			// toRtpMode passes 1, 2 and 3 through and turns anything else into -1. For example,
			// the default rtpSendMode of 1 stays 1.
			int isSamplingRate = toRtpMode(rtpSendMode);
			// With RTCP on, the RTCP port is the RTP port plus one. For example, 40000 gives
			// 40001.
			if(rtcpEnabled) {
				socketInfo.rtcpPort = mediaConfig.getMinFrames() + 1;
			} else {
				socketInfo.rtcpPort = 0;
			}

			EsEngineJni.CodecInfo codec = engine.new CodecInfo();
            codec.option = null;
            int matType;

            // getMode selects the engine codec id. The two SILK modes and AMR take their payload
            // type from getRxPort, and the other codecs use fixed payload types that match the
            // well-known static RTP types.
            switch (mediaConfig.getMode()) {
                case 8:
                    MediaSession.JitterConfig jitterSilk_wb = mediaConfig.getJitterConfig();
					if (Logger.isDebugEnabled()) {
						Logger.debug(
								TAG,
								"SILK wideband,maxAverageBitRate=[" + jitterSilk_wb.getMinDelay() + "],useInbandFec=[" + jitterSilk_wb.isAdaptive() + "],useDtx=[" + jitterSilk_wb.isEnabled() + "],packetLossRate=[" + jitterSilk_wb.getMaxDelay() + "],complexity=[" + jitterSilk_wb.getTargetDelay() + "]");
					}
                    // matType stays -1 except for AMR, where it feeds the option fields and the
                    // bitrate log.
                    matType = -1;
                    codec.id = 10;
                    codec.payloadType = mediaConfig.getRxPort();
					EsEngineJni.SilkWbOption silkWbOption = engine.new SilkWbOption();
					// SILK options come from the JitterConfig getters as they stand: getMinDelay
					// is the bit rate, getMaxDelay the loss percentage, isEnabled turns on DTX and
					// isAdaptive turns on in-band FEC, each as 1 or 0. getTargetDelay is only
					// logged.
					silkWbOption.bitRate = jitterSilk_wb.getMinDelay();
					silkWbOption.packetlossperc = jitterSilk_wb.getMaxDelay();
					int useDtx_wb = (jitterSilk_wb.isEnabled())? 1 : 0;
					silkWbOption.usedtx = useDtx_wb;
					int useinbandFEC_wb = (jitterSilk_wb.isAdaptive()) ? 1 : 0;
					silkWbOption.useinbandFEC = useinbandFEC_wb;
					codec.option = silkWbOption;
                    break;
                case 6:
                    MediaSession.JitterConfig jitterSilk_nb = mediaConfig.getJitterConfig();
					if (Logger.isDebugEnabled()) {
						Logger.debug(
								TAG,
								"SILK narrowband,maxAverageBitRate=[" + jitterSilk_nb.getMinDelay() + "],useInbandFec=[" + jitterSilk_nb.isAdaptive() + "],useDtx=[" + jitterSilk_nb.isEnabled() + "],packetLossRate=[" + jitterSilk_nb.getMaxDelay() + "],complexity=[" + jitterSilk_nb.getTargetDelay() + "]");
					}
                    matType = -1;
                    codec.id = 9;
                    codec.payloadType = mediaConfig.getRxPort();
					EsEngineJni.SilkNbOption silkNbOption = engine.new SilkNbOption();
					silkNbOption.bitRate = jitterSilk_nb.getMinDelay();
					silkNbOption.packetlossperc = jitterSilk_nb.getMaxDelay();
					int useDtx_nb = (jitterSilk_nb.isEnabled())? 1 : 0;
					silkNbOption.usedtx = useDtx_nb;
					int useinbandFEC_nb = (jitterSilk_nb.isAdaptive()) ? 1 : 0;
					silkNbOption.useinbandFEC = useinbandFEC_nb;
					codec.option = silkNbOption;
                    break;
                case 0:
                    codec.id = 5;
                    codec.payloadType = mediaConfig.getRxPort();
                    // getTxPort selects the AMR mode. Values 0 to 6 pass through and anything else
                    // becomes 7. For example, 9 becomes 7, which bitrateName logs as
                    // ES_BITRATE_12_2.
                    matType = toAmrBitrateMode(mediaConfig.getTxPort());
					EsEngineJni.AmrNbOption amrNbOption = engine.new AmrNbOption();
					// DTX is off, the encoder bitrate and the CMR use the same mode, and the
					// remaining AMR options are fixed.
					amrNbOption.dtxMode = 0;
					amrNbOption.encBitrate = matType;
					amrNbOption.cmr = matType;
					amrNbOption.format = 0;
					amrNbOption.mode = 1;
					amrNbOption.channel = 0;
					amrNbOption.interleaving = 0;
					amrNbOption.crc = 0;
					amrNbOption.robustSorting = 0;
					codec.option = amrNbOption;
                    break;
                case 2:
                    matType = -1;
                    // Each of the four modes in this group sets only an id and a static payload
                    // type and leaves codec.option null.
                    codec.id = 1;
                    codec.payloadType = 0;
                    break;
                case 1:
                    matType = -1;
                    codec.id = 2;
                    codec.payloadType = 8;
                    break;
                case 3:
                    matType = -1;
                    codec.id = 4;
                    codec.payloadType = 9;
                    break;
                case 4:
                    matType = -1;
                    codec.id = 3;
                    codec.payloadType = 18;
                    break;
                case 5:
					matType = -1;
					codec.id = 6;
					codec.payloadType = 3;
					EsEngineJni.GsmFrOption gsmFrOption = engine.new GsmFrOption();
					gsmFrOption.payloadFormat = 0;
					// A positive getTxPort turns on test mode and becomes the delay length. Zero
					// or less leaves test mode off and delayLength at its default.
					if (mediaConfig.getTxPort() > 0) {
						gsmFrOption.testMode = 1;
						gsmFrOption.delayLength = mediaConfig.getTxPort();
					} else {
						gsmFrOption.testMode = 0;
					}
					codec.option = gsmFrOption;
					break;
                // Any other mode throws after the trace stops. The session is left not started,
                // and its engine session still exists.
                default:
                    String message = "Illegal codec type. codec=[" + mediaConfig.getMode() + "]";
                    Logger.warn(TAG, message);
                    IOException e = new IOException(message);
					traceSessionStart.stop();
					throw e;
            }

            // Jitter settings come from getPollIntervalMs for the buffer size, getMaxDelay for the
            // delay-recovery start and getMinDelay for the stop.
            EsEngineJni.JitterInfo jitterInfo = engine.new JitterInfo();
            jitterInfo.bufferSize = mediaConfig.getPollIntervalMs();
            jitterInfo.delayRecoveryStart = mediaConfig.getMaxDelay();
            jitterInfo.delayRecoveryStop = mediaConfig.getMinDelay();

            // receive mode is always ES_RTP_MODE_NORMAL
            int ecode = engine.sessionStart(sessionId, socketInfo, isSamplingRate, 1, codec, mediaConfig.getPtimeMs(), jitterInfo);
            // The log labels this socket remote, but it is the local socket built above.
            Logger.info(TAG, "EsEngineJni.sessionStart => [" + engineErrorName(ecode) + "]");
			Logger.info(TAG , "     sessionId = [" + sessionId + "]");
			byte[] ipAddr = socketInfo.ipAddr;
			Logger.info(TAG , "     remoteSocketInfo.ipAddr   = [" + new String(ipAddr) + "]");
			Logger.info(TAG , "     remoteSocketInfo.rtpPort  = [" + socketInfo.rtpPort + "]");
			Logger.info(TAG , "     remoteSocketInfo.rtcpPort = [" + socketInfo.rtcpPort + "]");
			Logger.info(TAG , "     rtpSendMode    = [" + rtpModeName(isSamplingRate) + "]");
			Logger.info(TAG , "     rtpReceiveMode = [" + rtpModeName(1) + "]");
			Logger.info(TAG , "     codecInfo.id = [" + codecName(codec.id) + "]");
			Logger.info(TAG , "     codecInfo.payloadType = [" + codec.payloadType + "]");
            // Only GSM and AMR have their option fields logged. SILK and the codecs without
            // options fall to the default and log the option object itself.
            switch (codec.id) {
                case 6:
					Logger.info(TAG , "     codecInfo.gsmOption.payloadFormat = [" + ((EsEngineJni.GsmFrOption) codec.option).payloadFormat + "]");
					Logger.info(TAG , "     codecInfo.gsmOption.testMode      = [" + ((EsEngineJni.GsmFrOption) codec.option).testMode + "]");
					Logger.info(TAG , "     codecInfo.gsmOption.delayLength   = [" + ((EsEngineJni.GsmFrOption) codec.option).delayLength + "]");
					break;
				case 5:
					Logger.info(TAG , "     codecInfo.option.encBitrate = [" + bitrateName(matType) + "]");
					Logger.info(TAG , "     codecInfo.option.cmr = [" + bitrateName(matType) + "]");
					break;
				default:
					Logger.info(TAG , "     codecInfo.option = [" + codec.option + "]");
            }
			Logger.info(TAG , "     payloadSize = [" + mediaConfig.getPtimeMs() + "]");
			Logger.info(TAG, "     jitterInfo.bufferSize         = [" + jitterInfo.bufferSize + "]");
			Logger.info(TAG, "     jitterInfo.delayRecoveryStart = [" + jitterInfo.delayRecoveryStart + "]");
			Logger.info(TAG, "     jitterInfo.delayRecoveryStop  = [" + jitterInfo.delayRecoveryStop + "]");

			if (ecode != 0) {

                String message = "failed to start eSound session. ecode=[" + engineErrorName(ecode) + "]";
                Logger.error(TAG, message);
                // For -11, which engineErrorName calls ES_SYSTEM_ERROR, a long toast is also
                // posted to the Handler's thread, using the Context from initialize. The
                // IOException is thrown whether or not a Handler is set.
                if (ecode == -11 && EsoundManager.this.handler != null) {
                    EsoundManager.this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            String msg = context.getString(ResourceIds.StringIds.getSystemErrorMessage());
                            Logger.error(TAG, "failed to start session with ES_SYSTEM_ERROR. msg=[" + msg + "]");
                            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                        }
                    });
                }
				IOException e = new IOException(message);
				traceSessionStart.stop();
				throw e;
            }

            started = true;

			// The call trace lives on the manager, not on the Session, so a second started session
			// does not create another one.
			startCallTrace();
			traceSessionStart.stop();
        }

        public synchronized void stopSession() {
            // The report is filled by the engine and stored on the manager before the result is
            // checked, so getSessionReport returns it even when the stop failed.
            EsEngineJni.SessionReport report = engine.new SessionReport();
            int ecode = engine.sessionStop(sessionId, report);
			EsoundManager.this.setSessionReport(report);
			Logger.info(TAG, "EsEngineJni.sessionStop => [" + engineErrorName(ecode) + "]");
			Logger.info(TAG, "     sessionId = [" + sessionId + "]");
			Logger.info(TAG, "     report.delayRecoveryCnt = [" + report.jitter.delayRecoveryCnt + "]");
			Logger.info(TAG, "     report.maxBufferedCnt   = [" + report.jitter.maxBufferedCnt + "]");
			Logger.info(TAG, "     report.overflowCnt      = [" + report.jitter.overflowCnt + "]");
			Logger.info(TAG, "     report.underflowCnt     = [" + report.jitter.underflowCnt + "]");
            if (ecode != 0) {
				Logger.error(TAG, "failed to stop eSound session. ecode=[" + engineErrorName(ecode) + "]");
            }

            started = false;

            // Ends the manager-wide call trace even if another Session is still started.
            stopCallTrace();
        }

    }

    private static final String TAG = "ESoundMgr";

    static {
        // Runs once at class load, before any manager exists. setLogLevel can change the level
        // later.
        EsEngineJni.setLogLevel(0);
    }

    // One native engine handle per manager. Sessions, the event checker and every option object
    // are built on it through inner-class references.
    private final EsEngineJni engine;

    // Only used to pick the DTMF sending variant in sendDtmf.
    private final int instanceId;

    // Null before the first successful activate and after inactivate. The two listener-registering
    // methods need it to be non-null.
    private EventChecker eventChecker;

    private Context context;

    // Set by initialize. It must be non-null before activate, which posts the event checker on it.
    private Handler handler;

    // Holds the report from the most recent stopSession of any Session, and is null until the
    // first one.
    private EsEngineJni.SessionReport sessionReport;

	// engine route: 1 earpiece, 2 speaker, 3 bluetooth
	private int routing = 1;

	// Keeps only the latest adapter. Adapters registered earlier stay in the checker's slots and
	// keep receiving route events.
	private RouteChangeAdapter routeListener;

    /**
     * eSound Trace Log
     */
    private Trace trace;

    // Only builds the Java-side engine object. Nothing touches the native engine until initialize
    // is called.
    public EsoundManager(int instanceId) {
        this.instanceId = instanceId;
        this.engine = new EsEngineJni();
    }

    // Values 0, 1 and 2 pass through, and any other value becomes -1.
    private static final int toAgcMode(int agcMode) {
        switch (agcMode) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
            default:
                return -1;
        }
    }

    // Values 0 to 6 pass through, and every other value, negative ones included, becomes 7.
    private static final int toAmrBitrateMode(int matType) {
        switch (matType) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            case 4:
                return 4;
            case 5:
                return 5;
            case 6:
                return 6;
            default:
                return 7;
        }
    }

    // Returns its input unchanged, 0 included.
    private static final int normalizeChannel(int in) {
        if (in != 0) {
            return in;
        }
        return 0;
    }

    // The 10 to 15 range is reordered, as traced in sendDtmf. For example, 14 becomes 11, which
    // dtmfDigitName names ES_DTMF_CODE_SHARP, and 15 becomes 10, named ES_DTMF_CODE_ASTERISK.
    private static final int toDtmfCode(int matType) {
        switch (matType) {
            case 0:
                return  0;
            case 1:
                return  1;
            case 2:
                return  2;
            case 3:
                return  3;
            case 4:
                return  4;
            case 5:
                return  5;
            case 6:
                return  6;
            case 7:
                return  7;
            case 8:
                return  8;
            case 9:
                return  9;
            case 10:
                return  12;
            case 11:
                return  13;
            case 12:
                return  14;
            case 13:
                return  15;
            case 15:
                return  10;
            case 14:
                return  11;
            default:
                return -1;
        }
    }

    // Values 0 to 8 pass through, and anything else becomes -1, which noiseReductionName logs as
    // ES_NOISE_REDUCT_ON.
    private static final int toNoiseReductionMode(int mode) {

        switch (mode) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            case 4:
                return 4;
            case 5:
                return 5;
            case 6:
                return 6;
            case 7:
                return 7;
            case 8:
                return 8;
            default:
                return -1;
        }
    }

	// Every input comes back unchanged: 0 to 7 through their cases and all other values through
	// the default.
	public static final int toIpPrecedence(int m) {
		switch (m) {
			case 0:
				return 0;
			case 1:
				return 1;
			case 2:
				return 2;
			case 3:
				return 3;
			case 4:
				return 4;
			case 5:
				return 5;
			case 6:
				return 6;
			case 7:
				return 7;
			default:
				return m;
		}
	}

    // Returns its input unchanged, 0 included.
    private static final int normalizeSampleRate(int in) {
        if (in != 0) {
            return in;
        }
        return 0;
    }

    // Values 1, 2 and 3 pass through, and anything else becomes -1, which rtpModeName logs with
    // the raw number.
    private static final int toRtpMode(int matType) {
        switch (matType) {
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            default:
                return -1;
        }
    }

    private void setSessionReport(EsEngineJni.SessionReport report) {
        this.sessionReport = report;
    }

    // Static, so it changes engine logging for every manager, and it can be called before any
    // instance exists.
    public static void setLogLevel(int level) {
        EsEngineJni.setLogLevel(level);
        Logger.info(TAG, "EsEngineJni.setLogLevel(" + level + ")");
    }

	// Creates and starts the trace only when none is running, so repeated session starts share one
	// trace until stopCallTrace clears it.
	private void startCallTrace() {
		if (this.trace == null) {
			this.trace = TraceProvider.getInstance().createTrace("callSession_trace");
			this.trace.start();
			Logger.info(TAG, "startTraceOfCallSession");
		}
	}

	// Clearing the field lets the next startCallTrace begin a fresh trace.
	private void stopCallTrace() {
		if (this.trace != null){
			this.trace.stop();
			this.trace = null;
			Logger.info(TAG, "stopTraceOfCallSession");
		}
	}

	// Keyed by the AMR mode numbers that toAmrBitrateMode produces, so 0 is the lowest rate and 7
	// the highest.
	private static final String bitrateName(int matType) {
		switch (matType) {
			case 6:
				return "ES_BITRATE_10_2";
			case 7:
				return "ES_BITRATE_12_2";
			case 0:
				return "ES_BITRATE_4_75";
			case 2:
				return "ES_BITRATE_5_90";
			case 1:
				return "ES_BITRATE_5_15";
			case 3:
				return "ES_BITRATE_6_70";
			case 4:
				return "ES_BITRATE_7_40";
			case 5:
				return "ES_BITRATE_7_95";
			default:
				return "ES_BITRATE_<UNKNOWN>";
		}
	}

	// This and the other name helpers below only build log text. An unknown value gives a string
	// that carries the raw number.
	private static final String audioModeName(int matType) {
		switch (matType) {
			case 0:
				return "DEFAULT";
			case 1:
				return "NORMAL";
			case 3:
				return "IN_COMMUNICATION";
			case 2:
				return "RINGTONE";
			default:
				return "UNKNOWN<" + matType + ">";
		}
	}

	private static final String bluetoothModeName(int matType) {
		switch (matType) {
			case 0:
				return "DEFAULT";
			case 1:
				return "AT_API_CALL";
			case 2:
				return "AT_USE";
			default:
				return "UNKNOWN<" + matType + ">";
		}
	}

	private static final String callMonitorModeName(int matType) {
		switch (matType) {
			case 0:
				return "ES_CALL_MONITOR_OFF";
			case 1:
				return "ES_CALL_MONITOR_ALARM";
			case 2:
				return "ES_CALL_MONITOR_EVENT";
			case 3:
				return "ES_CALL_MONITOR_ALARM_EVENT";
			default:
				return "ES_CALL_MONITOR_<UNKNOWN(" + matType + ")>";
		}
	}

	private static final String channelName(int matType) {
		switch (matType) {
			case 0:
				return "ES_CH_DEFAULT";
			case 1:
				return "ES_CH_1";
			case 2:
				return "ES_CH_2";
			default:
				return "ES_CH_<UNKNOWN(" + matType + ")>";
		}
	}

	private static final String codecName(int matType) {
		switch (matType) {
			case 1:
				return "ES_CODEC_G711U";
			case 2:
				return "ES_CODEC_G711A";
			case 4:
				return "ES_CODEC_G722";
			case 3:
				return "ES_CODEC_G729";
			case 5:
				return "ES_CODEC_AMRNB";
			case 6:
				return "ES_CODEC_GSMFR";
			default:
				return "ES_CODEC_<UNKNOWN(" + matType + ")>";
		}
	}

	private static final String dtmfDigitName(int digit) {
		switch (digit) {
			case 10: 
				return "ES_DTMF_CODE_ASTERISK";
			case 15: 
				return "ES_DTMF_CODE_D";
			case 14: 
				return "ES_DTMF_CODE_C";
			case 13: 
				return "ES_DTMF_CODE_B";
			case 12: 
				return "ES_DTMF_CODE_A";
			case 11: 
				return "ES_DTMF_CODE_SHARP";
			case 9: 
				return "ES_DTMF_CODE_9";
			case 8: 
				return "ES_DTMF_CODE_8";
			case 7: 
				return "ES_DTMF_CODE_7";
			case 6: 
				return "ES_DTMF_CODE_6";
			case 5: 
				return "ES_DTMF_CODE_5";
			case 4: 
				return "ES_DTMF_CODE_4";
			case 3: 
				return "ES_DTMF_CODE_3";
			case 2: 
				return "ES_DTMF_CODE_2";
			case 1: 
				return "ES_DTMF_CODE_1";
			case 0: 
				return "ES_DTMF_CODE_0";
			default: 
				return "ES_DTMF_CODE_<UNKNOWN(" + digit + ")>";
		}
	}

	private static final String enhancerModeName(int mode) {
		switch (mode) {
			case 0:
				return "ES_ENHANCE_OFF";
			case 1:
				return "ES_ENHANCE_ON1";
			case 2:
				return "ES_ENHANCE_ON2";
			case 3:
				return "ES_ENHANCE_ON3";
			default:
				return "ES_ENHANCE_<UNKNOWN(" + mode + ")>";
		}
	}

	// The switch has no default, so any unlisted code falls through to the generic name with the
	// number. For example, -9 gives ES_<UNKNOWN_ERROR(-9)>.
	private static final String engineErrorName(int ecode) {
		switch (ecode) {
			case -2009:
				return "ES_ALREADY_ACTIVATED";
			case -2007:
				return "ES_ALREADY_INITIALIZED";
			case -3010:
				return "ES_DTMF_SEND_STS_EXECUTE";
			case -1:
				return "ES_ENGINE_FAULTY";
			case -1004:
				return "ES_ILLEGAL_CODEC_ID";
			case -1005:
				return "ES_ILLEGAL_CODEC_OPTION";
			case -1001:
				return "ES_ILLEGAL_PARAM";
			case -1006:
				return "ES_ILLEGAL_PAYLOAD_SIZE";
			case -1003:
				return "ES_ILLEGAL_SOCKET_INFO";
			case -3001:
				return "ES_INACTIVATING";
			case -2008:
				return "ES_NOT_ACTIVATED";
			case -2006:
				return "ES_NOT_INITIALIZED";
			case 0:
				return "ES_OK";
			case -4004:
				return "ES_PLAYBACK_START_CANCEL";
			case -4001:
				return "ES_PLAYBACK_START_FAILURE";
			case -4002:
				return "ES_PLAYBACK_START_FILE_NOTFOUND";
			case -4003:
				return "ES_PLAYBACK_START_UNSUPPORTED_FORMAT";
			case -3006:
				return "ES_PLAYBACK_STS_CHANGE_REQ";
			case -2012:
				return "ES_PLAYBACK_STS_IDLE";
			case -3005:
				return "ES_PLAYBACK_STS_START_REQ";
			case -3007:
				return "ES_PLAYBACK_STS_STOP_REQ";
			case -201:
				return "ES_PORT_OPEN_FAILED";
			case -2003:
				return "ES_SESSION_MAX_OVER_ALL";
			case -1008:
				return "ES_SESSION_NOT_CREATED";
			case -2011:
				return "ES_SESSION_STS_EXECUTE";
			case -2010:
				return "ES_SESSION_STS_IDLE";
			case -3003:
				return "ES_SESSION_STS_START_REQ";
			case -3004:
				return "ES_SESSION_STS_STOP_REQ";
			case -2005:
				return "ES_SOCKET_MULTI_DEFINE";
			case -6001:
				return "ES_SRTP_FATAL_ERROR";
			case -6000:
				return "ES_SRTP_USER_ERROR";
			case -11:
				return "ES_SYSTEM_ERROR";
			case -1002:
				return "ES_UNMATCHED_SITUATION_PARAM";
		}
		return "ES_<UNKNOWN_ERROR(" + ecode + ")>";
	}

	// Also used by EventChecker to log each polled event. Unlisted codes fall through to the
	// generic name.
	private static final String engineEventName(int eventCode) {
        switch (eventCode) {
            case -268429518:
                return "ES_EVT_CALL_MONITOR_ATTENTION";
            case -268429517:
                return "ES_EVT_CALL_MONITOR_CAUTION";
            case 5937:
                return "ES_EVT_CALL_MONITOR_RECOVERY";
            case -268430543:
                return "ES_EVT_RTCP_RECV_ERROR";
            case 4913:
                return "ES_EVT_RTCP_RECV_RECOVERY";
            case -268430542:
                return "ES_EVT_RTCP_SEND_ERROR";
            case 4914:
                return "ES_EVT_RTCP_SEND_RECOVERY";
            case 6401:
                return "ES_EVT_BLUETOOTH_CONNECTED";
            case 6402:
                return "ES_EVT_BLUETOOTH_DISCONNECTED";
            case 5665:
                return "ES_EVT_DTMF_SEND_DONE";
            case -268429775:
                return "ES_EVT_DTMF_SEND_ERROR";
            case 5666:
                return "ES_EVT_DTMF_SEND_UNFINISHED";
            case -268430287:
                return "ES_EVT_PLAY_ERROR";
            case 5154:
                return "ES_EVT_PLAY_FINISH";
            case 5145:
                return "ES_EVT_PLAY_START_CANCEL";
            case -268430319:
                return "ES_EVT_PLAY_START_FAILURE";
            case -268430318:
                return "ES_EVT_PLAY_START_FILE_NOTFOUND";
            case 5137:
                return "ES_EVT_PLAY_START_OK";
            case -268430317:
                return "ES_EVT_PLAY_START_UNSUPPORTED_FORMAT";
            case 5153:
                return "ES_EVT_PLAY_STOP_DONE";
            case 6147:
                return "ES_EVT_ROUTE_CHANGED_BLUETOOTH";
            case 6145:
                return "ES_EVT_ROUTE_CHANGED_EARPIECE";
            case 6146:
                return "ES_EVT_ROUTE_CHANGED_SPEAKER";
            case -268430799:
                return "ES_EVT_RTP_RECV_ERROR";
            case 4657:
                return "ES_EVT_RTP_RECV_RECOVERY";
            case -268430798:
                return "ES_EVT_RTP_SEND_ERROR";
            case 4658:
                return "ES_EVT_RTP_SEND_RECOVERY";
            case 4377:
                return "ES_EVT_START_CANCEL";
            case -268431087:
                return "ES_EVT_START_FAILURE";
            case 4369:
                return "ES_EVT_START_OK";
            case 4385:
                return "ES_EVT_STOP_DONE";
        }
        return "ES_EVT_<UNKNOWN(" + eventCode + ")>";
	}

	private static final String streamModeName(int mode) {
		switch (mode) {
			case 0:
				return "DEFAULT";
			case 1:
				return "STANDARD";
			case 2:
				return "USE_STREAM";
			default:
				return "UNKNOWN<" + mode + ">";
		}
	}

	private static final String audioModuleName(int mode) {
		switch (mode) {
			case 0:
				return "ENGINE_DEFAULT";
			case 1:
				return "OKI";
			case 2:
				return "BUNDLE";
			case 3:
				return "OS_DEFAULT";
			default:
				return "UNKNOWN<" + mode + ">";
		}
	}

	// Unlike the other helpers, the default here carries no number, so -1 and any other unlisted
	// mode log the same text.
	private static final String noiseReductionName(int mode) {
		switch (mode) {
			case 0:
				return "ES_NOISE_REDUCT_OFF";
			case 1:
				return "ES_NOISE_REDUCT_ON1";
			case 2:
				return "ES_NOISE_REDUCT_ON2";
			case 3:
				return "ES_NOISE_REDUCT_ON3";
			case 4:
				return "ES_NOISE_REDUCT_ON4";
			case 5:
				return "ES_NOISE_REDUCT_ON5";
			case 6:
				return "ES_NOISE_REDUCT_ON6";
			case 7:
				return "ES_NOISE_REDUCT_ON7";
			case 8:
				return "ES_NOISE_REDUCT_ON8";
			default:
				return "ES_NOISE_REDUCT_ON";
		}
	}

	// Public, and paired with the public toIpPrecedence. applyAudioConfig logs through it.
	public static final String ipPrecedenceName(int ipPrecedence) {
		switch (ipPrecedence) {
			case 5:
				return "ES_IP_PRECEDENCE_CRITICAL";
			case 3:
				return "ES_IP_PRECEDENCE_FLASH";
			case 4:
				return "ES_IP_PRECEDENCE_FLASH_OVERRIDE";
			case 2:
				return "ES_IP_PRECEDENCE_IMMEDIATE";
			case 6:
				return "ES_IP_PRECEDENCE_INTERNET";
			case 7:
				return "ES_IP_PRECEDENCE_NETWORK";
			case 1:
				return "ES_IP_PRECEDENCE_PRIORITY";
			case 0:
				return "ES_IP_PRECEDENCE_ROUTINE";
			default:
				return "ES_IP_PRECEDENCE_<UNKNOWN(" + ipPrecedence + ")>";
		}
	}

	private static final String routeName(int route) {
		switch (route) {
			case 3:
				return "ES_ROUTE_BLUETOOTH";
			case 1:
				return "ES_ROUTE_EARPIECE";
			case 2:
				return "ES_ROUTE_SPEAKER";
			default:
				return "ES_ROUTE_<UNKNOWN(" + route + ")>";
		}
	}

	// Used for the send and receive modes in session logs. 1 is the receive mode sessionStart
	// always gets.
	private static final String rtpModeName(int isRtcpMondolog) {
		switch (isRtcpMondolog) {
			case 1:
				return "ES_RTP_MODE_NORMAL";
			case 2:
				return "ES_RTP_MODE_SILENT";
			case 3:
				return "ES_RTP_MODE_STOP";
			default:
				return "ES_RTP_MODE_<UNKNOWN(" + isRtcpMondolog + ")>";
		}
	}

	// Runs once from activate, after polling is scheduled. Each engine call's result is logged,
	// and a failure never stops the calls after it. The RtpConfig getters are used as they stand,
	// for example getGain as the device audio mode and getMinBuffer as the Bluetooth audio mode.
	private void applyAudioConfig(MediaSession.RtpConfig config) {
		int ecode;
        int modeDevice = config.getGain();
        int modeBluetooth = config.getMinBuffer();
        int modeRingtone = config.getMaxBuffer();
        ecode = engine.setAudioMode(modeDevice, modeBluetooth, modeRingtone);
		Logger.info(TAG, "EsEngineJni.setAudioMode => [" + engineErrorName(ecode) + "]");
		Logger.info(TAG, "     modeDevice    = [" + audioModeName(modeDevice) + "]");
		Logger.info(TAG, "     modeBluetooth = [" + audioModeName(modeBluetooth) + "]");
		Logger.info(TAG, "     modeRingtone  = [" + audioModeName(modeRingtone) + "]");
		if (ecode != 0) {
			Logger.error(TAG, "failed to call setAudioMode. [" + engineErrorName(ecode) + "]");
        }
        int echoModule = config.getInputLevel();
        ecode = engine.setEchoReductModule(echoModule);
		Logger.info(TAG, "EsEngineJni.setEchoReductModule => [" + engineErrorName(ecode) + "]");
		Logger.info(TAG, "     module = [" + audioModuleName(echoModule) + "]");
		if (ecode != 0) {
			Logger.error(TAG, "failed to call setEchoReductModule. [" + engineErrorName(ecode) + "]");
        }
        int noiseModule = config.getLimit();
        ecode = engine.setNoiseReductModule(noiseModule);
		Logger.info(TAG, "EsEngineJni.setNoiseReductModule => [" + engineErrorName(ecode) + "]");
		Logger.info(TAG, "     module = [" + audioModuleName(noiseModule) + "]");
		if (ecode != 0) {
			Logger.error(TAG, "failed to call setNoiseReductModule. [" + engineErrorName(ecode) + "]");
        }
        int agcModule = config.getSeqNumber();
        ecode = engine.setAgcModule(agcModule);
		Logger.info(TAG, "EsEngineJni.setAgcModule => [" + engineErrorName(ecode) + "]");
		Logger.info(TAG, "     module = [" + audioModuleName(agcModule) + "]");
		if (ecode != 0) {
			Logger.error(TAG, "failed to call setAgcModule. [" + engineErrorName(ecode) + "]");
        }
        int bluetoothMode = config.getQuality();
        ecode = this.engine.setBluetoothConnection(bluetoothMode);
		Logger.info(TAG, "EsEngineJni.setBluetoothConnection => [" + engineErrorName(ecode) + "]");
		Logger.info(TAG, "     mode = [" + bluetoothModeName(bluetoothMode) + "]");
		if (ecode != 0) {
			Logger.error(TAG, "failed to call setBluetoothConnection. [" + engineErrorName(ecode) + "]");
        }
        int playbackMode = config.getTimestamp();
        ecode = this.engine.setLocalPlaybackProcessing(playbackMode);
		Logger.info(TAG, "EsEngineJni.setLocalPlaybackProcessing => [" + engineErrorName(ecode) + "]");
		Logger.info(TAG, "     mode = [" + streamModeName(playbackMode) + "]");
		if (ecode != 0) {
			Logger.error(TAG, "failed to call setLocalPlaybackProcessing. [" + engineErrorName(ecode) + "]");
        }
		// Both gains use fixed mode 2 with an adaptation time of 0. The microphone gain comes from
		// getFrameSize and the speaker gain from getBitrate.
		ecode = this.engine.controlMicGain(
				2, // ES_GAIN_MODE_FIX
				config.getFrameSize(),
				0);
		Logger.info(TAG, "EsEngineJni.controlMicGain => [" + engineErrorName(ecode) + "]");
		Logger.info(TAG, "     controlMode = [ES_GAIN_MODE_FIX]");
		Logger.info(TAG, "     gain = [" + config.getFrameSize() + "]");
		Logger.info(TAG, "     adpTime = [0]");
		if (ecode != 0) {
			Logger.error(TAG, "failed to call controlMicGain. [" + engineErrorName(ecode) + "]");
		}
		ecode = this.engine.controlSpkGain(2, config.getBitrate(), 0);
		Logger.info(TAG, "EsEngineJni.controlSpkGain => [" + engineErrorName(ecode) + "]");
		Logger.info(TAG, "     controlMode = [ES_GAIN_MODE_FIX]");
		Logger.info(TAG, "     gain = [" + config.getBitrate() + "]");
		Logger.info(TAG, "     adpTime = [0]");
		if (ecode != 0) {
			Logger.error(TAG, "failed to call controlSpkGain. [" + engineErrorName(ecode) + "]");
		}
		// Each boolean becomes 1 or 0: isDtmf for ear echo reduction, isVad for speaker echo
		// reduction, isCng for forced compression, isEcho for forced delay recovery and isEnabled
		// for the default compression.
		int earEcode = config.isDtmf() ? 1 : 0;
		ecode = this.engine.earEchoReduct(earEcode);
		Logger.info(TAG, "EsEngineJni.earEchoReduct => [" + engineErrorName(ecode) + "]");
		Logger.info(TAG, "     mode = [" + earEcode + "]");
		if (ecode != 0) {
			Logger.error(TAG, "failed to call earEchoReduct. [" + engineErrorName(ecode) + "]");
		}
		int spkEcho = config.isVad() ? 1 : 0;
		ecode = this.engine.spkEchoReduct(spkEcho);
		Logger.info(TAG, "EsEngineJni.spkEchoReduct => [" + engineErrorName(ecode) + "]");
		Logger.info(TAG, "     mode = [" + spkEcho + "]");
		if (ecode != 0) {
			Logger.error(TAG, "failed to call spkEchoReduct. [" + engineErrorName(ecode) + "]");
		}
		// getTxLevel goes through toAgcMode, so 0 to 2 pass and anything else is sent as -1.
		// getPayloadType is used as the AGC target level.
		int isAgcMode = toAgcMode(config.getTxLevel());
		ecode = this.engine.setMicAgc(isAgcMode, config.getPayloadType());
		Logger.info(TAG, "EsEngineJni.setMicAgc => [" + engineErrorName(ecode) + "]");
		Logger.info(TAG, "     useAgc = [" + MediaSession.AgcModeNames.nameOf(config.getTxLevel()) + "]");
		Logger.info(TAG, "     targetLevel = [" + config.getPayloadType() + "]");
		if (ecode != 0) {
			Logger.error(TAG, "failed to call setMicAgc. [" + engineErrorName(ecode) + "]");
		}
		int forceCompEcode = config.isCng() ? 1 : 0;
		ecode = this.engine.setForceCompression(forceCompEcode);
		Logger.info(TAG, "EsEngineJni.setForceCompression => [" + engineErrorName(ecode) + "]");
		Logger.info(TAG, "     mode = [" + forceCompEcode + "]");
		if (ecode != 0) {
			Logger.error(TAG, "failed to call setForceCompression. [" + engineErrorName(ecode) + "]");
		}

		int forceDelayEcode = config.isEcho() ? 1 : 0;
		int ecode2 = this.engine.setForceDelayRecoveryControl(forceDelayEcode);
		Logger.info(TAG, "EsEngineJni.setForceDelayRecoveryControl => [" + engineErrorName(ecode2) + "]");
		Logger.info(TAG, "     mode = [" + forceDelayEcode + "]");

		if (ecode2 != 0) {
			Logger.error(TAG, "failed to call setForceDelayRecoveryControl. [" + engineErrorName(ecode2) + "]");
		}
		int forceDefaultEcode = config.isEnabled() ? 1 : 0;
		ecode = this.engine.setDefaultForceCompression(forceDefaultEcode);
		Logger.info(TAG, "EsEngineJni.setDefaultForceCompression => [" + engineErrorName(ecode) + "]");
		Logger.info(TAG, "     mode = [" + forceDefaultEcode + "]");
		if (ecode != 0) {
			Logger.error(TAG, "failed to call setDefaultForceCompression. [" + engineErrorName(ecode) + "]");
		}
		// toIpPrecedence is pure and is called twice, once for the engine and once for the log,
		// with the same result.
		ecode = this.engine.setIpPrecedence(toIpPrecedence(config.getTxInterval()));
		Logger.info(TAG, "EsEngineJni.setIpPrecedence => [" + engineErrorName(ecode) + "]");
		Logger.info(TAG, "     precedence = [" + ipPrecedenceName(toIpPrecedence(config.getTxInterval())) + "]");
		if (ecode != 0) {
			Logger.error(TAG, "failed to call setIpPrecedence. [" + engineErrorName(ecode) + "]");
        }
        // Both directions take the same sample rate from getSampleRate. The microphone channel
        // comes from getRxLevel and the speaker channel from getChannels, all passed through
        // unchanged.
        EsEngineJni.AudioParamInfo micAudioParam = engine.new AudioParamInfo();
        EsEngineJni.AudioParamInfo spkAudioParam = engine.new AudioParamInfo();
        micAudioParam.sampleRate = normalizeSampleRate(config.getSampleRate());
        spkAudioParam.sampleRate = normalizeSampleRate(config.getSampleRate());
        micAudioParam.ch = normalizeChannel(config.getRxLevel());
        spkAudioParam.ch = normalizeChannel(config.getChannels());
        ecode = engine.setAudioParam(micAudioParam, spkAudioParam);
		Logger.info(TAG, "EsEngineJni.setAudioParam => [" + engineErrorName(ecode) + "]");
		Logger.info(TAG, "     micAudioParam.sampleRate = [" + micAudioParam.sampleRate + "]");
		Logger.info(TAG, "     spkAudioParam.sampleRate = [" + spkAudioParam.sampleRate + "]");
		Logger.info(TAG, "     micAudioParam.ch = [" + channelName(micAudioParam.ch) + "]");
		Logger.info(TAG, "     spkAudioParam.ch = [" + channelName(spkAudioParam.ch) + "]");
		if (ecode != 0) {
			Logger.error(TAG, "failed to call setAudioParam. [" + engineErrorName(ecode) + "]");
        }
        // getOutputLevel goes through toNoiseReductionMode, so an out-of-range level is sent as
        // -1.
        ecode = this.engine.noiseReduct(toNoiseReductionMode(config.getOutputLevel()));
		Logger.info(TAG, "EsEngineJni.noiseReduct => [" + engineErrorName(ecode) + "]");
		Logger.info(TAG, "     noiseReduction = [" + noiseReductionName(toNoiseReductionMode(config.getOutputLevel())) + "]");
		if (ecode != 0) {
			Logger.error(TAG, "failed to call noiseReduction. [" + engineErrorName(ecode) + "]");
        }
    }

    public void sendBackgroundMessage() {
        // Code 2 is logged as ES_MESSAGE_BACKGROUND, and sendForegroundMessage sends 1 as
        // ES_MESSAGE_FOREGROUND. Results are only logged.
        int ecode = engine.message(2);
		Logger.info(TAG, "EsEngineJni.message(ES_MESSAGE_BACKGROUND) => [" + engineErrorName(ecode) + "]");
    }

    public void sendForegroundMessage() {
        int ecode = engine.message(1);
		Logger.info(TAG, "EsEngineJni.message(ES_MESSAGE_FOREGROUND) => [" + engineErrorName(ecode) + "]");
    }

    // Must be called after activate, since it registers with eventChecker. The path goes to the
    // engine as default-charset bytes, with file type 0 and gain 0.
    public void startLocalFilePlaybackWithListener(
            File file, boolean repeat, boolean mixing, PlaybackListener listener) {

		String fileName = file.getAbsolutePath();
		int ecode = engine.startLocalPlayback(
				fileName.getBytes(), 0, 0, repeat ? 1 : 0, mixing ? 1 : 0);
		Logger.info(TAG, "EsEngineJni.startLocalPlayback => [" + engineErrorName(ecode) + "]");
		Logger.info(TAG, "     fileName = [" + fileName + "]");
		Logger.info(TAG, "     fileType = [0]");
		Logger.info(TAG, "     gain = [0]");
		Logger.info(TAG, "     repeat = [" + repeat + "]");
		Logger.info(TAG, "     mixing = [" + mixing + "]");
        // A failed start is only logged, and for a non-repeating playback the listener is still
        // registered and waits for an engine event.
        if (ecode != 0) {
			Logger.error(TAG, "failed to start local playback. ecode=[" + engineErrorName(ecode) + "]");
        }

        // A repeating playback gets no listener, so its listener is never called. Every pending
        // playback adapter receives each playback event, not only the one for this file.
        if (!repeat) {
            eventChecker.addReceiver(new PlaybackEventAdapter(listener), playbackEventCodes);
        }
    }

	// Must be called after activate. A null listener is ignored, and each non-null call takes
	// another checker slot.
	public void setRouteChangeListener(MediaSession.ToneListener listener) {

        if (listener != null) {
            Logger.info(TAG, "add route changed listener");
            routeListener = new RouteChangeAdapter(listener);
            eventChecker.addReceiver(routeListener, routeEventCodes);
		}
	}

	// A static array, set when the class loads, so it is ready before any instance method uses it.
	private static final int[] routeEventCodes = {
            6401, // ES_EVT_BLUETOOTH_CONNECTED
            6402, // ES_EVT_BLUETOOTH_DISCONNECTED
            6147, // ES_EVT_ROUTE_CHANGED_BLUETOOTH
            6145, // ES_EVT_ROUTE_CHANGED_EARPIECE
            6146  // ES_EVT_ROUTE_CHANGED_SPEAKER
    };

	// Any route other than 2 or 3 becomes 1, so 0 is sent as 1. routing is not changed here. It
	// follows the route-changed events that a registered RouteChangeAdapter receives.
	public void setRouteAsync(int route) {

        switch (route) {
            case 2:
                route = 2;
                break;
            case 3:
                route = 3;
                break;
            default:
                route = 1;
                break;
        }

		
		int ecode = this.engine.setRoutingAsync(route);
		Logger.info(TAG, "EsEngineJni.setRoutingAsync => [" + engineErrorName(ecode) + "]");
		Logger.info(TAG, "     route = [" + routeName(route) + "]");
        if (ecode != 0) {
			Logger.error(TAG, "failed to set async routing. ecode=[" + engineErrorName(ecode) + "]");
        }
    }

	// true selects 2 and false selects 1. routing is updated even when the engine call fails.
	public void setRoute(boolean enable) {

        int route = (enable)? 2 : 1;
        int ecode2 = this.engine.setRouting(route);
		Logger.info(TAG, "EsEngineJni.setRouting => [" + engineErrorName(ecode2) + "]");
		Logger.info(TAG, "     route = [" + routeName(route) + "]");
        if (ecode2 != 0) {
			Logger.error(TAG, "failed to set routing. ecode=[" + engineErrorName(ecode2) + "]");
        }
        this.routing = route;
    }

    // The error line logs the raw number, not its name.
    public void shutdownEngine() {
        int ecode = engine.shutdown();
		Logger.info(TAG, "EsEngineJni.shutdown => [" + engineErrorName(ecode) + "]");
        if (ecode != 0) {
			Logger.error(TAG, "failed to shutdown eSound. ecode=[" + ecode + "]");
        }
    }

    public void startBluetooth() {
        int ecode = engine.startBluetooth();
		Logger.info(TAG, "EsEngineJni.startBluetooth => [" + engineErrorName(ecode) + "]");
        if (ecode != 0) {
			Logger.error(TAG, "failed to start bluetooth. ecode=[" + engineErrorName(ecode) + "]");
        }
    }

	// Both RTCP ports are 0, and protocol 1 is logged as ES_PROTO_IPV4. The result is true only
	// when the engine returns 0.
	public boolean startRtpSend(
            InetAddress localAddress,
            int localPort,
            InetAddress remoteAddress,
            int remotePort,
            int ptime,
            int payloadSize) {

		EsEngineJni.SocketInfo localSocketInfo = engine.new SocketInfo();
        localSocketInfo.ipAddr = localAddress.getHostAddress().getBytes();
        localSocketInfo.rtpPort = localPort;
        localSocketInfo.rtcpPort = 0;
        EsEngineJni.SocketInfo remoteSocketInfo = engine.new SocketInfo();
        remoteSocketInfo.ipAddr = remoteAddress.getHostAddress().getBytes();
        remoteSocketInfo.rtpPort = remotePort;
        remoteSocketInfo.rtcpPort = 0;
        int ecode = engine.startRTPSend(
                1, localSocketInfo, remoteSocketInfo, ptime, payloadSize);
		Logger.info(TAG, "EsEngineJni.startRTPSend => [" + engineErrorName(ecode) + "]");
		Logger.info(TAG, "     protocolId = [ES_PROTO_IPV4]");
		Logger.info(TAG, "     localSocketInfo.ipAddr   = [" + new String(localSocketInfo.ipAddr) + "]");
		Logger.info(TAG, "     localSocketInfo.rtpPort  = [" + localSocketInfo.rtpPort + "]");
		Logger.info(TAG, "     remoteSocketInfo.ipAddr   = [" + new String(remoteSocketInfo.ipAddr) + "]");
		Logger.info(TAG, "     remoteSocketInfo.rtpPort  = [" + remoteSocketInfo.rtpPort + "]");
		Logger.info(TAG, "     payloadLength  = [" + ptime + "]");
		Logger.info(TAG, "     payloadSize  = [" + payloadSize + "]");
        if (ecode != 0) {
			Logger.error(TAG, "failed to start sending lead RTP. ecode=[" + engineErrorName(ecode) + "]");
        }
        return ecode == 0;
    }

	// Same engine call and fixed file type and gain as startLocalFilePlaybackWithListener, but no
	// listener is registered even when repeat is false.
	public void startLocalFilePlayback(File file, boolean repeat, boolean mixing) {
		String fileName = file.getAbsolutePath();
		int ecode = engine.startLocalPlayback(
				fileName.getBytes(), 0, 0, repeat ? 1 : 0, mixing ? 1 : 0);
		Logger.info(TAG, "EsEngineJni.startLocalPlayback => [" + engineErrorName(ecode) + "]");
		Logger.info(TAG, "     fileName = [" + fileName + "]");
		Logger.info(TAG, "     fileType = [0]");
		Logger.info(TAG, "     gain = [0]");
		Logger.info(TAG, "     repeat = [" + repeat + "]");
		Logger.info(TAG, "     mixing = [" + mixing + "]");
        if (ecode != 0) {
			Logger.error(TAG, "failed to start local playback. ecode=[" + engineErrorName(ecode) + "]");
        }
    }

    public void startVibrator() {
        int ecode = engine.startVibrator();
		Logger.info(TAG, "EsEngineJni.startVibrator => [" + engineErrorName(ecode) + "]");
        if (ecode != 0) {
			Logger.error(TAG, "failed to start local vibrator. ecode=[" + engineErrorName(ecode) + "]");
        }
    }

	public boolean playVibratorUri(Uri uri, boolean repeat, boolean vibration) {
        int ecode =
				engine.startVibratorPlayback(
						uri,
						0,
						0,
						repeat ? 1 : 0,
						vibration ? 1 : 0);
		Logger.info(TAG, "EsEngineJni.startVibratorPlayback => [" + engineErrorName(ecode) + "]");
		Logger.info(TAG, "     uri = [" + uri + "]");
		Logger.info(TAG, "     fileType = [0]");
		Logger.info(TAG, "     gain = [0]");
		Logger.info(TAG, "     repeat = [" + repeat + "]");
		Logger.info(TAG, "     vibration = [" + vibration + "]");
        boolean ret = true;
        // Only the four playback-start codes, which engineErrorName names
        // ES_PLAYBACK_START_FAILURE, FILE_NOTFOUND, UNSUPPORTED_FORMAT and CANCEL, make this
        // return false.
        switch (ecode) {
            case 0:
                break;
            case -4002:
            case -4003:
            case -4001:
            case -4004:
				Logger.error(TAG, "failed to start local vibrator playback. ecode=[" + engineErrorName(ecode) + "]");
                ret = false;
                break;
            default:
				// other errors are logged but still reported as success
				Logger.error(TAG, "failed to start local vibrator playback. ecode=[" + engineErrorName(ecode) + "]");
                break;
        }
        return ret;
    }

    public void stopBluetoothRoute() {
        int ecode = engine.stopBluetooth();
		Logger.info(TAG, "EsEngineJni.stopBluetooth => [" + engineErrorName(ecode) + "]");
        if (ecode != 0) {
			Logger.error(TAG, "failed to stop bluetooth. ecode=[" + engineErrorName(ecode) + "]");
        }
    }

	public void stopRtpSend() {
        int ecode = engine.stopRTPSend();
		Logger.info(TAG, "EsEngineJni.stopRTPSend => [" + engineErrorName(ecode) + "]");
        if (ecode != 0) {
			Logger.error(TAG, "failed to stop sending lead RTP. ecode=[" + engineErrorName(ecode) + "]");
		}
    }

    public void stopLocalPlayback() {
        int ecode = engine.stopLocalPlayback();
		Logger.info(TAG, "EsEngineJni.stopLocalPlayback => [" + engineErrorName(ecode) + "]");
        if (ecode != 0) {
			Logger.error(TAG, "failed to stop local playback. ecode=[" + engineErrorName(ecode) + "]");
        }
    }

	public void stopFilePlayback() {
		int ecode = engine.stopLocalPlayback();
		Logger.info(TAG, "EsEngineJni.stopLocalPlayback => [" + engineErrorName(ecode) + "]");
		if (ecode != 0) {
			Logger.error(TAG, "failed to stop local playback. ecode=[" + engineErrorName(ecode) + "]");
		}
	}

    public void stopVibrator() {
        int ecode = engine.stopVibrator();
		Logger.info(TAG, "EsEngineJni.stopVibrator => [" + engineErrorName(ecode) + "]");
        if (ecode != 0) {
			Logger.error(TAG, "failed to stop local vibrator. ecode=[" + engineErrorName(ecode) + "]");
        }
    }

    public void stopVibratorPlayback() {
        int ecode = engine.stopVibratorPlayback();
		Logger.info(TAG, "EsEngineJni.stopVibratorPlayback => [" + engineErrorName(ecode) + "]");
        if (ecode != 0) {
			Logger.error(TAG, "failed to stop local vibrator playback. ecode=[" + engineErrorName(ecode) + "]");
        }
    }

    @SneakyThrows
    public void activate(MediaSession.RtpConfig config) {
		int ecode = engine.activateEngine(
				2, // ES_EVENT_POLLING
				3, // ES_SAMPLE_RATE_16K
				3, // ES_SAMPLE_RATE_16K
				config.isRtcp());
		Logger.info(TAG, "EsEngineJni.activateEngine => [" + engineErrorName(ecode) + "]");
		Logger.info(TAG, "     eventMode = [ES_EVENT_POLLING]");
		Logger.info(TAG, "     micSamplingRate = [ES_SAMPLE_RATE_16K]");
		Logger.info(TAG, "     spkSamplingRate = [ES_SAMPLE_RATE_16K]");
        Logger.info(TAG, "     useBluetooth = [" + config.isRtcp() + "]");
        if (ecode != 0) {
            String message = "failed to activate eSound. [" + EsoundManager.engineErrorName(ecode) + "]";
            Logger.error(TAG, message);
            // For -2009, named ES_ALREADY_ACTIVATED, it returns without throwing, and also without
            // starting a new checker or applying the audio config. Any other failure throws an
            // IOException.
            if (ecode != -2009) {
                throw new IOException(message);
            } else {
                Logger.error(TAG, "don't throw.");
                return;
            }
        }

        Logger.info(TAG, "start EventChecker");
        // A fresh checker with five empty slots. Its first poll runs 200 ms later on the Handler's
        // thread, and listeners added before this point are not carried over.
        eventChecker = new EventChecker();
        handler.postDelayed(eventChecker, 200);
        applyAudioConfig(config);
    }

    @SneakyThrows
    public Session createSession(
            InetAddress localAddress,
            int localRtpPort,
            boolean useRtcp,
            MediaSession.MediaStats networkConfig,
            int enhancer,
            MediaSession.PortRange portRange,
            int dtmfDuration,
            MediaSession.CodecInfo codecInfo) {

        int sessionId;

        EsEngineJni.SocketInfo localSocketInfo = engine.new SocketInfo();
        // Binds to the wildcard address. The RTCP port is the RTP port plus one when useRtcp is
        // set, for example 5004 gives 5005, and 0 otherwise.
        localSocketInfo.ipAddr = "0.0.0.0".getBytes();
        localSocketInfo.rtpPort = localRtpPort;
        localSocketInfo.rtcpPort = useRtcp ? (localRtpPort + 1) : 0;

        sessionId = engine.createSession(1, localSocketInfo);
		// A positive result is the session id. Zero or less is a failure, logged by name and
		// thrown below.
		Logger.info(TAG, "EsEngineJni.createSession => [" + ((sessionId > 0)? sessionId : engineErrorName(sessionId)) + "]");
		Logger.info(TAG, "     protocolId = [ES_PROTO_IPV4]");
		Logger.info(TAG, "     localSocketInfo.ipAddr   = [" + new String(localSocketInfo.ipAddr) + "]");
		Logger.info(TAG, "     localSocketInfo.rtpPort  = [" + localSocketInfo.rtpPort + "]");
		Logger.info(TAG, "     localSocketInfo.rtcpPort = [" + localSocketInfo.rtcpPort + "]");
        if (sessionId <= 0) {
            throw new IOException("failed to create eSound session");
        }

		final Session session = new Session(sessionId, useRtcp);

        if (networkConfig != null) {
            session.applyCallMonitor(networkConfig);
        }
		if (portRange != null) {
			session.applyRFactorParams(portRange);
		}
		session.setEnhancer(enhancer);
		session.setDtmfDuration(dtmfDuration);
        session.applyPingParams(codecInfo);

        return session;
    }

    // Null until some Session's stopSession has run, and then the report from the latest one.
    public EsEngineJni.SessionReport getSessionReport() {
        return sessionReport;
    }

	public int getRouting() {
        Logger.info(TAG, "getRouting: route=[" + routing + "]");
        // Returns 2 or 3 when routing holds them, and 1 for every other value.
        switch (routing) {
            case 3:
                return 3;
            case 2:
                return 2;
            case 1:
            default:
                return 1;
        }
    }

    public void inactivate() {
        // Polling stops before the engine is inactivated, so no getEvent runs afterwards. All
        // registered receivers are dropped with the checker, and listeners must be registered
        // again after the next activate.
        if (eventChecker != null) {
            Logger.info(TAG, "stop EventChecker");
            handler.removeCallbacks(eventChecker);
            eventChecker = null;
        }
        int ecode = engine.inactivateEngine();
		Logger.info(TAG, "EsEngineJni.inactivateEngine => [" + engineErrorName(ecode) + "]");
		if (ecode != 0) {
			Logger.error(TAG, "failed to inactivate eSound. [" + engineErrorName(ecode) + "]");
        }
    }

    @SneakyThrows
    public void initialize(Context context, Handler handler) {
        // The Context and Handler are stored before the engine call, so they stay set even when
        // initialization fails.
        this.context = context;
        this.handler = handler;
        EsEngineJni.ConfigPathInfo configPathInfo = engine.new ConfigPathInfo();
        int ecode = engine.initialize(configPathInfo, context);
		Logger.info(TAG, "EsEngineJni.initialize => [" + engineErrorName(ecode) + "]");
        if (ecode != 0) {
            String message = "failed to initialize eSound. [" + EsoundManager.engineErrorName(ecode) + "]";
            Logger.error(TAG, message);
            // -2007, named ES_ALREADY_INITIALIZED, only adds a log line. It still throws, like any
            // non-zero result.
            if (ecode == -2007) {
                Logger.error(TAG, "ES_ALREADY_INITIALIZED exception throw.");
            }
            throw new IOException(message);
        }
    }

}
