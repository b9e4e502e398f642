package wt.workflow.definer.forclasses;

import java.util.List;

import wt.facade.ixb.IxbElement;
import wt.ixb.automation.registry.ClientRegistryHandler;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.ClassExporterImporterTemplate;
import wt.ixb.publicforhandlers.IxbHndHelper.ElementObjectPair;
import wt.util.WTException;

/**
 * This class is the parent IXB class for the class wt.workflow.definer.WfProxyTemplate
 */
public abstract class _ExpImpForWfProxyTemplate extends ClassExporterImporterTemplate {

	/**
	 * The full class name of the exported/imported class.
	 */
	public String className = "wt.workflow.definer.WfProxyTemplate";

	/**
	 * Client registry handler.
	 */
	protected ClientRegistryHandler clientRegistryHandler = new ClientRegistryHandler();

	/**
	 * Default attribute import runs first. Then each pair's object goes through importAttribute,
	 * but its return value is discarded, so the hook must change the object in place.
	 */
	@Override
	public List<ElementObjectPair> importObjectsAttributes(List<ElementObjectPair> objectsToSave, Importer importer)
			throws WTException {
		super.importObjectsAttributes(objectsToSave, importer);
		for (ElementObjectPair pair : objectsToSave) {
			importAttribute(pair.object, pair.element, importer);
		}
		return objectsToSave;
	}

	@Override
	public List<ElementObjectPair> importObjectsAttributesAfterStore(List<ElementObjectPair> objectsToSave,
			Importer importer) throws WTException {
		super.importObjectsAttributesAfterStore(objectsToSave, importer);
		return objectsToSave;
	}

	/**
	 * Exports the parent's attributes first, then the subclass hook exportAttribute.
	 */
	@Override
	public void exportAttributes(Object classToBeExported, IxbElement exportElement, Exporter exporter)
			throws WTException {
		super.exportAttributes(classToBeExported, exportElement, exporter);
		exportAttribute(classToBeExported, exportElement, exporter);
	}

	protected String getRootTag() {
		return "WfProxyTemplate";
	}

	public abstract int getImportPriority() throws WTException;

	/**
	 * Hook for subclasses to write attributes to XML; writes nothing by default.
	 */
	public void exportAttribute(Object attrObj, IxbElement exportElement, Exporter exporter) throws WTException {
	}

	/**
	 * This default only looks up existing objects and records no conflicts of its own.
	 */
	public void checkConflicts(List<IxbElement> importElements, Importer importer) throws WTException {
		_findAmongExistingObjects(importElements, importer);
	}

	/**
	 * Hook for subclasses to read attributes from XML into the objectToBeCreated;
	 * returns the object unchanged by default.
	 */
	public Object importAttribute(Object objectTobeCreated, IxbElement elementToImport, Importer importer)
			throws WTException {
		return objectTobeCreated;
	}

}
