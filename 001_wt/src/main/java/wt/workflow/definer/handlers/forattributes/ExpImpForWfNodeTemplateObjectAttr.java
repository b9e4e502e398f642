/*
 * Abstract base for node template attribute handlers. Export and import of the node info are
 * passed to WorkflowIXHelper, and import reads each element's WfNodeTemplateInfo child. In BAC
 * mode the conflict check does not call the superclass; instead it records routing events per node
 * id in the method context for pairs that have no object yet.
 */
package wt.workflow.definer.handlers.forattributes;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.util.List;

import wt.facade.ixb.IxbElement;
import wt.ixb.bac.BACIXBHelper;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.ElementImporter;
import wt.ixb.publicforhandlers.IxbHndHelper.ElementObjectPair;
import wt.method.MethodContext;
import wt.util.WTException;
import wt.workflow.definer.WfNodeTemplate;
import wt.workflow.handlers.forclasses.WorkflowIXHelper;

@ExportableType(handlerType = "Attribute", className = WfNodeTemplate.class)
public abstract class ExpImpForWfNodeTemplateObjectAttr extends _ExpImpForWfNodeTemplateObjectAttr {

	@Override
	public void exportAttribute(final Object theObject, final IxbElement theElement, final Exporter theExporter)
			throws WTException {
		WorkflowIXHelper.exportWfNodeTemplateAttribute((WfNodeTemplate)theObject, theElement, theExporter);
	}

	public void importAttributeBatch(List<ElementObjectPair> theAttributes, Importer theImporter) throws WTException {
		for (ElementObjectPair pair : theAttributes) {
			// pair.object must already be set; subclasses such as the expression robot and
			// external method handlers create it before calling this method.
			WorkflowIXHelper.importWfNodeTemplateAttribute((WfNodeTemplate)pair.object, pair.element.getElement("WfNodeTemplateInfo"), theImporter);
		}
	}
	
	@Override
	public void checkConflictForAttributeBatch(List<ElementObjectPair> theAttributes, Importer theImporter,
			ElementImporter theParentElementImporter)
			throws WTException {
		// Outside BAC mode the superclass check runs instead.
		if (BACIXBHelper.isBAC(theImporter))
			checkCommonConflictsForWfNodeTemplateObject(theAttributes, theImporter, theParentElementImporter);
		else 
			super.checkConflictForAttributeBatch(theAttributes, theImporter, theParentElementImporter);	
	}

	private void checkCommonConflictsForWfNodeTemplateObject(List<ElementObjectPair> theAttributes, Importer theImporter,
			ElementImporter theParentElementImporter) throws WTException {
		for (ElementObjectPair pair : theAttributes) {
			// Pairs that already have an object are skipped; only elements not yet matched to an
			// object are recorded.
			if (pair.object != null)
				continue;
			
			IxbElement theElement = pair.element;
			
			String nodeTemplateOID = theElement.getValue("ObjectID/localId");
			IxbElement nodeTemplateInfoElement = theElement.getElement("WfNodeTemplateInfo");
			String routingEvents = null;
			// If the element has no WfNodeTemplateInfo child, routingEvents stays null, and null
			// is still stored under the node's local id.
			if (nodeTemplateInfoElement != null)
				routingEvents = nodeTemplateInfoElement.getValue("routingEvents");
			MethodContext.getContext().put(nodeTemplateOID, routingEvents);
		}
	}
}
