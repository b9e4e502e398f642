/*
 * Defines a foreign-key link whose role A is a WTUnit and whose role B is a WTDocumentConfigSpec,
 * with typed accessors over the inherited role getters and setters. Java externalization writes a
 * long version stamp ahead of the inherited state. On reading, that stamp is read first and
 * dispatched through readVersion, which runs the inherited read when the stamp matches and
 * otherwise calls readOldVersion, which throws. Datastore reads and writes through
 * PersistentStoreIfc and PersistentRetrieveIfc add nothing here and go straight to the superclass.
 * The super_ methods keep the inherited behaviour reachable from code that overrides these
 * methods.
 */
package wt.replication.unit;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.doc.WTDocumentConfigSpec;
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

public abstract class _UnitWTDocCSLink extends ForeignKeyLink implements Externalizable
{
	static final long serialVersionUID = 1;
	static final String RESOURCE = "wt.replication.unit.unitResource";
	static final String CLASSNAME = UnitWTDocCSLink.class.getName();
	public static final String UNIT_ROLE = "unit";
	public static final String WT_DOCUMENT_CONFIG_SPEC_ROLE = "wtDocumentConfigSpec";
	/**
	 * The stamp that writeExternal puts first and readVersion compares against; a stream carrying
	 * any other value goes to readOldVersion.
	 */
	public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;

	public WTUnit getUnit()
	{
		return (WTUnit) getRoleAObject();
	}

	public void setUnit(WTUnit theWTUnit) throws WTPropertyVetoException
	{
		setRoleAObject(theWTUnit);
	}

	public WTDocumentConfigSpec getWtDocumentConfigSpec()
	{
		return (WTDocumentConfigSpec) getRoleBObject();
	}

	public void setWtDocumentConfigSpec(WTDocumentConfigSpec theWTDocumentConfigSpec) throws WTPropertyVetoException
	{
		setRoleBObject(theWTDocumentConfigSpec);
	}

	public String getConceptualClassname()
	{
		return CLASSNAME;
	}

	public ClassInfo getClassInfo() throws WTIntrospectionException
	{
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}

	/**
	 * Uses the introspected display name and, if introspection fails, the text after the last dot;
	 * for example "wt.replication.unit.UnitWTDocCSLink" gives "UnitWTDocCSLink".
	 */
	public String getType()
	{
		String type;
		try
		{
			type = getClassInfo().getDisplayName();
		}
		catch (WTIntrospectionException wte)
		{
			type = WTStringUtilities.tail(getConceptualClassname(), '.');
		}
		return type;
	}

	public void writeExternal(ObjectOutput output) throws IOException
	{
		// The stamp has to precede the inherited state because readExternal reads one long before
		// anything else.
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
	}

	protected void super_writeExternal_UnitWTDocCSLink(ObjectOutput output) throws IOException
	{
		super.writeExternal(output);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
	{
		long version = input.readLong();
		// The cast of this to UnitWTDocCSLink throws ClassCastException for any other subclass; a
		// top-level read passes false for both passThrough and inherited.
		readVersion((UnitWTDocCSLink) this, input, version, false, false);
	}

	protected void super_readExternal_UnitWTDocCSLink(ObjectInput input) throws IOException, ClassNotFoundException
	{
		super.readExternal(input);
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException
	{
		super.writeExternal(output);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException
	{
		super.readExternal(input);
	}

	boolean readVersion2454203546147727912L(ObjectInput input, long version, boolean inherited) throws IOException, ClassNotFoundException
	{
		// When inherited is true the superclass state is not read here, so the caller must read
		// it.
		if (!inherited)
			super.readExternal(input);
		return true;
	}

	protected boolean readVersion(UnitWTDocCSLink newObj, ObjectInput input, long version, boolean passThrough, boolean inherited)
			throws IOException, ClassNotFoundException
	{
		if (version == EXTERNALIZATION_VERSION_UID)
		{
			return readVersion2454203546147727912L(input, version, inherited);
		}
		// readOldVersion as written always throws, so the rewrite request below is reached only
		// where readOldVersion is overridden within this package.
		boolean changed = readOldVersion(input, version, passThrough, inherited);
		if (input instanceof PDSObjectInput)
		{
			EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		}
		return changed;
	}

	protected boolean super_readVersion_UnitWTDocCSLink(_UnitWTDocCSLink newObj, ObjectInput input, long version, boolean passThrough, boolean inherited)
			throws IOException, ClassNotFoundException
	{
		return super.readVersion(newObj, input, version, passThrough, inherited);
	}

	boolean readOldVersion(ObjectInput input, long version, boolean passThrough, boolean inherited) throws IOException, ClassNotFoundException
	{
		// For example, a stream stamped 1 yields "stream classdesc externalizationVersionUID=1
		// local class externalizationVersionUID=2454203546147727912".
		throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
	}
}
