/*
 * Runs call audio and local tones on Android. encodeAndSend binds the RTP and RTCP sockets and
 * creates rtpSession. applyConfig then sets the codec and packet size, starts an RtpSender thread
 * that records, encodes and sends microphone frames, and builds an RtpReceiver that decodes
 * packets arriving through onRtpPacket into an AudioTrack. resume tears all of this down. The tone
 * methods share one mediaPlayer field and the toneState flags, and each tone starter calls hold()
 * first so a previous player is stopped before the field is replaced.
 */
package app.sound;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;

import app.codec.AlawDecoder;
import app.codec.AlawEncoder;
import app.codec.UlawDecoder;
import app.codec.UlawEncoder;
import app.rtp.InboundPacket;
import app.rtp.RtpEndpoint;
import app.rtp.RtpPacket;
import app.util.Logger;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Random;

import sip.session.CodecNames;
import sip.session.MediaSession;

//
// Reference sound manager module
//
public class ReferenceSoundMgr extends AbstractSoundManager implements RtpEndpoint.EndpointListener {
	private static final String TAG = "ReferenceSoundMgr";

	// for RTP
	private RtpEndpoint rtpSession;

	/**
	 * Codec selector from config.getMode(): 1 means A-law and 2 means µ-law in both sender and
	 * receiver; any other value leaves payloads neither encoded nor decoded.
	 */
	private int payloadType;
	/**
	 * Bytes in each outgoing RTP packet: the 12-byte header plus one coded byte per sample, e.g.
	 * 172 for a 20 ms frame.
	 */
	private int packetBufferSize;
	/**
	 * Both are created in applyConfig and dropped in resume; while receiver is null, onRtpPacket
	 * discards incoming packets.
	 */
	private RtpSender sender;
	private RtpReceiver receiver;
	/**
	 * Packetization interval in milliseconds, taken from the media config.
	 */
	private int packetTime;
	/**
	 * Samples per packet at 8000 Hz; e.g. 20 ms gives 8000 * 20 / 1000 = 160.
	 */
	private int frameSamples;

	// backup for playing ring tone
	private int savedAudioMode;

	public ReferenceSoundMgr(Context context) {
		super(context);
	}

	/**
	 * Callers use this to leave MODE_NORMAL alone and switch any other mode, e.g. MODE_RINGTONE,
	 * to MODE_IN_CALL.
	 */
	private boolean isCurrentModeNormal() {
		return audioManager.getMode() == AudioManager.MODE_NORMAL;
	}

	/**
	 * On Android 12 (API S) and later the default vibrator comes from VibratorManager; older
	 * releases use the VIBRATOR_SERVICE system service.
	 */
	private Vibrator getVibrator() {
		Vibrator vibrator;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			VibratorManager vibrationManager =
					(VibratorManager) context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
			vibrator = vibrationManager.getDefaultVibrator();
		} else {
			vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		}
		return vibrator;
	}

	/**
	 * Routes ringtone playback to the ring stream, whose volume sendDtmfString checks before
	 * playing.
	 */
	private void setRingtoneAttributes(MediaPlayer mediaPlayer) {
		AudioAttributes audioAttributes = new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
				.setLegacyStreamType(AudioManager.STREAM_RING)
				.build();
		mediaPlayer.setAudioAttributes(audioAttributes);
	}

	/**
	 * Puts local tone files on the voice-call stream, matching the AudioTrack that RtpReceiver
	 * builds for call audio.
	 */
	private void setToneAttributes(MediaPlayer mediaPlayer) {
		AudioAttributes audioAttributes = new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
				.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
				.setLegacyStreamType(AudioManager.STREAM_VOICE_CALL)
				.build();
		mediaPlayer.setAudioAttributes(audioAttributes);
	}

	/**
	 * Cancels any running vibration first so at most one pattern runs; the vibrator is kept in the
	 * field so stopVibration can cancel it later.
	 */
	private synchronized void startVibration() {
		stopVibration();

		if (isVibrationEnabled()) {
			Logger.info(TAG, "Start Vibration");
			vibrator = getVibrator();
			vibrate();
		}
	}

	/**
	 * Acts only while the ringtone flag is set. It restores the mode saved by sendDtmfString in
	 * both branches, and the else branch only adds a warning when the mode was changed by
	 * something else. Vibration is stopped even when no ringtone was active.
	 */
	private synchronized void stopRingtone() {
		// Stop ringtone
		if (toneState.isRingtoneActive()) {
			Logger.info(TAG, "stopRingTone");
			if (mediaPlayer != null) {
				mediaPlayer.reset();
				mediaPlayer.release();
				mediaPlayer = null;
			}

			if (audioManager.getMode() == AudioManager.MODE_RINGTONE) {
				Logger.debug(TAG, "revert audiomgr mode. pmode=[" + savedAudioMode + "]");
				audioManager.setMode(savedAudioMode);
			} else {
				Logger.warn(TAG, "TODO: force to revert audiomgr mode. current=[" +
						audioManager.getMode() + "], ringtone=[" +
						AudioManager.MODE_RINGTONE + "], pmode=[" + savedAudioMode + "]");
				audioManager.setMode(savedAudioMode);
			}
			toneState.setRingtoneActive(false);
		}

		stopVibration();
	}

	/**
	 * The null check lets this run repeatedly; after the first call the field is null and later
	 * calls do nothing.
	 */
	private synchronized void stopVibration() {
		// Vibration
		if (vibrator != null) {
			Logger.info(TAG, "Stop Vibration");
			vibrator.cancel();
			vibrator = null;
		}
	}

	/**
	 * Repeat index 1 makes the waveform loop from its second entry until cancel() is called; the
	 * vibrator field must be non-null.
	 */
	private void vibrate() {
		vibrator.vibrate(VibrationEffect.createWaveform(vibratePattern, 1));
	}

	/**
	 * Needs rtpSession from encodeAndSend, because setRemoteAddress is called on it. Traced with a
	 * 20 ms ptime: frameSamples 160, packetBufferSize 172, bufferMs 1000 / 20 + 1 = 51. A ptime of
	 * zero throws ArithmeticException at the bufferMs division. The sender starts before the
	 * receiver exists, and the session starts last.
	 */
	@Override
	public void applyConfig(MediaSession.MediaConfig config) {
		Logger.warn(TAG, "startMedia");
		audioManager.setMode(AudioManager.MODE_IN_CALL);

		// these models get the normal audio mode instead
		if ("SC-02B".equals(Build.MODEL) || "Nexus S".equals(Build.MODEL)) {
			Logger.warn(TAG, "Set normal audio mode: " + Build.MODEL);
			audioManager.setMode(AudioManager.MODE_NORMAL);
		}

		InetAddress remoteAddress = config.getLocalAddress();
		int remotePort = config.getMinFrames();

		Logger.debug(TAG, "startMedia: remote addr=[" + remoteAddress + "], port=[" + remotePort + "]");
		payloadType = config.getMode();
		packetTime = config.getPtimeMs();
		frameSamples = 8000 * packetTime / 1000;
		// 12-byte RTP header followed by one byte per sample
		packetBufferSize = 12 + frameSamples;
		// RTCP goes to the port after the RTP port, e.g. 5004 and 5005.
		rtpSession.setRemoteAddress(remoteAddress, remotePort, remotePort + 1);
		rtpSession.setListener(this);
		int bufferMs = (int) (1000 / packetTime) + 1;
		rtpSession.setBufferControl(frameSamples, bufferMs);

		sender = new RtpSender();
		sender.start();
		receiver = new RtpReceiver();
		rtpSession.start();
	}

	@Override
	public void stopSending() {
		
	}



	@Override
	public void startSending() {
		
	}


	/**
	 * Only logs; it changes no state.
	 */
	@Override
	public void stopReceiving() {
		Logger.warn(TAG, "stopLocalHold");
	}

	/**
	 * Stops the tone flagged as SDT, which enableAgc starts, and frees the shared player.
	 * Exceptions from stop or release are logged so that the field and the flag are still cleared.
	 */
	@Override
	public void startReceiving() {
		if (toneState.isSdtPlaying()) {
			Logger.info(TAG, "stopLocalSDT");
			if (mediaPlayer != null) {
				try {
					mediaPlayer.stop();
					mediaPlayer.release();
				} catch (Exception e) {
					Logger.warn(TAG, "MediaPlayer stop failed [" + e.getMessage() + "]", e);
				}
				mediaPlayer = null;
			}
			toneState.setSdtPlaying(false);
		}
	}

	/**
	 * Stops every local tone and vibration, then clears the tone flags. The plain tone and the
	 * ringtone survive only while the ringing-kept flag is set. Synchronized with the ringtone
	 * methods so a ringtone start and stop cannot interleave with it.
	 */
	@Override
	public synchronized void hold() {
		Logger.info(TAG, "stopLocalTones");
		if (!toneState.isRingingKept()) {
			stopTone();
			stopRingtone();
		}
		stopRingbackTone();
		startReceiving();
		stopReceiving();
		stopLocalBT();
		stopVibration();
		toneState.clearFlags();
	}

	/**
	 * Interrupts the sender without waiting: its loop notices the interrupt after the current read
	 * and then releases the recorder itself. The listener is detached before the session stops.
	 * Because rtpSession becomes null, encodeAndSend must run again before the next applyConfig.
	 */
	@Override
	public void resume() {
		Logger.warn(TAG, "stopMedia");
		if (sender != null) {
			sender.interrupt();
			sender = null;
		}
		if (receiver != null) {
			receiver.stopPlayback();
			receiver = null;
		}
		if (rtpSession != null) {
			rtpSession.setListener(null);
			rtpSession.stop();
			rtpSession = null;
		}
	}

	/**
	 * Performs the same full teardown as resume, so media needs encodeAndSend and applyConfig
	 * again afterwards.
	 */
	@Override
	public void mute() {
		Logger.info(TAG, "suspending media");
		resume();
	}

	/**
	 * Only logs; the new config is ignored.
	 */
	@Override
	public void updateConfig(MediaSession.MediaConfig config) {
		
		Logger.warn(TAG, "updateMedia");
		
	}

	/**
	 * Releases the player started by enableAec, using the same swallow-and-clear pattern as the
	 * other stop methods.
	 */
	public void stopLocalBT() {
		if (toneState.isBtPlaying()) {
			Logger.info(TAG, "stopLocalBT");
			if (mediaPlayer != null) {
				try {
					mediaPlayer.stop();
					mediaPlayer.release();
				} catch (Exception e) {
					Logger.warn(TAG, "MediaPlayer stop failed [" + e.getMessage() + "]", e);
				}
				mediaPlayer = null;
			}
			toneState.setBtPlaying(false);
		}
	}

	/**
	 * RTCP packets from the endpoint are ignored.
	 */
	@Override
	public void onRtcpPacket(InboundPacket packet) {
	}

	/**
	 * Undoes release(), which sets the ringback flag after its player starts.
	 */
	public void stopRingbackTone() {
		// Stop ringbacktone
		if (toneState.isRingbackPlaying()) {
			Logger.info(TAG, "stopRingbackTone");
			if (mediaPlayer != null) {
				try {
					mediaPlayer.stop();
					mediaPlayer.release();
				} catch (Exception e) {
					Logger.warn(TAG, "MediaPlayer stop failed [" + e.getMessage() + "]", e);
				}
				mediaPlayer = null;
			}
			toneState.setRingbackPlaying(false);
		}
	}

	/**
	 * Always reports codec 1 and does not depend on payloadType.
	 */
	@Override
	public int getCodec() {
		return 1;
	}

	@Override
	public boolean isMuted() {
		return false;
	}

	@Override
	public void flush() {
		
	}

	@Override
	public void startRecording() {
	}

	@Override
	public void stopRecording() {
		// TODO: not implemented yet
		Logger.warn(TAG, "TODO: pauseMedia is NOT implemented");
	}

	/**
	 * Endpoint callback registered in applyConfig; each RTP packet goes to the receiver, or is
	 * dropped once resume has cleared it.
	 */
	@Override
	public void onRtpPacket(RtpPacket packet) {
		if (receiver != null) {
			receiver.playPacket(packet);
		}
	}

	/**
	 * Plays sound resource 3 on the voice-call stream after hold() has cleared earlier tones. The
	 * looping setting comes from the resource. The BT flag is set only after start() succeeds; on
	 * an exception the method returns with the flag still false.
	 */
	@Override
	public void enableAec() {
		Logger.info(TAG, "playLocalBT");
		hold();

		if (isCurrentModeNormal()) {
			audioManager.setMode(AudioManager.MODE_NORMAL);
		} else {
			audioManager.setMode(AudioManager.MODE_IN_CALL);
		}

		SoundResource sr = soundResources[3];

		try {
			mediaPlayer = new MediaPlayer();
			RandomAccessFile toneFile = new RandomAccessFile(sr.getFile(), "r");
			mediaPlayer.setDataSource(toneFile.getFD());
			mediaPlayer.setLooping(sr.isLoop());
			setToneAttributes(mediaPlayer);
			mediaPlayer.prepare();
			mediaPlayer.start();
		} catch (Exception e) {
			Logger.warn(TAG, "MediaPlayer failed [" + e.getMessage() + "]", e);
			return;
		}

		toneState.setBtPlaying(true);
	}

	/**
	 * Only logs.
	 */
	@Override
	public void disableAec() {
		Logger.warn(TAG, "playLocalHold");
	}

	/**
	 * Plays sound resource 2 in the same way; the SDT flag it sets is what startReceiving checks.
	 */
	@Override
	public void enableAgc() {
		Logger.info(TAG, "playLocalSDT");
		hold();

		if (isCurrentModeNormal()) {
			audioManager.setMode(AudioManager.MODE_NORMAL);
		} else {
			audioManager.setMode(AudioManager.MODE_IN_CALL);
		}

		SoundResource sr = soundResources[2];

		try {
			mediaPlayer = new MediaPlayer();
			RandomAccessFile toneFile = new RandomAccessFile(sr.getFile(), "r");
			mediaPlayer.setDataSource(toneFile.getFD());
			mediaPlayer.setLooping(sr.isLoop());
			setToneAttributes(mediaPlayer);
			mediaPlayer.prepare();
			mediaPlayer.start();
		} catch (Exception e) {
			Logger.warn(TAG, "MediaPlayer failed [" + e.getMessage() + "]", e);
			return;
		}

		toneState.setSdtPlaying(true);
	}

	/**
	 * Plays sound resource 4 in the same way and sets the SST flag, which no stop method here
	 * checks; hold() calls clearFlags.
	 */
	@Override
	public void disableAgc() {
		Logger.info(TAG, "playLocalSST");
		hold();

		if (isCurrentModeNormal()) {
			audioManager.setMode(AudioManager.MODE_NORMAL);
		} else {
			audioManager.setMode(AudioManager.MODE_IN_CALL);
		}

		SoundResource sr = soundResources[4];

		try {
			mediaPlayer = new MediaPlayer();
			RandomAccessFile toneFile = new RandomAccessFile(sr.getFile(), "r");
			mediaPlayer.setDataSource(toneFile.getFD());
			mediaPlayer.setLooping(sr.isLoop());
			setToneAttributes(mediaPlayer);
			mediaPlayer.prepare();
			mediaPlayer.start();
		} catch (Exception e) {
			Logger.warn(TAG, "MediaPlayer failed [" + e.getMessage() + "]", e);
			return;
		}

		toneState.setSstPlaying(true);
	}

	/**
	 * Treats the argument as a ringtone URI and falls back to the default ringtone if parsing
	 * throws. The ringtone plays only when ring volume is above zero; then the current mode is
	 * saved for stopRingtone and MODE_RINGTONE is set. With zero volume only vibration starts. It
	 * returns false only when the player fails, and in that case vibration is not started.
	 */
	@Override
	public synchronized boolean sendDtmfString(String tone) {
		Logger.info(TAG, "playRingTone uri=[" + tone + "]");
		hold();

		Uri uri;
		try {
			uri = Uri.parse(tone);
		} catch(Exception e) {
			uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		}

		if (audioManager.getStreamVolume(AudioManager.STREAM_RING) > 0) {
			Logger.info(TAG, "play ringtone.");

			savedAudioMode = audioManager.getMode();
			audioManager.setMode(AudioManager.MODE_RINGTONE);
			Logger.debug(TAG, "update audiomgr mode. pmode=[" + savedAudioMode + "]");

			try {
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setDataSource(context, uri);
				setRingtoneAttributes(mediaPlayer);
				mediaPlayer.setLooping(true);
				mediaPlayer.prepare();
				mediaPlayer.start();

				toneState.setRingtoneActive(true);
			} catch (Exception exception) {
				Logger.warn(TAG, "play ringtone exception: " + exception.toString());
				return false;
			}
		}

		startVibration();

		return true;
	}

	/**
	 * Plays the ringback file, sound resource 0, after hold(). On failure mediaPlayer is nulled,
	 * so the stop methods find no player; on success the ringback flag is set for
	 * stopRingbackTone.
	 */
	@Override
	public void release() {
		Logger.info(TAG, "playRingbackTone");

		hold();

		if (isCurrentModeNormal()) {
			audioManager.setMode(AudioManager.MODE_NORMAL);
		} else {
			audioManager.setMode(AudioManager.MODE_IN_CALL);
		}

		SoundResource sr = soundResources[0];
		try {
			mediaPlayer = new MediaPlayer();
			RandomAccessFile toneFile = new RandomAccessFile(sr.getFile(), "r");
			mediaPlayer.setDataSource(toneFile.getFD());
			mediaPlayer.setLooping(sr.isLoop());
			setToneAttributes(mediaPlayer);
			mediaPlayer.prepare();
			mediaPlayer.start();
		} catch (Exception e) {
			Logger.warn(TAG, "MediaPlayer start failed [" + e.getMessage() + "]", e);
			mediaPlayer = null;
			return;
		}

		toneState.setRingbackPlaying(true);
	}

	/**
	 * Binds RTP on the given port and RTCP on the next port, then wraps both in a new endpoint. If
	 * either bind fails an IOException is thrown; the post-increment in the message prints both
	 * ports, e.g. "5004/5005".
	 */
	@Override
	public void encodeAndSend(MediaSession.RtpConfig rtpConfig) throws IOException {
		Logger.warn(TAG, "prepare: port=[" + rtpConfig.getPort() + "]");

		int rtpPort = rtpConfig.getPort();
		DatagramSocket rtpSocket;
		DatagramSocket rtcpSocket;
		try {
			rtpSocket = new DatagramSocket(rtpPort);
			rtcpSocket = new DatagramSocket(rtpPort + 1);
		} catch (Exception e) {
			String msg = "failed to open RTP/RTCP port [" + rtpPort++ + "/" + rtpPort + "]";
			Logger.warn(TAG, msg, e);
			throw new IOException(msg);
		}
		rtpSession = new RtpEndpoint(rtpSocket, rtcpSocket);
	}

	/**
	 * Repeats encodeAndSend with the same config, binding new sockets and replacing rtpSession.
	 */
	@Override
	public void receivePacket(MediaSession.RtpConfig rtpConfig) throws IOException {
		Logger.warn(TAG, "recoverSocket");
		encodeAndSend(rtpConfig);
	}

	/**
	 * Sends nothing and always reports success.
	 */
	@Override
	public boolean sendDtmf(char c, int err) {
		Logger.warn(TAG, "sendTone");
		return true;
	}


	//
	// Dummy implementation
	@Override
	public void setListener(MediaSession.ToneListener listener) {
		// Empty implementation.
	}

	@Override
	public void setMode(int i) {
		// Empty implementation.
	}

	@Override
	public void setGainLevel(int i) {
		// Empty implementation.
	}

	@Override
	public void setConfig(MediaSession.MediaConfig config) {
		// Empty implementation.
	}

	@Override
	public void close() {
		// Empty implementation.
	}

	/**
	 * Reports success without using any argument; the sockets are opened in encodeAndSend.
	 */
	@Override
	public boolean open(
			InetAddress localAddress, int localPort,
			InetAddress remoteAddress, int remotePort,
			int jitterBufSize, int path) {
		return true;
	}

	/**
	 * Turns received RTP payloads into 16-bit mono PCM at 8000 Hz and streams it to an AudioTrack,
	 * one packet per playPacket call.
	 */
	private class RtpReceiver {
		private static final String TAG = "RtpReceiver";

		private final AudioTrack track;
		/**
		 * Sized at twice the track's minimum byte count, in shorts; it also caps how many samples
		 * one packet may write.
		 */
		private final short[] pcmBuffer;
		/**
		 * Used only to log every 100th packet; it counts failed writes too.
		 */
		private int playCount = 0;
		/**
		 * play() starts lazily on the first packet, so the track stays idle until audio arrives.
		 */
		private boolean playing = false;

		/**
		 * Initialises the decoder for payloadType. For other values only an error is logged; the
		 * track is still built and playPacket writes pcmBuffer without decoding into it.
		 */
		RtpReceiver() {
			switch (payloadType) {
			case 1:
				AlawDecoder.init();
				break;
			case 2:
				UlawDecoder.init();
				break;
			default:
				Logger.error(TAG, "unsupported decoder. codec=[" + CodecNames.nameOf(payloadType) + "]");
				break;
			}

			int minPlaybackBufferSize = AudioTrack.getMinBufferSize(
					8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
			Logger.debug(TAG, "minimum audio buff size=[" + minPlaybackBufferSize + "]");

			track = createTrack(minPlaybackBufferSize);
			track.flush();
			pcmBuffer = new short[minPlaybackBufferSize * 2];
		}

		/**
		 * Streaming mode with the minimum buffer, so each write feeds the track directly.
		 */
		private AudioTrack createTrack(int minPlaybackBufferSize) {
			AudioAttributes attributes = new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
					.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
					.setLegacyStreamType(AudioManager.STREAM_VOICE_CALL)
					.build();
			return new AudioTrack.Builder()
					.setAudioAttributes(attributes)
					.setAudioFormat(new AudioFormat.Builder()
							.setEncoding(AudioFormat.ENCODING_PCM_16BIT)
							.setSampleRate(8000)
							.setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
							.build())
					.setBufferSizeInBytes(minPlaybackBufferSize)
					.setTransferMode(AudioTrack.MODE_STREAM)
					.build();
		}

		/**
		 * Flush drops queued audio, stop runs only while playing, and release frees the track, so
		 * this receiver cannot play again; resume discards it.
		 */
		public void stopPlayback() {
			track.flush();
			if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
				track.stop();
			}
			track.release();
			playing = false;
			Logger.debug(TAG, "playback done");
		}

		/**
		 * A G.711 byte becomes one sample, so payloadSize counts samples. Example: offset 0 and
		 * length 172 give srcBase 12 and 160 samples. A length under 12 makes the size negative,
		 * and a length past the buffer end fails the bounds test; both are dropped.
		 */
		public void playPacket(RtpPacket packet) {
			byte[] rtpSrcBuffer = packet.getBuffer();
			// skip the 12-byte RTP header
			int srcBase = packet.getOffset() + 12;
			int payloadSize = packet.getLength() - 12;
			if (payloadSize < 0 || srcBase < 0 || srcBase + payloadSize > rtpSrcBuffer.length) {
				Logger.warn(TAG, "dropping malformed RTP packet. length=[" + packet.getLength() + "]");
				return;
			}
			if (payloadSize > pcmBuffer.length) {
				payloadSize = pcmBuffer.length;
			}

			switch (payloadType) {
			case 1:
				AlawDecoder.decode(rtpSrcBuffer, srcBase, pcmBuffer, 0, payloadSize);
				break;
			case 2:
				UlawDecoder.decode(rtpSrcBuffer, srcBase, pcmBuffer, 0, payloadSize);
				break;
			default:
				// do nothing
				break;
			}

			if (!playing) {
				track.play();
				playing = true;
			}

			// The short[] overload returns shorts written or a negative code; AudioRecord's error
			// constants hold the same values as AudioTrack's.
			int iwrite = track.write(pcmBuffer, 0, payloadSize);
			if (iwrite < 0) {
				switch (iwrite) {
				case AudioRecord.ERROR_INVALID_OPERATION:
					Logger.warn(TAG, "write() returned AudioRecord.ERROR_INVALID_OPERATION");
					break;
				case AudioRecord.ERROR_BAD_VALUE:
					Logger.warn(TAG, "write() returned AudioRecord.ERROR_BAD_VALUE");
					break;
				default:
					// do nothing;
					break;
				}
			} else {
				if (playCount % 100 == 0) {
					Logger.verbose(TAG, "track.play: iwrite=[" + iwrite + "], count=[" + playCount + "]");
				}
			}
			playCount++;
		}
	}

	/**
	 * Runs until it is interrupted, a read fails, or anything is thrown, sending one encoded frame
	 * per loop.
	 */
	private class RtpSender extends Thread {
		private static final String TAG = "RtpSender";

		/**
		 * Record buffer is twice the minimum to absorb scheduling delays between reads.
		 */
		private final AudioRecord recorder;
		private final short[] pcmBuffer;
		private final RtpPacket packet;

		/**
		 * Maps the codec to its static RTP payload type: 8 for A-law, 0 for µ-law, and -1 when
		 * unsupported.
		 */
		RtpSender() {
			int minRecordingBufferSize = AudioRecord.getMinBufferSize(
					8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			Logger.debug(TAG, "minimum audio buff size=[" + minRecordingBufferSize + "]");

			recorder = new AudioRecord(
					MediaRecorder.AudioSource.MIC,
					8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
					minRecordingBufferSize * 2);

			// RTP payload type
			int pt;
			switch (payloadType) {
			case 1:
				AlawEncoder.init();
				pt = 8;
				break;
			case 2:
				UlawEncoder.init();
				pt = 0;
				break;
			default:
				Logger.error(TAG, "unsupported encoder. codec=[" + CodecNames.nameOf(payloadType) + "]");
				pt = -1;
				break;
			}

			// One frame of samples and a packet buffer sized for header plus frame; the header is
			// set once here and the packet is reused for every send.
			pcmBuffer = new short[frameSamples];
			packet = new RtpPacket(new byte[packetBufferSize]);
			packet.initHeader(pt, newSsrc());
		}

		/**
		 * Seeds a fresh Random with the current millisecond clock and takes its first long as the
		 * SSRC.
		 */
		private long newSsrc() {
			return new Random(System.currentTimeMillis()).nextLong();
		}

		@Override
		public void run() {
			// Urgent-audio priority keeps the capture loop from falling behind real time.
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
			Logger.verbose(TAG, "start recording");

			// Start recording
			recorder.startRecording();

			int iread;
			int count = 0;
			try {
				while (!interrupted()) {
					// Read data from user microphone.
					iread = recorder.read(pcmBuffer, 0, frameSamples);
					if (iread < 0) {
						switch (iread) {
						case AudioRecord.ERROR_INVALID_OPERATION:
							Logger.warn(TAG, "got read error. AudioRecord.ERROR_INVALID_OPERATION");
							break;
						case AudioRecord.ERROR_BAD_VALUE:
							Logger.warn(TAG, "got read error. AudioRecord.ERROR_BAD_VALUE");
							break;
						default:
							// do nothing
						}
						// Any negative result, including codes not listed, ends the loop and leads
						// to the recorder cleanup below.
						break;
					}

					// encode behind the 12-byte RTP header
					switch (payloadType) {
					case 1:
						// Encodes a full frame behind the header, filling exactly packetBufferSize
						// minus 12 bytes.
						AlawEncoder.encode(pcmBuffer, 0, packet.getBuffer(), 12, pcmBuffer.length);
						break;
					case 2:
						UlawEncoder.encode(pcmBuffer, 0, packet.getBuffer(), 12, pcmBuffer.length);
						break;
					default:
						break;
					}

					try {
						// A failed send is logged and the loop goes on with the next frame.
						long seqno = rtpSession.sendPacket(packet, 1);
						if (count % 100 == 0) {
							Logger.verbose(TAG, "seq=[" + seqno + "], iread=[" + iread + "], loop=[" + count + "]");
						}
					} catch (Exception e) {
						Logger.warn(TAG, "failed to send RTP. iread=[" + iread + "], loop=[" + count + "]", e);
					}
					count++;
				}
			} catch (Throwable e) {
				Logger.error(TAG, "got exception while sending audio", e);
			}

			Logger.verbose(TAG, "stop recording");

			// Stop recording
			if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
				recorder.stop();
			}
			recorder.release();
		}
	}

}
