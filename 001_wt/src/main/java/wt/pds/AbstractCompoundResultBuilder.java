/*
 * Acts as a ResultBuilder for compound queries by handing most work to a current inner
 * ResultBuilder that can be switched with setCurrentResultBuilder. The object table is shared:
 * setting it here passes it on to the inner builder, and choosing a new inner builder passes this
 * builder's table to it. Queries about items, counts and classes go to the inner builder and
 * return fixed defaults when there is none. Only the CompositeQuerySpec is serialized; every other
 * field is per-execution state. Subclasses write the select text and build the rows, and can use
 * prePendIndexConstant to put an integer marker column in front of a select list.
 */
package wt.pds;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.ResultSet;
import java.util.List;
import java.util.Vector;

import wt.fc.EvolvableHelper;
import wt.fc.ObjectTable;
import wt.introspection.PropertyDisplayName;
import wt.pom.PersistenceException;
import wt.query.CompositeQuerySpec;
import wt.query.ConstantExpression;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/** This is an implementation of ResultBuilder interface.
 */
public abstract class AbstractCompoundResultBuilder implements ResultBuilder, Externalizable 
{
	private static final String RESOURCE = "wt.pds.pdsResource";
    private static final String CLASSNAME = AbstractCompoundResultBuilder.class.getName();
    /**
     * The transient fields are per-run state that is lost on serialization; theCompositeQuerySpec
     * is the only field written to the stream.
     */
    private transient ResultBuilder currentResultBuilder;
    private transient ObjectTable objectTable;
    private transient AttributeMapInfo attributeMapInfo;
    private transient AccessControllerProcessor accessControllerProcessor;
    private CompositeQuerySpec theCompositeQuerySpec;
    private transient int prefixIndex;

    /**
     * @serial
     */
    static final long serialVersionUID = 1;

    public static final long EXTERNALIZATION_VERSION_UID = -8582518937395500529L;

    protected static final long OLD_FORMAT_VERSION_UID = 3796014340597450208L;

    /** writeExternal method is implemented to perform specific serialization.
     * @param output the stream to write the object to
     */
    public void writeExternal(ObjectOutput output) throws IOException
	{
		// Stream layout is the version long followed by the spec object, and the current and old
		// readers both expect exactly this order.
		output.writeLong (EXTERNALIZATION_VERSION_UID);
		output.writeObject(theCompositeQuerySpec);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
    {
		readVersion(this, input, input.readLong(), false, false);
    }

    /** This is the read version method for this class.
 	* @param _this the object to populate.
 	* @param input the stream to read the object from
 	* @param version the externalized version to read
 	* @param subClassDidRead boolean indicating if the subclass
		has already read the object.
     */
	protected boolean readVersion(AbstractCompoundResultBuilder _this,
								  ObjectInput input,
								  long version,
								  boolean passThrough,
								  boolean subClassDidRead)
	throws IOException, ClassNotFoundException 
    {
		boolean result;

		// Three versions are accepted: the current one and OLD_FORMAT_VERSION_UID both read the
		// spec, 957977401221134810L reads nothing, and any other throws InvalidClassException.
		if (version==EXTERNALIZATION_VERSION_UID)
		{
			return readVersion_8582518937395500529L(input, version, subClassDidRead);
		}
		else if (version==957977401221134810L)
		{
			result = readVersion957977401221134810L(input, version, subClassDidRead);
		}
		else
		{

			result = readOldVersion(input, version, passThrough, subClassDidRead);	
		}

		// Reached only for non-current versions, because the current one returns early; a blob
		// read through PDSObjectInput is then marked for rewrite in the current format.
		if (input instanceof PDSObjectInput)
		{
			EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		}

		return result;
    }

    private boolean readOldVersion(ObjectInput input, long version, boolean passThrough, boolean subClassDidRead) 
    	throws IOException, ClassNotFoundException 
    {
	    boolean result;
	 
		if (version == OLD_FORMAT_VERSION_UID)
		{
			Object theTemp;theTemp =input.readObject();
			theCompositeQuerySpec = (CompositeQuerySpec) theTemp;
			result = true;
		}

		else
		{
			throw new InvalidClassException( CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		}
	
		return result;
    }

    /**getCurrentResultBuilder method returns the ResultBuilder that is being used for 
     * building items
    * @return ResultBuilder
     */
    public ResultBuilder getCurrentResultBuilder() 
    {
		return currentResultBuilder;
    }
    
	/**
	 * setCurrentResultBuilder method sets the ResultBuilder that should be used for 
	 * building items.
	 */
	public void setCurrentResultBuilder(ResultBuilder currentResultBuilder) 
    {

		// The new inner builder is handed this builder's object table so both cache into the same
		// table; a veto from it is printed and the assignment still stands.
		this.currentResultBuilder = currentResultBuilder;
		if(this.currentResultBuilder != null)
		{
			try
			{
				this.currentResultBuilder.setObjectTable(objectTable);
			}
			catch(WTPropertyVetoException wtpve)
			{
				wtpve.printStackTrace();
			}
		}
    }
    
    /**getCurrentIndex method returns the index to array item that is being built.
    * @return int
     */
    public int getCurrentIndex() 
    {
		// Always 0, and setCurrentIndex ignores its argument, so no index is tracked in this
		// class.
		return 0;
    }
    
	public void setCurrentIndex(int currentIndex) 
    {
    }
    
	/** getObjectTable method returns the ObjectTable in which objects are cached.
    * @return ObjectTable
     */
	public ObjectTable getObjectTable()  
    {
		return objectTable;
    }
    
    /**
	* setObjectTable method sets the ObjectTable in which all objects are cached.
	* @param objectTable
	 */
	public void setObjectTable(ObjectTable objectTable) throws WTPropertyVetoException
	{
		this.objectTable = objectTable;
		ResultBuilder resultBuilder = getCurrentResultBuilder();
		// Skipping the inner builder when it is this object avoids calling back into this method,
		// and skipping it when it already holds the same table avoids a redundant set.
		if(resultBuilder != null && resultBuilder!=this && resultBuilder.getObjectTable()!=objectTable)
		{
			resultBuilder.setObjectTable(objectTable);
		}
	}
    
 	/**
	 * getAttributeMapInfo method returns the attribute mapping information
	 * used to read attributes from the ResultSet.
    * @return AttributeMapInfo
	 */
	public AttributeMapInfo getAttributeMapInfo() 
    {
		return attributeMapInfo;
    }
    
    /**
	 * setAttributeMapInfo method sets the attribute mapping information
	 * used to read attributes from the ResultSet.
	* @param attributeMapInfo
	 */
	public void setAttributeMapInfo(AttributeMapInfo attributeMapInfo) throws WTPropertyVetoException
    {
		this.attributeMapInfo = attributeMapInfo;
    }
    
    /**getAccessControllerProcessor method returns the AccessControllerProcessor.
    * @return AccessControllerProcessor
     */
    public AccessControllerProcessor getAccessControllerProcessor() 
    {
		return accessControllerProcessor;
    }
    
    /**
     * setAccessControllerProcessor method sets the AccessControllerProcessor.
    * @param accessControllerProcessor
     */
	public void setAccessControllerProcessor(
		AccessControllerProcessor accessControllerProcessor)
		throws WTPropertyVetoException {
		this.accessControllerProcessor = accessControllerProcessor;
	}

	public abstract String buildSelect(Vector fromBeans, Vector selectIndexes) throws PersistenceException;
	public abstract Object[] build(ResultSet rSet, StatementBuilder orderBys) throws PersistenceException;
	

	public abstract Object clone();

	public void addItemBuilder(ItemBuilder itemBuilder) {
    }

	public void createItemResultSets(ResultSet rSet, StatementBuilder statementBuilder)
		throws PersistenceException {
		if (currentResultBuilder != null) {
			// With no inner builder this does nothing, so no item result sets are created.
			currentResultBuilder.createItemResultSets(rSet, statementBuilder);
		}
	}

	public Class getItemPrimaryClass(Vector fromBeans, int index) {
		return (currentResultBuilder == null) ? null : currentResultBuilder.getItemPrimaryClass(fromBeans, index);
	}

	/**
	 * Clears all per-run state and sets the prefix to -1; the object table and the composite spec
	 * are kept.
	 */
	public void reset() {
		accessControllerProcessor = null;
		attributeMapInfo = null;
		currentResultBuilder = null;
		prefixIndex = -1;
	}

	public void setItemStartOffset(int offset) {
	}

	/**
	 * Always returns true, and the index has no effect because setCurrentIndex is empty.
	 */
	public boolean setCurrentResultBuilder(ResultBuilder r, int i) {
		setCurrentResultBuilder(r);

		setCurrentIndex(i);

		return true;

	}

	public void setNonEmptyComponentIndex(int index) {
	}

	/**
	 * With no inner builder the defaults are true here, null for builder lists, 0 for counts and
	 * false for isAllPersistable.
	 */
	public boolean isDescendantQueryTypeCompatible() {
		return (currentResultBuilder == null)
			? true
			: currentResultBuilder.isDescendantQueryTypeCompatible();

	}

	public Vector getItemBuilders() {
		return (currentResultBuilder == null)
			? null
			: currentResultBuilder.getItemBuilders();
	}

	public CompositeQuerySpec getCompositeQuerySpec() {
		return theCompositeQuerySpec;
	}

	
	public void setCompositeQuerySpec(CompositeQuerySpec theCompositeQuerySpec)
		throws WTPropertyVetoException {
		// Validation runs before the assignment, so a rejected null leaves the earlier spec in
		// place.
		theCompositeQuerySpecValidate(theCompositeQuerySpec);
		this.theCompositeQuerySpec = theCompositeQuerySpec;
	}

	private void theCompositeQuerySpecValidate(
		CompositeQuerySpec theCompositeQuerySpec)
		throws WTPropertyVetoException {
		if (theCompositeQuerySpec == null) {
			// The veto carries the property display name as its message parameter and a change
			// event holding the current and the rejected value.
			final Object[] param = { new PropertyDisplayName(CLASSNAME, "theCompositeQuerySpec")};
			throw new WTPropertyVetoException(
				"wt.introspection.introspectionResource",
				"22",
				param,
				new PropertyChangeEvent(
					this,
					"theCompositeQuerySpec",
					this.theCompositeQuerySpec,
					theCompositeQuerySpec));
		}
	}

    private boolean readVersion_8582518937395500529L(ObjectInput input, long version, boolean passThrough) throws IOException, ClassNotFoundException  {

			// Current-format reader: the spec is the only payload after the version long.
			Object theTemp415;
			theTemp415 = input.readObject();
			theCompositeQuerySpec = (CompositeQuerySpec) theTemp415;
        return true;
    }
    private boolean readVersion957977401221134810L(ObjectInput input, long version, boolean passThrough) throws IOException, ClassNotFoundException {

    return true;
    }

	public String buildEmptyAggregateSelect() throws WTException {
		// Unlike the other delegating methods, this has no null fallback and needs an inner
		// builder to be set.
		return(getCurrentResultBuilder().buildEmptyAggregateSelect());
	}

	public List<ItemBuilder> getAllItemBuilders() {
		return (currentResultBuilder == null) ? null : currentResultBuilder.getAllItemBuilders();
	}

	public List<ItemBuilder> getAccessControlItemBuilders() {
		return (currentResultBuilder == null) ? null : currentResultBuilder.getAccessControlItemBuilders();
	}

	public int getItemCount() {
		return (currentResultBuilder == null) ? 0 : currentResultBuilder.getItemCount();
	}

	public int getNonAccessControlItemCount() {
		return (currentResultBuilder == null) ? 0 : currentResultBuilder.getNonAccessControlItemCount();
	}

	public int getAccessControlItemBuilderCount() {
		return (currentResultBuilder == null) ? 0 : currentResultBuilder.getAccessControlItemBuilderCount();
	}

	public boolean isAllPersistable() {
		return (currentResultBuilder == null) ? false : currentResultBuilder.isAllPersistable();
	}

	/**
	 * Null input gives null. Otherwise the result is the SQL text of the integer constant, then "
	 * indexAlias ,", then the select list; for example, 2 with "A0.x" gives that constant's text
	 * followed by " indexAlias ,A0.x".
	 */
	protected static String prePendIndexConstant(String selectString, int indexConstant) throws WTException
	{
		StringBuffer selectBuffer = null;

		if(selectString != null)
		{
			selectBuffer = new StringBuffer(2048);
			selectBuffer.append((new ConstantExpression(new Integer(indexConstant))).getExpression(false, null, null, false)).append(" indexAlias ").append(',').append(selectString);
		}

		return (selectBuffer == null) ? null : selectBuffer.toString();
	}

	public void setCompoundPrefix(int prefixIndex)
	{
		// Only stored and returned here; reset sets it back to -1.
		this.prefixIndex = prefixIndex;
	}

	public int getCompoundPrefix()
	{
		return prefixIndex;
	}
}
