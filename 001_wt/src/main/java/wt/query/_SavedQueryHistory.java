/*
 * Links one SavedQuery as role A to one SearchHistory as role B through ForeignKeyLink's role
 * storage, with typed getters and setters over the untyped role accessors. The link holds no
 * fields of its own. Both serialization paths therefore only add a version number, or nothing at
 * all, on top of the superclass state. Reading fails with InvalidClassException for any version
 * other than the current one.
 */
package wt.query;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;

import wt.fc.EvolvableHelper;
import wt.fc.ForeignKeyLink;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.util.WTPropertyVetoException;

/**
 * Link between a SavedQuery (role A) and a SearchHistory (role B).
 */
@SuppressWarnings("serial")
public abstract class _SavedQueryHistory extends ForeignKeyLink implements Externalizable {

	static final long serialVersionUID = 1L;

	static final String RESOURCE = "wt.query.queryResource";
	/**
	 * Name of the concrete link class, used for introspection lookups and in the version mismatch
	 * message.
	 */
	static final String CLASSNAME = SavedQueryHistory.class.getName();

	public static final String SAVED_QUERY_ROLE = "savedQuery";

	public SavedQuery getSavedQuery() {
		// The cast throws ClassCastException if role A holds an object that is not a SavedQuery.
		return(SavedQuery)getRoleAObject();
	}

	public void setSavedQuery(SavedQuery savedQuery) throws WTPropertyVetoException {
		// No check here beyond what setRoleAObject performs; the parameter type keeps role A a
		// SavedQuery.
		setRoleAObject(savedQuery);
	}

	public static final String HISTORY_ROLE = "history";

	public SearchHistory getHistory() {
		// Same cast rule as role A: the stored role B object must be a SearchHistory.
		return(SearchHistory)getRoleBObject();
	}

	public void setHistory(SearchHistory history) throws WTPropertyVetoException {
		setRoleBObject(history);
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public ClassInfo getClassInfo() throws wt.introspection.WTIntrospectionException {
		return (ClassInfo)wt.introspection.WTIntrospector.getClassInfo(getConceptualClassname());
	}

	/**
	 * Provides a type's display name.
	 * @return the type's display name.
	**/
	public String getType() {
		try {
			// Display name from introspection, with the WTStringUtilities.tail fallback below when
			// introspection fails.
			return getClassInfo().getDisplayName();
		} catch (WTIntrospectionException wte) {
		}
		return wt.util.WTStringUtilities.tail(getConceptualClassname(), '.');
	}

	/**
	 * Written before the superclass state and checked on read; a stream carrying another value is
	 * rejected.
	 */
	public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;

	public void writeExternal(java.io.ObjectOutput output) throws java.io.IOException {
		output.writeLong( EXTERNALIZATION_VERSION_UID);
		// Only the version and the superclass state are written, since the link adds no serialized
		// fields.
		super.writeExternal(output);
	}

	protected void super_writeExternal_SavedQueryHistory(java.io.ObjectOutput output) throws java.io.IOException{
		super.writeExternal(output);
	}

	public void readExternal(java.io.ObjectInput input) throws java.io.IOException, java.lang.ClassNotFoundException {
		long readSerialVersionUID = input.readLong();
		// Both flags false: this is a direct read, and the superclass state is still unread.
		readVersion ((SavedQueryHistory) this , input, readSerialVersionUID, false, false);	
	}

	protected void super_readExternal_SavedQueryHistory(java.io.ObjectInput input) throws java.io.IOException, java.lang.ClassNotFoundException{
		super.readExternal(input);
	}

	public void writeExternal(PersistentStoreIfc output) throws java.sql.SQLException, wt.pom.DatastoreException {
		// Nothing is added beyond the superclass columns, which already carry the role references.
		super.writeExternal(output);
	}

	public void readExternal(PersistentRetrieveIfc input) throws java.sql.SQLException, wt.pom.DatastoreException {
		super.readExternal(input);
	}

	boolean readVersion2454203546147727912L(java.io.ObjectInput input, long readSerialVersionUID, boolean superAlreadyRead) throws java.io.IOException, java.lang.ClassNotFoundException{
		// When superAlreadyRead is true, the caller has consumed the superclass state and nothing
		// more remains for this class.
		if(superAlreadyRead ) {
		} else {
			super.readExternal(input);
		}
		return true;
	}

	protected boolean readVersion(SavedQueryHistory thisObject, java.io.ObjectInput input, long readSerialVersionUID, boolean readVersionHasBeenCalledByExternalizableRead, boolean superAlreadyRead) throws java.io.IOException, java.lang.ClassNotFoundException{

		if(readSerialVersionUID ==  2454203546147727912L)
		  return readVersion2454203546147727912L(input, readSerialVersionUID, superAlreadyRead);

		// Unknown version: readOldVersion throws here, so the rewrite request runs only if a
		// subclass makes it return.
		boolean result = readOldVersion(input, readSerialVersionUID, readVersionHasBeenCalledByExternalizableRead, superAlreadyRead);
		if ( input instanceof PDSObjectInput)
		{
		  EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		}

		return result;
	}

	protected boolean super_readVersion_SavedQueryHistory(_SavedQueryHistory thisObject, java.io.ObjectInput input, long readSerialVersionUID, boolean readVersionHasBeenCalledByExternalizableRead, boolean superAlreadyRead) throws java.io.IOException, java.lang.ClassNotFoundException{
		// Lets a subclass call ForeignKeyLink's readVersion directly, bypassing this class's
		// version dispatch.
		return super.readVersion(thisObject, input, readSerialVersionUID, readVersionHasBeenCalledByExternalizableRead, superAlreadyRead);
	}

	boolean readOldVersion(ObjectInput input, long readSerialVersionUID, boolean readVersionHasBeenCalledByExternalizableRead, boolean superAlreadyRead) throws IOException, ClassNotFoundException {
          throw new InvalidClassException (CLASSNAME,
		"Local class not compatible: " + "stream classdesc externalizationVersionUID=" + readSerialVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
	}

}
