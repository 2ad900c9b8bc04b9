/*
 * Converts between SIP method names and the integer codes used across the package, in both
 * directions. The two tables match, so every name parseMethod accepts maps back to its upper-case
 * form through methodName.
 */
package sip.core;

import sip.errors.InvalidSyntaxException;

public class SipMethod {
    /**
     * Matching ignores case, so "invite" has length 6, matches INVITE and returns 2; null throws
     * IllegalArgumentException, and any other name throws InvalidSyntaxException.
     */
    public static int parseMethod(String method)
                    throws InvalidSyntaxException{
        if(method==null) throw new IllegalArgumentException(
                "parse target is null");
        // Switching on the length first means each name is compared against at most four
        // candidates.
        switch(method.length()){
        case 5:
            if ("REFER".equalsIgnoreCase(method)) {
                return 12;
            } else if ("PRACK".equalsIgnoreCase(method)) {
                return 7;
            }
            break;
        case 6:
            if ("INVITE".equalsIgnoreCase(method)) {
                return 2;
            } else if ("CANCEL".equalsIgnoreCase(method)) {
                return 4;
            } else if ("NOTIFY".equalsIgnoreCase(method)) {
                return 9;
            } else if ("UPDATE".equalsIgnoreCase(method)) {
                return 10;
            }
            break;
        case 7:
            if ("OPTIONS".equalsIgnoreCase(method)) {
                return 6;
            }else if ("MESSAGE".equalsIgnoreCase(method)) {
                return 11;
            }else if ("PUBLISH".equalsIgnoreCase(method)) {
                return 13;
            }
            break;
        case 8:
            if ("REGISTER".equalsIgnoreCase(method)) {
                return 1;
            }
            break;
        case 9:
            if ("SUBSCRIBE".equalsIgnoreCase(method)) {
                return 8;
            }
            break;
 	    case 4:
		    if ("INFO".equalsIgnoreCase(method))
			    return 0;
		    break;
 	    case 3:
 	        if ("ACK".equalsIgnoreCase(method)) {
                return 3;
            } else if ("BYE".equalsIgnoreCase(method)) {
                return 5;
            }
            break;
        }
        throw new InvalidSyntaxException(
                "Unknown method: [" + method + "]");
    }
	
	/**
	 * Codes outside 0 to 13 give "<UNKNOWN>" instead of null or an exception.
	 */
	public static String methodName(int methodId){
		String ret=null;
		switch(methodId){
		case 3:
			ret="ACK";
			break;
		case 5:
			ret="BYE";
			break;
		case 12:
			ret="REFER";
			break;
		case 4:
			ret="CANCEL";
			break;
		case 0:
			ret="INFO";
			break;
		case 2:
			ret="INVITE";
			break;
		case 6:
			ret="OPTIONS";
			break;
		case 7:
			ret="PRACK";
			break;
		case 13:
			ret="PUBLISH";
			break;
		case 1:
			ret="REGISTER";
			break;
		case 11:
			ret="MESSAGE";
			break;
		case 8:
			ret="SUBSCRIBE";
			break;
		case 10:
			ret="UPDATE";
			break;
		case 9:
			ret="NOTIFY";
			break;
		default:
			ret="<UNKNOWN>";
		}
		
		return ret;
	}
}
