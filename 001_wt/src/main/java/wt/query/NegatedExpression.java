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

import wt.fc.EvolvableHelper;
import wt.pds.PDSObjectInput;
import wt.util.WTException;

/**
 * This expression represents the 'NOT' negation of another WhereExpression.
 * <PRE>
 * Example usage: 
 *
 *		Vector v = new Vector();
 *		v.addElement(new Integer(12345678));
 *		ClassAttribute idCa = new ClassAttribute(EPMDocumentMaster.class, EPMDocumentMaster.BRANCH_ID);
 *		ConstantExpression ca = new ConstantExpression(v);
 *		SearchCondition ss = new SearchCondition(idCa, SearchCondition.IN, ca);
 *		NegatedExpression nc = new NegatedExpression(ss);
 * </PRE>
 **/

public class NegatedExpression implements WhereExpression, java.io.Externalizable
{
	private static final String RESOURCE = "wt.query.queryResource";

	private static final String CLASSNAME = NegatedExpression.class.getName();

	private WhereExpression expression;

	/**
	 * This flag is transient and is not written by writeExternal, so a deserialized instance
	 * always starts with it false.
	 */
	private transient boolean advancedQueryEnabled = false; 

	/**
	* @serial
	*/
	static final long serialVersionUID = 1;		
	
	/////////////////////////////////
	//       Externalization       //
	/////////////////////////////////
	/** serial versionUID of current externalization version **/
	public static final long EXTERNALIZATION_VERSION_UID = -7658917448920585145L;

	/** serial versionUID of previous (first) externalization format **/
	protected static final long OLD_FORMAT_VERSION_UID = -2459522373018404638L;

	/** 
	 * Implement Externalizable interface.
	 */
	public void writeExternal( ObjectOutput output ) 
		throws IOException
	{
		// The version marker is written before the payload; readExternal reads it first to pick
		// the matching reader.
		output.writeLong( EXTERNALIZATION_VERSION_UID );
		output.writeObject( expression );
	}

	/** 
	 * Implement Externalizable interface.
	 */
	public void readExternal( ObjectInput input ) 
		throws IOException, ClassNotFoundException
	{
		long versionUID = input.readLong();
		readVersion( this, input, versionUID, false, false );
	}

	/** 
	 * Utility method for Externalizable interface implementation.
	 * Reads the current format directly and delegates older formats
	 * to readOldVersion.
	 */
	protected boolean readVersion( NegatedExpression object, ObjectInput input, long versionUID, boolean ex, boolean rev ) 
		throws IOException, ClassNotFoundException
	{
		if ( versionUID == EXTERNALIZATION_VERSION_UID )	{
			return readVersion_7658917448920585145L( input, versionUID, rev );
		}
		else	{
			// Both known formats carry only the nested expression. Any other version is rejected
			// with InvalidClassException.
			boolean wasLegacy = readOldVersion( input, versionUID, ex, rev );
			// A blob read in an older format is flagged so it can be stored again in the current
			// format.
			if ( input instanceof PDSObjectInput )	{
				EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
			}
			return wasLegacy;
		}
	}

	/** 
	 * Utility method for Externalizable interface implementation.
	 * for handling older formats.
	 */
	private boolean readOldVersion( ObjectInput input, long versionUID, boolean ex, boolean rev ) 
		throws IOException, ClassNotFoundException
	{
		boolean wasLegacy = true;
		if ( versionUID == OLD_FORMAT_VERSION_UID )	{
			expression = (WhereExpression) input.readObject();
		}
		else	{
			throw new InvalidClassException( CLASSNAME, "Local class not compatible: " + "stream classdesc externalizationVersionUID=" + versionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID );
		}
		return wasLegacy;
	}



	/**
	 * Externalizable needs a public no-argument constructor. The expression stays null until
	 * readExternal or clone sets it, and the delegating methods dereference it, so it must be set
	 * before use.
	 */
	public NegatedExpression()	{	}

    	/**
     	* Construct a negation of a WhereExpression
	*
     	* @param expression	The expression to negate.
     	**/
    	public NegatedExpression(WhereExpression expression)	{
		this.expression = expression;
   	}

    	/**
     	* Returns the bind parameter Object.
     	**/
	public Object getBindParameter() throws WTException	{
		return expression.getBindParameter();
	}

    	/**
     	* Returns the number of FROM tables.
     	**/
	public int getFromCount()	{
		return expression.getFromCount();
	}

	public int[] getFromIndicies()	{
		return expression.getFromIndicies();
	}

	public boolean isAdvancedQuery() throws WTException	{
		return expression.isAdvancedQuery();
	}

       /**
        * Returns the correlated class attributes of the negated expression,
	* for use in a subquery.
        *
        * @return List being a list of ClassAttributes for this expression
        */
	public List getCorrelatedClassAttributes() 	{
		return expression.getCorrelatedClassAttributes();
	}


	public boolean isAdvancedQueryEnabled()	{
		return advancedQueryEnabled;
	}

	public void setAdvancedQueryEnabled(boolean advQueryEnabled)	{
		advancedQueryEnabled = advQueryEnabled;
	}

	public int validate(TableExpression[] tables, int startOffset) throws QueryException	{
		return expression.validate(tables, startOffset);
	}

	public int setAliases(String[] aliases, int startOffset) throws QueryException	{
		return expression.setAliases( aliases, startOffset );
	}

    	/**
     	* Returns the expression string.
     	**/
   	public String getExpression(boolean compound, Vector tables, Vector aliases ) 
		throws QueryException 
	{
   		StringBuffer str = new StringBuffer(2048);	
		// Correlated attributes must be bound to their outer tables before the nested expression
		// renders its SQL text.
		handleCorrelatedAttributes( tables, aliases );

		// The parentheses keep NOT applying to the whole nested text, e.g. "NOT (a = 1 AND b = 2)"
		// rather than negating only "a = 1".
		str.append("NOT ").append( '(' );
		str.append(expression.getExpression( compound, tables, aliases ));
		str.append(')');

		return str.toString();
	}

	public int setFromIndicies(int[] tables, int startOffset)	{
		return expression.setFromIndicies( tables, startOffset );
	}

    	/**
     	* Returns a list of ClassAttributes for all the Expressions.
     	**/
  	public List getClassAttributes() {

		return ( expression.getClassAttributes() );

   	}

    	/**
     	* Returns the where conditions indented by the specified alias string
     	* in the FROM table.
	* <PRE>
     	* Example usage:
     	*	FROM Foo as f
	*
     	*  	getJoinConditions("f") returns "f.a = f.b"
	* </PRE>
     	**/
	public WhereExpression getJoinConditions( String alias ) throws QueryException	{
		return this.getJoinConditions( alias, true );
	}

	public boolean isAllJoinConditions( String alias ) throws QueryException	{
		return expression.isAllJoinConditions( alias );
	}

	public java.util.Set getJoinIndex()	{
		return expression.getJoinIndex();
	}

	public WhereExpression getJoinConditions(JoinIndex ji)	{
		// A null result means the nested expression holds no matching conditions, and it is passed
		// through as null. Otherwise the result is wrapped again so the negation is kept.
		WhereExpression nested = expression.getJoinConditions( ji );
		if ( nested != null )	{
			return new NegatedExpression(nested);
		}
		return null;
	}

	public boolean isAllOuterNonJoinConditions() {
		return expression.isAllOuterNonJoinConditions();
	}

	public Object getBindParameterFrom(Vector parameters) {
		return expression.getBindParameterFrom( parameters );
	}

	public int setBindParameterIndicies(int startOffset) {
		return expression.setBindParameterIndicies( startOffset );
	}


    	/**
     	* Returns the where conditions involving the specified table in the where clause.
     	* An where expression is considered to involve a table only if all the
	* attributes being compared come from only that table.
	* <PRE>
     	* For example, suppose a and b both come from table x. then
    	* 		(x.a = x.b) - is a where condition for table x
	* 		(x.a = y.a) - is not a where condition for table x
     	*
     	* Example usage:
	*
     	* 	WHERE Foo.a = Foo.b AND Foo.a > Bar.c
	*
     	*  	then Foo.a = Foo.b is a where condition
	* </PRE>
     	**/

	public WhereExpression getJoinConditions(Set tableNums)	{
		// Same wrapping rule as the JoinIndex overload: null is passed through and any subset
		// stays negated.
		WhereExpression nested = expression.getJoinConditions( tableNums );
		if ( nested != null )	{
			return new NegatedExpression(nested);
		}
		return null;
	}

	public boolean isAllJoinConditions(Set tableNums)	{
		return expression.isAllJoinConditions( tableNums );
	}

	public boolean isAllJoinConditions(JoinIndex jIndex)	{
		return false;
	}

    	/**
    	* Returns the negated where expression for all subexpressions that are
     	* where conditions on the given alias in the FROM table.
     	* The useIndex flag is passed on to the negated expression.
     	**/
	public WhereExpression getJoinConditions(String alias, boolean useIndex) throws QueryException	{
		// Same wrapping rule: null is passed through and any subset stays negated.
		WhereExpression nested = expression.getJoinConditions( alias, useIndex );
		if ( nested != null )	{
			return new NegatedExpression(nested);
		}
		return null;
	}

	public boolean isAllJoinConditions(String alias, boolean useIndex) throws QueryException	{
		return expression.isAllJoinConditions( alias, useIndex );
	}


	public WhereExpression getJoinConditions(String alias1, int alias2, boolean useIndex) throws QueryException	{
		// Same wrapping rule: null is passed through and any subset stays negated.
		WhereExpression nested = expression.getJoinConditions( alias1, alias2, useIndex );
		if ( nested != null )	{
			return new NegatedExpression(nested);
		}
		return null;
	}

	public void handleCorrelatedAttributes(Vector tables,Vector aliases)	{

		int aliasSize = aliases == null ? 0 : aliases.size();
		// With no aliases there is nothing to correlate, so attributes are left untouched.
		if( aliasSize > 0 )	{
			List correlatedAttrs = getCorrelatedClassAttributes();
			if ( correlatedAttrs != null && correlatedAttrs.size() > 0 )	{
				int tablePosition = 0;
				Iterator attributes = correlatedAttrs.iterator();
				while( attributes.hasNext() )	{
					ClassAttribute attr = (ClassAttribute) attributes.next();
					String correlatedAlias = attr.getFromAlias();
					if ( correlatedAlias != null )	{
						for( int incr=0; incr < aliasSize; incr++ )	{
							String tableAlias = (String)aliases.elementAt( incr );
							// The match ignores case, and the first matching alias wins.
							if ( correlatedAlias.equalsIgnoreCase(tableAlias) )	{
								tablePosition = incr;
								break;
							}
						}
					}
					// The attribute gets the table at the same position as its matching alias, so
					// tables and aliases must be parallel and tables must not be empty. If the
					// alias is null or not found, position 0 is used. With aliases ["A0","A1"], an
					// attribute aliased "a1" gets tables[1] and one aliased "B9" gets tables[0].
					attr.setCorrelatedTable( (TableExpression)tables.elementAt(tablePosition) );
					// Reset so that an unmatched attribute never inherits the previous attribute's
					// position.
					tablePosition = 0;
				}
			}
		}

	}

    	/**
     	* Returns a clone of this object.
     	**/
	public Object clone()	{
		NegatedExpression ne = new NegatedExpression();
		// This flag is copied explicitly because it is not part of the nested expression.
		ne.setAdvancedQueryEnabled( this.isAdvancedQueryEnabled() );
		// The nested expression is cloned so the copy can be changed, for example by setAliases,
		// without affecting the original. A null expression stays null.
		ne.expression = expression == null ? null : (WhereExpression)expression.clone();
		return ne;
	}

	/** 
	 * Utility method for Externalizable interface implementation.
	 * Reads the current format.
	 */
	private boolean readVersion_7658917448920585145L( ObjectInput input, long versionUID, boolean rev ) 
		throws IOException, ClassNotFoundException
	{
		expression = (WhereExpression) input.readObject();
		boolean wasLegacy = true;
		return wasLegacy;
	}


	public WhereExpression getExpression()	{
		return this.expression;
	}

}
