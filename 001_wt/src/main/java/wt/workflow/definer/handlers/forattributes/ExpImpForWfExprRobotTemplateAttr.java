/*
 * Writes and reads expression robot templates, one of the step kinds of a workflow container
 * template. Export adds the host, the parent container's id, the container path, the expression
 * components and the robot's own local id. Import creates each robot from its element and links it
 * to the parent already mapped by old id, then passes the batch to the superclass. Nothing is
 * saved here; in the container import the caller saves each returned robot.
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
import wt.workflow.definer.WfExprRobotTemplate;
import wt.workflow.definer.forattributes.ExpImpForWfExpressionAttr;
import wt.workflow.definer.forattributes.ExpImpForWfVariableAttr;
import wt.workflow.handlers.forclasses.WorkflowIXHelper;

@ExportableType(handlerType = "Attribute", className = WfExprRobotTemplate.class,
        rootTag = "WfExprRobotTemplate", superClass = ExpImpForWfTemplateObjectAttr.class, generateCode = true)
public class ExpImpForWfExprRobotTemplateAttr extends _ExpImpForWfExprRobotTemplateAttr {

	private static final String CLASSNAME = ExpImpForWfExprRobotTemplateAttr.class.getName();

	private static Logger logger = LogR.getLogger(CLASSNAME);

	@Override
	public void exportAttribute(final Object theObject, final IxbElement theElement, final Exporter theExporter)
			throws WTException {
		WfExprRobotTemplate exprRobot = (WfExprRobotTemplate) theObject;
		// The superclass writes the common attributes first; the values below are added after
		// them.
		super.exportAttribute(theObject, theElement, theExporter);
		theElement.addValue("instructions", "");
		theElement.addValue("host", exprRobot.getHost());
		// The parent's persisted id is written so that createObject can look up the new parent by
		// this old id on import.
		theElement.addValue("parentLocalId", ((WfContainerTemplate) exprRobot.getParentTemplate().getObject())
				.getPersistInfo().getObjectIdentifier().toString());
		// retrieve container path from this object's container reference
		theElement.addValue("objectContainerPath",
				WTContainerHelper.getPath(exprRobot.getContainerReference()));
		// export Expression components
		IxbHndHelper.exportAttribute(ExpImpForWfExpressionAttr.class, exprRobot, theElement, theExporter);
		// handle ObjectId 
		theElement.addValue("ObjectID/localId", exprRobot.getPersistInfo().getObjectIdentifier().toString());
	}

	@Override
	public void importAttributeBatch(List<ElementObjectPair> theAttributes, Importer theImporter) throws WTException {
		
		BACIXBHelper.logMethodBeginEnd(logger, CLASSNAME, "importAttributeBatch", "Begin");
		// Each robot is created and set on its pair before the superclass runs, so the superclass
		// sees a filled pair.object.
		for (ElementObjectPair pair : theAttributes) {
		  pair.object = createObject(pair.element, theImporter);
		}
		super.importAttributeBatch(theAttributes, theImporter);
		BACIXBHelper.logMethodBeginEnd(logger, CLASSNAME, "importAttributeBatch", "End");
		
	}

	// Create the expression robot template from the element
	public Object createObject(final IxbElement theElement, final Importer theImporter) throws WTException {
		Object newExprRobot = null;

		WfExprRobotTemplate exprRobot = WfExprRobotTemplate
				.newWfExprRobotTemplate(WorkflowIXHelper.readContainerPath(theElement));

		// The host element must be present, since its value is read without a null check; a null
		// value leaves the robot's default host.
		IxbElement e = theElement.getElement("host");
		String host = e.getValue();
		if (host != null)
			exprRobot.setHost(host);

		WfContainerTemplate parentTemplate = (WfContainerTemplate) IxbHndHelper
				.getNewObjectByOldObjectId(theElement.getElement("parentLocalId").getValue(), theImporter);
		WfContainerTemplateReference templateRef = new WfContainerTemplateReference();
		templateRef.setObject(parentTemplate);
		exprRobot.setParentTemplate(templateRef);

		newExprRobot = exprRobot;
		// include the variable info
		IxbHndHelper.importAttribute(ExpImpForWfVariableAttr.class, exprRobot, theElement, theImporter);

		return newExprRobot;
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
