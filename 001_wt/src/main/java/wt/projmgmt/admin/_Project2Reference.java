/*
 * Externalizes a project container reference by writing a version marker ahead of the inherited
 * WTContainerRef state, then checking that marker on read before delegating to the superclass.
 * readExternal reads the leading long and hands it to readVersion, which reads the current layout
 * when the marker matches and passes any other value to readOldVersion, which throws
 * InvalidClassException. Database store and retrieve delegate straight to the superclass and add
 * no fields of their own. The super_ methods let subclasses reach the inherited behaviour after
 * overriding these methods.
 */
package wt.projmgmt.admin;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.inf.container.WTContainerRef;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.Evolvable;

public abstract class _Project2Reference extends WTContainerRef
     implements Evolvable
{
    static final long serialVersionUID = 1L;
    static final String RESOURCE = "wt.projmgmt.admin.adminResource";
    /**
     * Names the concrete Project2Reference class rather than this abstract base, so introspection
     * reports the subclass.
     */
    static final String CLASSNAME = Project2Reference.class.getName();

    public String getConceptualClassname()
    {
        return CLASSNAME;
    }

    public ClassInfo getClassInfo()
        throws WTIntrospectionException
    {
        // Class metadata is looked up by the conceptual name, so it follows CLASSNAME rather than
        // the runtime class.
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    public void writeExternal(ObjectOutput output)
        throws IOException
    {
        // The version marker is written before the superclass data, and readExternal reads it back
        // in the same order.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
    }

    protected void super_writeExternal_Project2Reference(ObjectOutput output)
        throws IOException
    {
        super.writeExternal(output);
    }

    public void readExternal(ObjectInput input)
        throws IOException, ClassNotFoundException
    {
        long version = input.readLong();
        // The cast requires this object to be a Project2Reference, and both flags are false
        // because this path reads from a plain object stream.
        readVersion((Project2Reference)this, input, version, false, false);
    }

    protected void super_readExternal_Project2Reference(ObjectInput input)
        throws IOException, ClassNotFoundException
    {
        super.readExternal(input);
    }

    public void writeExternal(PersistentStoreIfc dbOutput)
        throws SQLException, DatastoreException
    {
        super.writeExternal(dbOutput);
    }

    public void readExternal(PersistentRetrieveIfc dbInput)
        throws SQLException, DatastoreException
    {
        super.readExternal(dbInput);
    }

    public static final long EXTERNALIZATION_VERSION_UID = 7267751176387601086L;

    /**
     * Reads the inherited state from the stream unless the flag it receives is set, then reports
     * the read as complete.
     */
    boolean readVersion7267751176387601086L(ObjectInput input, long version, boolean db)
        throws IOException, ClassNotFoundException
    {
        if(!db)
            super.readExternal(input);
        return true;
    }

    /**
     * When the marker equals EXTERNALIZATION_VERSION_UID, the current layout is read; any other
     * marker goes to readOldVersion.
     */
    protected boolean readVersion(Project2Reference obj, ObjectInput input, long version, boolean db, boolean pdf)
        throws IOException, ClassNotFoundException
    {
        if(version == EXTERNALIZATION_VERSION_UID)
            return readVersion7267751176387601086L(input, version, pdf);
        if(version == EXTERNALIZATION_VERSION_UID)
            return ((Project2Reference) this).readVersion7267751176387601086L(input, version, pdf);
        boolean complete = readOldVersion(input, version, db, pdf);
        if(input instanceof PDSObjectInput)
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        return complete;
    }

    protected boolean super_readVersion_Project2Reference(_Project2Reference obj, ObjectInput input, long version, boolean db, boolean pdf)
        throws IOException, ClassNotFoundException
    {
        return super.readVersion(obj, input, version, db, pdf);
    }

    boolean readOldVersion(ObjectInput input, long version, boolean db, boolean pdf)
        throws IOException, ClassNotFoundException
    {
        // The message carries both the stream's marker and the local one, so a mismatch can be
        // diagnosed from the exception alone.
        throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }
}
