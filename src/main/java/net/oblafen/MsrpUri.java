/*
 * Parses an MSRP or MSRPS URI string into scheme, user, password, host, port, session, transport
 * and extra parameters, and can rebuild the text from those fields. The constructor stores the raw
 * text and calls parse, which works through the string from left to right: each static helper cuts
 * one leading piece off a shrinking remainder, and a matching parse method turns that piece into
 * fields. Field access is synchronized on the instance, and equals copies the other URI's fields
 * under that URI's lock before comparing them under its own. toString returns the stored text
 * unless the modified flag is set, in which case it reassembles the text and caches it.
 */
package net.oblafen;

import java.util.Iterator;
import java.util.Locale;
import java.util.StringTokenizer;

import app.net.HeaderParseException;
import app.net.TransportType;

/**
 * MSRP URI:
 * scheme "://" [ userinfo "@" ] host [ ":" port ] [ "/" session-id ] ";"
 * transport *( ";" param )
 */
public class MsrpUri extends AudioRoute
{
	/**
	 * Host without brackets; for a bracketed host only the text between "[" and "]" is kept, and
	 * ipv6 records that the brackets must be put back when formatting.
	 */
	private String host;
	/**
	 * Transport code from TransportType.parse, which transportParam turns back into a lower-case
	 * name.
	 */
	private int transport;
	/**
	 * -1 means no port was given; formatHostPort writes the port only when it is greater than
	 * zero.
	 */
	private int port = -1;
	/**
	 * Session text exactly as parseSession cut it, starting at the "/" it found.
	 */
	private String session;
	private String user;
	private String password;
	private String uri;
	/**
	 * When false, toString returns uri unchanged; when true, toString rebuilds uri from the fields
	 * and clears the flag.
	 */
	private boolean modified = false;
	private boolean ipv6 = false;


	public MsrpUri( final int newSchemeType, final String newUri )
		throws HeaderParseException
	{
		super( newSchemeType );
		uri = newUri;
		// Parsing runs during construction, so a malformed string fails here with
		// HeaderParseException and no half-built instance is returned.
		parse();
	}


	/**
	 * Returns the transport part with a leading ";".
	 */
	private synchronized String transportParam()
	{
		// Lower-casing keeps the rebuilt transport token lower-case, whatever case
		// TransportType.toName returns.
		return ";" + TransportType.toName( transport ).toLowerCase();
	}


	private synchronized String paramString()
	{
		final StringBuffer buf = new StringBuffer();
		String _name;
		String _value;

		// Each name adds a ";". A null value leaves just the ";", an empty value gives ";name",
		// and any other value gives ";name=value".
		for (final Iterator<String> it = paramNames(); it.hasNext();) {
			buf.append( ";" );
			_name = it.next();
			_value = getParam( _name );
			if (_value != null) {
				buf.append( _name );
				if (!"".equals( _value )) {
					buf.append( "=" );
					buf.append( _value );
				}
			}
		}

		return buf.toString();
	}


	private static String userPart( final String target )
	{
		// Everything before the first "@" is user info; null means the URI has none.
		final int _index = target.indexOf( "@" );
		if (_index == -1) {
			return null;
		}
		return target.substring( 0, _index );
	}


	private synchronized String userInfo()
	{
		// Produces "user@" or "user:password@", or an empty string when no user is set, so
		// toString can append the result without a check.
		if (user != null) {
			if (password == null) {
				return user + "@";
			}
			else {
				return user + ":" + password + "@";
			}
		}

		return "";
	}


	private synchronized void parse()
		throws HeaderParseException
	{
		final String _uri = uri;

		final String _scheme = schemeOf( _uri );
		// The scheme is checked before any other piece, so an unsupported scheme fails first;
		// parseScheme also records the scheme type.
		parseScheme( _scheme );

		// Skip the scheme and "://"
		String _target = _uri.substring( _scheme.length() + 3 );

		String _user;
		_user = userPart( _target );
		// The +1 also removes the "@" that userPart left out.
		if (_user != null) {
			parseUser( _user );
			_target = _target.substring( _user.length() + 1 );
		}

		String _hostportpart;
		_hostportpart = hostPart( _target );
		parseHostPort( _hostportpart );

		// The host-port text is cut off by its length, so the remainder starts at "/" or ";".
		_target = _target.substring( _hostportpart.length() );

		String _hostpathpart;
		_hostpathpart = hostPathPart( _target );
		// A null path piece means there is no session, and the remainder is left as it is.
		if (_hostpathpart != null) {
			parseSession( _hostpathpart );
			_target = _target.substring( _hostpathpart.length() );
		}

		String _transportpart = transportPart( _target );
		parseTransport( _transportpart );

		// Parameters follow only when the transport piece is shorter than the remainder. With
		// ";tcp" against ";tcp;a=b", the tail ";a=b" goes to parseParams.
		if (_transportpart.trim().length() < _target.trim().length()) {
			parseParams( _target.substring( _transportpart.length() ) );
		}
	}


	private synchronized void parseHostPort( final String hostPort )
		throws HeaderParseException
	{
		final int _startAngle = hostPort.indexOf( "[" );

		final int _closeAngle = hostPort.indexOf( "]" );

		// The last colon is used so that colons inside a bracketed address are not taken as the
		// port separator.
		final int _colon = hostPort.lastIndexOf( ":" );

		// Without any bracket the host is plain; otherwise both brackets must be present,
		// with "[" before "]".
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
		// Reset so that formatHostPort writes no brackets around a plain host.
		ipv6 = false;

		if (colon == -1) {
			host = hostPort;
			port = -1;
		}
		else if (hostPort.length() - 1 <= colon) {
			// No port after the colon
			throw new HeaderParseException( "No port number : " + hostPort );
		}
		else {
			// port exists
			// hostportpart := host:port
			host = hostPort.substring( 0, colon );
			try {
				// Example "h:2855" gives host "h" and port 2855; a non-numeric tail such as "h:x"
				// is reported as an illegal port.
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

		// A colon before "]" belongs to the address, so there is no port: "[::1]" gives host
		// "::1", and the port is not set here.
		if ((colon == -1) || (colon < closeAngle)) {
			host = hostPort.substring( startAngle + 1, closeAngle );
			return;
		}

		// A colon as the last character, as in "[::1]:", means the port is missing.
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


	private synchronized void parseScheme( final String scheme )
		throws HeaderParseException
	{
		// Only the type codes that SchemeUtil gives for "msrps" and "msrp" are accepted; sip, tel
		// and every other scheme are rejected.
		final int _scmtype = SchemeUtil.parse( scheme );
		if ((_scmtype != 4104)
			&& (_scmtype != 8)) {
			throw new HeaderParseException( "Illegal scheme" );
		}
		setSchemeType( _scmtype );
	}


	private synchronized void parseSession( final String hostPathPart )
		throws HeaderParseException
	{
		// During parse the piece comes from hostPathPart and starts with "/", so the slash is
		// found at index 0.
		final int _slash = hostPathPart.indexOf( "/" );
		if (_slash == -1) {
			throw new HeaderParseException( "Illegal session ID :"
											+ hostPathPart );
		}
		else {
			// The kept text includes the slash, so "/s1" becomes the session "/s1".
			session = hostPathPart.substring( _slash ).trim();
		}
	}


	private synchronized void parseTransport( final String transportPart )
		throws HeaderParseException
	{
		// The transport name is whatever follows the first ";", trimmed, so ";tcp" yields "tcp".
		final int _semicolon = transportPart.indexOf( ";" );
		if (_semicolon == -1) {
			throw new HeaderParseException( "Illegal transport :"
											+ transportPart );
		}

		transport = TransportType.parse( transportPart
								 .substring( _semicolon + 1 )
								 .trim() );
	}


	private void parseParams( final String transportPart )
		throws HeaderParseException
	{
		// Empty tokens from doubled or trailing ";" are skipped. "a" is stored with the value "",
		// "a=b" stores a with the value b, and "=b" or "a=" throw.
		final StringTokenizer _stok = new StringTokenizer( transportPart, ";" );
		String _token;

		while (_stok.hasMoreTokens()) {
			_token = _stok.nextToken().trim();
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


	private synchronized void parseUser( final String userPart )
	{
		final int _colon = userPart.indexOf( ":" );
		if (_colon == -1) {
			user = userPart.trim();
		}
		else {
			user = userPart.substring( 0, _colon ).trim();
			password = userPart.substring( _colon + 1 ).trim();
		}
	}


	private boolean hostEquals( final String _host )
	{
		// The comparison ignores case and is false when either host is null.
		return ((_host != null) && (host != null))
			? _host.equalsIgnoreCase( host ) : false;
	}


	private static String hostPart( final String target )
		throws HeaderParseException
	{
		// The host-port piece ends at the first "/" when there is one, otherwise at the first ";".
		// With neither, the URI has no transport and is rejected.
		final int _slash = target.indexOf( "/" );

		if (_slash == -1) {
			final int _semicolon = target.indexOf( ";" );
			if (_semicolon == -1) {
				throw new HeaderParseException( "No transport" );
			}
			else {
				return target.substring( 0, _semicolon );
			}
		}
		else {
			return target.substring( 0, _slash );
		}
	}


	private synchronized String formatHostPort()
	{
		final StringBuffer buf = new StringBuffer();

		// Brackets are restored only for hosts that were parsed from bracketed form.
		if (ipv6) {
			buf.append( "[" );
			buf.append( host );
			buf.append( "]" );
		}
		else {
			buf.append( host );
		}
		if (port > 0) {
			buf.append( ":" );
			buf.append( port );
		}

		return buf.toString();
	}


	private static String schemeOf( final String target )
		throws HeaderParseException
	{
		final int _index = target.indexOf( "://" );
		if (_index == -1) {
			throw new HeaderParseException( "no scheme" );
		}
		else {
			return target.substring( 0, ( _index ) );
		}
	}


	private static String hostPathPart( final String target )
		throws HeaderParseException
	{
		final int _slash = target.indexOf( "/" );
		final int _semicolon = target.indexOf( ";" );

		// A "/" counts as a session path only when it comes before the first ";". The returned
		// piece then runs up to that ";", for example "/s1" from "/s1;tcp".
		if (_semicolon == -1) {
			throw new HeaderParseException( "No transport" );
		}
		else if ((_slash == -1) || (_slash > _semicolon)) {
			return null;
		}
		return target.substring( 0, _semicolon );
	}


	private synchronized String formatSession()
	{
		if (session == null) {
			return "";
		}
		return "/" + session;
	}


	private static String transportPart( final String target )
		throws HeaderParseException
	{
		// Returns the first ";" segment, for example ";tcp" from ";tcp;a=b", or the whole
		// remainder when there is no second ";".
		final int _semicolon = target.indexOf( ";" );
		if (_semicolon == -1) {
			throw new HeaderParseException( "No transport" );
		}
		else {
			final int _pos = target.indexOf( ";", ( _semicolon + 1 ) );
			if (_pos == -1) {
				// no parameters follow the transport
				return target;
			}
			else {
				return target.substring( 0, _pos );
			}
		}
	}


	/**
	 * clone
	 * @return MsrpUri
	 * @see net.oblafen.AudioRoute#clone()
	 */
	@Override
	public Object clone()
	{
		return (MsrpUri) super.clone();
	}


	/**
	 * equals
	 * @param _other Object
	 * @return true or false
	 * @see net.oblafen.AudioRoute#equals(Object)
	 */
	@Override
	public boolean equals( final Object _other )
	{
		if (_other == null || !(_other instanceof MsrpUri)) {
			return false;
		}

		if (_other == this) {
			return true;
		}

		final MsrpUri otherUri = (MsrpUri) _other;
		final int _otherScheme;
		final String _otherHost;
		final int _otherPort;
		final String _otherSession;
		final int _otherTransport;
		// The other URI's fields are copied under its lock and then compared under this one, so
		// the two locks are never held at the same time.
		synchronized (otherUri) {
			_otherScheme = otherUri.schemeType();
			_otherHost = otherUri.host;
			_otherPort = otherUri.port;
			_otherSession = otherUri.session;
			_otherTransport = otherUri.transport;
		}
		synchronized (this) {
			if (_otherScheme != schemeType()) {
				return false;
			}

			if (!hostEquals( _otherHost )) {
				return false;
			}

			if (_otherPort != port) {
				return false;
			}

			// Sessions match when both are null, or when both hold equal text compared with case.
			if (_otherSession == null ? session != null
				: !_otherSession.equals( session )) {
				return false;
			}

			if (_otherTransport != transport) {
				return false;
			}
		}
		return true;
	}


	/**
	 * hashCode
	 * @return integer
	 * @see net.oblafen.AudioRoute#hashCode()
	 */
	@Override
	public synchronized int hashCode()
	{
		// Hashes the lower-cased host plus the port; equals compares both of these fields, the
		// host ignoring case.
		return getHost().toUpperCase( Locale.ROOT ).toLowerCase( Locale.ROOT ).hashCode()
			+ getPort();
	}


	/**
	 * Returns host.
	 *  
	 * @return String
	 */
	public synchronized String getHost()
	{
		return host;
	}


	/**
	 * Returns port.
	 *  
	 * @return integer
	 */
	public synchronized int getPort()
	{
		return port;
	}


	/**
	 * toString
	 * @return String
	 * @see net.oblafen.AudioRoute#toString()
	 */
	@Override
	public synchronized String toString()
	{
		// The stored text is returned as given while the modified flag is not set.
		if (!modified) {
			return uri;
		}
		modified = false;
		// Reassembles the scheme, "://", user info, host and port, session, transport and
		// parameters, and caches the result in uri.
		uri
			= new StringBuffer().append( schemeName() )
				.append( "://" ).append( userInfo() ).append( formatHostPort() )
				.append( formatSession() )
				.append( transportParam() ).append( paramString() )
				.toString();
		return uri;
	}
}
