package wt.query;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import wt.fc.EvolvableHelper;
import wt.introspection.PropertyDisplayName;
import wt.pds.BasicResultCursor;
import wt.pds.CompoundResultBuilder;
import wt.pds.CompoundStatementBuilder;
import wt.pds.HomogeneousCompoundResultBuilder;
import wt.pds.ItemBuilder;
import wt.pds.PDSObjectInput;
import wt.pds.QuerySpecStatementBuilder;
import wt.pds.ResultBuilder;
import wt.pds.ResultCursor;
import wt.pds.StatementBuilder;
import wt.pds.StatementSpec;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;

public class CompoundQuerySpec implements CloneableStatementSpec, CompoundComponentStatementSpec, Externalizable {

    /**
     * Resources
     */
    private static final String RESOURCE = "wt.query.queryResource";
    private static final String CLASSNAME = CompoundQuerySpec.class.getName();

    private transient boolean advancedQueryEnabled;

    private ResultCursor resultCursor = new BasicResultCursor();

    /**
     * The result builder for this query
     */
    private ResultBuilder resultBuilder;

    /**
     * The statement builder for this query.
     */
    private CompoundStatementBuilder statementBuilder = new CompoundStatementBuilder();

    /**
     * Whether this compound query spec is flagged for access by multiple threads.
     */
    private boolean concurrentEnabled = false;

    static final long serialVersionUID = 1;

    public static final long EXTERNALIZATION_VERSION_UID = -8991141558946199607L;

    protected static final long OLD_FORMAT_VERSION_UID = -4950663703959462598L;

    private transient StatementSpec thePrimary = null;

    private transient Boolean hasSameTable = null;
    
    /**
     * Default constructor.
     */
    public CompoundQuerySpec() {
    }


    /**
     * Save the state of this object to the ObjectOutput stream.
     * @param output java.io.ObjectOutput stream.
     * @exception IOExeption
     */
    public void writeExternal(ObjectOutput output) throws IOException {
        // The version is written first and the fields follow in a fixed order;
        // readVersion_8991141558946199607L reads them back in exactly this order, so both must
        // change together. Transient fields are not written.
        long l = EXTERNALIZATION_VERSION_UID;
        output.writeLong(l);
        output.writeObject(resultBuilder);
        output.writeObject(resultCursor);
        output.writeObject(statementBuilder);
        output.writeBoolean(concurrentEnabled);
    }

    /**
     * Restore the state of this object from the ObjectInputStream.
     * @param input   the input stream.
     * @exception IOExeption
     *                  , ClassNotFoundException
     */
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        readVersion(this, input, input.readLong(), false, false);
    }

    protected boolean readVersion(CompoundQuerySpec compoundquery, ObjectInput in, long saved, boolean md, boolean no)
            throws IOException, ClassNotFoundException {
        int count = 0;
        boolean b;
        // The current format ends with the concurrentEnabled flag; the old one lacks it, so that
        // flag keeps its default false.
        if( saved == EXTERNALIZATION_VERSION_UID ){
            b = readVersion_8991141558946199607L(in, saved, no);
        } else {
            b = readOldVersion(in, saved, md, no);
            // When read from persisted storage, an object in the old format is flagged so it gets
            // written back in the current format.
            if( in instanceof PDSObjectInput ){
                EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            }
        }
        return b;
    }

    private boolean readOldVersion(ObjectInput input, long externalizationVersionUID, boolean storage, boolean null_manager) throws IOException, ClassNotFoundException {
        // Only the two known version ids are accepted; any other raises InvalidClassException
        // naming both ids.
        if( externalizationVersionUID == OLD_FORMAT_VERSION_UID ){
            resultBuilder = (ResultBuilder) input.readObject();
            resultCursor = (ResultCursor) input.readObject();
            statementBuilder = (CompoundStatementBuilder) input.readObject();
        } else {
            throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" +  externalizationVersionUID + " local class externalizationVersionUID=" +  EXTERNALIZATION_VERSION_UID);
        }
        return true;
    }

    public boolean isAdvancedQueryEnabled() {
        return advancedQueryEnabled;
    }

    public void setAdvancedQueryEnabled(boolean enabled) {
        advancedQueryEnabled = enabled;
    }

    /**
     * When set to true, ordering will be determined by orderBy clause in the component query.
     */
    public boolean isUseComponentOrderBy( ){
        return statementBuilder.isUseComponentOrderBy();
    }
    
    public void setUseComponentOrderBy( boolean compoentOrderBy ) {
        statementBuilder.setUseComponentOrderBy( compoentOrderBy );
    }
    /**
     * Get the ResultCursor for this CompoundQuerySpec.
     */
    public ResultCursor getResultCursor() {
            ((BasicResultCursor) resultCursor).setQueryLimit(getQueryLimit());
        // The cursor's limit is refreshed from the components on every call, so it tracks
        // components added after the cursor was set; this cast needs the cursor to be a
        // BasicResultCursor.
        return resultCursor;
    }

    /**
     * Set the result cursor for this CompoundQuerySpec.
     */
    public void setResultCursor(ResultCursor resultCursor) throws WTPropertyVetoException {
        // A null cursor is vetoed with WTPropertyVetoException and the old cursor is kept.
        resultCursorValidate(resultCursor);
        this.resultCursor = resultCursor;
    }

    private void resultCursorValidate(ResultCursor newResultCursor) throws WTPropertyVetoException {
        if(newResultCursor == null) {
            Object args[] = {
                new PropertyDisplayName(CLASSNAME, "resultCursor")
            };
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "22", args, new PropertyChangeEvent(this, "resultCursor", resultCursor, newResultCursor));
        }
    }

    /**
     * The SetOperator for this CompoundQuerySpec.
     */
    public SetOperator getSetOperator() {
        return statementBuilder.getSetOperator();
    }

    /**
     * Set the SetOperator for this CompoundQuerySpec. Choose the appropriate
     * ResultBuilder. SetOperator.UNION_ALL = CompoundResultBuilder;
     * SetOperator.UNION, SetOperator.INTERSECT, SetOperator.MINUS =
     * HomogenousCompoundResultBuilder;
     *
     */
    public void setSetOperator(SetOperator setOperator) throws WTPropertyVetoException {
        statementBuilder.setSetOperator(setOperator);

        // Operators are compared by value. UNION ALL gets a CompoundResultBuilder; every other
        // operator gets a HomogeneousCompoundResultBuilder, replacing any builder set before.
        if(setOperator.getValue().equals(SetOperator.UNION_ALL.getValue())) {
            resultBuilder = new CompoundResultBuilder();
        } else {
            resultBuilder = new HomogeneousCompoundResultBuilder();
        }

        // The nesting check runs again after every change to the operator or the components.
        validateComponentNesting();
    }

    /**
     * The statement builder for this query.
     */
    public StatementBuilder getStatementBuilder() {
        return statementBuilder;
    }

    /**
     * Get the ResultBuilder associated with this CompoundQuerySpec. The
     * ResultBuilder of the primary component is returned if compound query spec's 
     * ResultBuilder is null.
     *
     * @return the ResultBuilder.
     */
    public ResultBuilder getResultBuilder() {
        // With no builder of its own, the primary component's builder is used; null when there are
        // no components.
        if (resultBuilder == null) {
            StatementSpec primary = getPrimary();
            return primary == null ? null : primary.getResultBuilder();
        }
        return resultBuilder;
    }

    /**
     * @return List of QuerySpec objects in the order they will be APPENDED.
     */
    public Vector getComponents() {
        return statementBuilder.getComponents();
    }

    /**
     * Set the list of QuerySpec objects in the order they will be APPENDED.
     *
     */
    public void setComponents(Vector newComponents) throws WTPropertyVetoException {
        statementBuilder.setComponents(newComponents);

        validateComponentNesting();

    }

    /**
     * Adds a component to the end of the list of QuerySpec or CompoundQuerySpec objects that
     * will be APPENDED to form this Compound Query Spec.
     *
     *@param newComponent
     */
    public void addComponent(StatementSpec newComponent) {
        // Adds to the builder's own vector, so the component list must not be null here.
        getComponents().addElement(newComponent);

        validateComponentNesting();
    }

    /**
     * Append an additional OrderBy Clause onto the end of the orderByClause.
     *
     *@param orderBy
     */
    public void appendOrderBy(OrderBy orderBy) throws QueryException {
        statementBuilder.getOrderBy().append(orderBy, null, null);
    }

    public boolean isQueryChunkSupported() {
        return  ((CompoundStatementBuilder) getStatementBuilder()).isQueryChunkSupported();
    }
    
    public ArrayList getChunkableComponents() throws WTException {
        return statementBuilder.getChunkableComponents();
    }
    
    public CloneableStatementSpec clone() {
        CompoundQuerySpec newClone = null; 
        try {
            newClone = new CompoundQuerySpec();
            // The operator is set first so the clone picks its result builder before components
            // are added. Components are cloned one by one and must implement
            // CloneableStatementSpec.
            newClone.setSetOperator(this.getSetOperator());
            Vector components = this.getComponents();
            int componentCount = components == null ? 0 : components.size();
            for (int i=0; i<componentCount; i++) {
                CloneableStatementSpec componentSpec = (CloneableStatementSpec) components.elementAt(i);
                newClone.addComponent(componentSpec.clone());
            }    
            // The cursor, order by, fetch size and component order-by setting are not copied; the
            // clone starts with fresh ones. advancedQueryEnabled is not copied either.
            newClone.concurrentEnabled = this.concurrentEnabled;
        }
        catch (WTPropertyVetoException e) {
            throw new WTRuntimeException(e);
        }
        catch (WTRuntimeException e) {
            throw new WTRuntimeException(e); 
        }
        return newClone; 
    }
    
    public Class getPrimaryClass() {
        StatementSpec primary = getPrimary();
        return primary == null ? null : primary.getPrimaryClass();
    }

    public boolean isSingleResultCompatible() {
        StatementSpec primary = getPrimary();
        return primary == null ? false : primary.isSingleResultCompatible();
    }
    
    /**
     * A null component list gives 0; otherwise the smallest component limit is used.
     */
    public int getQueryLimit() {
        Vector components = getComponents();       
        return components == null ? 0 : findMinimumLimit(components);
    }

    public boolean isAdvancedQuery() throws WTException {
        boolean result = false;
        SetOperator setOperator = getSetOperator();
        // MINUS and INTERSECT are always advanced; otherwise any advanced component makes the
        // whole query advanced.
        result = (setOperator == SetOperator.MINUS || setOperator == SetOperator.INTERSECT);
        if (!result) {
            Vector components = getComponents();
            int componentCount = components == null ? 0 : components.size();
            for (int i=0; i<componentCount; i++) {
                StatementSpec stateSpec = (StatementSpec) components.elementAt(i);
                if (stateSpec.isAdvancedQuery()) {
                    result = true;
                    break;
                }                
            }
        }

        return result;
    }
    
    public boolean isAggregateSelect() {
        boolean result = false;
        Vector components = getComponents();
        int componentCount = components == null ? 0 : components.size();
        for (int i=0; i<componentCount; i++) {
            StatementSpec stateSpec = (StatementSpec) components.elementAt(i);
            if (stateSpec.isAggregateSelect()) {
                result = true;
                break;
            }                
        }
        return result;
    }
    
    public List getCorrelatedClassAttributes() {
        // Stays null unless some component returns a non-null list; lists are concatenated in
        // component order.
        List correlatedAttributes = null;
        Vector components = getComponents();
        int componentCount = components == null ? 0 : components.size();
        for (int i=0; i<componentCount; i++) {
            List currentAttributes = ((StatementSpec) components.elementAt(i)).getCorrelatedClassAttributes();
            if (currentAttributes != null) {
                if (correlatedAttributes == null) {
                    correlatedAttributes = new ArrayList();
                }
                correlatedAttributes.addAll(currentAttributes);
            }    
        }
        return correlatedAttributes;
    }
  
    public boolean isUseBind() {
        // True when there are no components; otherwise true only if every component uses binds.
        boolean useBind = true;
        Vector components = getComponents();
        int componentCount = components == null ? 0 : components.size();
        for (int i=0; i<componentCount; i++) {
            StatementSpec componentSpec = (StatementSpec) components.elementAt(i);
            if (!componentSpec.isUseBind()) {
                useBind = false;
                break;
            }
        }
        return useBind;
    }

    public void setUseBind(boolean useBind) throws WTPropertyVetoException {
        Vector components = getComponents();
        int componentCount = components == null ? 0 : components.size();
        for (int i=0; i<componentCount; i++) {
            StatementSpec componentSpec = (StatementSpec) components.elementAt(i);
            componentSpec.setUseBind(useBind);
        }
    }
    
    /**
     * Get the fetchSize used to execute this statement.
     * 
     * @return The fetch size.
     */
    public int getFetchSize() {
        return getStatementBuilder().getFetchSize();
    }

    /**
     * Set the fetchSize used to execute this statement.
     * 
     * @param fetchSize The database fetch size.
     */
    public void setFetchSize(int fetchSize) throws WTPropertyVetoException {
        getStatementBuilder().setFetchSize(fetchSize);
    }
    
    public void setLocale(Locale locale) throws WTException {
        statementBuilder.getOrderBy().setLocale(locale);
    }

    public void setBindParameterAt(Object param, int index) {
        // A global bind index is mapped to one component. E.g. with components of 2 and 3
        // parameters, index 3 goes to the second component as local index 1. An index at or past
        // the total is ignored.
        int offset = 0;
        int parameterCount = 0;
        Vector components = getComponents();
        // The component list must not be null here.
        for (Enumeration enum2 = components.elements(); enum2.hasMoreElements();) 
        {
            StatementSpec stateSpec = (StatementSpec) enum2.nextElement();
            parameterCount = stateSpec.getBindParameterCount();
            if (index < offset + parameterCount) {
                stateSpec.setBindParameterAt(param, index - offset);
                break;
            }
            offset += parameterCount;
        }  
    }

    public int getBindParameterCount() {
        int parameterCount = 0;
        Vector components = getComponents();
        for (Enumeration enum2 = components.elements(); enum2.hasMoreElements();) 
        {
            parameterCount += ((StatementSpec) enum2.nextElement()).getBindParameterCount();
        }    
        return parameterCount;
    }
    
    private boolean readVersion_8991141558946199607L(ObjectInput objectinput, long l, boolean flag) 
        throws IOException, ClassNotFoundException {
        resultBuilder = (ResultBuilder) objectinput.readObject();
        resultCursor = (ResultCursor) objectinput.readObject();
        statementBuilder = (CompoundStatementBuilder) objectinput.readObject();
        concurrentEnabled = objectinput.readBoolean();
        return true;
    }  

    public boolean isIncludeNestedParantheses() {
        return statementBuilder.isIncludeNestedParantheses();
    }

    public void setIncludeNestedParantheses(boolean includeNestedParantheses) {
        statementBuilder.setIncludeNestedParantheses(includeNestedParantheses);
    }
    
    public void setConcurrentEnabled(boolean concurrentEnabled) throws WTPropertyVetoException {
        this.concurrentEnabled = concurrentEnabled;
    }

    public boolean isConcurrentEnabled() {
        return this.concurrentEnabled;
    }

    
    /**
     * Find the first non-empty component. A QuerySpec counts as non-empty when it
     * has tables; a nested CompoundQuerySpec is searched recursively.
     *
     * @return StatementSpec
     * @throws WTException
     */
    private StatementSpec findNonEmptyComponent() throws WTException {
        StatementSpec nonEmptyQuery = null;
        Vector components = getComponents();
        int componentCount = components == null ? 0 : components.size();
        // Stops at the first hit. A QuerySpec counts only if its tables array is non-empty;
        // components of other types are skipped.
        for (int i=0; nonEmptyQuery == null && i<componentCount; i++) {
            Object component = components.elementAt(i);
            if (component instanceof QuerySpec) {
                QuerySpec q = (QuerySpec) component;
                QuerySpecStatementBuilder sb = (QuerySpecStatementBuilder) q.getStatementBuilder();
                Vector[] tables = sb.getTables();
                if (tables != null && tables.length > 0) {
                    nonEmptyQuery = (StatementSpec) component;
                }
            }
            else if (component instanceof CompoundQuerySpec) {
                nonEmptyQuery = ((CompoundQuerySpec) component).findNonEmptyComponent();
            }
        }
        return nonEmptyQuery;
    }

    /**
     * Returns the first non-empty component, or the first component if none
     * is found. The result is cached.
     *
     * @return StatementSpec
     */
    private StatementSpec getPrimary() {
        // Computed once on first use and kept; the field is transient, so it is recomputed after
        // deserialization. A WTException during the search is printed and the first component is
        // used instead.
        if (thePrimary == null) {
            try {
                thePrimary = findNonEmptyComponent();
            }
            catch (WTException wte) {
                wte.printStackTrace();
            }
            if (thePrimary == null) {
                Vector components = getComponents();
                int componentCount = components == null ? 0 : components.size();
                if (componentCount > 0) {
                    thePrimary = (StatementSpec) components.firstElement();
                }
            }
        }

        return thePrimary;
    }

    /**
     * -1 means no limit. The first limited component after only unlimited ones seeds the minimum,
     * and later limits can only lower it. E.g. limits -1, 10, 5 give 5; all -1, or an empty list,
     * give -1.
     */
    private int findMinimumLimit(Vector components) {
        int count = 0;
        int min = -1;
        int noLimited = 0;
        for (Enumeration enum2 = components.elements(); enum2.hasMoreElements();) {
            StatementSpec stateSpec = (StatementSpec) enum2.nextElement();
            int nextLimit = stateSpec.getQueryLimit();
            count++;
            if (nextLimit == -1) {
               noLimited++;
            } else if (noLimited + 1 == count) {
                min = nextLimit;
            } else {
                if (nextLimit < min) {
                    min = nextLimit;
                }
            }
        }
        if (noLimited == count) {
            min = -1;
        }
        return min;
    }

    public String toString() {
        StringBuilder buffer = new StringBuilder();
        Vector comps = getComponents();

        // Components are separated by the set operator, and the order by clause follows the last
        // one.
        for (int i = 0; i < comps.size(); i++) {
            buffer.append(comps.get(i));
            buffer.append('\n');

            if ((i + 1) < comps.size()) {
                buffer.append(getSetOperator());
                buffer.append('\n');
            }
        }

        buffer.append(statementBuilder.getOrderBy());

        return buffer.toString();
    }

    /**
     * Recursively chains through all components and subcomponents of this
     * CompoundQuerySpec and accumulates a list of all of the QuerySpec objects
     * found. Returns a List of all QuerySpec components of this
     * CompoundQuerySpec, or null if this CompoundQuerySpec has none.
     * 
     * @return A List of all QuerySpec components of this CompoundQuerySpec, or
     *         null if this CompoundQuerySpec has none.
     */
    public List getAllComponentQuerySpecs() {
        List querySpecList = null;
        Vector components = getComponents();
        int componentCount = components == null ? 0 : components.size();
        for (int i = 0; i < componentCount; i++) {
            StatementSpec component = (StatementSpec) components.elementAt(i);
            querySpecList = getAllComponentQuerySpecs((StatementSpec) components.elementAt(i), querySpecList);
        }
        return querySpecList;
    }

    /**
     * Recursively chains through all components and subcomponents of this
     * CompoundQuerySpec and accumulates a list of all of the QuerySpec objects
     * found. Returns a List of all QuerySpec components of this
     * CompoundQuerySpec, or null if this CompoundQuerySpec has none. This is a
     * helper method which accepts a List which will be lazily instantiated when
     * the first QuerySpec is found.
     * 
     * @param component  The component to evaluate for QuerySpecs.
     * @param querySpecList  The List in which QuerySpecs found within the
     *            component will be added.
     * @return The resulting List of all QuerySpec components of this
     *         CompoundQuerySpec, or null if this CompoundQuerySpec has none.
     */
    public List getAllComponentQuerySpecs(StatementSpec component, List querySpecList) {
        // Depth-first, in component order; components that are neither QuerySpec nor
        // CompoundQuerySpec are ignored. The list is created only when the first QuerySpec is
        // found.
        if (component instanceof QuerySpec) {
            if (querySpecList == null) {
                querySpecList = new ArrayList();
            }
            querySpecList.add((QuerySpec) component);
        } else if (component instanceof CompoundQuerySpec) {
            Vector subComponents = ((CompoundQuerySpec) component).getComponents();
            int subComponentCount = subComponents == null ? 0 : subComponents.size();
            for (int i = 0; i < subComponentCount; i++) {
                StatementSpec subComponent = (StatementSpec) subComponents.elementAt(i);
                querySpecList = getAllComponentQuerySpecs((StatementSpec) subComponents.elementAt(i), querySpecList);
            }
        }
        return querySpecList;
    }

    /**
     * Examine the component ordering to determine whether nested parantheses is required.
     */
    private void validateComponentNesting() {
        // Parentheses are turned on when any component's operator differs from this one, a plain
        // QuerySpec counting as UNION ALL. E.g. a UNION over two QuerySpecs turns them on; a UNION
        // ALL over QuerySpecs leaves the flag unchanged. This method never turns the flag off, and
        // does nothing with no operator or fewer than two components.
        SetOperator setOp = getSetOperator();
        if (setOp != null) {
            Vector components = getComponents();
            int componentCount = components == null ? 0 : components.size();
            if (componentCount > 1) {
                for (int i = 0; i < componentCount; i++) {
                    Object next = components.get(i);
                    SetOperator nextOp = null;
                    if (next instanceof CompoundQuerySpec) {
                        nextOp = ((CompoundQuerySpec) next).getSetOperator();
                    } else if (next instanceof QuerySpec) {
                        nextOp = SetOperator.UNION_ALL;
                    }
                    if (nextOp == null || !setOp.equals(nextOp)) {
                        setIncludeNestedParantheses(true);
                        break;
                    }
                }
            }
        }
    }

    /**
     * For a UNION ALL, determines whether the components select from the same
     * table classes at each selected from index. The result is cached.
     */

    public boolean hasTheSameClassTables() throws WTException {
        // Computed once and cached in a transient field, so it is recomputed after
        // deserialization. True only for a UNION ALL in which, at every from-clause position the
        // components select from, some table class name appears more than once.
        if (hasSameTable != null)
            return hasSameTable;

        // Any other set operator is cached as false without looking at the components.
        if (!this.getSetOperator().getValue().equals(SetOperator.UNION_ALL.getValue())) {
            hasSameTable = Boolean.FALSE;
            return false;
        }
        
        Vector components = getComponents();
        int componentCount = components.size();
        int maxFroms = getMaxFroms(components);

        // booleanArray is indexed by the count of selected positions seen so far, while
        // fromIndexes and hashSetArray are indexed by the from-clause position itself.
        boolean[] fromIndexArray = new boolean[maxFroms];
        Boolean[] booleanArray = new Boolean[maxFroms];
        HashSet[] hashSetArray = new HashSet[maxFroms];

        for (int i = 0; i < componentCount; i++) {
            // Only the first QuerySpec of each component is examined, so a nested compound is
            // judged by its first leaf.
            QuerySpec qs = ((CompoundComponentStatementSpec) components.get(i)).getFirstQuerySpecComponent();
            FromClause fc = qs.getFromClause();
            boolean[] fromIndexes = new boolean[maxFroms];
            Vector itemBuilders = qs.getResultBuilder().getItemBuilders();
            StringBuffer sb = new StringBuffer();
            int itemNum = itemBuilders.size();
            for (int j = 0; j < itemNum; j++) {
                int[] indicies = ((ItemBuilder) itemBuilders.get(j)).getFromIndicies();
                int indiciesNum = indicies == null ? 0 : indicies.length;
                if (indiciesNum > 0) {
                    int index = indicies[0];
                    // Every from index of one selected item must be the same; an item spanning two
                    // from positions raises QueryException "91".
                    if (indiciesNum > 1) {
                        for (int m = 1; m < indiciesNum; m++) {
                            if (index != indicies[m]) {
                                throw new QueryException(RESOURCE, "91", null);
                            }
                        }
                    }
                    if (index >= 0)
                        fromIndexes[index] = true;
                }

            }
            int fromNum = 0;
            for (int k = 0; k < fc.getCount(); k++) {
                if (fromIndexes[k]) {
                    fromNum++;
                    // The first component starts each selected slot as false; a later match flips
                    // it to true.
                    if (i == 0) {
                        booleanArray[fromNum - 1] = Boolean.FALSE;
                    }
                    Vector tableList = fc.getTableExpressionAt(k).getTables();
                    for (int l = 0; l < tableList.size(); l++) {
                        Class type = ((TableExpression) tableList.get(l)).getTableClass();
                        if (type != null) {
                            String className = type.getName();

                            if (hashSetArray[k] == null) {
                                hashSetArray[k] = new HashSet();
                                hashSetArray[k].add(className);
                            } else if (hashSetArray[k].contains(className)) {
                                booleanArray[fromNum - 1] = Boolean.TRUE;
                                break;
                            } else {
                                hashSetArray[k].add(className);
                            }
                        }
                    }
                    // At the last component, a slot that never matched ends the check early with
                    // false.
                    if (i == componentCount - 1) {
                        if (booleanArray[fromNum - 1] == false) {
                            hasSameTable = Boolean.FALSE;
                            return false;
                        }
                    }
                }
            }
        }
        // Slots left null were never selected by the first component and are ignored.
        for (int n = 0; n < booleanArray.length; n++) {
            if (booleanArray[n] != null) {
                if (booleanArray[n] == false) {
                    hasSameTable = Boolean.FALSE;
                    return false;
                }
            }
        }
        hasSameTable = Boolean.TRUE;
        return true;

    }

    private int getMaxFroms(Vector components) {
        int componentCount = components.size();
        int[] fromNumbers = new int[componentCount];

        // Stays -1 when the list is empty; a nested compound contributes the largest count among
        // its own components.
        int maxFroms = -1;

        for (int i = 0; i < componentCount; i++) {
            StatementSpec stateSpec = (StatementSpec) components.elementAt(i);
            if (stateSpec instanceof CompoundQuerySpec) {
                fromNumbers[i] = getMaxFroms(((CompoundQuerySpec) stateSpec).getComponents());
            } else {
                fromNumbers[i] = ((QuerySpec) stateSpec).getFromClause().getCount();
            }
        }
        for (int i = 0; i < componentCount; i++) {
            if (fromNumbers[i] > maxFroms)
                maxFroms = fromNumbers[i];
        }
        return maxFroms;
    }
    
    /**
     * Recursively assign compound prefixes for UNION'd QuerySpecs.
     * Also, populate the prefixToResultBuilderMap of the top-level
     * compound result builder to tie-in each UNION statement prefix with its
     * corresponding result builder.
     * 
     * @param resultBuilder  the top-level CompoundResultBuilder
     * @param i  current prefix count
     * @return the new (incremented) prefix count
     */
    public int assignCompoundUnionAllPrefix(CompoundResultBuilder resultBuilder, int i) {
        // A UNION ALL passes the counter through its components so each gets its own prefix; any
        // other operator makes the whole set share one prefix.
        if (this.resultBuilder instanceof CompoundResultBuilder) {
            // set the prefix value for all union spec's components
            Vector components = getComponents();
            int componentCount = components.size();
            for (int k = 0; k < componentCount; k++) {
                i = ((CompoundComponentStatementSpec) components.elementAt(k)).assignCompoundUnionAllPrefix(resultBuilder, i);
            }
        } else {
            // recursively find the set of QuerySpecs which define this union set
            // i.e. all of its components, including unlimited levels of nested QuerySpecs
            List querySpecList = getAllComponentQuerySpecs();
            // Every QuerySpec in the set, at any depth, gets the same prefix i, and i maps to the
            // first one's result builder. E.g. a UNION of three QuerySpecs entered with i = 4
            // stamps all three with 4, maps 4 to the first builder and returns 5.
            int numSpecs = querySpecList == null ? 0 : querySpecList.size();
            ResultBuilder piResultBuilder = null;
            for (int j = 0; j < numSpecs; j++) {
                if (j == 0) {
                    piResultBuilder = ((QuerySpec) querySpecList.get(j)).getResultBuilder();
                }
                QuerySpec querySpec = (QuerySpec) querySpecList.get(j);
                ResultBuilder rb = querySpec.getResultBuilder();
                rb.setCompoundPrefix(i);
            }
            // With no QuerySpecs the map still gets i with a null builder, and i still advances.
            resultBuilder.getPrefixToResultBuilderMap().put(new Integer(i), piResultBuilder);
            i++;
        }
        return i;
    }

    /**
     * Recursively set the result builder for all compound component
     * statement spec.
     * @param resultBuilder  the top-level CompoundResultBuilder
     */
    public void assignCompoundNonUnionAllResultBuilder(HomogeneousCompoundResultBuilder resultBuilder) {
        Vector components = getComponents();
        int componentCount = components.size();
        
        // Only the first component is asked to assign, and only while the top-level builder has no
        // first component builder yet; at least one component is required.
        if (resultBuilder.getFirstComponentResultBuilder() == null)
            ((CompoundComponentStatementSpec) components.elementAt(0)).
                        assignCompoundNonUnionAllResultBuilder(resultBuilder);
    }
    
    /**
     * Set the paging session ID for all the components.
     * 
     * @param pagingSessionID The paging session ID
     */
    public void bindPagingSessionId(long pagingSessionID) {

        //Iterate through all of the components querySpecs and set bindPagingSessionID for all of them
        Vector components = getComponents();
        for (int i = 0; i < components.size(); i++) {
            ((CompoundComponentStatementSpec) components.get(i)).bindPagingSessionId(pagingSessionID);
        }
    }
    
    /**
     * Checks whether at least one of the components of this compound query spec
     * is distinct.
     *
     * @return - True if one of the component spec is distinct, false otherwise.
     */
    public boolean isDistinct() {
        boolean result = false;
        Vector components = this.getComponents();
        // Stops at the first distinct component; false when there are none.
        for (int i = 0; i< components.size(); i++) {
            CompoundComponentStatementSpec mainSpec = (CompoundComponentStatementSpec) components.get(i);
            result = mainSpec.isDistinct();
            if (result) {
                break;
            }
        }
        return result;
    }
    
    /**
     * Recursively get the first QuerySpec component of this CompoundQuerySpec.
     *
     * @return QuerySpec - the first component QuerySpec of this CompoundQuerySpec
     */
    public QuerySpec getFirstQuerySpecComponent()
    {
        // Descends through first components; an empty component list fails here.
        Object component = getComponents().elementAt(0);
        return ((CompoundComponentStatementSpec) component).getFirstQuerySpecComponent();
    }
    
    /**
     * 
     * Get the list of compound spec components to be fetched for compound paging
     * 
     * UNION ALL and UNION compounds include all of their components.
     * INTERSECT and MINUS include the first one.
     *
     * @return component spec to be fetched for compound paging.
     */
    @Override
    public Vector getCompoundPagingFetchComponent() {
    	Vector compoundPagingFetchComponent = new Vector();

    	// INTERSECT and MINUS return rows only from their first operand, so only the first
    	// component is fetched; UNION and UNION ALL draw rows from all of them.
    	if (getSetOperator().getValue().equals(SetOperator.UNION_ALL.getValue()) 
    			|| getSetOperator().getValue().equals(SetOperator.UNION.getValue())) {
    		Vector components = getComponents();
    		for (int i = 0; i < components.size(); i++) {
    			compoundPagingFetchComponent.addAll(((CompoundComponentStatementSpec) components.get(i))
    					.getCompoundPagingFetchComponent());
    		}
    	} else {
    		compoundPagingFetchComponent = ((CompoundComponentStatementSpec) getComponents().elementAt(0))
    				.getCompoundPagingFetchComponent();
    	}

    	return compoundPagingFetchComponent;
    }
    
}
