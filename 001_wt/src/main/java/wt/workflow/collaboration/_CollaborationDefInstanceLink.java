/*
 * Generated base for a foreign-key link that joins a collaboration container to the collaboration
 * template it came from. The container is held as role A and returned as instance; the template is
 * held as role B and returned as definition. The link has no fields of its own, so stream
 * serialization writes only a version number and then the superclass state, and the datastore
 * methods hand off wholly to the superclass. readExternal reads the version number, and
 * readVersion then either reads the superclass state or rejects the stream.
 */
package wt.workflow.collaboration;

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

/**
 * A binary link object that associates the "definition" for a collaboration container with an "instance"
 * of the definition.
 */

public abstract class _CollaborationDefInstanceLink
        extends ForeignKeyLink
        implements Externalizable
{
    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.workflow.collaboration.collaborationResource";
    static final String CLASSNAME = CollaborationDefInstanceLink.class.getName();
    public static final String INSTANCE_ROLE = "instance";
    public static final String DEFINITION_ROLE = "definition";
    /**
     * writeExternal writes this first and readVersion compares against it; a stream with any other
     * value goes to readOldVersion and is refused.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;

    public wt.workflow.collaboration.CollaborationContainer getInstance()
    {
        // The cast throws ClassCastException if role A holds anything other than a
        // CollaborationContainer.
        return (wt.workflow.collaboration.CollaborationContainer)getRoleAObject();
    }

    public void setInstance(wt.workflow.collaboration.CollaborationContainer instance)
            throws WTPropertyVetoException
    {
        setRoleAObject(instance);
    }

    public wt.workflow.collaboration.CollaborationTemplate getDefinition()
    {
        return (wt.workflow.collaboration.CollaborationTemplate)getRoleBObject();
    }

    public void setDefinition(wt.workflow.collaboration.CollaborationTemplate definition)
            throws WTPropertyVetoException
    {
        setRoleBObject(definition);
    }

    public String getConceptualClassname()
    {
        return CLASSNAME;
    }

    public ClassInfo getClassInfo()
            throws WTIntrospectionException
    {
        // Introspection is keyed by the conceptual class name, which is the concrete
        // CollaborationDefInstanceLink name even when called through this abstract base.
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    public String getType()
    {
        try {
            return getClassInfo().getDisplayName();
        } catch (WTIntrospectionException e) {
            // If introspection fails, the type falls back to the tail of the class name at '.', so
            // getType itself does not throw.
            return WTStringUtilities.tail(getConceptualClassname(), '.');
        }
    }

    /**
     * External methods
     **/

    public void writeExternal(ObjectOutput output)
            throws IOException
    {
        // The literal equals EXTERNALIZATION_VERSION_UID; it must come before the superclass state
        // because readExternal reads it first.
        output.writeLong(2454203546147727912L);
        super.writeExternal(output);
    }

    /**
     * Lets subclasses reach ForeignKeyLink's writeExternal directly, without the version number
     * written above.
     */
    protected void super_writeExternal_CollaborationDefInstanceLink(ObjectOutput output)
            throws IOException
    {
        super.writeExternal(output);
    }

    public void readExternal(ObjectInput input)
            throws IOException, ClassNotFoundException
    {
        long externalizationVersion = input.readLong();
        // Both flags are false because nothing has been read yet, so readVersion reads the
        // superclass state itself.
        readVersion((CollaborationDefInstanceLink)this, input, externalizationVersion, false, false);
    }

    protected void super_readExternal_CollaborationDefInstanceLink(ObjectInput input)
            throws IOException, ClassNotFoundException
    {
        super.readExternal(input);
    }

    public void writeExternal(PersistentStoreIfc output)
            throws SQLException, DatastoreException
    {
        super.writeExternal(output);
    }

    public void readExternal(PersistentRetrieveIfc input)
            throws SQLException, DatastoreException
    {
        super.readExternal(input);
    }

    boolean readVersion2454203546147727912L(ObjectInput input, long externalizationVersion, boolean primaryVersionSet)
            throws IOException, ClassNotFoundException
    {
        // When primaryVersionSet is true, the caller has already consumed the superclass state, so
        // it is not read twice.
        if (!primaryVersionSet)
            super.readExternal(input);
        return true;
    }

    protected boolean readVersion(CollaborationDefInstanceLink classInstance, ObjectInput input, long externalizationVersion, boolean isDBOnlyExtern, boolean primaryVersionSet)
            throws IOException, ClassNotFoundException
    {
        boolean clusterable = true;
        if (externalizationVersion == 2454203546147727912L)
            return readVersion2454203546147727912L(input, externalizationVersion, primaryVersionSet);
        // Reached only for an unknown version number; readOldVersion as declared here throws, so
        // the rewrite request runs only if an override returns normally.
        clusterable = readOldVersion(input, externalizationVersion, isDBOnlyExtern, primaryVersionSet);
        if (input instanceof PDSObjectInput)
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        return clusterable;
    }

    protected boolean super_readVersion_CollaborationDefInstanceLink(_CollaborationDefInstanceLink classInstance, ObjectInput input, long externalizationVersion, boolean isDBOnlyExtern, boolean primaryVersionSet)
            throws IOException, ClassNotFoundException
    {
        return super.readVersion(classInstance, input, externalizationVersion, isDBOnlyExtern, primaryVersionSet);
    }

    boolean readOldVersion(ObjectInput input, long externalizationVersion, boolean isDBOnlyExtern, boolean primaryVersionSet)
            throws IOException, ClassNotFoundException
    {
        // The message carries both numbers; for example, a stream version of 5 yields
        // "...externalizationVersionUID=5 local class
        // externalizationVersionUID=2454203546147727912".
        throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + externalizationVersion + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }
}
