/*
 * Converts between URI scheme names and integer scheme type codes, in both directions. parse
 * checks the name's length first and passes 3-, 4- or 5-character names, lower-cased, to one small
 * matcher per length. nameOf is the reverse table, so every name that parse accepts maps back to
 * the same lower-case text.
 */
package net.oblafen;

import app.net.HeaderParseException;

/**
 * <p>
 * 
 * UriのSchemeNameを管理する
 */
public class SchemeUtil
{
	/*
	 Short scheme: sip(3)
	 tel(3)
	 fax(3)

	 Medium scheme: sips(4)
	 msrp(4)
	 http(4)

	 Long scheme: msrps(5)
	 https(5)
	 */

	/**
	 * 
	 * parse scheme
	 * 
	 * @param _target
	 * @return scheme type
	 */
	static public int parse( final String _target )
		throws HeaderParseException
	{
		// A null argument is treated as a caller error and raises IllegalArgumentException, while
		// an unrecognised name raises HeaderParseException.
		if (_target == null) {
			throw new IllegalArgumentException( "parse target is null" );
		}

		final int _len = _target.length();
		// Matching ignores case: "MSRPS" has length 5, becomes "msrps" and returns 4104. Any other
		// length fails without a string comparison.
		switch (_len) {
		case 3:
			return parseShort( _target.toLowerCase() );
		case 4:
			return parseMedium( _target.toLowerCase() );
		case 5:
			return parseLong( _target.toLowerCase() );
		default:
			throw new HeaderParseException( "Unknown scheme: [" + _target
											+ "]" );
		}
	}


	static private int parseShort( final String _target )
		throws HeaderParseException
	{
		if ("sip".equals( _target )) {
			return 1;
		}

		if ("tel".equals( _target )) {
			return 2;
		}

		if ("fax".equals( _target )) {
			return 4;
		}

		// Unknown
		throw new HeaderParseException( "Unknown scheme: [" + _target + "]" );
	}


	static private int parseMedium( final String _target )
		throws HeaderParseException
	{
		if ("sips".equals( _target )) {
			return 4097;
		}

		if ("msrp".equals( _target )) {
			return 8;
		}

		if ("http".equals( _target )) {
			return 16;
		}

		// Unknown
		throw new HeaderParseException( "Unknown scheme: [" + _target + "]" );
	}


	static private int parseLong( final String _target )
		throws HeaderParseException
	{

		if ("msrps".equals( _target )) {
			return 4104;
		}

		if ("https".equals( _target )) {
			return 4112;
		}

		// Unknown
		throw new HeaderParseException( "Unknown scheme: [" + _target + "]" );
	}


	/**
	 * 
	 * get scheme name from type
	 * 
	 * @param _schemeType
	 * @return scheme name
	 */
	static public String nameOf( final int _schemeType )
	{
		// Codes that parse never returns give "<unknown>" instead of an exception, so this method
		// does not throw.
		switch (_schemeType) {
		case 1:
			return "sip";
		case 2:
			return "tel";
		case 4:
			return "fax";
		case 4097:
			return "sips";
		case 8:
			return "msrp";
		case 16:
			return "http";
		case 4104:
			return "msrps";
		case 4112:
			return "https";
		default:
			return "<unknown>";
		}
	}
}
