/*
 * Builds query conditions for the uses-occurrence data foreign keys. One method joins two classes,
 * matching the parent's key dataID column to the data class's usesOccurrenceDataIdentifier. The
 * other two restrict one class's dataID column to given values, and both pass through the private
 * build method, which picks the operator from the value's shape.
 */
package wt.occurrence;

import wt.fc.Persistable;
import wt.pds.JoinDelegate;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.ConstantExpression;
import wt.query.SearchCondition;
import wt.query.WhereExpression;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * A joinDelegate to be used with UsesOccurrenceDataForeignKeys
 *
 */
public class UsesOccurrenceDataJoinDelegate implements JoinDelegate {
	
	/**
	 * fully qualified class name
	 */
	private static final String CLASSNAME = UsesOccurrenceDataJoinDelegate.class.getName();
	
	/**
	 * resource property bundle reference string
	 */
	private static final String RESOURCE = "wt.occurrence.occurrenceResource";
	
	public UsesOccurrenceDataJoinDelegate() {
		super();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see wt.pds.JoinDelegate#buildWhereExpression(java.lang.Class, java.lang.Class, int, int, java.lang.String, java.lang.String, boolean, boolean, java.lang.String)
	 */
	public WhereExpression buildWhereExpression(Class parentClass, Class dataClass, int parentIndex, int dataIndex, String parentAlias,
			String dataAlias, boolean outer, boolean right, String joinField) throws WTException {
		SearchCondition sc = null;
		
		// Outer takes precedence over right. With outer=true and right=true the type is 1; with
		// only right=true it is 2; with neither it stays 0.
		int joinType = 0;
		if (outer) {
			joinType = 1;
		} else if (right) {
			joinType = 2;
		}
		
		try {
			// The parent column path is joinField + ".key.dataID". For example, joinField
			// "occLink" gives "occLink.key.dataID", compared for equality with the data class's
			// usesOccurrenceDataIdentifier; each side keeps its own alias.
			sc= new SearchCondition(new ClassAttribute(parentClass, new StringBuilder().append(joinField).append(".").append("key").append(".").append("dataID").toString(), parentAlias), "=", new ClassAttribute(dataClass, "usesOccurrenceDataIdentifier", dataAlias));
			sc.setOuterJoin(joinType);
			// The index order follows the attribute order above: parentIndex for the left side and
			// dataIndex for the right. Swapping them would bind each column to the other table in
			// the from clause.
			sc.setFromIndicies(new int[] { parentIndex, dataIndex }, 0);
		}
		catch (WTPropertyVetoException pve) {
			throw new WTException(pve);
		}
		return sc;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see wt.pds.JoinDelegate#buildWhereExpression(java.lang.Class, wt.fc.Persistable, int, boolean, java.lang.String)
	 */
	public WhereExpression buildWhereExpression(Class persistableClass, Persistable persistable, int index, boolean outer,
			String fieldName) throws WTException {
		WhereExpression wexp = null;

		// Only a UsesOccurrence yields a condition; for any other persistable, or null, the method
		// returns null.
		if (persistable instanceof UsesOccurrence) {
			long key = ((UsesOccurrence)persistable).getUsesOccurrenceDataIdentifier();
			// The occurrence's data identifier is boxed, so build takes its single-value "="
			// branch.
			wexp = build(persistableClass, new Long(key), index, outer, fieldName);
		}
		
		return wexp;
	}

	/* (non-Javadoc)
	 * @see wt.pds.JoinDelegate#buildArrayWhereExpression(java.lang.Class, java.lang.Object, int, boolean, java.lang.String)
	 */
	public WhereExpression buildArrayWhereExpression(Class persistableClass, Object value, int index, boolean outer,
			String fieldName) throws WTException {
		// The value goes through unchanged, so its type alone decides between IN and "=".
		return build(persistableClass, value, index, outer, fieldName);
	}
	
	/**
	 *  Builds the WhereExpression
	 * @throws WTException 
	 */
	private WhereExpression build(final Class persistableClass, final Object value, final int index, final boolean outer, final String fieldName) throws WTException {
		WhereExpression wexp = null;
		
		// No separator is inserted between fieldName and "dataID", unlike the join method, which
		// adds ".key." itself.
		ClassAttribute attr = new ClassAttribute(persistableClass, fieldName + "dataID");
		// Object[] and long[] values become IN lists; for example long[]{5, 7} gives dataID IN (5,
		// 7). Anything else, including a single Long, is compared with "=".
		if (value instanceof Object[]) {
			wexp = new SearchCondition(attr, "IN", new ArrayExpression(((Object[])value)));
		} else if (value instanceof long[]) {
			wexp = new SearchCondition(attr, "IN", new ArrayExpression((long[])value));
		} else {
			wexp = new SearchCondition(attr, "=", new ConstantExpression(value));
		}
		
		// Only an outer request changes the join type, to 1; otherwise the condition keeps its
		// default.
		if (outer) {
			try {
				((SearchCondition)wexp).setOuterJoin(1);
			} catch (WTPropertyVetoException pve) {
				throw new WTException(pve);
			}
		}
		
		((SearchCondition)wexp).setFromIndicies(new int[] { index },0);
		
		return wexp;
	}
}
