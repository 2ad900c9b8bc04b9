package mime;

/**
 * Text part; nothing is parsed beyond MimePart, and the body stays as given.
 */
public class TextContent extends MimePart
{
	
	public TextContent( String contentType, String disposition, long length, byte[] content )
	{
		super( contentType, disposition, length, content );
	}

}
