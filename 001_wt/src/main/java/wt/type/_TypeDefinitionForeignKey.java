/*
 * Foreign-key value holding a TypeDefinition's id and branchId, persisted two ways: as database
 * columns through PersistentStoreIfc and PersistentRetrieveIfc, and as an externalized stream
 * prefixed by a version UID. On stream read the UID picks the decoder: the current UID reads
 * branchId then id, and any other UID goes to readOldVersion, which here throws.
 */
package wt.type;

import java.io.Externalizable;
import java.io.InvalidClassException;

import wt.fc.EvolvableHelper;
import wt.fc.ObjectMappable;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;

/**
 * This class used to create foreign keys to TypeDefinition
 *
 */
public abstract class _TypeDefinitionForeignKey implements ObjectMappable, Externalizable {
	static final long serialVersionUID = 1L;

	static final String RESOURCE = "wt.type.typeResource";

	static final String CLASSNAME = TypeDefinitionForeignKey.class.getName();

	public static final String ID = "id";
	long id;

	public static final String BRANCH_ID = "branchId";
	long branchId;

	/**
	 * id - persistent identifier to TypeDefinition
	 **/
	public long getId() {
		return id;
	}

	/**
	 * idValidate runs before the assignment, so a validator that throws WTPropertyVetoException
	 * leaves the old id in place; here it is empty and any long is accepted.
	 */
	public void setId(long id) throws wt.util.WTPropertyVetoException {
		idValidate(id);
		this.id = id;
	}

	void idValidate(long id) throws wt.util.WTPropertyVetoException {
	}

	/** * branchIdentifer - branch identifier to the TypeDefinition **/
	public long getBranchId() {
		return branchId;
	}

	public void setBranchId(long branchId) throws wt.util.WTPropertyVetoException {
		// Same validate-then-assign order as setId; branchIdValidate accepts every value.
		branchIdValidate(branchId);
		this.branchId = branchId;
	}

	void branchIdValidate(long branchId) throws wt.util.WTPropertyVetoException {
	}

	public String toString() {
		// Prints the conceptual class name rather than the key values.
		return getConceptualClassname();
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public ClassInfo getClassInfo() throws WTIntrospectionException {
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}

	public static final long EXTERNALIZATION_VERSION_UID = -6752356679541986527L;

	public void writeExternal(java.io.ObjectOutput output) throws java.io.IOException {
		// Stream layout is the version UID, then branchId, then id;
		// readVersion_6752356679541986527L must read in that same order.
		output.writeLong(EXTERNALIZATION_VERSION_UID);

		output.writeLong(branchId);
		output.writeLong(id);
	}

	public void readExternal(java.io.ObjectInput input) throws java.io.IOException, ClassNotFoundException {
		long readExternalizationVersionUID = input.readLong();
		// The UID is consumed first so the chosen version reader starts at branchId.
		readVersion((TypeDefinitionForeignKey) this, input, readExternalizationVersionUID, false, false);
	}

	/**
	 * Writes the object to the database
	 **/
	public void writeExternal(PersistentStoreIfc output) throws java.sql.SQLException, wt.pom.DatastoreException {
		// Column names match the values of the BRANCH_ID and ID constants, and
		// readExternal(PersistentRetrieveIfc) reads the same names.
		output.setLong("branchId", branchId);
		output.setLong("id", id);
	}

	/**
	 * Reads the object in from the database
	 **/
	public void readExternal(PersistentRetrieveIfc input) throws java.sql.SQLException, wt.pom.DatastoreException {
		branchId = input.getLong("branchId");
		id = input.getLong("id");
	}

	boolean readVersion_6752356679541986527L(java.io.ObjectInput input, long readExternalizationVersionUID,
		boolean skipFirstObject) throws java.io.IOException, ClassNotFoundException {
		branchId = input.readLong();
		id = input.readLong();
		return true; // ok
	}

	protected boolean readVersion(TypeDefinitionForeignKey self, java.io.ObjectInput input,
		long readExternalizationVersionUID, boolean rootVisit, boolean skipFirstObject)
		throws java.io.IOException, ClassNotFoundException {
		// A stream written by this class's writeExternal matches here and is decoded directly.
		if (readExternalizationVersionUID == EXTERNALIZATION_VERSION_UID) {
			return readVersion_6752356679541986527L(input, readExternalizationVersionUID, skipFirstObject);
		} else if (readExternalizationVersionUID == EXTERNALIZATION_VERSION_UID) {
			return ((TypeDefinitionForeignKey) this).readVersion_6752356679541986527L(input, readExternalizationVersionUID, skipFirstObject);
		} else {
			// Other UIDs go to readOldVersion; only if it returns is
			// EvolvableHelper.requestRewriteOfEvolvedBlobbedObject called for a PDSObjectInput,
			// and its result returned.
			boolean fullyEvolved = readOldVersion(input, readExternalizationVersionUID, rootVisit, skipFirstObject);

			if (input instanceof PDSObjectInput) {
				EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
			}

			return fullyEvolved;
		}
	}

	boolean readOldVersion(java.io.ObjectInput input, long readExternalizationVersionUID, boolean rootVisit,
		boolean skipFirstObject) throws java.io.IOException, ClassNotFoundException {
		// Rejects an unknown UID with InvalidClassException naming both UIDs, so reading stops
		// rather than decoding fields in the wrong layout.
		throw new InvalidClassException(CLASSNAME, "Local class not compatible:" + " stream classdesc externalizationVersionUID="
			+ readExternalizationVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
	}
}
