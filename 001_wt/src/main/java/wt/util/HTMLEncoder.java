package wt.util;

/**
 * Encodes text for safe use in generated HTML pages. Each method gives null for null.
 */
public final class HTMLEncoder
{
	private HTMLEncoder()
	{
	}

	/**
	 * Encodes text for the content of an element: &amp;, &lt;, &gt;, quotes and slash become
	 * character references.
	 */
	public static String encodeForHTMLContent(String text)
	{
		if (text == null)
			return null;
		// The extra 16 leaves room for a few references before the builder grows.
		StringBuilder sb = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch (c)
			{
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				// The numeric reference is used because &apos; is not defined in HTML 4.
				sb.append("&#x27;");
				break;
			case '/':
				sb.append("&#x2F;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Encodes text for the content of an element, keeping its line breaks as &lt;br&gt;.
	 */
	public static String encodeAndFormatForHTMLContent(String text)
	{
		if (text == null)
			return null;
		// Text is escaped first, so the <br> added here stays markup. CRLF is folded to LF first,
		// so no carriage return is left before each <br>. A lone CR stays as is.
		return encodeForHTMLContent(text).replace("\r\n", "\n").replace("\n", "<br>");
	}

	/**
	 * Encodes text for the content of an element; its line breaks become &lt;br&gt; when asked.
	 */
	public static String encodeAndFormatForHTMLContent(String text, boolean formatLineBreaks)
	{
		return formatLineBreaks ? encodeAndFormatForHTMLContent(text) : encodeForHTMLContent(text);
	}

	/**
	 * Encodes text for the value of an attribute: every character but letters, digits, comma,
	 * period, hyphen and underscore becomes a character reference.
	 */
	public static String encodeForHTMLAttribute(String text)
	{
		if (text == null)
			return null;
		StringBuilder sb = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			// Character.isLetterOrDigit accepts any Unicode letter or digit, not only ASCII.
			// Others give their UTF-16 unit in uppercase hex: a space becomes &#x20;.
			if (Character.isLetterOrDigit(c) || c == ',' || c == '.' || c == '-' || c == '_')
				sb.append(c);
			else
				sb.append("&#x").append(Integer.toHexString(c).toUpperCase()).append(';');
		}
		return sb.toString();
	}

	/**
	 * Encodes a URI for the value of an attribute: the URI keeps its syntax, only &amp;, &lt;,
	 * &gt; and quotes become character references.
	 */
	public static String encodeURIForHTMLAttribute(String uri)
	{
		if (uri == null)
			return null;
		// '&' must be replaced first; done later, it would escape the '&' of the references
		// already written.
		return uri.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#x27;");
	}

	/**
	 * Encodes text for a JavaScript string literal: letters, digits, space, comma and period are
	 * kept; every other character becomes a \xHH or \\uHHHH escape.
	 */
	public static String encodeForJavascript(String text)
	{
		if (text == null)
			return null;
		StringBuilder sb = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == ' ' || c == ',' || c == '.')
				sb.append(c);
			else if (c < 0x100)
				sb.append(String.format("\\x%02X", (int) c));
			else
				sb.append(String.format("\\u%04X", (int) c));
		}
		return sb.toString();
	}
}
