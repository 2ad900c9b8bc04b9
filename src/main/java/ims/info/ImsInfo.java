/*
 * Key-value configuration store on ConfigBase. The constructor seeds defaults. Typed reads log the
 * key name and value at debug level. For four keys, a read while the key is still unset first
 * reads a value from the framework's local handler and writes it back there. Writes trigger
 * nothing, because onSet and onBeforeSet are empty.
 */
package ims.info;

import logging.LoggerFactory;
import net.oblafen.AudioRoute;
import sip.core2.ConfigBase;
import sip.core2.FrameworkException;
import sip.core2.ImsFramework;
import app.voip.bridge.IntentActions.KeyNames;

import java.net.InetAddress;
import java.util.ArrayList;

public class ImsInfo extends ConfigBase {

	/**
	 * Source of the local handler consulted in getValue.
	 */
	private ImsFramework imsBase;

	/**
	 * Set once the constructor has seeded the defaults.
	 */
	private boolean initialized = false;

	public ImsInfo(ImsFramework imsBase) {
		this.imsBase = imsBase;
		// The logger is set before setupDefaults so that a failure there can be logged.
		this.logger = LoggerFactory.getLogger(ImsInfo.class);
		try {
			setupDefaults();
		} catch (FrameworkException e) {
			logger.logException("failed to init ImsInfo", e);
		}
		// Set even when setupDefaults threw, so reads can continue over partly seeded defaults.
		initialized = true;
	}

	private boolean isInitialized() {
		return initialized;
	}

	/**
	 * The message is built only when debug logging is on.
	 */
	private void logInfo(int keyId, Object val) {
		if (logger.isDebugEnabled()) {
			StringBuffer buf = new StringBuffer();
			buf.append("getInfo. key=[").append(getKeyName(keyId))
					.append("], value=[").append(val).append("]");
			logger.logInfo(buf.toString());
		}
	}

	/**
	 * Static so that AbstractInfoProvider can name keys without an ImsInfo instance.
	 */
	public static String getKeyName2(int key) {
		return KeyNames.nameOf(key);
	}


	/**
	 * Seeds two int keys with 2 and one key with an empty list. These writes run while initialized
	 * is false, so they never trigger the local-handler lookups in getValue.
	 */
	private void setupDefaults() throws FrameworkException {
		setInt(65539, 2);
		setInt(65540, 2);

		setValue(393217, new ArrayList<String>());

	}

	@Override
	protected Object getValue(int keyId) {
		// Skipped during construction, so the local handler is only touched after defaults exist.
		if (isInitialized()) {
			// for keys not set yet, the local handler's current value is written back to it
			try {
				switch (keyId) {
					case 65537:
						if (super.getValue(keyId) == null) {
							int providerId = imsBase.getLocalHandler().getInt(65537);
							imsBase.getLocalHandler().putInt(65537, providerId);
						}
						break;
					case 65543:
						if (super.getValue(keyId) == null) {
							// Reads and writes key 65555, not the requested 65543; the read still
							// returns super.getValue(65543).
							int providerId = imsBase.getLocalHandler().getInt(65555);
							imsBase.getLocalHandler().putInt(65555, providerId);
						}
						break;
					case 131074:
						if (super.getValue(keyId) == null) {
							boolean mwi = imsBase.getLocalHandler().getBoolean(131091);
							imsBase.getLocalHandler().putBoolean(131091, mwi);
						}
						break;

					case 327682:
						if (super.getValue(keyId) == null) {
							// Likewise reads and writes 327681 when 327682 is requested.
							AudioRoute payload = imsBase.getLocalHandler().getUri(327681);
							imsBase.getLocalHandler().putUri(327681, payload);
						}
						break;


					default:
						break;
				}
			} catch (FrameworkException e) {
				// A framework failure is only logged, and the stored value is still returned
				// below.
				logger.logError("failed to set value", e);
			}
		}
		return super.getValue(keyId);
	}

	@Override
	public AudioRoute getUri(int keyId) {
		Object val = super.getUri(keyId);
		logInfo(keyId,val);
		// The raw value is logged before the cast, so a non-AudioRoute value appears in the log
		// before the cast fails.
		return (AudioRoute)val;
	}

	@Override
	public String getString(int keyId) {
		Object val = super.getString(keyId);
		logInfo(keyId,val);
		return (String)val;
	}


	@Override
	public Object getObject(int keyId) {
		Object val = super.getObject(keyId);
		logInfo(keyId,val);
		return val;
	}

	@Override
	public int getInt(int keyId) {
		int val = super.getInt(keyId);
		logInfo(keyId,val);
		return val;
	}

	@Override
	public boolean getBoolean(int keyId) {
		boolean val = super.getBoolean(keyId);
		logInfo(keyId,val);
		return val;
	}

	@Override
	public InetAddress getInetAddress(int keyId) {
		InetAddress val = super.getInetAddress(keyId);
		logInfo(keyId,val);

		return val;
	}

	@Override
	public String getKeyName(int key) {
		return getKeyName2(key);
	}

	@Override
	public void onSet(int arg0, Object arg1) {
	}

	@Override
	public void onBeforeSet(int arg0, Object arg1) {
	}

}
