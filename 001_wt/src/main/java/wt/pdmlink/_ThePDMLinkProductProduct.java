package wt.pdmlink;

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
import wt.part.WTPartMaster;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

/** ForeignKeyLink class for the PDMLinkProduct / product persistent relationship
 */
public abstract class _ThePDMLinkProductProduct extends ForeignKeyLink implements Externalizable {
    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.pdmlink.pdmlinkResource";
    /**
     * CLASSNAME names the concrete subclass, not this abstract class, so the conceptual classname,
     * the introspection lookup and the error text all use the subclass name.
     */
    static final String CLASSNAME = ThePDMLinkProductProduct.class.getName();

    /** Role A field name.
     * Associated with the PDMLinkProduct
     */
    public static final String PDMLINK_PRODUCT_ROLE = "thePDMLinkProduct";

    /** Role B field name.
     * Associated with the WTPartMaster
     */
    public static final String PRODUCT_ROLE = "product";

    /**
     * Role A must hold a PDMLinkProduct; any other role A object makes this cast throw
     * ClassCastException.
     */
    public PDMLinkProduct getPDMLinkProduct() {
	return (PDMLinkProduct)getRoleAObject();
    }

    public void setPDMLinkProduct(PDMLinkProduct obj) throws WTPropertyVetoException {
	setRoleAObject(obj);
    }

    /**
     * Role B must hold a WTPartMaster, or this cast throws ClassCastException.
     */
    public WTPartMaster getProduct() {
	return (WTPartMaster)getRoleBObject();
    }

    public void setProduct(WTPartMaster obj) throws WTPropertyVetoException {
	setRoleBObject(obj);
    }

    /**
     * This method returns the conceptual classname of this object.
     * @return The conceptual classname of this object.
     */
    public String getConceptualClassname() {
	return CLASSNAME;
    }

    /**
     * This method returns the class descriptor of this object.
     * @return The class descriptor of this object.
     */
    public ClassInfo getClassInfo() throws WTIntrospectionException {
	return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    /**
     * This method returns the internationalized type display name of this object.
     * @return The display name of this object's type.
     */
    public String getType() {
	try {
	    ClassInfo ci = getClassInfo();
	    return ci.getDisplayName();
	} catch (WTIntrospectionException e) {
	    // If introspection fails, getType falls back to the text after the last '.' of the class
	    // name instead of throwing.
	    return WTStringUtilities.tail(getConceptualClassname(), '.');
	}
    }

    /** Fixed externalization ID for serialization
     */
    public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;

    /**
     * This method is called when an object is being serialized.
     * @param output the stream to write the object to
     * @exception IOException thrown if the write fails
     */
    public void writeExternal(ObjectOutput output) throws IOException {
	// The version must be written before the superclass state, because readExternal reads this
	// long first to choose the reader. Any change to what is written needs a new
	// EXTERNALIZATION_VERSION_UID.
	output.writeLong(EXTERNALIZATION_VERSION_UID);
	super.writeExternal(output);
    }

    /**
     * This method wrappers the super writeExternal method.
     * @param output the stream to write the object to
     * @exception IOException thrown if the write fails
     */
    protected void super_writeExternal_ThePDMLinkProductProduct(ObjectOutput output) throws IOException {
	super.writeExternal(output);
    }

    /**
     * This method is called when an object is being deserialized.
     * @param input the stream to read the object from
     * @exception IOException thrown if the read fails
     * @exception ClassNotFoundException thrown when the classdesc is not available
     */
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
	long version = input.readLong();
	// The object being read must be a ThePDMLinkProductProduct, or this cast fails. Passing false
	// for subClassDidRead makes the superclass state get read.
	readVersion((ThePDMLinkProductProduct)this, input, version, false, false);
    }

    /**
     * This method provides a wrapper to the super readExternal method.
     * @param input the stream to read the object from
     * @exception IOException thrown if the read fails
     * @exception ClassNotFoundException thrown when the classdesc is not available
     */
    protected void super_readExternal_ThePDMLinkProductProduct(ObjectInput input) throws IOException, ClassNotFoundException {
	super.readExternal(input);
    }

    /**
     * Writes this link's persistent state to the store.
     * @param output the store to write the object to
     * @exception SQLException thrown if a SQL exception occurs
     * @exception DatastoreException thrown if a general datastore error occurs
     */
    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
	// The link adds no stored state of its own, so persistence goes wholly to ForeignKeyLink.
	super.writeExternal(output);
    }

    /**
     * Reads this link's persistent state from the store.
     * @param _input the store to read the object from
     * @exception SQLException thrown if a SQL exception occurs
     * @exception DatastoreException thrown if a general datastore error occurs
     */
    public void readExternal(PersistentRetrieveIfc _input) throws SQLException, DatastoreException {
	super.readExternal(_input);
    }

    /**
     * This method is used when deserializing instances of 
     * ThePDMLinkProductProduct version UID 2454203546147727912L.
     */
    boolean readVersion2454203546147727912L(ObjectInput input, long version, boolean passThrough) throws IOException, ClassNotFoundException {
	// readVersion passes subClassDidRead in as passThrough. A subclass that has already read the
	// stream therefore stops the superclass state from being read twice.
	if (!passThrough) {
	    super.readExternal(input);
	}
	return true;
    }

    /**
     * This is the read version method for this class.
     * @param _this the object to populate.
     * @param input the stream to read the object from
     * @param version the externalized version to read
     * @param subClassDidRead boolean indicating if the subclass
     * has already read the object.
     * @exception IOException thrown if the read fails
     * @exception ClassNotFoundException thrown when the classdesc is not available
     */
    protected boolean readVersion(ThePDMLinkProductProduct _this, ObjectInput input, long version, boolean passThrough, boolean subClassDidRead) throws IOException, ClassNotFoundException {
	if (version == EXTERNALIZATION_VERSION_UID) {
	    return readVersion2454203546147727912L(input, version, subClassDidRead);
	} else {
	    // readOldVersion as written here always throws. The rewrite request below runs only if a
	    // subclass override returns normally.
	    boolean result = readOldVersion(input, version, passThrough, subClassDidRead);
	    if (input instanceof PDSObjectInput) {
		EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
	    }
	    return result;
	}
    }

    /**
     * This method wraps the superclass readVersion method.
     * @param _this the object to populate.
     * @param input the stream to read the object from
     * @param version the externalized version to read
     * @param subClassRead indicates that the subclass has read the object.
     * @param subClassWrite indicates that the subclass re-wrote the object.
     * @exception IOException thrown if the read fails
     * @exception ClassNotFoundException thrown when the classdesc is not available
     */
    protected boolean super_readVersion_ThePDMLinkProductProduct(_ThePDMLinkProductProduct _this, ObjectInput input, long version, boolean subClassRead, boolean subClassWrite) throws IOException, ClassNotFoundException {
	return super.readVersion(_this, input, version, subClassRead, subClassWrite);
    }

    /**
     * Handles stream versions other than the current one; none are
     * supported, so this always throws.
     */
    boolean readOldVersion(ObjectInput input, long version, boolean passThrough, boolean subClassDidRead) throws IOException, ClassNotFoundException {
	// The message gives both the stream UID and the local UID, so a mismatch can be traced.
	throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }

}
