/*
 * Persistent link that joins a Representation, in role A ("theRepresentation"), to a
 * Representable, in role B ("theRepresentable"), with typed accessors over ForeignKeyLink's
 * generic role slots. Serialization writes a version stamp ahead of the superclass state. Reading
 * compares that stamp and either reads the superclass state or rejects the stream, so the writer
 * and reader must carry the same stamp.
 */
package wt.representation;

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
* A link between a Representation and a Representable.
 */

public abstract class _RepresentableLink extends ForeignKeyLink implements Externalizable {
	static final long serialVersionUID = 1l;
	static final String RESOURCE = "wt.representation.representationResource";
	static final String CLASSNAME = RepresentableLink.class.getName();
	public static final String REPRESENTATION_ROLE = "theRepresentation";
	public static final String REPRESENTABLE_ROLE = "theRepresentable";
	/**
	 * Written first by writeExternal and compared in readVersion; a stream with any other stamp
	 * goes to readOldVersion, which rejects it.
	 */
	public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;

	public Representation getRepresentation() {
	    // Role A is the Representation side, matching REPRESENTATION_ROLE; setRepresentation fills
	    // the same slot.
	    return (Representation)getRoleAObject();
	}
	public void setRepresentation(Representation theRepresentation)
			throws wt.util.WTPropertyVetoException {
		setRoleAObject(theRepresentation);
	}
	public Representable getRepresentable() {
	    // Role B is the Representable side, matching REPRESENTABLE_ROLE.
	    return (Representable)getRoleBObject();
	}
	public void setRepresentable(Representable theRepresentable)
			throws wt.util.WTPropertyVetoException {
		setRoleBObject(theRepresentable);
	}
	public String getConceptualClassname() {
		return CLASSNAME;
	}
	public ClassInfo getClassInfo() throws WTIntrospectionException {
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}
	public String getType() {
		
		// The introspected display name is preferred; on an introspection failure, the conceptual
		// class name is cut by WTStringUtilities.tail at '.'.
		try {
			return this.getClassInfo().getDisplayName();
		} catch (WTIntrospectionException e) {
			// fall back to the unqualified class name
		}
		String x = this.getConceptualClassname();
		return WTStringUtilities.tail(x, '.');
	}
	/**
	* Writes the contents of this object to the output stream.
	* @param output
	* @exception IOException
	**/
	public void writeExternal(ObjectOutput output) throws IOException {
		// The stamp must come before the superclass data because readExternal takes one long off
		// the stream before delegating.
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
	}
	/**
	* Call the next writeExternal() method up the inheritance hierarchy.
	**/
	protected void super_writeExternal_RepresentableLink(ObjectOutput output)
			throws IOException {
		super.writeExternal(output);
	}
	/**
	* Reads the contents of this object from the input stream.
	* @param input
	* @exception IOException
	* @exception ClassNotFoundException
	**/
	public void readExternal(ObjectInput input) throws IOException,
			ClassNotFoundException {
		// Reads the stamp written by writeExternal and lets readVersion choose how the rest of the
		// stream is read.
		long timestamp = input.readLong();
		readVersion((RepresentableLink) this, input, timestamp, false, false);
	}
	/**
	* Call the next readExternal() method up the inheritance hierarchy.
	**/
	protected void super_readExternal_RepresentableLink(ObjectInput input)
			throws IOException, ClassNotFoundException {
		super.readExternal(input);
	}
	public void writeExternal(PersistentStoreIfc output) throws SQLException,
			DatastoreException {
		super.writeExternal(output);
	}
	public void readExternal(PersistentRetrieveIfc input) throws SQLException,
			DatastoreException {
		super.readExternal(input);
	}
	boolean readVersion2454203546147727912L(ObjectInput input, long timestamp,
			boolean upgradeRequested) throws IOException, ClassNotFoundException {
		// When upgradeRequested is true, nothing further is read, yet true is still returned.
		if (!upgradeRequested)
			super.readExternal(input);
		return true;
	}
	protected boolean readVersion(RepresentableLink theRepresentableLink,
			ObjectInput input, long timestamp, boolean isResource,
			boolean upgradeRequested) throws IOException,
			ClassNotFoundException {
		// A matching stamp is read as the current format; any other stamp goes to readOldVersion.
		boolean upgraded = timestamp == EXTERNALIZATION_VERSION_UID;
		if (upgraded)
			return readVersion2454203546147727912L(input, timestamp,
					upgradeRequested);
		upgraded = readOldVersion(input, timestamp, isResource, upgradeRequested);
		
		// readOldVersion in this class always throws, so this rewrite request is reached only if
		// an override returns, and then only for a PDSObjectInput.
		if (input instanceof PDSObjectInput)
			EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		return upgraded;
	}
	/**
	* Call the next readVersion() method up the inheritance hierarchy.
	**/
	protected boolean super_readVersion_RepresentableLink(
			_RepresentableLink theRepresentableLink, ObjectInput input,
			long timestamp, boolean isResource, boolean upgradeRequested)
			throws IOException, ClassNotFoundException {
		return super.readVersion((ForeignKeyLink) theRepresentableLink, input,
				timestamp, isResource, upgradeRequested);
	}
	boolean readOldVersion(ObjectInput input, long timestamp,
			boolean isResource, boolean upgradeRequested) throws IOException,
			ClassNotFoundException {
		// Any stamp other than the current one is rejected, and the message reports both values.
		InvalidClassException exc = new InvalidClassException(
				CLASSNAME,
				"Local class not compatible: stream classdesc externalizationVersionUID="
						+ timestamp + " local class externalizationVersionUID="
						+ EXTERNALIZATION_VERSION_UID);
		throw exc;
	}
}
