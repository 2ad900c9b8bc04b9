/*
 * Holds the negotiated parameters of one audio stream: address, port, an ordered codec set, an
 * optional SRTP crypto attribute, ptime and direction. It converts between these and SDP in both
 * directions. The SDP constructor runs parseSessionDescription, which resolves the origin and
 * connection addresses, walks each audio media description, and turns every payload format into a
 * Codec subclass through the parse helpers. toSessionDescription writes a single audio media
 * description back out, taking its origin version from the shared MediaNegotiator's timestamps,
 * which updateDirection and touch advance. Each nested Codec class renders its own rtpmap
 * attribute and, when needsFmtp says so, its own fmtp attribute.
 */
package sip.session;

import auth.AuthConstants;
import app.log2.LogSink;
import logging.LoggerFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TreeSet;
import mime.SdpContent;
import net.elnerel.Connection;
import net.elnerel.CryptoAttribute;
import net.elnerel.FmtpAttribute;
import net.elnerel.MediaDescription;
import net.elnerel.Origin;
import net.elnerel.RtpMapAttribute;
import net.elnerel.SdpAttribute;
import net.elnerel.SessionDescription;

public class MediaStream implements AuthConstants {
	private static final LogSink log = LoggerFactory.getLogger(MediaStream.class);
	/**
	 * Non-null after negotiating an RTP/SAVP description or after setCryptoSuite; while it is
	 * null, toSessionDescription writes plain RTP/AVP with no crypto attribute.
	 */
	private CryptoAttribute cryptoSuite;
	/**
	 * Set when the remote connection address resolves to the wildcard address; it makes
	 * toSessionDescription emit an any-address connection line instead of the real one.
	 */
	private boolean anyLocalAddress = false;
	/**
	 * Both ptime and maxPtime stay at -1 until an SDP attribute or a setter supplies a value.
	 */
	private int ptime = -1;
	private int maxPtime = -1;
	/**
	 * Direction code: 0 sendrecv, 1 sendonly, 2 recvonly, 3 inactive, matching directionName. The
	 * int default of 0 means sendrecv.
	 */
	private int direction;
	/**
	 * Ordered by Codec.index through CodecOrderComparator, so two codecs with the same index count
	 * as one element and the second add is dropped.
	 */
	private TreeSet<Codec> codecs;
	/**
	 * Origin of a parsed remote description; stays null for locally built streams.
	 */
	private Origin origin;
	/**
	 * Supplies the local address, the preferred crypto suite and the created/updated timestamps
	 * used as origin id and version.
	 */
	private MediaNegotiator session;
	/**
	 * Only checked by isVideo, where the value 2 means video.
	 */
	private final int mediaType;
	private InetAddress address;
	private int port;

	/**
	 * Returns the SDP attribute name for a direction code. Any value outside 0–3 yields
	 * "undefined".
	 */
	public static String directionName(int dir) {
		switch (dir) {
		case 0:
			return "sendrecv";
		case 1:
			return "sendonly";
		case 2:
			return "recvonly";
		case 3:
			return "inactive";
		default:
			break;
		}
		return "undefined";
	}

	// セッション記述にある方向属性（sendrecv など）をメディア記述にも追加する。
	private void addDefaultAttributes(MediaDescription media, SessionDescription desc) {
		// Without this copy, a direction given only at session level would never reach the
		// per-media attribute loop in parseSessionDescription.
		int nattrs = desc.getAttributeCount();
		for (int i = 0; i < nattrs; i++) {
			SdpAttribute sdpAttr = desc.getAttribute(i);
			String attrName = sdpAttr.getName();
			if (attrName == null) {
				continue;
			}
			attrName = attrName.trim();
			if ("recvonly".equals(attrName) || "sendrecv".equals(attrName) || "sendonly".equals(attrName)
					|| "inactive".equals(attrName)) {
				log.logInfo("adding default attribute=[" + attrName + "]");
				media.addAttribute(new SdpAttribute(attrName, null));
			}
		}
	}

	/**
	 * Compares numerically, so "8000" and "8000.0" both match 8000. A non-numeric string such as
	 * "abc" is treated as a mismatch rather than an error.
	 */
	private boolean clockRateMatches(long clockRate, String s) {
		double clock = clockRate;
		boolean clockMatched = false;
		try {
			if (clock == Double.parseDouble(s)) {
				clockMatched = true;
			}
		} catch (NumberFormatException e) {
			clockMatched = false;
		}
		return clockMatched;
	}

	// ptype に対応する rtpmap 属性のエンコーディング名を返します。無ければ null を返します。
	private String getCodecName(MediaDescription media, int ptype) {
		// get codec name from ptype
		String type = null;
		// Attributes are looked up by the payload type number as a string, e.g. "97" for ptype 97.
		// When several rtpmaps match, the last one's name wins.
		SdpAttribute[] specificAttrs = media.getAttributes("" + ptype);
		for (int i = 0; i < specificAttrs.length; i++) {
			SdpAttribute specific = specificAttrs[i];
			if (specific instanceof RtpMapAttribute) {
				RtpMapAttribute rtpmap = (RtpMapAttribute) specific;
				String codecStr = rtpmap.getEncodingName();
				type = codecStr;
			}
		}
		return type;
	}

	/**
	 * Keeps only the fmtp entries, in their original order. An input with none gives an empty
	 * array.
	 */
	private FmtpAttribute[] getValueAttributes(SdpAttribute[] specificAttrs) {
		List<FmtpAttribute> attributes = new ArrayList<FmtpAttribute>();
		for (SdpAttribute attribute : specificAttrs) {
			if (attribute instanceof FmtpAttribute) {
				attributes.add((FmtpAttribute) attribute);
			}
		}
		return attributes.toArray(new FmtpAttribute[0]);
	}

	// 最初の rtpmap 属性を返します。無ければ null を返します。
	private RtpMapAttribute findRtpmap(SdpAttribute[] specificAttrs) {
		for (SdpAttribute attribute : specificAttrs) {
			if (attribute instanceof RtpMapAttribute) {
				return (RtpMapAttribute) attribute;
			}
		}
		return null;
	}

	/**
	 * The payload type number passed to the codec is 0, and the clock rate is fixed at 8000. A
	 * present rtpmap must name AMR in any case and report 8000, otherwise the whole codec is
	 * rejected with null.
	 */
	private AmrCodec parseAmrCodec(int cursor, MediaDescription media, int ptype) {
		AmrCodec codec = null;
		codec = new AmrCodec(cursor, ptype, 0, 8000);
		SdpAttribute[] specificAttrs = media.getAttributes("" + ptype);
		boolean modeSetDefined = false;
		for (int i = 0; i < specificAttrs.length; i++) {
			SdpAttribute specific = specificAttrs[i];
			if (specific instanceof RtpMapAttribute) {
				RtpMapAttribute rtpmap = (RtpMapAttribute) specific;
				if (!"AMR".equalsIgnoreCase(rtpmap.getEncodingName())) {
					log.logDebug("skip unsupported codec. ptype=[" + ptype + "], codec=[" + rtpmap.getEncodingName() + "]");
					return null;
				}
				if (!clockRateMatches(8000, rtpmap.getClockRate())) {
					log.logDebug("skip illegal clock. ptype=[" + ptype + "], clock=[" + rtpmap.getClockRate() + "]");
					return null;
				}
			} else if (specific instanceof FmtpAttribute) {
				FmtpAttribute fmtp = (FmtpAttribute) specific;
				String value = fmtp.getParameters();
				// fmtp parameters are "name=value" pairs separated by ';'. For example,
				// "octet-align=1; mode-set=0,2,5" sets octetAlign to 1 and modes {0,2,5}.
				StringTokenizer st = new StringTokenizer(value, ";");
				while (st.hasMoreTokens()) {
					String param = st.nextToken().trim();
					int index = param.indexOf("=");
					// Skips tokens with no '=' and tokens that start with '=', since neither has a
					// name.
					if (index <= 0) {
						continue;
					}
					String name = param.substring(0, index).trim();
					String paramValue = param.substring(index + 1).trim();
					if (name.equals("octet-align")) {
						try {
							codec.setOctetAlign(Integer.parseInt(paramValue));
						} catch (NumberFormatException e) {
							log.logDebug("skip illegal octet-align param. value=[" + paramValue + "]");
							continue;
						}
					}
					// A bad mode number is skipped on its own; the rest of the list is still
					// added.
					if (name.equals("mode-set")) {
						modeSetDefined = true;
						StringTokenizer modes = new StringTokenizer(paramValue, ",");
						while (modes.hasMoreTokens()) {
							String modeStr = modes.nextToken().trim();
							int mode;
							try {
								mode = Integer.parseInt(modeStr);
								codec.addMode(mode);
							} catch (NumberFormatException e) {
								log.logDebug("skip illegal mode-set param. value=[" + modeStr + "]");
								continue;
							}
						}
					}
				}
			} else {
				log.logDebug("skip unsupported attribute. attr=[" + specific + "]");
				continue;
			}
		}
		// With no mode-set given, all eight modes 0–7 are added. This makes the set complete, so
		// toFmtp later omits mode-set.
		if (!modeSetDefined) {
			for (int i = 0; i < 8; i++) {
				codec.addMode(i);
			}
		}
		return codec;
	}

	/**
	 * Only the five payload types tested in parseSessionDescription reach this method. The switch
	 * maps each to the internal encoding id used by CodecNames.
	 */
	private Codec parseStaticCodec(int cursor, MediaDescription media, int ptype) {
		int encoding = 0;
		switch (ptype) {
		case 0:
			encoding = 2;
			break;
		case 18:
			encoding = 4;
			break;
		case 8:
			encoding = 1;
			break;
		case 9:
			encoding = 3;
			break;
		case 3:
			encoding = 5;
			break;
		default:
			log.logNotice("skip invalid format. format=[" + ptype + "]");
			return null;
		}
		String expectedEncodingName = CodecNames.nameOf(encoding);
		int clockRate = 8000;
		Codec codec = new Codec(cursor, ptype, encoding, clockRate);
		SdpAttribute[] specificAttrs = media.getAttributes("" + ptype);
		for (int spAttr = 0; spAttr < specificAttrs.length; spAttr++) {
			SdpAttribute attr = specificAttrs[spAttr];
			if (attr instanceof RtpMapAttribute) {
				RtpMapAttribute rtpmap = (RtpMapAttribute) attr;
				// The name comparison is case-sensitive, unlike the AMR and telephone-event
				// checks. An absent rtpmap is accepted, since these payload types are static.
				if (!expectedEncodingName.equals(rtpmap.getEncodingName())) {
					log.logNotice("skip illegal codec. format=[" + ptype + "], codec=[" + rtpmap.getEncodingName() + "]");
					return null;
				}
				if (!clockRateMatches(8000, rtpmap.getClockRate())) {
					log.logNotice("skip illegal clock. format=[" + ptype + "], clock=[" + rtpmap.getClockRate() + "]");
					return null;
				}
			} else {
				log.logDebug("skip unsupported attirbute. attr=[" + attr + "]");
			}
		}
		return codec;
	}

	/**
	 * The fmtp parameter string is stored unparsed as the digits value. Without an fmtp attribute,
	 * the default "0-15" is kept.
	 */
	private DtmfCodec parseDtmfCodec(int cursor, MediaDescription media, int ptype) {
		DtmfCodec codec = new DtmfCodec(cursor, ptype);
		SdpAttribute[] specificAttrs = media.getAttributes("" + ptype);
		for (int i = 0; i < specificAttrs.length; i++) {
			SdpAttribute specific = specificAttrs[i];
			if (specific instanceof RtpMapAttribute) {
				RtpMapAttribute rtpmap = (RtpMapAttribute) specific;
				if (!"telephone-event".equalsIgnoreCase(rtpmap.getEncodingName())) {
					log.logDebug("skip unsupported codec. ptype=[" + ptype + "], codec=[" + rtpmap.getEncodingName() + "]");
					return null;
				}
				if (!clockRateMatches(8000, rtpmap.getClockRate())) {
					log.logDebug("skip illegal clock. ptype=[" + ptype + "], clock=[" + rtpmap.getClockRate() + "]");
					return null;
				}
			} else if (specific instanceof FmtpAttribute) {
				FmtpAttribute fmtp = (FmtpAttribute) specific;
				codec.setDigits(fmtp.getParameters());
			} else {
				log.logDebug("skip unsupported attribute. attr=[" + specific + "]");
				continue;
			}
		}
		return codec;
	}

	// sdp を解析し、アドレス、ポート、codecs、暗号スイートと属性を設定します。
	private void parseSessionDescription(SessionDescription sdp) {
		// Step1: sdp のオリジンをパースします。
		Origin origin = sdp.getOrigin();
		String rawAddrType = origin.getAddrType();
		String rawAddr = origin.getAddress();
		InetAddress addrOfOrig;
		try {
			// A failure to resolve the origin address is only logged; the value is used for that
			// log line and nothing else.
			addrOfOrig = InetAddress.getByName(rawAddr);
			/* don't check isAnyLocalAddress */
		} catch (UnknownHostException e) {
			addrOfOrig = null;
			log.logError("failed to parse orig.addr: addr=[" + rawAddr + "]", e);
		}
		this.origin = origin;

		// step2: 接続アドレスをパースします。
		Connection connection = sdp.getConnection();
		String connRawAddrType = connection.getAddrType();
		String connRawAddr = connection.getAddress();
		InetAddress connAddr = null;
		try {
			connAddr = InetAddress.getByName(connRawAddr);
			if (connAddr.isAnyLocalAddress()) {
				anyLocalAddress = true;
			}
		} catch (UnknownHostException e) {
			log.logError("failed to parse conn.addr: addr=[" + connRawAddr + "]", e);
			// just pass
		}

		log.logInfo("remote addr: origin=[" + addrOfOrig + "], connection=[" + connAddr + "]");

		// step2.5: 接続アドレスをフィールドにセットします
		this.address = connAddr;

		// step3: メディア記述の数
		int ndesc = sdp.getMediaDescriptionCount();
		// Every audio description is processed in turn. port, cryptoSuite, ptime and direction are
		// overwritten each time, so the last audio description's values remain.
		for (int descIndex = 0; descIndex < ndesc; descIndex++) {
			// step3.1: Get the media description
			MediaDescription media = sdp.getMediaDescription(descIndex);

			// step3.2: ignore non-audio
			if (!"audio".equals(media.getMediaType())) {
				log.logDebug("skip unsupported media type. type=[" + media.getMediaType() + "]");
				continue;
			}

			// Any transport other than the two RTP profiles is logged and handled as plain
			// RTP/AVP.
			String protocol = media.getProtocol();
			boolean isCryptoSuiteMedia = false;
			if ("RTP/AVP".equals(protocol)) {
				isCryptoSuiteMedia = false;
			} else if ("RTP/SAVP".equals(protocol)) {
				isCryptoSuiteMedia = true;
			} else {
				log.logDebug("unsupported transport type. transport=[" + protocol + "]");
				isCryptoSuiteMedia = false;
			}

			// step3.3: get port number
			port = media.getPort();

			// step 3.4: parse codecs from sdp
			int ncodecs = media.getFormatCount();
			// Codec index is the 1-based position in the format list, so the TreeSet keeps offer
			// order. The count restarts for each media description, so a later description's codec
			// at a position already taken is not added.
			for (int i = 0; i < ncodecs; i++) {
				String ptypeRaw = media.getFormat(i);
				/* get codec only ptype is supported */
				Codec codec = null;
				// Each branch assigns codec and then continues. The finally block still runs on
				// continue, and it is where a non-null codec is added, so every path, including an
				// exception, goes through it.
				try {
					int ptype = Integer.parseInt(ptypeRaw);
					log.logInfo("ptype=[" + ptype + "]");
					// static
					if (ptype == 0 || ptype == 3 || ptype == 18 || ptype == 8 || ptype == 9) {
						codec = parseStaticCodec(i + 1, media, ptype);
						continue;
					}

					// Dynamic payload types are told apart only by their rtpmap encoding name. A
					// ptype with no rtpmap gets null here and falls through to the unknown-codec
					// path.
					String codecName = getCodecName(media, ptype);
					if ("AMR".equalsIgnoreCase(codecName)) {
						codec = parseAmrCodec(i + 1, media, ptype);
						continue;
					}
					if ("telephone-event".equalsIgnoreCase(codecName)) {
						codec = parseDtmfCodec(i + 1, media, ptype);
						continue;
					}
					if ("SILK".equalsIgnoreCase(codecName)) {
						// NumberFormatException is a subclass of IllegalArgumentException. A
						// non-numeric SILK clock rate is therefore caught here, not by the outer
						// handler, and leaves codec null.
						try {
							codec = parseSilkCodec(i + 1, media, ptype);
						} catch (IllegalArgumentException ex) {
							log.logNotice("failed to parse silk sdp : " + ex.getMessage());
						}
						continue;
					}
					// NOTE: it maybe dangerous to ignore illegal codec
					log.logNotice("skip unknown codec. ptype=[" + ptype + "], codec=[" + codecName + "]");
					continue;
				} catch (NumberFormatException e) {
					log.logError("skip illegal format. format=[" + ptypeRaw + "]", e);
					continue;
				} finally {
					if (codec != null) {
						addCodec(codec);
					}
				}
			}

			//
			// Step3.5: crypto;
			//
			if (isCryptoSuiteMedia) {
				// Relies on session having been set before parsing, which is why the SDP
				// constructor assigns session first.
				int preferedSuites = session.getDefaultSuite();
				this.cryptoSuite = media.getCryptoAttribute(preferedSuites);
				if (this.cryptoSuite == null) {
					log.logNotice("failed to negotiate crypto suite");
				}
			}

			// Step3.6 to parse each attributes.
			addDefaultAttributes(media, sdp);

			// The loop applies the last value it sees for each attribute name, including any
			// session-level direction copied in just above. rtpmap, fmtp and crypto are skipped
			// here because the codec and crypto steps already handled them.
			int natts = media.getAttributeCount();
			log.logNotice("DEBUG: attribute: count=[" + natts + "]");
			for (int i = 0; i < natts; i++) {
				SdpAttribute attr = media.getAttribute(i);
				String name = attr.getName();
				String value = attr.getValue();
				log.logNotice("DEBUG: attribute: name=[" + name + "], value=[" + value + "]");
				if (name == null) {
					// NOTE: do nothing ...
					log.logNotice("illegal attribute. name is null");
				} else if ("rtpmap".equals(name) || "fmtp".equals(name) || "crypto".equals(name)) {
					log.logInfo("skip known attribute. name=[" + name + "]");
				} else if ("ptime".equals(name)) {
					try {
						this.ptime = Integer.parseInt(value);
					} catch (NumberFormatException e) {
						log.logError("unexpected ptime value [" + value + "]", e);
					}
				} else if ("maxptime".equals(name)) {
					try {
						this.maxPtime = Integer.parseInt(value);
					} catch (NumberFormatException e) {
						log.logError("unexpected maxptime value [" + value + "]", e);
					}
				} else if ("sendrecv".equals(name)) {
					this.direction = 0;
				} else if ("sendonly".equals(name)) {
					this.direction = 1;
				} else if ("recvonly".equals(name)) {
					this.direction = 2;
				} else if ("inactive".equals(name)) {
					this.direction = 3;
				} else {
					log.logNotice("skip unknown attribute: name=[" + name + "], value=[" + value + "]");
				}
			}
		}
	}

	/**
	 * Throws IllegalArgumentException on a missing rtpmap, an unsupported clock rate, or a bad
	 * fmtp value. The caller logs the exception and drops the codec.
	 */
	private SilkCodec parseSilkCodec(int payloadCursor, MediaDescription media, int ptype) {
		SdpAttribute[] specificAttrs = media.getAttributes("" + ptype);
		RtpMapAttribute rpmap = findRtpmap(specificAttrs);
		if (rpmap == null) {
			throw new IllegalArgumentException("no rtpmap attribute");
		}
		int clock = Integer.parseInt(rpmap.getClockRate());
		int codecId = 0;
		// Maps the clock rate to a codec id: 8000→6, 12000→7, 16000→8, 24000→9. SilkCodec maps the
		// id back to the same rate.
		if (clock == 8000) {
			codecId = 6;
		} else if (clock == 12000) {
			codecId = 7;
		} else if (clock == 16000) {
			codecId = 8;
		} else if (clock == 24000) {
			codecId = 9;
		} else {
			throw new IllegalArgumentException("unexpected clock rate,[" + clock + "]");
		}
		SilkCodec codec = new SilkCodec(payloadCursor, ptype, codecId);
		// Each recognised fmtp parameter calls a setter that rebuilds the codec's cached fmtp
		// attribute. Unknown names are ignored.
		FmtpAttribute[] fmtps = getValueAttributes(specificAttrs);
		for (FmtpAttribute vmap : fmtps) {
			String value = vmap.getParameters();
			StringTokenizer st = new StringTokenizer(value, ";");
			while (st.hasMoreTokens()) {
				String param = st.nextToken().trim();
				int index = param.indexOf("=");
				if (index <= 0) {
					continue;
				}
				String name = param.substring(0, index).trim();
				String paramValue = param.substring(index + 1).trim();
				if ("maxaveragebitrate".equals(name)) {
					codec.setMaxAverageBitrate(paramValue);
				} else if ("useinbandfec".equals(name)) {
					codec.setUseInbandFec(paramValue);
				} else if ("usedtx".equals(name)) {
					codec.setUseDtx(paramValue);
				}
			}
		}
		return codec;
	}

	public void setCryptoSuite(CryptoAttribute cryptoSuite) {
		this.cryptoSuite = cryptoSuite;
	}

	public void setMaxPtime(int maxPtime) {
		this.maxPtime = maxPtime;
	}

	public void setPtime(int ptime) {
		this.ptime = ptime;
	}

	/**
	 * Unlike updateDirection, this leaves the session's updated time unchanged.
	 */
	void setDirection(int direction) {
		this.direction = direction;
	}

	/**
	 * Builds the stream from a remote offer or answer by parsing it. Fields not found in the SDP
	 * keep their defaults.
	 */
	MediaStream(MediaNegotiator session, int mediaType, SdpContent content) {
		this.codecs = new TreeSet<Codec>(new CodecOrderComparator());
		this.origin = null;
		this.session = session;
		this.mediaType = mediaType;
		parseSessionDescription(content.getSession());
	}

	/**
	 * Builds a local stream on the session's local address. It has no codecs, crypto or origin
	 * until they are added or set.
	 */
	MediaStream(MediaNegotiator session, int mediaType, int port) {
		this.codecs = new TreeSet<Codec>(new CodecOrderComparator());
		this.origin = null;
		this.session = session;
		this.mediaType = mediaType;
		this.address = session.getLocalAddress();
		this.port = port;
	}

	public void setAnyLocalAddress(boolean anyLocal) {
		this.anyLocalAddress = anyLocal;
	}

	/**
	 * Relies on address being non-null. The origin uses the session's created and updated times as
	 * session id and version, so calls that bump the updated time change the emitted version.
	 */
	public SessionDescription toSessionDescription() {
		SessionDescription sdp = new SessionDescription();
		String addr = address.getHostAddress();
		sdp.setOrigin(
				new Origin("-", "" + session.getCreatedAt(), "" + session.getUpdatedAt(), "IN", "IP4", addr));
		sdp.setSessionName("-");
		// The connection line uses the wildcard address when anyLocalAddress is set; the origin
		// still carries the real address.
		sdp.setConnection(anyLocalAddress ? Connection.ofAnyAddress(false) : Connection.ofAddress(addr, false));
		sdp.setTiming(0, 0);
		MediaDescription audio = new MediaDescription();
		audio.setMediaType("audio");
		audio.setPort(port);
		audio.setProtocol(cryptoSuite != null ? "RTP/SAVP" : "RTP/AVP");
		// Formats follow the codec set's index order, and the rtpmap/fmtp loop below uses the same
		// order.
		for (Codec codec : codecs) {
			audio.addFormat("" + codec.getPtype());
		}
		if (cryptoSuite != null) {
			audio.addAttribute(cryptoSuite);
		}
		for (Codec codec : codecs) {
			audio.addAttribute(codec.toRtpmap());
			if (codec.needsFmtp()) {
				audio.addAttribute(codec.toFmtp());
			}
		}
		// ptime is always written, even while it is still -1.
		SdpAttribute attr = new SdpAttribute();
		{
			attr.setName("ptime");
			attr.setValue("" + this.ptime);
			audio.addAttribute(attr);
		}
		attr = new SdpAttribute();
		{
			String attrName = null;
			switch (direction) {
			case 0:
				attrName = "sendrecv";
				break;
			case 1:
				attrName = "sendonly";
				break;
			case 2:
				attrName = "recvonly";
				break;
			case 3:
				attrName = "inactive";
				break;
			default:
				break;
			}
			// unknown direction leaves the attribute name unset
			if (attrName != null) {
				attr.setName(attrName);
			}
			audio.addAttribute(attr);
		}
		sdp.addMediaDescription(audio);
		return sdp;
	}

	/**
	 * Advances the session's updated time so the next toSessionDescription carries a new origin
	 * version.
	 */
	public void updateDirection(int direction) {
		session.setUpdatedAt(System.currentTimeMillis());
		this.direction = direction;
	}

	/**
	 * Access to the codec set in this and the following accessors is synchronised on the set
	 * itself.
	 */
	public void addCodec(Codec codec) {
		synchronized (codecs) {
			codecs.add(codec);
		}
	}

	/**
	 * Returns the number of codecs in the set.
	 */
	public int getPtype() {
		synchronized (codecs) {
			return codecs.size();
		}
	}

	/**
	 * Matches the internal encoding id held in payloadType, not the on-the-wire ptype. Returns
	 * null if no codec has that id.
	 */
	public Codec getCodecByPayloadType(int payloadType) {
		synchronized (codecs) {
			for (Codec codec : codecs) {
				if (codec.getPayloadType() == payloadType) {
					return codec;
				}
			}
			return null;
		}
	}

	public InetAddress getAddress() {
		return address;
	}

	public CryptoAttribute getCryptoSuite() {
		return cryptoSuite;
	}

	/**
	 * Returns the codec with the lowest index, which is the earliest one in the parsed format
	 * list.
	 */
	public Codec firstCodec() {
		synchronized (codecs) {
			if (codecs.size() <= 0) {
				return null;
			}
			return codecs.iterator().next();
		}
	}

	public int getMaxPtime() {
		return maxPtime;
	}

	/**
	 * Returns a snapshot array, so callers can iterate it without holding the set's lock.
	 */
	protected Codec[] getCodecArray() {
		synchronized (codecs) {
			return codecs.toArray(new Codec[0]);
		}
	}

	public int getPort() {
		return port;
	}

	public int getPtime() {
		return ptime;
	}

	public Origin getOrigin() {
		return origin;
	}

	public int getDirection() {
		return direction;
	}

	public boolean isVideo() {
		return mediaType == 2;
	}

	/**
	 * Two streams are the same endpoint only when both address and port are equal.
	 */
	public boolean isSameEndpoint(MediaStream other) {
		try {
			// there could be NP here ...
			if (!this.address.equals(other.address)) {
				return false;
			}
			if (this.port != other.port) {
				return false;
			}
		} catch (Exception e) {
			// any exception means not the same endpoint
			return false;
		}
		return true;
	}

	public boolean isAnyLocalAddress() {
		return anyLocalAddress;
	}

	/**
	 * Bumps the session version and regenerates the crypto key, so the next generated SDP
	 * advertises a new key. Without a crypto suite it does nothing.
	 */
	public void touch() {
		// NOTE do nothing if no crypto Suite
		if (cryptoSuite != null) {
			session.setUpdatedAt(System.currentTimeMillis());
			cryptoSuite.regenerateKey();
		}
	}

	private static final class CodecOrderComparator implements Comparator<Codec> {
		@Override
		public int compare(Codec first, Codec second) {
			// Sorts by ascending index. A result of 0 makes the TreeSet treat two codecs as
			// duplicates.
			return first.index - second.index;
		}
	}

	public static class Codec implements Cloneable {
		/**
		 * index is the codec's order position, ptype is the RTP payload type number written in the
		 * m= line and in rtpmap/fmtp, and payloadType is the internal encoding id passed to
		 * CodecNames.nameOf.
		 */
		protected int index;
		protected int ptype;
		protected int payloadType;
		protected int clockRate;

		public Codec(int index, int ptype, int payloadType, int clockRate) {
			this.index = index;
			this.ptype = ptype;
			this.payloadType = payloadType;
			this.clockRate = clockRate;
		}

		@Override
		public Codec clone() throws CloneNotSupportedException {
			Codec newCodec = (Codec) super.clone();
			newCodec.index = index;
			newCodec.ptype = ptype;
			newCodec.payloadType = payloadType;
			newCodec.clockRate = clockRate;
			return newCodec;
		}

		public int getPayloadType() {
			return payloadType;
		}

		public void setIndex(int index) {
			this.index = index;
		}

		/* codec suport fmtp, override */
		public FmtpAttribute toFmtp() {
			return null;
		}

		public int getPtype() {
			return ptype;
		}

		/**
		 * The encoding name is derived from the internal id, not from a parsed rtpmap. For
		 * example, an AMR codec gives CodecNames.nameOf(0).
		 */
		public RtpMapAttribute toRtpmap() {
			RtpMapAttribute attr = new RtpMapAttribute();
			attr.setPayloadType(ptype);
			attr.setEncodingName(CodecNames.nameOf(payloadType));
			attr.setClockRate("" + clockRate);
			return attr;
		}

		// needs fmtp attribute ?
		public boolean needsFmtp() {
			return false;
		}
	}

	/**
	 * Always reports needsFmtp, with the fixed parameter "annexb=no".
	 */
	public static class G729Codec extends Codec {
		public G729Codec(int index, int ptype, int payloadType, int clockRate) {
			super(index, ptype, payloadType, clockRate);
		}

		@Override
		public FmtpAttribute toFmtp() {
			FmtpAttribute attr = new FmtpAttribute();
			attr.setFormat("" + ptype);
			// NOTE: assume annexb is always "no"
			attr.setParameters("annexb=no");
			return attr;
		}

		// needs fmtp attribute ?
		@Override
		public boolean needsFmtp() {
			return true;
		}
	}

	/**
	 * octetAlign starts at 1, so a new AMR codec always needs an fmtp line.
	 */
	public static class AmrCodec extends Codec {
		private int octetAlign = 1;
		private TreeSet<Integer> modeSet;

		public AmrCodec(int index, int ptype, int payloadType, int clockRate) {
			super(index, ptype, payloadType, clockRate);
			modeSet = new TreeSet<Integer>();
		}

		@Override
		public FmtpAttribute toFmtp() {
			FmtpAttribute fmtp = new FmtpAttribute();
			fmtp.setFormat("" + ptype);
			StringBuffer buf = new StringBuffer();
			// Examples: octetAlign 1 with modes {0,2,5} gives "octet-align=1; mode-set=0,2,5";
			// octetAlign 1 with all eight modes gives "octet-align=1"; octetAlign 0 with modes {7}
			// gives "mode-set=7".
			if (0 != octetAlign) {
				buf.append("octet-align");
				buf.append("=");
				buf.append(octetAlign);
				buf.append("; ");
			}
			// NOTE: mode-set is written only when the mode set is incomplete (fewer than 8)
			if (modeSet.size() < 8) {
				buf.append("mode-set");
				buf.append("=");
				// Modes come out in ascending order because modeSet is a TreeSet.
				for (Iterator<Integer> i = modeSet.iterator(); i.hasNext();) {
					buf.append(i.next() + ",");
				}
				// remove trailing comma
				buf.deleteCharAt(buf.length() - 1);
			} else {
				// remove trailing '; '
				int length = buf.length();
				if (length > 2) {
					buf.delete(length - 2, length);
				}
			}
			fmtp.setParameters(buf.toString());
			return fmtp;
		}

		/**
		 * Returns false only when octetAlign is 0 and the set holds eight or more modes, which is
		 * the only case where toFmtp would produce an empty parameter string.
		 */
		@Override
		public boolean needsFmtp() {
			// if octetAlign is 0, and mode Set is complete,
			// then it needs no parameter so no fmtp
			return (octetAlign != 0 || modeSet.size() < 8) ? true : false;
		}

		public void setOctetAlign(int octetAlign) {
			this.octetAlign = octetAlign;
		}

		public void addMode(int mode) {
			modeSet.add(mode);
		}

		/**
		 * The mode set is copied into a new TreeSet, so changing the clone's modes leaves the
		 * original's unchanged.
		 */
		@Override
		public AmrCodec clone() throws CloneNotSupportedException {
			AmrCodec clone = (AmrCodec) super.clone();
			clone.octetAlign = this.octetAlign;
			clone.modeSet = new TreeSet<Integer>();
			clone.modeSet.addAll(this.modeSet);
			return clone;
		}

		/**
		 * With eight or more modes this returns 7 without scanning. Otherwise it returns the
		 * highest mode in the set, or 0 for an empty set.
		 */
		public int largestMode() {
			// if mode complete
			if (modeSet.size() >= 8) {
				return 7;
			}
			int max = 0;
			for (Integer mode : modeSet) {
				if (max <= mode) {
					max = mode;
				}
			}
			return max;
		}
	}

	/**
	 * fmtpAttribute stays null until one of the fmtp setters runs, so a freshly built codec writes
	 * no fmtp line.
	 */
	public static class SilkCodec extends Codec {
		private int frameSize;
		private boolean useInbandFec;
		private boolean useDtx;
		private int complexity;
		private int maxBitrate;
		private FmtpAttribute fmtpAttribute;

		/**
		 * The third argument is a codec id from 6 to 9. It is stored as payloadType, and
		 * clockRateOf turns it into the real clock rate; any other id throws from clockRateOf
		 * before the body runs.
		 */
		public SilkCodec(int index, int ptype, int clockRate) {
			super(index, ptype, clockRate, clockRateOf(clockRate));
			this.frameSize = 20;
			this.useInbandFec = true;
			this.useDtx = false;
			this.complexity = 0;
			this.maxBitrate = 0;
			this.fmtpAttribute = null;
			// Frame size follows the codec id: 6→20, 7→25, 8→30, 9→40.
			if (6 == clockRate) {
				this.frameSize = 20;
			} else if (7 == clockRate) {
				this.frameSize = 25;
			} else if (8 == clockRate) {
				this.frameSize = 30;
			} else if (9 == clockRate) {
				this.frameSize = 40;
			} else {
				return;
			}
		}

		private static int clockRateOf(int clockRate) {
			if (6 == clockRate) {
				return 8000;
			} else if (7 == clockRate) {
				return 12000;
			} else if (8 == clockRate) {
				return 16000;
			} else if (9 == clockRate) {
				return 24000;
			}
			throw new IllegalArgumentException("unknown codec");
		}

		/**
		 * Every fmtp setter calls this, so the cached attribute always reflects the latest values.
		 * For example, with defaults and usedtx=1 it builds
		 * "maxaveragebitrate=20;useinbandfec=1;usedtx=1".
		 */
		private void buildFmtp() {
			StringBuffer buf = new StringBuffer().append("maxaveragebitrate").append("=").append("" + frameSize).append(";")
					.append("useinbandfec").append("=").append(useInbandFec ? "1" : "0").append(";")
					.append("usedtx").append("=").append(useDtx ? "1" : "0");
			FmtpAttribute fmtp = new FmtpAttribute();
			fmtp.setFormat("" + getPtype());
			fmtp.setParameters(buf.toString());
			this.fmtpAttribute = fmtp;
		}

		@Override
		public Codec clone() throws CloneNotSupportedException {
			SilkCodec clone = (SilkCodec) super.clone();
			clone.frameSize = this.frameSize;
			clone.useInbandFec = this.useInbandFec;
			clone.useDtx = this.useDtx;
			// The clone shares the same fmtp attribute object until either copy calls a setter,
			// which replaces its own reference.
			clone.fmtpAttribute = this.fmtpAttribute;
			clone.complexity = this.complexity;
			clone.maxBitrate = this.maxBitrate;
			return clone;
		}

		@Override
		public FmtpAttribute toFmtp() {
			return fmtpAttribute;
		}

		@Override
		public boolean needsFmtp() {
			return (fmtpAttribute != null);
		}

		public int getMaxBitrate() {
			return maxBitrate;
		}

		public int getFrameSize() {
			return frameSize;
		}

		public int getComplexity() {
			return complexity;
		}

		public boolean isDtx() {
			return useDtx;
		}

		public boolean isInbandFec() {
			return useInbandFec;
		}

		public void setComplexity(int complexity) {
			this.maxBitrate = complexity;
		}

		/**
		 * Only "0" or "1", after trimming, is accepted; anything else, including null, throws
		 * IllegalArgumentException.
		 */
		public void setUseDtx(String paramValue) {
			if (paramValue == null || !paramValue.trim().equals("0") && !paramValue.trim().equals("1")) {
				throw new IllegalArgumentException("usedtx has illegal value,value=[" + paramValue + "]");
			}
			try {
				setDtx(Integer.parseInt(paramValue) == 1 ? true : false);
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("failed to set usesetdtx", e);
			}
		}

		/**
		 * Rebuilds the cached fmtp, which makes needsFmtp return true from then on.
		 */
		public void setDtx(boolean use) {
			this.useDtx = use;
			buildFmtp();
		}

		public void setUseInbandFec(String paramValue) {
			if (paramValue == null || !paramValue.trim().equals("0") && !paramValue.trim().equals("1")) {
				throw new IllegalArgumentException("useinbandfec has illegal value,value=[" + paramValue + "]");
			}
			try {
				setInbandFec(Integer.parseInt(paramValue) == 1 ? true : false);
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("failed to set useinbandfec", e);
			}
		}

		public void setInbandFec(boolean use) {
			this.useInbandFec = use;
			buildFmtp();
		}

		/**
		 * The value is stored in frameSize, which buildFmtp writes as the maxaveragebitrate
		 * parameter.
		 */
		public void setMaxBitrate(int frameSize) {
			this.frameSize = frameSize;
			buildFmtp();
		}

		/**
		 * A non-numeric value becomes an IllegalArgumentException, which parseSessionDescription
		 * catches.
		 */
		public void setMaxAverageBitrate(String paramValue) {
			try {
				this.setMaxBitrate(Integer.parseInt(paramValue));
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("failed to set maxaveragebitrate", e);
			}
		}

		public void setBitrateIndex(int index) {
			this.complexity = index;
		}
	}

	/**
	 * Uses 999 as its internal encoding id and a fixed 8000 clock rate. It always emits an fmtp
	 * line carrying the digits string.
	 */
	public static class DtmfCodec extends Codec {
		private String digits = "0-15";

		public DtmfCodec(int index, int ptype) {
			super(index, ptype, 999, 8000);
		}

		@Override
		public Codec clone() throws CloneNotSupportedException {
			MediaStream.DtmfCodec clone = (MediaStream.DtmfCodec) super.clone();
			clone.digits = digits;
			return clone;
		}

		/**
		 * Writes the digits string exactly as stored, e.g. "0-15" by default or whatever parameter
		 * string parseDtmfCodec copied from the offer.
		 */
		@Override
		public FmtpAttribute toFmtp() {
			FmtpAttribute fmtp = new FmtpAttribute();
			fmtp.setFormat("" + ptype);
			fmtp.setParameters(digits);
			return fmtp;
		}

		@Override
		public boolean needsFmtp() {
			// anyway it have digits parameter
			return true;
		}

		public void setDigits(String digits) {
			this.digits = digits;
		}
	}
}
