/*
 * Represents a SIP or SIPS URI: it parses the text into user, password, host, port and
 * uri-parameters, compares URIs field by field, and rebuilds the text when fields change. The
 * string constructor stores the text and runs parse, which cuts off the user info, then the host
 * and port, then the uri-parameters that come before any "?". The other constructors build the URI
 * from fields through the setters, which set modified, so the first toString call assembles the
 * text. Parameters are kept in a LowerCaseParamMap, so names are decoded and lower-cased on every
 * put and get. Parameter comparison follows the per-name rules in paramMatches.
 */
package net.oblafen;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

import app.net.HeaderParseException;
import app.net.Parameters;

public class SipUri extends AudioRoute
{
	private String host;
	/**
	 * -1 means no port; setPort maps every negative value to -1, and formatHostPort leaves out any
	 * port that is not above zero.
	 */
	private int port = -1;
	private String user;
	private String password;
	/**
	 * Cached text; for the field constructors it stays null until toString rebuilds it.
	 */
	private String uri;
	/**
	 * The setters and putParam set this flag; parsing stores fields directly, so a parsed URI's
	 * toString returns its original text.
	 */
	private boolean modified = false;
	private boolean ipv6 = false;


	/**
	 * 
	 * @param _schemeType
	 * @param _uri
	 * @throws HeaderParseException
	 */
	SipUri( final int _schemeType, final String _uri )
		throws HeaderParseException
	{
		super( _schemeType );

		if (_uri == null) {
			throw new IllegalArgumentException( "uri is null" );
		}
		// uri must be set before parse runs, because parse reads only this field.
		uri = _uri;

		parse();
	}


	/**
	 * 
	 * Creates a new instance of SipUri.
	 *  
	 * @param _schemeType scheme type
	 * @param _host host
	 * @param _port port
	 */
	public SipUri( final int _schemeType, final String _host, final int _port )
	{
		// Passes a null user, which leaves the user-info part out of toString.
		this( _schemeType, null, _host, _port );
	}


	/**
	 * 
	 * Creates a new instance of SipUri.
	 *  
	 * @param _schemeType scheme type
	 * @param _user user
	 * @param _host host
	 * @param _port port
	 */
	public SipUri( final int _schemeType, final String _user,
				   final String _host, final int _port )
	{
		super( _schemeType );

		// Each setter sets modified, so toString builds the text from these fields.
		setUser( _user );
		setHost( _host );
		setPort( _port );
	}


	/**
	 * 
	 * Return uri-parameters
	 *  
	 * @param _paramsPart
	 */
	private String uriParamsPart( final String _paramsPart )
		throws HeaderParseException
	{
		// The input is the remainder after the host and port. Example ";lr;transport=udp?x=1"
		// returns ";lr;transport=udp" and leaves the "?" part out. With no "?" the whole remainder
		// is returned, and a "?" before the first ";" is rejected.
		final int _semicolon = _paramsPart.indexOf( ";" );
		final int _question = _paramsPart.indexOf( "?" );

		// no uri-parameters
		if (_semicolon == -1) {
			return null;
		}
		// uri-parameters without headers
		else if (_question == -1) {
			return _paramsPart;
		}
		else if (_semicolon < _question) {
			return _paramsPart.substring( 0, _question );
		}

		throw new HeaderParseException( "Illegal uri-parameters and headers" );
	}


	/**
	 * 
	 * Return parameter chunk
	 *  
	 * @return Return parameter chunk
	 */
	private synchronized String paramString()
	{
		final StringBuffer _buff = new StringBuffer();

		String _name;
		String _value;
		// Names and values are encoded when written, and parse and the parameter map decode them
		// again. An empty value gives ";name", and a null value gives a bare ";".
		for (final Iterator<String> _itr = paramNames(); _itr.hasNext();) {
			_buff.append( ";" );

			_name = (String) _itr.next();
			_value = getParam( _name );
			if (_value != null) {
				//;name or ;name=value
				_buff.append( encoding.UriEncoder.encode( _name ) );
				if (!"".equals( _value )) {
					_buff.append( "=" );
					_buff.append( encoding.UriEncoder.encode( _value ) );
				}
			}
		}

		return _buff.toString();
	}


	/**
	 * 
	 * Return userinfo part including "@"
	 *  
	 * @return _userInfoPart
	 */
	private String userInfoPart( final String _uriPart )
	{
		// The returned piece keeps the "@", which parseUser needs in order to find where the user
		// info ends.
		final int _at = _uriPart.indexOf( "@" );

		if (_at == -1) {
			return null;
		}

		return _uriPart.substring( 0, _at + 1 );
	}


	/**
	 * 
	 * Return userinfo
	 *  
	 * @return userInfo
	 */
	private synchronized String userInfo()
	{
		// User and password are encoded with separate encoding.UriEncoder methods and joined with
		// ":" before the "@".
		if (user != null) {
			if (password == null) {
				return encoding.UriEncoder.encodeUser( user ) + "@";
			}
			else {
				return encoding.UriEncoder.encodeUser( user ) + ":"
					   + encoding.UriEncoder.encodePassword( password ) + "@";
			}
		}

		return "";
	}


	private void parse()
		throws HeaderParseException
	{
		// Example "sip:u:pw@h:5060;lr": the text after the first ":" is "u:pw@h:5060;lr", which
		// gives user "u", password "pw", host "h", port 5060 and the flag parameter lr.
		final String _uri = uri;

		// Skip "scheme:" 
		String _target = _uri.substring( _uri.indexOf( ":" ) + 1 );

		String _user;
		_user = userInfoPart( _target );
		if (_user != null) {
			parseUser( _user );
			// Cutting by the length of the user info also removes the "@".
			_target = _target.substring( _user.length() );
		}

		String _hostportpart;
		// stripParams throws when a "?" comes before the first ";".
		_hostportpart = stripParams( _target );
		parseHostPort( _hostportpart );

		_target = _target.substring( _hostportpart.length() );

		// An empty remainder means there are no parameters. A remainder with only a "?" part makes
		// uriParamsPart return null, so no parameters are stored.
		if (_target.length() > 0) {
			final String _paramspart = uriParamsPart( _target );
			if (_paramspart != null) {
				parseParams( _paramspart );
				_target = _target.substring( _paramspart.length() );
			}
		}
	}


	private void parseHostPort( final String hostPort )
		throws HeaderParseException
	{
		// The last colon is used so that colons inside brackets are not taken for the port. A
		// single unmatched or reversed bracket is rejected.
		final int _startAngle = hostPort.indexOf( "[" );
		final int _closeAngle = hostPort.indexOf( "]" );
		final int _colon = hostPort.lastIndexOf( ":" );

		if ((_startAngle == -1) && (_closeAngle == -1)) {
			parsePlainHost( hostPort, _colon );
		}
		else if ((_startAngle < 0)
				 || (_closeAngle <= 0) || (_startAngle >= _closeAngle)) {
			throw new HeaderParseException( "Illegal hostport part : "
											+ hostPort );
		}
		else {
			parseBracketedHost( hostPort, _startAngle, _closeAngle, _colon );
		}
	}


	private synchronized void parsePlainHost( final String hostPort,
											  final int colon )
		throws HeaderParseException
	{
		// For "h" the port stays -1; "h:" fails as a missing port, and "h:x" fails as an illegal
		// port.
		if (colon == -1) {
			host = hostPort;
			port = -1;
		}
		else if (hostPort.length() - 1 <= colon) {
			// No port after the colon
			throw new HeaderParseException( "No port number : " + hostPort );
		}
		else {
			host = hostPort.substring( 0, colon );
			try {
				port = Integer.parseInt( hostPort.substring( colon + 1 ) );
			}
			catch (final NumberFormatException _e) {
				throw new HeaderParseException( "Illegal port : " + hostPort );
			}
		}
	}


	private synchronized void parseBracketedHost( final String hostPort,
												  final int startAngle,
												  final int closeAngle,
												  final int colon )
		throws HeaderParseException
	{
		ipv6 = true;

		// A colon before "]" is part of the address, so "[::1]" sets host "::1" and leaves the
		// port unset.
		if ((colon == -1) || (colon < closeAngle)) {
			host = hostPort.substring( startAngle + 1, closeAngle );
			return;
		}

		if (hostPort.length() - 1 <= colon) {
			throw new HeaderParseException( "No port number : " + hostPort );
		}

		host = hostPort.substring( startAngle + 1, closeAngle );
		try {
			port = Integer.parseInt( hostPort.substring( colon + 1 ) );
		}
		catch (final NumberFormatException _e) {
			throw new HeaderParseException( "Illegal port : " + hostPort );
		}
	}


	private void parseParams( final String params )
		throws HeaderParseException
	{
		// Tokens are split on ";" and trimmed. "lr" is stored with an empty value, "a=b" stores a
		// with the value b, and "=b" or "a=" throw. super.putParam is called directly, so parsing
		// does not set modified.
		final StringTokenizer stok = new StringTokenizer( params, ";" );
		while (stok.hasMoreTokens()) {
			final String _token = stok.nextToken().trim();
			if (_token.length() > 0) {
				final int _idx = _token.indexOf( "=" );
				if (_idx == 0) {
					throw new HeaderParseException( "token has no pname" );
				}
				else if (_idx == -1) {
					super.putParam( _token, "" );
				}
				else if (_token.length() - 1 <= _idx) {
					throw new HeaderParseException( "token has no pvalue" );
				}
				else {
					// normal case
					final String _name = _token.substring( 0, _idx );
					final String _value = _token.substring( _idx + 1 );
					super.putParam( _name, _value );
				}
			}
		}
	}


	/**
	 * 
	 * Parses the userinfo part into user and password.
	 *  
	 * @param _userPart
	 */
	private synchronized void parseUser( final String _userPart )
	{
		// The piece ends with the "@" that userInfoPart kept. The first ":" splits user from
		// password, so "u:p:q@" gives user "u" and password "p:q", each decoded.
		final int _colon = _userPart.indexOf( ":" );
		final int _at = _userPart.indexOf( "@" );

		if (_colon == -1) {
			// user-info
			user = decode( _userPart.substring( 0, _at ) );
		}
		else {
			// user-info : password
			user = decode( _userPart.substring( 0, _colon ) );
			password = decode( _userPart.substring( _colon + 1, _at ) );
		}
	}


	private String decode( final String _userPart )
	{
		return decoding.UriDecoder.decode( _userPart );
	}


	private synchronized boolean userEquals( final String _target )
	{
		// Two null users match and a single null does not; otherwise both sides are decoded before
		// an exact, case-sensitive comparison.
		if (_target == null && user == null) {
			return true;
		}
		else if (_target == null || user == null) {
			return false;
		}

		return decode( _target ).equals( decode( user ) );
	}


	private synchronized boolean passwordEquals( final String _target )
	{
		if (_target == null && password == null) {
			return true;
		}
		else if (_target == null || password == null) {
			return false;
		}

		return decode( _target ).equals( decode( password ) );
	}


	private boolean hostEquals( final String _target )
	{
		// Host names match ignoring case.
		return _target.equalsIgnoreCase( host );
	}


	/**
	 * 
	 * Compares one uri-parameter of two URIs.
	 *  
	 * @param _paramName
	 * @param _source
	 * @param _target
	 */
	private boolean paramMatches( final String _paramName, final String _source,
								  final String _target )
	{
		boolean _paramSensitive = false; // parameter must be present in both URIs to match

		if ("user".equals( _paramName )) {
			_paramSensitive = true;
		}
		else if ("ttl".equals( _paramName )) {
			_paramSensitive = true;
		}
		else if ("method".equals( _paramName )) {
			_paramSensitive = true;
		}
		else if ("maddr".equals( _paramName )) {
			_paramSensitive = true;
		}

		// user, ttl, method and maddr must be absent in both URIs, or present in both and equal
		// ignoring case. Other names count as different only when both sides hold differing
		// values. Example: transport=udp on one side only still matches, but user=phone on one
		// side only does not.
		if (_paramSensitive) {
			if (_source == null) {
				return ((_target == null) ? true : false);
			}
			else if (_target == null) {
				return false;
			}
			return _source.equalsIgnoreCase( _target );
		}

		// other parameters are compared only when present in both URIs
		if ((_source != null) && (_target != null)) {
			return _source.equalsIgnoreCase( _target );
		}

		return true;
	}


	/**
	 * 
	 * Match params
	 *  
	 * @param _other
	 */
	private boolean paramsEqual( final SipUri _other )
	{
		// Names are gathered from both URIs, so a parameter that appears on only one side is still
		// checked by paramMatches.
		Set<String> _unionParams = new HashSet<String>();

		// Let want the union of the parameter names
		for (Iterator<String> _itr = _other.paramNames(); _itr.hasNext();) {
			String _name = (String) _itr.next();
			_unionParams.add( _name );
		}
		for (Iterator<String> _itr = paramNames(); _itr.hasNext();) {
			String _name = (String) _itr.next();
			_unionParams.add( _name );
		}
		Iterator<String> _itr = _unionParams.iterator();
		while (_itr.hasNext()) {
			String _name = (String) _itr.next();

			String _source = getParam( _name );
			String _target = _other.getParam( _name );

			if (!paramMatches( _name, _source, _target )) {
				return false;
			}

		}
		return true;
	}


	/**
	 * Returns the hostport part, without uri-parameters and headers.
	 */
	private String stripParams( final String _uri )
		throws HeaderParseException
	{
		// The host and port end at the first ";" or, when there is none, at the first "?", so
		// "h:5060?x" gives "h:5060". A "?" before a ";" is rejected.
		final int _semicolon = _uri.indexOf( ";" );
		final int _question = _uri.indexOf( "?" );

		if (_semicolon == -1) {
			// if ";" isn't exist. 
			if (_question == -1) {
				return _uri;
			} // if "?" isn't exist.

			return _uri.substring( 0, _question );
		}
		else if (_question == -1) {
			return _uri.substring( 0, _semicolon );
		}
		else if (_semicolon < _question) {
			return _uri.substring( 0, _semicolon );
		}

		throw new HeaderParseException( "Illegal uri-parameters and headers" );
	}


	private synchronized String formatHostPort()
	{
		final StringBuffer buf = new StringBuffer();
		if (ipv6) {
			buf.append( "[" );
			buf.append( host );
			buf.append( "]" );
		}
		else {
			buf.append( host );
		}
		// Only ports above zero are written, so the default -1 leaves the port out.
		if (port > 0) {
			buf.append( ":" );
			buf.append( port );
		}
		return buf.toString();
	}


	/**
	 * Returns password.
	 *  
	 * @return password
	 */
	public synchronized String getPassword()
	{
		return password;
	}


	/**
	 * Returns port.
	 *  
	 * @return port
	 */
	public synchronized int getPort()
	{
		return port;
	}


	/**
	 * Returns user.
	 *  
	 * @return user
	 */
	public synchronized String getUser()
	{
		return user;
	}


	/**
	 * 
	 * check security level
	 *  
	 * @return isSecure
	 */
	public boolean isSecure()
	{
		// True only for scheme type 4097, which SchemeUtil maps to "sips".
		return 4097 == schemeType();
	}


	/**
	 * Sets the host.
	 *  
	 * @param newHost host
	 */
	public synchronized void setHost( final String newHost )
	{
		modified = true;
		host = newHost;
	}


	/**
	 * Sets the port.
	 *  
	 * @param newPort The port to set
	 */
	public synchronized void setPort( final int newPort )
	{
		modified = true;

		// Every negative value is stored as -1, not just -1 itself.
		if (newPort < 0) {
			// set the default port
			port = -1;
		}
		else {
			port = newPort;
		}
	}


	/**
	 * Sets the user.
	 *  
	 * @param newUser user
	 */
	public synchronized void setUser( final String newUser )
	{
		modified = true;
		user = newUser;
	}


	/**
	 * 
	 * Retrns the Parameters 
	 *  
	 * @return The parameters 
	 */
	@Override
	protected Parameters createParams()
	{
		// Supplies a LowerCaseParamMap, whose put and get decode and lower-case names and whose
		// put decodes values.
		return new SipUri.LowerCaseParamMap();
	}


	/**
	 * clone
	 * @return SipUri
	 * @see net.oblafen.AudioRoute#clone()
	 */
	@Override
	public Object clone()
	{
		return (SipUri) super.clone();
	}


	/**
	 * equals
	 * 
	 * @param _other Object
	 * @return boolean
	 * @see net.oblafen.AudioRoute#equals(Object)
	 */
	@Override
	public boolean equals( final Object _other )
	{
		if (_other == null || !(_other instanceof SipUri)) {
			return false;
		}

		if (_other == this) {
			return true;
		}

		final SipUri otherUri = (SipUri) _other;

		// Fields are compared in this order: scheme type, user, password, host, port, then
		// parameters; the first difference returns false.
		if (otherUri.schemeType() != schemeType()) {
			return false;
		}
		//user compare
		if (!userEquals( otherUri.getUser() )) {
			return false;
		}

		if (!passwordEquals( otherUri.getPassword() )) {
			return false;
		}

		if (!hostEquals( otherUri.getHost() )) {
			return false;
		}

		if (otherUri.getPort() != port) {
			return false;
		}

		if (!paramsEqual( otherUri )) {
			return false;
		}

		return true;
	}


	@Override
	public boolean isHierarchical()
	{
		return true;
	}


	/**
	 * hashCode
	 * @return integer
	 * @see net.oblafen.AudioRoute#hashCode()
	 */
	@Override
	public int hashCode()
	{
		// Only the lower-cased host is hashed; equals also compares hosts ignoring case.
		return getHost().toLowerCase().hashCode();
	}


	@Override
	public synchronized void putParam( final String key, final String value )
	{
		// Public parameter changes mark the URI as modified, so toString rebuilds the text with
		// the new parameter.
		super.putParam( key, value );
		modified = true;
	}


	/**
	 * Returns host.
	 *  
	 * @return host.
	 */
	public synchronized String getHost()
	{
		return host;
	}


	/**
	 * toString
	 * @return String
	 * @see net.oblafen.AudioRoute#toString()
	 */
	@Override
	public synchronized String toString()
	{
		// Rebuilds "scheme:", the user info, the host and port, and the parameters only after a
		// change, then caches the result; an unchanged parsed URI returns its input text.
		if (modified) {
			modified = false;

			uri
				= new StringBuffer().append( schemeName() )
					.append( ":" ).append( userInfo() )
					.append( formatHostPort() )
					.append( paramString() )
					.toString();
		}
		return uri;
	}


	/**
	 * 
	 * return loose routing expression.
	 * 
	 * 
	 * 
	 * @return boolean
	 */
	public synchronized boolean isLooseRouting()
	{
		// The lr flag is stored with an empty value, so it counts only when written without
		// "=value"; for example, lr=x gives false.
		return "".equals( getParam( "lr" ) );
	}


	/**
	 * LowerCaseParamMap
	 */
	protected static class LowerCaseParamMap extends Parameters
	{
		// Names are decoded and lower-cased; values are decoded.
		/**
		 * get
		 * @param name
		 * @return name
		 * @see app.net.Parameters#get(String)
		 */
		@Override
		public String get( final String name )
		{
			// Lookups decode and lower-case the name the same way put stores it, so "LR" finds
			// "lr".
			return super.get( decoding.UriDecoder.decode( name ).toLowerCase() );
		}


		/**
		 * put
		 * @param name
		 * @param value
		 * @see app.net.Parameters#put(String, String)
		 */
		@Override
		public void put( final String name, final String value )
		{
			// Values are decoded but keep their case.
			super.put( decoding.UriDecoder.decode( name ).toLowerCase(),
					   decoding.UriDecoder.decode( value ) );
		}
	}
}
