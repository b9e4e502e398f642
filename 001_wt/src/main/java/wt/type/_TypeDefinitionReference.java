/*
 * Holds one required foreign key to a type definition and carries it through two channels: Java
 * externalization, which writes a version number before the key, and the persistent store, which
 * reads and writes the key under the KEY column name. setKey passes the value to keyValidate
 * before assigning it, so a null key is refused with a property veto. readExternal reads the
 * version first and hands it to readVersion, which reads the key only when the version matches the
 * current one and otherwise reports the stream as incompatible through readOldVersion.
 */
package wt.type;

import java.beans.PropertyChangeEvent;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.fc.ObjectMappable;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.util.WTPropertyVetoException;

public abstract class _TypeDefinitionReference implements ObjectMappable , java.io.Externalizable
{

	static final long serialVersionUID = 1;

	static final String RESOURCE = "wt.type.typeResource";

	/**
	 * Names the concrete TypeDefinitionReference subclass rather than this abstract class, so
	 * toString, getClassInfo and veto messages all report the subclass name.
	 */
	static final String CLASSNAME = TypeDefinitionReference.class.getName();

	public static final String KEY = "key";

	TypeDefinitionForeignKey key;

	/**
	 * The Externalizable version identifier for this class.
	 */

	public static final long EXTERNALIZATION_VERSION_UID = -1744559719568365222L;

	public _TypeDefinitionReference()
	{
	}

	public TypeDefinitionForeignKey getKey()
	{
		return this.key;
	}

	public void setKey( TypeDefinitionForeignKey key ) throws wt.util.WTPropertyVetoException
	{
		// Validation runs before the assignment, so a refused null leaves the previous key in
		// place.
		keyValidate(key);
		this.key = key;
	}

	void keyValidate( TypeDefinitionForeignKey key ) throws wt.util.WTPropertyVetoException
	{
		// The veto event carries the current key as the old value and the refused null as the new
		// one.
		if (key == null)
			throw 
		new WTPropertyVetoException("wt.fc.fcResource", "22", new Object[] { new PropertyDisplayName(CLASSNAME, "key") }, new PropertyChangeEvent(this, "key", 
				this.key, key));


	}

	public String toString()
	{
		return getConceptualClassname();
	}

	public String getConceptualClassname()
	{
		return CLASSNAME;
	}

	public ClassInfo getClassInfo() throws WTIntrospectionException
	{
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}

	public void writeExternal( ObjectOutput output ) throws java.io.IOException
	{
		// The version goes first because readExternal must read it back before the key to choose
		// how to decode the rest.
		output.writeLong( EXTERNALIZATION_VERSION_UID );
		output.writeObject( key );
	}

	public void readExternal( ObjectInput input ) throws java.io.IOException, java.lang.ClassNotFoundException
	{
		long version = input.readLong();
		readVersion((TypeDefinitionReference) this, input, version, false, false );
	}

	public void writeExternal( wt.pds.PersistentStoreIfc store ) throws java.sql.SQLException, wt.pom.DatastoreException
	{
		// Uses the same KEY name that readExternal(PersistentRetrieveIfc) reads from, so both
		// sides address one slot.
		store.writeObject(KEY, key, wt.type.TypeDefinitionForeignKey.class, true );
	}

	public void readExternal( wt.pds.PersistentRetrieveIfc retrieve ) throws java.sql.SQLException, wt.pom.DatastoreException
	{
		key = (wt.type.TypeDefinitionForeignKey) retrieve.readObject(KEY, key, wt.type.TypeDefinitionForeignKey.class, true );
	}

	boolean readVersion_1744559719568365222L( ObjectInput input, long version, boolean skipFlag ) throws java.io.IOException, java.lang.ClassNotFoundException

	{
		key = (wt.type.TypeDefinitionForeignKey) input.readObject();

		return true;
	}

	protected boolean readVersion( TypeDefinitionReference thiz, ObjectInput input, long version, boolean superTypeLoaded, boolean skipFlag ) throws java.io.IOException, java.lang.ClassNotFoundException

	{
		final int MAX_VERSION_ID = 1;

		// Only the current version is accepted; any other value falls through to readOldVersion.
		if( version == EXTERNALIZATION_VERSION_UID )
			return readVersion_1744559719568365222L(input, version, skipFlag);
		if( version == EXTERNALIZATION_VERSION_UID )
			return ((TypeDefinitionReference) this).readVersion_1744559719568365222L(input, version, skipFlag);

		boolean superTypeReEvolved = readOldVersion(input, version, superTypeLoaded, skipFlag);

		if( input instanceof wt.pds.PDSObjectInput )
			wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();

		return superTypeReEvolved;
	}

	boolean readOldVersion( ObjectInput input, long version, boolean superTypeLoaded, boolean skipFlag ) throws java.io.IOException, java.lang.ClassNotFoundException

	{
		// The message puts the stream's version and the local version side by side, for example a
		// stream holding 5 against the local constant.
		throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc " +
												"externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
	}

}
