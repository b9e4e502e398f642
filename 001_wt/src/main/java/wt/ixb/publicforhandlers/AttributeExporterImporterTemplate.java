package wt.ixb.publicforhandlers;

import java.util.List;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import wt.facade.ixb.IxbElement;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.util.WTException;

/**
 * Base of the handlers that export and import one attribute of an object into and from the
 * object's element. The root tag is the one the handler's @ExportableType names.
 */
public abstract class AttributeExporterImporterTemplate {

   protected String getRootTag() {
      ExportableType t = getClass().getAnnotation(ExportableType.class);
      // An absent annotation or an empty rootTag falls back to the simple class name.
      return t != null && t.rootTag().length() > 0 ? t.rootTag() : getClass().getSimpleName();
   }

   /** Writes the attribute of the object under the element; the template writes nothing. */
   public void exportAttribute(Object object, IxbElement element, Exporter exporter) throws WTException {
   }

   /** Sets the attribute read from the element on the object; the template leaves it as it is. */
   public Object importAttribute(Object object, IxbElement element, Importer importer) throws WTException {
      return object;
   }

   public void importAttributeBatch(List<IxbHndHelper.ElementObjectPair> pairs, Importer importer) throws WTException {
      // Each pair's object is replaced by what importAttribute returns, so a handler may hand back
      // a different object.
      for (IxbHndHelper.ElementObjectPair pair : pairs)
         pair.object = importAttribute(pair.object, pair.element, importer);
   }

   /** Records in the importer's conflict set what keeps the attribute from importing; the template finds none. */
   public void checkConflictForAttribute(Object existing, IxbElement element, Importer importer) throws WTException {
   }

   public void checkConflictForAttributeBatch(List<IxbHndHelper.ElementObjectPair> pairs, Importer importer,
         ElementImporter caller) throws WTException {
      for (IxbHndHelper.ElementObjectPair pair : pairs) {
         // The id is set before each check so that conflicts are recorded against this pair's
         // object; with no caller, they get a null id.
         importer.generalConflictSet.setCurrentObjectID(caller == null ? null : caller.getObjectDisplayID(pair.element, importer));
         checkConflictForAttribute(pair.object, pair.element, importer);
      }
   }
}
