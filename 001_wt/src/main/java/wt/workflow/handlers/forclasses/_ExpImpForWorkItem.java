package wt.workflow.handlers.forclasses;

import java.util.List;

import wt.facade.ixb.IxbElement;
import wt.ixb.automation.registry.ClientRegistryHandler;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.ClassExporterImporterTemplate;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.util.WTException;

/**
 * Exporter/Importer handler for WorkItem 
 */
public abstract class _ExpImpForWorkItem extends ClassExporterImporterTemplate
{    

    /**
     * class name
     */
    public String className = "wt.workflow.work.WorkItem";
    
    /**
     * Client registry handler
     */
    protected ClientRegistryHandler clientRegistryHandler = new ClientRegistryHandler();
    /**
     * Method imports WorkItem object attributes with explicit handlers of super attributes.
     * @param importAttributeList import list
     * @param infoBuffer importer info
     * @return import list
     * @throws WTException
     */
    @Override
    public List<IxbHndHelper.ElementObjectPair> importObjectsAttributes(List<IxbHndHelper.ElementObjectPair> importAttributeList, Importer infoBuffer ) throws WTException
	{
		// The superclass handles the inherited attributes first, so the per-object hook below sees
		// an object that already carries them.
		super.importObjectsAttributes(importAttributeList, infoBuffer);
        // Every pair is passed to the hook in list order; an empty list skips the loop.
        for (IxbHndHelper.ElementObjectPair elementObjectPair : importAttributeList)
        {
            // The value returned by the hook is dropped, so a subclass must change the object in
            // place rather than return a replacement.
            importAttribute(elementObjectPair.object, elementObjectPair.element, infoBuffer);
        }
		// Ownership is imported last, as one batch over the whole list, by the handler resolved
		// for the Ownable interface.
		IxbHndHelper.importAttributeBatch(clientRegistryHandler.resolveHandlerName("wt.ownership.Ownable"), importAttributeList, infoBuffer);
		// The same list instance is returned, not a copy, after the ownership batch has run on it.
		return importAttributeList;
	}


    /**
     * Method imports WorkItem object attributes with explicit handlers of super attributes after storing of object.
     * @param importAttributeList import list
     * @param infoBuffer importer info
     * @return import list
     * @throws WTException
     */
    @Override
    public List<IxbHndHelper.ElementObjectPair> importObjectsAttributesAfterStore(List<IxbHndHelper.ElementObjectPair> importAttributeList, Importer infoBuffer ) throws WTException
	{
		// Only the superclass runs after store; the ownership handler is not called again at this
		// stage.
		super.importObjectsAttributesAfterStore(importAttributeList, infoBuffer);
        return importAttributeList;
	}

     
    /**
     * Method exports WorkItem object attributes with explicit handlers of super attributes.
     * @param object WorkItem object
     * @param element ixb element
     * @param infoBuffer exporter info
     * @throws WTException
     */
    @Override
    public void exportAttributes(Object object, IxbElement element, Exporter infoBuffer) throws WTException
	{
		// Inherited attributes are written first, then class-specific ones, then ownership, and
		// import reads them in the same grouping.
		super.exportAttributes(object, element, infoBuffer);
        exportAttribute(object, element, infoBuffer);
		// Ownership is exported through the handler resolved for the Ownable interface, matching
		// the batch used on import.
		IxbHndHelper.exportAttribute(clientRegistryHandler.resolveHandlerName("wt.ownership.Ownable"), object, element, infoBuffer);
	}

     
    /**
     * Method checks existing object conflicts with explicit handlers of super attributes.
     * @param elements ixb elements
     * @param infoBuffer importer info
     * @throws WTException
     */
    public void checkConflicts(List<IxbElement> elements, Importer infoBuffer) throws WTException
	{
		// Only objects already present are kept, so the ownership check below runs on existing
		// objects alone.
		List existingList = _findAmongExistingObjects(elements, infoBuffer);
		// This handler is passed in so the ownership check can report conflicts against it.
		IxbHndHelper.checkConflictForAttributeBatch(clientRegistryHandler.resolveHandlerName("wt.ownership.Ownable"), existingList, infoBuffer, this);
	}

    /**
     * Method gets root tag.
     *
     * @return String Root tag 
     */
    protected String getRootTag()
	{
		// Import and export must agree on this tag, so changing it breaks reading of data written
		// with the old tag.
		return "LWWorkItem";
	}    
    /**
	 * Method gets class import priority which is used to defined order in which class would be processed during import.
     *
     * @return int Class import priority
     * @throws WTException
     */
    abstract public int getImportPriority() throws WTException;    

	 /**
     * Method exports WorkItem property.
     *
     * @param object object
     * @param element ixb element
     * @param infoBuffer exporter info
     * @throws WTException
     */
	 public void exportAttribute(Object object, IxbElement element, Exporter infoBuffer) throws WTException
	{
	}
	 /**
     * Method imports WorkItem property.
     *
     * @param object object
     * @param element ixb element
     * @param infoBuffer importer info
     * @throws WTException
     */
	 public Object importAttribute(Object object, IxbElement element, Importer infoBuffer  ) throws WTException
	{
		// The default hook changes nothing and returns the object it was given.
		return object;
	}
}
