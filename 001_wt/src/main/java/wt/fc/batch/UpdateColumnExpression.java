/*
 * Pairs the attribute to be set with the column expression giving its new value; the no-argument
 * constructor leaves both null for the setters to fill.
 */
package wt.fc.batch;

import wt.util.WTPropertyVetoException;

import java.io.Serializable;

import wt.query.ClassAttribute;
import wt.query.ColumnExpression;

/**
 * One "column = value" of an update batch statement.
 */
public class UpdateColumnExpression implements Serializable {

   static final long serialVersionUID = 1;

   private ClassAttribute attribute;
   private ColumnExpression value;

   public UpdateColumnExpression() {
   }

   /**
    * Declares WTPropertyVetoException but assigns both fields directly, so nothing here rejects a
    * null attribute or value.
    */
   public UpdateColumnExpression(ClassAttribute attribute, ColumnExpression value) throws WTPropertyVetoException {
      this.attribute = attribute;
      this.value = value;
   }

   public ClassAttribute getAttribute() {
      return attribute;
   }

   public void setAttribute(ClassAttribute attribute) {
      this.attribute = attribute;
   }

   public ColumnExpression getValue() {
      return value;
   }

   public void setValue(ColumnExpression value) {
      this.value = value;
   }
}
