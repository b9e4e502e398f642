package wt.ixb.handlers.forattributes;

import wt.facade.ixb.IxbElement;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.AttributeExporterImporterTemplate;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.util.WTException;
import wt.fc.PersistenceHelper;
import wt.lifecycle.LifeCycleHelper;
import wt.lifecycle.LifeCycleManaged;

/**
 * Exports the life cycle of an object (lifecycleInfo: name and state); on import, a new object
 * gets the life cycle template of that name in its container.
 */
public class ExpImpForLifecycleAttr extends AttributeExporterImporterTemplate {

   @Override
   public void exportAttribute(Object object, IxbElement element, Exporter exporter) throws WTException {
      if (!(object instanceof LifeCycleManaged))
         return;
      LifeCycleManaged lcm = (LifeCycleManaged) object;
      IxbElement info = element.addElement("lifecycleInfo");
      info.addValue("lifecycleTemplateName", lcm.getLifeCycleName());
      if (lcm.getState() != null && lcm.getState().getState() != null)
         info.addValue("state", lcm.getState().getState().toString());
   }

   @Override
   public Object importAttribute(Object object, IxbElement element, Importer importer) throws WTException {
      String name = element.getValue("lifecycleInfo/lifecycleTemplateName");
      if (name == null || !(object instanceof LifeCycleManaged) || PersistenceHelper.isPersistent(object))
         return object;
      return LifeCycleHelper.setLifeCycle((LifeCycleManaged) object,
            LifeCycleHelper.service.getLifeCycleTemplateReference(name, IxbHndHelper.getContainerRefFromImporter(element, importer)));
   }
}
