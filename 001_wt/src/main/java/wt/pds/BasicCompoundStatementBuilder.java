/*
 * Builds one SQL set-operation statement from the component statement specs of a compound query,
 * joining each component's single SQL string with the set operator and an optional ORDER BY.
 * buildSQL runs each nested builder with the caller's attribute map info and access-controller
 * processor. When components differ in their number of access-controlled tables, it swaps in a
 * CompoundAccessController for the duration of the build. Externalization writes a version UID,
 * the superclass state, then three fields, and reading dispatches on that UID to the current or
 * older layout. getChunkableComponents and isQueryChunkSupported decide which parts of the query
 * can be chunked through bind parameters.
 */
package wt.pds;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.dataservice.DataServiceFactory;
import wt.fc.EvolvableHelper;
import wt.log4j.LogR;
import wt.pom.PersistenceException;
import wt.pom.WTConnection;
import wt.query.CompoundQuerySpec;
import wt.query.FromClause;
import wt.query.OrderByClause;
import wt.query.QuerySpec;
import wt.query.SetOperator;
import wt.query.TableExpression;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * Subclasses supply the component list and the set operator; this class turns them into one
 * compound SQL statement and gathers the components' bind parameters.
 */
public abstract class BasicCompoundStatementBuilder extends BasicStatementBuilder implements Externalizable {
    private static final String RESOURCE = "wt.pds.pdsResource";
    private static final String CLASSNAME = BasicCompoundStatementBuilder.class.getName();
    /**
     * When true and there is more than one component, each component's SQL is wrapped in
     * parentheses before the parts are combined.
     */
    private boolean includeNestedParantheses = false;
    /**
     * When true, the outer ORDER BY is taken from the first component that has one instead of from
     * orderBy, and query chunking is refused.
     */
    private boolean useComponentOrderBy = false;
    /**
     * Used as the outer ORDER BY only when useComponentOrderBy is false and it holds at least one
     * item; a non-empty clause also disables chunking.
     */
    private OrderByClause orderBy = new OrderByClause();

    static final long serialVersionUID = 1L;
    public static final long EXTERNALIZATION_VERSION_UID = -5952755700188580950L;
    protected static final long OLD_FORMAT_VERSION_UID = 2766227871455172617L;
    /**
     * Looked up once through DataServiceFactory by getDMLGenerator and shared by all instances.
     */
    private static DMLGenerator dmlGenerator = null;

    private static final Logger LOGGER = LogR.getLogger("wt.pds.general");

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
	// The UID goes first so readExternal can choose the layout; the fields after the superclass
	// state must stay in the order readVersion_5952755700188580950L reads them.
	output.writeLong(EXTERNALIZATION_VERSION_UID);
	super.writeExternal(output);
	output.writeBoolean(includeNestedParantheses);
	output.writeObject(orderBy);
	output.writeBoolean(useComponentOrderBy);
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
	long version = input.readLong();
	readVersion(this, input, version, false, false);
    }

    /**
     * Returns whether the stream data was consumed; partialRead is true only on the nested retry
     * from readOldVersion, after the superclass state has already been read.
     */
    protected boolean readVersion(BasicCompoundStatementBuilder obj, ObjectInput input, long version, boolean superCalled,
	    boolean partialRead) throws IOException, ClassNotFoundException {
	boolean consumed = true;
	long minVersion = 2766227871455172617L;
	// Current layout: superclass state, unless already read, then the three fields in write order.
	if (version == EXTERNALIZATION_VERSION_UID) {
	    consumed = readVersion_5952755700188580950L(input, version, partialRead);
	} else {
	    // Any other UID is handled as an older layout; when reading through PDSObjectInput, a
	    // rewrite is requested so the stored object is saved again in the current format.
	    consumed = readOldVersion(input, version, superCalled, partialRead);
	    if (input instanceof PDSObjectInput) {
		EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
	    }
	}
	return consumed;
    }

    private boolean readOldVersion(ObjectInput input, long version, boolean superCalled, boolean partialRead)
	    throws IOException, ClassNotFoundException {
	boolean consumed = true;
	// This older layout holds only this class's three fields, with no superclass data before them.
	if (version == OLD_FORMAT_VERSION_UID) {
	    includeNestedParantheses = input.readBoolean();
	    orderBy = (OrderByClause) input.readObject();
	    useComponentOrderBy = input.readBoolean();
	} else {
	    // On the nested retry an unknown UID cannot be passed to the superclass a second time, so
	    // it is rejected as incompatible.
	    if (partialRead) {
		throw new InvalidClassException(CLASSNAME, "Local class not compatible: "
			+ "stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID="
			+ EXTERNALIZATION_VERSION_UID);
	    }
	    // Otherwise the UID is handed to the superclass, which reads its own part of the stream.
	    consumed = super.readVersion(this, input, version, false, false);

	    // After the superclass part is consumed, a fresh UID for this class's fields is read and
	    // dispatched with partialRead true, unless superCalled is set or the version equals the
	    // literal tested here.
	    if (consumed && !superCalled && version != 6381643904732273827L)
		readVersion(this, input, input.readLong(), false, true);
	}
	return consumed;
    }

    public boolean isIncludeNestedParantheses() {
	return includeNestedParantheses;
    }

    public void setIncludeNestedParantheses(boolean includeNestedParantheses) {
	this.includeNestedParantheses = includeNestedParantheses;
    }

    public boolean isUseComponentOrderBy() {
	return useComponentOrderBy;
    }

    public void setUseComponentOrderBy(boolean useComponentOrderBy) {
	this.useComponentOrderBy = useComponentOrderBy;
    }

    public abstract SetOperator getSetOperator();

    public OrderByClause getOrderBy() {
	return orderBy;
    }

    public abstract Vector getComponents();

    /**
     * Build the SQL step for this StatementSpec.
     * 
     * @param rBuilder
     *            ResultBuilder to be used to build the result.
     * @param connection
     *            WTConnection that represents the DB session being used.
     * @param isComponent
     *            True if the StatementBuilder being processed is a component of another StatementBuilder.
     * @param useBind
     *            Passed on to the components, combined with the chunking support of this query.
     * @return Array of SQL that will be used by this StatementSpec to read results.
     * @exception PersistenceException
     *                is thrown if there is a problem building the SQL.
     */
    @Override
    @SuppressWarnings("unchecked")
    public String[] buildSQL(ResultBuilder rBuilder, WTConnection connection, boolean isComponent, boolean useBind)
	    throws PersistenceException {
	// Stays null when no SQL is produced, for example when an empty component makes the whole
	// INTERSECT empty.
	String[] sqlSteps = null;
	Vector components = this.getComponents();
	int stmtCount = components.size();

	if (LOGGER.isDebugEnabled())
	    LOGGER.debug("buildSQL(): size=" + stmtCount);

	// A compound query with no components cannot be built.
	if (stmtCount == 0)
	    throw new PersistenceException(RESOURCE, "16", null);

	String setOperator = getDMLGenerator().getSetOperatorString(getSetOperator());
	String[] componentSteps = new String[stmtCount];
	int componentStep = 0;
	AttributeMapInfo attrInfo = rBuilder.getAttributeMapInfo();
	AccessControllerProcessor acProcessor = rBuilder.getAccessControllerProcessor();
	// Parentheses are added only when there is more than one component to separate.
	boolean useParens = includeNestedParantheses && stmtCount > 1;
	int success = 0;
	int maxFromAC = 0;
	int rtn = 0;
	AccessController orgAcTorch = null;
	// The processor's access controller is replaced during the build and restored in finally, so
	// the swap, the nested builds and the restore all happen under one lock on that shared
	// processor.
	synchronized (acProcessor) {
	    orgAcTorch = acProcessor.getAccessController();
	    try {
		// Zero means every component has the same number of access-controlled tables, and the
		// original controller is kept; with counts 2 and 3 the compound controller gets a max
		// count of 3.
		maxFromAC = getMaxFromAccessControlled(components);
		if (maxFromAC != 0) {
		    CompoundAccessController compAcTorch = new CompoundAccessController(orgAcTorch);
		    compAcTorch.setMaxCount(maxFromAC);
		    acProcessor.setAccessController(compAcTorch);
		}

		// Components are asked to bind only when the caller wants binding and this compound
		// supports chunking.
		boolean qsuse = useBind && isQueryChunkSupported();
		// The loop also ends early once success reaches stmtCount, which the empty-component
		// shortcuts below force.
		while ((componentStep < stmtCount) && success != stmtCount) {
		    StatementSpec stmtSpec = (StatementSpec) components.elementAt(componentStep);
		    ResultBuilder nestedRBuilder = stmtSpec.getResultBuilder();
		    // Nested result builders share the outer attribute map info and access-controller
		    // processor, so every component maps and checks access through the same objects.
		    nestedRBuilder.setAttributeMapInfo(attrInfo);
		    nestedRBuilder.setAccessControllerProcessor(acProcessor);
		    StatementBuilder nestedBuilder = stmtSpec.getStatementBuilder();
		    // Registers the nested result builder under its component index before its SQL is
		    // built.
		    rBuilder.setCurrentResultBuilder(nestedRBuilder, componentStep);
		    Throwable throwable = null;
		    String[] sqlArray = nestedBuilder.buildSQL(rBuilder, connection, true, qsuse);
		    // A null array means the component yields no rows; it counts as a success and its slot
		    // in componentSteps stays null.
		    if (sqlArray == null) {
			if (LOGGER.isDebugEnabled())
			    LOGGER.debug("buildSQL(): emptyComponent=" + stmtSpec);
			success++;
			// One empty operand makes INTERSECT empty, and an empty first operand makes MINUS
			// empty; for example, with A MINUS B and A empty, no SQL is built at all.
			if (getSetOperator().getValue().equals(SetOperator.INTERSECT.getValue())) {
			    success = stmtCount;
			    break;
			} else if (getSetOperator().getValue().equals(SetOperator.MINUS.getValue()) && (componentStep == 0)) {
			    success = stmtCount;
			    break;
			}
		    } else {
			int sqlCount = sqlArray.length;
			// Each component must yield exactly one SQL string; a multi-step component cannot be
			// placed inside a set operation.
			if (sqlCount == 1) {
			    componentSteps[componentStep] = sqlArray[0];
			    if (LOGGER.isDebugEnabled())
				LOGGER.debug("buildSQL(): componentIndex=" + componentStep + " useBind="
					+ stmtSpec.isUseBind() + " sql=" + componentSteps[componentStep]);
			    if (useParens && componentSteps[componentStep] != null) {
				StringBuffer sBuf = new StringBuffer(componentSteps[componentStep].length() + 2);
				sBuf.append('(').append(componentSteps[componentStep]);
				sBuf.append(')');
				componentSteps[componentStep] = sBuf.toString();
			    }

			} else {
			    throw new PersistenceException(RESOURCE, "17", null);
			}
		    }
		    componentStep++;
		} // while
		// SQL is built when at least one component produced a string; with UNION over three
		// components and one empty, success is 1, so two strings and one null slot go to the
		// generator.
		if (success < stmtCount && componentStep > 0) {
		    String orderBy = null;
		    // Nested compounds get no ORDER BY of their own.
		    if (!isComponent) // only apply on the outermost statement
			orderBy = getOrderByString();
		    String cmpStmt = getDMLGenerator().buildCompoundStatement(componentSteps, setOperator, orderBy);
		    sqlSteps = new String[] { cmpStmt };
		}
		// Stored even when null, so this builder records that it produced no statement.
		setSqlStatements(sqlSteps);
	    } catch (PersistenceException pe) {
		throw pe;
	    } catch (WTException we) {
		throw new PersistenceException(we);
	    } catch (WTPropertyVetoException we) {
		throw new PersistenceException(we);
	    } finally {
		// restore original
		if (maxFromAC != 0) {
		    // Restores the controller only when one was swapped in above.
		    acProcessor.setAccessController(orgAcTorch);
		}
	    }
	}

	return sqlSteps;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Vector getStatementBindParameters(int stmtNum) throws PersistenceException {
	// Concatenates, in component order, the bind parameters of every component that produced a
	// statement; stmtNum is not consulted because the compound yields a single statement.
	Vector stmtBindParams = new Vector();
	Vector components = this.getComponents();
	Enumeration e = components.elements();
	while (e.hasMoreElements()) {
	    StatementSpec spec = (StatementSpec) e.nextElement();
	    StatementBuilder stmtBuilder = spec.getStatementBuilder();
	    if (stmtBuilder.getStatementCount() > 0) {
		// buildSQL rejects components with more than one statement, so each one's parameters are
		// at index 0.
		Vector binds = stmtBuilder.getStatementBindParameters(0);
		appendBindParameter(binds, stmtBindParams);
	    }
	}

	return stmtBindParams;
    }

    @SuppressWarnings("unchecked")
    public ArrayList getChunkableComponents() throws WTException {
	final Vector components = getComponents();
	final int size = components == null ? 0 : components.size();
	ArrayList chunkableCompoments = null;
	ArrayList removedList = null;
	for (int i = 0; i < size; i++) {
	    StatementSpec spec = (StatementSpec) components.elementAt(i);
	    if (spec instanceof CompoundQuerySpec) {
		CompoundStatementBuilder ccBuilder = (CompoundStatementBuilder) ((CompoundQuerySpec) spec)
			.getStatementBuilder();
		ArrayList list = ccBuilder.getChunkableComponents();
		if (list != null && list.size() > 0) {
		    if (chunkableCompoments == null)
			chunkableCompoments = new ArrayList();
		    chunkableCompoments.addAll(list);
		}
	    } else {
		if (spec instanceof QuerySpec) {
		    QuerySpecStatementBuilder qsBuilder = (QuerySpecStatementBuilder) ((QuerySpec) spec)
			    .getStatementBuilder();
		    if (qsBuilder.getChunkProcessorCount() == 1 && qsBuilder.isQueryChunkingSupported()) {
			if (chunkableCompoments == null)
			    chunkableCompoments = new ArrayList();
			chunkableCompoments.add(spec);
			if (removedList == null)
			    removedList = new ArrayList();
			removedList.add(spec); // pass onto parent to adjust
		    }// if 1- chunkProcessor & queryChunking supported
		}// if QuerySpec
	    }// else other stmt builders
	}// for

	// remove the chunkable components from this compound query
	int removedSize = removedList == null ? 0 : removedList.size();
	for (int i = 0; i < removedSize; i++) {
	    // Removal happens after the scan so indices do not shift while iterating.
	    components.remove(removedList.get(i));
	}

	int newOrigCount = components == null ? 0 : components.size();
	int newChunkedCount = chunkableCompoments == null ? 0 : chunkableCompoments.size();
	// An empty result is reported as null rather than as an empty list.
	return (chunkableCompoments == null || chunkableCompoments.size() == 0) ? null : chunkableCompoments;

    }

    private boolean readVersion_5952755700188580950L(ObjectInput input, long version, boolean isLocalClass)
	    throws IOException, ClassNotFoundException {
	// isLocalClass carries partialRead: when true, the superclass state was already read on the
	// readOldVersion path, so only this class's three fields remain.
	if (!isLocalClass)
	    super.readExternal(input);
	includeNestedParantheses = input.readBoolean();
	orderBy = (OrderByClause) input.readObject();
	useComponentOrderBy = input.readBoolean();
	return true;
    }

    private DMLGenerator getDMLGenerator() {
	if (dmlGenerator == null) {
	    dmlGenerator = (DMLGenerator) DataServiceFactory.getDefault().get(DMLGenerator.class);
	}
	return dmlGenerator;
    }

    @SuppressWarnings("unchecked")
    protected String getOrderByString() throws WTException {
	String orderByString = null;
	// Components are scanned in order, recursing into nested compounds, and the first non-null
	// ORDER BY wins; for [Q1 with none, Q2 with one], Q2's clause is used. buildSQL rejects an
	// empty component list before this is reached.
	if (useComponentOrderBy) {
	    // Use the orderBy specified on one of the components of the compound query. If none are specified
	    // don't use an order by clause.
	    Vector components = getComponents();
	    int size = components.size();
	    int pos = 0;
	    while (true) {
		StatementSpec spec = (StatementSpec) components.elementAt(pos);
		if (spec instanceof QuerySpec) {
		    orderByString = ((QuerySpec) spec).getOrderBy();
		    if (orderByString != null)
			break;
		} else if (spec instanceof CompoundQuerySpec) {
		    CompoundStatementBuilder statementBuilder = (CompoundStatementBuilder) ((CompoundQuerySpec) spec)
			    .getStatementBuilder();
		    orderByString = statementBuilder.getOrderByString();
		    if (orderByString != null)
			break;
		}
		// Ends after the last component when none had an ORDER BY, leaving the result null.
		if (pos == (size - 1))
		    break;
		pos++;
	    }
	} else {
	    // If one has count use it
	    if (orderBy.getCount() > 0) {
		// An orderBy with no items leaves the result null, so no ORDER BY is emitted.
		orderByString = orderBy.getClause(null, false, null, null);
	    }

	}
	return orderByString;
    }

    /**
     * Builds one flag per FROM position, set where a selected item's FROM index points at an
     * access-controlled table. Returns null when the components' FROM clauses differ in size. A
     * nested compound's flags are copied over those gathered so far.
     */
    private boolean[] getFromAccessControlled(Vector components) throws WTException {
	boolean[] acArray = null;
	int size = components.size();
	for (int i = 0; i < size; i++) {
	    StatementSpec spec = (StatementSpec) components.elementAt(i);
	    if (spec instanceof CompoundQuerySpec) {
		CompoundQuerySpec cSpec = (CompoundQuerySpec) spec;
		Vector subComponents = cSpec.getComponents();
		boolean[] subArray = getFromAccessControlled(subComponents);
		if (subArray == null) {
		    return null;
		}
		if (acArray == null) {
		    acArray = subArray;
		} else {
		    if (subArray.length != acArray.length) {
			return null;
		    } else {
			for (int j = 0; j < subArray.length; j++) {
			    acArray[j] = subArray[j];
			}
		    }
		}
	    } else {
		QuerySpec qSpec = (QuerySpec) spec;
		FromClause fromClause = qSpec.getFromClause();
		int fromCount = fromClause.getCount();
		if (acArray == null) {
		    acArray = new boolean[fromCount];
		} else if (fromCount != acArray.length) {
		    // FROM clauses of the components don't line up
		    return null;
		}
		ResultBuilder resultBuilder = qSpec.getResultBuilder();
		Vector list = resultBuilder.getItemBuilders();
		int listSize = list.size();
		for (int j = 0; j < listSize; j++) {
		    ItemBuilder itemBuilder = (ItemBuilder) list.elementAt(j);
		    int[] fromIndicies = itemBuilder.getFromIndicies();
		    if (fromIndicies != null) {
			int indexSize = fromIndicies.length;
			for (int k = 0; k < indexSize; k++) {
			    // Negative FROM indices are skipped.
			    if (fromIndicies[k] >= 0) {
				TableExpression tExp = fromClause.getTableExpressionAt(fromIndicies[k]);
				// A FROM index that the FROM clause cannot resolve raises a PersistenceException.
				if (tExp == null) {
				    System.out.println("Index=" + fromIndicies[k] + " query=" + qSpec);
				    throw new PersistenceException(RESOURCE, "18", null);
				}

				if (tExp.isAccessControlled()) {
				    acArray[fromIndicies[k]] = true;
				}
			    }
			}
		    }
		}
	    }
	}
	return acArray;
    }

    /**
     * Counts access-controlled tables per component, recursing into nested compounds, and returns
     * the largest count, or 0 when all counts are equal: [1,1] gives 0 and [1,3] gives 3. A nested
     * compound whose own counts are equal contributes 0.
     */
    private int getMaxFromAccessControlled(Vector components) throws WTException {
	// returns the Max number of AC from one of the Compound
	int max = -1;
	int size = components.size();
	boolean same = true;
	int[] cArray = new int[size];
	for (int i = 0; i < size; i++) {
	    StatementSpec spec = (StatementSpec) components.elementAt(i);
	    if (spec instanceof CompoundQuerySpec) {
		CompoundQuerySpec cSpec = (CompoundQuerySpec) spec;
		Vector subComponents = cSpec.getComponents();
		cArray[i] = getMaxFromAccessControlled(subComponents);
	    } else {
		QuerySpec qSpec = (QuerySpec) spec;
		FromClause fromClause = qSpec.getFromClause();
		int fromCount = fromClause.getCount();
		int count = 0;
		for (int j = 0; j < fromCount; j++) {
		    TableExpression tExp = fromClause.getTableExpressionAt(j);
		    if (tExp.isAccessControlled()) {
			if (LOGGER.isDebugEnabled())
			    LOGGER.debug("getMaxFromAccessControlled(): not access control for table:" + tExp);
			count++;
		    }
		}
		cArray[i] = count;
	    }
	}
	// Compare counts to determine the max
	for (int i = 0; i < size; i++) {
	    // same stays true only while each count equals the one before it.
	    if (same && i != 0)
		if (cArray[i] != cArray[i - 1])
		    same = false;
	    if (cArray[i] > max)
		max = cArray[i];
	}
	// if they are all the same set it to zero
	if (same)
	    max = 0;
	return max;
    }

    /**
     * Marks every FROM position flagged in acArray as requiring access control in each plain
     * query, recursing into nested compounds; acArray must be at least as long as every FROM
     * clause it is applied to.
     */
    private void setFromAccessControlRequired(Vector components, boolean[] acArray) {
	int size = components.size();
	for (int i = 0; i < size; i++) {
	    StatementSpec spec = (StatementSpec) components.elementAt(i);
	    if (spec instanceof CompoundQuerySpec) {
		CompoundQuerySpec cSpec = (CompoundQuerySpec) spec;
		Vector subComponents = cSpec.getComponents();
		setFromAccessControlRequired(subComponents, acArray);
	    } else {
		QuerySpec qSpec = (QuerySpec) spec;
		FromClause fromClause = qSpec.getFromClause();
		int fromCount = fromClause.getCount();
		for (int j = 0; j < fromCount; j++) {
		    if (acArray[j]) {
			fromClause.getTableExpressionAt(j).setAccessControlRequired(true);
		    }
		}

	    }
	}
    }
    

	/* 
 	* 1. compoundquery type UNION_ALL only
 	* 2. orderby is not taken from the component queries
 	* 3. compoundquery does not have orderby 
 	* 4. all nested compound queries support chunking as well
 	*/
  	public boolean isQueryChunkSupported() {
       	   // A compound never supports chunking when chunking is disabled.
       	   if (!isChunkingEnabled())
           	return false;
           SetOperator stype = this.getSetOperator();
           // Only UNION_ALL qualifies, compared by string form; every other operator returns
           // false.
           if (stype.toString().equals(SetOperator.UNION_ALL.toString())) {
              	if (isUseComponentOrderBy())
                  	return false;
                  OrderByClause obyClause = orderBy;
                  if (obyClause != null && obyClause.getCount() > 0)
                     	return false;
                  	Vector components = this.getComponents();
                  	int count = components == null ? 0 : components.size();
                  	// Only nested compounds are checked here; plain query components do not affect
                  	// the answer.
                  	for (int i = 0; i < count; i++) {
                     	StatementSpec spec = (StatementSpec) components.elementAt(i);
                     	if (spec instanceof CompoundQuerySpec && !((CompoundQuerySpec) spec).isQueryChunkSupported()) {
                        	return false;
             		}
				}
                  	return true;
               	}
                else {
           			return false;
                }
   	}

}
