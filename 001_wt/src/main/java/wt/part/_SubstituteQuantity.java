/*
 * Holds a substitute amount and its quantity unit, and converts them to and from two forms: a Java
 * externalization stream and a persistent-store row. The stream form starts with a version long,
 * followed by the amount and the unit's string value. On read, that version is checked by
 * readVersion, which accepts only the current value and otherwise goes to readOldVersion, which
 * throws here. The store form has no version marker, and on read the unit text is turned back into
 * a QuantityUnit by a constrained-enum lookup with a fallback.
 */
package wt.part;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.fc.EnumeratedTypeUtil;
import wt.fc.EvolvableHelper;
import wt.fc.ObjectMappable;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;

/**
 * typed value object class for ERD Substitutes Quantity
 */
public abstract class _SubstituteQuantity implements ObjectMappable, java.io.Externalizable {

	static final long serialVersionUID = 1;

	static final String RESOURCE = "wt.part.partResource";

	static final String CLASSNAME = SubstituteQuantity.class.getName();

	/**
	 * Attribute for the amount of substitutes that can be used
	 */
	public static final String AMOUNT = "amount";

	/**
	 * Nullable wrapper, so a missing amount is kept as null through both the stream and the store
	 * forms.
	 */
	Double amount;

	/**
	 * Accessor for amount
	 */
	public Double getAmount() {
		return amount;
	}

	/**
	 * Mutator for amount
	 */
	public void setAmount(Double amount) {
		this.amount = amount;
	}

	/** attribute for the Quantity Unit for this Substitute Quantity * */
	public static final String UNIT = "unit";
	static int UNIT_UPPER_LIMIT = -1;

	QuantityUnit unit;

	public QuantityUnit getUnit() {
		return this.unit;
	}

	public void setUnit(QuantityUnit unit) {
		this.unit = unit;
	}

	/**
	 * Serializable version number
	 */
	public static final long EXTERNALIZATION_VERSION_UID = 4443501496028564255L;

	/**
	 * Reports the conceptual class name only, so two objects with different amounts and units
	 * print the same.
	 */
	public String toString() {
		return getConceptualClassname();
	}

	/**
	 * Accesses the class name of the logical class interface.
	 */
	public String getConceptualClassname() {
		return CLASSNAME;
	}

	/**
	 * Gets information about this object type
	 */
	public ClassInfo getClassInfo() throws WTIntrospectionException {
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}

	/**
	 * The order written here (version, amount, unit text) is the exact order
	 * readVersion4443501496028564255L reads back; reordering one side breaks both.
	 */
	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);

		output.writeObject(amount);
		// A null unit is written as a null string, so the reader gets null and tries to convert
		// it.
		output.writeObject(unit == null ? null : unit.getStringValue());
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {

		long readSerialVersionUID = input.readLong();
		// Passes false for both the extended and more-versions flags, so a plain stream read is
		// treated as the outermost, non-extended one.
		readVersion((SubstituteQuantity) this, input, readSerialVersionUID, false, false);
	}

	public void writeExternal(wt.pds.PersistentStoreIfc output) throws java.sql.SQLException, wt.pom.DatastoreException {

		output.setDoubleObject("amount", amount);
		// The store column takes unit.toString(), while the stream form above uses
		// getStringValue().
		output.setString("unit", unit == null ? null : unit.toString());
	}

	public void readExternal(wt.pds.PersistentRetrieveIfc input) throws java.sql.SQLException,
			wt.pom.DatastoreException {

		this.amount = input.getDoubleObject("amount");
		String uVal = input.getString("unit");
		// A null column leaves unit as it was, which is null on a newly built object.
		if (uVal != null) {
			// The class's constrained-enum mapping is tried first; only when it yields null is the
			// plain QuantityUnit lookup used.
			unit = (QuantityUnit) ClassInfo.getConstrainedEnum(getClass(), "unit", uVal);
			if (unit == null) {
				unit = QuantityUnit.toQuantityUnit(uVal);
			}
		}
	}

	boolean readVersion4443501496028564255L(ObjectInput input, long anExternalizationVersion,
			boolean isExtended) throws IOException, ClassNotFoundException {

		// Reads amount, then unit text, matching the write order in writeExternal(ObjectOutput).
		this.amount = ((Double) input.readObject());
		String theValue = ((String) input.readObject());
		try {
			this.unit = (QuantityUnit) EnumeratedTypeUtil.toEnumeratedType(theValue);
		} catch (wt.util.WTInvalidParameterException e) {
			this.unit = QuantityUnit.toQuantityUnit(theValue);
		}
		return true;
	}

	protected boolean readVersion(SubstituteQuantity newObject, ObjectInput input,
			long anExternalizationVersion, boolean isExtended, boolean hasMorePersistableVersions)
			throws IOException, ClassNotFoundException {

		if (anExternalizationVersion == SubstituteQuantity.EXTERNALIZATION_VERSION_UID) {
			return readVersion4443501496028564255L(input, anExternalizationVersion, hasMorePersistableVersions);
		}
		// Any version other than the current one goes here; readOldVersion as defined in this
		// class always throws, so the lines after it run only if an override returns normally.
		boolean returnValue = readOldVersion(input, anExternalizationVersion, isExtended,
				hasMorePersistableVersions);

		if (input instanceof wt.pds.PDSObjectInput) {
			// An old-format object read from the datastore's input is flagged so it is written
			// back in the current format.
			EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		}
		return returnValue;
	}

	boolean readOldVersion(ObjectInput input, long anExternalizationVersion, boolean isExtended,
			boolean hasMorePersistableVersions) throws IOException, ClassNotFoundException {

		throw new InvalidClassException(
				CLASSNAME,
				new StringBuilder()
						.append("Local class not compatible: stream classdesc externalizationVersionUID=").append(
								anExternalizationVersion).append(" local class externalizationVersionUID=").append(
								EXTERNALIZATION_VERSION_UID).toString());
	}
}
