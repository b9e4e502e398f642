/*
 * Copies an object's security labels to and from an export element as the labels' string form
 * under one tag. Export reads the labels from a SecurityLabeled object. Import rebuilds them with
 * SecurityLabels.newSecurityLabels and sets them on the same object, which it returns.
 */
package wt.access.ixb.handlers.forattributes;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import wt.access.SecurityLabeled;
import wt.access.SecurityLabels;
import wt.facade.ixb.IxbElement;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.AttributeExporterImporterTemplate;
import wt.util.WTException;

/**
 * Exports and imports the security labels of an object, in their string form
 * ("label=value,..."), under the securityLabels tag.
 */
@ExportableType(handlerType = "Attribute", className = SecurityLabeled.class, generateCode = false)
public class ExpImpForSecurityLabelsAttr extends AttributeExporterImporterTemplate {

   public static final String SECURITY_LABELS_TAG = "securityLabels";

   public void exportAttribute(Object object, IxbElement element, Exporter exporter) throws WTException {
      if (object instanceof SecurityLabeled) {
         SecurityLabels labels = ((SecurityLabeled) object).getSecurityLabels();
         // Nothing is written when there are no labels or their string form is null, so no empty
         // tag appears.
         if (labels != null && labels.toString() != null)
            element.addValue(SECURITY_LABELS_TAG, labels.toString());
      }
   }

   public Object importAttribute(Object object, IxbElement element, Importer importer) throws WTException {
      String labels = element.getValue(SECURITY_LABELS_TAG);
      // When the tag is absent or the object is not SecurityLabeled, the object is returned
      // unchanged.
      if (object instanceof SecurityLabeled && labels != null)
         ((SecurityLabeled) object).setSecurityLabels(SecurityLabels.newSecurityLabels(labels));
      return object;
   }
}
