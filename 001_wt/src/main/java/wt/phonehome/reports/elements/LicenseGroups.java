/*
 * Wraps a list of license groups and renders them as child elements of one container element.
 */
package wt.phonehome.reports.elements;

import java.util.List;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * The license groups of the installation, rendered as a "LicenseGroups" element.
 */
public class LicenseGroups {
	private static final String LICENSE_GROUPS_ELEMENT_NAME = "LicenseGroups";

	private List<LicenseGroup> licenseGroups;

	/**
	 * Keeps the given list itself, not a copy; null is allowed.
	 */
	public LicenseGroups(List<LicenseGroup> licenseGroups) {
		this.licenseGroups = licenseGroups;
	}

	public List<LicenseGroup> getLicenseGroups() {
		return licenseGroups;
	}

	/**
	 * One child per group, in list order; a null list gives an empty container.
	 */
	public Element getElement() {
		Element element = DocumentFactory.getInstance().createElement(LICENSE_GROUPS_ELEMENT_NAME);
		if (licenseGroups != null) {
			for (LicenseGroup group : licenseGroups) {
				element.add(group.getElement());
			}
		}
		return element;
	}
}
