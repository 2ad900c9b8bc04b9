/*
 * Callback interface for session notifications, mostly without arguments; only request-sent and
 * response-received pass details, including the related Connector.
 */
package sip.core;

import app.net.Connector;

public interface SessionListener {

	void onStarted();
	
	void onStopped();
	
	void onCreated();
	
	void onClosed();
	
	void onIoError();
	
	void onFatalResponse();
	
	void onTransactionTimeout();
	
	void onTransactionTerminated();
	
	void onAckNotReceived();
	
	void onPrackNotReceived();
	
	void onRequestSent(String method,String key,Connector subscription);
	
	void onInviteTrying();
	
	void onNetworkError();
	
	void onResponseReceived(String statusCode,String reasonPhrase,Connector subscription);
}
