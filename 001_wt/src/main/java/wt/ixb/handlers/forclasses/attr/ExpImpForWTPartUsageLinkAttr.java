/*
 * Writes a usage link's quantity as the values quantity/amount and quantity/unit on the element.
 */
package wt.ixb.handlers.forclasses.attr;

import wt.facade.ixb.IxbElement;
import wt.part.WTPartUsageLink;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforhandlers.AttributeExporterImporterTemplate;
import wt.util.WTException;

/**
 * Exports the quantity (amount and unit) of a part usage.
 */
public class ExpImpForWTPartUsageLinkAttr extends AttributeExporterImporterTemplate {

   @Override
   public void exportAttribute(Object object, IxbElement element, Exporter exporter) throws WTException {
      WTPartUsageLink l = (WTPartUsageLink) object;
      // With no quantity nothing is written. With a quantity but no unit, only the amount is
      // written; otherwise the unit is written in its toString form.
      if (l.getQuantity() != null) {
         element.addValue("quantity/amount", l.getQuantity().getAmount());
         if (l.getQuantity().getUnit() != null)
            element.addValue("quantity/unit", l.getQuantity().getUnit().toString());
      }
   }
}
