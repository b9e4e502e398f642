/*
 * Provides externalization for SupersedeGroupTypeInfo, an ObjectMappable that stores no fields of
 * its own. Its Java stream form is a single version long, and its persistent-store read and write
 * methods do nothing. On read, that long is compared with EXTERNALIZATION_VERSION_UID, and
 * readOldVersion rejects any other value with InvalidClassException.
 */
package wt.supersede;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.sql.SQLException;

import wt.fc.ObjectMappable;
import wt.pom.DatastoreException;

public abstract class _SupersedeGroupTypeInfo implements ObjectMappable, Externalizable
{
	static final long serialVersionUID = 1;
	static final String RESOURCE = "wt.supersede.supersedeResource";
	static final String CLASSNAME = SupersedeGroupTypeInfo.class.getName();
	public String toString()
	{
		// Prints the conceptual class name, so every instance gives the same text.
		return getConceptualClassname();
	}
	public String getConceptualClassname()
	{
		return CLASSNAME;
	}
	public wt.introspection.ClassInfo getClassInfo() throws wt.introspection.WTIntrospectionException
	{
		return wt.introspection.WTIntrospector.getClassInfo(getConceptualClassname());
	}
	public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;

	public void writeExternal(java.io.ObjectOutput output) throws IOException {
		// Only the version long is written, and readExternal consumes exactly that one value.
		output.writeLong(EXTERNALIZATION_VERSION_UID);
	}

	public void readExternal(java.io.ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		// The cast requires the object to be a SupersedeGroupTypeInfo, otherwise
		// ClassCastException.
		readVersion((SupersedeGroupTypeInfo) this, input, version, false, false);
	}

	public void writeExternal(wt.pds.PersistentStoreIfc output) throws SQLException, DatastoreException {
	}

	public void readExternal(wt.pds.PersistentRetrieveIfc input) throws SQLException, DatastoreException {
	}

	boolean readVersion957977401221134810L(java.io.ObjectInput input, long version, boolean passedOver) throws IOException, ClassNotFoundException {
		// No further state exists to read after the version, so a matching version always
		// succeeds.
		return true;
	}

	protected boolean readVersion(SupersedeGroupTypeInfo thisObject, java.io.ObjectInput input, long version, boolean stopAtMyLevel, boolean passedOver) throws IOException, ClassNotFoundException {
		boolean didPassOver = false;
		if (version == EXTERNALIZATION_VERSION_UID) {
			return readVersion957977401221134810L(input, version, passedOver);
		}
		didPassOver = true;
		// A mismatched version reaches readOldVersion, which throws here, so the rewrite request
		// after it runs only if an override returns.
		didPassOver = readOldVersion(input, version, stopAtMyLevel, passedOver);
		if (input instanceof wt.pds.PDSObjectInput) {
			wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		}
		return didPassOver;
	}

	boolean readOldVersion(java.io.ObjectInput input, long version, boolean stopAtMyLevel, boolean passedOver) throws IOException, ClassNotFoundException {
		throw new InvalidClassException(CLASSNAME, "Local class not compatible:" + " stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
	}
	
	
}
