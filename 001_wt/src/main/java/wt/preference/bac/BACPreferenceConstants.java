package wt.preference.bac;

/**
 * Constants used by delegate collectors to differentiate the call and do appropriate processing
 */
public final class BACPreferenceConstants {
	
	static final String USERS_FROM_SPEC = "SpecUsers";	
	static final String CATEGORY_NAME = "categoryName";
	static final String CLIENT_NAME = "clientName";
	/**
	 * Matches the literal service key used for the Exclude Instance collector.
	 */
	static final String EXCLUDE_INSTANCES = "ExcludeInstances";
	static final String EXCLUDE_INSTANCES_VISIBILITY = "ExcludeInstancesVisibility";
	static final String EXCLUDE_INSTANCES_TYPE = "ExcludeInstancesType";

}
