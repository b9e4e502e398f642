package wt.query;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.fc.EvolvableHelper;
import wt.log4j.LogR;
import wt.pds.BasicStatementBuilder;
import wt.pds.PDSObjectInput;
import wt.pds.subStringIndex.SubStringIndexHelper;
import wt.pom.DBProperties;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/** 
     *  Represents a composite search condition as part of the WHERE clause of an
     *  SQL query.
    */
public class CompositeWhereExpression implements WhereExpression, Externalizable {

	private static final String CLASSNAME = CompositeWhereExpression.class.getName();

	private final static Logger LOGGER = LogR.getLogger("wt.query");
	
	private Vector expressions = new Vector();

	private LogicalOperator operator;

	/**
	 * This flag is transient, so it is false after deserialization. clone copies it explicitly.
	 */
	private transient boolean advancedQueryEnabled;

	static final long serialVersionUID = 1L;

	public static final long EXTERNALIZATION_VERSION_UID = -1584951209433131900L;

	@Override
    public void writeExternal(ObjectOutput output) throws IOException {
        
        // The version marker is written first, so readExternal can choose the matching format
        // before reading the fields.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        
        output.writeObject(expressions);
        output.writeObject(operator);
    }
    
	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
  		// The leading long chooses the reader. Any value other than the two known versions fails
  		// with InvalidClassException.
  		long sc = input.readLong();
		readVersion(this, input, sc, false, false);
	}
  
    /*
     * Reads the current format directly; any other recorded version is handed to
     * the old format reader, which rejects unknown versions.
     */
     protected boolean readVersion( CompositeWhereExpression currentThis, ObjectInput in, long recordedVersion, boolean skipHeader, boolean calledAsSuperClass) throws IOException, ClassNotFoundException {
      boolean readIt = true;
      if (recordedVersion == EXTERNALIZATION_VERSION_UID)
      {
      	readIt = readVersion_1584951209433131900L(in, recordedVersion, calledAsSuperClass);
	  }
	  else {
        readIt = readOldVersion( in, recordedVersion, skipHeader, calledAsSuperClass);
        // Data in the old format read from persistent storage asks to be written back in the
        // current format.
        if( in instanceof PDSObjectInput ) {
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();			
        }
	  }
	  
	  return readIt;
    }
    
    /**
     * The old version of the format.
     */
    protected static final long OLD_FORMAT_VERSION_UID = 7486016094733759889L;
    
    /**
     * This private method encapsulates the reading of old format
     * instances.
     * @param in The ObjectInput instance that contains the serialized data.
     * @param recordedVersion The version UID that was recorded with the data.
     * @throws java.io.IOException Thrown because (perhaps) of the usage of readObject,
     *         or as InvalidClassException if the recorded version is unknown.
     * @throws java.lang.ClassNotFoundException Thrown because (perhaps) of the usage of readObject.
     * @return The value true once the old format has been read.
     */
    private boolean readOldVersion( ObjectInput in, long recordedVersion, boolean skipHeader, boolean calledAsSuperClass) throws IOException, ClassNotFoundException {
    	boolean readIt = true;
      // The old layout has the same field order as the current one, a Vector followed by the
      // LogicalOperator.
      if (recordedVersion == OLD_FORMAT_VERSION_UID)
      {
      	expressions = (Vector) in.readObject();
		operator = (LogicalOperator) in.readObject();
	  }
	  else
	  {
	  	throw new InvalidClassException(CLASSNAME,
                                        "Local class not compatible:" +
                                        " stream classdesc " +
                                        "externalizationVersionUID=" +
                                        recordedVersion +
                                        " local class " +
                                        "externalizationVersionUID=" +
                                        EXTERNALIZATION_VERSION_UID);
	  }
	  
	  return readIt;
    }


    public Vector getExpressions() {
		return expressions;
	}


	public LogicalOperator getOperator() {
		return operator;
	}


	public void setOperator(LogicalOperator operator) {
		this.operator = operator;
	}


	public CompositeWhereExpression() {
		super();
	}

	/**
	 *Constructs an empty search condition
	 *@param operator the boolean operator to use to combine search criteria
	 */
	public CompositeWhereExpression( LogicalOperator operator) {
		this.operator = operator;
	}

	/**
	 * Adds components to the search condition
	 *@param we     the component to be added (a SearchCondition, a NotCondition
	 *      or another CompositeWhereExpression)
	 *@param fromIndicies the from indicies to apply to the component, may be null
	 */
	public void append(WhereExpression we,int[] fromIndicies) {
		 // When the helper returns a substring rewrite, it replaces the given expression and
		 // supplies its own from indices.
		 WhereExpression convertedWE = SubStringIndexHelper.convertToSubString(we, fromIndicies); 	    
	     if ( convertedWE != null ) {
	         we=convertedWE;
	         fromIndicies=we.getFromIndicies();
	     }

	     // A nested composite adds its flattened components to the transient components list, but
	     // is itself stored as one element of expressions.
	     if( we instanceof CompositeWhereExpression ) {
	    	 CompositeWhereExpression cwe = (CompositeWhereExpression)we;
	    	 components.addAll( cwe.getComponents() );
	     }
	     else {
	    	 components.add( we );
	     }
	     // A null index array leaves the component's existing indices untouched.
	     if(fromIndicies!=null) {
		     we.setFromIndicies( fromIndicies, 0 );
	     }
	     
	     expressions.addElement( we );
	}

	/**
	 * Adds components to the search condition
	 *@param we     the component to be added (a SearchCondition, a NotCondition
	 *      or another CompositeWhereExpression)
	 */
	public void append(WhereExpression we){
		append(we, we.getFromIndicies());
	}

	/**
	 * Returns the bind parameter values for the WHERE expression
	 *
	 *@return    The bindParameter value
	 */
	public Object getBindParameter() throws WTException{
		Vector allParms = new Vector();
		int i, n;

		for ( i = 0, n = expressions.size(); i < n; i++){
			Object o = ((WhereExpression)(expressions.elementAt( i))).getBindParameter();
			BasicStatementBuilder.appendBindParameter( o, allParms);
		}

		return allParms;
	}

	/**
	 * Returns the total number of objects referenced by this Vector
	 * of WhereExpression instances.
	 *
	 *@return    The from count value
	 */
	public int getFromCount(){
		int count = 0, n, i;

		for( i = 0, n = expressions.size(); i < n; i++){
			count = count + ((WhereExpression)(expressions.elementAt( i))).getFromCount();
		}

		return count;
	}

	/**
	 * Returns an array of the indicies of the object this
	 * WhereCondition references.
	 *
	 *@return    The index value
	 */
	public int[] getFromIndicies(){
		// This stays null when no child references any FROM entry.
		int[] index = null;
		int index_pos = 0;
		int fi_length;
		int[] fi;
		int i, n;

		// we need to know how many indexes we have.
		fi_length = getFromCount();

		// if have any...
		if( fi_length > 0){
			// The array length equals the sum of the children's from counts, and each child's
			// indices are copied in order. For example, children with 2 and 1 indices fill
			// positions 0 to 1 and 2.
			index = new int[fi_length];

			for( i = 0, n = expressions.size(); i < n; i++){
				fi = ((WhereExpression)(expressions.elementAt( i))).getFromIndicies();
				fi_length = fi == null ? 0:fi.length;

				if( fi_length > 0){
					System.arraycopy( 
						fi, 
						0, 
						index, 
						index_pos, 
						fi_length);

					index_pos = index_pos + fi_length;
				}
			}
		}

		return index;
	}

	/**
	 * Returns true if this query includes any advanced functions.
	 *
	 *@return    The advancedQuery value
	 */
	public boolean isAdvancedQuery() throws WTException{
		boolean results = false;
		int i, n;

		for( i = 0, n = expressions.size(); i < n; i++){
			if( ((WhereExpression)(expressions.elementAt(  i))).isAdvancedQuery() == true){
				results = true;
				break;
			}
		}

		return results;
	}

	/**
	 * Returns the correlated class attributes of all components.
	 *
	 *@return    The correlated attributes, or null if there are none.
	 */
	public List getCorrelatedClassAttributes() {
	    List result = null;
		int i, n;

		for( i = 0, n = expressions.size(); i < n; i++){
		   List wheres = ((WhereExpression)(expressions.elementAt(  i))).getCorrelatedClassAttributes();
		   if(wheres != null) {
		       if(result == null) {
		           result = new ArrayList();
		       }
		       result.addAll(wheres);
		   }
		}

		return result;
	}

	/**
	 * Returns true if advanced query enabled for this query.
	 *
	 *@return  boolean Returns true if advanced query enabled 
	 */
	public boolean isAdvancedQueryEnabled(){
		return advancedQueryEnabled;
	}

	/**
	 * Set the advanced query enable flag.
	 *
	 *@param enabledFlag the advanced query enable flag
	 */
	public void setAdvancedQueryEnabled( boolean enabledFlag){
		advancedQueryEnabled = enabledFlag;
	}


	/**
	 * Validates object references for RHS and LHS attributes
	 * 
	 * @param  te       ordered array of class references for use with query
	 * @param  pos      the index in the from array where this expression
	 *                  should begin
	 * @return          the number of positions in the FROM array that this
	 *                  expression contains
	 * @exception QueryException  
	 */
	 public int validate( TableExpression[] te, int pos) throws QueryException{
		int count = 0, rc, n, i;

		// Each child starts at the position right after the previous child's entries, and the
		// total consumed is returned for the caller's next sibling.
		for( i = 0, n = expressions.size(); i < n; i++){
			rc = ((WhereExpression)(expressions.elementAt( i))).validate( te, pos);
			count = count + rc;
			pos = pos + rc;
		}

		return count;
	}

	/**
	 * Set table aliases
	 *
	 *@param  tr              array of table aliases
	 *@param  position        position in tr at which this expression begins
	 *@return                 Total number of aliases used by this where
	 *      expression
	 *@exception  QueryException   Thrown if table aliases can't be set.
	 */
	public int setAliases( String[] tr, int position) throws QueryException{
		int addAmt;
		int retVal = 0;
		int i;
		int n;

		// The alias position moves forward by the number each child uses, which mirrors validate
		// and setFromIndicies so that positions line up.
		for( i = 0, n = expressions.size(); i < n; i++){
			addAmt = ((WhereExpression)(expressions.elementAt( i))).setAliases( tr, position);
			retVal = retVal + addAmt;
			position = position + addAmt;
		}

		return retVal;
	}

	/**
	 * Returns the where expression for this query.
	 *
	 *@return    The expression value
	 */
	public String getExpression( boolean useOuterJoinSyntax, Vector bindParameterDataTypes, Vector fromAliases) throws QueryException{
		String rc = null;
		int i, n;
		n = expressions.size();

		//BEGIN performance enhancement - identify usage like:
	     //    where(a.id in(sub-select1) or a.id in(sub-select2)) 
	     // and convert to:
	     //    where(a.id in (sub-select1 union sub-select2))	    
		List subsetExpressions = expressions;
	    // Sibling IN sub-selects are merged only when the operator is OR and there are at least
	    // two components, because a union of sub-selects matches "x IN a OR x IN b" but not the
	    // AND form. A null operator throws here, so one must be set before rendering.
	    if( DBProperties.COMBINE_OR_SUBSELECT_EXPRESSIONS && (n > 1) && operator.getValue().equals( LogicalOperator.OR.getValue()) ) {
	    	subsetExpressions = new ArrayList();
	    	
	        //Map of Alias->(Map of AttributeName->ArrayList(SearchCondition)
	        HashMap aliasAttributeMap = new HashMap(); 

			for( i = 0; i < n; i++){
				Object component = expressions.get( i );
				boolean useSubset=false;
				if(component instanceof SearchCondition) {
		            SearchCondition searchCondition=(SearchCondition)component;
		            if(searchCondition.getOperator().equals( "IN" ) &&
		               (searchCondition.getLeftHandSide() instanceof ClassAttribute) &&
		               (searchCondition.getRightHandSide() instanceof SubSelectExpression)) {
		            	useSubset=true;
		                ClassAttribute c=(ClassAttribute)searchCondition.getLeftHandSide();
		            	String alias=c.getFromAlias();
		            	HashMap attributeMap=(HashMap)aliasAttributeMap.get(alias);
		            	if(attributeMap==null) {
		            		attributeMap=new HashMap();
		            		aliasAttributeMap.put(alias, attributeMap);
		            	}
		            	String attributeName=c.getAttributeName();
		            	ArrayList attributeList=(ArrayList)attributeMap.get(attributeName);
		            	if(attributeList==null) {
		            		attributeList=new ArrayList();
		            		attributeMap.put(attributeName, attributeList);
		            	}		            	
		            	attributeList.add(searchCondition);
		            }
				}
				
				if(!useSubset) {
					subsetExpressions.add( component );
				}
			}

			if(LOGGER.isDebugEnabled()) {
				LOGGER.debug( "getExpression(): aliasAttributeMap="+aliasAttributeMap );
			}
			
			if(aliasAttributeMap.size()>0) {
	            for (Iterator i1 = aliasAttributeMap.values().iterator(); i1.hasNext();) {
					HashMap attributeMap=(HashMap)i1.next();
		            for (Iterator i2 = attributeMap.values().iterator(); i2.hasNext();) {
		                ArrayList searchConditionList=(ArrayList)i2.next();
		                // A lone IN sub-select for an alias and attribute is kept unchanged rather
		                // than wrapped in a one-member union.
		                if(searchConditionList.size()==1) {
		                	subsetExpressions.add( searchConditionList.get( 0 ) );
		                }
		                else {
		            		CompoundQuerySpec spec = new CompoundQuerySpec();
		            		try {
		            			spec.setSetOperator( SetOperator.UNION );
		            		}
		            		catch( WTPropertyVetoException e ) {
		            			throw new QueryException(e);
		            		}

		            		RelationalExpression relationalExpression=null;
		            		for (int j=0, k=searchConditionList.size(); j < k; j++) {
			                    SearchCondition searchCondition=(SearchCondition)searchConditionList.get(j);
			                    // All conditions in this list share an alias and attribute name,
			                    // so the first left-hand side stands for all of them.
			                    if( relationalExpression==null ) {
			                    	relationalExpression=searchCondition.getLeftHandSide();
			                    }
			                    SubSelectExpression subSelectExpression=(SubSelectExpression)searchCondition.getRightHandSide();
			            		wt.pds.StatementSpec querySpec = subSelectExpression.getSubSelect();
			            		spec.addComponent(querySpec);
							}
		            		subsetExpressions.add(new SearchCondition( relationalExpression, "IN", new SubSelectExpression(spec)));
		                }
		            }
	            }
			}
			
			if(LOGGER.isDebugEnabled()) {
				LOGGER.debug( "getExpression(): size="+expressions.size()+" combinedSize="+subsetExpressions.size() );
			}
			
			// If nothing was merged, the original vector is kept so that output order stays as
			// appended. Otherwise n becomes the reduced count, and merged conditions come after
			// the unmerged ones in hash-map order. For example, five components with three IN
			// sub-selects on one alias and attribute give three parts.
			if(subsetExpressions.size()==expressions.size()) {
				subsetExpressions=expressions;
			}
			else {
				n = subsetExpressions.size();
			}
	    }
	    //END performance enhancement
		
		if( n == 1){
			// only 1 component, don't use parantheses
			WhereExpression we = (WhereExpression)(subsetExpressions.get( 0 ));
			rc = we.getExpression( 
				useOuterJoinSyntax, 
				bindParameterDataTypes,
				fromAliases);
		}
		else if( n > 0){
			StringBuffer expression = new StringBuffer( 2048);
			
			expression.append( '(');

			for( i = 0, n = subsetExpressions.size(); i < n; i++){
				WhereExpression we = (WhereExpression)(subsetExpressions.get( i));
				String we_str = we.getExpression( 
					useOuterJoinSyntax, 
					bindParameterDataTypes,
					fromAliases);

				expression.append( we_str);

				// check if we are on last expression
				if( (i + 1) == n){
					break;
				}

				expression.append( operator.toString());
			}

			expression.append( ')');

			rc = expression.toString();
		}

		return rc;
	}

	/**
	 * Sets the from indicies for the WhereCondition.
	 *
	 *@param  fi        array of indicies that this condition references
	 *@param  position  position with fi parameter at which this condition begins
	 *@return           total number of from indicies
	 */
	public int setFromIndicies( int[] fi, int position){
		int addAmt;
		int retVal = 0;
		int i;
		int n;

		// Children take consecutive slices of fi in expression order.
		for( i = 0, n = expressions.size(); i < n; i++){
			addAmt = ((WhereExpression)(expressions.elementAt( i))).setFromIndicies( fi, position);
			retVal = retVal + addAmt;
			position = position + addAmt;
		}

		return retVal;
	}

	/**
	 * Return a List of all ClassAttribute objects referenced by this where
	 * expression hierarchy.
	 * 
	 * @return List of all ClassAttribute objects in this part of the query
	 */
	public List getClassAttributes() {
		List result = new ArrayList( getFromCount() );

		Enumeration e = expressions.elements();
		while (e.hasMoreElements()) {
			WhereExpression component = (WhereExpression) e.nextElement();
			List part = component.getClassAttributes();
			if (part != null) {
				result.addAll( part );
			}
		}
		// An empty result is reported as null rather than as an empty list.
		return (result.size() == 0) ? null : result;
	}
	
	/**
	 * Return a WhereExpression representing all join conditions for the
	 * specified fromAlias.
	 * 
	 * <BR><BR><B>Supported API: </B>true
	 * 
	 * @param  fromAlias The alias id for which to retrieve the join conditions
	 * @return WhereExpression The where expression representing the join 
	 *                         conditions
	 */
	public WhereExpression getJoinConditions(final String fromAlias) throws QueryException {
		CompositeWhereExpression combo = null;

		Enumeration e = expressions.elements();
		while (e.hasMoreElements()) {
			WhereExpression component = (WhereExpression) e.nextElement();
			WhereExpression join = component.getJoinConditions( fromAlias );
			if (join != null) {
				if (combo == null) {
					combo = new CompositeWhereExpression();
					combo.setOperator( this.getOperator() );
				}
				combo.append( join );
			}
		}
		return (combo == null) ? null : combo;
	}

	/**
	 * Returns true if all conditions are join conditions.
	 * 
	 * <BR><BR><B>Supported API: </B>true
	 * 
	 * @param       fromAlias The from Index for which to analyze
	 * @return      boolean Return true if all join conditions
	 */
	public boolean isAllJoinConditions(final String fromAlias) throws QueryException {
		boolean allJoinConditions = true;

		Enumeration e = expressions.elements();
		while (e.hasMoreElements()) {
			WhereExpression component = (WhereExpression) e.nextElement();
			// This is true when there are no components. One non-join child ends the scan.
			if(!component.isAllJoinConditions(fromAlias, false) && allJoinConditions) {
			    allJoinConditions = false;
			    break;
			}
		}
		return allJoinConditions;
	}

	/**
	 * Return the Set of indexes on which this search condition joins.
	 * Applicable only for join expressions.
	 * 
	 * @return Set of Integers
	 */
	public Set getJoinIndex() {
		Set indexSet = null;

		// determine each individual class attribute name
		Enumeration e = expressions.elements();
		while (e.hasMoreElements()) {
			WhereExpression component = (WhereExpression) e.nextElement();
			Set set = component.getJoinIndex();
			if (set != null) {
				if (indexSet == null) {
					indexSet = new HashSet();
				}
				indexSet.addAll( set );
			}
		}
		// A set that ends up empty is also returned as null.
		return (indexSet == null || indexSet.size() == 0) ? null : indexSet;
	}

	/**
	 * Return a WhereExpression representing all join conditions paired with
	 * the specified fromIndex.
	 * 
	 * <BR><BR><B>Supported API: </B>false
	 * 
	 * @param  fromIndex The from Index for which to retrieve the join
	 *                   conditions
	 * @return WhereExpression The where expression representing the join 
	 *                         conditions
	 */
	public WhereExpression getJoinConditions(final JoinIndex fromIndex) {
		CompositeWhereExpression combo = null;
		int numConditions = this.expressions.size();
		int removeCount = 0;
		int[] removeIndex = new int[numConditions];

		try {
			for (int i=0; i<numConditions; i++) {
				WhereExpression component = (WhereExpression) this.expressions.elementAt(i);

				WhereExpression join = component.getJoinConditions( fromIndex );

				if (join != null) {
					// if this component of join, and no others reference this join, it
					// can be removed from the parent
					if (component.isAllJoinConditions( fromIndex )) {
						// The stored index is shifted down by the number already marked, because
						// each earlier removeElementAt moves later elements down by one. For
						// example, marks at 1 and 3 are stored as 1 and 2.
						removeIndex[removeCount] = i - removeCount;
						removeCount++;
					}

					if (combo == null) {
						combo = new CompositeWhereExpression();
						combo.setOperator( this.getOperator() );
					}

					combo.append( join );
				}
			}

			if (removeCount > 0) {
				// remove components referencing this join from the composite
				for (int i=0; i<removeCount; i++) {
					this.expressions.removeElementAt( removeIndex[i] );
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return (combo == null) ? null : combo;
	}

	/**
	 * Returns true if all conditions are outer join, non-join conditions.
	 * 
	 * @return      boolean Return true if all outer join, non-join conditions
	 */
	public boolean isAllOuterNonJoinConditions() {
		// if there are no expressions, this condition is true
		return (this.expressions == null) || (this.expressions.size() == 0);
	}

	/**
	 * Returns an array of bind parameters, which will either be a single
	 * object or another Vector.
	 * 
	 * @see wt.query.WhereExpression#getBindParameterFrom(java.util.Vector)
	 */
	public Object getBindParameterFrom( Vector rsOrderFroms ) {
		Vector v = new Vector();
		WhereExpression we;
		for (int i=0, n=this.expressions.size(); i<n; i++) {
			we = (WhereExpression) this.expressions.elementAt(i);
			Object result = we.getBindParameterFrom( rsOrderFroms );
			BasicStatementBuilder.appendBindParameter( result, v );
		}

		return v;
	}

	/* (non-Javadoc)
	 * @see wt.query.WhereExpression#setBindParameterIndicies(int)
	 */
	public int setBindParameterIndicies( int currentIndex ) {
		// Each child numbers its bind parameters starting from the index the previous child
		// returned.
		for (int i=0, n=this.expressions.size(); i<n; i++) {
			WhereExpression we = (WhereExpression) this.expressions.elementAt(i);
			currentIndex = we.setBindParameterIndicies( currentIndex );
		}

		return currentIndex;
	}

	/**
	 * Return a WhereExpression representing all join conditions paired with
	 * the specified fromIndicies.
	 * 
	 * @param  fromIndicies The set of from indices for which to retrieve the join
	 *                   conditions
	 * @return WhereExpression The where expression representing the join 
	 *                         conditions
	 */
	public WhereExpression getJoinConditions(final Set fromIndicies) {
		CompositeWhereExpression combo = null;
		int numConditions = this.expressions.size();
		int removeCount = 0;
		int[] removeIndex = new int[numConditions];

		try {
			for (int i=0; i<numConditions; i++) {
				WhereExpression component = (WhereExpression) this.expressions.elementAt(i);

				WhereExpression join = component.getJoinConditions( fromIndicies );

				if (join != null) {
					// if this component of join, and no others reference this join, it
					// can be removed from the parent
					if (component.isAllJoinConditions( fromIndicies )) {
						// The index is offset by the count already marked, so that the removals
						// made one after another below hit the right elements.
						removeIndex[removeCount] = i - removeCount;
						removeCount++;
					}

					if (combo == null) {
						combo = new CompositeWhereExpression();
						combo.setOperator( this.getOperator() );
					}

					combo.append( join );
				}
			}

			if (removeCount > 0) {
				// remove components referencing this join from the composite
				for (int i=0; i<removeCount; i++) {
					this.expressions.removeElementAt( removeIndex[i] );
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return (combo == null) ? null : combo;
	}

	/**
	 * Return true if all conditions are join conditions.
	 * 
	 * @param  fromIndicies The set of from indices
	 * @return boolean Return true if all join conditions
	 */
	public boolean isAllJoinConditions(final Set fromIndicies) {
		// if there are no expressions, this condition is true
		return (this.expressions == null) || (this.expressions.size() == 0);
	}

	/**
	 * Return true if all conditions are join conditions.
	 * 
	 * @param  joinIndex A join index from which to compare with the join
	 *                   conditions
	 * @return boolean Return true if all join conditions match
	 */
	public boolean isAllJoinConditions(final JoinIndex joinIndex) {
		// if there are no expressions, this condition is true
		return (this.expressions == null) || (this.expressions.size() == 0);
	}

	/**
	 * Return a WhereExpression representing all join conditions for the
	 * specified fromAlias.
	 * 
	 * @param  fromAlias The alias id for which to retrieve the join conditions
	 * @param  forRemoval If true, components holding only join conditions are
	 *                    removed from this expression
	 * @return WhereExpression The where expression representing the join 
	 *                         conditions
	 */
	public WhereExpression getJoinConditions(final String fromAlias, final boolean forRemoval) throws QueryException {
		CompositeWhereExpression combo = null;

		Enumeration e = new Vector( expressions ).elements();
		while (e.hasMoreElements()) {
			WhereExpression component = (WhereExpression) e.nextElement();
			WhereExpression join = component.getJoinConditions( fromAlias );
			if (join != null) {
				// remove this entire element if it contains only join conditions for
				// the purpose of this move
				if (forRemoval && component.isAllJoinConditions(fromAlias, forRemoval)) {
					// The enumeration runs over a copy, so removing from the vector leaves it intact.
					expressions.remove( component );
				}

				if (combo == null) {
					combo = new CompositeWhereExpression();
					combo.setOperator( this.getOperator() );
				}

				combo.append( join );
			}
		}

		// return the join conditions found
		return (combo == null) ? null : combo;
	}

	/**
	 * Returns true if all conditions are join conditions.
	 * 
	 * @param  fromAlias The alias id for which to retrieve the join conditions
	 * @param  forRemoval If true, then the search is intended for removal and
	 *                    checks for empty expression list
	 * @return      boolean Return true if all join conditions
	 */
	public boolean isAllJoinConditions(final String fromAlias, final boolean forRemoval) throws QueryException{
		boolean allJoinConditions = true;

		if(forRemoval) {
			// if there are no expressions, this condition is true
			allJoinConditions = (this.expressions == null) || (this.expressions.size() == 0);
		} else {
			Enumeration e = expressions.elements();
			while (e.hasMoreElements()) {
				WhereExpression component = (WhereExpression) e.nextElement();

				if(!component.isAllJoinConditions(fromAlias, false) && allJoinConditions) {
					allJoinConditions = false;
					break;
				}
			}			
		}
		return allJoinConditions;
	}

	/**
	 * Return a WhereExpression representing all join conditions for the
	 * specified fromAlias and index and mode.
	 * 
	 * @param  fromAlias The alias id for which to retrieve the join conditions
	 * @param  index The index value
	 * @param  mode The mode value
	 * @return WhereExpression The where expression representing the join 
	 *                         conditions
	 */
	public WhereExpression getJoinConditions(final String fromAlias, final int index, final boolean mode) throws QueryException {
		CompositeWhereExpression combo = null;

		Enumeration e = expressions.elements();
		while (e.hasMoreElements()) {
			WhereExpression component = (WhereExpression) e.nextElement();
			WhereExpression join = component.getJoinConditions( fromAlias, index, mode );
			if (join != null) {
				if (combo == null) {
					combo = new CompositeWhereExpression();
					combo.setOperator( this.getOperator() );
				}
				combo.append( join );
			}
		}
		return (combo == null) ? null : combo;
	}

	public void handleCorrelatedAttributes(Vector fromAliasesBeingPruned, Vector removableWhereExpressions) {
		for( Enumeration e = expressions.elements(); e.hasMoreElements(); ) {
			((WhereExpression)e.nextElement()).handleCorrelatedAttributes(fromAliasesBeingPruned, removableWhereExpressions);
		}
	}

	/** java.lang.Cloneable override */
	public Object clone() {
		CompositeWhereExpression myClone = new CompositeWhereExpression();
		myClone.setAdvancedQueryEnabled( this.isAdvancedQueryEnabled() );
		myClone.operator = this.operator;
		// These fields stay empty when the source has no expressions. The components are then
		// filled separately, and the clone holds deep copies made by each child's clone.
		myClone.expressions = new Vector();
		myClone.components = new Vector();

		int cnt = this.expressions.size();
		if (cnt > 0) {
			myClone.expressions = new Vector( cnt );
			myClone.components = new Vector( cnt );
			for (int i=0; i<cnt; i++) {
				WhereExpression expr = (WhereExpression) this.expressions.elementAt( i );
				expr = (WhereExpression) expr.clone();
				myClone.expressions.add( expr );
			}
		}

		// If the source had expressions but no components, the clone keeps the empty components
		// vector created above.
		cnt = this.components.size();
		if (cnt > 0) {
			myClone.components = new Vector( cnt );
			for (int i=0; i<cnt; i++) {
				WhereExpression expr = (WhereExpression) this.components.elementAt( i );
				expr = (WhereExpression) expr.clone();
				myClone.components.add( expr );
			}
		}

		return myClone;
	}

	private boolean readVersion_1584951209433131900L(ObjectInput in, long recordedVersion, boolean calledAsSuperClass) throws IOException, ClassNotFoundException {
		expressions = (Vector) in.readObject();
		operator = (LogicalOperator) in.readObject();
		return true;
	}

	/**
	 * Standard toString override, returns this WhereExpression as a String
	 */
	public String toString() {
		String sql = null;
		try {
			// Rendering errors are printed, and null is returned in place of SQL.
			sql = this.getExpression( false, null, null );
		} catch (WTException e) {
			e.printStackTrace();
		}
		return sql;
	}

	/**
	 * Utility method to convert alias array list-based aliases to an array
	 * and apply them to the WhereExpression.
	 */
	public static void setAliases(WhereExpression we, Vector fromAliases_local) throws WTException {
		if ((we != null) && (fromAliases_local != null)) {
			int tr_length = we.getFromCount();
			if (tr_length > 0) {
				// A from index of -1 leaves that alias slot null.
				int[] we_fi = we.getFromIndicies();
				String tr[] = new String[tr_length];
				for (int j=0; j<tr_length; j++) {
					// fi may be -1 if a function, it's field being BIND
					if (we_fi[j] >= 0) {
						tr[j] = (String) fromAliases_local.elementAt( we_fi[j] );
					}
				}

				we.setAliases( tr, 0 );
			}
		}
	}

	/**
	 * Utility method to convert alias array list-based aliases to an array
	 * and apply them to the WhereExpression.
	 */
	public void setAliases(Vector fromAliases_local) throws WTException {
		CompositeWhereExpression.setAliases( this, fromAliases_local );
	}


    protected Vector getComponents() {
		return components;
	}

    public WhereExpression getComponentAt( int index ) {
    	return (WhereExpression) this.expressions.elementAt( index );
    }

    public void removeComponentAt( int index ) {
    	this.expressions.removeElementAt( index );
    }

    public int getComponentCount() {
    	return this.expressions.size();
    }

    public void clear() {
    	this.expressions.clear();
    }

	/**
	 * This list is not serialized, so it is empty after readExternal until append is called again.
	 */
	private transient Vector components = new Vector();
}
