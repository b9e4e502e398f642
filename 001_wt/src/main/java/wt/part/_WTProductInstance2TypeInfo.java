/*
 * Type info with no fields of its own: its stream form is just the version long, and its database
 * form writes and reads nothing. readExternal consumes that long and readVersion accepts only the
 * current value, so any other number raises InvalidClassException from readOldVersion. toString
 * and getConceptualClassname both return the class name, and getClassInfo looks that name up
 * through WTIntrospector.
 */
package wt.part;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.ObjectMappable;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;

public abstract class _WTProductInstance2TypeInfo implements ObjectMappable, Externalizable {

	final static long serialVersionUID = 1L;

	final static String RESOURCE = "wt.part.partResource";

	final static String CLASSNAME = WTProductInstance2TypeInfo.class.getName();

	@Override
	public String toString() {
		return getConceptualClassname();
	}

	@Override
	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public ClassInfo getClassInfo() throws WTIntrospectionException {
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}

	/**
	 * Compared with the leading long on read; streams carrying any other value are rejected.
	 */
	public final static long EXTERNALIZATION_VERSION_UID = 957977401221134810L;

	@Override
	public void writeExternal(ObjectOutput output) throws IOException {
		// Only the version is written, so this class adds exactly eight bytes to the stream.
		output.writeLong(EXTERNALIZATION_VERSION_UID);
	}

	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		readVersion((WTProductInstance2TypeInfo)this,input,version,false,false);
	}

	/**
	 * There are no persistent columns, so nothing is stored, and readExternal below reads nothing
	 * in turn.
	 */
	@Override
	public void writeExternal(PersistentStoreIfc store) throws SQLException, DatastoreException {
	}

	@Override
	public void readExternal(PersistentRetrieveIfc store) throws SQLException, DatastoreException {
	}

	/**
	 * Nothing follows the version in the stream, so reading the current version only reports
	 * success.
	 */
	boolean readVersion957977401221134810L(ObjectInput input, long version, boolean superDone) throws IOException,ClassNotFoundException {
		return true;
	}

	protected boolean readVersion(WTProductInstance2TypeInfo thisObj, ObjectInput input, long version, boolean passMeThrough, boolean superDone) throws IOException,ClassNotFoundException {
		int version_8 = 1;
		if (version == EXTERNALIZATION_VERSION_UID) {
			return readVersion957977401221134810L(input, version, superDone);
		}
		boolean superDoneVer = readOldVersion(input, version, passMeThrough, superDone);
		if (input instanceof PDSObjectInput) {
			EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		}
		return superDoneVer;
	}

	boolean readOldVersion(ObjectInput input, long version, boolean passMeThrough, boolean superDone) throws IOException,ClassNotFoundException {
		throw new InvalidClassException(CLASSNAME,"Local class not compatible: stream classdesc externalizationVersionUID="+version+" local class externalizationVersionUID="+EXTERNALIZATION_VERSION_UID);	}

}
