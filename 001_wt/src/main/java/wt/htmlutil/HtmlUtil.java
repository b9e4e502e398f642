package wt.htmlutil;

/**
 * Helpers that build HTML fragments.
 */
public class HtmlUtil {

	/**
	 * A link to href showing text; attributes, when given, are added to the anchor as written
	 * (for example "id=x").
	 */
	public static String createLink(String href, String attributes, String text) {
		return createInlineLink(href, attributes, text).toString();
	}

	public static StringBuffer createInlineLink(String href, String attributes, String text) {
		StringBuffer link = new StringBuffer("<a href=\"").append(href).append('"');
		if (attributes != null && attributes.length() > 0) {
			link.append(' ').append(attributes);
		}
		return link.append('>').append(text == null ? "" : text).append("</a>");
	}

	public static StringBuffer createInlineLink(StringBuffer href, String attributes, String text) {
		return createInlineLink(href.toString(), attributes, text);
	}
}
