/*
 * Builds and negotiates the local and remote media descriptions of one call for an SDP
 * offer/answer exchange. Local media is assembled from call settings in configureMedia, chosen by
 * network type, while remote media is built from received SDP. negotiate keeps the remote codecs
 * that also exist locally and mirrors the direction, and createLocalMedia turns that result into
 * the answer stream. The fields localMedia, remoteMedia, negotiatedMedia, localAnswerMedia and
 * previousRemoteMedia carry state between calls: an offer is set first with createLocalOffer or
 * setRemoteOfferSdp, then the answer side fills in the rest. negotiateMedia caches its result
 * until clearNegotiation, setRemoteOfferSdp or refreshLocalOffer resets it.
 */
package sip.session;

import java.net.InetAddress;

import app.log2.LogSink;
import logging.LoggerFactory;
import mime.SdpContent;
import net.elnerel.CryptoAttribute;
import sip.core2.NetworkTypeNames;
import sip.core2.ProfileRegistry;

/**
 * This class is available for Media negotiation.
 * 
 */
class MediaNegotiator{
    private static final LogSink log = LoggerFactory.getLogger(MediaNegotiator.class);
    /** Crypto suite values for aes_cm_128_hmac_sha1_32 and aes_cm_128_hmac_sha1_80. */
    protected static final int[] suiteTypes={  
        1,
        3,
    };
    
    /**
     * Source of every integer, boolean and string setting read here, each looked up by numeric
     * key.
     */
    private CallSettingNames config;

	/**
	 * Local media of the current exchange: the offer from createLocalOffer, or the answer from
	 * createLocalAnswer or refreshLocalOffer; null after setRemoteOfferSdp.
	 */
	private MediaStream localMedia;
	/**
	 * Remote media from the latest received SDP, offer or answer; null after clearNegotiation or
	 * refreshLocalOffer.
	 */
	private MediaStream remoteMedia;
	/**
	 * Cached negotiate result; negotiateMedia returns it unchanged while it is non-null.
	 */
	private MediaStream negotiatedMedia;
	private final long createdAt = System.currentTimeMillis();
	/**
	 * Changed only through setUpdatedAt.
	 */
	private long updatedAt = System.currentTimeMillis();
	
	/**
	 * Remote media kept when the negotiation is cleared; used when no
	 * remote media is set at negotiation time.
	 */
	private MediaStream previousRemoteMedia = null;
	
	/**
	 * Local media created from the negotiated media.
	 */
	private MediaStream localAnswerMedia = null;
	
	/**
	 * Profile mode, tested with ProfileRegistry for the NCOM FMC handling of ptime and crypto.
	 */
	private int mode;
	private InetAddress localAddress;
	/**
	 * A value starting with "vpn;" makes crypto on some NCOM FMC profiles depend on the VPN state.
	 */
	private String routeTag;
	/**
	 * Provides the listener notified in negotiate and the core queried for VPN state; null after
	 * detechSession.
	 */
	private CallSession session;

    /**
     * Sets configuration.
     */
    MediaNegotiator(int mode, CallSettingNames config,
    			InetAddress localAddress, String routeTag, CallSession session) {
        this.mode = mode;
    	this.config = config;
    	this.localAddress = localAddress;
    	this.routeTag = routeTag;
    	this.session = session;
    }

    /**
     * Applies the remote codec's SILK-specific values to the negotiated clone; it returns true in
     * every case, so inside the condition in negotiate only the codec-count test decides.
     */
    private boolean copyMediaParams(MediaStream.SilkCodec from, MediaStream.SilkCodec to) {
        to.setMaxBitrate(from.getFrameSize());
        to.setInbandFec(from.isInbandFec());
        to.setDtx(from.isDtx());
        return true;
    }
    
    /**
     *Generates a media stream which is available for the answer.
     */
    private MediaStream negotiate(MediaStream localMedia, MediaStream remoteMedia) {

		// The listener sees both streams before negotiation starts; any Throwable it throws is
		// logged and ignored so negotiation still proceeds.
		if(session != null) {
			CallSession.SessionUser listener = session.getUser();
			if (listener != null) {
				try {
					listener.onMediaChanged(localMedia, remoteMedia);
				} catch (Throwable ex) {
					log.logWarning("onNegotiation failed", ex);
				}
			}
		}

        MediaStream negotiatedMedia = new MediaStream(this, 3, localMedia.getPort());
        MediaStream.Codec[] remoteCodecs = remoteMedia.getCodecArray();
        // limit on the codec count; raised by each out-of-band DTMF codec added
        int ptype = 1;
        
        // Walks codecs in remote order; each match keeps its remote position as index, e.g. a
        // match at remote position 2 gets index 2 even if earlier codecs were skipped.
        for (int i = 0; i < remoteCodecs.length; i++) {
            MediaStream.Codec codec = remoteCodecs[i];
            // Matching is by payload type only, so a remote codec with no local counterpart is
            // dropped.
            MediaStream.Codec localCodec = localMedia.getCodecByPayloadType(codec.getPayloadType());
            if (localCodec == null) {
                continue;
            }
            try{
		    	// The clone starts from the local codec, so local parameters stay unless
		    	// overwritten below.
		    	MediaStream.Codec negotiatedCodec = (MediaStream.Codec)localCodec.clone();
		    	negotiatedCodec.setIndex(i);
				if (localCodec.getPayloadType()==0) {
					// AMR codecs are type-checked but not added
					MediaStream.AmrCodec remoteAmr = (MediaStream.AmrCodec)codec;
					MediaStream.AmrCodec negotiatedAmr = (MediaStream.AmrCodec)negotiatedCodec;
				}else if (isStandardCodec(negotiatedCodec)) {
					if (negotiatedMedia.getPtype() < ptype
							&& copyMediaParams((MediaStream.SilkCodec)codec, (MediaStream.SilkCodec)negotiatedCodec)) {
						negotiatedMedia.addCodec(negotiatedCodec);
					}
				}
				else if (localCodec.getPayloadType() == 999) {
					// Payload type 999 is the out-of-band DTMF codec that configureMedia adds
					// under the same setting test, so it is kept only while that mode is still
					// configured.
					if (this.config.getInt(65564) == 2) {
						negotiatedMedia.addCodec(negotiatedCodec);
						ptype++;
					}
				}else if (negotiatedMedia.getPtype() < ptype) {
					negotiatedMedia.addCodec(negotiatedCodec);
				}
	    	} catch (CloneNotSupportedException e) {
	            // codec is skipped
	    	}
        }
        
        // Crypto goes into the result only when both sides carry a suite, and then the local suite
        // is used.
        if (localMedia.getCryptoSuite() != null) {
			if (remoteMedia.getCryptoSuite() != null) {
				negotiatedMedia.setCryptoSuite(localMedia.getCryptoSuite());
			}
		}
        // A positive remote ptime wins; otherwise NCOM FMC profiles use setting 65556 and others
        // 20, e.g. remote ptime 0 in a non-FMC mode gives 20.
        negotiatedMedia.setPtime(remoteMedia.getPtime() > 0 ? remoteMedia.getPtime() : (ProfileRegistry.isNcomFmc(mode) ? this.config.getInt(65556) : 20));
        // Max ptime is set only for a positive configured value.
        if (this.config.getInt(65557) > 0) {
            negotiatedMedia.setMaxPtime(this.config.getInt(65557));
        }

        // the direction of the answer mirrors the remote direction
        switch(remoteMedia.getDirection()) {
        	case 1: negotiatedMedia.setDirection(2); break;
        	case 2: negotiatedMedia.setDirection(1); break;
        	case 3: negotiatedMedia.setDirection(3); break;
        	// Any direction other than 1, 2 or 3 yields 0; e.g. remote direction 1 gives 2.
        	default: negotiatedMedia.setDirection(0); break;
    	}
        return negotiatedMedia;
    }
    
    /**
     * Builds the answer stream from the negotiated codecs, each indexed by its position in the
     * negotiated list; codecs no longer found locally are skipped, and crypto, ptime, max ptime
     * and direction are carried over.
     */
    private MediaStream createLocalMedia(MediaStream localMedia, MediaStream negotiatedMedia) {
        log.logInfo("createLocalMedia2");
        
        MediaStream answerMedia = new MediaStream(this, 2, localMedia.getPort());
        MediaStream.Codec[] codecs = negotiatedMedia.getCodecArray();

        for (int i = 0; i < codecs.length; i++) {

            MediaStream.Codec codec = localMedia.getCodecByPayloadType(codecs[i].getPayloadType());
            if (codec == null) {
            	continue;
            }
            
            try {
		    	MediaStream.Codec clone = (MediaStream.Codec)codecs[i].clone();
		    	clone.setIndex(i);
		    	// For SILK codecs the local codec's settings are applied again on top of the
		    	// negotiated clone.
		    	if (codec instanceof MediaStream.SilkCodec) {
	                MediaStream.SilkCodec orig = (MediaStream.SilkCodec)codec;
	                MediaStream.SilkCodec newClone = (MediaStream.SilkCodec)clone;
	                newClone.setMaxBitrate(orig.getFrameSize());
	                newClone.setInbandFec(orig.isInbandFec());
	                newClone.setDtx(orig.isDtx());

		    	}
		    	answerMedia.addCodec(clone);
            } catch (CloneNotSupportedException e) {
                // codec is skipped
            }
        }

        if (negotiatedMedia.getCryptoSuite() != null) {
            answerMedia.setCryptoSuite(negotiatedMedia.getCryptoSuite());
        }
        // Non-positive ptime and max ptime values are not copied, leaving whatever the new stream
        // already holds.
        if (negotiatedMedia.getPtime() > 0) {
            answerMedia.setPtime(negotiatedMedia.getPtime());
        }
        if (negotiatedMedia.getMaxPtime() > 0) {
            answerMedia.setMaxPtime(negotiatedMedia.getMaxPtime());
        }
        answerMedia.setDirection(negotiatedMedia.getDirection());
        return answerMedia;
    }
    
    /**
     * Fills media with codecs, telephone-event, DTMF, crypto and ptime from settings; per-network
     * keys come in pairs, where key+1 holds the value for network types 1 and 6.
     */
    private void configureMedia(MediaStream media, int lNetworkType) {

    	// index 0 selects the mobile settings, index 1 the settings for network types 1 and 6
    	int tempIndex = 0;
    	if (lNetworkType == 1 || lNetworkType == 6) {
    		tempIndex = 1;
    	} else if (lNetworkType != 0){
            // Any type other than 0, 1 or 6 also falls back to the mobile settings, but is logged.
            log.logNotice("unexpected network type. use mobile settings. type=[" + NetworkTypeNames.nameOf(lNetworkType)+ "]");
        }

        //Codec
        if (this.config.getBoolean(131078 + tempIndex)) {
            MediaStream.AmrCodec codec = new MediaStream.AmrCodec(this.config.getInt(65570 + tempIndex), this.config.getInt(65566), 0, 8000);
            codec.setOctetAlign(this.config.getInt(65569));
            // A mode mask of 0 enables all eight AMR modes; otherwise bit i enables mode i, e.g.
            // mask 0x05 enables modes 0 and 2, and bits above 7 are ignored.
            if (this.config.getInt(65567 + tempIndex) == 0) {
	            for (int i = 0; i < 8; i++) {
	            	codec.addMode(i);
	            }
            } else {
                int mode = this.config.getInt(65567 + tempIndex);
                for (int i = 0; i < 8; i++) {
                    if ((1 << i & mode) != 0) {
                        codec.addMode(i);
                    }

                }
            }
            media.addCodec(codec);
        }
        if (this.config.getBoolean(131080 + tempIndex)) {
            media.addCodec(new MediaStream.Codec(this.config.getInt(65572 + tempIndex), 8, 1, 8000));
        }
        if (this.config.getBoolean(131082 + tempIndex)) {
            media.addCodec(new MediaStream.Codec(this.config.getInt(65574 + tempIndex), 0, 2, 8000));
        }
        if (this.config.getBoolean(131084 + tempIndex)) {
            media.addCodec(new MediaStream.Codec(this.config.getInt(65576 + tempIndex), 9, 3, 8000));
        }
        if (this.config.getBoolean(131086 + tempIndex)) {
            media.addCodec(new MediaStream.G729Codec(this.config.getInt(65578 + tempIndex), 18, 4, 8000));
        }

        // Network types 1 and 6 take SILK codecs from indexes 4 to 7, all others from 0 to 3; a
        // disabled codec comes back null and is skipped.
        if (tempIndex == 1) {
            MediaStream.Codec vaCodec;
            vaCodec = createCodecByIndex(4);
            if (vaCodec != null) {
    	        media.addCodec(vaCodec);
            }
    		vaCodec = createCodecByIndex(5);
            if (vaCodec != null) {
    	        media.addCodec(vaCodec);
            }
    		vaCodec = createCodecByIndex(6);
            if (vaCodec != null) {
    	        media.addCodec(vaCodec);
            }
    		vaCodec = createCodecByIndex(7);
            if (vaCodec != null) {
    	        media.addCodec(vaCodec);
            }
        } else {
            MediaStream.Codec vaCodec;
            vaCodec = createCodecByIndex(0);
            if (vaCodec != null) {
    	        media.addCodec(vaCodec);
            }
            vaCodec = createCodecByIndex(1);
            if (vaCodec != null) {
    	        media.addCodec(vaCodec);
            }
            vaCodec = createCodecByIndex(2);
            if (vaCodec != null) {
    	        media.addCodec(vaCodec);
            }
            vaCodec = createCodecByIndex(3);
            if (vaCodec != null) {
	            media.addCodec(vaCodec);
            }
            
        }

        MediaStream.Codec dtmfEventCodec;
        // Mobile settings read key 131123 for telephone-event, the others 131124.
        dtmfEventCodec = createTelephoneEvent(tempIndex == 0);
        if (dtmfEventCodec != null) {
            media.addCodec(dtmfEventCodec);
        }

        //Add codec for DTMF when out-of-band mode is configured
        if (this.config.getInt(65564) == 2) {
            // This is the codec negotiate keeps only under the same setting test.
            media.addCodec(new MediaStream.DtmfCodec(999, this.config.getInt(65565)));
        }

        //Security
        if(ProfileRegistry.isNcomFmc(mode)
        		&& ProfileRegistry.NCOM_FMC_B_PLUS_7 - ProfileRegistry.NCOM_FMC_B <= ProfileRegistry.getIndex(mode)) {
			// For NCOM FMC profiles whose index is at least NCOM_FMC_B_PLUS_7 minus NCOM_FMC_B, a
			// "vpn;" route tag ties crypto to the VPN state instead of the per-network setting;
			// this branch reads session, so it must still be attached.
			if (routeTag != null && routeTag.startsWith("vpn;")) {
				if (session.getCore().isVpnActive()) {
					CryptoAttribute attr = new CryptoAttribute(getDefaultSuite());
					media.setCryptoSuite(attr);
				}
			}else{
				if (this.config.getBoolean(131090 + tempIndex)) {
					CryptoAttribute attr = new CryptoAttribute(getDefaultSuite());
					media.setCryptoSuite(attr);
				}
			}
		}else{
			if (this.config.getBoolean(131090 + tempIndex)) {
				CryptoAttribute attr = new CryptoAttribute(getDefaultSuite());
				media.setCryptoSuite(attr);
			}
		}
        // Ptime and max ptime are set only for positive settings.
        if (this.config.getInt(65556) > 0) {
            media.setPtime(this.config.getInt(65556));
        }
        if (this.config.getInt(65557) > 0) {
            media.setMaxPtime(this.config.getInt(65557));
        }
        
    }

    private MediaStream.Codec createTelephoneEvent(boolean mobileSettings) {
	    	MediaStream.Codec telephonEevent = null;
	    	// Define telephone-event
	    	if (mobileSettings) {
				if (this.config.getBoolean(131123)) {
					telephonEevent = new MediaStream.Codec(this.config.getInt(1114167), 3, 5, 8000);
				}
			}else{
				if (this.config.getBoolean(131124)) {
					telephonEevent = new MediaStream.Codec(this.config.getInt(1114168), 3, 5, 8000);
				}
			}
	    	return telephonEevent;
    }

    /**
     * Indexes 0-3 and 4-7 pair with payload types 6 to 9 by index modulo 4, e.g. index 5 gives
     * payload type 7; any index outside 0-7 throws IllegalArgumentException.
     */
    private MediaStream.Codec createCodecByIndex(int index) {
    	MediaStream.Codec vaCodec;
		switch(index) {
		case 0:
		case 4:
			vaCodec = createCodec(CallSettingNames.CODEC_KEYS[index], 6);
			break;
		case 1:
		case 5:
			vaCodec = createCodec(CallSettingNames.CODEC_KEYS[index], 7);
			break;
		case 2:
		case 6:
			vaCodec = createCodec(CallSettingNames.CODEC_KEYS[index], 8);
			break;
		case 3:
		case 7:
			vaCodec = createCodec(CallSettingNames.CODEC_KEYS[index], 9);
			break;
		default:
			throw new IllegalArgumentException("unexpected index");
		}
		return vaCodec;
    }
    
    /**
     * Reads eight keys from CodecPty: enable flag, rtpmap id, rate, max bitrate, in-band FEC, DTX,
     * bitrate index and complexity; returns null when the codec is disabled.
     */
    private MediaStream.Codec createCodec(int[] CodecPty, int PayloadType) {
    	MediaStream.Codec vaCodec = null;
    	int rtpmapID;
        if (this.config.getBoolean(CodecPty[0])) {  //Codec enabling/disabling
			rtpmapID = this.config.getInt(CodecPty[1]);
			int rate = this.config.getInt(CodecPty[2]);
			vaCodec = new MediaStream.SilkCodec(rtpmapID, rate, PayloadType);
			MediaStream.SilkCodec SVaCodec = (MediaStream.SilkCodec)vaCodec;
			SVaCodec.setMaxBitrate(this.config.getInt(CodecPty[3]));
			SVaCodec.setInbandFec(this.config.getBoolean(CodecPty[4]));
			SVaCodec.setDtx(this.config.getBoolean(CodecPty[5]));
			SVaCodec.setBitrateIndex(this.config.getInt(CodecPty[6]));
			SVaCodec.setComplexity(this.config.getInt(CodecPty[7]));
			vaCodec = SVaCodec;
        }
        return vaCodec;
    }
    
    private boolean isStandardCodec(MediaStream.Codec codec) {
    	int codecPT = codec.getPayloadType();
    	if (codecPT == 6 || codecPT == 7 ||
    			codecPT == 8 || codecPT == 9) {
    		return true;
    	} else {
    		return false;
    	}
    }
	// Setting function of remote SDP information (Offer)
	public MediaStream createRemoteOffer(SdpContent sdp) {
		return new MediaStream(this, 1, sdp);
	}
	// Setting function of local IPAddress
	public void setLocalAddress(InetAddress local)  {
		this.localAddress = local;
	}
	public void setUpdatedAt(long updated)  {
		updatedAt = updated;
	}	
	// Setting function of remote SDP information (Answer)
	public boolean setRemoteAnswerSdp(SdpContent remote) {
		log.logInfo("setRemoteAnswerSdp");
		
		// Becomes true only when an earlier remote answer exists and isSameEndpoint reports a
		// different endpoint; the first answer always returns false.
		boolean isChangedMode = false;
		
		MediaStream m = new MediaStream(this, 2, remote);
		if (remoteMedia != null) {
			log.logInfo("overriding remote answer");
			if(!remoteMedia.isSameEndpoint(m)) {
				StringBuffer buffer = new StringBuffer("remote target is updated. ");
				InetAddress add = remoteMedia.getAddress();
				int port = remoteMedia.getPort();
				buffer.append("prev=[" + add + ":" + port + "] -> ");
				add = m.getAddress();
				port = m.getPort();
				buffer.append("new=[" + add + ":" + port + "]");
				log.logDebug(buffer.toString());
				isChangedMode = true;
			}
		}
		// Replaced in every case, even when the endpoint is unchanged.
		remoteMedia = m;
		
		return isChangedMode;
	}
	
	// Setting function of remote SDP information (Offer)
	public void setRemoteOfferSdp(SdpContent remote) {
		log.logInfo("setRemoteOfferSdp");
		// A new remote offer discards the local media and negotiation, so createLocalAnswer must
		// follow.
		remoteMedia = new MediaStream(this, 1, remote);
		localMedia=null;
		negotiatedMedia=null;
	}
	
	/**
	 * Detaches the session from this negotiator.
	 */
	public void detechSession() {
		session = null;
	}
	
	//Function to initialize remote SDP information
	public void clearNegotiation() {
		log.logInfo("clearNegotiation");
		// Kept so negotiateMedia can fall back to it when no remote media is set.
		if (remoteMedia != null) {
			previousRemoteMedia = remoteMedia;
		}
		remoteMedia = null;
		negotiatedMedia=null;
	}
	
    // Function to generate local media information (MediaStream) (only answer)
  	public MediaStream createLocalAnswer(int lPort, int lNetworkType) {
  		// Requires a remote offer from setRemoteOfferSdp; both the negotiated and answer streams
  		// are stored, and the answer becomes localMedia.
  		log.logInfo("createLocalAnswerSdp. lport=[" + lPort + "], ntype=[" + lNetworkType + "]");
  		MediaStream media = new MediaStream(this, 2, lPort);
  		configureMedia(media, lNetworkType);
  		negotiatedMedia = negotiate(media, remoteMedia);
  		localAnswerMedia = createLocalMedia(media, negotiatedMedia);
  		localMedia=localAnswerMedia;
  		return localMedia;
  	}
    // Function to generate local media information (MediaStream) (Only Offer)
  	public MediaStream createLocalOffer(int lPort, int lNetworkType) {
  		log.logInfo("createLocalOffer. lport=[" + lPort + "], ntype=[" + lNetworkType + "]");
  		MediaStream media = new MediaStream(this, 1, lPort);
  		configureMedia(media, lNetworkType);
  		// Only localMedia is set; negotiation waits for a remote answer and a call to
  		// negotiateMedia.
  		localMedia = media;
  		return localMedia;
  	}
  	
  	public MediaStream refreshLocalOffer() {
  		log.logInfo("createRefreshLocalOffer");
  		// Negotiates again against the current remote media and offers the resulting answer stream
  		// as the new local media, then clears remote and negotiated state; if a negotiated result
  		// is already cached, the earlier localAnswerMedia is reused without rebuilding.
  		if (remoteMedia != null) {
  			previousRemoteMedia = remoteMedia;
  		}
  		negotiateMedia();
  		localMedia=localAnswerMedia;
  		remoteMedia=null;
  		negotiatedMedia=null;
  		return localMedia;
  	}
  	
	public int getDefaultSuite(){
		// Unknown or absent names fall back to suiteTypes[0]; e.g. "aes_cm_128_hmac_sha1_80" gives
		// 3.
		String suiteStr = config.getString(196611);
		log.logInfo("default suite=["+suiteStr+"]");
		if ("aes_cm_128_hmac_sha1_32".equals(suiteStr)){
			return suiteTypes[0];
		}
		if ("aes_cm_128_hmac_sha1_80".equals(suiteStr)){
			return suiteTypes[1];
		}
		return suiteTypes[0];
	}
	
    /**
     * Returns local address of the media connection.
     * @return local address of the media connection
     */
    public InetAddress getLocalAddress() {
    	
    	return localAddress;
    }
    
    /**
     * Returns local cryptographic key.
     * @return cryptographic key
     */
    protected CryptoAttribute getLocalCryptoKey() {
    	if (localMedia == null){
    		return null;
    	}
        return localMedia.getCryptoSuite();
    }
    
    /**
     * Returns local media stream.
     * @return media stream
     */
    public MediaStream getLocalMedia() {
        return localMedia;
    }
    
    /**
     * Returns SDP information of answer based on LocalAnswerMedia. 
     * @return media stream
     */
    public MediaStream getAnswerMedia() {
    	log.logInfo("getLocalMedia2");
        return localAnswerMedia;
    }
   	
    /**
     * Returns port of local media stream.
     * @return port of media stream
     */
    public int getLocalPort() {
    	// -1 means no local media yet.
    	if (localMedia == null){
    		return -1;
    	}
        return localMedia.getPort();
    }
    
    /**
     * Returns media connection created time.
     * @return time created
     */
     public long getCreatedAt() {
    	 return createdAt;
     } 
     
     /**
      * Returns media connection updated time.
      * @return time updated
      */
     public long getUpdatedAt() {
    	 return updatedAt;
     } 
  
     /**
      * Process certain  negotiation amoung local and remote media stream.
      * @return negotiated media stream
      */
     public MediaStream negotiateMedia(){
  		log.logInfo("getNegotiated,negoMedia=["+negotiatedMedia+"],localMedia=["+localMedia+"],localMedia.isAnswer=["+(localMedia == null ? localMedia: localMedia.isVideo())+"],remote=["+remoteMedia+"],prevRemote=["+previousRemoteMedia+"]"); 

 		// Returned untouched until a clearing call sets it to null.
 		if (negotiatedMedia != null) {
 			return negotiatedMedia;
 		}
 		// localMedia must be set before this call; when isVideo() is true the local stream is
 		// returned as is and nothing is cached.
 		if (localMedia.isVideo()) {
 			return localMedia;
 		}
 		// Falls back to the remote media saved by clearNegotiation or refreshLocalOffer; at least
 		// one of the two must be non-null.
 		if(remoteMedia == null && previousRemoteMedia != null) {
 			log.logNotice("remote media is null...");
 			negotiatedMedia = negotiate(localMedia, previousRemoteMedia);
 		}else{
 			negotiatedMedia = negotiate(localMedia, remoteMedia);
 		}
  		// The answer stream is rebuilt on every fresh negotiation.
  		localAnswerMedia = createLocalMedia(localMedia, negotiatedMedia);
  		return negotiatedMedia;
  	}
  	
    /**
     * Returns SDP information of previous Answer.
     * @return media stream
     */
    public MediaStream getPreviousRemoteMedia() {
        return previousRemoteMedia;
    }
    
    /**
     * Returns remote address of the media connection.
     * @return remote address of the media connection
     */
    public InetAddress getRemoteAddress() {
    	if (remoteMedia == null){
    		return null;
    	}
    	return remoteMedia.getAddress();
    }
    
    
    /**
     * Returns remote cryptographic key.
     * @return cryptographic key
     */
    protected CryptoAttribute getRemoteCryptoKey() {
    	if (remoteMedia == null){
    		return null;
    	}
        return remoteMedia.getCryptoSuite();
    }
        
    /**
     * Returns the remote media while it is an offer not yet answered here.
     * @return media stream, or null
     */
    public MediaStream getRemoteOffer() {
        return (remoteMedia != null && !remoteMedia.isVideo()) ? remoteMedia : null;
    }

    /**
     * Returns the local media while it is an offer that no remote answer has met yet.
     * @return media stream, or null
     */
    public MediaStream getPendingOffer() {
        return (remoteMedia == null && localMedia != null && !localMedia.isVideo()) ? localMedia : null;
    }

    /**
     * Returns remote media stream.
     * @return media stream
     */
    public MediaStream getRemoteMedia() {
        return remoteMedia;
    }
    
    /**
     * Returns port number of remote media stream.
     * @return port number of media stream
     */
    public int getRemotePort() {
    	if (remoteMedia == null){
    		// -1 means no remote media yet.
    		return -1;
    	}
        return remoteMedia.getPort();
    }    
    
    /**
     * Checks the availability of crypt.
     * @return availability of crypt
     */
    protected boolean hasCrypto() {
        // True only when both streams exist and each carries a suite.
        return (getLocalCryptoKey() != null) && (getRemoteCryptoKey() != null);
    }
}
