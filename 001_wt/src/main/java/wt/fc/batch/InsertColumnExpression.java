package wt.fc.batch;

import java.io.Serializable;

/**
 * One column of an insert batch statement; its value comes from the statement's sub-select.
 */
public class InsertColumnExpression implements Serializable {

   static final long serialVersionUID = 1;

   /**
    * Only the name is held; the value is the sub-select column at the same position.
    */
   private final String columnName;

   public InsertColumnExpression(String columnName) {
      this.columnName = columnName;
   }

   public String getColumnName() {
      return columnName;
   }
}
