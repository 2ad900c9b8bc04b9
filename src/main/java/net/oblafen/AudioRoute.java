package net.oblafen;

import java.util.Collections;
import java.util.Iterator;

import app.net.HeaderParseException;
import app.net.Parameters;

/**
 * Base of the URIs: a scheme type (SchemeUtil codes) and uri-parameters. parse picks the subclass
 * from the scheme.
 */
public abstract class AudioRoute implements Cloneable
{
	private int schemeType;
	private Parameters params;


	protected AudioRoute( final int schemeType )
	{
		this.schemeType = schemeType;
	}


	/**
	 * Parses "scheme:rest". sip and sips give a SipUri, tel a TelUri, msrp and msrps an MsrpUri;
	 * any other scheme, known or not, a GenericUri that keeps the text as it is.
	 */
	public static AudioRoute parse( final String uri )
		throws HeaderParseException
	{
		if (uri == null) {
			throw new IllegalArgumentException( "uri is null" );
		}
		final int colon = uri.indexOf( ":" );
		if (colon <= 0) {
			throw new HeaderParseException( "No scheme : " + uri );
		}
		final String scheme = uri.substring( 0, colon );
		// scheme = ALPHA *( ALPHA / DIGIT / "+" / "-" / "." ) (RFC 3986 section 3.1)
		for (int i = 0; i < scheme.length(); i++) {
			final char c = scheme.charAt( i );
			final boolean alpha = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
			if (!alpha && (i == 0 || !((c >= '0' && c <= '9') || c == '+' || c == '-' || c == '.'))) {
				throw new HeaderParseException( "Illegal scheme : " + uri );
			}
		}
		int type;
		try {
			type = SchemeUtil.parse( scheme );
		}
		catch (final HeaderParseException e) {
			return new GenericUri( scheme, uri );
		}
		switch (type) {
		case 1:
		case 4097:
			return new SipUri( type, uri );
		case 2:
			return new TelUri( uri );
		case 8:
		case 4104:
			return new MsrpUri( type, uri );
		default:
			return new GenericUri( type, uri );
		}
	}


	public int schemeType()
	{
		return schemeType;
	}


	protected void setSchemeType( final int schemeType )
	{
		this.schemeType = schemeType;
	}


	public String schemeName()
	{
		return SchemeUtil.nameOf( schemeType );
	}


	/**
	 * sip or sips.
	 */
	public boolean isSipUri()
	{
		return schemeType == 1 || schemeType == 4097;
	}


	public boolean isTelUri()
	{
		return schemeType == 2;
	}


	public boolean isOpaque()
	{
		return false;
	}


	public boolean isHierarchical()
	{
		return false;
	}


	/**
	 * The parameter map of this URI; subclasses choose how names and values are normalised.
	 */
	protected Parameters createParams()
	{
		return new Parameters();
	}


	/**
	 * Stores a uri-parameter; "" marks a flag parameter such as lr. Subclasses override this to
	 * note that the text must be rebuilt.
	 */
	public synchronized void putParam( final String name, final String value )
	{
		if (params == null) {
			params = createParams();
		}
		params.put( name, value );
	}


	public synchronized String getParam( final String name )
	{
		return params == null ? null : params.get( name );
	}


	public synchronized Iterator<String> paramNames()
	{
		if (params == null) {
			return Collections.<String>emptyList().iterator();
		}
		return params.namesIterator();
	}


	public String getParameter( final String name )
	{
		return getParam( name );
	}


	public void setParameter( final String name, final String value )
	{
		putParam( name, value );
	}


	/**
	 * Goes through putParam, so a subclass rebuilds its text, then drops the name.
	 */
	public synchronized void removeParameter( final String name )
	{
		if (params != null && params.get( name ) != null) {
			putParam( name, "" );
			params.remove( name );
		}
	}


	@Override
	public Object clone()
	{
		try {
			final AudioRoute copy = (AudioRoute) super.clone();
			synchronized (this) {
				if (params != null) {
					copy.params = (Parameters) params.clone();
				}
			}
			return copy;
		}
		catch (final CloneNotSupportedException e) {
			return null;
		}
	}


	@Override
	public boolean equals( final Object other )
	{
		return other instanceof AudioRoute && toString().equals( other.toString() );
	}


	@Override
	public int hashCode()
	{
		return toString().hashCode();
	}

	/** The telephone number this URI names: a tel URI's number, a SIP URI's user part. */
	public String getNumber()
	{
		return this instanceof SipUri ? ((SipUri) this).getUser() : null;
	}
}
