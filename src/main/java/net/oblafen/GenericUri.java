package net.oblafen;

public class GenericUri extends AudioRoute
{
	private String uri;
	private String scheme;


	/**
	 * Creates a new instance of GenericUri
	 */
	GenericUri( final int schemeType, final String newUri )
	{
		super( schemeType );
		if (newUri == null) {
			throw new IllegalArgumentException( "uri is null" );
		}
		uri = newUri;
	}


	/**
	 * Creates a new instance of GenericUri
	 */
	GenericUri( final String newScheme, final String newUri )
	{
		// Chains with scheme type 0, so the uri null check runs before the scheme check; the
		// scheme is kept only as given text.
		this( 0, newUri );

		if (newScheme == null) {
			throw new IllegalArgumentException( "scheme is null" );
		}
		scheme = newScheme;
	}


	@Override
	public String toString()
	{
		return uri;
	}
}
