package wt.preference.ixb.handlers.forclasses;

import java.util.Iterator;
import java.util.List;

import wt.facade.ixb.IxbElement;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.util.WTException;

/**
 * Abstract Exporter/Importer Handler to be extended for Exporting and Importing XML
 * for Objects of class wt.preference.PreferenceClient
 *
 */
public abstract class _ExpImpForPreferenceClient extends wt.ixb.publicforhandlers.ClassExporterImporterTemplate {

    /**
     * className gives the class name for the Objects which are handled by the class which extends
     * this template
     */
    public String className = "wt.preference.PreferenceClient";
    /**
     * Created once per handler instance and not read anywhere in this class; subclasses reach it
     * through the protected field.
     */
    protected wt.ixb.automation.registry.ClientRegistryHandler clientRegistryHandler = new wt.ixb.automation.registry.ClientRegistryHandler();

    /**
     * This method imports the attributes for objects into which data is imported
     * @param unprocessedElementObjects List of ElementObjectPairs to be processed
     * @return the same list of ElementObjectPairs
     */
    public List<IxbHndHelper.ElementObjectPair> importObjectsAttributes(
        List<IxbHndHelper.ElementObjectPair> unprocessedElementObjects, Importer importer)
        throws WTException {
        // Import attributes of super
        super.importObjectsAttributes(unprocessedElementObjects, importer);

        // Runs only after super has imported its attributes, so importAttribute sees an object
        // already filled by the template. An empty list skips the loop.
        for ( Iterator<IxbHndHelper.ElementObjectPair> iter = unprocessedElementObjects
            .iterator();
            iter.hasNext(); ) {
            // element is what we want to process
            IxbHndHelper.ElementObjectPair anElementObjectPair = iter.next();

            // Apply User Code
            importAttribute(anElementObjectPair.object, anElementObjectPair.element, importer);
        } // End of for loop

        // Same list instance is returned; the value importAttribute returns is discarded, so
        // overrides must change the object in place.
        return unprocessedElementObjects;

    } // End of importObjectsAttributes

    /**
     * This method imports the attributes for objects after they have been stored
     * @param unprocessedElementObjects List of ElementObjectPairs to be processed
     * @return the same list of ElementObjectPairs
     */
    public List<IxbHndHelper.ElementObjectPair> importObjectsAttributesAfterStore(
        List<IxbHndHelper.ElementObjectPair> unprocessedElementObjects, Importer importer)
        throws WTException {
        // Import attributes of super
        super.importObjectsAttributesAfterStore(unprocessedElementObjects, importer);
        // No per-object hook runs after store; only the template's after-store work is done, and
        // the list is returned unchanged.
        return unprocessedElementObjects;

    } // End of importObjectsAttributesAfterStore

    /**
     * This method carries out exporting of attributes to exportedElement for all encountered
     * objects in this handler
     * @param theObject object for which attributes are to be exported
     * @param exportedElement IxbElement to which attributes are to be exported
     * @exception wt.util.WTException gets thrown if unable to complete execution of this method
     * successfully
     */
    public void exportAttributes(Object theObject, IxbElement exportedElement, Exporter exporterObject)
        throws WTException {
        // Export attributes of super
        super.exportAttributes(theObject, exportedElement, exporterObject);

        // Apply User Code
        exportAttribute(theObject, exportedElement, exporterObject);
    } //Ends method exportAttributes


    /**
     * Conflict checking is only the lookup among existing objects; no further rule is applied for
     * this class.
     */
    public void checkConflicts(List<IxbElement> exportedElements, Importer importer)
    throws WTException {
        // Any WTException from the lookup propagates to the importer.
        _findAmongExistingObjects(exportedElements, importer);
    }

    /**
     * This method gives a tag to identify this type of object
     */
    protected String getRootTag() {
        // Must match the root element name in the exported XML for this class, or import will not
        // route elements here.
        return "PreferenceClient";
    }

    /**
     * Priority of this handler in the import order; supplied by the concrete handler
     */
    public abstract int getImportPriority() throws WTException;

    /**
     * Hook applied to each imported object after the attributes of super have been imported;
     * returns the object unchanged by default
     * @param obj object being imported
     * @param from IxbElement from which the object is imported
     * @return importedObject the imported object
     * @exception wt.util.WTException gets thrown if unable to complete execution of this method
     * successfully
     */
    public Object importAttribute(Object obj, IxbElement from, Importer importer)
    throws WTException {
        // Default is a pass-through; the caller ignores the returned object.
        Object importedObject = obj;

        // Returning a replacement here does not alter the list importObjectsAttributes returns.
        return importedObject;
    }

    /**
     * Hook for exporting additional data from the given <code>anObject</code> into
     * <code>to</code>; does nothing by default
     * @param anObject object being exported
     * @param to IxbElement to which the object is exported
     * @exception wt.util.WTException gets thrown if unable to complete execution of this method
     * successfully
     */
    public void exportAttribute(Object anObject, IxbElement to, Exporter exporter)
    throws WTException {
    }// end exportAttribute
}
