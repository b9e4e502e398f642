/*
 * Collects the pieces of a SQL SELECT: a from clause of table expressions, a select-flag list kept
 * parallel to it, a where clause, and optional group by, having and order by clauses, plus hints,
 * join order, lock, distinct and bind settings. Tables are appended first and given 0-based
 * positions, which conditions, selects and order-by entries then use as from indices. Each where
 * or having condition that yields a value appends it to the statement builder's single bind
 * parameter list and is told the index where it lands. Selected tables and columns become item
 * builders in the result builder, which maps result rows back to objects. initialize links the
 * statement builder to this spec, and clone and the template constructor do the same for a cloned
 * builder. Externalization writes a version id and then the fields in a fixed order, and reading
 * branches on that id.
 */
package wt.query;

import java.io.Externalizable;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import wt.fc.EnumeratedType;
import wt.fc.EvolvableHelper;
import wt.fc.Persistable;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.AttributeItemBuilder;
import wt.pds.BasicResultCursor;
import wt.pds.BasicStatementBuilder;
import wt.pds.ClassJoinCondition;
import wt.pds.CompoundResultBuilder;
import wt.pds.EnumeratedTypeItemBuilder;
import wt.pds.HomogeneousCompoundResultBuilder;
import wt.pds.ItemBuilder;
import wt.pds.ObjectReferenceItemBuilder;
import wt.pds.PDSObjectInput;
import wt.pds.PersistableItemBuilder;
import wt.pds.QuerySpecStatementBuilder;
import wt.pds.ResultBuilder;
import wt.pds.ResultCursor;
import wt.pds.SequentialResultBuilder;
import wt.pds.SourceJoinCondition;
import wt.pds.StatementBuilder;
import wt.pds.WhereCondition;
import wt.pds.subStringIndex.SubStringIndexHelper;
import wt.pom.DBProperties;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;

/**
 * <P><CODE>QuerySpec</CODE> is used to accumulate information about a query.
 */

public class QuerySpec
implements CloneableStatementSpec, CompoundComponentStatementSpec, Externalizable {
	
    private static final String RESOURCE = "wt.query.queryResource";
	private static final String CLASSNAME = QuerySpec.class.getName();
	
    /**
     * Set true by appendFrom, appendSelect(ItemBuilder) and appendSelectReference. The one- and
     * two-class constructors reset it to false after adding their classes, so a spec built only
     * from classes stays compatible with a single result.
     */
    private boolean querySet  = false;
    private boolean distinct  = false;
    /**
     * useBind is an instance field, and its static default is initialized when the class loads,
     * before any instance exists, so declaring the constant later does not matter.
     */
    private boolean useBind   = USE_BIND_DEFAULT;
    private static final boolean USE_BIND_DEFAULT = DBProperties.USE_BIND;
    public static final int LINK_FROM_INDEX = 1;
    /**
     * Transient and absent from writeExternal, so it is false after deserialization. clone still
     * copies it explicitly.
     */
    private transient boolean advancedQueryEnabled;
    /**
     * Holds isAggregate of the most recently appended SQLFunction column. Appending any other kind
     * of column leaves it unchanged.
     */
    private boolean aggregateSelect = false;
    
    /**
     * Created on first use. Holds class attributes whose from alias lacks this query's alias
     * prefix, and each one is marked correlated when it is added.
     */
    private List   correlatedClassAttributes = null;
    /**
     * Null until set. When setJoinOrderAt creates it, it is sized to the table count at that
     * moment. clone copies the reference, so a clone and its source share the same array.
     */
    private int[]     joinOrder = null;
    private Vector hintsVector      = null;
    private boolean lock          = false;
    /**
     * Holds one Boolean per from-clause entry at the same position. appendFrom adds false, and
     * setSelect changes the flag.
     */
    private Vector selectList = new Vector();
    private WhereClause    whereClause = new WhereClause();
    private QuerySpecStatementBuilder statementBuilder;
    /**
     * Its item builders describe each column group of a result row: a whole selected class, an
     * attribute, or a reference.
     */
    private SequentialResultBuilder resultBuilder = new SequentialResultBuilder();
    /**
     * setQueryLimit casts this to BasicResultCursor in order to store the limit.
     */
    private ResultCursor             resultCursor = new BasicResultCursor();
    private FromClause fromClause = new FromClause();
    /**
     * The order by, group by and having clauses stay null until their first append, so readers of
     * these fields check for null.
     */
    private OrderByClause orderByClause;
    private GroupByClause groupByClause;
    private ConditionsClause havingClause;
    private boolean concurrentEnabled = false;
	static final long serialVersionUID = 1;
	/**
	 * Written first by writeExternal. readVersion compares the stream's value against it to choose
	 * how the remaining fields are read.
	 */
	public static final long EXTERNALIZATION_VERSION_UID = -980331498418863721L;
	
	
	/**
	 * Marks the older stream layout, which holds the same fields as the current one except
	 * concurrentEnabled.
	 */
	protected static final long OLD_FORMAT_VERSION_UID = -3558367667772706387L;
    
    /**
     * Reference attribute suffixes for the class name and id columns.
     */
   private static final String OID_CLASSNAME  = ".classname";
   /**
    * These suffixes are appended to a reference attribute name to address its class-name and id
    * columns, for example ref + ".id".
    */
   private static final String OID_ID  = ".id";

	
	/**
	 * readVersion_980331498418863721L reads the fields back in exactly this order, so a change
	 * here must be mirrored there. The transient fields advancedQueryEnabled and
	 * descendantsIncluded are not written.
	 */
	public void writeExternal(ObjectOutput out) throws java.io.IOException {
   	    //	Externalization version
   	    out.writeLong(EXTERNALIZATION_VERSION_UID);
   	    //	Externalization fields
   	    out.writeBoolean(aggregateSelect);
   	    // Null clauses and lists are written as null objects, so the reader gets null back for
   	    // them and does not get empty instances.
   	    out.writeObject(correlatedClassAttributes);
   	    out.writeBoolean(distinct);
   	    out.writeObject(fromClause);
   	    out.writeObject(groupByClause);
   	    out.writeObject(havingClause);
   	    out.writeObject(hintsVector);
   	    out.writeObject(joinOrder);
   	    out.writeBoolean(lock);
   	    out.writeObject(orderByClause);
   	    out.writeBoolean(querySet);
   	    out.writeObject(resultBuilder);
   	    out.writeObject(resultCursor);
   	    out.writeObject(selectList);
   	    out.writeObject(statementBuilder);
   	    out.writeBoolean(useBind);
   	    out.writeObject(whereClause);
   	    // Written last. Only the current version carries this field, which is why the old-format
   	    // reader stops before it.
   	    out.writeBoolean(concurrentEnabled);
    }
	
	/**
	 * Reads the version id, then hands off to readVersion. Both flags are passed as false.
	 */
	public void readExternal(ObjectInput in) throws java.io.IOException, ClassNotFoundException {
    	long version = in.readLong();
		readVersion(this, in, version, false, false);
    }
    
    /**
     * Reads the fields written in the given externalization version. Objects read
     * from the database in an old format are requested to be rewritten.
     */
	protected boolean readVersion(QuerySpec obj, ObjectInput in, long version, boolean okToCreateDefaultsNow, boolean useWeakObjectTable)
          	throws java.io.IOException, ClassNotFoundException {
		// The current version is read directly, and the call returns before any rewrite request is
		// made.
		if (version == QuerySpec.EXTERNALIZATION_VERSION_UID) return readVersion_980331498418863721L(in, version, useWeakObjectTable);

		// Any other version goes to readOldVersion, which either reads the old layout or throws
		// InvalidClassException.
		boolean updatedDatabase = readOldVersion(in, version, okToCreateDefaultsNow, useWeakObjectTable);
		
    	// This is reached only for the old format. When the stream comes from the persistence
    	// layer, the object is flagged so its stored blob gets rewritten in the current layout.
    	if (in instanceof PDSObjectInput) EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		return updatedDatabase;
    }
	
	private boolean readOldVersion(ObjectInput in, long version, boolean okToCreateDefaultsNow, boolean useWeakObjectTable)
			throws java.io.IOException, ClassNotFoundException {
		boolean updatedDatabase = true;

		// The old layout omits concurrentEnabled. Externalizable deserialization first runs the
		// public no-arg constructor, so that field keeps its initial false.
		if (version == OLD_FORMAT_VERSION_UID)
		{
			this.aggregateSelect = in.readBoolean();
			this.correlatedClassAttributes = (List) in.readObject();
			this.distinct = in.readBoolean();
			this.fromClause = (FromClause) in.readObject();
			this.groupByClause = (GroupByClause) in.readObject();
			this.havingClause = (ConditionsClause) in.readObject();
			this.hintsVector = (Vector) in.readObject();
			this.joinOrder = (int []) in.readObject();
			this.lock = in.readBoolean();
			this.orderByClause = (OrderByClause) in.readObject();
			this.querySet = in.readBoolean();
			this.resultBuilder = (SequentialResultBuilder) in.readObject();
			this.resultCursor = (ResultCursor) in.readObject();
			this.selectList = (Vector) in.readObject();
			this.statementBuilder = (QuerySpecStatementBuilder) in.readObject();
			this.useBind = in.readBoolean();
			this.whereClause = (WhereClause) in.readObject();
		}
		else
		{
			// An unrecognised version is rejected, and the message reports both the stream's id
			// and the local id.
			throw new InvalidClassException( wt.query.QuerySpec.CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + wt.query.QuerySpec.EXTERNALIZATION_VERSION_UID);
		}

		return updatedDatabase;
	}
     
    public boolean isObjectTableEnabled()
    {
    	// Returns true either when a table is already attached or when the builder will create one
    	// automatically.
    	return resultBuilder.getObjectTable() != null || resultBuilder.isAutoCreateObjectTable();
    }
    
	/**
	 * Enabling only turns on auto-creation. Disabling also drops any attached table, so
	 * isObjectTableEnabled then returns false.
	 */
	public void setObjectTableEnabled(boolean objectTableEnabled) throws WTPropertyVetoException
	{
		if ( objectTableEnabled )
			resultBuilder.setAutoCreateObjectTable( true );
		else {
			resultBuilder.setAutoCreateObjectTable( false );
			resultBuilder.setObjectTable( null );
		}
	}

	public boolean isQuerySet() {
		return querySet;
        }
        
	public void setQuerySet(boolean querySet) throws WTPropertyVetoException {
		this.querySet = querySet;
	}
        public boolean isDistinct() {
            return distinct;
        }

	public void setDistinct(boolean distinct) throws WTPropertyVetoException {
		this.distinct = distinct;
	}

        public int getConditionCount() {
		return whereClause.getCount();
	}

        /**
         * Returns null rather than an empty string when no conditions have been appended.
         */
        public String getWhere() throws QueryException {
            return (getConditionCount() > 0) ? whereClause.toString() : null;
        }

	public String getOrderBy() throws QueryException {
		// Returns null both when no order by clause exists and when it exists but is empty.
		// Otherwise it is rendered using the current useBind setting.
		return (orderByClause == null || orderByClause.getCount() == 0) ? null : orderByClause.getClause(null, useBind, null, null);
	}
        public boolean isUseBind() {
            return useBind;
        }

	public void setUseBind(boolean n) throws WTPropertyVetoException {
		useBind = n;
	}

	public int getBindParameterCount() {
		Vector v = statementBuilder.getSingleBindParameters();
		// Returns 0 when the statement builder has no bind parameter list yet.
		return (v == null) ? 0 : v.size();
	}

    /**
     * Gets the depth threshold.
     *
     * @return an int
     **/
    public int getDepthThreshold()
    {
        return statementBuilder.getDepthThreshold();
    }

    /**
     * Sets the depth threshold.
     *
     * @param n the new depth threshold
     **/
    public void setDepthThreshold( int n ) throws wt.util.WTPropertyVetoException
    {
        statementBuilder.setDepthThreshold( new Integer(n) );
    }

	public String getGroupBy() throws QueryException
	{
		// Unlike getOrderBy, this does not check the count, so an existing but empty group by
		// clause is still rendered. toString checks the count itself.
		return (groupByClause == null) ? null : groupByClause.getClause(null, useBind, null, null);
	}

	public boolean isAdvancedQueryEnabled() {
		return advancedQueryEnabled;
	}
	
	public void setAdvancedQueryEnabled( boolean advancedQueryEnabled ) {
		this.advancedQueryEnabled = advancedQueryEnabled;
	}

	public boolean isAggregateSelect() {
		return aggregateSelect;
	}
        public List getCorrelatedClassAttributes()
        {
            return correlatedClassAttributes;
        }

	public int[] getJoinOrder()
	{
		return joinOrder;
	}

    /**
     * Sets the join order
     **/
    public void setJoinOrder(int[] n)
    {
        joinOrder = n;
    }

    /**
     * Sets the join order entry at the given position, creating the join order
     * array sized to the from clause if needed.
     */
    public void setJoinOrderAt(int index, int order)
    {
        // On first use the array is sized to the current table count, and its other entries stay 0
        // until set. For example, with 3 tables, setJoinOrderAt(1, 2) gives {0,2,0}. A later index
        // at or beyond that size throws ArrayIndexOutOfBoundsException, because tables appended
        // afterwards do not grow the array.
        if (joinOrder == null)
            joinOrder = new int[fromClause.getCount()];
        joinOrder[index] = order;
    }

	public Vector getHintsVector()
	{
		return hintsVector;
	}

    public void appendHint(String hint) throws QueryException
    {
        // A null hint is ignored. The hint is checked before the vector is created, so a rejected
        // first hint leaves hintsVector null. Duplicate hints are kept.
        if (hint != null) {
            // A hint must not close the comment it is placed in
            if (hint.indexOf("*/") != -1) {
                Object[] args = { hint };
                throw new QueryException(RESOURCE, "116", args);
            }
            if (hintsVector == null)
                hintsVector = new Vector();
            hintsVector.addElement(hint);
        }
    }

	public boolean isLock() {
		return lock;
	}
        public void setLock(boolean lock) {
		this.lock = lock;
	}


    //--------------------------------------------------------------------------
    // Constructors
    //--------------------------------------------------------------------------

    /**
     * <P>Create a query specification where the class to be selected has
     * <I>not</I> yet been specified.
     */

    public QuerySpec() throws QueryException
    {
        // Runs initialize with no classes, which gives an empty from clause and a new statement
        // builder.
        this(true);
    }

    /**
     * <P>Create a query specification which will select from the given
     * <CODE>Persistable</CODE> class.
     *
     * @param clazz the class, typically a subclass of <CODE>Persistable</CODE>.
     */

    public QuerySpec(Class clazz) throws QueryException
    {
        // appendClassList checks that the class is persistable and marks it selected. appendFrom
        // has set querySet to true, so it is reset just afterwards.
        Class[] classes = new Class[1];
        classes[0] = clazz;
        initialize(classes, null);
	  querySet = false;
    }

    /**
     * <P>Create a query specification which will select from the given
     * <CODE>Persistable</CODE> class.  This is a variant of
     * <CODE>QuerySpec(Class)</CODE> taking the class name rather than the class
     * <I>per se</I>.
     *
     * @param className the name of the class, typically a subclass of <CODE>Persistable</CODE>.
     */

    public QuerySpec(String className) throws QueryException
    {
        Class[] classes = new Class[1];
        try {
            // Class.forName resolves the name with this class's own loader. An unknown name
            // surfaces as a QueryException.
            classes[0] = Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            throw new QueryException(e);
        }
        initialize(classes, null);

	  querySet = false;
    }

    /**
     * <P>Create a query specification which will select from both
     * <CODE>Persistable</CODE> classes.
     *
     * @param clazz1 the first class, typically a subclass of <CODE>Persistable</CODE>.
     * @param clazz2 the second class, typically a subclass of <CODE>Persistable</CODE>.
     */

    public QuerySpec(Class clazz1, Class clazz2) throws QueryException {
        Class[] classes = new Class[2];
        classes[0] = clazz1;
        classes[1] = clazz2;
        initialize(classes, null);

	  querySet = false;
    }

    /**
     * This constructor creates a QuerySpec using a Query Template.
     * A Query Template is an existing QuerySpec object used as a model
     * for building a new Query; its where, order by and group by clauses
     * and its statement builder are copied.
     * @param clsA the main class in the Query
     * @param clsB another class in the Query
     * @param qSpec the Query that is the model for the new Query.
     *
     */
    public QuerySpec(Class clsA, Class clsB, QuerySpec qSpec) throws QueryException{
	// The from clause, select list and selected items come from the two classes. The where, order
	// by and group by clauses and the statement builder are replaced by clones of the template's.
	// The template's having clause and hints are not taken.
	this(clsA, clsB);

	whereClause = (WhereClause)qSpec.whereClause.clone();

	orderByClause = (qSpec.orderByClause == null)
                      ? null
                      : (OrderByClause)qSpec.orderByClause.clone();

	groupByClause = (qSpec.groupByClause == null)
                      ? null
                      : (GroupByClause)qSpec.groupByClause.clone();

	statementBuilder = (QuerySpecStatementBuilder)qSpec.statementBuilder.clone();
	try {
	    // Binds the cloned builder to this spec, just as initialize does for a new builder.
	    statementBuilder.setQuerySpec(this);
	} catch (WTPropertyVetoException e) {
	    throw new QueryException(e);
	}

    }

    /**
     * <P>Create a query specification which will select from the given array of
     * <CODE>Persistable</CODE> classes.
     *
     * @param classes the array of ordered classes, typically subclasses of <CODE>Persistable</CODE>.
     */

    public QuerySpec(Class[] classes) throws QueryException {
        // Unlike the one- and two-class constructors, this does not reset querySet, so it stays
        // true when the array holds any class. A null or empty array adds no tables.
        initialize(classes, null);
    }

    /**
     * Creates a query specification, initializing it only if requested.
     */
    protected QuerySpec(boolean init) throws QueryException {
        // With false, no statement builder is created, so any method that reads statementBuilder
        // would dereference null until the field is assigned.
        if (init)
            initialize(null, null);
    }

    public Class getClassAt(int pos) throws QueryException
    {
        TableExpression t  = fromClause.getTableExpressionAt(pos);
        // Returns null when the from clause gives no table expression at that position.
        return ((t == null) ? null : t.getTableClass());
    }

    /**
     * The new position equals the table count before the append, so positions are 0-based in
     * append order. For example, with two tables already present, the next class gets position 2.
     */
    public int appendClassList(Class clazz, boolean selected) throws QueryException
    {
        checkPersistable(clazz);
        int pos = fromClause.getCount();
        TableExpression t = new ClassTableExpression(clazz);
	  appendFrom(t);
        setSelect(pos, selected);
        return pos;
    }

    /**
     * When the class is already in the from clause, its position is reused and only its select
     * flag changes. The class is therefore never listed twice through this method.
     */
    public int addClassList(Class clazz, boolean selected) throws QueryException
    {
        int i = fromClause.getPosition(clazz);
        if (i == -1)
            i = appendClassList(clazz, selected);
        else
            setSelect(i, selected);

        return i;
    }

    public boolean getSelect(int pos) throws QueryException
    {
        try {
            // Vector.elementAt throws ArrayIndexOutOfBoundsException for a position outside the
            // list, and that is rethrown as a QueryException.
            return ((Boolean)selectList.elementAt(pos)).booleanValue();
        }
        catch (ArrayIndexOutOfBoundsException e) {
            throw new QueryException(e);
        }
    }

    /**
     * Keeps the Boolean in selectList and the PersistableItemBuilder for this table in step. There
     * is at most one such builder per table, because one is added only when none is found.
     */
    public void setSelect(int pos, boolean select) throws QueryException {
        try {
            // A bad position throws here, before the result builder is touched.
            selectList.setElementAt(new Boolean(select), pos);

            // Also update ResultBuilder
            Vector vec = resultBuilder.getItemBuilders();
            int size = vec.size();
            int deletePos;
            
            // Scans from the end for the PersistableItemBuilder whose class index is pos. The loop
            // breaks on a match, and deletePos ends at -1 when there is none.
            for(deletePos=size-1; deletePos >= 0; deletePos--) {
               Object tmpObj = vec.elementAt(deletePos);
              if (tmpObj instanceof PersistableItemBuilder) {
                PersistableItemBuilder itemBuilder= (PersistableItemBuilder) tmpObj;
                 if (itemBuilder.getClassIndex() == pos) break;
               }
            }

            if (select == true) {
                if (deletePos < 0) {
                	// A whole-object builder is refused for a class view expression, and the item
                	// list is left unchanged.
                	TableExpression te = getFromClause().getTableExpressionAt(pos);
                	if ( te instanceof ClassViewExpression) {
                    	throw new QueryException(RESOURCE, "118", null);                    	
                	}
                    // The new builder goes at the end of the item builder list, after any
                    // attributes appended earlier.
                    vec.addElement(new PersistableItemBuilder(pos));
                }
            }
            else if (deletePos >= 0) {
                // Deselecting removes only the builder that was found. Attribute builders for the
                // same table stay in place.
                vec.removeElementAt(deletePos);
            }
        }
        catch (ArrayIndexOutOfBoundsException e) {
            throw new QueryException(e);
        }
        catch (WTPropertyVetoException e) {
            throw new QueryException(e);
        }
    }

    /**
     * Applies to all current tables and is remembered, so tables appended later also exclude
     * descendants when included is false.
     */
    public void setDescendantQuery(boolean included) throws WTPropertyVetoException {
    	// Tables whose expression is null are skipped.
    	int n = fromClause.getCount();
    	for( int i = 0; i < n; i++ ) {
    		TableExpression te = fromClause.getTableExpressionAt(i);
    		if ( te != null ) te.setDescendantsIncluded(included);
    	}
        descendantsIncluded = included;
    }
    
    /**
     * Affects only the one table and is not remembered for tables appended later.
     */
    public void setDescendantsIncluded(boolean included, int posn) throws WTPropertyVetoException{
    	TableExpression te = fromClause.getTableExpressionAt(posn);
        
    	if ( te != null ) te.setDescendantsIncluded(included);
    }

    /**
     * Transient. Externalizable reading runs the public no-arg constructor, so this returns to
     * true after deserialization.
     */
    private transient boolean descendantsIncluded = true;

    
    public void appendSearchCondition(SearchCondition searchCondition) throws QueryException
    {
        // The default from indices {0,1} name the first and second tables.
        appendWhere(searchCondition, new int[] {0,1});
    }

    public void appendSearchCondition(SearchCondition searchCondition, int from1, int from2)
    throws QueryException {
        appendWhere(searchCondition, from1, from2);
    }

    public void appendWhere(WhereExpression expression) throws QueryException {
    	appendWhere(expression, new int[] {0,1});
    }

    public void appendWhere(WhereExpression expression, int tableIndex) throws QueryException {
        // buildIndicies repeats tableIndex once per table the expression refers to. For example, a
        // count of 2 with tableIndex 3 gives {3,3}, and a count of 0 gives null.
        appendWhere(expression, buildIndicies(expression.getFromCount(), tableIndex));
    }

    public void appendWhere(WhereExpression expression, int tableIndex1, int tableIndex2) throws QueryException {
        appendWhere(expression, new int[] {tableIndex1, tableIndex2});
    }

    public void appendWhere(WhereExpression expression, TableExpression[] tblexps, String[] fromAliases)
    throws QueryException {
        // append returns the value to bind, or null when the expression needs no bind parameter.
        Object value = whereClause.append(expression, tblexps, fromAliases);

        Vector bindParameters = statementBuilder.getSingleBindParameters();
        if (value!=null) {
            // The expression's bind index is the current list size, taken before the value is
            // appended below. For example, with 2 parameters already present, the new value lands
            // at index 2.
            expression.setBindParameterIndicies(bindParameters == null ? 0 : bindParameters.size());
        }

        List catList = expression.getClassAttributes();
        int cnt;

        // The i-th class attribute is attached to tblexps[i], so tblexps must have at least as
        // many entries as the expression has class attributes.
        for (int i = 0, n = ((catList == null) ? 0 : catList.size()); i < n; i++)
            tblexps[i].appendClassAttribute((ClassAttribute)catList.get(i));


        boolean addCaList = false;
        String fromAliasPrefix = getFromClause().getAliasPrefix();
        ClassAttribute ca = null;
        if (catList != null) {
            for (Iterator itor = catList.iterator(); itor.hasNext(); ) {
                ca = (ClassAttribute)itor.next();
                String alias = ca.getFromAlias();
                // An alias outside this query's prefix belongs to an enclosing query. Such an
                // attribute is recorded as correlated, and from indices are then not assigned.
                if (alias != null && !alias.startsWith(fromAliasPrefix)) {
                    appendCorrelatedClassAttributes(ca);
                    addCaList = true;
                }
            }
        }

        if (!addCaList) {
            int[] fromIndicies;
            {
                // Each alias is matched to its position by a linear search of the from aliases.
                // For example, if positions 0 and 1 have aliases x and y, the aliases {y, x} give
                // {1,0}. An alias with no match fills no slot, and unfilled trailing slots stay 0.
                cnt = fromAliases.length;
                int[] fis = new int[cnt];
                int j = 0;
                int k = fromClause.getCount();
                for (int i = 0; i < cnt; i++) {
                    for (int m = 0; m < k; m++) {
                        if (fromAliases[i].equals(fromClause.getAliasAt(m))) {
                            fis[j++] = m;
                            break;
                        }
                    }
                }
                fromIndicies = fis;
            }
            expression.setFromIndicies(fromIndicies, 0);
        }
        // The value is appended only after the expression has recorded its index, so the index and
        // the list position agree.
        BasicStatementBuilder.appendBindParameter(value, statementBuilder.getSingleBindParameters());
    }

    public void appendWhere(WhereExpression expression, int[] tableIndicies) throws QueryException
    {
        // The substring-index helper may return a rewritten expression. When it does, that
        // expression and its own from indices are used in place of the caller's.
        WhereExpression ws = SubStringIndexHelper.convertToSubString(expression, tableIndicies);
        if (ws != null) {
            expression = ws;
            tableIndicies = ws.getFromIndicies();
        }

        Object value = whereClause.append(expression, tableIndicies, fromClause);

        Vector singleBindParameters = statementBuilder.getSingleBindParameters();
        if (value!=null) {
            // As in the alias form, the index is the list size before the append on the next line.
            expression.setBindParameterIndicies(singleBindParameters == null ? 0 : singleBindParameters.size());
        }
        BasicStatementBuilder.appendBindParameter(value, statementBuilder.getSingleBindParameters());

        // Class attributes whose alias doesn't belong to this query are correlated
        List catList = expression.getClassAttributes();
        String fromAliasPrefix = getFromClause().getAliasPrefix();
        if (catList != null) {
            for (Iterator itor = catList.iterator(); itor.hasNext(); ) {
                ClassAttribute ca = (ClassAttribute)itor.next();
                String alias = ca.getFromAlias();
                if ( (alias != null)
                      && (!alias.startsWith(fromAliasPrefix)) ) { 
                    appendCorrelatedClassAttributes(ca);
                }
            }
        }

        // Attach correlated attributes that refer to this query's aliases to their table expressions
		List correlatedClassAttribute =	expression.getCorrelatedClassAttributes();
		if (correlatedClassAttribute != null) {
			Vector tableExpressions = fromClause.getTableExpressions();
			Vector aliases = fromClause.getAliases();
			int lastIndex = tableExpressions.size();
            ClassAttribute ca = null;
            String alias = null;
			for (Iterator itor = correlatedClassAttribute.iterator(); itor.hasNext(); ) {
				ca = (ClassAttribute)itor.next();
				alias = ca.getFromAlias();
				boolean match = false;
				// Only attributes carrying this query's alias prefix are attached. The first table
				// whose alias equals the attribute's alias gets it, and an attribute with no match
				// is left unattached.
				if (alias != null && alias.startsWith(fromAliasPrefix)) {
					for (int index = 0; index < lastIndex; index++) {
						if (alias.equals((String)aliases.elementAt(index))) {
							TableExpression tblexp = (TableExpression)tableExpressions.elementAt(index);
							tblexp.appendClassAttribute(ca);
							match = true;
							break;
						}
					}
				}
			}
		}
	}

    protected void appendCorrelatedClassAttributes(ClassAttribute ca)
    {
        // The list is created lazily. The same attribute can be added more than once, because no
        // duplicate check is made.
        if (correlatedClassAttributes == null)
            correlatedClassAttributes = new ArrayList();
        ca.setCorrelated(true);
        correlatedClassAttributes.add(ca);
    }

    /** @return the position of the attribute in a result row */
    public int appendSelectAttribute(String attrName, int fromIndex, boolean selectOnly) throws QueryException
    {
        // getClassAt resolves the table's class, so fromIndex must already name a table.
        ClassAttribute classAttribute = new ClassAttribute(getClassAt(fromIndex), attrName);
        try {
            Class javaType = classAttribute.getJavaType();
            AttributeItemBuilder attrItemBuilder;
            // Enumerated type attributes get a dedicated item builder
            if (javaType != null && !selectOnly && EnumeratedType.class.isAssignableFrom(javaType))
                attrItemBuilder = new EnumeratedTypeItemBuilder(fromIndex, classAttribute, javaType.getName());
            else
                attrItemBuilder = new AttributeItemBuilder(fromIndex, classAttribute, selectOnly);
            appendSelect( attrItemBuilder );
            // The returned position counts every item builder, whole-object builders included. For
            // example, with one class selected and this as the first attribute, the result is 1.
            return resultBuilder.getItemBuilders().size() - 1;
        }
        catch (WTException e) {
            throw new QueryException(e);
        }
        catch (WTPropertyVetoException e) {
            throw new QueryException(e);
        }
    }

    public void appendSelect(ColumnExpression c, boolean s) throws QueryException
    {
        // Passes null from indices, so the column is not tied to any table.
        appendSelect(c, null, s);
    }

    public void appendSelect(ColumnExpression c, int fromIndex, boolean s) throws QueryException
    {
        appendSelect(c, buildIndicies(c.getFromCount(), fromIndex), s);
    }

    public void appendSelect(ColumnExpression c, int[] fromIndicies, boolean s)
    throws QueryException
    {
        try {
            AttributeItemBuilder attrItemBuilder =
                new AttributeItemBuilder( new ColumnExpression[]{c}, fromIndicies, s );
            appendSelect( attrItemBuilder );

            // Indicate SELECT contains an aggregate function for later checking
	          if ( c instanceof SQLFunction )
	          	aggregateSelect = ( (SQLFunction)c ).isAggregate();

        }
        catch (WTPropertyVetoException e) {
            throw new QueryException(e);
        }
    }

    public void appendOrderBy(OrderBy orderBy) throws QueryException
    {
	  // The from index is the position of the attribute's target class, or -1 when the expression
	  // is not a ClassAttribute. It is also -1 when that class is not in the from clause, since
	  // getPosition reports a miss as -1.
	  int fromIndex = -1;
	  if( orderBy.getExpression() instanceof ClassAttribute ) 
	  	fromIndex = fromClause.getPosition( ( (ClassAttribute)orderBy.getExpression() ).getTargetClass() );
        appendOrderBy( orderBy, fromIndex );
    }

    public void appendOrderBy(OrderBy orderBy, int fromIndex) throws QueryException {
        appendOrderBy( orderBy, new int[] { fromIndex } );
    }

    public void appendOrderBy(OrderBy orderBy, int[] fromIndicies) throws QueryException
    {
        if (orderByClause == null)
            orderByClause = new OrderByClause();
        orderByClause.append( orderBy, fromIndicies, fromClause );
    }

    public void appendOrderBy(Class clazz, String attribute, boolean descending) throws QueryException
    {
        ClassAttribute classAttribute = new ClassAttribute(clazz, attribute);
        // If the class is not in the from clause, getPosition yields -1, which is passed on as the
        // from index.
        appendOrderBy( new OrderBy(classAttribute, descending), fromClause.getPosition(clazz) );
    }

    public void appendOrderBy(Class clazz, String attribute, boolean descending, SQLFunction function)
    throws QueryException
    {
        try {
            // The caller's function object is changed in place: its first argument becomes the
            // attribute.
            function.setArgumentAt(new ClassAttribute(clazz, attribute), 0);
            appendOrderBy( new OrderBy(function, descending), fromClause.getPosition(clazz) );
        }
        catch (WTPropertyVetoException e) {
            throw new QueryException(e);
        }
    }

    public void appendGroupBy(ColumnExpression groupByExpression, int fromIndex, boolean appendToSelectList)
    throws QueryException {
        appendGroupBy(groupByExpression, new int[] {fromIndex}, appendToSelectList);
    }

    public void appendGroupBy(ColumnExpression groupByExpression, int[] fromIndicies, boolean appendToSelectList)
    throws QueryException
    {
        if (groupByClause == null)
            groupByClause = new GroupByClause();

        // When the expression is added to the select list, it goes there first with select-only
        // false. A SQLFunction added this way can therefore change aggregateSelect.
        if (appendToSelectList)
            appendSelect(groupByExpression, fromIndicies, false);
        groupByClause.append( groupByExpression, fromIndicies, fromClause );
    }

    public int appendFrom(TableExpression from) {
        // A spec-wide exclusion of descendants, set by setDescendantQuery, is pushed onto each
        // newly appended table.
        if (!descendantsIncluded) {
            // Only override the table expression's own setting when descendants are excluded
            from.setDescendantsIncluded(descendantsIncluded);
        }
        if ( from instanceof SubSelectExpression ) 
        	( (SubSelectExpression)from ).setTableExpression( true );

        int pos = fromClause.getCount();
        fromClause.append(from);
        // One false flag is added per table, which keeps selectList the same length as the from
        // clause.
        selectList.addElement( new Boolean( false ) );
        querySet = true;
        return pos;
    }

    public Object getBindParameterAt(int i) {
        // The index is a position in the statement builder's bind list, as reported by
        // setBindParameterIndicies.
        return statementBuilder.getSingleBindParameters().elementAt(i);
    }

    public void appendCondition(WhereCondition cond) throws WTException {
        // Join conditions go to the statement builder and not to the where clause, so getWhere and
        // getConditionCount do not see them.
        statementBuilder.appendCondition(cond);
    }

    public void appendJoin(int fromIndex, String attribute, Persistable obj) throws WTException
    {
        // This joins the table at fromIndex through its attribute to the given persistable object.
        appendCondition(new SourceJoinCondition(fromIndex, attribute, obj));
    }

    public void appendJoin(int fromIndex1, String attribute1, int fromIndex2) throws WTException
    {
            // This joins the attribute of the table at fromIndex1 to the table at fromIndex2.
            appendCondition(new ClassJoinCondition(fromIndex1, attribute1, fromIndex2));
    }

    // Selects a reference attribute through its class name and id columns
    public void appendSelectReference(String refAttr, int fromIndex, boolean joined) throws QueryException
	{
		Class cls = getClassAt(fromIndex);
		// Both columns are addressed on the same table. When joined is true, the builder is put in
		// full-object mode.
		appendSelectReference(
		     new ClassAttribute(cls, refAttr + OID_CLASSNAME),
			new ClassAttribute(cls, refAttr + OID_ID),
			fromIndex, fromIndex, joined
        );
	}

	public void appendSelectReference(ColumnExpression colClassName,
									  ColumnExpression colId, int fromIndexName, int fromIndexId, boolean joined) throws QueryException {
        try {
        	ObjectReferenceItemBuilder objRefBuilder = new ObjectReferenceItemBuilder(
	        			colClassName, colId, fromIndexName, fromIndexId);
        	objRefBuilder.setFullObjectMode(joined);
	        // This adds to the result builder directly, bypassing appendSelect(ItemBuilder), so
	        // querySet is set here as well.
	        resultBuilder.addItemBuilder(objRefBuilder);
	        querySet = true;
        }
        catch (WTPropertyVetoException e) {
            throw new QueryException(e);
        }
	}

    public void appendHaving(WhereExpression expression, int[] fromIndicies ) throws QueryException
    {
        if (havingClause == null)
            havingClause = new ConditionsClause();

        // Bind values follow the same indexing as appendWhere, and they share the single bind
        // parameter list with the where clause.
        Object value = havingClause.append(expression, fromIndicies, fromClause);
        Vector v = statementBuilder.getSingleBindParameters();
        if (value!=null) {
            expression.setBindParameterIndicies(v.size());
        }

        BasicStatementBuilder.appendBindParameter(value, statementBuilder.getSingleBindParameters());
    }

    public void appendRowNumCondition(int limit) {
        try {
            // The comparison is strict, so a limit of 10 gives ROWNUM < 10. The condition uses the
            // default from indices {0,1}. The checked QueryException is rethrown unchecked, so
            // callers need not declare it.
            appendWhere(new SearchCondition(KeywordExpression.ROWNUM, "<", new ConstantExpression(new Integer(limit))));
        }
        catch (QueryException e) {
            throw new WTRuntimeException(e);
        }
    }

    public WhereClause getWhereClause() {
        return whereClause;
    }

    public StatementBuilder getStatementBuilder() {
        return statementBuilder;
    }

    public ResultBuilder getResultBuilder() {
        return resultBuilder;
    }

    public ResultCursor getResultCursor() {
        return resultCursor;
    }

    public FromClause getFromClause() {
        return fromClause;
    }

    public OrderByClause getOrderByClause() {
        return orderByClause;
    }

    public GroupByClause getGroupByClause() {
        return groupByClause;
    }

    public ConditionsClause getHavingClause() {
        return havingClause;
    }

    public int getResultIndex(int i) {
        int resultIndex = -1;
        // An unselected table gets -1. A selected table gets the count of selected tables before
        // it. For example, with flags {true,false,true}, i=2 gives 1 and i=1 gives -1.
        if (((Boolean)selectList.elementAt(i)).booleanValue()) {
            resultIndex = 0;
            for (int j=0; j<i; j++)
                if (((Boolean)selectList.elementAt(j)).booleanValue())
                    resultIndex++;
        }
        return resultIndex;
    }

    public int[] getResultIndicies() {

        // Applies the same rule to every table at once. For example, with flags {true,false,true},
        // the result is {0,-1,1}.
        int[] indicies = new int[fromClause.getCount()];
        int index = 0;
        for (int i=0; i<indicies.length; i++)
            if (((Boolean)selectList.elementAt(i)).booleanValue()) {
                indicies[i] = index;
                index++;
            }
            else
                indicies[i] = -1;
        return indicies;
    }

    public void appendOpenParen() {
        // These connectors go into the where clause in call order. Callers place appendAnd or
        // appendOr between conditions and balance the open and close parens themselves.
        whereClause.appendOpenParen();
    }

    public void appendCloseParen() {
        whereClause.appendCloseParen();
    }

    public void appendAnd() {
		whereClause.appendAnd();
    }

    public void appendOr() {
        whereClause.appendOr();
    }

    public void appendNot(){
        whereClause.appendNot();
    }

    //--------------------------------------------------------------------------
    // Overriding Methods
    //--------------------------------------------------------------------------

    public CloneableStatementSpec clone()
    {
        try {
            // new QuerySpec() creates a fresh statement builder, which clone then replaces with a
            // clone of this one, bound to the copy.
            QuerySpec qs = new QuerySpec();
            clone(qs, this, true);
            return qs;
        }
        catch (WTException e) {
            throw new WTRuntimeException(e);
        }
    }

    public Class getPrimaryClass()
    {
        return fromClause.getPrimaryClass();
    }

    public boolean isSingleResultCompatible() { 
    	// Returns true only while querySet is false, that is, when the spec was built from classes
    	// alone and nothing has been appended since.
    	return (! isQuerySet() ); 
    }
    
    public int getQueryLimit() {
        return resultCursor.getQueryLimit();
    }

    /**
     * Returns true if any advanced query feature that is not enabled is used
     * in the select list, from, where, having or order by clauses.
     */
    public boolean isAdvancedQuery() throws WTException{
        // The select items, tables, where, having and order by are checked in that order. Each
        // section is skipped once a match is found, and the result is true only for a feature that
        // is advanced and not enabled.
        boolean hasAdvancedQueryFeatures = false;

        Vector itemBuilders = resultBuilder.getItemBuilders();
        for (int i=0; i<itemBuilders.size(); i++){
            ItemBuilder itemBuilder = (ItemBuilder)itemBuilders.elementAt(i);
            ColumnExpression[] columns = itemBuilder.getColumns();
            // Item builders with no columns, such as whole-object selects, contribute nothing
            // here.
            if (columns != null)
                for (int j=0; j<columns.length; j++)
                    if ((columns[j].isAdvancedQuery() == true) && (columns[j].isAdvancedQueryEnabled() == false)){
                    	hasAdvancedQueryFeatures = true;
                    	break;
                    }
            if (hasAdvancedQueryFeatures == true) break;         
        }
        
        if (hasAdvancedQueryFeatures == false){
	        Vector tables = fromClause.getTableExpressions();
	        for (int i=0; i<tables.size(); i++){
	            TableExpression table = (TableExpression)tables.elementAt(i);
                if ((table.isAdvancedQuery() == true) && (table.isAdvancedQueryEnabled() == false)){
	            	hasAdvancedQueryFeatures = true;
                	break;
                }
	        }   
        }
        
        if (hasAdvancedQueryFeatures == false){
        	int size = whereClause.getCount();
	        for (int i=0; i<size;i++){
	        	WhereExpression whereExpr = whereClause.getWhereExpression(i);
	            if ((whereExpr.isAdvancedQuery() == true)&& (whereExpr.isAdvancedQueryEnabled() == false)){
	            	hasAdvancedQueryFeatures = true;
                	break;
                }
	        }   
        }
	
        if (hasAdvancedQueryFeatures == false && havingClause != null ){
        	int size = havingClause.getCount();
	        for (int i=0; i<size;i++){
	        	WhereExpression whereExpr = havingClause.getWhereExpression(i);
	            if ((whereExpr.isAdvancedQuery() == true)&& (whereExpr.isAdvancedQueryEnabled() == false)){
	            	hasAdvancedQueryFeatures = true;
                	break;
                }
	        }   
        }
        
        if (hasAdvancedQueryFeatures == false && orderByClause != null ){
        	int size = orderByClause.getCount();
	        for (int i=0; i<size;i++){
	        	ColumnExpression column = orderByClause.getColumnExpression(i);
	            if ((column.isAdvancedQuery() == true) && (column.isAdvancedQueryEnabled() == false)){
	            	hasAdvancedQueryFeatures = true;
                	break;
                }
	        }   
        }
        
        return hasAdvancedQueryFeatures;
    }

    public int getFetchSize() {
        return getStatementBuilder().getFetchSize();
    }

    public void setFetchSize(int fetchSize) throws WTPropertyVetoException {
        getStatementBuilder().setFetchSize(fetchSize);
    }

    public void setLocale(Locale locale) throws WTException {
        // Only an order by clause that already exists is affected.
        if (orderByClause != null)
            orderByClause.setLocale(locale);
    }

    //--------------------------------------------------------------------------
    // Helper Methods
    //--------------------------------------------------------------------------

    private void getSelectString(StringBuffer buffer) {
                // Each selected table is rendered as its alias followed by .*, with commas
                // between. For example, aliases a and b both selected give "SELECT a.*,b.*".
                int count = fromClause.getCount();
                buffer.append("SELECT ");
                boolean gotOne = false;
                for (int i=0; i<count; i++) {
                        if (((Boolean)selectList.elementAt(i)).booleanValue()) {
                                if (gotOne) buffer.append(',');
                                gotOne = true;
                                buffer.append(fromClause.getAliasAt(i)).append('.');
                                buffer.append('*');
                        }
                }
        if (!resultBuilder.toString().equals(null) && !resultBuilder.toString().equals("")) {
          // The result builder's text is appended after the tables, with a comma only when a table
          // was already written.
          if(gotOne)  buffer.append(',');
            buffer.append(resultBuilder.toString()); 
         }
    }

    private void getFromString(StringBuffer buffer) {
        buffer.append(" FROM ");
        buffer.append(fromClause);
    }


  static boolean isTargetPersistable(ClassInfo classInfo) throws WTIntrospectionException
  {
        try
        {
      // A persistable class qualifies directly. Otherwise the class qualifies only if some
      // descendant is both persistable and concrete, and null descendants mean false.
      if (!classInfo.isPersistable())
      {
        ClassInfo[] descendents = classInfo.getDescendentInfos();
        if (descendents != null)
        {
          for (int index = 0; index < descendents.length; index++)
        {
          if (descendents[index].isPersistable() &&
          descendents[index].isConcrete())
          {
            return true;
          }
        }
          return false;
        }
          return false;
      }
          return true;
        }
        catch (WTException e)
        {
      // Introspection failures surface as a WTIntrospectionException.
      throw new WTIntrospectionException(e);
        }
  }


    private void checkPersistable(Class clazz) throws QueryException
    {
        try
        {
            ClassInfo  classInfo = WTIntrospector.getClassInfo(clazz);
            // A class that fails isTargetPersistable is rejected, and its name is passed as the
            // message argument.
            if (!isTargetPersistable(classInfo))
            {
                Object[] args = new Object[1];
                args[0] = clazz.getName();
                throw new QueryException(RESOURCE, "109", args);
            }
        } catch (WTIntrospectionException e)
        {
          throw new QueryException(e);
        }
    }

    protected void initialize(Class[] classes, QuerySpecStatementBuilder builder) throws QueryException {
        try {
            // Classes are appended and selected before the statement builder exists.
            // appendClassList does not touch the builder, so this order works.
            if (classes != null)
                for (int i=0; i<classes.length; i++)
                    appendClassList(classes[i], true);

            if (builder == null)
                statementBuilder = new QuerySpecStatementBuilder();
            else
                statementBuilder = builder;
            // Binds the builder to this spec whether it is new or supplied by the caller.
            statementBuilder.setQuerySpec(this);
        }
        catch (WTPropertyVetoException e) {
            throw new QueryException(e);
        }
    }

    private int[] buildIndicies(int n, int value) {
        int[] fromIndicies = null;
        // A non-positive count gives null rather than an empty array.
        if (n > 0) {
            fromIndicies = new int[n];
            for (int i=0; i<n; i++)
                fromIndicies[i] = value;
        }
        return fromIndicies;
    }

    //--------------------------------------------------------------------------
    // Package Methods
    //--------------------------------------------------------------------------

    void appendSelect(ItemBuilder itemBuilder) throws QueryException {
        // Any item appended through here marks the spec as selecting beyond the plain class list.
        querySet = true;
        resultBuilder.addItemBuilder(itemBuilder);
    }

    public void setQueryLimit(int limit) {
        ((BasicResultCursor)resultCursor).setQueryLimit(limit);
    }

    /**
     * Sets whether concurrent mode is enabled for this query.
     */
    public void setConcurrentEnabled(boolean b) throws WTPropertyVetoException {
        this.concurrentEnabled = b;
    }

    /**
     * Returns true if concurrent mode is enabled for this query.
     */
    public boolean isConcurrentEnabled() {
        return this.concurrentEnabled;
    }
	/**
	 * Gets the statement text representing the QuerySpec
	 * prototype, without bind parameter substitution.
	 **/
	public String toString()
	{
		// Renders SELECT, FROM, WHERE, GROUP BY and ORDER BY, then the join string, the useBind
		// flag and the raw bind list. Bind values are not substituted into the text.
		StringBuffer stringBuffer = new StringBuffer();
		try
		{
			getSelectString(stringBuffer);
			stringBuffer.append('\n');
			getFromString(stringBuffer);
			stringBuffer.append('\n');
            if ( getConditionCount() > 0 )
			{
				stringBuffer.append(" WHERE ").append(whereClause.toString()).append('\n');
			}
			// An empty group by clause is left out here, although getGroupBy alone would still
			// render it.
			if ( groupByClause != null && groupByClause.getCount() > 0 )
			{
				stringBuffer.append(" GROUP BY ").append(getGroupBy()).append('\n');
			}
			String orderBy = getOrderBy();
			if ( orderBy != null )
			{
				stringBuffer.append(" ORDER BY ").append(orderBy).append('\n');
			}
			stringBuffer.append("joins=").append(statementBuilder.getJoinString());
			stringBuffer.append('\n');
			stringBuffer.append("useBind=").append(isUseBind()).append(' ');
			stringBuffer.append(statementBuilder.getSingleBindParameters());
		}
		catch ( QueryException e )
		{
			// On a QueryException the trace is printed and an empty string is returned.
			e.printStackTrace();
			stringBuffer = new StringBuffer();
		}
		return stringBuffer.toString();
	}
	/**
	 * Utility method used by clone() methods
	 * @param o the new QuerySpec, which is a clone of the given QuerySpec
	 * @param that the given or old querySpec
	 **/
    protected static void clone(QuerySpec o, QuerySpec that, boolean cloneStatementBuilder) throws WTException
	{
		try
		{
			// The scalar settings are copied directly. The clauses, from clause, select list,
			// hints, correlated list, result builder and cursor are replaced with their own
			// clones. joinOrder is copied as a reference and is shared.
			o.querySet = that.querySet;
			o.distinct = that.distinct;
			o.useBind  = that.useBind;
			o.joinOrder = that.joinOrder;
			o.orderByClause = (that.orderByClause == null) ? null : (OrderByClause)that.orderByClause.clone();
			o.groupByClause = (that.groupByClause == null) ? null : (GroupByClause)that.groupByClause.clone();

			o.havingClause = (that.havingClause == null) ? null : (ConditionsClause)that.havingClause.clone();

			o.whereClause = (WhereClause)that.whereClause.clone();

			o.fromClause = (FromClause)that.fromClause.clone();

			o.selectList = (Vector)that.selectList.clone();
			o.hintsVector = (that.hintsVector == null) ? null : (Vector)that.hintsVector.clone();	

			o.correlatedClassAttributes = ((that.correlatedClassAttributes == null))
                                     ? null
                                     : (List)(((ArrayList)that.correlatedClassAttributes).clone());
		    // When false, the target keeps the statement builder it already has, and that builder
		    // stays bound to the target.
		    if (cloneStatementBuilder) {
		        o.statementBuilder = (QuerySpecStatementBuilder)that.statementBuilder.clone();
		        o.statementBuilder.setQuerySpec(o);
		    }

		    o.resultBuilder = (SequentialResultBuilder)that.resultBuilder.clone();
		    o.resultCursor = (BasicResultCursor)(((BasicResultCursor)that.resultCursor).clone());

		    // advancedQueryEnabled is copied even though it is transient for serialization.
		    o.setAdvancedQueryEnabled(that.isAdvancedQueryEnabled());
			o.aggregateSelect = that.isAggregateSelect();
			o.setLock(that.isLock());

			o.concurrentEnabled = that.concurrentEnabled;
		}
		catch (WTPropertyVetoException e)
		{
			throw new WTException(e);
		}
	}

    public int assignCompoundUnionAllPrefix(CompoundResultBuilder compositeResultBuilder, int compoundPrefix) {
        // Tags this spec's result builder with the prefix, registers it under that prefix, and
        // returns the next free prefix. For example, a prefix of 3 maps 3 to this builder and
        // returns 4.
        getResultBuilder().setCompoundPrefix(compoundPrefix);
        compositeResultBuilder.getPrefixToResultBuilderMap().put(new Integer(compoundPrefix), getResultBuilder());
        return ++compoundPrefix;
    }

    public void assignCompoundNonUnionAllResultBuilder(HomogeneousCompoundResultBuilder hlcrb) {
        hlcrb.setFirstComponentResultBuilder(getResultBuilder());
    }

    /**
     * Method invoked to bind paging session id to query specification
     */
    public void bindPagingSessionId(long id) {
        // The session id goes into bind slot 0. It becomes a String or a Long to match the type of
        // the value already there.
        Object bindParameter = getBindParameterAt(0);
        Object sessionId = (ConstantExpression.isStringBased(bindParameter))
                         ? (Object)Long.toString(id)
                         : (Object)new Long(id);
        setBindParameterAt(sessionId, 0);
    }

    /**
     * Method invoked to obtain component statement spec to use when setting up paging.
     */
    public QuerySpec getFirstQuerySpecComponent() {
        // A plain spec is its own single component, so it returns itself.
        return this;
    }

    public Vector getCompoundPagingFetchComponent() {
        Vector components = new Vector(1);
        components.add(this);
        return components;
    }

    public void setBindParameterAt(Object parameter, int i) {
        // A slot holding exactly the placeholder string " DUMMY_BINDPARAMETER " is left untouched.
        // Any other slot is overwritten.
        Object placeholder = statementBuilder.getSingleBindParameters().elementAt(i);
        if (!(placeholder instanceof String) ||
            !((String)placeholder).equals(" DUMMY_BINDPARAMETER ")) {
            statementBuilder.getSingleBindParameters().setElementAt(parameter, i);
        }
    }
    
	/**
	 * Reads the current layout in writeExternal's order, ending with concurrentEnabled. It always
	 * returns true.
	 */
	private boolean readVersion_980331498418863721L(ObjectInput in, long version, boolean useWeakObjectTable)
			throws java.io.IOException, ClassNotFoundException {
		boolean updatedDatabase = true;

		this.aggregateSelect = in.readBoolean();
		this.correlatedClassAttributes = (List) in.readObject();
		this.distinct = in.readBoolean();
		this.fromClause = (FromClause) in.readObject();
		this.groupByClause = (GroupByClause) in.readObject();
		this.havingClause = (ConditionsClause) in.readObject();
		this.hintsVector = (Vector) in.readObject();
		this.joinOrder = (int []) in.readObject();
		this.lock = in.readBoolean();
		this.orderByClause = (OrderByClause) in.readObject();
		this.querySet = in.readBoolean();
		this.resultBuilder = (SequentialResultBuilder) in.readObject();
		this.resultCursor = (ResultCursor) in.readObject();
		this.selectList = (Vector) in.readObject();
		this.statementBuilder = (QuerySpecStatementBuilder) in.readObject();
		this.useBind = in.readBoolean();
		this.whereClause = (WhereClause) in.readObject();
		this.concurrentEnabled = in.readBoolean();

		return updatedDatabase;
	}

}
