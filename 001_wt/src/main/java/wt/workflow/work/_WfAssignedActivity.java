/*
 * Base class of WfAssignedActivity that adds one string attribute, the instructions, to WfActivity
 * and serializes it in two forms. For Java externalization, writeExternal writes a version id,
 * then the superclass data, then the instructions. readExternal reads that id first and hands it
 * to readVersion, which accepts only the matching id and otherwise throws InvalidClassException.
 * For the persistent store, the instructions go under the INSTRUCTIONS key after the superclass
 * columns. The setter runs a validate hook before the value is stored.
 */
package wt.workflow.work;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.admin.AdministrativeDomainHelper;
import wt.change2.WTChangeActivity2;
import wt.change2.WTChangeInvestigation;
import wt.change2.WTChangeIssue;
import wt.change2.WTChangeOrder2;
import wt.change2.WTChangeProposal;
import wt.change2.WTChangeRequest2;
import wt.doc.WTDocument;
import wt.enterprise.Managed;
import wt.epm.EPMDocument;
import wt.facade.netmarkets.NetmarketsHref;
import wt.fc.Named;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.WTObject;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.htmlutil.HtmlUtil;
import wt.identity.IdentityFactory;
import wt.inf.library.WTLibrary;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.log4j.LogR;
import wt.org.WTGroup;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.part.WTPart;
import wt.pdmlink.PDMLinkProduct;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.pom.PersistenceException;
import wt.pom.Transaction;
import wt.project.ActorRole;
import wt.project.Role;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.team.Team;
import wt.team.TeamHelper;
import wt.team.TeamReference;
import wt.team.TeamServerHelper;
import wt.team.TeamTemplateReference;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.VersionReference;
import wt.workflow.WfException;
import wt.workflow.definer.WfAssignedActivityTemplate;
import wt.workflow.definer.WfDefinerHelper;
import wt.workflow.engine.ProcessData;
import wt.workflow.engine.WfActivity;
import wt.workflow.engine.WfContainer;
import wt.workflow.engine.WfEngineHelper;
import wt.workflow.engine.WfProcess;
import wt.workflow.engine.WfRouterType;
import wt.workflow.engine.WfState;
import wt.workflow.engine.WfTransition;
import wt.workflow.engine.WfVariable;

/**
 * Generated base of WfAssignedActivity: its instructions.
 */
public abstract class _WfAssignedActivity extends WfActivity implements Externalizable {
    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.workflow.work.workResource";
    /**
     * Holds the name of the concrete subclass, not of this base, so getConceptualClassname and
     * introspection report WfAssignedActivity.
     */
    static final String CLASSNAME = WfAssignedActivity.class.getName();

    /**
     * Key under which the instructions are written to and read from the persistent store.
     */
    public static final String INSTRUCTIONS = "instructions";
    String instructions;

    public String getInstructions() {
        return instructions;
    }

    public void setInstructions(String instructions) throws WTPropertyVetoException {
        // The hook runs before the assignment, so a WTPropertyVetoException from it leaves the old
        // instructions in place.
        instructionsValidate(instructions);
        this.instructions = instructions;
    }

    /**
     * Accepts any value here, null included; being package-private, it can be overridden only by a
     * subclass in this package.
     */
    void instructionsValidate(String instructions) throws WTPropertyVetoException {
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public ClassInfo getClassInfo() throws WTIntrospectionException {
        // Looks up metadata by the WfAssignedActivity name from getConceptualClassname, not by the
        // runtime class.
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    /**
     * Written first in every externalized stream and compared on read; a stream carrying any other
     * id is rejected.
     */
    public static final long EXTERNALIZATION_VERSION_UID = -210792417006619464L;

    public void writeExternal(ObjectOutput output) throws IOException {
        // The id must come before the superclass data, because readExternal reads it before
        // anything else.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        // The instructions come last, so the reader reads them only after the superclass part.
        output.writeObject(instructions);
    }

    /**
     * Lets subclasses write only the WfActivity data, without the version id or the instructions.
     */
    protected void super_writeExternal_WfAssignedActivity(ObjectOutput output) throws IOException {
        super.writeExternal(output);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        // Passing superDone as false makes the version reader read the superclass part itself;
        // inPlace is passed as false.
        readVersion((WfAssignedActivity) this, input, version, false, false);
    }

    protected void super_readExternal_WfAssignedActivity(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        // The same INSTRUCTIONS key is read back by the PersistentRetrieveIfc readExternal.
        output.setString(INSTRUCTIONS, instructions);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        // Superclass columns are read first, mirroring the write order.
        instructions = input.getString(INSTRUCTIONS);
    }

    /**
     * Reads the layout of the current version id: first the superclass data, unless the caller
     * already read it (superDone true), then the instructions object.
     */
    boolean readVersion_210792417006619464L(ObjectInput input, long version, boolean superDone) throws IOException, ClassNotFoundException {
        if (!superDone) {
            super.readExternal(input);
        }
        // The cast to String throws ClassCastException if the stream's next object is of another
        // type.
        instructions = (String) input.readObject();
        return true;
    }

    protected boolean readVersion(WfAssignedActivity thisObject, ObjectInput input, long version, boolean superDone, boolean inPlace)
        throws IOException, ClassNotFoundException {
        // Only one version is known. A stream written with this class's id reads normally, while
        // any other value, such as 0, throws InvalidClassException naming both ids.
        if (version == EXTERNALIZATION_VERSION_UID) {
            return ((WfAssignedActivity) this).readVersion_210792417006619464L(input, version, superDone);
        }
        throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
            + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }

    /**
     * Gives subclasses a way to call WfActivity's readVersion directly, bypassing their own
     * override.
     */
    protected boolean super_readVersion_WfAssignedActivity(_WfAssignedActivity thisObject, ObjectInput input, long version, boolean superDone, boolean inPlace)
        throws IOException, ClassNotFoundException {
        return super.readVersion(thisObject, input, version, superDone, inPlace);
    }
}
