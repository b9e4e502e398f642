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
 * Exporter/Importer handler for WfAssignedActivity 
 */
public abstract class _ExpImpForWfAssignedActivity extends ClassExporterImporterTemplate
{    

    /**
     * class name
     */
    public String className = "wt.workflow.work.WfAssignedActivity";
    
    /**
     * Client registry handler
     */
    protected ClientRegistryHandler clientRegistryHandler = new ClientRegistryHandler();
    /**
     * Method imports WfAssignedActivity object attributes with explicit handlers of super attributes.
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
        // Every pair is passed to the hook in list order; an empty list skips the loop and is
        // returned unchanged.
        for (IxbHndHelper.ElementObjectPair elementObjectPair : importAttributeList)
        {
            // The value returned by the hook is dropped, so a subclass must change the object in
            // place rather than return a replacement.
            importAttribute(elementObjectPair.object, elementObjectPair.element, infoBuffer);
        }
		// The same list instance is returned, not a copy, so callers keep working on the pairs
		// they passed in.
		return importAttributeList;
	}


    /**
     * Method imports WfAssignedActivity object attributes with explicit handlers of super attributes after storing of object.
     * @param importAttributeList import list
     * @param infoBuffer importer info
     * @return import list
     * @throws WTException
     */
    @Override
    public List<IxbHndHelper.ElementObjectPair> importObjectsAttributesAfterStore(List<IxbHndHelper.ElementObjectPair> importAttributeList, Importer infoBuffer ) throws WTException
	{
		// Only the superclass runs after store; no per-object hook is called at this stage.
		super.importObjectsAttributesAfterStore(importAttributeList, infoBuffer);
        return importAttributeList;
	}

     
    /**
     * Method exports WfAssignedActivity object attributes with explicit handlers of super attributes.
     * @param object WfAssignedActivity object
     * @param element ixb element
     * @param infoBuffer exporter info
     * @throws WTException
     */
    @Override
    public void exportAttributes(Object object, IxbElement element, Exporter infoBuffer) throws WTException
	{
		// Inherited attributes are written before the class-specific ones, so the element gets
		// them in that order.
		super.exportAttributes(object, element, infoBuffer);
        // The hook is empty here, so a subclass that writes nothing adds no extra content.
        exportAttribute(object, element, infoBuffer);
	}

     
    /**
     * Method checks existing object conflicts with explicit handlers of super attributes.
     * @param elements ixb elements
     * @param infoBuffer importer info
     * @throws WTException
     */
    public void checkConflicts(List<IxbElement> elements, Importer infoBuffer) throws WTException
	{
		// The result of the lookup is not used; no attribute-level conflict check follows it for
		// this class.
		_findAmongExistingObjects(elements, infoBuffer);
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
		return "LWWfAssignedActivity";
	}    
    /**
	 * Method gets class import priority which is used to defined order in which class would be processed during import.
     *
     * @return int Class import priority
     * @throws WTException
     */
    abstract public int getImportPriority() throws WTException;    

	 /**
     * Method exports WfAssignedActivity property.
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
     * Method imports WfAssignedActivity property.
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
