/*
 * One license group with its id, name and user count, each set through plain accessors and read
 * back when the element is built.
 */
package wt.phonehome.reports.elements;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * A license group and the number of its users, rendered as a "LicenseGroup" element with id,
 * name and userCount attributes.
 */
public class LicenseGroup {
	private static final String LICENSE_GROUP_ELEMENT_NAME = "LicenseGroup";
	private static final String ID_ATTR = "id";
	private static final String NAME_ATTR = "name";
	private static final String USER_COUNT_ATTR = "userCount";

	private String id;
	private String name;
	private int userCount;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getUserCount() {
		return userCount;
	}

	public void setUserCount(int userCount) {
		this.userCount = userCount;
	}

	/**
	 * Builds a new, unattached element on each call, so callers can add it to any parent. The id
	 * and name are passed as they are; the user count is written as decimal text, so an unset
	 * count shows as "0".
	 */
	public Element getElement() {
		Element element = DocumentFactory.getInstance().createElement(LICENSE_GROUP_ELEMENT_NAME);
		element.addAttribute(ID_ATTR, getId());
		element.addAttribute(NAME_ATTR, getName());
		element.addAttribute(USER_COUNT_ATTR, String.valueOf(getUserCount()));
		return element;
	}
}
