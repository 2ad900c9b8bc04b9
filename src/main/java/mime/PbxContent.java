/*
 * Encodes and decodes application/X-PBXSIPUA bodies: a Version line plus one Tone-Info or
 * Key-Event line, each written as key=value ending in CRLF. The nested ToneInfo and KeyEvent2
 * classes map between event codes and display names. DIGIT and CALL_WAITING_TONE carry an extra
 * argument after a space. The code-based constructors store the fields and call encode to set the
 * body. The byte-based constructor parses the body with PbxInfoParser into version, eventCode and
 * argument.
 */
package mime;

import app.log2.LogSink;
import logging.LoggerFactory;

import java.io.IOException;

/**
 * MIME type: application/X-PBXSIPUA
 */
public class PbxContent extends MimePart
{
	private static final LogSink LOG7 = LoggerFactory.getLogger( PbxContent.class );

	/**
	 * Key event codes and names, which map both ways: DIGIT with '5' gives 'Digit 5', and parsing
	 * that gives DIGIT and '5' back.
	 */
	public static final class KeyEvent2
	{
		public static final int KEY_EVENT = 32769;

		public static final int ACTIVATE_SERVICE = 32770;

		public static final int DIGIT = 32771;

		static boolean isDigitEvent( int c )
		{
			return isDigitCode( c );
		}

		/**
		 * convert to code from userInfo
		 */
		static int parseKeyCode( String userInfo2 )
		{
			return keyCodeOf( userInfo2 );
		}

		/**
		 * convert to arg from userInfo
		 */
		static String parseKeyArgument( String userInfo2 )
		{
			return extractKeyArgument( userInfo2 );
		}

		private static boolean isDigitCode( int c )
		{
			return ( c == DIGIT );
		}

		/**
		 * 'Service-Activation' must match exactly, any name starting with 'Digit' is DIGIT, and
		 * anything else falls back to KEY_EVENT.
		 */
		private static int keyCodeOf(String dispName)
		{
			if (dispName.equals("Service-Activation"))
			{
				return ACTIVATE_SERVICE;
			}
			else if (dispName.startsWith("Digit"))
			{
				return DIGIT;
			}
			
			return KEY_EVENT;
		}
		
		/**
		 * Returns the text after the last space, or null when there is no space or it is at index
		 * 0; 'Digit 5' gives '5'.
		 */
		private static String extractKeyArgument(String name)
		{
			int i = name.lastIndexOf(" ");
			if (i > 0)
			{
				return name.substring(i + 1);
			}
			else
			{
				return null;
			}
		}
		
		/**
		 * Only DIGIT and ACTIVATE_SERVICE have names. Any other code, KEY_EVENT included, gives
		 * null, which keyEventLine appends as the text 'null'.
		 */
		public static final String keyName(int code, String arg)
		{
			String name = null;
			
			switch (code)
			{
			case DIGIT: {
				name = "Digit" + " " + arg;
			} break;
			
			case ACTIVATE_SERVICE: {
				name = "Service-Activation";
			} break;
			}
			
			return name;
		}
		
		public static final String keyEventLine(int code, String arg)
		{
			StringBuffer sb = new StringBuffer();
			sb.append("Key-Event").append("=").append(keyName(code, arg));
			return sb.toString();
		}
	}

	/**
	 * Tone codes and names, mapped both ways as in KeyEvent2. Only CALL_WAITING_TONE carries an
	 * argument.
	 */
	public static final class ToneInfo
	{
		public static final int TONE_INFO = 129;

		public static final int NO_TONE = 130;

		public static final int RING_BACK_TONE = 131;

		public static final int REORDER_TONE = 132;

		public static final int BUSY_TONE = 133;

		public static final int SPECIAL_DIAL_TONE = 134;
		
		public static final int HOLD_TONE = 135;
		
		public static final int SERVICE_SET_TONE = 136;
		
		public static final int CALL_WAITING_TONE = 137;
		
		public static final int CALL_WAITING_RING_BACK_TONE = 138;
		
		static boolean isCallWaitingTone(int c)
		{
			return isCallWaitingCode(c);
		}
		
		/**
		 * convert to code from userInfo
		 */
		static int parseToneCode( String userInfo2 )
		{
			return toneCodeOf( userInfo2 );
		}

		/**
		 * convert to arg from userInfo
		 */
		static String parseToneArgument( String userInfo2 )
		{
			return extractToneArgument( userInfo2 );
		}

		private static boolean isCallWaitingCode( int c )
		{
			return ( c == CALL_WAITING_TONE );
		}
		
		/**
		 * 129 to 138 are 0x81 to 0x8A and all have bit 0x80 set. 32769 to 32771 are 0x8001 to
		 * 0x8003 and do not, so this test separates tone codes from key codes.
		 */
		public static final boolean isToneCode(int code)
		{
			return ( ( code & 0x80 ) == 0x80 );
		}
		
		/**
		 * Call-Waiting-Tone uses startsWith so an argument may follow it.
		 * 'Call-Waiting-Ring-Back-Tone' does not share that prefix, so it still reaches its own
		 * branch. Unknown names give TONE_INFO.
		 */
		private static int toneCodeOf(String dispName)
		{
			if (dispName.equals("No-Tone"))
			{
				return NO_TONE;
			}
			else if (dispName.equals("Ring-Back-Tone"))
			{
				return RING_BACK_TONE;
			}
			else if (dispName.equals("Reorder-Tone"))
			{
				return REORDER_TONE;
			}
			else if (dispName.equals("Busy-Tone"))
			{
				return BUSY_TONE;
			}
			else if (dispName.equals("Special-Dial-Tone"))
			{
				return SPECIAL_DIAL_TONE;
			}
			else if (dispName.equals("Hold-Tone"))
			{
				return HOLD_TONE;
			}
			else if (dispName.equals("Service-Set-Tone"))
			{
				return SERVICE_SET_TONE;
			}
			else if (dispName.startsWith("Call-Waiting-Tone"))
			{
				return CALL_WAITING_TONE;
			}
			else if (dispName.equals("Call-Waiting-Ring-Back-Tone"))
			{
				return CALL_WAITING_RING_BACK_TONE;
			}
			else
			{
				return TONE_INFO;
			}
		}
		
		private static String extractToneArgument(String name)
		{
			int i = name.lastIndexOf(" ");
			if (i > 0)
			{
				return name.substring(i + 1);
			}
			else
			{
				return null;
			}
		}
		
		/**
		 * TONE_INFO shows as '<UNKNOWN>', and CALL_WAITING_TONE appends its argument after a
		 * space.
		 */
		public static final String toneName(int tone, String arg)
		{
			String name = null;
			
			switch (tone)
			{
			case TONE_INFO: {
				name = "<UNKNOWN>";
			} break;
			
			case NO_TONE: {
				name = "No-Tone";
			} break;
			
			case RING_BACK_TONE: {
				name = "Ring-Back-Tone";
			} break;
			
			case REORDER_TONE: {
				name = "Reorder-Tone";
			} break;			

			case BUSY_TONE: {
				name = "Busy-Tone";
			} break;			

			case SPECIAL_DIAL_TONE: {
				name = "Special-Dial-Tone";
			} break;			

			case HOLD_TONE: {
				name = "Hold-Tone";
			} break;			

			case SERVICE_SET_TONE: {
				name = "Service-Set-Tone";
			} break;			

			case CALL_WAITING_TONE: {
				name = "Call-Waiting-Tone " + arg;
			} break;			

			case CALL_WAITING_RING_BACK_TONE: {
				name = "Call-Waiting-Ring-Back-Tone";
			} break;			
			}
			
			return name;
		}
		
		public static final String toneInfoLine(int tone, String arg)
		{
			StringBuffer sb = new StringBuffer();
			sb.append("Tone-Info").append("=").append(toneName(tone, arg));
			return sb.toString();
		}
	}
	
	/**
	 * Defaults the version to '1.0'.
	 */
	public PbxContent( int code )
	{
		this( "1.0", code );
	}

	public PbxContent( int code, String arg )
	{
		this( "1.0", code, arg );
	}

	/**
	 * Rejects codes that need an argument, because encode would return no body without one.
	 */
	public PbxContent( String version, int code )
	{
		if ( requiresAuxInfo(code) )
		{
			LOG7.logNotice( "auxInfo is required" );
			throw new IllegalArgumentException( "auxInfo is required" );
		}
		
		this.version = version;
		this.eventCode = code;
		this.argument = null;
		
		// The fields must be set before encode reads them. setContent copies the result and sets
		// length, or sets length to 0 for a null result.
		super.setContentType( "application/X-PBXSIPUA" );
		super.setContent( this.encode() );
	}

	/**
	 * Does not check the argument here: a missing argument makes encode return null, which leaves
	 * an empty body.
	 */
	public PbxContent( String version, int code, String arg )
	{
		this.version = version;
		this.eventCode = code;
		this.argument = arg;
		
		super.setContentType( "application/X-PBXSIPUA" );
		super.setContent( this.encode() );
	}
	
	/**
	 * Parses after the superclass has stored content and length. A body without a Tone-Info or
	 * Key-Event line leaves eventCode at -1.
	 */
	public PbxContent( String contentType, String disposition, long length, byte[] content )
	{
		super( contentType, disposition, length, content );
		
		parse();
	}
	
	public PbxContent()
	{
	}
	
	static LogSink getLogger()
	{
		return LOG7;
	}
	
	// fields
	
	private String  version;
	
	private int eventCode;
	
	private String argument;
	
	// call-waiting tone and digit events carry an argument
	private static boolean requiresAuxInfo( int code )
	{
		return code == ToneInfo.CALL_WAITING_TONE || code == KeyEvent2.DIGIT;
	}

	/**
	 * Returns null for a missing version, a code of 0 or below, or a missing required argument.
	 * For example, version '1.0' with BUSY_TONE gives 'Version=1.0\r\nTone-Info=Busy-Tone\r\n' in
	 * the default charset.
	 */
	private byte[] encode()
	{
		StringBuffer sb = new StringBuffer();
		
		if ( version == null || eventCode <= 0 )
		{
			if ( version == null )
				LOG7.logNotice( "makeDate: version=[null]" );
			if ( eventCode <= 0 )
				LOG7.logNotice( "makeDate: info=[null]" );

			return null;
		}
		else if (requiresAuxInfo(eventCode) && argument == null)
		{
			LOG7.logNotice( "makeDate: auxInfo=[null]" );
			return null;
		}
		
		sb.append( "Version=" ).append( version ).append( "\r\n" );
		
		if (ToneInfo.isToneCode(eventCode))
		{
			sb.append(ToneInfo.toneInfoLine(eventCode, argument)).append("\r\n");
		}
		else
		{
			sb.append(KeyEvent2.keyEventLine(eventCode, argument)).append("\r\n");
		}
		
		return sb.toString().getBytes();
	}
	
	private void parse()
	{
		if ( length <= 0 || content == null )
		{
			LOG7.logDebug( "no content. skip pbx info parse" );
			return;
		}
		
		try {
			PbxInfoParser pp = new PbxInfoParser( content );
			pp.parse();
			this.version = pp.getVersion();
			this.eventCode = pp.getCode();
			this.argument  = pp.getArgument();
		} catch ( Exception e ) {
			LOG7.logError( "failed to parse cpim message", e );
		}
	}
	
	public String getArgument()
	{
		return argument;
	}

	public int getEventCode()
	{
		return eventCode;
	}

	/**
	 * Gives the same event line that encode writes, without the Version line or the CRLF.
	 */
	public String getInfoLine()
	{
		if (ToneInfo.isToneCode(eventCode))
		{
			return ToneInfo.toneInfoLine(eventCode, argument);
		}
		else
		{
			return KeyEvent2.keyEventLine(eventCode, argument);
		}
	}
	
	/**
	 * Reads key=value lines until a blank line or the end of data, both of which readLine reports
	 * by throwing.
	 */
	private static class PbxInfoParser
	{
		private String  version = null;
		
		private int     code = -1;
		
		private String  argument = null;

		private LineInputStream reader;
		
		PbxInfoParser( byte[] content )
		{
			this.reader = new LineInputStream( content );
		}
		
		String getArgument()
		{
			return argument;
		}
		int getCode()
		{
			return code;
		}
		String getVersion()
		{
			return version;
		}
		
		void parse()
		{
			for ( ;; )
			{
				try {
					String line = reader.readLine( "UTF-8" ).trim();
					getLogger().logInfo( "PbxInfoParser; line=[" + line + "]" );
					if ( line == null || line.length() == 0 )
					{
						break;	
					}

					// Splits at the first '=', so the value may contain more; keys match ignoring
					// case.
					int i = line.indexOf( "=" );
					if ( i > 0 )
					{
						String key   = line.substring( 0, i ).trim();
						String value = line.substring( i+1 ).trim();
						getLogger().logInfo( "PbxInfoParser; key=[" + key + "], value=[" + value + "]" );
					
						if ( "version".equalsIgnoreCase( key ) )
						{
							this.version = value;
						}
						else if ( "Tone-Info".equalsIgnoreCase( key ) )
						{
							this.code = ToneInfo.parseToneCode(value);
							// The argument is kept only for call-waiting tones and digit events.
							if (ToneInfo.isCallWaitingTone(this.code))
							{
								this.argument = ToneInfo.parseToneArgument(value); 
							}
						}
						else if ( "Key-Event".equalsIgnoreCase( key ) )
						{
							this.code = KeyEvent2.parseKeyCode(value);
							if (KeyEvent2.isDigitEvent(this.code))
							{
								this.argument = KeyEvent2.parseKeyArgument(value); 
							}
						}
						else
						{
							getLogger().logNotice( "PbxInfoParser; unknown header. key=[" + key + "], value=[" + value + "]" );
						}
					}
				} catch ( IOException e ) {
					getLogger().logInfo( "PbxInfoParser; ioe=[" + e.getMessage() + "]" );
					break;
				}
			}
		}
		
	}

}
