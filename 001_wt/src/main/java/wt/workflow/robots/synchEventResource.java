package wt.workflow.robots;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * The events a synchronization robot can wait for. Each key is the key of a service event (the
 * event type and the event class joined by "/"); the workflow engine listens to all of them, and
 * the value is the name shown when a robot is defined.
 */
@RBUUID("wt.workflow.robots.synchEventResource")
public class synchEventResource extends WTListResourceBundle {

	/**
	 * Each key is the event type, "/", and the event class name, e.g. POST_STORE and
	 * wt.fc.PersistenceManagerEvent. The key identifies the event; the value only changes the name
	 * shown.
	 */
	@RBEntry("Created")
	public static final String POST_STORE = "POST_STORE/wt.fc.PersistenceManagerEvent";

	@RBEntry("Modified")
	public static final String POST_MODIFY = "POST_MODIFY/wt.fc.PersistenceManagerEvent";

	/**
	 * The only event here raised before its change. The others report a change already made.
	 */
	@RBEntry("About to be deleted")
	public static final String PRE_DELETE = "PRE_DELETE/wt.fc.PersistenceManagerEvent";

	@RBEntry("Checked in")
	public static final String POST_CHECKIN = "POST_CHECKIN/wt.vc.wip.WorkInProgressServiceEvent";

	@RBEntry("Checked out")
	public static final String POST_CHECKOUT = "POST_CHECKOUT/wt.vc.wip.WorkInProgressServiceEvent";

	@RBEntry("Check out undone")
	public static final String POST_UNDO_CHECKOUT = "POST_UNDO_CHECKOUT/wt.vc.wip.WorkInProgressServiceEvent";

	@RBEntry("New iteration")
	public static final String NEW_ITERATION = "NEW_ITERATION/wt.vc.VersionControlServiceEvent";

	@RBEntry("New version")
	public static final String NEW_VERSION = "NEW_VERSION/wt.vc.VersionControlServiceEvent";
}
