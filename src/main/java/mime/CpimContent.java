/*
 * Turns a message/cpim body into sender, recipient, timestamp, inner content type and inner body.
 * The constructor passes the raw bytes to the nested CpimParser, which moves one LineInputStream
 * through the CPIM headers, then the inner MIME headers, then the body. parse converts the strings
 * into SipAddress objects and a Date. Failures are logged, not thrown, so unset fields stay null.
 */
package mime;

import sip.core.SipAddress;
import app.log2.LogSink;
import logging.LoggerFactory;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CpimContent extends MimePart
{
	private static final LogSink LOG5 = LoggerFactory.getLogger( CpimContent.class );
	
	/*
	 * Common Presence and Instant Messaging: Message Format
	 * 
	 *  MIME headers (mandatory)
	 *  <blank line>
	 *  From: alice@example.com
	 *  To: bob@example.com
	 *  DateTime: 2000-12-13T13:40:00-08:00
	 *  CPIM headers (optional)
	 *  <blank line>
	 *  MIME headers (mandatory)
	 *  <blank line>
	 *  message body
	 *  
	 * DateTime Header Field
	 *  
	 *    The DateTime header field provides a date and time stamp (e.g.,
	 *    "2000-12-13T13:40:00-08:00").
	 */
	private static SimpleDateFormat DATE_FORMAT
		 = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ssZ" );
	
	static LogSink getLogger()
	{
		return LOG5;
	}

	// fields
	
	private SipAddress from;
	
	private SipAddress to;
	
	/**
	 * Null when the header is missing or fits neither form that parseDateTime tries.
	 */
	private Date  dateTime;
	
	/**
	 * Inner message type from the MIME headers; the inherited contentType describes the wrapper
	 * itself.
	 */
	private String contentType2;
	
	private byte[] body;
	
	/**
	 * The superclass stores content and length first, and parse reads them.
	 */
	public CpimContent( String contentType, String disposition, long length, byte[] content )
	{
		super( contentType, disposition, length, content );

		parse();
	}
	
	public CpimContent()
	{
	}
	
	private void parse()
	{
		if ( length <= 0 || content == null )
		{
			LOG5.logDebug( "no content. skip cpim parse" );
			return;
		}
		
		/*
		 * content => {
		 *   from =
		 *   to   =
		 *   dateTime =
		 *   content-type =
		 *   body   =
		 * }
		 */

		try
		{
			CpimParser pp = new CpimParser( content );
			pp.parse();
			
			// An exception at any step leaves that field and every later one unset.
			this.from = new SipAddress( pp.getFrom() );
			this.to   = new SipAddress( pp.getTo() );
			this.dateTime = parseDateTime( pp.getDateTime() );
			
			this.contentType2 = pp.getContentType();
			this.body = pp.getBody();
		}
		catch ( Exception e )
		{
			LOG5.logError( "failed to parse cpim message", e );
		}
	}

	/**
	 * The reader's position carries over from one section to the next, so the three reads in parse
	 * must stay in this order.
	 */
	private static class CpimParser
	{
		private String from;
		
		private String to;
		
		private String  dateTime;
		
		private String contentType;

		private byte[] body;
		
		private LineInputStream reader;
		
		CpimParser( byte[] cpimContent )
		{
			this.reader = new LineInputStream( cpimContent );
		}
		
		String getDateTime()
		{
			return dateTime;
		}
		String getFrom()
		{
			return from;
		}
		byte[] getBody()
		{
			return body;
		}
		String getContentType()
		{
			return contentType;
		}
		String getTo()
		{
			return to;
		}
		
		void parse()
		{
			try {
				//read CPIM headers
				for ( ;; )
				{
					// readLine throws at a blank line or at the end of data, so the catch is what
					// normally ends this block. The empty test catches a line of only whitespace.
					String line = reader.readLine( "UTF-8" ).trim();
					if ( line == null || line.length() == 0 )
					{
						break;	
					}

					// Splits at the first colon, so 'DateTime: 2000-12-13T13:40:00-08:00' gives
					// key 'DateTime' and the whole timestamp as its value. Lines with no colon, or
					// with one at the start, are skipped.
					int i = line.indexOf( ":" );
					if ( i > 0 )
					{
						String key   = line.substring( 0, i ).trim();
						String value = line.substring( i+1 ).trim();
						getLogger().logInfo( "CpimParser.header; key=[" + key + "], value=[" + value + "]" );
					
						// Keys match ignoring case, and a repeated header overwrites the earlier
						// value.
						if ( "from".equalsIgnoreCase( key ) )
						{
							this.from = value;
						}
						else if ( "to".equalsIgnoreCase( key ) )
						{
							this.to = value;
						}
						else if ( "datetime".equalsIgnoreCase( key ) )
						{
							this.dateTime = value;
						}
						else
						{
							getLogger().logNotice( "CpimParser; unknown header. key=[" + key + "], value=[" + value + "]" );
						}
					}
				}
			} catch ( IOException e ) {
				getLogger().logInfo( "CpimParser; ioe=[" + e.getMessage() + "]" );
			}

			//read MIME headers
			try {
				for ( ;; )
				{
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
						getLogger().logInfo( "CpimParser.header; key=[" + key + "], value=[" + value + "]" );
						if ( "content-type".equalsIgnoreCase( key ) )
						{
							this.contentType = value;
						}
						else
						{
							getLogger().logNotice( "CpimParser; unknown MIME header. key=[" + key + "], value=[" + value + "]" );
						}
					}
				}
			} catch ( IOException e ) {
				getLogger().logInfo( "CpimParser; ioe=[" + e.getMessage() + "]" );
			}
			
			//read body
			this.body = reader.readAll();
			getLogger().logInfo( "CpimParser.msg; size=[" + body.length + "]" );
		}
	}
	
	/**
	 * Returns null for null input or when both parses fail. If the first parse throws, as it can
	 * for an offset written with a colon, the retry drops the last colon:
	 * '2000-12-13T13:40:00-08:00' becomes '2000-12-13T13:40:00-0800', the form the Z pattern
	 * reads.
	 */
	protected static Date parseDateTime( String dtime )
	{
		if ( dtime == null ) return null;

		try {
			getLogger().logInfo( "parseDateTime; dtime=[" + dtime + "]" );
			return DATE_FORMAT.parse( dtime );
		} catch ( ParseException e ) {
			// retry without the colon of the zone offset
			int i = dtime.lastIndexOf( ":" );
			String dtime2 = dtime.substring( 0, i ) + dtime.substring( i + 1 );
			try {
				getLogger().logInfo( "parseDateTime; dtime2=[" + dtime2 + "]" );
				return DATE_FORMAT.parse( dtime2 );
			} catch ( ParseException e2 ) {
				return null;
			}
		}
	}

}
