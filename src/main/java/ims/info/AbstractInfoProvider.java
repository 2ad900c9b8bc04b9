/*
 * Implements the typed lookups of InfoProvider by handing each key straight to the shared
 * ImsFramework and returning its answer unchanged. Every lookup logs the key's readable name,
 * resolved through ImsInfo.getKeyName2, together with the returned value. The four notice and
 * enabler callbacks are left for subclasses.
 */
package ims.info;

import app.log2.LogSink;
import logging.LoggerFactory;
import net.oblafen.AudioRoute;

import java.net.InetAddress;

public abstract class AbstractInfoProvider implements InfoProvider {

	protected static final LogSink LOG = LoggerFactory.getLogger(AbstractInfoProvider.class);

	/**
	 * Set once by the constructor; every lookup below reads through it, so it must be non-null
	 * before any call.
	 */
	protected ImsFramework service;

	public AbstractInfoProvider(ImsFramework service) {
		this.service = service;
	}

	@Override
	public int getEnablerState(String enablerId) {
		LOG.logInfo("getEnablerState: enablerId=[" + enablerId + "]" );
		return service.getEnabler(enablerId).getState();
	}

	@Override
	public String getStringInfo(int keyId) {
		// The value is fetched before logging, so the log line shows exactly what the caller
		// receives.
		String val = service.getString(keyId);
		LOG.logInfo("getStringInfo: key=[" + ImsInfo.getKeyName2(keyId) + "], val=[" + val + "]" );
		return val;
	}

	@Override
	public boolean getBoolInfo(int keyId) {
		boolean val = service.isEnabled(keyId);
		LOG.logInfo("getBoolInfo: key=[" + ImsInfo.getKeyName2(keyId) + "], val=[" + val + "]" );

		return val;
	}

	@Override
	public AudioRoute getUriInfo(int keyId) {
		AudioRoute val = service.getPayload(keyId);
		LOG.logInfo("getUriInfo: key=[" + ImsInfo.getKeyName2(keyId) + "], val=[" + val + "]" );
		return val;
	}

	@Override
	public int getIntInfo(int keyId) {
		int val = service.getInt(keyId);
		LOG.logInfo("getIntInfo: key=[" + ImsInfo.getKeyName2(keyId) + "], val=[" + val + "]" );
		return val;
	}

	@Override
	public InetAddress getAddressInfo(int keyId) {
		InetAddress val = service.getAddress(keyId);
		LOG.logInfo("getAddressInfo: key=[" + ImsInfo.getKeyName2(keyId) + "], val=[" + val + "]" );
		return val;
	}
}
