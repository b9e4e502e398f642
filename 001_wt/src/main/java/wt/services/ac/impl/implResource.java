/*
 * Maps the numeric message keys of the service loading code to English texts. Each constant names
 * what its key reports, and {0} in a text takes the first insert passed with the key.
 */
package wt.services.ac.impl;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Messages of the application context service loader.
 */
@RBUUID("wt.services.ac.impl.implResource")
public class implResource extends WTListResourceBundle {

	@RBEntry("The system properties (wt.properties) cannot be read.")
	public static final String PROPERTIES_UNREADABLE = "1";

	/**
	 * The insert is the unrecognized cardinality word; UNKNOWN_ENTRY_TYPE below does the same for
	 * the type word.
	 */
	@RBEntry("Unknown service cardinality \"{0}\": expected \"duplicate\" or \"singleton\".")
	public static final String UNKNOWN_CARDINALITY = "4";

	@RBEntry("Unknown service entry type \"{0}\": expected \"svc\" or \"rsc\".")
	public static final String UNKNOWN_ENTRY_TYPE = "5";

	@RBEntry("Cannot create the service implementation {0}.")
	public static final String CANNOT_INSTANTIATE = "6";

	@RBEntry("The singleton service implementation {0} has neither a public constructor without arguments nor a static getInstance method.")
	public static final String NO_SINGLETON_FACTORY = "7";

	@RBEntry("The getInstance method of the service implementation {0} failed.")
	public static final String GET_INSTANCE_FAILED = "8";

	@RBEntry("The service implementation class {0} cannot be loaded.")
	public static final String CLASS_NOT_LOADED = "9";

	@RBEntry("Cannot create an instance of the service implementation {0}.")
	public static final String CANNOT_CREATE_INSTANCE = "10";

	/**
	 * Key 11, which DefaultACServices.addImplementation passes as a literal string when building
	 * an implementation from a descriptor is vetoed.
	 */
	@RBEntry("The service descriptor is not a DefaultServiceDescriptor.")
	public static final String WRONG_DESCRIPTOR = "11";

	@RBEntry("No services are set for the service loader.")
	public static final String NO_SERVICES = "12";

	@RBEntry("The service properties file {0} cannot be loaded.")
	public static final String FILE_NOT_LOADED = "13";

	@RBEntry("An entry of the service properties file {0} cannot be read.")
	public static final String BAD_ENTRY = "14";

	/**
	 * The insert at {0} is the number of parts the entry actually had.
	 */
	@RBEntry("A service entry needs 5 parts after \"wt.services/\"; this one has {0}.")
	public static final String TOO_FEW_TOKENS = "16";

	/**
	 * The insert at {0} is the priority text as written, before any conversion to a number.
	 */
	@RBEntry("The priority \"{0}\" of a service entry is not a number.")
	public static final String BAD_PRIORITY = "17";
}
