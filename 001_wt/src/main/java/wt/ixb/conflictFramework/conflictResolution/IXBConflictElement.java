/*
 * Wraps one import conflict with its kind, the element it arose from and extra parameters.
 * getMessage and getParams read through to the wrapped IXBImpConflict, so they need a non-null
 * conflict.
 */
package wt.ixb.conflictFramework.conflictResolution;

import java.io.Serializable;

import wt.facade.ixb.IxbElement;
import wt.ixb.publicforhandlers.imp.IXBImpConflict;
import wt.util.WTMessage;

/**
 * An import conflict as it is reported to the user: its type, message and the inserts of that
 * message as text.
 */
public class IXBConflictElement implements Serializable {

   private final IXBConflictType type;
   private final IXBImpConflict conflict;
   /**
    * Transient, so the element is left out when the rest is serialized and is null in a
    * deserialized copy.
    */
   private final transient IxbElement element;
   private final Object[] additionalParams;

   public IXBConflictElement(IXBConflictType type, IXBImpConflict conflict, IxbElement element, Object[] additionalParams) {
      this.type = type;
      this.conflict = conflict;
      this.element = element;
      this.additionalParams = additionalParams;
   }

   public IXBConflictType getType() {
      return type;
   }

   public IXBImpConflict getConflict() {
      return conflict;
   }

   public IxbElement getElement() {
      return element;
   }

   public Object[] getAdditionalParams() {
      return additionalParams;
   }

   public WTMessage getMessage() {
      return conflict.getMessage();
   }

   /** The message inserts, as text. */
   public String[] getParams() {
      Object[] p = conflict.getParams();
      // A null insert array gives an empty result, and a null insert stays null rather than
      // becoming "null": inserts {5, null} give {"5", null}.
      String[] s = new String[p == null ? 0 : p.length];
      for (int i = 0; i < s.length; i++)
         s[i] = p[i] == null ? null : p[i].toString();
      return s;
   }

   public String toString() {
      return type + ": " + conflict;
   }
}
