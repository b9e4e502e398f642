/*
 * Writes the view name of a view-manageable object on export. On import, it looks the view up by
 * that name and assigns it to objects not yet stored.
 */
package wt.ixb.handlers.forattributes;

import wt.facade.ixb.IxbElement;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.AttributeExporterImporterTemplate;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.util.WTException;
import wt.fc.PersistenceHelper;
import wt.vc.views.ViewHelper;
import wt.vc.views.ViewManageable;

/**
 * Exports the view of an object (view); on import, a new object is assigned to that view.
 */
public class ExpImpForViewAttr extends AttributeExporterImporterTemplate {

   @Override
   public void exportAttribute(Object object, IxbElement element, Exporter exporter) throws WTException {
      if (object instanceof ViewManageable && ((ViewManageable) object).getViewName() != null)
         element.addValue("view", ((ViewManageable) object).getViewName());
   }

   @Override
   public Object importAttribute(Object object, IxbElement element, Importer importer) throws WTException {
      String view = element.getValue("view");
      // Objects already persisted keep their view. A missing view value, or an object that cannot
      // take a view, leaves the object unchanged, and the same object is returned in every case.
      if (view != null && object instanceof ViewManageable && !PersistenceHelper.isPersistent(object))
         ViewHelper.assignToView((ViewManageable) object, ViewHelper.service.getView(view));
      return object;
   }
}
