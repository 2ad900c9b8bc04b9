/*
 * Base for MIME body parts. It holds the type, disposition, declared length and bytes, and
 * createPart picks a subclass from the Content-Type. MultipartContent and SdpContent override the
 * getters so they can build their bytes lazily.
 */
package mime;

import app.log2.LogSink;
import logging.LoggerFactory;

public abstract class MimePart
{
	private static final LogSink LOG = LoggerFactory.getLogger( MimePart.class );
	
	/**
	 * Metadata of the MIME part: content type and disposition.
	 */
	protected String  contentType;
	protected String  disposition;
	
	/**
	 * Declared length, which may differ from content.length because the constructor only logs a
	 * mismatch.
	 */
	protected long length;
	protected byte[] content;
	
	protected MimePart( String contentType, String disposition, long length, byte[] content )
	{
		this.contentType = contentType;
		this.disposition = disposition;
		
		this.length  = length;
		this.content = content;

		// Accepted without a log: null content with length 0, a body whose size equals length, or
		// an empty body with any length.
		if ( content == null )
		{
			if ( length == 0 )
				return;
			else
				LOG.logNotice( "illegal content and length. content.length=[" + 0 + "] and length=[" + length + "]" );
		}
		else
		{
			//empty content is allowed
			if ( length == content.length )
				return;
			else if ( content.length == 0 )
				return;
			else
				LOG.logNotice( "illegal content and length. content.length=[" + content.length + "] and length=[" + length + "]" );
		}
	}
	
	protected MimePart()
	{
	}
	
	/**
	 * A null type with a null or empty body yields null. Subclass constructors run in here, so
	 * SdpContent's IllegalArgumentException, thrown for a type other than exactly application/sdp
	 * or for a length mismatch, reaches the caller.
	 */
	public static MimePart createPart( String contentType, String disposition, long length, byte[] content )
	{
		MimePart part = null;

		if ( contentType == null )
		{
			if ( content == null || content.length <= 0 )
			{
				LOG.logDebug( "Content-Type and body are null" );
				return null;
			}
			else
			{
				LOG.logNotice( "Content-Type is null" );
				part = new GenericPart( contentType, disposition, length, content );
				return part;
			}
		}
		
		// Exact, case-sensitive match. The other types match by prefix, so 'text/plain;
		// charset=UTF-8' still reaches TextContent.
		if ( contentType.equals( "application/X-PBXSIPUA" ) )
		{
			part = new PbxContent( contentType, disposition, length, content );
		}
		else if ( contentType.startsWith( "application/sdp" ) )
		{
			part = new SdpContent( contentType, disposition, length, content );
		}
		else if ( contentType.startsWith( "message/cpim" ) )
		{
			part = new CpimContent( contentType, disposition, length, content );
		}
		else if ( contentType.startsWith( "multipart/" ) )
		{
			part = new MultipartContent( contentType, disposition, length, content );
		}
		else if ( contentType.startsWith( "text/" ) )
		{
			part = new TextContent( contentType, disposition, length, content );
		}
		else
		{
			part = new GenericPart( contentType, disposition, length, content );
		}
		
		return part;
	}
	
	public byte[] getContent()
	{
		// Returns a copy so callers cannot change the stored bytes.
		return content == null ? null : (byte[])content.clone();
	}
	
	public String getDisposition()
	{
		return disposition;
	}
	
	public long getLength()
	{
		return length;
	}

	public String getContentType()
	{
		return contentType;
	}

	public void setContent( byte[] content )
	{
		// Keeps length in step with the body: null gives 0, otherwise a copy and its size.
		if ( content == null )
		{
			this.content = content;
			this.length = 0;
		}
		else
		{
			this.content = (byte[])content.clone();
			this.length = content.length;
		}
	}

	public void setContentType( String contentType )
	{
		this.contentType = contentType;
	}

	public String describe()
	{
		return new StringBuffer()
			.append( "type=[" ).append( contentType ).append( "]" )
			.append( ", length=[" ).append( length ).append( "]" )
			.toString();
	}
	
}
