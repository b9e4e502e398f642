/*
 * One day's user count, rendered with the date as year-month-day text.
 */
package wt.phonehome.reports.elements;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * The number of users on one day, rendered as a "Usage" element with date (yyyy-MM-dd) and
 * userCount attributes.
 */
public class Usage {
	private static final String USAGE_ELEMENT_NAME = "Usage";
	private static final String DATE_ATTR = "date";
	private static final String USER_COUNT_ATTR = "userCount";
	private static final String XML_DATE_FORMAT = "yyyy-MM-dd";

	private Date date;
	private int userCount;

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public int getUserCount() {
		return userCount;
	}

	public void setUserCount(int userCount) {
		this.userCount = userCount;
	}

	/**
	 * A new element is built on each call. The user count becomes decimal text, 0 when unset.
	 */
	public Element getElement() {
		Element element = DocumentFactory.getInstance().createElement(USAGE_ELEMENT_NAME);
		// A new SimpleDateFormat per call, which formats in the JVM's default time zone; a null
		// date gives a null attribute value.
		element.addAttribute(DATE_ATTR, (getDate() == null) ? null : new SimpleDateFormat(XML_DATE_FORMAT).format(getDate()));
		element.addAttribute(USER_COUNT_ATTR, String.valueOf(getUserCount()));
		return element;
	}
}
