package wt.fc.batch;

import wt.util.WTException;
import wt.util.WTPropertyVetoException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import wt.fc.Persistable;
import wt.fc.collections.WTCollection;
import wt.query.ClassTableExpression;
import wt.query.CompositeWhereExpression;
import wt.query.LogicalOperator;
import wt.query.QueryException;
import wt.query.SearchCondition;
import wt.query.WhereExpression;

/**
 * A batch statement on the rows of one class (the target), chosen by a where expression.
 */
public abstract class AbstractBatchSpec implements BatchSpec, Serializable {

   static final long serialVersionUID = 1;

   /**
    * These are the attribute paths of the row's id and update count, used by the conditions that
    * appendWhere builds.
    */
   private static final String ID = "thePersistInfo.theObjectIdentifier.id";
   private static final String UPDATE_COUNT = "thePersistInfo.updateCount";

   private ClassTableExpression target;
   private WhereExpression where;
   private boolean chunkingEnabled;

   protected AbstractBatchSpec() {
   }

   protected AbstractBatchSpec(ClassTableExpression target, WhereExpression where) {
      this.target = target;
      this.where = where;
   }

   public ClassTableExpression getTarget() {
      return target;
   }

   public void setTarget(ClassTableExpression target) throws WTPropertyVetoException {
      this.target = target;
   }

   public WhereExpression getWhere() {
      return where;
   }

   public void setWhere(WhereExpression where) throws WTPropertyVetoException {
      this.where = where;
   }

   /** Whether a long IN list in the where expression may be run in several chunks. */
   public boolean isChunkingEnabled() {
      return chunkingEnabled;
   }

   public void setChunkingEnabled(boolean chunkingEnabled) {
      this.chunkingEnabled = chunkingEnabled;
   }

   public List getAffectedClasses() {
      // Lists only the target's class. The list is empty while no target is set.
      List classes = new ArrayList(1);
      if (target != null)
         classes.add(target.getTableClass());
      return classes;
   }

   /**
    * Adds to the where expression a condition that selects the rows of the given objects. With
    * checkUpdateCount, a row is selected only while its update count is still the object's.
    */
   public void appendWhere(WTCollection objects, boolean checkUpdateCount, LogicalOperator operator) throws WTException {
      // target must be set before this call.
      Class targetClass = target.getTableClass();
      WhereExpression rows;
      if (!checkUpdateCount) {
         // One id per object. An empty collection gives an empty id list.
         long[] ids = new long[objects.size()];
         int n = 0;
         for (Iterator i = objects.persistableIterator(); i.hasNext();)
            ids[n++] = ((Persistable) i.next()).getPersistInfo().getObjectIdentifier().getId();
         rows = new SearchCondition(targetClass, ID, ids, false);
      }
      else {
         // Each object needs its own id-and-count pair, joined by OR. For example, two objects
         // give (id=1 AND count=3) OR (id=2 AND count=0). A row changed since it was read no
         // longer matches.
         CompositeWhereExpression any = new CompositeWhereExpression(LogicalOperator.OR);
         for (Iterator i = objects.persistableIterator(); i.hasNext();) {
            Persistable obj = (Persistable) i.next();
            CompositeWhereExpression row = new CompositeWhereExpression(LogicalOperator.AND);
            row.append(new SearchCondition(targetClass, ID, SearchCondition.EQUAL, obj.getPersistInfo().getObjectIdentifier().getId()));
            row.append(new SearchCondition(targetClass, UPDATE_COUNT, SearchCondition.EQUAL, obj.getPersistInfo().getUpdateCount()));
            any.append(row);
         }
         rows = any;
      }
      // The new condition is joined to any existing where by the caller's operator.
      appendWhere(rows, operator);
   }

   /** Adds the condition to the where expression, joined by the operator. */
   public void appendWhere(WhereExpression condition, LogicalOperator operator) {
      // The first condition becomes the whole where expression.
      if (where == null) {
         where = condition;
      }
      else {
         // Each call nests one level deeper. For example, two calls with AND give ((w AND c1) AND
         // c2).
         CompositeWhereExpression both = new CompositeWhereExpression(operator);
         both.append(where);
         both.append(condition);
         where = both;
      }
   }
}
