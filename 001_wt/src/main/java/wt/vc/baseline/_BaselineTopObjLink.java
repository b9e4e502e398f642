/*
 * Links a Baselineable, as role A, to the ManagedBaseline it is the top object for, as role B, on
 * top of ForeignKeyLink. Typed getters and setters cast around the generic role methods. Stream
 * externalization writes a version number followed by the superclass fields. Reading accepts only
 * that version and throws InvalidClassException for any other. Datastore reads and writes go
 * entirely to the superclass.
 */
package wt.vc.baseline;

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
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

public abstract class _BaselineTopObjLink extends ForeignKeyLink implements Externalizable
{
    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.vc.baseline.baselineResource";
    /**
     * The concrete subclass name, returned as the conceptual classname so that introspection
     * resolves BaselineTopObjLink rather than this abstract base.
     */
    static final String CLASSNAME = BaselineTopObjLink.class.getName();

    /** The key with which the BaselineTopObjLink's topObject is stored. **/
    public static final String TOP_OBJECT_ROLE = "topObject";

    /** The key with which the BaselineTopObjLink's topForBaseline role is stored. **/
    public static final String TOP_FOR_BASELINE_ROLE = "topForBaseline";

    /**
     * The externalization version number.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;

    /**
     * The cast throws ClassCastException if role A holds something that is not a Baselineable.
     */
    public Baselineable getTopObject()
    {
        return (Baselineable) getRoleAObject();
    }

    public void setTopObject(Baselineable topObject) throws WTPropertyVetoException
    {
        setRoleAObject(topObject);
    }

    /**
     * The cast throws ClassCastException if role B holds something that is not a ManagedBaseline.
     */
    public ManagedBaseline getTopForBaseline()
    {
        return (ManagedBaseline) getRoleBObject();
    }

    public void setTopForBaseline(ManagedBaseline baseline) throws WTPropertyVetoException
    {
        setRoleBObject(baseline);
    }

    @Override
    public String getConceptualClassname()
    {
        return CLASSNAME;
    }
    @Override
    public ClassInfo getClassInfo() throws WTIntrospectionException
    {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    /**
     * The display name comes from introspection, falling back to the text after the last '.', for
     * example "BaselineTopObjLink".
     */
    public String getType()
    {
        try
        {
            return getClassInfo().getDisplayName();
        }
        catch ( WTIntrospectionException wte )
        {
            return WTStringUtilities.tail(getConceptualClassname(), '.');
        }
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        // The version goes first so readExternal can choose a reader before the superclass fields
        // are read.
        out.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(out);
    }

    /**
     * The super_ helpers give subclasses direct access to ForeignKeyLink's implementations,
     * bypassing the overrides here.
     */
    protected void super_writeExternal_BaselineTopObjLink(ObjectOutput out) throws IOException
{
    super.writeExternal(out);
}

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        long a_version = in.readLong();
        // The cast through Object lets the abstract base pass itself as the concrete subclass type
        // that readVersion expects.
        readVersion((BaselineTopObjLink) ((Object) this), in, a_version, false, false);
    }

    protected void super_readExternal_BaselineTopObjLink(ObjectInput in) throws IOException, ClassNotFoundException
{
    super.readExternal(in);
}

    /**
     * There are no fields of its own, so datastore columns are written and read only by
     * ForeignKeyLink.
     */
    @Override
    public void writeExternal(PersistentStoreIfc storer) throws SQLException, DatastoreException
    {
        super.writeExternal(storer);
    }

    @Override
    public void readExternal( PersistentRetrieveIfc retriever ) throws SQLException, DatastoreException
    {
        super.readExternal(retriever);
    }


    boolean readVersion2454203546147727912L(ObjectInput in, long a_version, boolean force) throws IOException, ClassNotFoundException
    {
        // With force set, the superclass fields are not read, and only the version has been
        // consumed.
        if (!force)
            super.readExternal(in);
        return true;
    }

    protected boolean readVersion(BaselineTopObjLink subclassobject, ObjectInput in, long a_version, boolean skipSuper, boolean force) throws IOException, ClassNotFoundException
    {
        int i = 1;
        // This literal equals EXTERNALIZATION_VERSION_UID, so only streams written by
        // writeExternal above take this branch.
        if (a_version == 2454203546147727912L)
        {
            return readVersion2454203546147727912L(in, a_version, force);
        } else
        {
            // When the stream comes from the persistence layer and readOldVersion returns, the
            // blob is flagged to be rewritten in the current format.
            boolean returnValue = readOldVersion(in, a_version, skipSuper, force);
            if (in instanceof PDSObjectInput)
                EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            return returnValue;
        }
    }

    /**
     * Hands the version dispatch to ForeignKeyLink's readVersion with the same arguments.
     */
    protected boolean super_readVersion_BaselineTopObjLink(_BaselineTopObjLink subclassobject, ObjectInput in, long a_version, boolean skipSuper, boolean force)    throws IOException, ClassNotFoundException
{
    return super.readVersion(subclassobject, in, a_version, skipSuper, force);
}

    boolean readOldVersion(ObjectInput in, long a_version, boolean skipSuper, boolean force) throws IOException, ClassNotFoundException
    {
        // Any version other than the current one, for example 1L, is rejected with both UIDs in
        // the message.
        throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + a_version + " local class externalizationVersionUID=" + 2454203546147727912L);
    }
}
