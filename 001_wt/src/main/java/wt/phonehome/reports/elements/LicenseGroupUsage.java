/*
 * The daily user counts of one license group over a period. They are held as a list of Usage
 * entries and written as that group's usage element, with one child per entry.
 */
package wt.phonehome.reports.elements;

import java.util.List;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * The daily user counts of a license group over a period (in days), rendered as a
 * "LicenseGroupUsage" element that refers to its group by id.
 */
public class LicenseGroupUsage {
	private static final String LICENSE_GROUP_USAGE_ELEMENT_NAME = "LicenseGroupUsage";
	private static final String LICENSE_GROUP_ID_REF_ATTR = "licenseGroupIdRef";
	private static final String PERIOD_ATTR = "period";

	/**
	 * Must equal the id of a LicenseGroup for the reference to resolve.
	 */
	private String licenseGroupIdRef;
	private int period;
	/**
	 * The setter stores the given list itself, so later changes to that list show up in the
	 * element.
	 */
	private List<Usage> usages;

	public String getLicenseGroupIdRef() {
		return licenseGroupIdRef;
	}

	public void setLicenseGroupIdRef(String licenseGroupIdRef) {
		this.licenseGroupIdRef = licenseGroupIdRef;
	}

	public int getPeriod() {
		return period;
	}

	public void setPeriod(int period) {
		this.period = period;
	}

	public List<Usage> getUsages() {
		return usages;
	}

	public void setUsages(List<Usage> usages) {
		this.usages = usages;
	}

	/**
	 * The period is written as decimal text, 0 when unset. The usages become children in list
	 * order, and a null list gives an element with no children.
	 */
	public Element getElement() {
		Element element = DocumentFactory.getInstance().createElement(LICENSE_GROUP_USAGE_ELEMENT_NAME);
		element.addAttribute(LICENSE_GROUP_ID_REF_ATTR, getLicenseGroupIdRef());
		element.addAttribute(PERIOD_ATTR, String.valueOf(getPeriod()));
		if (usages != null) {
			for (Usage usage : usages) {
				element.add(usage.getElement());
			}
		}
		return element;
	}
}
