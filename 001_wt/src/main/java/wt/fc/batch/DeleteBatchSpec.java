package wt.fc.batch;

import wt.util.WTPropertyVetoException;

import wt.query.ClassTableExpression;
import wt.query.WhereExpression;

/**
 * Deletes the rows of the target class that the where expression selects.
 */
public class DeleteBatchSpec extends AbstractBatchSpec {

   static final long serialVersionUID = 1;

   public DeleteBatchSpec() {
   }

   public DeleteBatchSpec(ClassTableExpression target, WhereExpression where) throws WTPropertyVetoException {
      // Target and where may also be set later, through the setters or appendWhere.
      super(target, where);
   }
}
