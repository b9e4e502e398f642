/*
 * Defines the fixed set of license groups, each with a localized display name, an internal name, a
 * localized description and a flag for external creation. Every constant resolves its texts during
 * enum initialization through the constructor. The constructor looks them up in the license group
 * resource bundle, in the locale set by the wt.locale.baseData property or else the JVM default.
 * Only the constant built with the six-argument constructor carries access permission sets; the
 * getters return null for every other constant.
 */
package wt.org;

import java.io.IOException;
import java.util.Locale;

import wt.access.AccessPermissionSet;
import wt.util.WTMessage;
import wt.util.WTProperties;

/**
 * This class enumerates all of the license groups defined for the system.
 */
public enum LicenseGroups {

    /**
     * The only constant with createExternal false, so its internal name always stays equal to its
     * key.
     */
    ROOT("SystemLicenses", "SYSTEM_LICENSES_DESC", false),

    /**
     * The only constant given permission sets: no grant or deny set, and the non-view permissions
     * as its absolute deny set.
     */
    SEARCH_VIEW_PRINT("PTCViewandPrintOnlyLicense", "VIEW_AND_PRINT_ONLY_DESC", true, null, null,
                      AccessPermissionSet.NON_VIEW_PERMISSIONS),
    PACKAGE_IMPORTABLE_ZIP("PLMConnectorImportablePackage", "PLM_CONNECTOR_IMPORT_PACKAGE_DESC", true),
    PLATFORM_STRUCTURES("PlatformStructures", "PLATFORM_STRUCTURES_DESC", true),
    PTC_CONTRIBUTOR_LICENSE("PTCContributorLicense", "PTC_CONTRIBUTOR_LICENSE_DESC", true),
    PTC_AUTHOR_LICENSE("PTCAuthorLicense", "PTC_AUTHOR_LICENSE_DESC", true),
    PTC_PROJECT_MANAGEMENT_LICENSE("PTCProjectManagementLicense", "PTC_PROJECT_MANAGEMENT_LICENSE_DESC", true),
    PTC_MECHANICAL_DESIGN_I_LICENSE("PTCMechanicalDesignILicense", "PTC_MECHANICAL_DESIGN_I_LICENSE_DESC", true),
    PTC_MECHANICAL_DESIGN_II_LICENSE("PTCMechanicalDesignIILicense", "PTC_MECHANICAL_DESIGN_II_LICENSE_DESC", true),
    PTC_BOM_TRANSFORMATION_LICENSE("PTCBOMTransformationLicense", "PTC_BOM_TRANSFORMATION_LICENSE_DESC", true),
    PTC_MANUFACTURING_LICENSE("PTCManufacturingLicense", "PTC_MANUFACTURING_LICENSE_DESC", true),
    PTC_EBOM_MANAGEMENT_LICENSE("PTCEBOMManagementLicense", "PTC_EBOM_MANAGEMENT_LICENSE_DESC", true),
    PTC_QUALITY_LICENSE("PTCQualityLicense", "PTC_QUALITY_LICENSE_DESC", true),
    PTC_DESIGN_CONTROL_LICENSE("PTCDesignControlLicense", "PTC_DESIGN_CONTROL_LICENSE_DESC", true),
    PTC_DOCUMENT_CONTROL_LICENSE("PTCDocumentControlLicense", "PTC_DOCUMENT_CONTROL_LICENSE_DESC", true),
    PTC_IP_SECURITY_LICENSE("PTCIPProtectionLicense", "PTC_IP_SECURITY_LICENSE_DESC", true),
    PTC_SUPPLIER_MANAGEMENT_LICENSE("PTCSupplierManagementLicense", "PTC_SUPPLIER_MANAGEMENT_LICENSE_DESC", true),
    PTC_PARTSLINK_LICENSE("PTCPartsLinkLicense", "PTC_PARTSLINK_LICENSE_DESC", true),
    PTC_PLATFORM_STRUCTURES_LICENSE("PTCPlatformStructuresLicense", "PTC_PLATFORM_STRUCTURES_LICENSE_DESC", true),
    PTC_SIM_LICENSE("PTC_SIM_LICENSE", "PTC_SIM_LICENSE_DESC", true),
    PTC_SIM_STANDARD_LICENSE("PTC_SIM_STANDARD_LICENSE", "PTC_SIM_STANDARD_LICENSE_DESC", true),
    PTC_SIM_REVIEWER_LICENSE("PTC_SIM_REVIEWER_LICENSE", "PTC_SIM_REVIEWER_LICENSE_DESC", true),
    PTC_SERVICE_PARTS_LICENSE("PTC_SERVICE_PARTS_LICENSE", "PTC_SERVICE_PARTS_LICENSE_DESC", true),
    PTC_NAVIGATE_VIEW_ADU("PTC_NAVIGATE_VIEW_ADU", "PTC_NAVIGATE_VIEW_ADU_DESC", true),
    PTC_NAVIGATE_CONTRIBUTOR_ADU("PTC_NAVIGATE_CONTRIBUTOR_ADU", "PTC_NAVIGATE_CONTRIBUTOR_ADU_DESC", true),
    PTC_PLATFORM_STRUCTURES_ADU("PTC_PLATFORM_STRUCTURES_ADU", "PTC_PLATFORM_STRUCTURES_ADU_DESC", true),
    PTC_NAVIGATE_VIEW_APP_DEVELOPMENT_KIT_ADU("PTC_NAVIGATE_VIEW_APP_DEVELOPMENT_KIT_ADU", "PTC_NAVIGATE_VIEW_APP_DEVELOPMENT_KIT_ADU_DESC", true),
    PTC_NAVIGATE_AUTHOR_APP_DEVELOPMENT_KIT_ADU("PTC_NAVIGATE_AUTHOR_APP_DEVELOPMENT_KIT_ADU", "PTC_NAVIGATE_AUTHOR_APP_DEVELOPMENT_KIT_ADU_DESC", true);

    public final String name;

    /**
     * internal name
     */
    public final String intName;
    public final String desc;
    /**
     * True for every constant except ROOT; it also decides whether the internal name gets the
     * Internal suffix.
     */
    public final boolean createExternal;

    /**
     * Set only by the six-argument constructor, so it stays null for every constant except
     * SEARCH_VIEW_PRINT.
     */
    private AccessPermissionSet grantPermissions;
    private AccessPermissionSet denyPermissions;
    private AccessPermissionSet absDenyPermissions;

    private LicenseGroups(String key, String desc, boolean createExternal) {
        Locale locale = getInstallLocale();
        String defaultNameStr = key;
        this.name = WTMessage.getLocalizedMessage("wt.org.licenseGroupResource", defaultNameStr, null, locale);
        // When the localized name comes back identical to the key for an externally created group,
        // the internal name gets a suffix so it differs from the display name. For example, key
        // PlatformStructures yielding name PlatformStructures gives intName
        // PlatformStructuresInternal, while a translated name leaves intName as
        // PlatformStructures.
        if (createExternal && this.name.equals(defaultNameStr)) {
            this.intName = defaultNameStr + "Internal";
        } else {
            this.intName = defaultNameStr;
        }
        this.createExternal = createExternal;
        this.desc = WTMessage.getLocalizedMessage("wt.org.licenseGroupResource", desc, null, locale);
    }

    /**
     * Delegates to the three-argument constructor first, so the names and description are resolved
     * before the permission sets are stored.
     */
    private LicenseGroups(String key, String desc, boolean createExternal, AccessPermissionSet grant, AccessPermissionSet deny, AccessPermissionSet absDeny) {
        this(key, desc, createExternal);
        this.grantPermissions = grant;
        this.denyPermissions = deny;
        this.absDenyPermissions = absDeny;

    }

    public AccessPermissionSet getGrantPermissions() {
        return this.grantPermissions;
    }

    public AccessPermissionSet getDenyPermissions() {
        return this.denyPermissions;
    }

    public AccessPermissionSet getAbsDenyPermissions() {
        return this.absDenyPermissions;
    }

    /**
     * Runs once per constant during enum initialization, because each constructor call resolves
     * the locale again.
     */
    private Locale getInstallLocale() {
        Locale locale = null;
        String localeString = null;
        try {
            // An IOException while reading local properties is swallowed, which leaves the string
            // null and falls through to the JVM default locale.
            localeString = WTProperties.getLocalProperties().getProperty("wt.locale.baseData");
        } catch (IOException io) {
            // no-op
        }
        if (localeString != null && !localeString.isEmpty()) {
            // The whole property value becomes the language part, so a value such as de gives a
            // German locale with no country.
            locale = new Locale(localeString);
        } else {
            locale = Locale.getDefault();
        }
        return locale;
    }

}
