/*
 * Holds the localized messages of the manager services as a WTListResourceBundle. Each constant is
 * a bundle key, and its RBEntry annotation gives the text, with {0}, {1} and {2} as numbered
 * arguments that the RBArgComment annotations describe. Changing a constant's value changes which
 * text a lookup by that key finds, so the values must stay stable.
 */
package wt.services;

import wt.util.resource.RBArgComment0;
import wt.util.resource.RBArgComment1;
import wt.util.resource.RBArgComment2;
import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Messages of the manager services (wt.services).
 */
@RBUUID("wt.services.servicesResource")
public class servicesResource extends WTListResourceBundle {

	@RBEntry("Managers could not be prepared for startup.")
	public static final String PREPARE_FAILED = "4";

	@RBEntry("Managers failed to start.")
	public static final String STARTUP_FAILED = "5";

	@RBEntry("Managers failed to shut down.")
	public static final String SHUTDOWN_FAILED = "7";

	@RBEntry("All services started.")
	public static final String ALL_STARTED = "8";

	@RBEntry("All services shut down.")
	public static final String ALL_SHUT_DOWN = "9";

	@RBEntry("The manager service could not be initialized.")
	public static final String INITIALIZE_FAILED = "10";

	/**
	 * Takes three arguments in order: the manager class, then the first startup group, then the
	 * second.
	 */
	@RBEntry("Service {0} is declared in startup group \"{1}\" and again in group \"{2}\".")
	@RBArgComment0("the manager class")
	@RBArgComment1("the first startup group")
	@RBArgComment2("the second startup group")
	public static final String GROUP_CONFLICT = "13";

	/**
	 * This and the next two messages take the whole property line as their only argument, so the
	 * reader sees the declaration as written.
	 */
	@RBEntry("Invalid service declaration: {0}")
	@RBArgComment0("the property line")
	public static final String INVALID_DECLARATION = "16";

	@RBEntry("Service manager class not found: {0}")
	@RBArgComment0("the property line")
	public static final String MANAGER_NOT_FOUND = "17";

	@RBEntry("Service implementation class not found: {0}")
	@RBArgComment0("the property line")
	public static final String IMPLEMENTATION_NOT_FOUND = "18";

	/**
	 * Argument 0 is the manager class and argument 1 its implementation class, the same order used
	 * in MANAGER_START_FAILED.
	 */
	@RBEntry("Could not obtain manager {0} (implementation {1}).")
	@RBArgComment0("the manager class")
	@RBArgComment1("the implementation class")
	public static final String MANAGER_NOT_OBTAINED = "19";

	@RBEntry("Method server services started.")
	public static final String SERVICES_STARTED = "20";

	@RBEntry("Manager {0} (implementation {1}) failed to start.")
	@RBArgComment0("the manager class")
	@RBArgComment1("the implementation class")
	public static final String MANAGER_START_FAILED = "21";
}
