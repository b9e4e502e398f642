package wt.vc.views;

import wt.fc.Persistable;
import wt.pds.DatabaseInfoUtilities;
import wt.vc.ControlBranch;
import wt.vc.Iterated;
import wt.vc.OneOffVersioned;
import wt.vc.sessioniteration.SessionEditedIteration;
import wt.vc.wip.Workable;

/**
 * Base of the datastore-specific view queries. The table and column names that the statements
 * use are taken from the persistence model when the class loads.
 */
public abstract class NativeSQLSupport {

    /**
     * These names are resolved once, when the class loads. Statements built by subclasses use
     * them, so a table or column renamed in the persistence model is picked up without changing
     * the SQL text.
     */
    protected static final String CONTROLBRANCH;
    protected static final String IDA2A2;
    /** ControlBranch: the predecessor branch and the master. */
    protected static final String IDA3A5;
    protected static final String IDA3B5;
    protected static final String VIEWID;
    protected static final String ONEOFFVERSIONID;
    protected static final String SESSIONOWNER;
    protected static final String WIPSTATE;
    /** Iterations: branch id, latest flag, view, one-off version, session owner and checkout state. */
    protected static final String BRANCHIDITERATIONINFO;
    protected static final String LATESTITERATIONINFO;
    protected static final String IDA3VIEW;
    protected static final String ONEOFFVERSIONIDA2ONEOFFVERSI;
    protected static final String IDA3SESSIONOWNER;
    protected static final String STATECHECKOUTINFO;

    static {
        // All fields are final and each is assigned exactly once, so every lookup must sit inside
        // this single try.
        try {
            CONTROLBRANCH = DatabaseInfoUtilities.getBaseTableName(ControlBranch.class);
            // The object id column is looked up on Persistable, so the one name serves the
            // ControlBranch table and the iteration tables alike.
            IDA2A2 = DatabaseInfoUtilities.getPersistableColumnName(Persistable.class, "thePersistInfo.theObjectIdentifier.id");
            IDA3A5 = DatabaseInfoUtilities.getPersistableColumnName(ControlBranch.class, "predecessorReference.key.id");
            IDA3B5 = DatabaseInfoUtilities.getPersistableColumnName(ControlBranch.class, "masterReference.key.id");
            VIEWID = DatabaseInfoUtilities.getPersistableColumnName(ControlBranch.class, "viewId");
            ONEOFFVERSIONID = DatabaseInfoUtilities.getPersistableColumnName(ControlBranch.class, "oneOffVersionId");
            SESSIONOWNER = DatabaseInfoUtilities.getPersistableColumnName(ControlBranch.class, "sessionOwner");
            WIPSTATE = DatabaseInfoUtilities.getPersistableColumnName(ControlBranch.class, "wipState");
            BRANCHIDITERATIONINFO = DatabaseInfoUtilities.getPersistableColumnName(Iterated.class, "iterationInfo.branchId");
            LATESTITERATIONINFO = DatabaseInfoUtilities.getPersistableColumnName(Iterated.class, "iterationInfo.latest");
            IDA3VIEW = DatabaseInfoUtilities.getPersistableColumnName(ViewManageable.class, "view.key.id");
            ONEOFFVERSIONIDA2ONEOFFVERSI = DatabaseInfoUtilities.getPersistableColumnName(OneOffVersioned.class, "oneOffVersionInfo.identifier.oneOffVersionId");
            IDA3SESSIONOWNER = DatabaseInfoUtilities.getPersistableColumnName(SessionEditedIteration.class, "sessionOwner");
            STATECHECKOUTINFO = DatabaseInfoUtilities.getPersistableColumnName(Workable.class, "checkoutInfo.state");
        }
        catch (Exception e) {
            // A failed lookup fails class initialization. Every later use of the class then fails
            // with NoClassDefFoundError rather than running with a missing name.
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * The id of the latest iteration, in the view, of the nearest branch of the object's branch
     * ancestry, or null if there is none.
     */
    public abstract Long getRealVersion(ViewManageable object, View view) throws Exception;
}
