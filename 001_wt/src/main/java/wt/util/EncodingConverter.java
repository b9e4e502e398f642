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
}
