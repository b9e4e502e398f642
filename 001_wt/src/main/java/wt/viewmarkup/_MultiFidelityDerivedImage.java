package wt.viewmarkup;

import java.io.IOException;
import java.io.InvalidClassException;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTStringUtilities;

/**
 * Derived image that adds only a version stamp ahead of the state inherited from DerivedImage.
 */
public abstract class _MultiFidelityDerivedImage extends DerivedImage implements java.io.Externalizable {

	static final long serialVersionUID = 1;

	static final String RESOURCE = "wt.viewmarkup.viewmarkupResource";
	/**
	 * Names the concrete subclass, so introspection and the version error report it rather than
	 * this abstract base.
	 */
	static final String CLASSNAME = MultiFidelityDerivedImage.class.getName();

	/**
	 * Written ahead of the inherited state and checked on read. Changing it makes every image
	 * already streamed unreadable unless readOldVersion is overridden.
	 */
	public static final long EXTERNALIZATION_VERSION_UID = -8039029595132620580L;

	/**
	 * Get the value of the conceptualClassname attribute
	 * 
	 */
	public String getConceptualClassname() {
		return CLASSNAME;
	}

	/**
	 *  Get the ClassInfo object for this object; used if you want to get to the
	 *  attributes of this.
	 */
	public ClassInfo getClassInfo() throws WTIntrospectionException {
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}

	/**
	 *  Get the type of this object as it would be displayed in the UI.
	 */
	public String getType() {
		try {
			return getClassInfo().getDisplayName();
		} catch (WTIntrospectionException wtie) {
			// When introspection fails, getType still returns text taken from the class name.
			return WTStringUtilities.tail(getConceptualClassname(), '.');
		}
	}

	/**
	 *  Serialize the object to a java.io.ObjectOutput stream.
	 */
	public void writeExternal(java.io.ObjectOutput output) throws IOException {
		// The stamp must come first, because readExternal reads it before anything else.
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
	}

	protected void super_writeExternal_MultiFidelityDerivedImage(java.io.ObjectOutput output) throws IOException {
		super.writeExternal(output);
	}

	/**
	 *  Deserialize the object from an java.io.ObjectInput stream.
	 */
	public void readExternal(java.io.ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		// Throws ClassCastException unless this instance is a MultiFidelityDerivedImage.
		readVersion((MultiFidelityDerivedImage) this, input, version, false, false);
	}

	protected void super_readExternal_MultiFidelityDerivedImage(java.io.ObjectInput input)
			throws IOException, ClassNotFoundException {
		super.readExternal(input);
	}

	/**
	 * Serialize the object to a PersistentStoreIfc stream.
	 */
	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		// Database storage carries no version stamp; only the superclass columns are written.
		super.writeExternal(output);
	}

	/**
	 * Deserialize the object from a PersistentRetrieveIfc stream.
	 */
	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
	}

	/**
	 * Read the current version of the object from the Externalizable stream.
	 */
	boolean readVersion_8039029595132620580L(java.io.ObjectInput input, long version, boolean superStalled)
			throws IOException, ClassNotFoundException {
		// When superStalled is true, the inherited fields are not read from this stream.
		if (!superStalled)
			super.readExternal(input);
		return true;
	}

	/**
	 *  Read a version of the object from the Externalizable stream.
	 *  Dispatch the read to the appropriate versioned read method for
	 *  objects serialized with previous versions of this class.
	 */
	protected boolean readVersion(MultiFidelityDerivedImage thisObject, java.io.ObjectInput input, long version,
			boolean superStalled, boolean rereading) throws IOException, ClassNotFoundException {
		int runCount = 1;
		if (version == EXTERNALIZATION_VERSION_UID) {
			// The UID is negative, so its minus sign becomes the underscore in this method name.
			// The rereading flag is passed as superStalled.
			return readVersion_8039029595132620580L(input, version, rereading);
		}
		// Here readOldVersion always throws, so the rewrite request runs only when a subclass
		// overrides it and returns.
		boolean resaveTransaction = readOldVersion(input, version, superStalled, rereading);
		if (input instanceof PDSObjectInput)
			EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		return resaveTransaction;
	}

	protected boolean super_readVersion_MultiFidelityDerivedImage(_MultiFidelityDerivedImage thisObject,
			java.io.ObjectInput input, long version, boolean superStalled, boolean rereading)
			throws IOException, ClassNotFoundException {
		return super.readVersion(thisObject, input, version, superStalled, rereading);
	}

	/**
	 *  Read a version of the object from an Externalizable stream
	 *  that was serialized with an unknown version of this class.
	 */
	boolean readOldVersion(java.io.ObjectInput input, long version, boolean superStalled, boolean rereading)
			throws IOException, ClassNotFoundException {
		// disallow all previous versions unless readOldVersion superclass is overriden

		throw new InvalidClassException(CLASSNAME,
				"Local class not compatible: stream classdesc externalizationVersionUID=" + version
						+ " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
	}

}
