package wt.htmlutil;

/**
 * Helpers that build HTML fragments.
 */
public class HtmlUtil {

	/**
	 * A link to href showing text; attributes, when given, are added to the anchor as written
	 * (for example "id=x").
	 */
	/** Method context key of the display identifier of the object of the table row being written. */
	public static final String DISPLAY_IDENTIFIER_KEY = "wt.htmlutil.HtmlUtil.displayIdentifier";

	public static String createLink(String href, String attributes, String text) {
		return createInlineLink(href, attributes, text).toString();
	}

	public static StringBuffer createInlineLink(String href, String attributes, String text) {
		// href, attributes and text are inserted as given; a null text gives an empty link body.
		StringBuffer link = new StringBuffer("<a href=\"").append(href).append('"');
		if (attributes != null && attributes.length() > 0) {
			link.append(' ').append(attributes);
		}
		return link.append('>').append(text == null ? "" : text).append("</a>");
	}

	public static StringBuffer createInlineLink(StringBuffer href, String attributes, String text) {
		return createInlineLink(href.toString(), attributes, text);
	}

	/** The encoding of the template pages, whatever the locale. */
	public static String getEncoding(java.util.Locale locale) {
		// locale is not used, because every template is UTF-8.
		return HTMLTemplate.DEFAULT_ENCODING;
	}

	/** An INPUT element with the attributes as written, followed by text. */
	public static String addFormInput(String attributes, String text) {
		return "<INPUT " + attributes + ">" + (text == null ? "" : text);
	}

	/** A FORM element around body, posting to action with the method; attributes as written. */
	public static String createForm(String action, String method, String attributes, String name, String body) {
		StringBuffer form = new StringBuffer("<FORM ACTION=\"").append(action).append("\" METHOD=\"").append(method).append('"');
		// NAME is added only when it is non-empty.
		if (name != null && name.length() > 0) {
			form.append(" NAME=\"").append(name).append('"');
		}
		if (attributes != null && attributes.length() > 0) {
			form.append(' ').append(attributes);
		}
		return form.append('>').append(body == null ? "" : body).append("</FORM>").toString();
	}

	public static String createTable(String attributes, String body) {
		return element("TABLE", attributes, body);
	}

	public static String addTableRow(String attributes, String body) {
		return element("TR", attributes, body);
	}

	public static String addTableEntry(String attributes, String body) {
		return element("TD", attributes, body);
	}

	public static String addTableHeading(String attributes, String body) {
		return element("TH", attributes, body);
	}

	/** The text inside the tag; the text alone when no tag is given. */
	public static String formatText(String tag, String text) {
		if (tag == null || tag.length() == 0) {
			return text == null ? "" : text;
		}
		return element(tag, null, text);
	}

	/**
	 * A SELECT element: an option for each value, labelled by the display at the same index; the
	 * option at selectedIndex is selected.
	 */
	public static String createSelectHTML(String name, String attributes, java.util.Vector values, java.util.Vector displays,
			boolean multiple, int selectedIndex) {
		// The name, the option values and the labels are HTML-encoded; attributes are inserted as
		// given.
		StringBuffer select = new StringBuffer("<SELECT NAME=\"").append(wt.util.HTMLEncoder.encodeForHTMLAttribute(name)).append('"');
		if (multiple) {
			select.append(" MULTIPLE");
		}
		if (attributes != null && attributes.length() > 0) {
			select.append(' ').append(attributes);
		}
		select.append('>');
		for (int i = 0; values != null && i < values.size(); i++) {
			// When displays is missing or too short, the option shows the value itself.
			Object display = (displays != null && i < displays.size()) ? displays.elementAt(i) : values.elementAt(i);
			select.append("<OPTION VALUE=\"").append(wt.util.HTMLEncoder.encodeForHTMLAttribute(String.valueOf(values.elementAt(i)))).append('"');
			// A selectedIndex outside the values, such as -1, selects no option.
			if (i == selectedIndex) {
				select.append(" SELECTED");
			}
			select.append('>').append(wt.util.HTMLEncoder.encodeForHTMLContent(String.valueOf(display))).append("</OPTION>");
		}
		return select.append("</SELECT>").toString();
	}

	/**
	 * The id of a page element, for tracing which element a user chose: the non-empty parts
	 * (application, page, kind of element, item) joined by '.'.
	 */
	public static String createTrailId(String application, String page, String kind, Object item) {
		StringBuffer id = new StringBuffer();
		Object[] parts = { application, page, kind, item };
		for (int i = 0; i < parts.length; i++) {
			// For example, ("app", null, "link", 7) gives "app.link.7"; null and empty parts are
			// skipped without adding extra dots.
			if (parts[i] != null && parts[i].toString().length() > 0) {
				if (id.length() > 0) {
					id.append('.');
				}
				id.append(parts[i]);
			}
		}
		return id.toString();
	}

	/** A link whose shown text is cut to maxLength characters (with "..."). */
	public static String createPreformattedLink(String href, String attributes, String text, int maxLength) {
		String shown = text;
		// For maxLength 10, a 12-character text keeps 7 characters plus "...", 10 in all. A
		// maxLength of 3 or less leaves the text uncut.
		if (shown != null && maxLength > 3 && shown.length() > maxLength) {
			shown = shown.substring(0, maxLength - 3) + "...";
		}
		return createLink(href, attributes, shown);
	}

	/**
	 * Shared by the table and text helpers; a null body gives an empty element.
	 */
	private static String element(String tag, String attributes, String body) {
		StringBuffer html = new StringBuffer("<").append(tag);
		if (attributes != null && attributes.length() > 0) {
			html.append(' ').append(attributes);
		}
		return html.append('>').append(body == null ? "" : body).append("</").append(tag).append('>').toString();
	}
}
