/*
 * Adds the column assignments of an update to the inherited target and where expression; the
 * superclass computes the affected classes from the target alone.
 */
package wt.fc.batch;

import wt.util.WTPropertyVetoException;

import wt.query.ClassTableExpression;
import wt.query.WhereExpression;

/**
 * Sets the given columns on the rows of the target class that the where expression selects.
 */
public class UpdateBatchSpec extends AbstractBatchSpec {

   static final long serialVersionUID = 1;

   /**
    * Held as given; it stays null after the no-argument constructor until setUpdateColumns is
    * called.
    */
   private UpdateColumnExpression[] updateColumns;

   public UpdateBatchSpec() {
   }

   public UpdateBatchSpec(ClassTableExpression target, WhereExpression where, UpdateColumnExpression[] updateColumns) throws WTPropertyVetoException {
      super(target, where);
      this.updateColumns = updateColumns;
   }

   public UpdateColumnExpression[] getUpdateColumns() {
      return updateColumns;
   }

   public void setUpdateColumns(UpdateColumnExpression[] updateColumns) throws WTPropertyVetoException {
      this.updateColumns = updateColumns;
   }
}
