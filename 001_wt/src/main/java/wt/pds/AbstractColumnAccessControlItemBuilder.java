/*
 * Builds the access-control column list of a SQL select and later reads one access-control object
 * per row from the matching result-set columns. A call cycle runs buildSelect to append the
 * columns, then createPersistentRetrieve to bind the ResultSet, then build to read the object, and
 * reset to drop the binding. Subclasses supply the access-control class, the primary class, the
 * alias, the from index, how each column is written and the map that caches finished column text.
 * Only a version number is serialized, and reading accepts the current or one older version, with
 * no further data in either.
 */
package wt.pds;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.fc.EvolvableHelper;
import wt.fc.ObjectTable;
import wt.introspection.ClassInfo;
import wt.log4j.LogR;
import wt.pom.PersistenceException;
import wt.query.ColumnExpression;
import wt.query.FromClause;
import wt.util.WTException;

public abstract class AbstractColumnAccessControlItemBuilder implements ItemBuilder, Externalizable 
{
	private static final String RESOURCE = "wt.pds.pdsResource";
	private static final String CLASSNAME = AbstractColumnAccessControlItemBuilder.class.getName();
    static final long serialVersionUID = 1;

    public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;

    /**
     * Besides EXTERNALIZATION_VERSION_UID, this is the only other stream version readOldVersion
     * accepts; writeExternal always writes the current one.
     */
    protected static final long OLD_FORMAT_VERSION_UID = 8233345500774949465L;

    private static final Logger MAPPING_LOGGER = LogR.getLogger("wt.pom.mapping");


    public ItemBuilder clone()
    {
		return this;
    }

    public void writeExternal(ObjectOutput output) throws IOException
	{
		output.writeLong(EXTERNALIZATION_VERSION_UID);
    }

    public void readExternal(ObjectInput input) 
		throws IOException, ClassNotFoundException
    {
	    // The version long is all that writeExternal puts on the stream, so nothing more is read
	    // here or in the version readers.
	    long version = input.readLong ();
    	readVersion((AbstractColumnAccessControlItemBuilder) this, input, version, false, false);
    }

	protected boolean readVersion(AbstractColumnAccessControlItemBuilder _this,
								  ObjectInput input,
								  long version,
								  boolean passThrough,
								  boolean subClassDidRead)
		throws IOException, ClassNotFoundException 
    {
		boolean result;
		// The current version returns at once; only the accepted older version leads to
		// requestRewriteOfEvolvedBlobbedObject, and only when the input is a PDSObjectInput.
		if (version==EXTERNALIZATION_VERSION_UID)
		{
			return readVersion957977401221134810L(input, version, subClassDidRead);
		}
		else
		{
			result = readOldVersion(input, version, passThrough, subClassDidRead);
			if (input instanceof PDSObjectInput)
			{
				EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
			}
		}

		return result;
    }

    private boolean readOldVersion(ObjectInput input, long version, boolean passThrough, boolean subClassDidRead) 
    	throws IOException, ClassNotFoundException 
    {
	    boolean result;
	 
		// Any version other than OLD_FORMAT_VERSION_UID fails with InvalidClassException, so
		// unknown streams never partly populate the object.
		if (version == OLD_FORMAT_VERSION_UID)
		{
			result = true;
		}

		else
		{
			throw new InvalidClassException( CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		}
	
		return result;
    }
    
	/**
	 * Returns the number of access-control columns appended, which is 0 when the builder array is
	 * null or empty; in that case selectBuffer is left untouched.
	 */
	public int buildSelect(
		Vector fromBeans,
		Vector selectIndexes,
		AttributeMapInfo attributeMapInfo,
		StringBuffer selectBuffer)
		throws PersistenceException {
		Vector classInfos = null;

		try {
			classInfos = FromClause.getClassInfos(fromBeans);
		} catch (WTException e) {
			throw new PersistenceException(e);
		}

		ClassInfo primaryClassInfo = getClassInfo(classInfos);

		ColumnBuilder[] columnBuilders = attributeMapInfo.getAccessControlColumnBuilders(primaryClassInfo);

		int columnLength = (columnBuilders == null) ? 0 : columnBuilders.length;

		if (columnLength > 0) {
			String alias = getAlias(selectIndexes);

			String sqlString = null;

			String primaryClassName = primaryClassInfo.getClassname();

			Map sMap = getSQLMap();
			// The lock on the map makes the lookup-then-put of the per-class map and of the column
			// text one step for every thread sharing that map.
			synchronized (sMap) {
				Map accessControlMap = (Map) sMap.get(primaryClassName);

				if (accessControlMap == null) {
					accessControlMap = new HashMap();

					sMap.put(primaryClassName, accessControlMap);
				}

				// The cache is keyed first by primary class name and then by alias, so the same
				// class under alias A0 and A1 gets two entries, each built once and reused after
				// that.
				sqlString = (String) accessControlMap.get(alias);

				if (sqlString == null) {
					StringBuffer sqlBuffer = new StringBuffer(2048);

					// The counter is advanced in the comma test, so commas go only between
					// columns: with three builders the text is col1,col2,col3 with no trailing
					// comma.
					for (int i = 0; i < columnBuilders.length;) {
						try {
							appendColumn(columnBuilders[i], sqlBuffer, alias);
						} catch (PersistenceException pe) {
							throw pe;
						} catch (WTException wte) {
							throw new PersistenceException(wte);
						}

						if (++i != columnBuilders.length) {
							sqlBuffer.append(',');
						}
					}

					sqlString = sqlBuffer.toString();

					accessControlMap.put(alias, sqlString);
				}
			}

			selectBuffer.append(sqlString);
		}

		return columnLength;
	}

    protected abstract Class getAccessControlClass();

    /**
     * Needs persistentRetrieve, which only createPersistentRetrieve sets and reset clears, so it
     * must run after binding and before the next reset.
     */
    public Object build() 
	throws PersistenceException
	{
		Object result = null;

		Class acClass = getAccessControlClass();
	
		try
		{
			if(MAPPING_LOGGER.isInfoEnabled())
			{
				MAPPING_LOGGER.info("Building Access Control class: " + acClass);
			}

			result = persistentRetrieve.readObject(acClass.getName(),null, acClass, true);
		}
		catch(SQLException sqle)
		{
			throw new PersistenceException(sqle);
		}

		return result;
    }

	public int createPersistentRetrieve(
		ResultSet rSet,
		ObjectTable objectTable,
		int indexStart,
		AttributeMapInfo attributeMapInfo)
		throws PersistenceException {
		int nattributes = 0;

		if (MAPPING_LOGGER.isInfoEnabled()) {
			MAPPING_LOGGER.info(
				"Building persistent retrieve for Access Control class: "
					+ getAccessControlClass());
		}

		// The index map ties the access-control attributes to result-set columns counted from
		// indexStart; its size is returned as the number of columns this item uses.
		Map indexMap = attributeMapInfo.getAttributeIndexMap(getAccessControlClass());
		persistentRetrieve = new WTResultSet(rSet, indexMap, null, indexStart);
		nattributes = indexMap.size();

		return nattributes;
	}

	public int buildEmptyAggregateColumn(AttributeMapInfo attributeMapInfo,
			StringBuffer selectBuffer) throws PersistenceException {
		return 0;
	}

	public void setTimeStampAttributeTimestampDisabled() throws WTException {
	}

	public void reset()
	{
		persistentRetrieve = null;
	}

	public Class getPrimaryClass(Vector levels)
	{
		return null;
	}

	/**
	 * Transient per-query binding to the current ResultSet, never serialized.
	 */
	private transient PersistentRetrieveIfc persistentRetrieve;

	protected abstract void appendColumn(ColumnBuilder columnBuilder,
			StringBuffer sqlBuffer, String alias)
			throws PersistenceException, WTException;

	protected abstract ClassInfo getClassInfo(Vector classInfos)
			throws PersistenceException;

	protected abstract String getAlias(Vector selectIndexes);

	protected abstract Map getSQLMap();

	/**
	 * Gives 1 only after setReturnItem(true); the flag is transient, so a deserialized builder
	 * starts at 0.
	 */
	public int getItemCount() {
		return returnItem ? 1 : 0;
	}
	private transient boolean returnItem = false;

    public boolean isDescendantQueryTypeCompatible()
    {
    	return true;
    }
    public int[] getAccessControlledFromIndicies() 
    {
		// A from index of -1 from the subclass means no access-controlled table, and null is
		// returned instead of an array.
		if (getFromIndex() != -1) {
			return new int[] {getFromIndex()};
		}
		return null;
	}

	protected abstract int getFromIndex();
    public int[] getFromIndicies() 
    {
    	return getAccessControlledFromIndicies();
    }
	public ColumnExpression[] getColumns() throws WTException {
		return null;
	}

    /**
     * The current format has no data after the version number, so reading succeeds without
     * touching the stream.
     */
    private boolean readVersion957977401221134810L(ObjectInput input, long version, boolean passThrough) throws IOException, ClassNotFoundException {

    return true;
    }
    public void setReturnItem(boolean returnItem) {
		this.returnItem = returnItem;
    }
}
