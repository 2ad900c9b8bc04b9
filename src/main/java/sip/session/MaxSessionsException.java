/*
 * Unchecked signal that the session limit refused a new call.
 */
package sip.session;

public class MaxSessionsException extends RuntimeException
{
	public MaxSessionsException(String message)
	{
		super(message);
	}
}
