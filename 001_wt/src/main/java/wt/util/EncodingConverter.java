package wt.util;

/**
 * Converts text between encodings.
 */
public final class EncodingConverter
{
	private EncodingConverter()
	{
	}

	/**
	 * Returns the text in ASCII: every character above 0x7F becomes a \\uHHHH escape (as
	 * native2ascii writes them). Null gives null.
	 */
	public static String unicodeToAscii(String text)
	{
		if (text == null)
			return null;
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if (c > 0x7F)
				sb.append(String.format("\\u%04x", (int) c));
			else
				sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Returns the path with each of its '/'-separated segments URL-escaped in UTF-8 (spaces as
	 * %20), so that it can be used as a URI path. Null gives null.
	 */
	public static String escape(String path)
	{
		if (path == null)
			return null;
		StringBuilder escaped = new StringBuilder(path.length());
		// Limit -1 keeps empty segments, so leading, trailing and doubled slashes survive: "/a b/"
		// becomes "/a%20b/".
		String[] segments = path.split("/", -1);
		for (int i = 0; i < segments.length; i++)
		{
			if (i > 0)
				escaped.append('/');
			// URLEncoder writes spaces as '+' and a literal '+' as %2B, so this replace changes
			// only spaces.
			escaped.append(java.net.URLEncoder.encode(segments[i], java.nio.charset.StandardCharsets.UTF_8).replace("+", "%20"));
		}
		return escaped.toString();
	}
}
