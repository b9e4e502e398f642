/*
 * Marks the managed baseline type and adds no data fields. Its stream form is just the version id,
 * and its column mapping stores and reads nothing. Reading succeeds only when the stream's id
 * equals EXTERNALIZATION_VERSION_UID; any other id leads to InvalidClassException from
 * readOldVersion. toString returns the conceptual class name.
 */
package wt.vc.baseline;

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

public abstract class _ManagedBaselineTypeInfo implements ObjectMappable, Externalizable {

    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.vc.baseline.baselineResource";
    static final String CLASSNAME = ManagedBaselineTypeInfo.class.getName();

    /**
     * Returns the conceptual class name as the String representation of this object.
     */
    public String toString() {
        return getConceptualClassname();
    }

    public String getConceptualClassname() {
	return CLASSNAME;
    }

    public ClassInfo getClassInfo() throws WTIntrospectionException {
	return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    public void writeExternal(ObjectOutput output) throws IOException {
	// There are no fields, so the version id is the whole stream form.
	output.writeLong(EXTERNALIZATION_VERSION_UID);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
	long readSerialVersionUID = input.readLong();
	// Dispatches on the id just read; no other data follows it in the stream.
	readVersion((ManagedBaselineTypeInfo)this, input, readSerialVersionUID, false, false);
    }

/**
 * Empty: this type maps no columns of its own.
 */
public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
    }

public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
    }
    boolean readVersion957977401221134810L(ObjectInput input, long serialVersionUID, boolean superCalled) throws IOException, ClassNotFoundException {
	// Nothing follows the version id, so reading is complete once the id has matched.
	return true;
    }

    protected boolean readVersion(ManagedBaselineTypeInfo instance, ObjectInput input, long serialVersionUID, boolean superCalled, boolean superSuperCalled) throws IOException, ClassNotFoundException {
	// Only the current id is accepted. Unlike the other readers, there is no superclass state to
	// skip or read.
	if (serialVersionUID == 957977401221134810L) {
	    return readVersion957977401221134810L(input, serialVersionUID, superSuperCalled);
	} else {
	    boolean superSuperRead = readOldVersion(input, serialVersionUID, superCalled, superSuperCalled);
	    // an evolved blob read from the datastore is flagged to be rewritten
	    if (input instanceof PDSObjectInput) {
		EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
	    }
	    return superSuperRead;
	}
    }

    /**
     * Version id written at the start of the externalized form.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;

    /**
     * Thrown for any id other than the current one. The message lists both the stream's id and the
     * local id.
     */
    boolean readOldVersion( ObjectInput input, long serialVersionUID, boolean superCalled, boolean superSuperCalled) throws IOException, ClassNotFoundException {
	throw new InvalidClassException(CLASSNAME, "Local class not compatible: " + "stream classdesc externalizationVersionUID=" + serialVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }
}
