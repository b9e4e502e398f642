/*
 * Defines a foreign-key link whose role A holds a ProjectPlan and role B a Deliverable, with typed
 * accessors that cast the inherited role objects. For stream externalization it writes
 * EXTERNALIZATION_VERSION_UID ahead of the superclass data; readExternal reads that leading long
 * and readVersion dispatches on it, reading the superclass data only for the current version and
 * handing any other value to readOldVersion. Persistent-store reads and writes add no fields of
 * their own and pass straight to ForeignKeyLink. The super_ methods expose the ForeignKeyLink
 * implementations to subclasses that override the public ones.
 */
package wt.projmgmt.resource;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.ForeignKeyLink;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.projmgmt.execution.ProjectPlan;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

@SuppressWarnings({"rawtypes", "unchecked"})
public abstract class _ProjectDeliverableLink extends ForeignKeyLink
        implements Externalizable
{
    static final long serialVersionUID = 1L;
    static final String RESOURCE = "wt.projmgmt.resource.resourceResource";
    static final String CLASSNAME = ProjectDeliverableLink.class.getName();
    // The following constants define role names for
    // class ProjectDeliverableLink.
    /** Role name constant for role plan */
    public static final String PLAN_ROLE = "plan";
    /** Role name constant for role deliverable */
    public static final String DELIVERABLE_ROLE = "deliverable";
    public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;

    public _ProjectDeliverableLink()
    {
    }

    // Casts role A, so a role A object of another type makes this throw ClassCastException.
    public ProjectPlan getPlan()
    {
        return (ProjectPlan) getRoleAObject();
    }

    public void setPlan(ProjectPlan PlanValue)
            throws WTPropertyVetoException
    {
        setRoleAObject(PlanValue);
    }

    // Casts role B in the same way, so it must hold a Deliverable.
    public wt.projmgmt.resource.Deliverable getDeliverable()
    {
        return (wt.projmgmt.resource.Deliverable) getRoleBObject();
    }

    public void setDeliverable(wt.projmgmt.resource.Deliverable DeliverableValue)
            throws WTPropertyVetoException
    {
        setRoleBObject(DeliverableValue);
    }

    public String getConceptualClassname()
    {
        return CLASSNAME;
    }

    public ClassInfo getClassInfo()
            throws WTIntrospectionException
    {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    // Falls back to the text after the last dot of the class name when introspection fails, e.g.
    // wt.projmgmt.resource.ProjectDeliverableLink gives ProjectDeliverableLink.
    public String getType()
    {
        try
        {
            return getClassInfo().getDisplayName();
        }
        catch (WTIntrospectionException e)
        {
        }
        return WTStringUtilities.tail(getConceptualClassname(), '.');
    }

    public void writeExternal(ObjectOutput output)
            throws IOException
    {
        // The version number must come before the superclass data, because readExternal reads it
        // first and uses it to decide how to read the rest.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
    }

    protected void super_writeExternal_ProjectDeliverableLink(ObjectOutput output)
            throws IOException
    {
        super.writeExternal(output);
    }

    public void readExternal(ObjectInput input)
            throws IOException, ClassNotFoundException
    {
        long version = input.readLong();
        // The cast relies on the runtime object being a ProjectDeliverableLink; passThrough and
        // superDone start false because the superclass data has not been read yet.
        readVersion((ProjectDeliverableLink) this, input, version, false, false);
    }

    protected void super_readExternal_ProjectDeliverableLink(ObjectInput input)
            throws IOException, ClassNotFoundException
    {
        super.readExternal(input);
    }

    public void writeExternal(PersistentStoreIfc store)
            throws SQLException, DatastoreException
    {
        super.writeExternal(store);
    }

    public void readExternal(PersistentRetrieveIfc retrieve)
            throws SQLException, DatastoreException
    {
        super.readExternal(retrieve);
    }

    boolean readVersion2454203546147727912L(ObjectInput input, long version, boolean superDone)
            throws IOException, ClassNotFoundException
    {
        // superDone lets a caller that has already consumed the superclass data skip reading it a
        // second time; returning true reports that this version was handled.
        if (!superDone)
            super.readExternal(input);
        return true;
    }

    protected boolean readVersion(ProjectDeliverableLink link, ObjectInput input, long version,
            boolean passThrough, boolean superDone)
            throws IOException, ClassNotFoundException
    {
        // Only an exact match with the current version is read here; a stream written with any
        // other number goes to readOldVersion instead.
        if (version == EXTERNALIZATION_VERSION_UID)
            return readVersion2454203546147727912L(input, version, superDone);
        boolean result = readOldVersion(input, version, passThrough, superDone);
        // Objects read from an older blobbed version are rewritten in the current format.
        if (input instanceof PDSObjectInput)
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        return result;
    }

    protected boolean super_readVersion_ProjectDeliverableLink(_ProjectDeliverableLink link, ObjectInput input, long version,
            boolean passThrough, boolean superDone)
            throws IOException, ClassNotFoundException
    {
        return super.readVersion(link, input, version, passThrough, superDone);
    }

    boolean readOldVersion(ObjectInput input, long version, boolean passThrough, boolean superDone)
            throws IOException, ClassNotFoundException
    {
        // The message names both the version found in the stream and the local one, so a mismatch
        // can be traced from the exception alone.
        throw new InvalidClassException(CLASSNAME, (new StringBuilder()).append("Local class not compatible: stream classdesc externalizationVersionUID=").append(version).append(" local class externalizationVersionUID=").append(EXTERNALIZATION_VERSION_UID).
                toString());
    }
}
