/*
 * Turns one column of a query row into an enumerated-type value, interpreting the database string
 * through a stored enumerated class name. The name is length-checked on every set, externalized
 * after the inherited attribute state, and carried over by clone. Reading tolerates older layouts:
 * the current marker reads superclass state and then the name, the old marker reads only the name,
 * and any other marker is handed to the superclass before this class's own marker is read and
 * matched strictly.
 */
package wt.pds;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EnumeratedType;
import wt.fc.EnumeratedTypeUtil;
import wt.fc.EvolvableHelper;
import wt.introspection.PropertyDisplayName;
import wt.pom.DatastoreException;
import wt.pom.PersistenceException;
import wt.query.ColumnExpression;
import wt.util.WTPropertyVetoException;

public class EnumeratedTypeItemBuilder extends AttributeItemBuilder implements Externalizable
{
	private static final String RESOURCE = "wt.pds.pdsResource";
	private static final String CLASSNAME = EnumeratedTypeItemBuilder.class.getName();
	private String enumeratedTypeClassName;
	static final long serialVersionUID = 1;
	public static final long EXTERNALIZATION_VERSION_UID = -7191636815054910737L;
	protected static final long OLD_FORMAT_VERSION_UID = -4846386232048046344L;

	public void writeExternal(ObjectOutput oo) throws IOException
	{
		// The order is fixed: version marker, then inherited state, then the name, which is the
		// order the current-version read consumes.
		oo.writeLong(-7191636815054910737L);
		super.writeExternal(oo);
		oo.writeObject(this.enumeratedTypeClassName);
	}

	public void readExternal(ObjectInput oi) throws IOException, ClassNotFoundException
	{
		readVersion(this, oi, oi.readLong(), false, false);
	}

	protected boolean readVersion(EnumeratedTypeItemBuilder o, ObjectInput oi, long version, boolean calledFromRead, boolean localExceptionIfAnyMismatch) throws IOException, ClassNotFoundException
	{
		boolean success = true;
		if (version == EXTERNALIZATION_VERSION_UID)
			return readVersion_7191636815054910737L(oi, version, localExceptionIfAnyMismatch);
		// Every other marker, including the old format, goes through readOldVersion; because the
		// stream is then not in the current layout, a PDSObjectInput source is asked to rewrite
		// the blob.
		success = readOldVersion(oi, version, calledFromRead, localExceptionIfAnyMismatch);
		if ((oi instanceof PDSObjectInput))
			EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		return success;
	}

	private boolean readOldVersion(ObjectInput oi, long version, boolean calledFromRead, boolean localExceptionIfAnyMismatch) throws IOException, ClassNotFoundException
	{
		boolean success = true;

		if (version == OLD_FORMAT_VERSION_UID) {
			this.enumeratedTypeClassName = ((String)oi.readObject());
		}
		else
		{
			// In the nested read started below this flag is true, so only the current marker or
			// the old format are accepted and anything else fails here.
			if (localExceptionIfAnyMismatch) {
				throw new InvalidClassException("wt.pds.EnumeratedTypeItemBuilder", new StringBuilder().append("Local class not compatible: stream classdesc externalizationVersionUID=").append(version).append(" local class externalizationVersionUID=").append(-7191636815054910737L).toString());
			}

			// Treats the marker as a superclass version and lets the superclass read its own
			// fields. This class's marker follows in the stream, so it is read and dispatched
			// again with the mismatch flag set, which also makes a current-version match skip
			// re-reading superclass state. One specific superclass version stops after the
			// superclass read.
			success = super.readVersion(this, oi, version, false, false);
			if ((success) && (!calledFromRead) && 
				(version != -5054558584820221709L)) {
				readVersion(this, oi, oi.readLong(), false, true);
			}
		}

		return success;
	}

	public EnumeratedTypeItemBuilder(int index, ColumnExpression column, String enumeratedTypeClassName) throws WTPropertyVetoException
	{
		super(index, column, false);
		setEnumeratedTypeClassName(enumeratedTypeClassName);
	}

	public String getEnumeratedTypeClassName() { return this.enumeratedTypeClassName; }

	public void setEnumeratedTypeClassName(String enumeratedTypeClassName)
		throws WTPropertyVetoException
	{
		enumeratedTypeClassNameValidate(enumeratedTypeClassName);
		this.enumeratedTypeClassName = enumeratedTypeClassName;
	}

	private void enumeratedTypeClassNameValidate(String enumeratedTypeClassName) throws WTPropertyVetoException
	{
		// A null name passes; a 201-character name is vetoed with the limit 200 and a change event
		// carrying the old and proposed values, leaving the field unchanged.
		if ((enumeratedTypeClassName != null) && (enumeratedTypeClassName.length() > 200))
		{
			Object[] objArray = { new PropertyDisplayName(CLASSNAME, "enumeratedTypeClassName"), "200" };
			throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20", objArray, new PropertyChangeEvent(this, "enumeratedTypeClassName", this.enumeratedTypeClassName, enumeratedTypeClassName));
		}
	}

	public Object build()
		throws PersistenceException
	{
		EnumeratedType newEnumeratedType = null;
		try {
			// Reads this builder's column at its offset; a SQL NULL yields null rather than an
			// enumerated value, and driver errors are wrapped as DatastoreException.
			String databaseValue = getResultSet().getString(getOffset());
			if (databaseValue != null)
				newEnumeratedType = EnumeratedTypeUtil.toEnumeratedType(this.enumeratedTypeClassName, databaseValue);
		}
		catch (SQLException se)
		{
			throw new DatastoreException(se);
		}

		return newEnumeratedType;
	}

	public EnumeratedTypeItemBuilder()
	{
	}

	private boolean readVersion_7191636815054910737L(ObjectInput oi, long version, boolean calledFromRead) throws IOException, ClassNotFoundException {
		if (!calledFromRead) {
			super.readExternal(oi);
		}
		this.enumeratedTypeClassName = ((String)oi.readObject());
		return true;
	}

	public ItemBuilder clone() {
		EnumeratedTypeItemBuilder builder = new EnumeratedTypeItemBuilder();
		// Inherited state is copied by clone(builder); the name is then assigned directly,
		// skipping the length check it already passed.
		clone(builder);
		builder.enumeratedTypeClassName = this.enumeratedTypeClassName;
		return builder;
	}
}
