/*
 * Supplies the role accessors, type naming and externalized form for the prediction-to-subject
 * link. Role A is read as a Prediction and role B as a Changeable2, each by casting or forwarding
 * to the inherited role storage. Stream serialization writes a version number ahead of the
 * superclass's data. Reading checks that number, hands the current version to the superclass and
 * otherwise fails through readOldVersion. Persistent-store reads and writes go straight to the
 * superclass, since the link adds no fields of its own.
 */
package wt.quality;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.change2.Changeable2;
import wt.fc.EvolvableHelper;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.util.WTPropertyVetoException;
import wt.vc.VersionForeignKeyLink;

public abstract class _PredictionSubjectSubject extends VersionForeignKeyLink
		implements Externalizable {

	static final long serialVersionUID = 1L;

	static final String RESOURCE = "wt.quality.qualityResource";
	static final String CLASSNAME = PredictionSubjectSubject.class.getName();
	public static final String PREDICTION_SUBJECT_ROLE = "PredictionSubject";

	/*
	 * Static constant corresponding to STRING representation of Prediction
	 * "subject" role.
	 */
	public static final String SUBJECT_ROLE = "subject";

	/*
	 * Methods to interface to Prediction.
	 */
	public Prediction getPredictionSubject() {
		// The cast throws ClassCastException if role A holds an object that is not a Prediction.
		return (Prediction) getRoleAObject();
	}

	public void setPredictionSubject(Prediction roleA)
			throws WTPropertyVetoException {
		setRoleAObject(roleA);
	}

	/*
	 * Methods to interface to Changeable2.
	 */
	public Changeable2 getSubject() {
		// As with role A, the cast fails if role B holds something other than a Changeable2.
		return (Changeable2) getRoleBObject();
	}

	public void setSubject(Changeable2 roleB) throws WTPropertyVetoException {
		setRoleBObject(roleB);
	}

	/**
	 * getClassInfo and getType both build on this name, so a subclass that overrides it changes
	 * the introspection lookup as well.
	 */
	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public ClassInfo getClassInfo() throws WTIntrospectionException {
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}

	public String getType() {
		try {
			return getClassInfo().getDisplayName();
		} catch (WTIntrospectionException wtie) {
			// If the introspection lookup fails, the name is derived from the conceptual class
			// name with '.' as separator, so getType never throws.
			return wt.util.WTStringUtilities.tail(getConceptualClassname(),
					'.');
		}
	}

	/* Externalizable interface methods */

	public static final long EXTERNALIZATION_VERSION_UID = -1794687119396115208L;

	public void writeExternal(ObjectOutput output) throws IOException {
		// The version number must come first, because readExternal reads this long before anything
		// else to choose a reader.
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
	}

	/**
	 * Writes only the superclass data, without this class's version prefix.
	 */
	protected void super_writeExternal_PredictionSubjectSubject(
			ObjectOutput output) throws java.io.IOException {
		super.writeExternal(output);
	}

	public void readExternal(ObjectInput input) throws IOException,
			ClassNotFoundException {
		long classVersionUID = input.readLong();
		// Both skip flags are false, so on the current version the superclass part is always read.
		readVersion((PredictionSubjectSubject) this, input, classVersionUID,
				false, false);
	}

	protected void super_readExternal_PredictionSubjectSubject(ObjectInput input)
			throws java.io.IOException, java.lang.ClassNotFoundException {
		super.readExternal(input);
	}

	/* Persistent store read/write delegate to the superclass */
	public void writeExternal(wt.pds.PersistentStoreIfc pstore)
			throws java.sql.SQLException, wt.pom.DatastoreException {
		super.writeExternal(pstore);
	}

	public void readExternal(wt.pds.PersistentRetrieveIfc pstore)
			throws java.sql.SQLException, wt.pom.DatastoreException {
		super.readExternal(pstore);
	}

	/**
	 * Reader for the current layout: nothing of this class follows the version, so it reads only
	 * the superclass part unless skipSuperRead is set, and always returns true.
	 */
	boolean readVersion_1794687119396115208L(ObjectInput input,
			long classVersionUID, boolean skipSuperRead)
			throws java.io.IOException, java.lang.ClassNotFoundException {
		/*
		 * Current version -- no fields to read in, only the superclass
		 * version is read, if required.
		 */
		if (!skipSuperRead)
			super.readExternal(input);
		return true;
	}

	protected boolean readVersion(PredictionSubjectSubject local,
			ObjectInput input, long classVersionUID, boolean skipNmo,
			boolean skipSuper) throws IOException, ClassNotFoundException {
		// An exact match goes to the current reader; any other number falls through to
		// readOldVersion.
		if (classVersionUID == EXTERNALIZATION_VERSION_UID) {
			return readVersion_1794687119396115208L(input, classVersionUID,
					skipSuper);
		}
		// Read older version/possibly version-encoded form.
		boolean result = readOldVersion(input, classVersionUID, skipNmo, skipSuper);
		// When an older form is accepted from the persistent data store, a rewrite of the stored
		// blob in the current form is requested.
		if (input instanceof wt.pds.PDSObjectInput) {
			EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		}
		return result;
	}

	protected boolean super_readVersion_PredictionSubjectSubject(
			_PredictionSubjectSubject local, ObjectInput input,
			long classVersionUID, boolean skipPersistent, boolean skipIdent)
			throws IOException, ClassNotFoundException {
		return super.readVersion(local, input, classVersionUID,
				skipPersistent, skipIdent);
	}

	boolean readOldVersion(ObjectInput input, long classVersionUID, boolean skipNmo,
			boolean skipSuper) throws java.io.IOException,
			java.lang.ClassNotFoundException {
		// Every version other than the current one ends here. For example, a stream that begins
		// with 0 throws InvalidClassException naming both numbers.
		throw new InvalidClassException(
				CLASSNAME,
				"Local class not compatible: stream classdesc externalizationVersionUID="
						+ classVersionUID + " local class externalizationVersionUID="
						+ EXTERNALIZATION_VERSION_UID);
	}

}
