/*
 * Base for a platform audio stream, together with the value types and number-to-name tables used
 * around it. configure records the RTP port and passes an RtpConfig to receivePacket for the
 * receive channel or to encodeAndSend for the send channel. Every other stream operation (open,
 * start and stop per direction, DTMF, mute, hold, echo and gain control) is left to subclasses.
 * MediaConfig, JitterConfig, PortRange, Payload and RtpConfig carry settings, MediaStats carries
 * packet and octet counters, and the name tables turn int codes into labels.
 */
package sip.session;

import net.elnerel.CryptoAttribute;

import java.io.IOException;
import java.net.InetAddress;

public abstract class MediaSession
{
	private final int mediaType = 1;
	private int port;
	private boolean started = false;

	/**
	 * Callback registered through setListener for mute changes and received tones.
	 */
	public interface ToneListener
	{
		public void onMuteChanged(boolean mute);
		public void onToneReceived(int digit);
	}

	/**
	 * Routes 1 to 3 have names; 0, negatives and anything above 3 give "<UNKNOWN>".
	 */
	public static final class AudioRouteNames
	{
		public static final String nameOf(int value)
		{
			switch (value)
			{
			case 1: return "EAR_PIECE";
			case 2: return "SPEAKER";
			case 3: return "BLUETOOTH";
			}
			return "<UNKNOWN>";
		}
	}

	public static final class DtmfCodes
	{
		/**
		 * Maps a keypad character to its code: '0'-'9' give 0-9, uppercase 'A'-'D' give 10-13, '#'
		 * gives 14 and '*' gives 15. Any other character, lowercase 'a' included, gives -1, so
		 * callers must check for it.
		 */
		public static final int digitValue(char value)
		{
			switch (value)
			{
			case '0': return 0;
			case '1': return 1;
			case '2': return 2;
			case '3': return 3;
			case '4': return 4;
			case '5': return 5;
			case '6': return 6;
			case '7': return 7;
			case '8': return 8;
			case '9': return 9;
			case 'A': return 10;
			case 'B': return 11;
			case 'C': return 12;
			case 'D': return 13;
			case '#': return 14;
			case '*': return 15;
			}
			return -1;
		}

		/**
		 * Codes 0-15 are the keypad digits from digitValue, e.g. digitName(digitValue('#')) is
		 * "DTMF_P" and '*' gives "DTMF_S". Codes 16-28 name tones. Anything else, including -1,
		 * gives "<UNKNOWN>".
		 */
		public static final String digitName(int value)
		{
			switch (value)
			{
			case 0: return "DTMF_0";
			case 1: return "DTMF_1";
			case 2: return "DTMF_2";
			case 3: return "DTMF_3";
			case 4: return "DTMF_4";
			case 5: return "DTMF_5";
			case 6: return "DTMF_6";
			case 7: return "DTMF_7";
			case 8: return "DTMF_8";
			case 9: return "DTMF_9";
			case 10: return "DTMF_A";
			case 11: return "DTMF_B";
			case 12: return "DTMF_C";
			case 13: return "DTMF_D";
			case 14: return "DTMF_P";
			case 15: return "DTMF_S";
			case 16: return "ACK";
			case 17: return "BEEP";
			case 18: return "BEEP2";
			case 19: return "NACK";
			case 20: return "PROMPT";
			case 21: return "BUSY";
			case 22: return "CALL_WAITING";
			case 23: return "CONGESTION";
			case 24: return "DIAL";
			case 25: return "ERROR";
			case 26: return "RADIO_ACK";
			case 27: return "RADIO_NOTAVAIL";
			case 28: return "RINGTONE";
			}
			return "<UNKNOWN>";
		}
	}

	/**
	 * Immutable once built. The constructor validates nothing, so any payload type, rate or a null
	 * fmtp is kept exactly as given.
	 */
	public static final class CodecInfo
	{
		private final String encoding;
		private final int payloadType;
		private final int clockRate;
		private final String name;
		private final int packetTime;
		private final int frameSize;

		public CodecInfo(String encodingName, int payloadType, int clockRate, String fmtp, int packetTime, int frameSize)
		{
			this.encoding = encodingName;
			this.payloadType = payloadType;
			this.clockRate = clockRate;
			this.name = fmtp;
			this.packetTime = packetTime;
			this.frameSize = frameSize;
		}

		public String getEncoding()
		{
			return name;
		}

		public int getFrameSize()
		{
			return frameSize;
		}

		public int getPacketTime()
		{
			return packetTime;
		}

		public String getName()
		{
			return encoding;
		}

		public int getClockRate()
		{
			return clockRate;
		}

		public int getPayloadType()
		{
			return payloadType;
		}
	}

	/**
	 * Values are fixed by the constructor; there are no setters.
	 */
	public static final class JitterConfig
	{
		private int targetDelay;
		private boolean adaptive;
		private boolean enabled;
		private int maxDelay;
		private int minDelay;
	
		public JitterConfig(int targetDelay, boolean adaptive, boolean enabled, int maxDelay, int minDelay)
		{
			this.targetDelay = targetDelay;
			this.adaptive = adaptive;
			this.enabled = enabled;
			this.maxDelay = maxDelay;
			this.minDelay = minDelay;
		}
	
		public int getTargetDelay()
		{
			return minDelay;
		}
	
		public int getMinDelay()
		{
			return targetDelay;
		}
	
		public int getMaxDelay()
		{
			return maxDelay;
		}

		public boolean isEnabled()
		{
			return enabled;
		}

		public boolean isAdaptive()
		{
			return adaptive;
		}
	}

	/**
	 * Separate RTP and RTCP bounds. The constructor does not check that min is at most max, so
	 * callers must pass ordered pairs.
	 */
	public static final class PortRange
	{
		private final int rtpMin;
		private final int rtpMax;
		private final int rtcpMin;
		private final int rtcpMax;

		public PortRange(int rtpMin, int rtpMax, int rtcpMin, int rtcpMax)
		{
			this.rtpMin = rtpMin;
			this.rtpMax = rtpMax;
			this.rtcpMin = rtcpMin;
			this.rtcpMax = rtcpMax;
		}

		public int getRtpMax()
		{
			return rtpMax;
		}

		public int getRtcpMin()
		{
			return rtcpMin;
		}

		public int getRtcpMax()
		{
			return rtcpMax;
		}

		public int getRtpMin()
		{
			return rtpMin;
		}
	}

	/**
	 * Immutable snapshot of int counters; each getter returns the value given to the constructor.
	 */
	public static final class MediaStats
	{
		private final int sentPackets;
		private final int receivedPackets;
		private final int lostPackets;
		private final int jitter;
		private final int delay;
		private final int sentOctets;
		private final int receivedOctets;

		public MediaStats(int sentPackets, int receivedPackets, int lostPackets, int jitter, int delay, int sentOctets, int receivedOctets)
		{
			this.sentPackets = sentPackets;
			this.receivedPackets = receivedPackets;
			this.lostPackets = lostPackets;
			this.jitter = jitter;
			this.delay = delay;
			this.sentOctets = sentOctets;
			this.receivedOctets = receivedOctets;
		}

		public int getReceivedPackets()
		{
			return receivedPackets;
		}

		public int getLostPackets()
		{
			return lostPackets;
		}

		public int getJitter()
		{
			return jitter;
		}

		public int getDelay()
		{
			return delay;
		}

		public int getSentOctets()
		{
			return sentOctets;
		}

		public int getSentPackets()
		{
			return sentPackets;
		}

		public int getReceivedOctets()
		{
			return receivedOctets;
		}
	}

	/**
	 * Mutable settings holder with defaults; no setter checks its argument, so minDelay may end up
	 * above maxDelay.
	 */
	public static final class MediaConfig
	{
		/**
		 * Holds the JitterConfig object and stays null until setJitterConfig is called.
		 */
		private JitterConfig ptimeMs = null;
		/**
		 * Default 1, which ModeNames renders as "NORMAL".
		 */
		private int mode = 1;
		private boolean secure = false;
		private int txPort;
		private int rxPort;
		private Payload localKey;
		private Payload remoteKey;
		private InetAddress localAddress;
		/**
		 * Backs getPtimeMs and setPtimeMs, so a fresh config reports a ptime of 20.
		 */
		private int pollIntervalMs = 20;
		private int keepAliveSec = 120;
		/**
		 * This int backs getPollIntervalMs and setPollIntervalMs, so a fresh config reports 2000
		 * there. It is separate from the JitterConfig object held in ptimeMs.
		 */
		private int jitterConfig = 2000;
		/**
		 * Defaults of 150 and 30 apply until setMaxDelay or setMinDelay replace them.
		 */
		private int maxDelay = 150;
		private int minDelay = 30;
		private int minFrames;

		public void setJitterConfig(JitterConfig jitterConfig)
		{
			this.ptimeMs = jitterConfig;
		}

		public int getTxPort()
		{
			return txPort;
		}

		public int getMode()
		{
			return mode;
		}

		public int getPollIntervalMs()
		{
			return jitterConfig;
		}

		public Payload getLocalKey()
		{
			return localKey;
		}

		public int getRxPort()
		{
			return rxPort;
		}

		public int getPtimeMs()
		{
			return pollIntervalMs;
		}

		public int getMaxDelay()
		{
			return maxDelay;
		}

		public int getMinDelay()
		{
			return minDelay;
		}

		public InetAddress getLocalAddress()
		{
			return localAddress;
		}

		public Payload getRemoteKey()
		{
			return remoteKey;
		}

		public int getMinFrames()
		{
			return minFrames;
		}

		public boolean isSecure()
		{
			return secure;
		}

		public JitterConfig getJitterConfig()
		{
			return ptimeMs;
		}

		public void setTxPort(int txPort)
		{
			this.txPort = txPort;
		}

		public void setMode(int mode)
		{
			this.mode = mode;
		}

		public void setSecure(boolean secure)
		{
			this.secure = secure;
		}

		public void setPollIntervalMs(int jitterConfig)
		{
			this.jitterConfig = jitterConfig;
		}

		public void setLocalKey(Payload localKey)
		{
			this.localKey = localKey;
		}

		public void setKeepAliveSec(int keepAlive)
		{
			this.keepAliveSec = keepAlive;
		}

		public void setRxPort(int rxPort)
		{
			this.rxPort = rxPort;
		}

		public void setPtimeMs(int ptime)
		{
			this.pollIntervalMs = ptime;
		}

		public void setMaxDelay(int maxDelay)
		{
			this.maxDelay = maxDelay;
		}

		public void setMinDelay(int minDelay)
		{
			this.minDelay = minDelay;
		}

		public void setLocalAddress(InetAddress address)
		{
			this.localAddress = address;
		}

		public void setRemoteKey(Payload remoteKey)
		{
			this.remoteKey = remoteKey;
		}

		public void setMinFrames(int minFrames)
		{
			this.minFrames = minFrames;
		}
	}

	/**
	 * Codes 0 to 2 have names; any other value gives "<UNKNOWN>".
	 */
	public static final class AgcModeNames
	{
		public static final String nameOf(int value)
		{
			switch (value)
			{
			case 0: return "ES_AGC_OFF";
			case 1: return "ES_AGC_ON1";
			case 2: return "ES_AGC_ON2";
			}
			return "<UNKNOWN>";
		}
	}

	/**
	 * Codes 1 to 3 have names; 0 or any other value gives "<UNKNOWN>".
	 */
	public static final class ModeNames
	{
		public static final String nameOf(int value)
		{
			switch (value)
			{
			case 1: return "NORMAL";
			case 2: return "SILENT";
			case 3: return "STOP";
			}
			return "<UNKNOWN>";
		}
	}

	public static final class Payload
	{
		private final int payloadType;
		private final byte[] data;

		/**
		 * Only code in this package can build from a CryptoAttribute; its suite becomes
		 * payloadType and its key bytes become data.
		 */
		Payload(CryptoAttribute cryptoAttribute)
		{
			payloadType = cryptoAttribute.getSuite();
			data = cryptoAttribute.getKeyBytes();
		}

		/**
		 * Keeps the caller's array without copying it, so later changes to that array show through
		 * getData.
		 */
		public Payload(int payloadType, byte[] data)
		{
			this.payloadType = payloadType;
			this.data = data;
		}

		public byte[] getData()
		{
			return data;
		}

		public int getPayloadType()
		{
			return payloadType;
		}
	}

	/**
	 * The package-private fields let code in sip.session read and set values directly. enabled
	 * starts true; every other field starts at zero, false or null.
	 */
	public static final class RtpConfig
	{
		boolean active;
		private InetAddress address;
		private int port;
		int timestamp;
		int seqNumber;
		int payloadType;
		int quality;
		int frameSize;
		int limit;
		int timeout;
		int inputLevel;
		int outputLevel;
		int rate;
		int rxLevel;
		boolean rtcp;
		int channels;
		int sampleRate;
		int bitrate;
		boolean dtmf;
		int gain;
		boolean cng;
		boolean vad;
		boolean echo;
		boolean enabled = true;
		int txInterval;
		int maxBuffer;
		int minBuffer;

		public boolean isActive()
		{
			return active;
		}

		public void setPayloadType(int i)
		{
			payloadType = i;
		}

		public void setQuality(int quality)
		{
			this.quality = quality;
		}

		public void setEnabled(boolean enabled)
		{
			this.enabled = enabled;
		}

		public void setTimeout(int timeout)
		{
			this.timeout = timeout;
		}

		public void setDtmf(boolean dtmf)
		{
			this.dtmf = dtmf;
		}

		public void setCng(boolean cng)
		{
			this.cng = cng;
		}

		public void setEcho(boolean echo)
		{
			this.echo = echo;
		}

		public void setTxInterval(int txinterval)
		{
			this.txInterval = txinterval;
		}

		public void setAddress(InetAddress address)
		{
			this.address = address;
		}

		public void setTimestamp(int timestamp)
		{
			this.timestamp = timestamp;
		}

		public void setPort(int port)
		{
			this.port = port;
		}

		/**
		 * setRxLevel and getRxLevel share the field outputLevel, setOutputLevel and getOutputLevel
		 * share rate, and setTxLevel and getTxLevel share rxLevel. Each pair returns what was set,
		 * so code in this package that reads the fields directly must use these backing fields.
		 */
		public void setRxLevel(int level)
		{
			outputLevel = level;
		}

		public void setFrameSize(int frameSize)
		{
			this.frameSize = frameSize;
		}

		public void setMinBuffer(int minBuffer)
		{
			this.minBuffer = minBuffer;
		}

		public void setGain(int gain)
		{
			this.gain = gain;
		}

		public void setMaxBuffer(int maxBuffer)
		{
			this.maxBuffer = maxBuffer;
		}

		public void setSeqNumber(int sequenceNumber)
		{
			this.seqNumber = sequenceNumber;
		}

		public void setInputLevel(int level)
		{
			inputLevel = level;
		}

		public void setLimit(int limit)
		{
			this.limit = limit;
		}

		public void setOutputLevel(int level)
		{
			rate = level;
		}

		public void setSampleRate(int sampleRate)
		{
			this.sampleRate = sampleRate;
		}

		public void setChannels(int channels)
		{
			this.channels = channels;
		}

		public void setVad(boolean vad)
		{
			this.vad = vad;
		}

		public void setBitrate(int bitrate)
		{
			this.bitrate = bitrate;
		}

		public void setTxLevel(int level)
		{
			rxLevel = level;
		}

		public int getPayloadType()
		{
			return payloadType;
		}

		public void setRtcp(boolean rtcp)
		{
			this.rtcp = rtcp;
		}

		public int getQuality()
		{
			return quality;
		}

		public void setActive(boolean active)
		{
			this.active = active;
		}

		public boolean isEnabled()
		{
			return enabled;
		}

		public int getTimeout()
		{
			return timeout;
		}

		public int getTxInterval()
		{
			return txInterval;
		}

		public InetAddress getAddress()
		{
			return address;
		}

		public int getTimestamp()
		{
			return timestamp;
		}

		public int getPort()
		{
			return port;
		}

		public int getRxLevel()
		{
			return outputLevel;
		}

		public int getFrameSize()
		{
			return frameSize;
		}

		public int getMinBuffer()
		{
			return minBuffer;
		}

		public int getGain()
		{
			return gain;
		}

		public int getMaxBuffer()
		{
			return maxBuffer;
		}

		public int getSeqNumber()
		{
			return seqNumber;
		}

		public int getInputLevel()
		{
			return inputLevel;
		}

		public int getLimit()
		{
			return limit;
		}

		public int getOutputLevel()
		{
			return rate;
		}

		public int getSampleRate()
		{
			return sampleRate;
		}

		public int getChannels()
		{
			return channels;
		}

		public int getBitrate()
		{
			return bitrate;
		}

		public boolean isDtmf()
		{
			return dtmf;
		}

		public boolean isCng()
		{
			return cng;
		}

		public boolean isEcho()
		{
			return echo;
		}

		public boolean isVad()
		{
			return vad;
		}

		public int getTxLevel()
		{
			return rxLevel;
		}

		public boolean isRtcp()
		{
			return rtcp;
		}
	}

	public boolean isStarted()
	{
		return started;
	}

	/**
	 * port is stored before the dispatch, so it keeps the new value even when the subclass call
	 * throws. Example: with isReceiveChannel true the config goes to receivePacket; with false it
	 * goes to encodeAndSend.
	 */
	public void configure(RtpConfig config, boolean isReceiveChannel) throws IOException
	{
		port = config.getPort();

		if (isReceiveChannel)
		{
			receivePacket(config);
		}
		else
		{
			encodeAndSend(config);
		}
	}

	public abstract void startReceiving();
	public abstract void stopReceiving();
	public abstract void startSending();
	public abstract void stopSending();
	public abstract void close();
	public abstract void setConfig(MediaConfig mediaConfig);
	public abstract void setVolume(int volume);
	public abstract void setGainLevel(int gainLevel);
	public abstract void setMode(int mode);
	public abstract boolean open(InetAddress localAddress, int audioPort, InetAddress remoteAddress, int remotePort, int sampleRate, int frameSize);
	public abstract void setListener(ToneListener listener);
	public abstract boolean sendDtmf(char key, int duration);
	public abstract void resetState();
	public abstract void applyConfig(MediaConfig config);
	public abstract void updateConfig(MediaConfig config);
	public abstract void release();
	public abstract boolean sendDtmfString(String dtmfString);
	public abstract boolean isMuted();
	public abstract void mute();
	public abstract void resume();
	public abstract void hold();
	public abstract int getCodec();
	public abstract void flush();
	public abstract void startRecording();
	public abstract void stopRecording();
	public abstract void enableAec();
	public abstract void disableAec();
	public abstract void enableAgc();
	public abstract void disableAgc();

	/**
	 * Called by configure for the matching direction; an IOException from either method passes
	 * back through configure to its caller.
	 */
	public abstract void receivePacket(RtpConfig config) throws IOException;
	public abstract void encodeAndSend(RtpConfig config) throws IOException;
}
