package wt.util.xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers for XML files.
 */
public final class XMLUtilities
{
	private static final Pattern ENCODING = Pattern.compile("<\\?xml[^>]*encoding\\s*=\\s*[\"']([^\"']+)[\"']");

	private XMLUtilities()
	{
	}

	/**
	 * Returns the encoding an XML file declares in its XML declaration: UTF-8 if it declares none,
	 * UTF-16 if it starts with a UTF-16 byte order mark.
	 */
	public static String getEncoding(File file) throws IOException
	{
		// Only the first 256 bytes are read. A declaration beyond them is not found.
		byte[] head = new byte[256];
		int n;
		try (InputStream in = new FileInputStream(file))
		{
			// readNBytes returns 0 for an empty file, never -1, so n is a valid length.
			n = in.readNBytes(head, 0, head.length);
		}
		// The byte order mark is checked first, because UTF-16 text would not match the ASCII
		// pattern.
		if (n >= 2 && ((head[0] == (byte) 0xFE && head[1] == (byte) 0xFF) || (head[0] == (byte) 0xFF && head[1] == (byte) 0xFE)))
			return "UTF-16";
		// ISO-8859-1 maps each byte to one character, so an ASCII declaration is readable whatever
		// the file's encoding, if that encoding is ASCII-compatible.
		Matcher m = ENCODING.matcher(new String(head, 0, n, StandardCharsets.ISO_8859_1));
		return m.find() ? m.group(1) : "UTF-8";
	}

	/**
	 * Returns the encoding an XML document's text declares in its XML declaration, or null if it
	 * declares none.
	 */
	public static String getEncoding(String document)
	{
		Matcher m = ENCODING.matcher(document);
		return m.find() ? m.group(1) : null;
	}
}
