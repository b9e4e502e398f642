/*
 * Keeps an ordered list of join entries, one per table in a query's FROM list; each entry holds
 * its from index, the join indexes attached to it, a join where clause, a table-join expression
 * and a from index it joins to. Entries are added with append, and the list position each one gets
 * is its count at the time it was added. The map set through setFromIndexOrderMap must then give
 * each from index its position in that list before any method that takes a JoinIndex or a from
 * index is called. A JoinIndex always goes to one entry: the entry of the later of its two tables,
 * or, for an outer non-join, the entry at its first table's position, moved to position 1 when
 * that position is 0. The outer-join flag arrays and the class-level join index set are only
 * stored and returned.
 */
package wt.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class JoinClause implements Cloneable, Serializable
{

    private static final String RESOURCE =
            "wt.query.queryResource";
    private static final String CLASSNAME = JoinClause.class.getName();
    /**
     * Join entries in the order they were appended; stays null until the first append, and while
     * it is null the methods here return null or -1 or do nothing.
     */
    private List items;
    /**
     * Maps a boxed from index to the position of its entry in items; every key looked up must be
     * present, since a missing key yields null and unboxing it throws NullPointerException.
     */
    private Map fromIndexOrderMap;
    private boolean[] outerJoinInfo;
    private boolean[] outerNonJoinInfo;
    private Set joinIndexSet;
    /**
     * Returns 0 while nothing has been appended, otherwise the number of entries.
     */
    public int getCount(){
        return items == null || items.size() ==0 ? 0:items.size();
    }
    public boolean[] getOuterJoinInfo() {
        return outerJoinInfo;
    }
    public void setOuterJoinInfo(boolean[] outerJoinInfo) {
        this.outerJoinInfo = outerJoinInfo;
    }
    public boolean[] getOuterNonJoinInfo() {
        return outerNonJoinInfo;
    }
    public void setOuterNonJoinInfo(boolean[] outerNonJoinInfo) {
        this.outerNonJoinInfo = outerNonJoinInfo;
    }
    public Set getJoinIndexSet() {
        return joinIndexSet;
    }
    public void setJoinIndexSet(Set joinIndexSet) {
        this.joinIndexSet = joinIndexSet;
    }
    /**
     * The new entry's position is the count before the call, and its fromIndexJoinTo stays 0; the
     * order map must agree with these positions.
     */
    public void append(int fromIndex, Set joinIndexSet, WhereClause whereClause){
        if (items == null)
            items = new ArrayList();
        items.add(new Item(fromIndex,joinIndexSet,whereClause));

    }
    /**
     * Here index is a list position, not a from index; a position outside the list throws
     * IndexOutOfBoundsException.
     */
    public Set getJoinIndexSet(int index){
        return (items == null ? null : ((Item)items.get(index)).getJoinIndexSet());
    }

    public WhereClause getWhereClauseForJoin(int index){
        return (items == null ? null : ((Item)items.get(index)).getWhereClauseForJoin());
    }

    public WhereExpression getWhereExpressionForTableJoin(int index){
        return (items == null ? null : ((Item)items.get(index)).getWhereExpressionForTableJoin());

    }
    /**
     * Adds the expression to the chosen entry's AND-combined table-join expression rather than
     * replacing it. Example: fromIndicies {4,7} with the map giving 4→1 and 7→3 compares positions
     * 1 and 3, so entry 3 receives it.
     */
    public void setWhereExpressionForTableJoin(JoinIndex joinIndex, WhereExpression whereExpressionForTableJoin){
        if ( items != null){
            int[] fromIndicies = joinIndex.getFromIndicies();
            int indexOfFromIndex0 = ((Integer) fromIndexOrderMap.get(new Integer(fromIndicies[0]))).intValue();
            int indexOfFromIndex1 = -1;
            Item item = null;
            // Only the first from index is looked up for an outer non-join; position 0 is moved to
            // entry 1, so the list then needs at least two entries.
            if (joinIndex.isOuterNonJoin())
            {
                if (indexOfFromIndex0 == 0)
                {
                    item = (Item)items.get(1);
                }
                else
                {
                    item = (Item)items.get(indexOfFromIndex0);
                }
                if ( item != null)
                {
                    item.setWhereExpressionForTableJoin(whereExpressionForTableJoin);
                }
            }else{
                indexOfFromIndex1 = ((Integer) fromIndexOrderMap.get(new Integer(fromIndicies[1]))).intValue();

                // On equal positions the else branch takes the second position, which is the same
                // entry.
                if (indexOfFromIndex0 > indexOfFromIndex1){
                    item = (Item)items.get(indexOfFromIndex0);
                    if ( item != null)
                        item.setWhereExpressionForTableJoin(whereExpressionForTableJoin);
                }else{
                    item = (Item)items.get(indexOfFromIndex1);
                    if ( item != null)
                        item.setWhereExpressionForTableJoin(whereExpressionForTableJoin);
                }
            }
        }
    }
    public int getFromIndex(int index){
        return (items == null ? -1 : ((Item)items.get(index)).getFromIndex());
    }

    public void setFromIndexOrderMap(Map map){
        fromIndexOrderMap = map;
    }

    /**
     * Uses the same routing as setWhereExpressionForTableJoin; the expression is added to the
     * entry's join where clause and joined with logicalOperator when a clause already exists.
     * Example: an outer non-join whose first from index maps to 0 lands on entry 1.
     */
    public void appendWhereClauseForJoin(JoinIndex joinIndex, WhereExpression whereClauseForJoin, LogicalOperator logicalOperator){
        if ( items != null)
        {
            int[] fromIndicies = joinIndex.getFromIndicies();
            int indexOfFromIndex0 = -1;
            indexOfFromIndex0 = ((Integer) fromIndexOrderMap.get(new Integer(fromIndicies[0]))).intValue();
            int indexOfFromIndex1 = -1;
            Item item =null;
            if ( joinIndex.isOuterNonJoin())
            {
                if(indexOfFromIndex0 == 0)
                {
                    item = (Item)items.get(1);
                }else
                {
                    item = (Item)items.get(indexOfFromIndex0);
                }
                if ( item != null)
                    item.appendWhereExpressionForJoin(whereClauseForJoin, logicalOperator);

            }else
            {
                indexOfFromIndex1 = ((Integer) fromIndexOrderMap.get(new Integer(fromIndicies[1]))).intValue();
                if (indexOfFromIndex0 > indexOfFromIndex1){
                    item = (Item)items.get(indexOfFromIndex0);
                    if ( item != null)
                        item.appendWhereExpressionForJoin(whereClauseForJoin, logicalOperator);
                }else{
                    item = (Item)items.get(indexOfFromIndex1);
                    if ( item != null)
                        item.appendWhereExpressionForJoin(whereClauseForJoin, logicalOperator);
                }
            }
        }
    }
    /**
     * Same routing, but replaces the entry's join where clause outright; passing null clears it.
     */
    public void setWhereClauseForJoin(JoinIndex joinIndex, WhereClause whereClauseForJoin){
        if ( items != null)
        {
            int[] fromIndicies = joinIndex.getFromIndicies();
            int indexOfFromIndex0 = -1;
            indexOfFromIndex0 = ((Integer) fromIndexOrderMap.get(new Integer(fromIndicies[0]))).intValue();
            int indexOfFromIndex1 = -1;
            Item item =null;
            if ( joinIndex.isOuterNonJoin())
            {
                if(indexOfFromIndex0 == 0)
                {
                    item = (Item)items.get(1);
                }else
                {
                    item = (Item)items.get(indexOfFromIndex0);
                }
                if ( item != null)
                    item.setWhereClauseForJoin(whereClauseForJoin);

            }else
            {
                indexOfFromIndex1 = ((Integer) fromIndexOrderMap.get(new Integer(fromIndicies[1]))).intValue();
                if (indexOfFromIndex0 > indexOfFromIndex1){
                    item = (Item)items.get(indexOfFromIndex0);
                    if ( item != null)
                        item.setWhereClauseForJoin(whereClauseForJoin);
                }else{
                    item = (Item)items.get(indexOfFromIndex1);
                    if ( item != null)
                        item.setWhereClauseForJoin(whereClauseForJoin);
                }
            }
        }
    }
    public Map getFromIndexOrderMap(){
        return null;
    }

    /**
     * Replaces, rather than adds to, the join where clause of the entry found by translating
     * fromIndex through the order map.
     */
    public void appendWhereClauseForJoin(int fromIndex,WhereClause whereClauseForJoin){
         if ( items != null)
         {
             int indexOfFromIndex = ((Integer) fromIndexOrderMap.get(new Integer(fromIndex))).intValue();
             Item item = (Item)items.get(indexOfFromIndex);
             if ( item != null)
                 item.setWhereClauseForJoin(whereClauseForJoin);
         }
    }
    /**
     * Finds the entry by translating fromIndex through the order map, then adds the expression as
     * the JoinIndex overload does.
     */
    public void appendWhereClauseForJoin(int fromIndex, WhereExpression whereClauseForJoin, LogicalOperator logicalOperator){
         if ( items != null)
         {
             int indexOfFromIndex = ((Integer) fromIndexOrderMap.get(new Integer(fromIndex))).intValue();
             Item item = (Item)items.get(indexOfFromIndex);
             if ( item != null)
                 item.appendWhereExpressionForJoin(whereClauseForJoin,logicalOperator);
         }
    }


    /**
     * Returns -1 while no entry exists; an entry built by the three-argument append reports 0
     * until appendFromIndexJoinTo sets it.
     */
    public int getFromIndexJoinTo(int index){
        return (items == null ? -1 : ((Item)items.get(index)).getFromIndexJoinTo());
    }
    /**
     * Same as the three-argument append, but also records the from index this table joins to.
     */
    public void append(int fromIndex, Set joinIndexSet, WhereClause whereClause, int fromIndexJoinTo) {
        if (items == null)
            items = new ArrayList();
        items.add(new Item(fromIndex,joinIndexSet,whereClause, fromIndexJoinTo));
    }

    /**
     * Overwrites the join-to from index of the entry found through the order map.
     */
    public void appendFromIndexJoinTo(int fromIndex, int joinToIndex){
         if ( items != null)
         {
             int indexOfFromIndex = ((Integer) fromIndexOrderMap.get(new Integer(fromIndex))).intValue();
             Item item = (Item)items.get(indexOfFromIndex);
             if ( item != null)
                 item.setFromIndexJoinTo(joinToIndex);
         }
    }
    /**
     * fromIndex is used directly as the list position and is not translated through the order map;
     * the expression is added to that entry's AND-combined table-join expression.
     */
    public void appendWhereExpressionForTableJoin(int fromIndex,WhereExpression whereExpressionForTableJoin){
         if ( items != null)
         {
             ((Item)items.get(fromIndex)).setWhereExpressionForTableJoin(whereExpressionForTableJoin);
         }
    }
    /**
     * Adds joinIndex to the join index set of the entry chosen by the same routing, creating the
     * set on first use; a JoinIndex already in the set by equals is not added again.
     */
    public void appendJoinIndex(JoinIndex joinIndex){
        if ( items != null)
        {
            int[] fromIndicies = joinIndex.getFromIndicies();
            int indexOfFromIndex0 = -1;
            indexOfFromIndex0 = ((Integer) fromIndexOrderMap.get(new Integer(fromIndicies[0]))).intValue();
            int indexOfFromIndex1 = -1;
            Item item =null;
            if ( joinIndex.isOuterNonJoin())
            {
                if(indexOfFromIndex0 == 0)
                {
                    item = (Item)items.get(1);
                }else
                {
                    item = (Item)items.get(indexOfFromIndex0);
                }
                if ( item != null)
                    item.appendJoinIndexSet(joinIndex);

            }else{
                indexOfFromIndex1 = ((Integer) fromIndexOrderMap.get(new Integer(fromIndicies[1]))).intValue();
                if (indexOfFromIndex0 > indexOfFromIndex1){
                    item = (Item)items.get(indexOfFromIndex0);
                    if ( item != null)
                        item.appendJoinIndexSet(joinIndex);
                }else{
                    item = (Item)items.get(indexOfFromIndex1);
                    if ( item != null)
                        item.appendJoinIndexSet(joinIndex);
                }
            }
        }
    }
    /**
     * Empties each entry's table-join expression but keeps the composite, so later additions reuse
     * it.
     */
    public void resetWhereExpressionForTableJoin(){
        if (items != null){
            Iterator itr = items.iterator();
            while(itr.hasNext()){
                Item item = (Item) itr.next();
                item.resetWhereExpressionForTableJoin();
            }
        }

    }
    /**
     * Sets each entry's join where clause to null, so the next appendWhereExpressionForJoin starts
     * a fresh WhereClause with no leading operator.
     */
    public void resetWhereClauseForJoin(){
        if (items != null){
            Iterator itr = items.iterator();
            while(itr.hasNext()){
                Item item = (Item) itr.next();
                item.resetWhereClauseForJoin();
            }
        }

    }

    /**
     * A non-static inner class, so each entry holds a reference to its JoinClause, and serializing
     * an entry also serializes that enclosing JoinClause.
     */
    class Item implements Serializable
    {
        int fromIndex;
        int fromIndexJoinTo;
        WhereClause whereClauseForJoin;
        Set joinIndexSet;
        CompositeWhereExpression whereExpressionForTableJoin;
        public Item(){
        }

        /**
         * A null clause or set leaves the matching field null; fromIndexJoinTo stays 0.
         */
        public Item(int fromIndex, Set joinIndexSet, WhereClause whereClause){
            this.fromIndex = fromIndex;
            if (whereClause != null)
                this.whereClauseForJoin = whereClause;
            if (joinIndexSet != null)
                this.joinIndexSet = joinIndexSet;

        }
        public Item(int fromIndex, Set joinIndexSet, WhereClause whereClause, int fromIndexJoinTo){
            this.fromIndex = fromIndex;
            if (whereClause != null)
                this.whereClauseForJoin = whereClause;
            if (joinIndexSet != null)
                this.joinIndexSet = joinIndexSet;
            this.fromIndexJoinTo = fromIndexJoinTo;
        }

        /**
         * The composite is created as an AND on the first call, and every call appends to it, so
         * two calls with a and b give a AND b.
         */
        public void setWhereExpressionForTableJoin(WhereExpression whereExpression){
            if ( whereExpressionForTableJoin == null)
                whereExpressionForTableJoin = new CompositeWhereExpression(LogicalOperator.AND);
                whereExpressionForTableJoin.append(whereExpression,null);

        }

        public void resetWhereExpressionForTableJoin(){
            if (whereExpressionForTableJoin != null)
                whereExpressionForTableJoin.clear();
        }

        public void resetWhereClauseForJoin(){
            if (whereClauseForJoin != null)
                whereClauseForJoin = null;

        }
        public void appendJoinIndexSet(JoinIndex joinIndex){
            if (joinIndexSet == null)
                joinIndexSet = new HashSet();
            joinIndexSet.add(joinIndex);
        }
        /**
         * On the first call a new WhereClause is made and no operator is written; on later calls
         * the operator's text is appended before the expression, so OR with e1 then e2 gives e1,
         * OR, e2. A QueryException from the append is printed and not rethrown, so the caller is
         * not told of it.
         */
        public void appendWhereExpressionForJoin(WhereExpression expression, LogicalOperator logicalOperator){
            if (whereClauseForJoin == null)
                whereClauseForJoin = new WhereClause();
            else
            {
                if (logicalOperator != null)
                    whereClauseForJoin.append(logicalOperator.toString());
            }
            try
            {
                int[] i = null;
                whereClauseForJoin.append(expression,i,null);
            }
            catch (QueryException queryexception)
            {
                    queryexception.printStackTrace();
            }

        }

        public void setWhereClauseForJoin(WhereClause whereClauseForJoin){
            this.whereClauseForJoin = whereClauseForJoin;
        }
        public Set getJoinIndexSet(){
            return joinIndexSet;
        }
        public WhereClause getWhereClauseForJoin(){
            return whereClauseForJoin;
        }

        public WhereExpression getWhereExpressionForTableJoin() {
            return whereExpressionForTableJoin;
        }

        public int getFromIndex(){
            return fromIndex;
        }
        public int getFromIndexJoinTo(){
            return fromIndexJoinTo;
        }
        public void setFromIndexJoinTo(int joinToIndex){
            fromIndexJoinTo = joinToIndex;
        }
    }

    /**
     * Returns a new, empty <code>JoinClause</code>.
     */
	public Object clone()
	{
        return new JoinClause();
    }

    /**
     * Writes one segment per entry: its from index, each join index or "Null join index", then the
     * join where clause and table-join expression only when they are non-null; a newline closes a
     * segment only when a table-join expression is present.
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer();

        if (items != null){
            Iterator itr = items.iterator();
            while(itr.hasNext()){
                Item item = (Item) itr.next();
                sb.append(" for " + "Table ").append(item.getFromIndex()).append(" has join index of ");
                Set set = item.getJoinIndexSet();
                if (set != null){
                    Iterator jItr = set.iterator();
                    while(jItr.hasNext()){
                        JoinIndex joinIndex = (JoinIndex)jItr.next();
                        sb.append(joinIndex);
                    }
                }else
                    sb.append("Null join index");
                if (item.getWhereClauseForJoin() != null)
                    sb.append(" with whereClauseForJoin: " + item.getWhereClauseForJoin());
                if (item.getWhereExpressionForTableJoin() != null)
                    sb.append(" with whereExpressionForTableJoin: " + item.getWhereExpressionForTableJoin() + "\n");

            }
        }
        return sb.toString();

    }


}
