/*
 * Carries the state of one import run: the application handler that supplies content, the target
 * container, shared context data, and maps from old local ids to new objects and from elements to
 * existing objects. importElement looks up the class handler for an element's tag, gets its single
 * instance from the attribute manager, and runs its conflict check. If the conflict set is then
 * non-empty, it throws an IXBConflictException before importing anything. Handlers read and write
 * the public conflict set, the general context and the flags during the run.
 */
package wt.ixb.publicforapps;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import wt.facade.ixb.IxbElement;
import wt.fc.Persistable;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.ixb.automation.registry.ClientRegistryHandler;
import wt.ixb.publicforapps.contextData.ExportContextData;
import wt.ixb.publicforhandlers.AttributeExporterImporterManager;
import wt.ixb.publicforhandlers.ClassExporterImporterTemplate;
import wt.ixb.publicforhandlers.imp.IXBImpConflictSet;
import wt.ixb.util.IXBConflictException;
import wt.util.WTException;

/**
 * Imports objects from their exported form for an application, which supplies their content
 * through its import handler. Each element goes to the class handler registered for its tag;
 * the importer keeps the objects made for the old local ids, the conflicts found and a context
 * that the handlers share.
 */
public class Importer {

    private final ApplicationImportHandler applicationImportHandler;
    private WTContainerRef targetContainerRef;
    private final ExportContextData contextData = new ExportContextData();
    /**
     * Keyed by the object's local id in the exported data; remembering a second object under the
     * same id replaces the first.
     */
    private final Map<String, Persistable> newObjectsByOldId = new HashMap<String, Persistable>();
    /**
     * With IxbDomElement keys, equality is by DOM node, so any wrapper of the same node finds the
     * entry.
     */
    private final Map<IxbElement, Object> existingObjects = new HashMap<IxbElement, Object>();
    private final Set<String> ignoredObjects = new HashSet<String>();
    private boolean importLifeCycleAfterStore;
    private boolean lifeCycleAlreadyImported;
    private boolean lightPreview;

    /**
     * Handlers add conflicts here during checks; importElement empties it whenever it throws them.
     */
    public final IXBImpConflictSet generalConflictSet = new IXBImpConflictSet();
    public final Map<Object, Object> generalContext = new HashMap<Object, Object>();
    public final AttributeExporterImporterManager attributeExporterImporterManager = new AttributeExporterImporterManager();

    public Importer(ApplicationImportHandler applicationImportHandler) {
        // Starts with no target container, so getContainerRefFromPath(null) returns null until one
        // is set.
        this(applicationImportHandler, null);
    }

    public Importer(ApplicationImportHandler applicationImportHandler, WTContainerRef targetContainerRef) {
        this.applicationImportHandler = applicationImportHandler;
        this.targetContainerRef = targetContainerRef;
    }

    public ApplicationImportHandler getApplicationImportHandler() {
        return applicationImportHandler;
    }

    public WTContainerRef getTargetContainerRef() {
        return targetContainerRef;
    }

    public void setTargetContainerRef(WTContainerRef targetContainerRef) {
        this.targetContainerRef = targetContainerRef;
    }

    public WTContainerRef getContainerRefFromPath(String path) throws WTException {
        // A null path means the import's own target container; any other path is resolved through
        // the container service.
        return path == null ? targetContainerRef : WTContainerHelper.service.getByPath(path);
    }

    public ExportContextData getContextData() {
        return contextData;
    }

    public String getLastKnownRepositoryForMapping() {
        return contextData.getLastknownRepository();
    }

    public Set<String> getIgnoredObjects() {
        return ignoredObjects;
    }

    public boolean isImportLifeCycleAfterStore() {
        return importLifeCycleAfterStore;
    }

    public void setImportLifeCycleAfterStore(boolean b) {
        importLifeCycleAfterStore = b;
    }

    public boolean isLifeCycleAlreadyImported() {
        return lifeCycleAlreadyImported;
    }

    public void setLifeCycleAlreadyImported(boolean b) {
        lifeCycleAlreadyImported = b;
    }

    public boolean isLightPreview() {
        return lightPreview;
    }

    public void setLightPreview(boolean b) {
        lightPreview = b;
    }

    public void removeKeyFromContext(String key) {
        // The general context accepts any key type, but this removes only String keys.
        generalContext.remove(key);
    }

    /** Names the object being imported (an id, or the element it is imported from) in conflicts. */
    public void setCurrentObjId(Object id) {
        // For an element, the id is the text of its local-id child (null when absent); any other
        // value must be a String or a ClassCastException follows.
        generalConflictSet.setCurrentObjectID(id instanceof IxbElement ? ((IxbElement) id).getValue(
              wt.ixb.publicforhandlers.IxbHndHelper.LOCAL_ID_TAG) : (String) id);
    }

    public void rememberNewObject(String oldObjectId, Persistable object) {
        newObjectsByOldId.put(oldObjectId, object);
    }

    public Persistable getNewObject(String oldObjectId) {
        return newObjectsByOldId.get(oldObjectId);
    }

    public void putExistingObject(IxbElement element, Object object) {
        existingObjects.put(element, object);
    }

    public Object getExistingObject(IxbElement element) {
        return existingObjects.get(element);
    }

    /**
     * Imports one element through the class handler registered for its tag; stops with the
     * conflicts that the handler's checks found.
     */
    public Object importElement(IxbElement element) throws WTException {
        String handlerName = ClientRegistryHandler.getClassHandlerForTag(element.getTag());
        if (handlerName == null)
            throw new WTException("No import handler for <" + element.getTag() + ">");
        ClassExporterImporterTemplate handler = (ClassExporterImporterTemplate) attributeExporterImporterManager.getHandler(handlerName);
        // The check runs on a one-element list; it may add conflicts to generalConflictSet.
        handler.checkConflicts(java.util.Collections.singletonList(element), this);
        // Conflicts already in the set before the check also stop the import, not only those this
        // handler found.
        if (!generalConflictSet.isEmpty()) {
            IXBConflictException e = new IXBConflictException(generalConflictSet.getConflicts());
            // The set is cleared before the throw, so the next importElement starts with no
            // leftover conflicts.
            generalConflictSet.clear();
            throw e;
        }
        // Reached only when no conflicts were recorded; the handler's result is returned
        // unchanged.
        return handler.importElement(element, this);
    }
}
