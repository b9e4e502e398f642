/*
 * Holds the string keys and fallback values shared by the phone-home report builders. The report
 * writer uses the Unknown value whenever a top-level attribute cannot be read. The user-agent
 * report looks up the database vendor through the third_vendor key.
 */
package wt.phonehome.reports;

public final class PhoneHomeKeyConstants {

    public static final String UNKNONWN_ATTR = "Unknown";
    public static final String LDAP_SERVICE_ATTR = "LDAP";
    public static final String DATABASE_SYSTEM_ATTR = "Database";
    public static final String DESCRIPTION_ATTR = "external_description";

    /**
     * Keys for the name, version and vendor of an outside system. The user-agent report checks the
     * third_vendor value for "Oracle" to choose its SQL date syntax.
     */
    public static final String THIRD_NAME_ATTR = "third_name";
    public static final String THIRD_VERSION_ATTR = "third_version";
    public static final String THIRD_VENDOR_ATTR = "third_vendor";
    public static final String AVAILABLE_PROCESSORS = "AvailableProcessors";
    public static final String HOST_ARCH_ATTR = "host_arch";
    public static final String HOST_NAME_ATTR = "host_name";
    public static final String HOST_NAME_FULL_ATTR = "host_name_full";
    public static final String HOST_THIRD_NAME_ATTR = "host_third_name";
    public static final String HOST_THIRD_VERSION_ATTR = "host_third_version";
    public static final String HOST_THIRD_VENDOR_ATTR = "host_third_vendor";
    public static final String HOST_THIRD_BIT_ATTR = "host_arch_bit";
    public static final String PHYS_MEM_TYPE_ATTR = "phys_mem_type";
    public static final String PHYS_MEM_TOTAL_ATTR = "phys_mem_total";
    public static final String PHYS_MEM_USED_ATTR = "phys_mem_used";
    public static final String SWAP_MEM_TYPE_ATTR = "swap_mem_type";
    public static final String SWAP_MEM_TOTAL_ATTR = "swap_mem_total";
    public static final String SWAP_MEM_USED_ATTR = "swap_mem_used";


    /**
     * Throwing here means the class cannot be instantiated, not even by reflection; it only
     * carries constants.
     */
    private PhoneHomeKeyConstants() {
        throw new AssertionError();
    }
}
