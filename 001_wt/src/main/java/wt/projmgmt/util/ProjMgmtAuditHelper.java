/*
 * Externalizable class whose serialized form is only a version number. writeExternal writes the
 * current version, and readExternal accepts either the current format or one older format. When
 * the older one is read from a PDSObjectInput, it asks for the stored blob to be rewritten. Its
 * static login lookups return null or empty arrays, and a private helper collects a container
 * together with every container beneath it.
 */
package wt.projmgmt.util;

import java.io.InvalidClassException;
import java.sql.Timestamp;
import java.util.Vector;

import wt.audit.AuditPeriod;
import wt.fc.EvolvableHelper;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.inf.container.WTContainer;
import wt.org.WTPrincipalReference;
import wt.pds.PDSObjectInput;
import wt.projmgmt.admin.Project2;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;

public class ProjMgmtAuditHelper implements java.io.Externalizable {
    private static final String RESOURCE = "wt.projmgmt.util.utilResource";

    /**
     * Names the class in the InvalidClassException message from readOldVersion.
     */
    private static final String CLASSNAME = ProjMgmtAuditHelper.class.getName();

    static final long serialVersionUID = 1;
    /**
     * The version writeExternal writes; on read, it selects the current-format path.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;

    /**
     * The only older stream version still accepted on read.
     */
    protected static final long OLD_FORMAT_VERSION_UID = -6059691095231866652L;

    // ///////////////////////////////////////////////////////////
    // Custom Externalization
    // //////////////////////////////////////////////////////////

    public void writeExternal(java.io.ObjectOutput output) throws java.io.IOException {
        // Only this long is written, so reading back restores no field values.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
    }

    public void readExternal(java.io.ObjectInput input) throws java.io.IOException, ClassNotFoundException {
        long version = input.readLong();
        // isRootClass and doSuper are passed as false.
        readVersion(this, input, version, false, false);
    }

    /**
     * Dispatches on version. The current one goes straight to readVersion957977401221134810L;
     * anything else goes to readOldVersion, which throws unless it is the old format. The rewrite
     * request is therefore made only after an accepted old-format read.
     */
    protected boolean readVersion(ProjMgmtAuditHelper this$, java.io.ObjectInput input, long version, boolean isRootClass,
            boolean doSuper) throws java.io.IOException, ClassNotFoundException {
        if (version == EXTERNALIZATION_VERSION_UID)
            return this.readVersion957977401221134810L(input, version, doSuper);
        // else
        boolean result = readOldVersion(input, version, isRootClass, doSuper);
        if (input instanceof PDSObjectInput) {
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }
        return result;
    }

    private boolean readOldVersion(java.io.ObjectInput input, long version, boolean isRootClass, boolean doSuper)
            throws java.io.IOException, ClassNotFoundException {
        if (version == OLD_FORMAT_VERSION_UID) {
            return true;
        }
        throw new InvalidClassException(CLASSNAME, "Local class not compatible:"
                + " stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID="
                + EXTERNALIZATION_VERSION_UID);
    }

    // //////////////////////////////////////////////////////////
    // End Custom Externalization
    // //////////////////////////////////////////////////////////

    public static Timestamp getLastProjLogin(WTPrincipalReference userRef, Project2 p) throws WTException {
        // Returns null for any arguments, so callers must handle a null timestamp.
        return null;
    }

    public static Timestamp getLastSysLogin(WTPrincipalReference userRef) throws WTException {
        return null;
    }

    public static Object[] getProjLoginReport(WTContainer project, AuditPeriod period) throws WTException {
        // Returns an empty array, not null, whatever the period.
        return new Object[0];
    }

    public static Object[] getSysLoginReport(AuditPeriod period) throws WTException {
        return new Object[0];
    }

    /**
     * Pre-order depth-first walk. The container is added before its children, then each container
     * whose containerReference key equals this one's object identifier is collected together with
     * its descendants. For A with child B and grandchild C, projects receives A, B, C.
     */
    private static void collectSubprojects(WTContainer project, Vector projects) throws WTException {
        projects.addElement(project);

        QuerySpec qs = new QuerySpec(WTContainer.class);
        qs.appendWhere(new SearchCondition(WTContainer.class, "containerReference.key", "=",
                PersistenceHelper.getObjectIdentifier(project)), 0);
        QueryResult qr = PersistenceHelper.manager.find(qs);
        while (qr.hasMoreElements()) {
            WTContainer subProject = (WTContainer) qr.nextElement();
            collectSubprojects(subProject, projects);
        }
    }

    private boolean readVersion957977401221134810L(java.io.ObjectInput input, long version, boolean doSuper)
            throws java.io.IOException, ClassNotFoundException {
        // Reads nothing past the version already consumed and reports success.
        return true;
    }
}
