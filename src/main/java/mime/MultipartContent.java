/*
 * Represents a multipart body as a list of child parts. The constructor does the parsing: it takes
 * the boundary from the Content-Type parameter, parseParts splits the ISO-8859-1 text on boundary
 * lines, and parsePart reads each chunk's headers and passes its bytes to MimePart.createPart.
 * When content is null, getContent and getLength rebuild it from the parts through assemble. If no
 * boundary was parsed, assemble uses a generated one.
 */
package mime;

import auth.AuthConstants;
import app.log2.LogSink;
import logging.LoggerFactory;
import crypto.CnonceGenerator;
import sip.StringHeaderValue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class MultipartContent extends MimePart implements AuthConstants
{
	private static final LogSink LOG6 = LoggerFactory.getLogger( MultipartContent.class );

	private String boundary;
	
	/**
	 * Filled by parseParts in the order the parts appear. It can hold null where createPart
	 * returned null.
	 */
	private List<MimePart> parts = new ArrayList<MimePart>();

	public MultipartContent()
	{
	}
	
	/**
	 * Any exception, including a non-numeric child Content-Length, is logged here and keeps the
	 * parts found up to that point.
	 */
	public MultipartContent( String contentType, String disposition, long length, byte[] content )
	{
		super( contentType, disposition, length, content );
		
		try {
			/*
			 * HEADER			PART
			 * --------------	--------------------------
			 * 					--$boundary
			 * Content-Type:	multipart/mixed;boundary=$boundary
			 * 					
			 * 					<BLANK-LINE>
			 * 					--$boundary
			 * 					[<<CHILD-PART-HEADERS>>]
			 * 					<BLANK-LINE>
			 * 					<CHILD-PART-CONTENT>
			 * 					--$boundary
			 * 					[[<<CHILD-PART-HEADERS>>]]
			 * 					<BLANK-LINE>
			 * 					<CHILD-PART-CONTENT>
			 * 					--$boundary--
			 */

			StringHeaderValue v = new StringHeaderValue( contentType );
			String boundary = v.getParameter( "boundary" );
			if ( boundary == null )
			{
				LOG6.logNotice( "failed to find boundary from Content-Type header. header=[" + contentType + "]" );
				return;
			}

			setBoundary( boundary );
			
			parseParts();
		} catch ( Exception e ) {
			LOG6.logError( "failed to parse Content-Type header. header=[" + contentType + "]", e );
		}
	}
	
	/**
	 * Created on first use when none was parsed, so getContentType and assemble agree on one
	 * value.
	 */
	private String getBoundary()
	{
		if ( boundary == null )
			this.boundary = CnonceGenerator.generate() + "=====";
		return boundary;
	}
	
	/**
	 * Writes each part as a boundary line, Content-Type, Content-Length, an optional
	 * Content-Disposition, a blank line, the body and a CRLF, then the closing boundary. Bodies
	 * pass through String in the default charset, so content and length come from the re-encoded
	 * text.
	 */
	private void assemble()
	{
		StringBuffer sb = new StringBuffer();

		Iterator<MimePart> it = parts.iterator();
		while ( it.hasNext() )
		{
			sb.append( "--" );
			sb.append( getBoundary() );
			sb.append( "\r\n" );

			MimePart mp = it.next();
			sb.append( "Content-Type: " );
			sb.append( mp.getContentType() );
			sb.append( "\r\n" );
			
			sb.append( "Content-Length: " );
			sb.append( mp.getLength() );
			sb.append( "\r\n" );
			
			if ( mp.getDisposition() != null )
			{
				sb.append( "Content-Disposition: " );
				sb.append( mp.getDisposition() );
				sb.append( "\r\n" );
			}
			
			sb.append( "\r\n" );
			
			byte[] content = mp.getContent();
			sb.append( new String( content ) );
			sb.append( "\r\n" );
		}
		
		sb.append( "--" );
		sb.append( getBoundary() );
		sb.append( "--" );
		sb.append( "\r\n" );

		this.content = sb.toString().getBytes();
		this.length = content.length;
	}
	
	/**
	 * The header lines end at the blank line, which readLine reports by throwing. Without both
	 * Content-Type and Content-Length, the rest of the chunk becomes the body; otherwise the body
	 * is cut to Content-Length.
	 */
	private MimePart parsePart( String str )
	{
		LOG6.logInfo( "parseChildPart" );

		// ISO-8859-1 maps each char back to the byte it came from in parseParts.
		LineInputStream reader = new LineInputStream( str.getBytes( StandardCharsets.ISO_8859_1 ) );

		//part headers
		String  contentType = null;
		String  disposition = null;
		int contentLength = -1;
		
		for ( ;; )
		{
			try {
				String line = reader.readLine( "UTF-8" ).trim();
				if ( line == null || line.length() == 0 )
				{
					break;	
				}

				int i = line.indexOf( ":" );
				if ( i > 0 )
				{
					String key   = line.substring( 0, i ).trim();
					String value = line.substring( i+1 ).trim();
					LOG6.logInfo( "parseChildPart.header; key=[" + key + "], value=[" + value + "]" );
				
					// Matches when key is a leading part of the literal, ignoring case, so
					// 'content-type' matches.
					if ( "Content-Type: ".regionMatches( true, 0, key, 0, key.length() ) )
					{
						contentType = value;
					}
					else if ( "Content-Length: ".regionMatches( true, 0, key, 0, key.length() ) )
					{
						contentLength = Integer.parseInt( value );
					}
					else if ( "Content-Disposition: ".regionMatches( true, 0, key, 0, key.length() ) )
					{
						disposition = value;
					}
					else
					{
						LOG6.logNotice( "parseChildPart; unknown header. key=[" + key + "], value=[" + value + "]" );
					}
				}
			} catch ( IOException e ) {
				LOG6.logInfo( "parseChildPart; ioe=[" + e.getMessage() + "]" );
				break;
			}
		}
		
		//body
		byte[] content = null;
		if ( contentType == null || contentLength < 0 )
		{
			LOG6.logNotice( "parseChildPart; unexpected headers. type=[" + contentType + "], length=[" + contentLength + "], dispo=[" + disposition + "]" );
			int b = 0 ;
			ByteArrayOutputStream ba = new ByteArrayOutputStream();
			while ( b> -1 )
			{
				b  = reader.read();
				if ( b > -1 )
					ba.write( b );
			}
			
			content = ba.toByteArray();
			contentLength = content.length;
		}
		else
		{
			byte[] rest = reader.readAll();
			if ( contentLength > rest.length )
			{
				LOG6.logNotice( "parseChildPart; Content-Length exceeds part body. length=[" + contentLength + "], available=[" + rest.length + "]" );
				contentLength = rest.length;
			}
			// For example, Content-Length 5 with 'hello\r\n' remaining keeps 'hello' and drops the
			// CRLF that parseParts added before the next boundary.
			content = Arrays.copyOf( rest, contentLength );
		}

		MimePart part = MimePart.createPart( contentType, disposition, contentLength, content );
		return part;
	}
	
	/**
	 * Collects the lines between boundary lines in cc, joined again with CRLF. Each boundary line
	 * passes the collected chunk to parsePart.
	 */
	private void parseParts()
	{
		LOG6.logInfo( "parseMultipart" );
		
		// ISO-8859-1 maps each byte to one char and back, so child bodies keep their bytes.
		BufferedReader reader = new BufferedReader(
			new InputStreamReader( new ByteArrayInputStream( content ), StandardCharsets.ISO_8859_1 ) );
		
		String headerBoundary = "--" + boundary;
		String tailerBoundary = "--" + boundary + "--";

		StringBuilder cc = new StringBuilder();
		
		for ( ;; )
		{
			try {
				String line = reader.readLine();
				if ( line == null )
					break;

				LOG6.logTrace( "line=[" + line + "]" );
				
				// The closing boundary ends the last part.
				if ( tailerBoundary.equals( line ) )
				{
					LOG6.logTrace( "end content" );
					MimePart child = parsePart( cc.toString() );
					parts.add( child );
					continue;
				}
				
				if ( headerBoundary.equals( line ) )
				{
					LOG6.logTrace( "start/switch content" );
					// Skips the collector when it is empty, as at the first boundary.
					if ( cc.length() > 0 )
					{
						MimePart child = parsePart( cc.toString() );
						parts.add( child );
					}
					cc = new StringBuilder();
					continue;
				}
				
				cc.append( line );
				cc.append( "\r\n" );
			} catch ( IOException e ) {
				LOG6.logError( "failed to parse content", e );
				break;
			}
		}
	}
	
	private void setBoundary( String boundary )
	{
		LOG6.logInfo( "setBoundary. boundary=[" + boundary + "]" );
		this.boundary = boundary;
	}
	

	@Override
	public byte[] getContent()
	{
		// Returns the held array itself, not a copy, and assembles it only when content is null.
		if ( content == null )
			assemble();
		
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
			assemble();
		
		return length;
	}

	@Override
	public String getContentType()
	{
		// Always reports multipart/mixed with the boundary quoted, whatever subtype was parsed.
		StringBuffer sb = new StringBuffer();
		
		sb.append( "multipart/mixed" );
		sb.append( ";" ).append( "boundary" )
		  .append( "=\"" ).append( getBoundary() ).append( "\"" );
		
		return sb.toString();
	}
	
}
