/*
 * Holds the core framework's configuration for one profile, fills each setting it knows with a
 * default when built, and maps each key number to its name. The constructor passes the profile id
 * and the framework's getFuser() result to ConfigBase, then loadDefaults writes ints, booleans,
 * strings and one URI through the inherited setters. Key numbers carry their value kind in the
 * upper 16 bits: 65537 is 0x10001 for I_ ints, 131073 is 0x20001 for B_ booleans, 196609 is
 * 0x30001 for S_ strings, 327681 is 0x50001 for the U_ URI and 393217 is 0x60001 for the O_ key.
 */
package app.register;

import logging.LoggerFactory;
import sip.core2.ConfigBase;
import sip.core2.FrameworkException;
import sip.core2.ImsFramework;

public class CoreConfig extends ConfigBase{

	/*
	 * コンストラクタ
	 */
	public CoreConfig(
			String	profileId,
			ImsFramework	frame
			) {
		super(profileId, frame.getFuser());
		// The logger is set before loadDefaults because the catch block below writes to it.
		logger = LoggerFactory.getLogger(CoreConfig.class);
		// A FrameworkException from any setter is logged and swallowed, so the object is still
		// built, but the settings after the failing call are not written by this method.
		try {
			loadDefaults();
		} catch (FrameworkException e) {
			logger.logException("failed to init CoreConfig", e);
		}
	}

	/**
	 * The order follows the key groups, not the key numbers; for example, I_DAEMON_WAIT (65554)
	 * sits with the daemon settings although its number comes after the NGN ports. B_NGN_MODE and
	 * O_FEATURE_TAG_METHODS get no default here.
	 */
	private void loadDefaults() throws FrameworkException {
		setInt	(I_UICC_TYPE				,	0);
		setInt	(I_REGINFO_MODE				,	0);
		setInt	(I_REG_EXPIRES				,	3600);	// 1hour
		setInt	(I_REGINFO_EXPIRES			,	0);
		setInt	(I_PREF_TAG					,	2);		// qvalue mandatory
		setInt	(I_PATH_TAG					,	1);		// path feature support
		setInt	(I_BOOL_FEATURE_TAGS		,	0);
		setInt	(I_FEATURE_TAG_PRIORITY		,	-1);	// feature's priority to select register service.
		setInt	(I_DAEMON_RECOVERY			,	-1);	// daemon recover interval is not defined.
		setInt	(I_DEFAULT_RETRY			,	-1);	// daemon retry interval is not defined.
		setInt	(I_DAEMON_WAIT				, 	-1);
		
		setBoolean(B_CLEAR_REG				,	false);
		setBoolean(B_USE_ALLOW				,	false);
		setBoolean(B_USE_EXPIRES			,	false);
		setBoolean(B_AUTO_BOOT				,	true);
		setBoolean(B_WIFI_LOCK				,	false);	// WifiLockフラグ
		
		setString(S_FEATURE_TAG_CLASS		, 	null);
		setString(S_FEATURE_TAG_DUPLEX		, 	null);
		setString(S_FEATURE_TAG_MOBILITY	, 	null);
		setString(S_FEATURE_TAG_DESCRIPTION	, 	null);
		setString(S_FEATURE_TAG_EVENTS		, 	null);
		setString(S_FEATURE_TAG_EXTENSIONS	, 	null);
		setString(S_FEATURE_TAG_SCHEMES		, 	null);
		setString(S_FEATURE_TAG_ACTOR		, 	null);
		
		// PublicUIDはURI型で設定する
		setUri(U_PUBLIC_UID					, 	null);
		
		// This is the only NGN string with a non-null default; the other NGN strings below start
		// as null.
		setString(S_NGN_HTTP_ADDR			, 	"192.168.1.1");
		setString(S_NGN_TERMINAL_ID			, 	null);
		setString(S_NGN_USERNAME			, 	null);
		setString(S_NGN_PASSWORD			, 	null);
		setString(S_NGN_REGSV_ADDR			, 	null);
		setString(S_NGN_SIPSV_ADDR			, 	null);
		setString(S_NGN_SIP_DOMAIN			, 	null);
		setString(S_NGN_IP_TEL_NUM			, 	null);
		setString(S_NGN_HGW_TELNUM			, 	null);
		
		setInt	(I_NGN_HTTP_PORT			, 	80);
		setInt	(I_NGN_TERMINAL_TYPE		, 	2);
		// The RTP ports, DSCP and server ports all start at -1, which is outside the port range 0
		// to 65535, so they hold no usable port until set.
		setInt	(I_NGN_RTP_PORT1			,  -1);
		setInt	(I_NGN_RTP_PORT2			,  -1);
		setInt	(I_NGN_DSCP					, 	-1);
		setInt	(I_NGN_REGSV_PORT			, 	-1);
		setInt	(I_NGN_SIPSV_PORT			, 	-1);
	}

	/**
	 * Both ConfigBase hooks are overridden with empty bodies, so this class adds no check or
	 * reaction when a value is set.
	 */
	@Override
	public void onSet(int key, Object object) {
	}

	@Override
	public void onBeforeSet(int key, Object object) {
	}

	/**
	 * Delegates to the static keyName, so the name table can also be used without an instance.
	 */
	@Override
	public String getKeyName(int key) {
		return keyName(key);
	}

	/**
	 * A switch over each key constant of this class; any other number, such as a key from another
	 * config, returns "<UNKNOWN_CORE_KEY>". For example, keyName(65539) gives "I_REG_EXPIRES".
	 */
	public static final String keyName(int key) {
		switch(key) {
		case I_REG_EXPIRES:  					return "I_REG_EXPIRES";             
		case I_REGINFO_MODE:                	return "I_REGINFO_MODE";
		case I_REGINFO_EXPIRES:             	return "I_REGINFO_EXPIRES";
		case I_PREF_TAG:                    	return "I_PREF_TAG";
		case I_PATH_TAG:                    	return "I_PATH_TAG";
		case I_BOOL_FEATURE_TAGS:           	return "I_BOOL_FEATURE_TAGS";
		case I_FEATURE_TAG_PRIORITY:        	return "I_FEATURE_TAG_PRIORITY";
		case I_DAEMON_RECOVERY:             	return "I_DAEMON_RECOVERY";
		case I_DEFAULT_RETRY:               	return "I_DEFAULT_RETRY";
		case I_DAEMON_WAIT:						return "I_DAEMON_WAIT";
		case I_UICC_TYPE:						return "I_UICC_TYPE";
		case B_CLEAR_REG:                   	return "B_CLEAR_REG";
		case B_USE_ALLOW:                   	return "B_USE_ALLOW";
		case B_USE_EXPIRES:                 	return "B_USE_EXPIRES";
		case B_AUTO_BOOT:                   	return "B_AUTO_BOOT";
		case B_WIFI_LOCK:						return "B_WIFI_LOCK";	//WifiLockフラグ
		case S_FEATURE_TAG_CLASS:           	return "S_FEATURE_TAG_CLASS";
		case S_FEATURE_TAG_DUPLEX:          	return "S_FEATURE_TAG_DUPLEX";
		case S_FEATURE_TAG_MOBILITY:        	return "S_FEATURE_TAG_MOBILITY";
		case S_FEATURE_TAG_DESCRIPTION:     	return "S_FEATURE_TAG_DESCRIPTION";
		case S_FEATURE_TAG_EVENTS:          	return "S_FEATURE_TAG_EVENTS";
		case S_FEATURE_TAG_EXTENSIONS:      	return "S_FEATURE_TAG_EXTENSIONS";
		case S_FEATURE_TAG_SCHEMES:         	return "S_FEATURE_TAG_SCHEMES";
		case S_FEATURE_TAG_ACTOR:           	return "S_FEATURE_TAG_ACTOR";
		case U_PUBLIC_UID:						return "U_PUBLIC_UID";
		case O_FEATURE_TAG_METHODS:         	return "O_FEATURE_TAG_METHODS";
		/* SIP-IF Information */
		case S_NGN_HTTP_ADDR:               	return "S_NGN_HTTP_ADDR";
		case S_NGN_TERMINAL_ID:             	return "S_NGN_TERMINAL_ID";
		case S_NGN_USERNAME:                	return "S_NGN_USERNAME";
		case S_NGN_PASSWORD:                	return "S_NGN_PASSWORD";
		case S_NGN_REGSV_ADDR:              	return "S_NGN_REGSV_ADDR";
		case S_NGN_SIPSV_ADDR:              	return "S_NGN_SIPSV_ADDR";
		case S_NGN_SIP_DOMAIN:              	return "S_NGN_SIP_DOMAIN";
		case S_NGN_IP_TEL_NUM:              	return "S_NGN_IP_TEL_NUM";
		case S_NGN_HGW_TELNUM:              	return "S_NGN_HGW_TELNUM";
		case I_NGN_HTTP_PORT:               	return "I_NGN_HTTP_PORT";
		case I_NGN_TERMINAL_TYPE:           	return "I_NGN_TERMINAL_TYPE";
		case I_NGN_REGSV_PORT:              	return "I_NGN_REGSV_PORT";
		case I_NGN_SIPSV_PORT:              	return "I_NGN_SIPSV_PORT";
		case B_NGN_MODE:                    	return "B_NGN_MODE";
		/* RTP Information */
		case I_NGN_RTP_PORT1:               	return "I_NGN_RTP_PORT1";
		case I_NGN_RTP_PORT2:               	return "I_NGN_RTP_PORT2";
		case I_NGN_DSCP:                    	return "I_NGN_DSCP";
		}
		return "<UNKNOWN_CORE_KEY>";
	}

	/**
	 * Int keys run from 65537 to 65554, and 65547 to 65553 are the NGN ports, terminal type and
	 * DSCP declared further down, so a new int key must avoid those numbers as well.
	 */
	public static final int		I_UICC_TYPE					= 65537;
	public static final int		I_REGINFO_MODE				= 65538;
	public static final int		I_REG_EXPIRES				= 65539;
	public static final int		I_REGINFO_EXPIRES			= 65540;
	public static final int		I_PREF_TAG					= 65541;
	public static final int		I_PATH_TAG					= 65542;
	public static final int		I_BOOL_FEATURE_TAGS			= 65543;
	public static final int		I_FEATURE_TAG_PRIORITY		= 65544;
	public static final int		I_DAEMON_RECOVERY			= 65545;
	public static final int		I_DEFAULT_RETRY				= 65546;
	public static final int		I_DAEMON_WAIT				= 65554;
	
	public static final int		B_CLEAR_REG					= 131073;
	public static final int		B_USE_ALLOW					= 131074;
	public static final int		B_USE_EXPIRES				= 131075;
	public static final int		B_AUTO_BOOT					= 131076;
	public static final int		B_WIFI_LOCK					= 131078;   // WifiLockフラグ
	
	/**
	 * String keys continue past the feature tags into the NGN strings at 196617 to 196625.
	 */
	public static final int		S_FEATURE_TAG_CLASS			= 196609;
	public static final int		S_FEATURE_TAG_DUPLEX		= 196610;
	public static final int		S_FEATURE_TAG_MOBILITY		= 196611;
	public static final int		S_FEATURE_TAG_DESCRIPTION	= 196612;
	public static final int		S_FEATURE_TAG_EVENTS		= 196613;
	public static final int		S_FEATURE_TAG_EXTENSIONS	= 196614;
	public static final int		S_FEATURE_TAG_SCHEMES		= 196615;
	public static final int		S_FEATURE_TAG_ACTOR			= 196616;
	
	/**
	 * The URI and object keys use kinds 5 and 6 in the upper bits; kind 4 is not used in this
	 * class.
	 */
	public static final int		U_PUBLIC_UID				= 327681;
	public static final int		O_FEATURE_TAG_METHODS		= 393217;
	
	/* SIP-IF Information */
	public static final int		S_NGN_HTTP_ADDR				= 196617;
	public static final int		S_NGN_TERMINAL_ID			= 196618;
	public static final int		S_NGN_USERNAME				= 196619;
	public static final int		S_NGN_PASSWORD				= 196620;
	public static final int		S_NGN_REGSV_ADDR			= 196621;
	public static final int		S_NGN_SIPSV_ADDR			= 196622;
	public static final int		S_NGN_SIP_DOMAIN			= 196623;
	public static final int		S_NGN_IP_TEL_NUM			= 196624;
	public static final int		S_NGN_HGW_TELNUM			= 196625;
	public static final int		I_NGN_HTTP_PORT				= 65547;
	public static final int		I_NGN_TERMINAL_TYPE			= 65548;
	public static final int		I_NGN_REGSV_PORT			= 65552;
	public static final int		I_NGN_SIPSV_PORT			= 65553;
	public static final int		B_NGN_MODE					= 131077;
	
	/* RTP */
	public static final int		I_NGN_RTP_PORT1				= 65549;
	public static final int		I_NGN_RTP_PORT2				= 65550;
	public static final int		I_NGN_DSCP					= 65551;
}
