/*
 * The usage section: two user counts plus optional license parts, each set through plain
 * accessors. It is written as one element whose children come from the parts' own getElement
 * methods. The counts are always written; each license part is added only when set.
 */
package wt.phonehome.reports.elements;

import java.util.List;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * The usage section of the report: user counts, license groups, their usage and the license
 * properties, rendered as an "InstallationUsage" element. Parts left unset are omitted.
 */
public class WindchillUsage {
	private static final String USAGE_ELEMENT_NAME = "InstallationUsage";
	private static final String REGISTERED_USER_COUNT_ATTR = "registeredUserCount";
	private static final String DEACTIVATED_USER_COUNT_ATTR = "deactivatedUserCount";

	/**
	 * Primitive counts default to 0, so an unset count is still written, as "0".
	 */
	private int registeredUserCount;
	private int deactivatedUserCount;
	/**
	 * Each of these stays null until set, and a null part adds no child to the element.
	 */
	private LicenseGroups licenseGroups;
	private List<LicenseGroupUsage> licenseGroupUsages;
	private PLMConnectorServerLicense plmConnectorServerLicense;
	private ProficyLicense proficyLicense;
	private MESLicense mesLicense;

	public int getRegisteredUserCount() {
		return registeredUserCount;
	}

	public void setRegisteredUserCount(int registeredUserCount) {
		this.registeredUserCount = registeredUserCount;
	}

	public int getDeactiveatedUserCount() {
		return deactivatedUserCount;
	}

	public void setDeactiveatedUserCount(int deactivatedUserCount) {
		this.deactivatedUserCount = deactivatedUserCount;
	}

	public LicenseGroups getLicenseGroups() {
		return licenseGroups;
	}

	public void setLicenseGroups(LicenseGroups licenseGroups) {
		this.licenseGroups = licenseGroups;
	}

	public List<LicenseGroupUsage> getLicenseGroupUsages() {
		return licenseGroupUsages;
	}

	public void setLicenseGroupUsages(List<LicenseGroupUsage> licenseGroupUsages) {
		this.licenseGroupUsages = licenseGroupUsages;
	}

	public PLMConnectorServerLicense getPlmConnectorServerLicense() {
		return plmConnectorServerLicense;
	}

	public void setPlmConnectorServerLicense(PLMConnectorServerLicense plmConnectorServerLicense) {
		this.plmConnectorServerLicense = plmConnectorServerLicense;
	}

	public ProficyLicense getProficyLicense() {
		return proficyLicense;
	}

	public void setProficyLicense(ProficyLicense proficyLicense) {
		this.proficyLicense = proficyLicense;
	}

	public MESLicense getMesLicense() {
		return mesLicense;
	}

	public void setMesLicense(MESLicense mesLicense) {
		this.mesLicense = mesLicense;
	}

	/**
	 * Attributes first, then children in a fixed order: the license group list, each group usage,
	 * then the three license parts. Each child element is built fresh from its part at call time,
	 * so later changes to a part show up in the next call. For example, with only two group usages
	 * set, the element gets the two count attributes and two usage children.
	 */
	public Element getElement() {
		Element element = DocumentFactory.getInstance().createElement(USAGE_ELEMENT_NAME);
		element.addAttribute(REGISTERED_USER_COUNT_ATTR, String.valueOf(getRegisteredUserCount()));
		element.addAttribute(DEACTIVATED_USER_COUNT_ATTR, String.valueOf(getDeactiveatedUserCount()));
		if (licenseGroups != null) {
			element.add(licenseGroups.getElement());
		}
		// Each group usage is added directly under this element, in list order, with no wrapper
		// element.
		if (licenseGroupUsages != null) {
			for (LicenseGroupUsage usage : licenseGroupUsages) {
				element.add(usage.getElement());
			}
		}
		// The three license parts are independent; any one can be present without the others.
		if (plmConnectorServerLicense != null) {
			element.add(plmConnectorServerLicense.getElement());
		}
		if (proficyLicense != null) {
			element.add(proficyLicense.getElement());
		}
		if (mesLicense != null) {
			element.add(mesLicense.getElement());
		}
		return element;
	}
}
