package wt.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Reads a multipart/form-data stream body by body: hasMoreObjectBodies moves to the next body and
 * reads its headers; the body is then read through this stream (read returns -1 at its end) or
 * as a string.
 */
public class MPInputStream extends InputStream
{
	private final PushbackInputStream in;
	/**
	 * CRLF, "--", then the boundary. A body ends just before the CR, so its own last line break is
	 * not part of it.
	 */
	private final byte[] delimiter;
	private final Map<String, String> headers = new HashMap<String, String>();
	private String encoding;
	private boolean bodyEnd;
	private boolean finished;

	public MPInputStream(InputStream in, String boundary)
	{
		// ISO-8859-1 maps each boundary character to exactly one byte. The pushback buffer must
		// hold delimiter.length bytes, because read may push back up to delimiter.length - 1 of
		// them.
		delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		// The first boundary starts the stream, without the line break that precedes the others.
		this.in = new PushbackInputStream(new SequenceInputStream(new ByteArrayInputStream(new byte[] {'\r', '\n'}), in), delimiter.length);
	}

	public void setEncoding(String encoding)
	{
		this.encoding = encoding;
	}

	/**
	 * Skips what is left of the current body and reads the headers of the next one.
	 *
	 * @return false at the end of the stream
	 */
	public boolean hasMoreObjectBodies() throws IOException
	{
		if (finished)
			return false;
		// Drains the rest of the current body up to its delimiter. On the first call this discards
		// any preamble before the first boundary.
		while (read() != -1)
			;
		if (finished)
			return false;
		// Right after a boundary, "--" marks the closing delimiter; anything else is the end of
		// the boundary line.
		int c1 = in.read();
		int c2 = in.read();
		if (c1 == -1 || (c1 == '-' && c2 == '-'))
		{
			finished = true;
			return false;
		}
		// When the second byte is not LF, the rest of the boundary line is skipped.
		if (c2 != '\n')
			readLine();
		headers.clear();
		// Headers end at the first empty line, or at the end of the stream.
		for (String line = readLine(); line != null && line.length() > 0; line = readLine())
		{
			int colon = line.indexOf(':');
			if (colon < 0)
				continue;
			String name = line.substring(0, colon).trim();
			String value = line.substring(colon + 1).trim();
			// Names are lowercased. A repeated header replaces the earlier one.
			headers.put(name.toLowerCase(Locale.ENGLISH), value);
			// Parameters such as name="..." and filename="..." of Content-Disposition
			for (String part : value.split(";"))
			{
				int eq = part.indexOf('=');
				if (eq > 0)
				{
					String v = part.substring(eq + 1).trim();
					// Only a surrounding pair of quotes is dropped; quotes inside the value are
					// kept.
					if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\""))
						v = v.substring(1, v.length() - 1);
					// Parameters share the map with headers: for form-data; name="f";
					// filename="a.txt", "name" gives f and "filename" gives a.txt.
					headers.put(part.substring(0, eq).trim().toLowerCase(Locale.ENGLISH), v);
				}
			}
		}
		// Lets read serve the new body.
		bodyEnd = false;
		return true;
	}

	/**
	 * Returns a header, or a Content-Disposition parameter (e.g. "name"), of the current body.
	 */
	public String getBodyHeader(String name)
	{
		return headers.get(name.toLowerCase(Locale.ENGLISH));
	}

	/**
	 * Reads the rest of the current body as a string.
	 */
	public String readString() throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int b = read(); b != -1; b = read())
			out.write(b);
		// With no encoding set, the platform charset is used.
		return (encoding != null) ? out.toString(encoding) : out.toString();
	}

	@Override
	public int read() throws IOException
	{
		// Keeps returning -1 until hasMoreObjectBodies moves to the next body.
		if (bodyEnd || finished)
			return -1;
		int b = in.read();
		if (b == -1)
		{
			finished = true;
			return -1;
		}
		// A possible delimiter: reads ahead one byte at a time while the bytes still match.
		if (b == delimiter[0])
		{
			byte[] buf = new byte[delimiter.length];
			buf[0] = (byte) b;
			int n = 1;
			while (n < delimiter.length)
			{
				int c = in.read();
				if (c == -1)
					break;
				buf[n++] = (byte) c;
				// The byte that fails to match stays in buf, so it is pushed back as well.
				if ((byte) c != delimiter[n - 1])
					break;
			}
			// On a full match the delimiter is consumed and the body ends. What follows it is left
			// for hasMoreObjectBodies.
			if (n == delimiter.length && buf[n - 1] == delimiter[n - 1])
			{
				bodyEnd = true;
				return -1;
			}
			// Pushes back all but the first byte so they are read again as data; a delimiter that
			// starts among them is still found.
			in.unread(buf, 1, n - 1);
		}
		return b;
	}

	private String readLine() throws IOException
	{
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		// Null only at the end of the stream; a last line without LF is still returned.
		int c = in.read();
		if (c == -1)
			return null;
		while (c != -1 && c != '\n')
		{
			if (c != '\r')
				line.write(c);
			c = in.read();
		}
		// CR is dropped anywhere in the line. Bytes are decoded with the set encoding, or
		// ISO-8859-1, which maps each byte to one char.
		return line.toString(encoding != null ? encoding : "ISO-8859-1");
	}
}
