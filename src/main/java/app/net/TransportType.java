/*
 * Maps transport names to integer codes and back. parse accepts TCP, UDP, TLS and SCTP in any case
 * as 0 to 3. toName returns the upper-case name, with -1 meaning "Any".
 */
package app.net;

public class TransportType {

	public static int parse(String transportType) throws HeaderParseException {
		
		if (transportType == null)
		{
			throw new IllegalArgumentException("parse target is null");
		}
		
		int length = transportType.length();
		
		// Switching on length rules out most unknown names with a single comparison. Anything
		// unmatched falls through to HeaderParseException.
		switch (length)
		{
			case 3:
				if ("TCP".equalsIgnoreCase(transportType))
				{
					return 0;
				}
				else if ("UDP".equalsIgnoreCase(transportType))
				{
					return 1;
				}
				else if ("TLS".equalsIgnoreCase(transportType))
				{
					return 2;
				}
				
				break;
			case 4:
				if ("SCTP".equalsIgnoreCase(transportType))
				{
					return 3;
				}
				
				break;
			default:
				break;
		}
		
		throw new HeaderParseException("Unknown transport type: [" + transportType + "]");
	}

	public static String toName(int tt) {
		switch (tt)
		{
			case -1:
				return "Any";
			case 0:
				return "TCP";
			case 1:
				return "UDP";
			case 2:
				return "TLS";
			case 3:
				return "SCTP";
			default:
				return "<UNKNOWN>";
		}
	}

}
