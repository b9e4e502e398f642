/*
 * Builds query results for a compound query whose components share one result shape, so a single
 * component's select text and row building stand for all of them. buildSelect delegates to the
 * current result builder, while build first makes the first component's builder current and then
 * delegates to it, so setFirstComponentResultBuilder must run before build. The first component
 * and the non-empty component index are transient, so externalization drops them and reset clears
 * them. Externalization writes only a version marker and the superclass state.
 */
package wt.pds;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.ResultSet;
import java.util.Vector;

import wt.fc.EvolvableHelper;
import wt.pom.PersistenceException;
import wt.util.WTPropertyVetoException;

public class HomogeneousCompoundResultBuilder extends AbstractCompoundResultBuilder implements Externalizable
{
	private static final String RESOURCE = "wt.pds.pdsResource";
	private static final String CLASSNAME = HomogeneousCompoundResultBuilder.class.getName();

	/**
	 * Transient; it starts at 0, reset restores it to 0, and only the accessor pair here reads or
	 * writes it.
	 */
	private transient int nonEmptyComponentIndex = 0;

	private transient ResultBuilder firstComponentResultBuilder = null;

	static final long serialVersionUID = 1L;
	public static final long EXTERNALIZATION_VERSION_UID = -4524600326748560108L;
	protected static final long OLD_FORMAT_VERSION_UID = -6766449137813908912L;

	public void writeExternal(ObjectOutput oo) throws IOException
	{
		oo.writeLong(-4524600326748560108L);
		super.writeExternal(oo);
	}

	public void readExternal(ObjectInput oi) throws IOException, ClassNotFoundException
	{
		readVersion(this, oi, oi.readLong(), false, false);
	}

	protected boolean readVersion(HomogeneousCompoundResultBuilder o, ObjectInput oi, long version, boolean calledFromRead, boolean localExceptionIfAnyMismatch) throws IOException, ClassNotFoundException
	{
		boolean success = true;
		if (version == EXTERNALIZATION_VERSION_UID)
			return readVersion_4524600326748560108L(oi, version, localExceptionIfAnyMismatch);
		success = readOldVersion(oi, version, calledFromRead, localExceptionIfAnyMismatch);
		if ((oi instanceof PDSObjectInput)) {
			EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		}
		return success;
	}

	private boolean readOldVersion(ObjectInput oi, long version, boolean calledFromRead, boolean localExceptionIfAnyMismatch) throws IOException, ClassNotFoundException
	{
		boolean success = true;

		if (version == OLD_FORMAT_VERSION_UID)
		{
			// the old format carries no fields of its own
		}
		else
		{
			if (localExceptionIfAnyMismatch) {
				throw new InvalidClassException("wt.pds.HomogeneousCompoundResultBuilder", new StringBuilder().append("Local class not compatible: stream classdesc externalizationVersionUID=").append(version).append(" local class externalizationVersionUID=").append(-4524600326748560108L).toString());
			}

			// The superclass reads its fields under this marker, then this class's own marker is
			// read with the mismatch flag set, so it must be the current or old format.
			success = super.readVersion(this, oi, version, false, false);
			if ((success) && (!calledFromRead) && 
				(version != -8582518937395500529L)) {
				readVersion(this, oi, oi.readLong(), false, true);
			}
		}

		return success;
	}

	public int getNonEmptyComponentIndex() {
		return this.nonEmptyComponentIndex;
	}

	public void setNonEmptyComponentIndex(int newNonEmptyComponentIndex) {
		this.nonEmptyComponentIndex = newNonEmptyComponentIndex;
	}

	public void reset()
	{
		super.reset();
		this.nonEmptyComponentIndex = 0;
		this.firstComponentResultBuilder = null;
	}

	public String buildSelect(Vector whereClauses, Vector fromClauses)
		throws PersistenceException
	{
		return getCurrentResultBuilder().buildSelect(whereClauses, fromClauses);
	}

	public Object[] build(ResultSet resultSet, StatementBuilder statement)
		throws PersistenceException
	{
		// Requires setFirstComponentResultBuilder to have run since the last reset, which sets
		// this builder to null.
		ResultBuilder firstResultBuilder = getFirstComponentResultBuilder();
		setCurrentResultBuilder(firstResultBuilder);
		return firstResultBuilder.build(resultSet, statement);
	}

	private boolean readVersion_4524600326748560108L(ObjectInput oi, long version, boolean calledFromRead) throws IOException, ClassNotFoundException {
		if (!calledFromRead) {
			super.readExternal(oi);
		}
		return true;
	}

	/**
	 * Returns a new, empty builder; neither inherited nor transient state is copied.
	 */
	public Object clone()
	{
		return new HomogeneousCompoundResultBuilder();
	}

	public ResultBuilder getFirstComponentResultBuilder()
	{
		return this.firstComponentResultBuilder;
	}

	public void setFirstComponentResultBuilder(ResultBuilder builder)
	{
		// The component shares this builder's object table; a veto from setObjectTable is only
		// printed, and the component stays stored even though the table was not applied.
		this.firstComponentResultBuilder = builder;
		try
		{
			if (this.firstComponentResultBuilder != null)
				this.firstComponentResultBuilder.setObjectTable(getObjectTable());
		}
		catch (WTPropertyVetoException e)
		{
			e.printStackTrace();
		}
	}
}
