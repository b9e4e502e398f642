/*
 * Abstract base for the persistent link that ties a product family member master (role A) to one
 * of its iterations (role B). The role accessors cast the generic ForeignKeyLink role objects.
 * getConceptualClassname reports the concrete subclass name, so introspection and getType describe
 * that subclass. Java serialization writes a fixed version number before the superclass state;
 * readExternal reads that number back and passes it to readVersion, which accepts only that value
 * and otherwise delegates to readOldVersion. Datastore reads and writes add nothing to
 * ForeignKeyLink's own columns.
 */
package wt.productfamily;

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

public abstract class _ProductFamilyMemberMasterIfcIteration
        extends ForeignKeyLink implements Externalizable {
    static final long serialVersionUID = 1L;

    static final String RESOURCE = "wt.productfamily.productfamilyResource";

    static final String CLASSNAME = ProductFamilyMemberMasterIfcIteration.class.getName();

    public static final String MASTER_ROLE = "master";

    public static final String ITERATION_ROLE = "iteration";

    public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;

    public ProductFamilyMemberMasterIfc getMaster() {
        return (ProductFamilyMemberMasterIfc) getRoleAObject();
    }

    public void setMaster(ProductFamilyMemberMasterIfc master) throws WTPropertyVetoException {
        setRoleAObject(master);
    }

    public ProductFamilyMemberIfc getIteration() {
        return (ProductFamilyMemberIfc) getRoleBObject();
    }

    /**
     * Protected, unlike setMaster, so only subclasses and code in the same package can change the
     * iteration end.
     */
    protected void setIteration(ProductFamilyMemberIfc iteration) throws WTPropertyVetoException {
        setRoleBObject(iteration);
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public ClassInfo getClassInfo() throws WTIntrospectionException {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    /**
     * Prefers the introspected display name. If introspection fails, it returns the last
     * dot-separated segment of CLASSNAME, for example ProductFamilyMemberMasterIfcIteration.
     */
    public String getType() {
        try {
            return getClassInfo().getDisplayName();
        } catch (WTIntrospectionException e) {
            // fall back to the short class name
        }
        return WTStringUtilities.tail(getConceptualClassname(), '.');
    }

    /**
     * The version long must be written before the superclass state, because readExternal consumes
     * it first to decide how to read the rest.
     */
    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(2454203546147727912L);
        super.writeExternal(output);
    }

    /**
     * Lets subclasses reach ForeignKeyLink's serialization directly, without the version prefix
     * written above.
     */
    protected void super_writeExternal_ProductFamilyMemberMasterIfcIteration(ObjectOutput output) throws IOException {
        super.writeExternal(output);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        // Called with checkSuper and skipSuper both false, so a stream with a matching version
        // also reads the superclass state.
        readVersion((ProductFamilyMemberMasterIfcIteration) this, input, version, false, false);
    }

    protected void super_readExternal_ProductFamilyMemberMasterIfcIteration(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
    }

    public void writeExternal(PersistentStoreIfc store) throws SQLException, DatastoreException {
        super.writeExternal(store);
    }

    public void readExternal(PersistentRetrieveIfc retrieve) throws SQLException, DatastoreException {
        super.readExternal(retrieve);
    }

    boolean readVersion2454203546147727912L(ObjectInput input, long version, boolean skipSuper) throws IOException, ClassNotFoundException {
        if (!skipSuper)
            super.readExternal(input);
        return true;
    }

    /**
     * This class accepts no earlier stream format here. Any other version number ends
     * deserialization with an InvalidClassException that names both numbers.
     */
    boolean readOldVersion(ObjectInput input, long version, boolean checkSuper, boolean skipSuper) throws IOException, ClassNotFoundException {
        throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + 2454203546147727912L);
    }

    protected boolean readVersion(ProductFamilyMemberMasterIfcIteration thisObject, ObjectInput input, long version, boolean checkSuper, boolean skipSuper) throws IOException, ClassNotFoundException
    {
        boolean success = false;
        // A stream produced by writeExternal above carries exactly this number and takes the first
        // branch; any other number goes to readOldVersion.
        if (version == 2454203546147727912L) {
            success = readVersion2454203546147727912L(input, version, skipSuper);
        } else {
            success = readOldVersion(input, version, checkSuper, skipSuper);
            // an evolved blob read from the datastore gets rewritten in the current format
            if ((input instanceof PDSObjectInput)) {
                EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            }
        }
        return success;
    }

    protected boolean super_readVersion_ProductFamilyMemberMasterIfcIteration(_ProductFamilyMemberMasterIfcIteration thisObject, ObjectInput input, long version, boolean checkSuper, boolean skipSuper) throws IOException, ClassNotFoundException
    {
        return super.readVersion(thisObject, input, version, checkSuper, skipSuper);
    }
}
