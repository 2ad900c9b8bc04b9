/*
 * Parses a tel URI into a number and parameters, compares two such URIs, and rebuilds the text
 * after the number is changed. The constructor fixes the scheme type to 2, stores the text and
 * parses it. parse drops the "tel:" prefix, takes the number up to the first ";", and passes the
 * rest to parseParams. Parameters are kept in a TelParamMap, which lower-cases names and values.
 * equals requires the same scheme, an identical number and matching values for every parameter
 * name on either side.
 */
package net.oblafen;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

import app.net.HeaderParseException;
import app.net.Parameters;

public class TelUri extends AudioRoute
{
	private String number;
	/**
	 * Only setNumber sets this flag, so a parsed URI keeps returning its original text.
	 */
	private boolean modified = false;
	private String uri;


	/**
	 * 
	 * Uris
	 *  
	 * @param _uri
	 * @throws HeaderParseException
	 */
	TelUri( final String _uri )
		throws HeaderParseException
	{
		// 2 is the code SchemeUtil gives "tel", and toString passes it back to SchemeUtil.nameOf.
		super( 2 );

		if (_uri == null) {
			throw new IllegalArgumentException( "uri is null" );
		}

		uri = _uri;
		parse();
	}


	private void parseParams( final String _params )
		throws HeaderParseException
	{
		// Empty tokens are skipped, "a" is stored with an empty value, "a=b" stores a with the
		// value b, and "=b" or "a=" are rejected.
		final StringTokenizer stok = new StringTokenizer( _params, ";" );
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


	private boolean valuesEqual( final String _source, final String _target )
	{
		// Two nulls match and a single null does not; two values match ignoring case.
		if (_source == null) {
			return ((_target == null) ? true : false);
		}
		else if (_target == null) {
			return false;
		}
		return _source.equalsIgnoreCase( _target );
	}


	/**
	 * 
	 * Match params
	 *  
	 * @param _other
	 */
	private boolean paramsEqual( final TelUri _other )
	{
		// Every name in the union of both parameter sets is checked with valuesEqual.
		Set<String> _unionParams = new HashSet<String>();

		// Let want the union of the parameter names
		for (final Iterator<String> _itr = _other.paramNames(); _itr.hasNext();) {
			String _name = _itr.next();
			_unionParams.add( _name );
		}
		for (final Iterator<String> _itr = paramNames(); _itr.hasNext();) {
			String _name = _itr.next();
			_unionParams.add( _name );
		}
		Iterator<String> _itr = _unionParams.iterator();
		while (_itr.hasNext()) {
			String _name = _itr.next();

			String _source = getParam( _name );
			String _target = _other.getParam( _name );

			if (!valuesEqual( _source, _target )) {
				return false;
			}
		}
		return true;
	}


	/**
	 * 
	 * Compares the number.
	 *  
	 * @return boolean
	 */
	private boolean numberEquals( final String _target )
	{
		// An exact, case-sensitive comparison of the number text.
		return _target.equals( getNumber() );
	}


	/**
	 * 
	 * Returns the number part, before the first ";"
	 *  
	 * @return number
	 */
	private String parseNumber( final String _target )
		throws HeaderParseException
	{
		// Example "+1234;a=b" gives "+1234". Text with no ";" is all number, and a leading ";"
		// means there is no number.
		final int _semicolon = _target.indexOf( ";" );
		if (_semicolon == -1) {
			return _target;
		}
		else if (_semicolon == 0) {
			// ;params without a number
			throw new HeaderParseException( "No number" );
		}

		else {
			// number;params
			return _target.substring( 0, _semicolon );
		}
	}


	private synchronized String formatParams()
	{
		final StringBuffer buff = new StringBuffer();
		String _name;
		String _value;
		for (final Iterator<String> _itr = paramNames(); _itr.hasNext();) {
			buff.append( ";" );

			_name = (String) _itr.next();
			_value = getParam( _name );
			if (_value != null) {
				// Flag parameters stored with an empty value are written as ";name".
				if ("".equals( _value )) {
					//;flag
					buff.append( _name );
				}
				else {
					//;name=value
					buff.append( _name );
					buff.append( "=" );
					buff.append( _value );
				}
			}
		}
		return buff.toString();
	}


	private void parse()
		throws HeaderParseException
	{
		final String new_target = uri;
		// The first four characters, the length of "tel:", are dropped as the prefix.
		if (new_target.indexOf( "tel:" ) == -1) {
			throw new HeaderParseException( "Invalid scheme : " + uri );
		}
		else {
			// Skip "scheme:" 
			final String _target = new_target.substring( 4 );
			final String _number = parseNumber( _target );
			storeNumber( _number );

			// number;params
			final String _params = _target.substring( _number.length() );
			if (_params.length() > 0) {
				parseParams( _params );
			}
		}
	}


	private synchronized void storeNumber( final String _number )
	{
		number = _number;
	}


	/**
	 * Retrns the Parameters 
	 *  
	 * @return The parameters 
	 */
	@Override
	protected Parameters createParams()
	{
		// Supplies a TelParamMap, whose put lower-cases names and values and whose get lower-cases
		// the name.
		return new TelUri.TelParamMap();
	}


	/**
	 * clone
	 * @return TelUri
	 * @see net.oblafen.AudioRoute#clone()
	 */
	@Override
	public Object clone()
	{
		return (TelUri) super.clone();
	}


	/**
	 * equals
	 * @param _other Object
	 * @return boolean
	 * @see net.oblafen.AudioRoute#equals(Object)
	 */
	@Override
	public boolean equals( final Object _other )
	{
		if (_other == null || !(_other instanceof TelUri)) {
			return false;
		}

		if (_other == this) {
			return true;
		}

		final TelUri otherUri = (TelUri) _other;

		if (otherUri.schemeType() != schemeType()) {
			return false;
		}

		if (!numberEquals( otherUri.getNumber() )) {
			return false;
		}

		if (!paramsEqual( otherUri )) {
			return false;
		}

		return true;
	}


	/**
	 * isOpaque
	 * @return boolean
	 * @see net.oblafen.AudioRoute#isOpaque()
	 */
	@Override
	public boolean isOpaque()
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
		// Hashes only the number, which equals compares exactly.
		return getNumber().hashCode();
	}


	/**
	 * Returns number.
	 *  
	 * @return number
	 */
	public synchronized String getNumber()
	{
		return number;
	}


	/**
	 * toString
	 * @return String
	 * @see net.oblafen.AudioRoute#toString()
	 */
	@Override
	public synchronized String toString()
	{
		// After setNumber, the text is rebuilt as "tel:" plus the number and the parameters, then
		// cached.
		if (modified) {
			modified = false;
			uri
				= new StringBuffer().append( SchemeUtil.nameOf( schemeType() ) )
					.append( ":" ).append( getNumber() ).append( formatParams() )
					.toString();
		}
		return uri;
	}


	/**
	 * 
	 * Sets the number.
	 *  
	 * @param newNumber 
	 */
	public synchronized void setNumber( final String newNumber )
	{
		number = newNumber;
		modified = true;
	}
	
	
	protected static class TelParamMap extends Parameters {
        /**
         * Gets the parameter.
         *  
         * @param name The parameter
         *  
         * @return The parameter value
         */
        @Override
        public String get( final String name )
        {
            return super.get( name.toLowerCase() );
        }

        /**
         * Sets the parameter.
         * 
         * @param name The parameter name
         * @param value The parameter value
         */
        @Override
        public void put( final String name, final String value ) {
            // Values are lower-cased too, so "A=B" is stored as a=b, and parameter values compare
            // and print in lower case.
            super.put( name.toLowerCase(), value.toLowerCase() );
        }
    }
}
