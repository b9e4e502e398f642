package wt.ixb.handlers.netmarkets;

import wt.facade.ixb.IxbElement;
import wt.ixb.publicforapps.Exporter;
import wt.util.WTException;

/**
 * Exports the enumerated types a project container restricts: the type's name and values.
 */
public class ProjectContainerEnumeratedTypeIXHandler {

   public static void exportEnumType(Object enumSet, IxbElement element, Exporter exporter) throws WTException {
      // The set's toString text is written under enumType, so the exported form is whatever that
      // method gives.
      element.addValue("enumType", enumSet.toString());
   }
}
