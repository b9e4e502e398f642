/*
 * Holds the state a project assignment adds to a workflow assignment: a reference to its project
 * plan, an administrative domain reference with an inherited-domain flag, and a container
 * reference. Object getters resolve the stored references on each call and return null when none
 * is set, while the object setters wrap their argument in a new reference before storing it. The
 * same four fields are written and read in one fixed order, both for Java externalization behind a
 * leading version number and for the persistence layer under named columns, so a new field must be
 * added to every write and read in the same position.
 */
package wt.projmgmt.execution;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.admin.AdminDomainRef;
import wt.admin.DomainAdministered;
import wt.fc.EvolvableHelper;
import wt.fc.ObjectReference;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;
import wt.workflow.work.WfAssignment;

/**
 * Abstract base that carries the state and serialization; CLASSNAME names the concrete
 * ProjectAssignment subclass, so introspection and type names report that class.
 */
public abstract class _ProjectAssignment extends WfAssignment implements DomainAdministered, WTContained, Externalizable {
    static final long serialVersionUID = 1L;
    static final String RESOURCE = "wt.projmgmt.execution.executionResource";
    static final String CLASSNAME = ProjectAssignment.class.getName();
    public static final String PLAN = "plan";
    public static final String PLAN_REFERENCE = "planReference";
    ObjectReference planReference;
    boolean inheritedDomain;
    AdminDomainRef domainRef;
    WTContainerRef containerReference;
    /**
     * Written first by writeExternal and compared on read; a stream carrying any other value goes
     * to readOldVersion, so changing the field layout needs a new value here and a reader for the
     * old one.
     */
    public static final long EXTERNALIZATION_VERSION_UID = -3449643852328175563L;

    /**
     * Resolves the plan through the stored reference on each call and returns null when no
     * reference is set, rather than throwing.
     */
    public ProjectPlan getPlan() {
        ProjectPlan plan;
        if (this.planReference != null) {
            plan = (ProjectPlan)this.planReference.getObject();
        } else {
            plan = null;
        }

        return plan;
    }

    public ObjectReference getPlanReference() {
        return this.planReference;
    }

    /**
     * A null plan clears the reference; otherwise a new ObjectReference to the plan is built,
     * which can throw WTException.
     */
    public void setPlan(ProjectPlan projectPlan) throws WTException {
        this.setPlanReference(projectPlan == null ? (ObjectReference)null : ObjectReference.newObjectReference(projectPlan));
    }

    public void setPlanReference(ObjectReference objectReference) {
        this.planReference = objectReference;
    }

    public boolean isInheritedDomain() {
        return this.inheritedDomain;
    }

    /**
     * Runs the validation hook before assigning, so a veto leaves the old value in place; the hook
     * as shown here accepts every value.
     */
    public void setInheritedDomain(boolean inheritedDomain) throws WTPropertyVetoException {
        this.inheritedDomainValidate(inheritedDomain);
        this.inheritedDomain = inheritedDomain;
    }

    void inheritedDomainValidate(boolean inheritedDomain) throws WTPropertyVetoException {
    }

    public AdminDomainRef getDomainRef() {
        return this.domainRef;
    }

    public void setDomainRef(AdminDomainRef adminDomainRef) {
        this.domainRef = adminDomainRef;
    }

    /**
     * A missing container reference surfaces as a NullPointerException, which is caught so the
     * name comes back null.
     */
    public String getContainerName() {
        String name;
        try {
            name = this.getContainerReference().getName();
        } catch (NullPointerException e) {
            name = null;
        }

        return name;
    }

    public WTContainer getContainer() {
        WTContainer container;
        if (this.containerReference != null) {
            container = (WTContainer)this.containerReference.getObject();
        } else {
            container = null;
        }

        return container;
    }

    public WTContainerRef getContainerReference() {
        return this.containerReference;
    }

    /**
     * Passing null builds a null reference, which containerReferenceValidate then vetoes, so this
     * setter cannot clear the container.
     */
    public void setContainer(WTContainer wTContainer) throws WTPropertyVetoException, WTException {
        this.setContainerReference(wTContainer == null ? (WTContainerRef)null : WTContainerRef.newWTContainerRef(wTContainer));
    }

    /**
     * Validates first, so on a veto the field keeps its previous value.
     */
    public void setContainerReference(WTContainerRef wTContainerRef) throws WTPropertyVetoException {
        this.containerReferenceValidate(wTContainerRef);
        this.containerReference = wTContainerRef;
    }

    /**
     * Rejects a null reference or one with no referenced class (key 22 of the introspection
     * resource bundle), and a reference whose class is not a WTContainer (key 35); the change
     * event carries the current value as both old and new.
     */
    void containerReferenceValidate(WTContainerRef ref) throws WTPropertyVetoException {
        if (ref != null && ref.getReferencedClass() != null) {
            if (ref != null && ref.getReferencedClass() != null && !WTContainer.class.isAssignableFrom(ref.getReferencedClass())) {
                throw new WTPropertyVetoException("wt.introspection.introspectionResource", "35", new Object[]{new PropertyDisplayName(CLASSNAME, "containerReference"), "WTContainerRef"}, new PropertyChangeEvent(this, "containerReference", this.containerReference, this.containerReference));
            }
        } else {
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "22", new Object[]{new PropertyDisplayName(CLASSNAME, "containerReference")}, new PropertyChangeEvent(this, "containerReference", this.containerReference, this.containerReference));
        }
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public ClassInfo getClassInfo() throws WTIntrospectionException {
        return WTIntrospector.getClassInfo(this.getConceptualClassname());
    }

    /**
     * Uses the introspected display name; if introspection fails, falls back to the tail of the
     * conceptual class name split at '.'.
     */
    public String getType() {
        try {
            return this.getClassInfo().getDisplayName();
        } catch (WTIntrospectionException e) {
            return WTStringUtilities.tail(this.getConceptualClassname(), '.');
        }
    }

    /**
     * Order matters: version number, superclass state, then containerReference, domainRef,
     * inheritedDomain, planReference; readVersion_3449643852328175563L reads them back in exactly
     * this order.
     */
    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(this.containerReference);
        output.writeObject(this.domainRef);
        output.writeBoolean(this.inheritedDomain);
        output.writeObject(this.planReference);
    }

    /**
     * Gives subclasses the superclass write alone, without the version number or the fields this
     * class adds.
     */
    protected void super_writeExternal_ProjectAssignment(ObjectOutput output) throws IOException {
        super.writeExternal(output);
    }

    /**
     * Reads the version number written by writeExternal and hands the rest of the stream to
     * readVersion, with the superclass state still unread.
     */
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long versionUid = input.readLong();
        this.readVersion((ProjectAssignment)this, input, versionUid, false, false);
    }

    protected void super_readExternal_ProjectAssignment(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
    }

    /**
     * Persistence-layer counterpart: fields go under named columns after the superclass columns,
     * and readExternal(PersistentRetrieveIfc) must use the same names.
     */
    public void writeExternal(PersistentStoreIfc ifc) throws SQLException, DatastoreException {
        super.writeExternal(ifc);
        ifc.writeObject("containerReference", this.containerReference, WTContainerRef.class, true);
        ifc.writeObject("domainRef", this.domainRef, AdminDomainRef.class, true);
        ifc.setBoolean("inheritedDomain", this.inheritedDomain);
        ifc.writeObject("planReference", this.planReference, ObjectReference.class, true);
    }

    /**
     * Reads the superclass columns first, then each field by the name writeExternal stored it
     * under.
     */
    public void readExternal(PersistentRetrieveIfc ifc) throws SQLException, DatastoreException {
        super.readExternal(ifc);
        this.containerReference = (WTContainerRef)ifc.readObject("containerReference", this.containerReference, WTContainerRef.class, true);
        this.domainRef = (AdminDomainRef)ifc.readObject("domainRef", this.domainRef, AdminDomainRef.class, true);
        this.inheritedDomain = ifc.getBoolean("inheritedDomain");
        this.planReference = (ObjectReference)ifc.readObject("planReference", this.planReference, ObjectReference.class, true);
    }

    /**
     * Reader for the current stream layout; superDone true means the caller already consumed the
     * superclass state, so it is skipped to keep the stream aligned.
     */
    boolean readVersion_3449643852328175563L(ObjectInput input, long versionUid, boolean superDone) throws IOException, ClassNotFoundException {
        if (!superDone) {
            super.readExternal(input);
        }

        this.containerReference = (WTContainerRef)input.readObject();
        this.domainRef = (AdminDomainRef)input.readObject();
        this.inheritedDomain = input.readBoolean();
        this.planReference = (ObjectReference)input.readObject();
        return true;
    }

    /**
     * Dispatches on the version read from the stream: the current number uses the current reader,
     * any other goes to readOldVersion, and if that returns while the input is a PDSObjectInput, a
     * rewrite of the stored blob is requested so it is saved again in the current layout.
     */
    protected boolean readVersion(ProjectAssignment assignment, ObjectInput input, long versionUid, boolean passThrough, boolean superDone) throws IOException, ClassNotFoundException {
        boolean result = true;
        if (versionUid == EXTERNALIZATION_VERSION_UID) {
            result = this.readVersion_3449643852328175563L(input, versionUid, superDone);
        } else if (versionUid == EXTERNALIZATION_VERSION_UID) {
            result = ((ProjectAssignment)this).readVersion_3449643852328175563L(input, versionUid, superDone);
        } else {
            result = this.readOldVersion(input, versionUid, passThrough, superDone);
            if (input instanceof PDSObjectInput) {
                EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            }
        }

        return result;
    }

    /**
     * Lets subclasses run the superclass version dispatch for the inherited part of the object.
     */
    protected boolean super_readVersion_ProjectAssignment(_ProjectAssignment assignment, ObjectInput input, long versionUid, boolean passThrough, boolean superDone) throws IOException, ClassNotFoundException {
        return super.readVersion(assignment, input, versionUid, passThrough, superDone);
    }

    /**
     * No older layout is readable here: any other version number fails with InvalidClassException
     * naming both numbers, so a stream marked 5 reports 5 against the local value.
     */
    boolean readOldVersion(ObjectInput input, long versionUid, boolean passThrough, boolean superDone) throws IOException, ClassNotFoundException {
        throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + versionUid + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }
}
