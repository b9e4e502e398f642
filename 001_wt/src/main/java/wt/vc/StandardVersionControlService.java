package wt.vc;
import java.io.Serializable;
import java.util.Vector;

import org.apache.log4j.Logger;
import wt.log4j.LogR;
import wt.services.ManagerService;
import wt.services.StandardManager;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class StandardVersionControlService extends StandardManager implements
VersionControlService, Serializable {

    private static final String RESOURCE =
        "wt.vc.vcResource";

	private static final String CLASSNAME =
	StandardVersionControlService.class.getName();

    public static final String MULTI_DELETE_MODE = "multi_delete_mode";

    /**
     * Each key below is a distinct Object instance. Object equality is identity, so a key matches
     * only itself and can't collide with another key or a value that prints the same.
     */
    private static final Object HISTORICAL_ITERATIONS_KEY = new Object();

    private static final Object DELETE_LISTENER_KEY = new Object();

    public static final Object SB_CHECKIN_IGNORE_KEY = new Object();

    public final static Object SB_UNDO_CHECKOUT_IGNORE_ACCESS = new Object();

    public static final Object SVCS_DELETE_KEY = new Object();


    public static final Object SVCS_CONTROLBRANCH_CREATE_IGNORE_KEY = new Object();

    private static final Object INSERT_NODE_MULTI_MODE = new Object();
    private static final Object OUT_OF_SEQUENCE_INSERTION = new Object();

    public static final Object SVCS_SIGNAL_PERSISTENCE_OF_IGNORE_KEY = new Object();

    private static final Object SVCS_DELETE_OF_MASTERS = new Object();
    private static final String PARENT_FOLDER_ID =
        "folderingInfo.parentFolder.key.id";
    private static final String PARENT_FOLDER_CLASS =
        "folderingInfo.parentFolder.key.classname";
    private static final String CABINET_ID =
        "folderingInfo.cabinet.key.id";
    private static final String DOMAIN_ID =
        "domainRef.key.id";
    private static final String BRANCH_ID = "iterationInfo.branchId";
    private static final String LATEST = "iterationInfo.latest";

    private static final String OWNER_ID = "ownership.owner.key.id";

    private static final Object SVCS_SKIP_VERSION_CHECKS = new Object();

    private static final int[] ARRAY_OF_ZERO = {0};

    private static final Logger logger = LogR.getLogger(CLASSNAME);

    /**
     * Returns the conceptual class name of this service.
     */
    public String getConceptualClassname() {
	// The name comes from the class literal, so it follows a rename or move, just like the logger
	// name built from it.
	return CLASSNAME;
    }

    /**
     * Registers the events handled by this manager.
     **/
    public void registerEvents( ManagerService service ) {
        // Each branch uses one type name twice: once to derive the key and once as the type.
        // Adding an event type needs both strings to match exactly.
        service.addEventBranch( VersionControlServiceEvent.generateEventKey("NEW_VERSION"), VersionControlServiceEvent.class.getName(), "NEW_VERSION" );
        service.addEventBranch( VersionControlServiceEvent.generateEventKey("PRE_SUPERSEDE"), VersionControlServiceEvent.class.getName(), "PRE_SUPERSEDE" );
        service.addEventBranch( VersionControlServiceEvent.generateEventKey("POST_SUPERSEDE"), VersionControlServiceEvent.class.getName(), "POST_SUPERSEDE" );
        service.addEventBranch( VersionControlServiceEvent.generateEventKey("PRE_ROLLBACK"), VersionControlServiceEvent.class.getName(), "PRE_ROLLBACK" );
        service.addEventBranch( VersionControlServiceEvent.generateEventKey("POST_ROLLBACK"), VersionControlServiceEvent.class.getName(), "POST_ROLLBACK" );
        service.addEventBranch( VersionControlServiceEvent.generateEventKey("PRE_ROLLUP"), VersionControlServiceEvent.class.getName(), "PRE_ROLLUP" );
        service.addEventBranch( VersionControlServiceEvent.generateEventKey("POST_ROLLUP"), VersionControlServiceEvent.class.getName(), "POST_ROLLUP" );
        service.addEventBranch( VersionControlServiceEvent.generateEventKey("PRE_MERGE"), VersionControlServiceEvent.class.getName(), "PRE_MERGE" );
        service.addEventBranch( VersionControlServiceEvent.generateEventKey("POST_MERGE"), VersionControlServiceEvent.class.getName(), "POST_MERGE" );
        service.addEventBranch( VersionControlServiceEvent.generateEventKey("PRE_NEW_VERSION"), VersionControlServiceEvent.class.getName(), "PRE_NEW_VERSION" );
    }
    

    /**
     * dispatch vetoable version control events to interested listeners
     * @exception wt.util.WTException
     * @exception wt.util.WTPropertyVetoException
     */
    protected void dispatchVetoableEvent(String eventType, Iterated object)
	    throws WTException, WTPropertyVetoException {
	VersionControlServiceEvent e = new VersionControlServiceEvent(eventType, object);
	// The key is read from the event, so it always matches eventType. Nothing is caught here, so a
	// listener's veto or failure reaches the caller.
	getManagerService().dispatchVetoableEvent(e, e.getEventKey());
    }

    /**
     * dispatch vetoable version control events to interested listeners
     * @exception wt.util.WTException
     * @exception wt.util.WTPropertyVetoException
     */
    protected void dispatchVetoableEvent(String eventType, Iterated object1, Iterated object2)
	    throws WTException, WTPropertyVetoException {
	// A capacity of 2 holds both entries without growth. object1 stays at index 0 and object2 at
	// index 1, so listeners tell them apart by position. Vector accepts nulls, so a null argument
	// is passed on as an element.
	Vector information = new Vector(2);
	information.addElement(object1);
	information.addElement(object2);
	VersionControlServiceEvent e = new VersionControlServiceEvent(eventType, information);
	getManagerService().dispatchVetoableEvent(e, e.getEventKey());
    }

    /**
     * dispatch vetoable version control events to interested listeners
     * @exception wt.util.WTException
     * @exception wt.util.WTPropertyVetoException
     */
    protected void dispatchVetoableEvent(String eventType, Vector information)
	    throws WTException, WTPropertyVetoException {
	// Unlike the other forms, the caller builds the list, so its order and length are up to the
	// caller.
	VersionControlServiceEvent e = new VersionControlServiceEvent(eventType, information);
	getManagerService().dispatchVetoableEvent(e, e.getEventKey());
    }

}
