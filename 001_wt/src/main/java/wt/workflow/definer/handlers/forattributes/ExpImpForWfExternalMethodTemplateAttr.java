/*
 * Writes and reads external method templates, one of the step kinds of a workflow container
 * template. Export adds the host, the invoked-method attributes through a shared helper, the
 * parent container's id, the container path and the template's own local id. Import builds each
 * template from its element, replacing it with the helper's result, links it to the parent mapped
 * by old id, then calls the superclass. The container import saves the templates afterwards.
 */
package wt.workflow.definer.handlers.forattributes;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.util.List;

import org.apache.log4j.Logger;

import wt.facade.ixb.IxbElement;
import wt.inf.container.WTContainerHelper;
import wt.ixb.bac.BACIXBHelper;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.ElementImporter;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.IxbHndHelper.ElementObjectPair;
import wt.log4j.LogR;
import wt.util.WTException;
import wt.workflow.definer.WfContainerTemplate;
import wt.workflow.definer.WfContainerTemplateReference;
import wt.workflow.definer.WfExternalMethodTemplate;
import wt.workflow.definer.forattributes.ExpImpForWfVariableAttr;
import wt.workflow.handlers.forclasses.WorkflowIXHelper;

@ExportableType(handlerType = "Attribute", className = WfExternalMethodTemplate.class,
rootTag = "WfExternalMethodTemplate", superClass = ExpImpForWfTemplateObjectAttr.class, generateCode = true)
public class ExpImpForWfExternalMethodTemplateAttr extends _ExpImpForWfExternalMethodTemplateAttr {

	private static final String CLASSNAME = ExpImpForWfExternalMethodTemplateAttr.class.getName();

	private static Logger logger = LogR.getLogger(CLASSNAME);

	@Override
	public void exportAttribute(final Object theObject, final IxbElement theElement, final Exporter theExporter)
			throws WTException {
		BACIXBHelper.logMethodBeginEnd(logger, CLASSNAME, "exportAttribute", "Begin");
		
		// The superclass writes the common attributes first; the values below are added after
		// them.
		super.exportAttribute(theObject, theElement, theExporter);
		WfExternalMethodTemplate externalMethodTemplate = (WfExternalMethodTemplate) theObject;
		theElement.addValue("host", externalMethodTemplate.getHost());
		// The shared helper writes the invoked-method attributes between the host and the parent
		// id.
		WorkflowIXHelper.exportWfInvokedMethodTemplateAttribute(externalMethodTemplate, theElement, theExporter);
		theElement.addValue("parentLocalId", ((WfContainerTemplate) externalMethodTemplate.getParentTemplate().getObject())
				.getPersistInfo().getObjectIdentifier().toString());
		// retrieve container path from this object's container reference
		theElement.addValue("objectContainerPath",
				WTContainerHelper.getPath(externalMethodTemplate.getContainerReference()));
		// handle ObjectId 
		theElement.addValue("ObjectID/localId", externalMethodTemplate.getPersistInfo().getObjectIdentifier().toString());
		BACIXBHelper.logMethodBeginEnd(logger, CLASSNAME, "exportAttribute", "End");
		
	}

	@Override
	public void importAttributeBatch(List<ElementObjectPair> theAttributes, Importer theImporter) throws WTException {
		BACIXBHelper.logMethodBeginEnd(logger, CLASSNAME, "importAttributeBatch", "Begin");
		for (ElementObjectPair pair : theAttributes) {
		  // Each pair gets its new object before the superclass runs, so the superclass sees a
		  // filled pair.object.
		  pair.object = createObject(pair.element, theImporter);
		}
		super.importAttributeBatch(theAttributes, theImporter);
		BACIXBHelper.logMethodBeginEnd(logger, CLASSNAME, "importAttributeBatch", "End");
	}

	// Create the external method template from the element
	public Object createObject(final IxbElement theElement, final Importer theImporter) throws WTException {
		Object newExternalMethodTemplate = null;

		WfExternalMethodTemplate externalMethodTemplate = WfExternalMethodTemplate
				.newWfExternalMethodTemplate(WorkflowIXHelper.readContainerPath(theElement));

		// Here variables are read first, before the host and invoked-method attributes, unlike the
		// expression robot handler, which reads them last.
		IxbHndHelper.importAttribute(ExpImpForWfVariableAttr.class, externalMethodTemplate, theElement, theImporter);

		IxbElement e = theElement.getElement("host");
		String host = e.getValue();
		// A null host value leaves the default; the host element itself must exist, since it is
		// read without a null check.
		if (host != null)
			externalMethodTemplate.setHost(host);

		// The helper returns a template that replaces the local one, so the parent reference below
		// is set on the returned object.
		externalMethodTemplate = (WfExternalMethodTemplate) WorkflowIXHelper
				.importWfInvokedMethodTemplateAttribute(externalMethodTemplate, theElement, theImporter);

		// The parent must already be registered under the old id written at export.
		WfContainerTemplate parentTemplate = (WfContainerTemplate) IxbHndHelper
				.getNewObjectByOldObjectId(theElement.getElement("parentLocalId").getValue(), theImporter);
		WfContainerTemplateReference templateRef = new WfContainerTemplateReference();
		templateRef.setObject(parentTemplate);
		externalMethodTemplate.setParentTemplate(templateRef);

		newExternalMethodTemplate = externalMethodTemplate;

		return newExternalMethodTemplate;
	}
	
	/**
	 * Adds nothing to the superclass conflict check.
	 */
	@Override
	public void checkConflictForAttributeBatch(List<ElementObjectPair> theAttributes, Importer theImporter,
			ElementImporter theParentElementImporter)
			throws WTException {
		super.checkConflictForAttributeBatch(theAttributes, theImporter, theParentElementImporter);	
	}

}
