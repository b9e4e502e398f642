/*
 * Holds workflow engine settings read once from local properties when the class loads, plus the
 * shared engine service handle. The static block fills each folder path and flag from
 * WTProperties, using a built-in default when a property is unset, so these constants stay fixed
 * while the class is loaded. Instances carry no data: externalization writes and reads only a
 * version number, and accepts the current format and one older one.
 */
package wt.workflow.engine;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.apache.log4j.Logger;

import wt.fc.EvolvableHelper;
import wt.log4j.LogR;
import wt.pds.PDSObjectInput;
import wt.services.ServiceFactory;
import wt.util.WTProperties;

public class WfEngineHelper implements Externalizable {

    private static final String RESOURCE = "wt.workflow.engine.engineResource";

    private static final String CLASSNAME = WfEngineHelper.class.getName();

    // folder name where WfProcess's are placed initially
    public static final String RUNNING_FOLDER;

    // folder name where WfProcess's are placed after completion
    public static final String COMPLETED_FOLDER;

    /**
     * This and the following folder constants are blank finals assigned only in the static block,
     * from their property or a /Workflows/... default.
     */
    public static final String SUSPENDED_FOLDER;

    public static final String TERMINATED_FOLDER;

    public static final String ABORTED_FOLDER;

    public static final String DISABLED_FOLDER;

    public static final String SKIPPED_FOLDER;

    public static final String NOT_STARTED_FOLDER;

    /**
     * Defaults to /System when wt.workflow.workflowFolder is unset.
     */
    public static final String FOLDER_BASE;

    /**
     * False unless wt.workflow.engine.domainBasedWorkflow sets it.
     */
    public static final boolean DOMAIN_BASED_WORKFLOW;

    // is loop link following new logic or not?
    public static final boolean IGNORE_NEW_LOOP_LINK_BEHAVIOR;

    /**
     * Resolved from ServiceFactory when the class loads, ahead of the logger and the static block,
     * because static initializers run in textual order.
     */
    public static final WfEngineService service = wt.services.ServiceFactory.getService(WfEngineService.class);

    static final long serialVersionUID = 1;

    public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;

    protected static final long OLD_FORMAT_VERSION_UID = -4169063875202481090L;

    public static final String ROUTER_LIST = "WfUserEventList";

    /**
     * Must stay above the static block: the catch clause there logs through this field, which
     * would still be null if it were declared later.
     */
    private static final Logger logger = LogR.getLogger(WfEngineHelper.CLASSNAME);

    static {
        try {
            WTProperties props = WTProperties.getLocalProperties();
            DOMAIN_BASED_WORKFLOW = props.getProperty("wt.workflow.engine.domainBasedWorkflow", false);
            FOLDER_BASE = props.getProperty("wt.workflow.workflowFolder", "/System");
            RUNNING_FOLDER = props.getProperty("wt.workflow.engine.runningProcessFolder", "/Workflows/Running");
            COMPLETED_FOLDER = props.getProperty("wt.workflow.engine.completedProcessFolder",
                    "/Workflows/Completed");
            SUSPENDED_FOLDER = props.getProperty("wt.workflow.engine.suspendedProcessFolder",
                    "/Workflows/Suspended");
            TERMINATED_FOLDER = props.getProperty("wt.workflow.engine.terminatedProcessFolder",
                    "/Workflows/Terminated");
            ABORTED_FOLDER = props.getProperty("wt.workflow.engine.abortedProcessFolder", "/Workflows/Aborted");
            DISABLED_FOLDER = props.getProperty("wt.workflow.engine.disabledProcessFolder", "/Workflows/Disabled");
            SKIPPED_FOLDER = props.getProperty("wt.workflow.engine.skippedProcessFolder", "/Workflows/Skipped");
            NOT_STARTED_FOLDER = props.getProperty("wt.workflow.engine.notStartedProcessFolder",
                    "/Workflows/NotStarted");
            // Defaults to true, so the old loop link behavior applies unless the property is set
            // to false.
            IGNORE_NEW_LOOP_LINK_BEHAVIOR = props.getProperty("wt.workflow.engine.oldLoopLinkBehavior", true);
        } catch (Throwable t) {
            logger.error("Error initializing " + WfEngineHelper.class.getName(), t);
            // After a failure here the final fields are never assigned, so class initialization
            // fails and later uses of the class raise NoClassDefFoundError.
            throw new ExceptionInInitializerError(t);
        }
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        // Only the version number is written, since instances have no state to store.
        out.writeLong(EXTERNALIZATION_VERSION_UID);
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        long ver = in.readLong();
        // The rehash flag returned by readVersion is discarded here.
        readVersion(this, in, ver, false, false);
    }

    protected boolean readVersion(WfEngineHelper thisObj, ObjectInput in, long ver, boolean root, boolean check)
            throws IOException, ClassNotFoundException {
        // The current format has no payload after the version, so nothing more is read.
        if (ver == EXTERNALIZATION_VERSION_UID)
            return readVersion957977401221134810L(in, ver, check);
        boolean needToReHash = readOldVersion(in, ver, root, check);
        // This line is reached only for the older format, since readOldVersion throws on any other
        // number. When reading from a PDSObjectInput it requests a rewrite of the evolved blobbed
        // object.
        if (in instanceof PDSObjectInput)
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        return needToReHash;
    }

    private boolean readOldVersion(ObjectInput in, long ver, boolean root, boolean check)
            throws IOException, ClassNotFoundException {
        boolean needToReHash = true;
        // The older format also has no payload. Any unknown version throws InvalidClassException,
        // and the message reports both the stream number and the local number.
        if (ver == OLD_FORMAT_VERSION_UID) {
        } else {
            throw new InvalidClassException(CLASSNAME,
                    "Local class not compatible:" + " stream classdesc externalizationVersionUID=" + ver
                            + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
        return needToReHash;
    }

    private boolean readVersion957977401221134810L(ObjectInput in, long ver, boolean check)
            throws IOException, ClassNotFoundException {
        boolean needToReHash = true;
        return needToReHash;
    }

    /**
     * Returns true whenever old loop link behavior is configured, which is the default.
     */
    public static boolean loopLinkBehavior() {
        return IGNORE_NEW_LOOP_LINK_BEHAVIOR;
    }

}
