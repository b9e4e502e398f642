/*
 * Builds a SQL select list from an ordered group of item builders, then turns each result-set row
 * into an array of result objects. Access-control item builders, when present, always take their
 * turn ahead of the base builders. buildSelect first asks the access controller for its builders,
 * then joins each builder's columns with commas. createItemResultSets hands every builder the same
 * ResultSet at a running column offset, and build sizes the result array and passes it to the
 * access-controller processor. Per-query state lives in transient fields that reset clears; only
 * the base builders and the composite query spec are externalized.
 */
package wt.pds;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.fc.EvolvableHelper;
import wt.fc.ObjectTable;
import wt.fc.Persistable;
import wt.log4j.LogR;
import wt.pom.PersistenceException;
import wt.query.CompositeQuerySpec;
import wt.query.ConstantExpression;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;

//This is the result builder that calls its group of item-builders
//sequentially (one after another).
public class SequentialResultBuilder implements ResultBuilder, java.io.Externalizable {

    private static final String CLASSNAME = SequentialResultBuilder.class.getName();

    //beginning of transient members
    private transient ObjectTable objectTable;
    /**
     * Column index given to the first builder; createItemResultSets advances a running offset from
     * here.
     */
    private transient int itemStartOffset = 0;
    private transient AttributeMapInfo attributeMapInfo;
    //end of transient members

    //base item-builders.  Does not include ACLs
    private Vector itemBuilders = new Vector();
    
    //Decides what to do with the results received by the datastore before returning it to pom
    //Defaults to standard
    private transient AccessControllerProcessor accessControllerProcessor;

    private CompositeQuerySpec theCompositeQuerySpec;

    static final long serialVersionUID = 1;
    /**
     * Written first by writeExternal; readVersion compares the stored value against these markers
     * to choose how much of the stream to read.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 7225903091199333733L;
    protected static final long OLD_FORMAT_VERSION_UID = -4927456897679857471L;

    private static final Logger PDS_LOGGER = LogR.getLogger("wt.pds.general");

    /**
     * Last ResultSet prepared by createItemResultSets; it is compared by identity so a second call
     * with the same ResultSet does no work.
     */
    private transient ResultSet resultSet;
    /**
     * Sum of getItemCount over all builders, computed in createItemResultSets; it sets the length
     * of the array that build returns.
     */
    private transient int itemCount;
    private transient boolean isAllPersistable;
    /**
     * Filled by buildSelect from the access controller and cleared by reset; while it is null,
     * _getAllItemBuilders yields only the base builders.
     */
    private transient Vector accessControlItemBuilders;
    private transient boolean autoCreateObjectTable = true;
    /**
     * -1 means no prefix; any other value is added as a leading constant column by
     * prePendIndexConstant in both select builders.
     */
    private transient int prefixIndex = -1;

    public void writeExternal(java.io.ObjectOutput output)
            throws java.io.IOException {
        // The marker must come before the data because readExternal reads it first. The
        // current-version reader reads builders and then spec, in the same order they are written
        // here.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        output.writeObject(itemBuilders);
        output.writeObject(theCompositeQuerySpec);
    }

    public void readExternal(java.io.ObjectInput input)
            throws java.io.IOException, java.lang.ClassNotFoundException {
        long serialVersionUID = input.readLong();
        readVersion(this, input, serialVersionUID,
                false, false);
    }

    protected boolean readVersion(SequentialResultBuilder this$innerObject,
            java.io.ObjectInput input,
            long serialVersionUID,
            boolean calledFromReadExternal,
            boolean checkVersion)
            throws java.io.IOException, java.lang.ClassNotFoundException {

        boolean success = true;

        // The current marker reads builders and spec and returns at once, so no rewrite is
        // requested. The other known marker reads only builders and leaves the spec untouched, and
        // any other value goes to readOldVersion.
        if (serialVersionUID == EXTERNALIZATION_VERSION_UID) {
            return readVersion7225903091199333733L(this$innerObject,
                    input, serialVersionUID,
                    checkVersion);
        } else if (serialVersionUID == -5853002200966648905L) {
            success = readVersion_5853002200966648905L(this$innerObject,
                    input, serialVersionUID,
                    checkVersion);
        } else { // handle older forms
            success = readOldVersion(this$innerObject, input, serialVersionUID,
                    calledFromReadExternal, checkVersion);
        }

        // Reached only for non-current formats; when the stream is a PDSObjectInput, a rewrite of
        // the stored blob in the current format is requested.
        if (input instanceof PDSObjectInput) {
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }
        return success;
    }

    private boolean readOldVersion(SequentialResultBuilder this$innerObject,
            java.io.ObjectInput input,
            long serialVersionUID,
            boolean calledFromReadExternal,
            boolean checkVersion)
            throws java.io.IOException, java.lang.ClassNotFoundException {

        boolean success = true;

        // Only OLD_FORMAT_VERSION_UID is accepted here, and it is read in the same order as the
        // current format; every other marker fails with InvalidClassException.
        if (serialVersionUID == OLD_FORMAT_VERSION_UID) {
            this$innerObject.itemBuilders = (Vector) input.readObject();
            this$innerObject.theCompositeQuerySpec = (CompositeQuerySpec) input.readObject();
        } else {
            throw new java.io.InvalidClassException(CLASSNAME,
                    "Local class not compatible: stream classdesc"
                    + " externalizationVersionUID=" + serialVersionUID
                    + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }

        return success;
    }

    
    public boolean isAutoCreateObjectTable(){
        return autoCreateObjectTable;
    }

    public void setAutoCreateObjectTable(boolean autoCreateObjectTable) throws WTPropertyVetoException{
        this.autoCreateObjectTable = autoCreateObjectTable;
    }

    
    
    //<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<
    //
    //     Overriding Getters and Setters
    //
    //>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
    public ObjectTable getObjectTable() {
        return objectTable;
    }

    public void setObjectTable(ObjectTable objectTable) throws WTPropertyVetoException {
        this.objectTable = objectTable;
    }

    public AttributeMapInfo getAttributeMapInfo() {
        return attributeMapInfo;
    }

    public void setAttributeMapInfo(AttributeMapInfo attributeMapInfo) throws WTPropertyVetoException {
        this.attributeMapInfo = attributeMapInfo;
    }

    public Vector getItemBuilders() {
        return itemBuilders;
    }
    
    public AccessControllerProcessor getAccessControllerProcessor(){
    	// Never returns null, so callers may chain getAccessController() directly.
    	return accessControllerProcessor == null ? StandardACProcessor.STANDARD_NOOP_AC_PROCESSOR : accessControllerProcessor;
    }
    
    public void setAccessControllerProcessor(AccessControllerProcessor accessControllerProcessor) throws WTPropertyVetoException{
    	this.accessControllerProcessor = accessControllerProcessor;
    }
    
    //>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
    //
    //               Item Builder Methods
    //
    //<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<
    public String buildEmptyAggregateSelect() throws wt.util.WTException {

        StringBuffer theAggregateSelectBuffer = new StringBuffer(2048);
        int pdsItemCount = 0;

        // Uses every builder, including any access-control builders from an earlier buildSelect,
        // in the same order as buildSelect.
        for (Enumeration e = _getAllItemBuilders(); e.hasMoreElements();) {
        	 
            ItemBuilder theItemBuilder = (ItemBuilder) e.nextElement();
            int startingLength = theAggregateSelectBuffer.length();
            // A comma goes in only after some column exists. If this builder then adds nothing,
            // the buffer is cut back to drop that comma: with "a,b" already built and a builder
            // adding zero columns, "a,b," becomes "a,b" again.
            if (pdsItemCount > 0) {
                theAggregateSelectBuffer.append(',');
            }

            int thisItemCount = theItemBuilder.buildEmptyAggregateColumn(attributeMapInfo,
                    theAggregateSelectBuffer);
            if (thisItemCount == 0 && pdsItemCount > 0) {
                theAggregateSelectBuffer.setLength(startingLength);
            }
            pdsItemCount += thisItemCount;

            if (PDS_LOGGER.isInfoEnabled()) {
                PDS_LOGGER.info("Building select: builder type=" + theItemBuilder.getClass().getName()
                        + " select=" + theAggregateSelectBuffer + " count=" + pdsItemCount + " " + this);
            }
        }
        String aggregateSelect = theAggregateSelectBuffer.toString();
        //add the index if necessary
        if(getCompoundPrefix() != -1 ){
            try {
                aggregateSelect = prePendIndexConstant(aggregateSelect,getCompoundPrefix());
            }catch (wt.util.WTException e){
                throw new wt.pom.PersistenceException(e);
            }

        }
        return aggregateSelect;
    }

    /**
     * Return true if all the item builders return true on call
     */
    public boolean isDescendantQueryTypeCompatible() {

        // Checks every builder without stopping early; the result is false if any builder answers
        // false and true when there are no builders at all.
        boolean returnValue = true;
        for (Enumeration e = _getAllItemBuilders(); e.hasMoreElements();) {
            ItemBuilder currentItemBuilder = (ItemBuilder) e.nextElement();
            if (!currentItemBuilder.isDescendantQueryTypeCompatible()) {
                returnValue = false;
            }
        }
        return returnValue;
    }

    /**
     * Build a select statement for the fromClause for given QuerySpec
     */
    public String buildSelect(Vector queries, Vector preparedQueryStatements)
    throws wt.pom.PersistenceException {

        StringBuffer theSelectBuffer = new StringBuffer(2048);
        int pdsItemCount = 0;
        // This must run before the loop, because _getAllItemBuilders reads this field to decide
        // whether access-control builders are included; each call replaces the previous set.
        accessControlItemBuilders = getAccessControllerProcessor().getAccessController().getItemBuilders(queries, this, 0);
        if (PDS_LOGGER.isDebugEnabled())
        	PDS_LOGGER.debug("buildSelect(): id=" + getId()
                    + " accessControlItemBuilders=" + accessControlItemBuilders);
        for (Enumeration e = _getAllItemBuilders(); e.hasMoreElements();) {
            ItemBuilder currentItemBuilder = (ItemBuilder) e.nextElement();
            int startingLength = theSelectBuffer.length();
            if (pdsItemCount > 0) {
                theSelectBuffer.append(',');
            }

            int thisItemCount = currentItemBuilder.buildSelect(queries,
                    preparedQueryStatements,
                    attributeMapInfo,
                    theSelectBuffer);
            // Same comma rollback as buildEmptyAggregateSelect, so builders that add no columns
            // leave no stray separator.
            if (thisItemCount == 0 && pdsItemCount > 0) {
                theSelectBuffer.setLength(startingLength);
            }
            pdsItemCount += thisItemCount;

            if (PDS_LOGGER.isTraceEnabled())
            	PDS_LOGGER.trace("buildSelect(): id=" + getId()
                        + " builderType=" + currentItemBuilder.getClass().getName()
                        + " select=" + theSelectBuffer + " count=" + pdsItemCount);
        }
        
        String select = theSelectBuffer.toString();
        //add the index if necessary
        if(getCompoundPrefix() != -1 ){
            try {
                select = prePendIndexConstant(select,getCompoundPrefix());
            }catch (wt.util.WTException e){
                throw new wt.pom.PersistenceException(e);
            }

        }
        return select;
    }

    /**
     * Build objects from a given ResultSet.
     * The result of each item is a sequential column in the ResultSet.
     * @param resultSet
     */
    public Object[] build(ResultSet resultSet, StatementBuilder st) throws PersistenceException {

        //create the item result sets if necessary
        createItemResultSets(resultSet, st);

        //We create an array of the size we expect to build.
        Object[] theResultObjects;
        //if all of the items are Persistable, build a Persistable[] to pass to 
        //the access controller.
        theResultObjects = isAllPersistable ? new Persistable[itemCount] : new Object[itemCount];

        // The array is not filled here; it goes to the processor with both builder groups, and the
        // processor's return value is the result.
        theResultObjects = getAccessControllerProcessor().processResults(theResultObjects, accessControlItemBuilders, itemBuilders);

        return theResultObjects;
    }

    public void addItemBuilder(ItemBuilder baseBuilder) {
        itemBuilders.addElement(baseBuilder);
    }

    public Class getItemPrimaryClass(Vector queries, int itemIndex) {
        // itemIndex counts base builders only, not access-control builders, and an index past the
        // end throws ArrayIndexOutOfBoundsException.
        ItemBuilder pdsItem = (ItemBuilder) itemBuilders.elementAt(itemIndex);
        return pdsItem.getPrimaryClass(queries);
    }

    public void reset() {
        if(PDS_LOGGER.isInfoEnabled())
        	PDS_LOGGER.info("reset(): id=" + getId());
        // Clears per-query state but keeps objectTable, itemBuilders, the composite query spec and
        // autoCreateObjectTable.
        accessControllerProcessor = null;
        attributeMapInfo = null;
        resultSet = null;
        itemCount = 0;
        isAllPersistable = false;
        accessControlItemBuilders = null;
        itemStartOffset = 0;
        prefixIndex = -1;
        // accessControlItemBuilders is already null at this point, so this loop reaches the base
        // builders only.
        for (Enumeration e = _getAllItemBuilders(); e.hasMoreElements();) {
            ItemBuilder theItemBuilder = (ItemBuilder) e.nextElement();
            theItemBuilder.reset();
        }
    }

    public void setItemStartOffset(int itemStartOffset) {
        this.itemStartOffset = itemStartOffset;
    }

    public boolean setCurrentResultBuilder(ResultBuilder currentResultBuilder,
            int itemStartOffset) {
        // Ignores both arguments and always returns false.
        return false;
    }
    
    public void setNonEmptyComponentIndex(int componentIndex){
        return;
    }


    //<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<
    //
    //                   Composite Query Spec Methods
    //
    //>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
    
    public CompositeQuerySpec getCompositeQuerySpec() {
        return theCompositeQuerySpec;
    }

    public void setCompositeQuerySpec(CompositeQuerySpec aQuerySpec)
    throws WTPropertyVetoException {
        theCompositeQuerySpecValidate(aQuerySpec);
        theCompositeQuerySpec = aQuerySpec;
    }

    private void theCompositeQuerySpecValidate(CompositeQuerySpec aQuerySpec)
    throws WTPropertyVetoException {
        // A null spec is rejected with a veto whose PropertyChangeEvent carries the current value
        // and null; the field keeps its old value.
        if (aQuerySpec == null) {
            Object[] args = new Object[1];
            args[0] = new wt.introspection.PropertyDisplayName(CLASSNAME, "theCompositeQuerySpec");
            throw new WTPropertyVetoException(
                    "wt.introspection.introspectionResource",
                    "22",
                    args,
                    new java.beans.PropertyChangeEvent(this, "theCompositeQuerySpec",
                        this.theCompositeQuerySpec, aQuerySpec));
        }
    }

    //<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<
    //
    //                    Externalization version readers
    //
    //>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
    
    private boolean readVersion7225903091199333733L(SequentialResultBuilder this$innerObject,
            java.io.ObjectInput input,
            long serialVersionUID,
            boolean calledFromReadExternal)
            throws java.io.IOException, java.lang.ClassNotFoundException {

        // Reads in the same order that writeExternal writes.
        this$innerObject.itemBuilders = (Vector) input.readObject();
        this$innerObject.theCompositeQuerySpec = (CompositeQuerySpec) input.readObject();
        return true;
    }
    
    private boolean readVersion_5853002200966648905L(SequentialResultBuilder this$innerObject,
            java.io.ObjectInput input,
            long serialVersionUID,
            boolean calledFromReadExternal)
            throws java.io.IOException, java.lang.ClassNotFoundException {

        // This format holds only the builder list, so theCompositeQuerySpec is left as it was.
        this$innerObject.itemBuilders = (Vector) input.readObject();
        return true;
    }



    //<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<
    //
    //                         Methods
    //
    //>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>

	public void createItemResultSets(ResultSet resultSet, StatementBuilder st)
	throws PersistenceException {

		// Work is done only for a new ResultSet; calling again with the same instance keeps the
		// counts and offsets already built.
		if (this.resultSet != resultSet) {
			this.resultSet = resultSet;
			//create an objectTable if auto-creation is enabled
			//and one does not yet exist
			if(objectTable == null){
				// Once created, the table stays across later result sets. With auto-creation off,
				// builders receive null.
				objectTable = autoCreateObjectTable ? new ObjectTable() : null;
			}

			if (PDS_LOGGER.isDebugEnabled()) {
				PDS_LOGGER.debug("createItemResultSets(): objectTable=" + objectTable);
			}
			itemCount = 0;
			int thisItemCount;
			int effectiveOffset = itemStartOffset;
			// Starts true and can only turn false. A builder with zero items has no say, so if
			// every builder reports zero items the flag stays true.
			isAllPersistable = true;
			for (Enumeration e = _getAllItemBuilders(); e.hasMoreElements();) {
				ItemBuilder currentItemBuilder = (ItemBuilder) e.nextElement();
				thisItemCount = currentItemBuilder.getItemCount();
				itemCount += thisItemCount;
				//only builders that contribute items decide whether
				//all items are Persistable
				if (thisItemCount > 0) {
					isAllPersistable = isAllPersistable
                                        && (currentItemBuilder instanceof PersistableItemBuilder);
				}

				if (PDS_LOGGER.isInfoEnabled()) {
					PDS_LOGGER.info("createItemResultSets(): id=" + getId()
                                                    + " builderType=" + currentItemBuilder.getClass().getName()
                                                    + " offset=" + effectiveOffset);
				}
				// The offset advances by the count this call returns, not by getItemCount.
				// Starting at offset 1, a builder returning 3 sends the next builder to column 4.
				thisItemCount = currentItemBuilder.createPersistentRetrieve(
                        this.resultSet,
                        objectTable,
                        effectiveOffset,
                        attributeMapInfo);

				effectiveOffset += thisItemCount;
			}
		}
	}

    public List<ItemBuilder> getAllItemBuilders() {
        // Gives a new list on each call, access-control builders first, so changing it does not
        // change this builder's vectors.
        ArrayList<ItemBuilder> allItemBuilders = new ArrayList<ItemBuilder>();
        if (accessControlItemBuilders != null) {
            allItemBuilders.addAll(accessControlItemBuilders);
        }
        allItemBuilders.addAll(itemBuilders);
        return allItemBuilders;
    }

    public List<ItemBuilder> getAccessControlItemBuilders() {
        // Returns null rather than an empty list when no access-control builders are set.
        ArrayList<ItemBuilder> aclList = null;
        if (accessControlItemBuilders != null) {
            aclList = new ArrayList<ItemBuilder>();
            aclList.addAll(accessControlItemBuilders);
        }
        return aclList;
    }

    public int getItemCount() {
        return itemCount;
    }

    public int getNonAccessControlItemCount() {

        int nonACCount = 0;
        // Sums the current getItemCount of base builders only, ignoring access-control builders.
        for (int i = 0; i < itemBuilders.size(); i++) {
            ItemBuilder itemBuilder = (ItemBuilder) itemBuilders.get(i);
            nonACCount += itemBuilder.getItemCount();
        }
        return nonACCount;
    }
    
    public int getAccessControlItemBuilderCount(){
        return accessControlItemBuilders == null ? 0 : accessControlItemBuilders.size();
    }

    public boolean isAllPersistable() {
        return isAllPersistable;
    }
    
    private Enumeration _getAllItemBuilders() {

        return accessControlItemBuilders == null ? itemBuilders.elements()
        : new AllItemBuilders(itemBuilders,accessControlItemBuilders);

    }

    /**
     * Yields every access-control builder first, then the base builders, which matches the column
     * order used by the select and result-set methods.
     */
    class AllItemBuilders implements Enumeration{

        private Enumeration itemBuilderEnum;
        private Enumeration accessControlItemBuilderEnum;

        public AllItemBuilders(Vector itemBuilders,
                Vector accessControlItemBuilders){

            itemBuilderEnum = itemBuilders.elements();
            accessControlItemBuilderEnum = accessControlItemBuilders.elements();
        }

        public boolean hasMoreElements(){
            return (accessControlItemBuilderEnum.hasMoreElements() || itemBuilderEnum.hasMoreElements());
        }

        public Object nextElement(){
            return  accessControlItemBuilderEnum.hasMoreElements() ? accessControlItemBuilderEnum.nextElement() : itemBuilderEnum.nextElement();
        }

    }

    /**
     * Only itemBuilders is copied into the new instance. The spec and all transient state stay at
     * their defaults, so autoCreateObjectTable is true and the prefix is -1.
     */
    public Object clone() {
        SequentialResultBuilder thatResultBuilder = new SequentialResultBuilder();
        boolean wtPropClone = false;

        try {
            WTProperties pds = WTProperties.getLocalProperties();
            wtPropClone = pds.getProperty(
                    "wt.pds.item.builders.clone", false);
        } catch (java.io.IOException pe) {
            // If the property cannot be read, wtPropClone stays false and the shallow copy below
            // is used.
            PDS_LOGGER.error(" Unable to read item builder clone property. It set to false");
            pe.printStackTrace();
        }

        if (wtPropClone == false) {
            // This copies the vector only, so both result builders share the same item builder
            // instances and their per-query state.
            thatResultBuilder.itemBuilders = (Vector) this.itemBuilders.clone();
        } else {
            thatResultBuilder.itemBuilders = new Vector();
            Enumeration e = this.itemBuilders.elements();
            while (e.hasMoreElements()) {
                Object itemBuilderClone = e.nextElement();
                if (PDS_LOGGER.isDebugEnabled()) {
                    PDS_LOGGER.debug("Clone Item builder type "
                            + itemBuilderClone.getClass().getName());
                }
                // Only ItemBuilder elements are cloned; any other element is shared unchanged.
                if (itemBuilderClone instanceof ItemBuilder) {
                    thatResultBuilder.itemBuilders.addElement(((ItemBuilder) itemBuilderClone).clone());
                } else {
                    thatResultBuilder.itemBuilders.add(itemBuilderClone);
                }
            }
        }

        if (PDS_LOGGER.isInfoEnabled())
        	PDS_LOGGER.info("clone(): id=" + this.getId()
                    + " clone=" + thatResultBuilder.getId());
        return thatResultBuilder;
    }

    private String getId() {
        // Object's default identity string, used in log lines because toString is overridden.
        return super.toString();
    }

    public String toString() {
        StringBuffer itemArgs = new StringBuffer(2048);
        boolean editedPreviousArg = false;
        for (Enumeration e = _getAllItemBuilders();e.hasMoreElements();) {
            ItemBuilder itemBuilder = (ItemBuilder) e.nextElement();
            // Persistable item builders are left out, so a builder made only of them prints as an
            // empty string.
            if (!(itemBuilder instanceof PersistableItemBuilder)) {
                if (editedPreviousArg) {
                    itemArgs.append(',');
                }
                itemArgs.append(itemBuilder.toString());
                editedPreviousArg = true;
            }
        }
        return itemArgs.toString();
    }

    public void setCompoundPrefix(int prefixIndex) {
        this.prefixIndex = prefixIndex;
    }

    public int getCompoundPrefix() {
        return prefixIndex;
    }

    protected static String prePendIndexConstant(String prepedString, int index)
            throws wt.util.WTException{

            StringBuffer newBuffer = null;
            // A null select gives back null. Otherwise the result is the constant for index, the
            // text " indexAlias ,", then the original select.
            if (prepedString != null) {
                newBuffer = new StringBuffer(2048);

                ConstantExpression indexAlias = null;

                indexAlias = new ConstantExpression(new Integer(index));
                newBuffer.append(indexAlias.getExpression(false, null, null, false)).append(" indexAlias ").append(',').append(prepedString);
            }

            return (newBuffer == null) ? null : newBuffer.toString();
        }
}
