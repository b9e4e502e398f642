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
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTKeyedMap;
import wt.fedInfra.collaboration.CollaborationInfo;
import wt.fedInfra.collaboration.CollaborationInfoHelper;
import wt.fedInfra.collaboration.RepositoryType;
import wt.pom.Transaction;
import wt.ufid.Federatable;
import wt.workflow.listener.WfTransactionListener;

/**
 * Exports the life cycle of an object (lifecycleInfo: name and state); on import, a new object
 * gets the life cycle template of that name in its container.
 */
public class ExpImpForLifecycleAttr extends AttributeExporterImporterTemplate {

   @Override
   public void exportAttribute(Object object, IxbElement element, Exporter exporter) throws WTException {
      // Objects without a life cycle add no lifecycleInfo element, so on import they are returned
      // unchanged.
      if (!(object instanceof LifeCycleManaged))
         return;
      LifeCycleManaged lcm = (LifeCycleManaged) object;
      IxbElement info = element.addElement("lifecycleInfo");
      info.addValue("lifecycleTemplateName", lcm.getLifeCycleName());
      // The state is written only when both the state holder and its state are set; the template
      // name is always added.
      if (lcm.getState() != null && lcm.getState().getState() != null)
         info.addValue("state", lcm.getState().getState().toString());
   }

   @Override
   public Object importAttribute(Object object, IxbElement element, Importer importer) throws WTException {
      String name = element.getValue("lifecycleInfo/lifecycleTemplateName");
      // Tracking runs before the persistence check, so objects already stored are noted too, with
      // their life cycle as it was before this import.
      if (name != null && object instanceof LifeCycleManaged && object instanceof Federatable)
         trackForPhaseWorkflow((Federatable) object, element);
      // A stored object keeps its life cycle; only a new object gets the named template.
      if (name == null || !(object instanceof LifeCycleManaged) || PersistenceHelper.isPersistent(object))
         return object;
      // The template is looked up by name in the importer's container, so that container must hold
      // a template of that name.
      return LifeCycleHelper.setLifeCycle((LifeCycleManaged) object,
            LifeCycleHelper.service.getLifeCycleTemplateReference(name, IxbHndHelper.getContainerRefFromImporter(element, importer)));
   }

   /**
    * Has the workflow listener of the import's transaction (one per root transaction) note the
    * object: its iteration and life cycle before the import, when it is already stored, and the
    * latest iteration of its branch in the package. On commit the listener starts the phase
    * workflows of the objects whose life cycle template or state the import changed.
    */
   private static void trackForPhaseWorkflow(Federatable object, IxbElement element) throws WTException {
      // Outside a transaction there is no commit to act on, so nothing is tracked.
      if (!Transaction.isTransactionActive())
         return;
      // The listener is kept in the transaction's global map under its class, so every object in
      // the transaction shares one listener, registered only once.
      WfTransactionListener listener = (WfTransactionListener) Transaction.getGlobalMap().get(WfTransactionListener.class);
      if (listener == null) {
         listener = WfTransactionListener.getInstance();
         Transaction.getGlobalMap().put(WfTransactionListener.class, listener);
         Transaction.addTransactionListener(listener);
      }
      // Only a stored object has collaboration info from before the import.
      if (PersistenceHelper.isPersistent(object)) {
         WTKeyedMap infos = CollaborationInfoHelper.service.getCollaborationInfo(new WTArrayList(java.util.Collections.singleton(object)),
               RepositoryType.LAST_KNOWN_REPOSITORY);
         if (infos.get(object) != null)
            listener.addEntry(object, (CollaborationInfo) infos.get(object), true, false);
      }
      listener.addImportingLatestIteration(element);
   }
}
