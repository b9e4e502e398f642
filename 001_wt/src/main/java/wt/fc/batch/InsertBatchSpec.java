/*
 * Describes an insert of the rows that a statement spec selects into a named table and columns.
 * All four values are fixed at construction and returned as given, so the columns array a caller
 * passes stays shared with this object.
 */
package wt.fc.batch;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import wt.pds.StatementSpec;

/**
 * Inserts into a table, for the given columns, the rows a sub-select returns.
 */
public class InsertBatchSpec implements BatchSpec, Serializable {

   static final long serialVersionUID = 1;

   private final Class targetClass;
   private final String targetTableName;
   private final InsertColumnExpression[] columns;
   private final StatementSpec statement;

   public InsertBatchSpec(Class targetClass, String targetTableName, InsertColumnExpression[] columns, StatementSpec statement) {
      this.targetClass = targetClass;
      this.targetTableName = targetTableName;
      this.columns = columns;
      this.statement = statement;
   }

   public String getTargetTableName() {
      return targetTableName;
   }

   public InsertColumnExpression[] getColumns() {
      return columns;
   }

   public StatementSpec getStatement() {
      return statement;
   }

   public List getAffectedClasses() {
      List classes = new ArrayList(1);
      // A null target class gives an empty list rather than a list holding null.
      if (targetClass != null)
         classes.add(targetClass);
      return classes;
   }
}
