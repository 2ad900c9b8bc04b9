/*
 * Holds a call's connection state, cause code, phrase and detailed cause, all set only at
 * construction, and renders them as readable text.
 */
package sip.session;

/**
 *Call status: state, cause, phrase and detailed cause
 */
public class CallStatus{
	private int state;
	private int cause;
	private String phrase;
	/**
	 * Stays NONE unless the four-argument constructor supplies a value.
	 */
	private int detailcause = DetailCause.NONE;
	
	
	public CallStatus(int state, int cause, String phrase){
		this.state = state;
		this.cause = cause;
		this.phrase = phrase;
	}
	
	public CallStatus(int state, int cause, String phrase, int detailcause){
		this(state, cause,phrase);
		this.detailcause = detailcause;
	}
	
	public int getCause() {
		return cause;
	}
	
	/**
	 *get detailed cause
	 *@return detailed cause
	 */
	public int getDetailCause() {
		return detailcause;
	}
	
	public String getPhrase() {
		return phrase;
	}
	
	@Override
	public String toString(){
		// Codes print as names through the describe helpers; an unrecognised state prints as
		// <UNKNOWN>, an unrecognised detail cause as UNKNOWN.
		return  new StringBuffer().
			append("state=[").append(ConnectionState.describeState(state)).
			append("], cause=[").append(CauseText.describeCause(cause)).
			append("], phrase=[").append(phrase).
			append("], detailCause=[").append(DetailCause.describe(detailcause)).
			append("]").toString();
	}
}
