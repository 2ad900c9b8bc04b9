/*
 * Wraps an SDP body as a SessionDescription, either parsed from incoming bytes or encoded from a
 * session the caller supplies.
 */
package mime;

import net.elnerel.SdpParser;
import net.elnerel.SessionDescription;

import java.io.IOException;

public class SdpContent extends MimePart
{
	private SessionDescription session;
	
	/**
	 * The superclass gets null content and length 0, then encode fills in both from the session.
	 */
	public SdpContent( SessionDescription session )
	{
		super( "application/sdp", null, 0, null );
		
		this.session = session;
		encode();
	}
	
	public SdpContent( String contentType, String disposition, long length, byte[] content )
	{
		super( contentType, disposition, length, content );
		
		// Requires exactly this type, with no parameters, and a body that matches its declared
		// length. Null content skips the length check.
		if ( !"application/sdp".equals( contentType ) )
		{
			throw new IllegalArgumentException
				( "unexpected content-type. type=[" + contentType + "]" );
		}
		else if ( content != null && content.length != length )
		{
			throw new IllegalArgumentException
				( "illegal content length." );
		}
		
		try
		{
			parse();
		}
		catch ( IOException e )
		{
			throw new IllegalArgumentException
				( "illegal SDP data", e );
		}
	}

	public SdpContent()
	{
	}
	
	private void encode()
	{
		if ( session == null )
			return;
		
		this.content = session.toBytes();
		this.length = content.length;
	}
	
	private void parse()
		throws IOException
	{
		this.session = SdpParser.parse( content );
	}
	
	@Override
	public byte[] getContent()
	{
		// Encodes lazily when no bytes are held, and returns the held array itself.
		if ( content == null )
			encode();
		
		return content;
	}
	
	@Override
	public String getDisposition()
	{
		return disposition;
	}

	@Override
	public long getLength()
	{
		if ( content == null )
			encode();
		
		return length;
	}
	
	@Override
	public String getContentType()
	{
		return "application/sdp";
	}

	public SessionDescription getSession()
	{
		return session;
	}

}
