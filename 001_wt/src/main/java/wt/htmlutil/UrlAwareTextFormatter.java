package wt.htmlutil;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Formats plain text for HTML: every URL in it (http, https, ftp, mailto) becomes a link to
 * itself.
 */
public class UrlAwareTextFormatter {

	private static final Pattern URL = Pattern.compile("(?i)\\b(?:https?://|ftp://|mailto:)[^\\s<>\"']+");

	private final String text;

	public UrlAwareTextFormatter(String text) {
		this.text = text;
	}

	public Object parse() throws IOException {
		StringBuffer result = new StringBuffer();
		Matcher m = URL.matcher(text);
		while (m.find()) {
			// quoteReplacement is needed because appendReplacement reads '$' and '\' in the link
			// text as group references; a URL holding "$1" would otherwise be changed or throw.
			m.appendReplacement(result, Matcher.quoteReplacement(HtmlUtil.createLink(m.group(), null, m.group())));
		}
		m.appendTail(result);
		return result.toString();
	}
}
