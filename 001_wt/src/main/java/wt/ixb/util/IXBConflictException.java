/*
 * Carries the conflicts that stopped an import, both in its message and as an array.
 */
package wt.ixb.util;

import java.util.List;

import wt.ixb.conflictFramework.conflictResolution.IXBConflictElement;
import wt.util.WTException;

/**
 * Thrown when an import stops on the conflicts its handlers found.
 */
public class IXBConflictException extends WTException {

   private final IXBConflictElement[] conflictElements;

   public IXBConflictException(List<IXBConflictElement> conflicts) {
      super(conflicts.size() + " import conflict(s): " + conflicts);
      // Copies into an array, so later changes to the list do not reach the exception.
      this.conflictElements = conflicts.toArray(new IXBConflictElement[conflicts.size()]);
   }

   public IXBConflictElement[] getConflictElements() {
      return conflictElements;
   }
}
