package wt.pds;

import java.beans.PropertyChangeEvent;

import wt.util.WTPropertyVetoException;

/**
 * The statement parameter factory of a datastore that has no structured or array parameter types:
 * its arrays are bound through the temporary tables of its ArrayBindOptimizationProcessor, so a
 * struct or array parameter is refused. A subclass sets up the datastore's types.
 */
public abstract class StandardStatementParameterFactory extends StatementParameterFactory {
   private static final String RESOURCE = "wt.pds.pdsResource";

   protected StandardStatementParameterFactory() {
   }

   /**
    * This always refuses. The veto carries the parameter name as the message argument and the
    * refused struct as the new value of the "struct" change event.
    */
   public StatementParameter newStructStatementParameter(String sName, Object oStruct) throws WTPropertyVetoException {
      throw new WTPropertyVetoException(RESOURCE, pdsResource.STRUCT_NOT_SUPPORTED, new Object[] { sName },
            new PropertyChangeEvent(this, "struct", null, oStruct));
   }

   public StatementParameter newArrayStatementParameter(String sName, Object oStructs) throws WTPropertyVetoException {
      throw new WTPropertyVetoException(RESOURCE, pdsResource.ARRAY_NOT_SUPPORTED, new Object[] { sName },
            new PropertyChangeEvent(this, "array", null, oStructs));
   }

   /**
    * The start value is dropped, so the call is refused just as it is without one, as an "array"
    * change.
    */
   public StatementParameter newArrayStatementParameter(String sName, Object oStructs, String sInitValue) throws WTPropertyVetoException {
      return newArrayStatementParameter(sName, oStructs);
   }
}
