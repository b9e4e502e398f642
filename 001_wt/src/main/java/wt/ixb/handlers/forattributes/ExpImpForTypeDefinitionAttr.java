package wt.ixb.handlers.forattributes;

import wt.facade.ixb.IxbElement;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.AttributeExporterImporterTemplate;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.util.WTException;

/**
 * Exports the type of an object (typeDefinition: its class name); on import, an element of
 * another type than the object's is refused.
 */
public class ExpImpForTypeDefinitionAttr extends AttributeExporterImporterTemplate {

   @Override
   public void exportAttribute(Object object, IxbElement element, Exporter exporter) throws WTException {
      // The exact runtime class is written, so a subclass exports its own name, not a supertype's.
      element.addValue("typeDefinition", object.getClass().getName());
   }

   @Override
   public Object importAttribute(Object object, IxbElement element, Importer importer) throws WTException {
      String type = element.getValue("typeDefinition");
      // A missing typeDefinition or a null object passes. The name must match exactly, so an
      // object of a subclass is refused too.
      if (type != null && object != null && !type.equals(object.getClass().getName()))
         throw new WTException("The element is a " + type + ", not a " + object.getClass().getName());
      return object;
   }
}
