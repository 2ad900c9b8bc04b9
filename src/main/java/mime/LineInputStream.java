/*
 * Line reader over an in-memory byte array, used by the CPIM, PBX and multipart parsers.
 * readLineBytes pulls bytes up to and including a newline. readLine turns them into a string
 * without the terminator and signals a blank line or the end of data by throwing. readAll drains
 * whatever is left.
 */
package mime;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

class LineInputStream extends InputStream
{
	/**
	 * Shared by every readLine call; a line longer than 1024 bytes comes back in pieces.
	 */
	byte[] buffer = new byte[1024];

	private final ByteArrayInputStream source;
	
	/**
	 * Encodes with the platform default charset.
	 */
	public LineInputStream( String sourceString )
	{
		this.source = new ByteArrayInputStream( sourceString.getBytes() );
	}

	public LineInputStream( byte[] bodyData )
	{
		this.source = new ByteArrayInputStream( bodyData );
	}


	@Override
	public int read()
	{
		return source.read();
	}

	@Override
	public int read(byte[] b)
		throws IOException
	{
		return source.read( b );
	}

	@Override
	public int read(byte[] b, int off, int len)
	{
		return source.read( b, off, len );
	}

	/**
	 * Reads one line without its line terminator; a blank line or the end
	 * of the stream raises an IOException.
	 */
	public String readLine(String c) throws IOException
	{
		// For example, 'To: b\r\n' gives 'To: b', while a line that is only '\r\n', '\r' or '\n'
		// throws.
		int l = readLineBytes(buffer, 0, buffer.length);
		if ((l == -1))
		{
			throw new IOException( "found eof of this stream." );
		}
		else if (l == 1 && (buffer[0] == '\r' || buffer[0] == '\n'))
		{
			throw new IOException( "found invalid separator of message." );
		}
		else if (l == 2 && buffer[0] == '\r' && buffer[1] == '\n')
		{
			throw new IOException( "found separator of message." );
		}
		else if (buffer[l - 1] == '\n')
		{
			if (buffer[l - 2] == '\r')
			{
				return new String(buffer, 0, l - 2, c);
			}
			else
			{
				return new String(buffer, 0, l - 1, c);
			}
		}
		else
		{
			return new String(buffer, 0, l, c);
		}
	}

	public byte[] readAll()
	{
		ByteArrayOutputStream ba = new ByteArrayOutputStream();
		byte[] b = new byte[256];
		
		for ( ;; )
		{
			int i = read( b, 0, 256 );
			if ( i == -1 )
				break;
			ba.write( b, 0, i );
		}
		
		return ba.toByteArray();
	}

	public int readLineBytes(byte[] b, int off, int len)
	{
		if (len <= 0)
		{
			return 0;
		}

		int count = 0;
		for (;;)
		{
			int c = this.read();
			if (c == -1)
			{
				break;
			}
			else
			{
				b[off++] = (byte) c;
				count++;
				if (c == '\n' || count == len)
				{
					break;
				}
			}
		}
		
		// Returns -1 only when no byte was read, so a final line without a newline still counts.
		return (count > 0) ? count : -1;
	}

}
