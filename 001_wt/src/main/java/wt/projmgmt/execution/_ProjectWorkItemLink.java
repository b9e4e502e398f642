package wt.projmgmt.execution;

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
import wt.util.WTStringUtilities;

/**
 * This class extends ForeignKeyLink and is responsible for linking ProjectWorkItem
 * objects to their ProjectPlan owners.
 */

public abstract class _ProjectWorkItemLink extends ForeignKeyLink implements Externalizable {

    static final long serialVersionUID = 1;

    static final String RESOURCE = "wt.projmgmt.execution.executionResource";

    /**
     * Holds the concrete subclass name, not this abstract class, so introspection lookups and
     * version errors name ProjectWorkItemLink.
     */
    static final String CLASSNAME = ProjectWorkItemLink.class.getName();

    /**
     * This is the role name used when setting the ProjectPlan object.
     * @see #setPlan
     */
    public static final String PLAN_ROLE = "plan";

    /**
     * This is the role name used when setting the ProjectWorkItem object.
     * @see #setWorkItem
     */
    public static final String WORK_ITEM_ROLE = "workItem";

    /**
     * Gets the ProjectPlan associated with this object.
     * @return the ProjectPlan object
     * @see #PLAN_ROLE
     * @see #setPlan
     */
    public wt.projmgmt.execution.ProjectPlan getPlan() {
        // Role A always holds the plan; any other object type in that role makes this cast throw
        // ClassCastException.
        return (wt.projmgmt.execution.ProjectPlan)getRoleAObject();
    }
    /**
     * Sets the ProjectPlan object for this object.
     * @param plan the ProjectPlan associated with this object
     * @see #PLAN_ROLE
     * @see #getPlan
     */
    public void setPlan(wt.projmgmt.execution.ProjectPlan plan) throws wt.util.WTPropertyVetoException {
        setRoleAObject(plan);
    }

    /**
     * Gets the ProjectWorkItem associated with this object.
     * @return the ProjectWorkItem object
     * @see #WORK_ITEM_ROLE
     * @see #setWorkItem
     */
    public ProjectWorkItem getWorkItem() {
        // Role B holds the work item set through setWorkItem; any other type makes this cast throw
        // ClassCastException.
        return (ProjectWorkItem)getRoleBObject();
    }
    /**
     * Sets the ProjectWorkItem object for this object.
     * @param workItem the ProjectWorkItem associated with this object
     * @see #WORK_ITEM_ROLE
     * @see #getWorkItem
     */
    public void setWorkItem(ProjectWorkItem workItem) throws wt.util.WTPropertyVetoException {
        setRoleBObject(workItem);
    }

    @Override
    public String getConceptualClassname() {
        return CLASSNAME;
    }

    @Override
    public ClassInfo getClassInfo() throws WTIntrospectionException {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    /**
     * Returns the display name of this object based on its type.  The
     * display name is obtained by returning the result of calling
     * {@link ClassInfo#getDisplayName()} on the instance's ClassInfo
     * object.  If a WTIntrospectionException is thrown while
     * attempting to retrieve the class's ClassInfo, the last portion
     * of its fully-qualified conceptual class name (i.e, the result
     * of calling {@link wt.util.WTStringUtilities#tail
     * WTStringUtilities.tail([classname], '.')}) is returned instead.
     * @see wt.util.WTStringUtilities#tail
     */
    public String getType()
    {
        try {
            return getClassInfo().getDisplayName();
        } catch (WTIntrospectionException e) {
        	// For the name wt.projmgmt.execution.ProjectWorkItemLink this fallback yields
        	// "ProjectWorkItemLink".
        	return WTStringUtilities.tail(getConceptualClassname(), '.');
        }
    }

    //==== START Externalizable BLOCK ====//
    public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;


    @Override
    public void writeExternal(ObjectOutput output)
        throws IOException {

        // write out current version
        long version = EXTERNALIZATION_VERSION_UID;
        // The version goes first so readExternal can pick a reader before touching the parent's
        // data. This class adds no fields, so the stream is the version followed by whatever
        // ForeignKeyLink writes.
        output.writeLong(version);
        super.writeExternal(output);
    }

    // Gives subclasses access to the parent's externalization, bypassing this class.
    protected void super_writeExternal_ProjectWorkItemLink(ObjectOutput output)
        throws IOException {
        super.writeExternal(output);
    }

    @Override
    public void readExternal(ObjectInput input)
            throws IOException, ClassNotFoundException {

        // The version must be read before anything else, mirroring writeExternal. superHasRead is
        // false, so the chosen reader also reads the parent's data.
        long version = input.readLong();
        readVersion((ProjectWorkItemLink)this, input, version, false, false);
    }

    protected void super_readExternal_ProjectWorkItemLink(ObjectInput input)
            throws IOException, ClassNotFoundException {
        super.readExternal(input);
    }

    @Override
    public void writeExternal(PersistentStoreIfc output)
            throws SQLException, DatastoreException {
        super.writeExternal(output);

    }

    @Override
    public void readExternal(PersistentRetrieveIfc input)
            throws SQLException, DatastoreException {
        // All datastore columns come from ForeignKeyLink; this class maps none of its own.
        super.readExternal(input);

    }

    boolean readVersion2454203546147727912L(ObjectInput input, long version, boolean superHasRead)
            throws IOException, ClassNotFoundException {

        // When a caller has already read the parent's part, reading it again would consume bytes
        // that belong to later data.
        if (!superHasRead)
            super.readExternal(input);

        return true;
    }

    protected boolean readVersion(ProjectWorkItemLink thisObject, ObjectInput input, long version , boolean atBottom
    		, boolean superHasRead)
        throws IOException, ClassNotFoundException {

        byte levelsAbove = 1;

        // Only the current version has a reader here; any other version goes to readOldVersion.
        if (version == EXTERNALIZATION_VERSION_UID)
            return readVersion2454203546147727912L(input, version, superHasRead);

        boolean result = readOldVersion(input, version, atBottom, superHasRead);

        // Reached only when readOldVersion returns, since the version in this class always throws.
        // A blob read from the datastore in an older layout is then flagged to be rewritten in the
        // current one.
        if (input instanceof PDSObjectInput)
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();

        return result;
    }

    protected boolean super_readVersion_ProjectWorkItemLink(_ProjectWorkItemLink thisObject, ObjectInput input,
            long version, boolean atBottom, boolean superHasRead)
        throws IOException, ClassNotFoundException {
        return super.readVersion(thisObject, input, version, atBottom, superHasRead);
    }

    boolean readOldVersion(ObjectInput input, long version,  boolean atBottom, boolean superHasRead)
        throws IOException, ClassNotFoundException {

        String requiredClassVersion =
            "Local class not compatible: stream classdesc externalizationVersionUID=" +
            version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID;
        // Any stream version other than EXTERNALIZATION_VERSION_UID ends here, with both versions
        // named in the message.
        throw new InvalidClassException(CLASSNAME, requiredClassVersion);
    }


    //==== END Externalizable BLOCK ====//

}
