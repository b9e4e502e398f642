package wt.ixb.publicforapps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import wt.facade.ixb.IxbDocument;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.inf.container.WTContainerRef;
import wt.ixb.automation.registry.ClientRegistryHandler;
import wt.ixb.publicforapps.contextData.ExportContextData;
import wt.ixb.publicforhandlers.AttributeExporterImporterManager;
import wt.ixb.publicforhandlers.ClassExporterImporterTemplate;
import wt.util.WTException;

/**
 * Exports objects for an application: each object goes to the class handler registered for its
 * class, which builds its document; the documents go to the application's export handler.
 */
public class Exporter {

   private final ApplicationExportHandler applicationExportHandler;
   private final WTContainerRef sourceContainerRef;
   private final String title;
   private final String actionName;
   /**
    * These hold the state of one export, so an Exporter serves a single export run.
    */
   private final ExportContextData contextData = new ExportContextData();
   private final List<Object> ignoredObjectList = new ArrayList<Object>();
   private final WTCollection deltaObjectsToBeExported = new WTArrayList();
   private Object deltaManager;
   private final List<IxbDocument> documents = new ArrayList<IxbDocument>();

   /**
    * Shared by every handler of this export and open to changes from any of them.
    */
   public final Map<String, Object> generalContext = new HashMap<String, Object>();
   public final AttributeExporterImporterManager attributeExporterImporterManager = new AttributeExporterImporterManager();

   public Exporter(ApplicationExportHandler handler, WTContainerRef sourceContainerRef, String title, String actionName) {
      this.applicationExportHandler = handler;
      this.sourceContainerRef = sourceContainerRef;
      this.title = title;
      this.actionName = actionName;
   }

   public ApplicationExportHandler getApplicationExportHandler() {
      return applicationExportHandler;
   }

   public WTContainerRef getSourceContainerRef() {
      return sourceContainerRef;
   }

   public String getTitle() {
      return title;
   }

   public String getActionName() {
      return actionName;
   }

   public ExportContextData getContextData() {
      return contextData;
   }

   /**
    * Keyed by handler name; elements keep their add order and are not de-duplicated.
    */
   private final Map<String, List<wt.facade.ixb.IxbElement>> commonAttributes = new HashMap<String, List<wt.facade.ixb.IxbElement>>();

   /** Records an element that the attribute handler wrote the same way for many objects. */
   public void addCommonAttribute(String handlerName, wt.facade.ixb.IxbElement element) {
      List<wt.facade.ixb.IxbElement> elements = commonAttributes.get(handlerName);
      if (elements == null)
         commonAttributes.put(handlerName, elements = new ArrayList<wt.facade.ixb.IxbElement>());
      elements.add(element);
   }

   public List<wt.facade.ixb.IxbElement> getCommonAttributes(String handlerName) {
      // Null, not an empty list, when that handler has recorded nothing.
      return commonAttributes.get(handlerName);
   }

   public List<Object> getIgnoredObjectList() {
      return ignoredObjectList;
   }

   /** The manager of a delta export, or null when the whole objects are exported. */
   public Object getDeltaManager() {
      return deltaManager;
   }

   public void setDeltaManager(Object deltaManager) {
      this.deltaManager = deltaManager;
   }

   public WTCollection getDeltaObjectsToBeExported() {
      return deltaObjectsToBeExported;
   }

   public void doExport(Object object) throws WTException {
      doExport(object, title, null);
   }

   /**
    * Exports one object through the class handler registered for the export's target (the
    * mechanism names it), else through the one registered for its class.
    */
   public void doExport(Object object, String title, String mechanism) throws WTException {
      // A handler registered for the mechanism wins; otherwise the object's runtime class decides.
      String handlerName = mechanism == null ? null : ClientRegistryHandler.getClassHandlerForTarget(mechanism);
      if (handlerName == null)
         handlerName = ClientRegistryHandler.getClassHandlerForClass(object.getClass());
      if (handlerName == null)
         throw new WTException("No export handler for " + object.getClass().getName());
      ((ClassExporterImporterTemplate) attributeExporterImporterManager.getHandler(handlerName)).exportObject(object, this);
   }

   /** Hands a built document to the application's export handler. */
   public String storeDocument(IxbDocument document) throws WTException {
      // The document is kept here even without an application handler, in which case the returned
      // name is null.
      documents.add(document);
      return applicationExportHandler == null ? null : applicationExportHandler.storeDocument(document, "UTF-8");
   }

   public List<IxbDocument> getDocuments() {
      return documents;
   }

   /** Ends the export: the handlers forget what they kept between objects. */
   public void finalizeExport() throws WTException {
      // Only template handlers are reset. Call this after the last doExport; exportToJarFile does
      // so before it writes the jar.
      for (Object h : attributeExporterImporterManager.getHandlers())
         if (h instanceof ClassExporterImporterTemplate)
            ((ClassExporterImporterTemplate) h).reset();
   }
}
