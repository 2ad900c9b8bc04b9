/*
 * Wraps a body of any other or unknown type, without parsing it.
 */
package mime;

public class GenericPart extends MimePart
{
	public GenericPart( String contentType, String disposition, long length, byte[] content )
	{
		super( contentType, disposition, length, content );
	}

}
