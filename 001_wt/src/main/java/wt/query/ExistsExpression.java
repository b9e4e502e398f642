package wt.query;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import wt.dataservice.DataServiceFactory;
import wt.fc.EvolvableHelper;
import wt.pds.DMLGenerator;
import wt.pds.PDSObjectInput;
import wt.pds.StandardDMLGenerator;
import wt.pds.StatementSpec;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * implementation for  subquery exists conditions
 */

public class ExistsExpression implements WhereExpression, Externalizable {
	private static final String RESOURCE = "wt.query.queryResource";
	private static final String CLASSNAME = ExistsExpression.class.getName();
	/**
	 * The offset stays -1 until setBindParameterIndicies runs. The count is only set by
	 * getBindParameter.
	 */
	private int bindParameterOffset = -1 ;
	private int bindParameterCount = 0 ;
	private StatementSpec subSelect ;
	private transient boolean advancedQueryEnabled;
	final static long serialVersionUID = 1L;
	/**
	 * @serial
	 */
	public static final long EXTERNALIZATION_VERSION_UID = 7665548879316450593L;

	/**
	 * @serial Old serial version UID.
	 */
	protected static final long OLD_FORMAT_VERSION_UID = 7847760918776509840L;

	/**
	 * Static instance of DMLGenerator.
	 */
	private static DMLGenerator dmlGenerator = null;

	/**
	 * The order count, offset, subSelect must match both readers. advancedQueryEnabled is
	 * transient and is not written.
	 */
	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		output.writeInt(bindParameterCount);
		output.writeInt(bindParameterOffset);
		output.writeObject(subSelect);
	}

	/**
	 * Read serialized object.
	 *
	 * @param input       <code>ObjectInput</code> stream for input object
	 * @throws ClassNotFoundException
	 * @throws IOException
	 * @see   Externalizable
	 */
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		readVersion(this, input, input.readLong(), false, false);
	}

	/**
	 * Read serialized object.
	 *
	 * @param input         ObjectInput stream
	 * @param latestVersion version UID of object being read
	 * @param blob          indicates if data for this object is retreived from database
	 * @param expect        indicates whether data is expected for this object
	 * @throws ClassNotFoundException
	 * @throws IOException
	 */
	protected boolean readVersion(ExistsExpression obj, ObjectInput input, long latestVersion, boolean blob, boolean expect)
	        throws IOException, ClassNotFoundException {
		boolean needToRewriteEvobj = true;
		if (latestVersion == EXTERNALIZATION_VERSION_UID) {
			needToRewriteEvobj = readVersion7665548879316450593L(input, latestVersion, expect);
		} else {
			// Old streams from a PDS blob trigger a rewrite into the current format.
			needToRewriteEvobj = readOldVersion(input, latestVersion, blob, expect);
			if (input instanceof PDSObjectInput) {
				EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
			}
		}
		return needToRewriteEvobj;
	}

	/**
	 * Read serialized object for old version(s).
	 *
	 * @param input    ObjectInput stream
	 * @param readUID  version UID of object being read
	 */
	private boolean readOldVersion(ObjectInput input, long readUID, boolean setupBlobProperty, boolean doToBlobPropertyFlag)
	        throws IOException, ClassNotFoundException {
		boolean retVal = true; // retVal is for determining if we need to rewrite the evolvable/blobbed
		// object

		if (readUID == OLD_FORMAT_VERSION_UID) {
			bindParameterCount = input.readInt();
			bindParameterOffset = input.readInt();
			subSelect = (wt.pds.StatementSpec) input.readObject();
		} else {
			StringBuffer buf = new StringBuffer("Local class not compatible:");

			buf.append(" stream classdesc externalizationVersionUID=");
			buf.append(readUID);

			buf.append(" local class externalizationVersionUID=");
			buf.append(EXTERNALIZATION_VERSION_UID);
			throw new InvalidClassException(CLASSNAME, buf.toString());
		}
		return retVal;
	}

	/**
	 * Required by Externalizable. subSelect stays null until readExternal fills it.
	 */
	public ExistsExpression() {
	}

	/*
		exists condition on the given subselect
	*/
	public ExistsExpression(StatementSpec subSelect) {
		this.subSelect = subSelect ;
	}

	/**
	 * returns the bind parameters of the subselect
	 * and records how many there are
	 * throws WTException
	 */
	public Object getBindParameter() throws WTException {
		try {
			// getExpression also disables chunking, so both see the subselect built the same way.
			subSelect.getStatementBuilder().setChunkingEnabled(false) ;
		} catch (WTPropertyVetoException wte ) {
			throw new WTException(wte) ;
		}
		// a subselect that gives no statement is written as 1 != 1, without parameters
		Object retval = getDMLGenerator().buildSubSelectStatement( subSelect, null )==null ? null : StandardDMLGenerator.buildBindParameters( subSelect ) ;
		// null counts as 0 parameters, a Vector as its size, and any other object as 1.
		// setBindParameterIndicies and getBindParameterFrom depend on this count.
		if ( retval==null ) {
			bindParameterCount = 0 ;
		} else if ( retval instanceof Vector ) {
			bindParameterCount = ((Vector)retval).size() ;
		} else {
			bindParameterCount = 1 ;
		}
		return retval ;
	}
	/*
		always returns zero
	*/
	public int getFromCount() {
		return 0 ;
	}
	/*
		always returns null
	*/
	public int[] getFromIndicies() {
		return null ;
	}
	/*
		returns  !this.isAdvancedQueryEnabled()
	*/
	public boolean isAdvancedQuery() throws WTException {
		// advancedQueryEnabled defaults to false, so this reports true until it is enabled.
		return !this.advancedQueryEnabled ;
	}
	/*
		returns  subselect.getCorreletedClassAttributes
	*/
	public List getCorrelatedClassAttributes() {
		// Requires a non-null subSelect.
		return subSelect.getCorrelatedClassAttributes() ;
	}

	/**
	 * Attribute advancedQueryEnabled for query
	 * @return boolean attribute
	 */
	public boolean isAdvancedQueryEnabled() {
		return this.advancedQueryEnabled;
	}

	/**
	 * Attribute advancedQueryEnabled for query
	 */
	public void setAdvancedQueryEnabled(boolean enabled) {
		this.advancedQueryEnabled = enabled;
	}
	/**
	 * validates the expression
	 * @param tables an array of tables used in the expressions
	 * @param offset index of first table in the array of
	 * tables to apply to this expression. Changes to indicate
	 * the index of the first table _not_ used in the expression
	 * @exception QueryException
	 *
	 * @return the next avaliable index in the array of tables
	 */
	public int validate(TableExpression tables[], int offset) throws QueryException
	{
		return 0 ;
	}
	/**
	 *  validates the expression
	 * @param aliases an array of aliases used in the expressions
	 * @param offset index of first alias in the array of
	 * aliases to apply to this expression. Changes to indicate
	 * the index of the first alias _not_ used in the expression
	 *
	 * @return the next avaliable index in the array of aliases
	 */
	public int setAliases(String aliases[], int offset) throws QueryException
	{
		return 0 ;
	}
	/*
		get a SQL representation for the query
		treats fromAliases as the correlated tables
	*/
	public String getExpression(boolean placeholders, Vector fromTables, Vector fromAliases)
		throws QueryException
	{
		String expr = null ;
		try {
			// Correlated attributes must be bound to outer tables before the subselect SQL is
			// built.
			this.handleCorrelatedAttributes(fromTables, fromAliases) ;
			subSelect.setUseBind(placeholders) ;
			subSelect.getStatementBuilder().setChunkingEnabled(false) ;
			expr = getDMLGenerator().buildSubSelectStatement( subSelect, null ) ;
			// no subselect statement yields an always false condition
			if (expr == null ) {
				// Always-false predicate. Otherwise the subselect text is prefixed with EXISTS.
				expr = " 1 != 1 " ;
			} else {
				expr = "EXISTS "+expr ;
			}
		} catch ( WTPropertyVetoException wtve ) {
			throw new QueryException(wtve) ;
		} catch ( WTException wte ) {
			throw new QueryException(wte) ;
		}
		return expr ;
	}
	/*
		always returns zero
	*/
	public int setFromIndicies(int[] indicies, int offset) {
		return 0 ;
	}

	/**
	 * returns a List of ClassAttribute instances that are
	 * are used in this expression. This list is used to
	 * ensure that joins are present to all <code>from</code>
	 * clauses referenced from
	 * <code>ClassAttribute</code> currentTable attributes that
	 * are part of this expression.
	 */
	public List getClassAttributes() {
		return null;
	}
	/**
	 * returns a WhereExpression without any conjoined
	 * sub-expressions that involve any attributes
	 * associated with the passed argument
	 */
	public WhereExpression getJoinConditions(String fromAlias) throws QueryException {
		return null ;
	}
	/**
	 * returns true if all classAttributes associated
	 * with this expression are associated with fromAlias arg
	 */
	public boolean isAllJoinConditions(String fromAlias) throws QueryException {
		return false;
	}
	public Set getJoinIndex() {
		return null ;
	}
	public WhereExpression getJoinConditions(JoinIndex joinIndex) {
		return null ;
	}
	public boolean isAllOuterNonJoinConditions() {
		return false ;
	}
	public Object getBindParameterFrom(Vector bindParameters) {
		if ( bindParameterCount==0 ) {
			return null ;
		} else if ( bindParameterCount==1 ) {
			// A single parameter is returned bare. Several are returned as a subList view: offset
			// 3 and count 2 give elements 3 and 4.
			return bindParameters.elementAt(bindParameterOffset) ;
		} else {
			return bindParameters.subList(bindParameterOffset, bindParameterOffset+bindParameterCount) ;
		}
	}

	public int setBindParameterIndicies(int startIndex ) {
		this.bindParameterOffset = startIndex ;
		// Returns the next free index: start 5 with 2 parameters gives 7.
		return this.bindParameterOffset+bindParameterCount ;
	}
	public WhereExpression getJoinConditions(java.util.Set idx ) {
		return null ;
	}
	public boolean isAllJoinConditions(java.util.Set idx) {
		return false ;
	}
	public boolean isAllJoinConditions(JoinIndex idx) {
		return false ;
	}

	public WhereExpression getJoinConditions(String fromAlias, boolean availForStar
) throws QueryException
	{
		return null;
	}
	public boolean isAllJoinConditions(String fromAlias, boolean availForStar) throws QueryException
	{
		return false;
	}
	public WhereExpression getJoinConditions(String fromAlias, int lhsIndex, boolean availForStar)
		throws QueryException
	{
		return null;
	}

	public void handleCorrelatedAttributes( Vector tables, Vector pathFroms ) {
		// tables must run parallel to pathFroms. Without pathFroms nothing is changed.
		int pathFromsSize = pathFroms==null ? 0 : pathFroms.size() ;
		if ( pathFromsSize>0 ) {
			// if there were from paths, and there were correlated attributes,
			// this means that we might have to set from indexes.
			List corTrs = getCorrelatedClassAttributes() ;
			if ( corTrs != null && corTrs.size() > 0 ) {

				int idx = 0 ;
				for (Iterator it = corTrs.iterator() ; it.hasNext() ;){
					ClassAttribute tr = (ClassAttribute)it.next() ;
					String fromAlias = tr.getFromAlias() ;
					if ( fromAlias != null ) {
						for (int ii=0; ii<pathFromsSize; ii++) {
								// Alias matching ignores case and takes the first match. An
								// attribute with a null or unmatched alias is bound to the table
								// at index 0.
								if ( fromAlias.equalsIgnoreCase( (String)pathFroms.elementAt(ii) ) ) {
									idx = ii ;
									break ;
								}
						}

					}
					tr.setCorrelatedTable((TableExpression)tables.elementAt(idx)) ;
					// Reset so each attribute defaults to index 0 again.
					idx = 0 ;
				}
			}
		}
	}
	public Object clone() {
		ExistsExpression exp = new ExistsExpression() ;
		exp.setAdvancedQueryEnabled(this.isAdvancedQueryEnabled()) ;
		exp.bindParameterOffset = bindParameterOffset ;
		exp.bindParameterCount = bindParameterCount ;
		// The clone shares the same subSelect reference. Only the counters and the flag are
		// copied.
		exp.subSelect = subSelect ;
		return exp ;
	}

	private boolean readVersion7665548879316450593L(ObjectInput input, long latestVersion, boolean expect) throws IOException, ClassNotFoundException {
		bindParameterCount = input.readInt();
		bindParameterOffset = input.readInt();
		subSelect = (StatementSpec) input.readObject();
		return true;
	}

	/**
	 * Return the JDBC driver dependent implementation of DMLGenerator.
	 * @return DMLGenerator Generator of DML for PersistenceBroker
	 */
	private DMLGenerator getDMLGenerator() {
		if (dmlGenerator == null) {
			dmlGenerator = (DMLGenerator) DataServiceFactory.getDefault().get(DMLGenerator.class);
		}
		return dmlGenerator;
	}

}
