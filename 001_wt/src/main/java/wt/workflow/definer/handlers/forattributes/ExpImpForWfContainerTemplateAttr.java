/*
 * Writes a workflow container template's steps, connectors and node links as child elements, and
 * reads them back on import. Export gathers the step templates into one set and writes each kind
 * under its own element name through a per-kind handler. It then adds connector templates and node
 * template links, leaving out links with a proxy template at either end. Import builds, saves and
 * maps each kind of node in a fixed order for every pair, and only then builds the node template
 * links. The conflict check sets a current object id and a method-context marker around the check
 * of secondary objects.
 */
package wt.workflow.definer.handlers.forattributes;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

import wt.facade.ixb.IxbElement;
import wt.facade.ixb.profile.ProfilePoint;
import wt.fc.PersistenceHelper;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.ixb.bac.BACIXBHelper;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.ElementImporter;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.IxbHndHelper.ElementObjectPair;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.util.WTException;
import wt.workflow.definer.NodeTemplateLink;
import wt.workflow.definer.WfAdHocActivityTemplate;
import wt.workflow.definer.WfApplRobotTemplate;
import wt.workflow.definer.WfAssignedActivityTemplate;
import wt.workflow.definer.WfBlockTemplate;
import wt.workflow.definer.WfConnectorTemplate;
import wt.workflow.definer.WfContainerTemplate;
import wt.workflow.definer.WfDefinerHelper;
import wt.workflow.definer.WfExprRobotTemplate;
import wt.workflow.definer.WfExternalMethodTemplate;
import wt.workflow.definer.WfInternalMethodTemplate;
import wt.workflow.definer.WfNodeTemplate;
import wt.workflow.definer.WfProxyTemplate;
import wt.workflow.definer.WfSynchRobotTemplate;
import wt.workflow.definer.WfTimerTemplate;
import wt.workflow.definer.WfURLRobotTemplate;
import wt.workflow.definer.forattributes.ExpImpForWfExpressionAttr;
import wt.workflow.handlers.forclasses.WorkflowIXHelper;

@ExportableType(handlerType = "Attribute", className = WfContainerTemplate.class,
        superClass = ExpImpForWfTemplateObjectAttr.class)
public class ExpImpForWfContainerTemplateAttr extends _ExpImpForWfContainerTemplateAttr {
	private static final String CLASSNAME = ExpImpForWfContainerTemplateAttr.class.getName();

	private static Logger logger = LogR.getLogger(CLASSNAME);

	@Override
	public void exportAttribute(final Object theObject, final IxbElement theParentElement, final Exporter theExporter)
			throws WTException {
		BACIXBHelper.logMethodBeginEnd(logger, CLASSNAME, "exportAttribute", "Begin");

		// The superclass writes the common template object attributes first, so the step,
		// connector and link elements are added after them under the same parent element.
		super.exportAttribute(theObject, theParentElement, theExporter);
		WfContainerTemplate template = (WfContainerTemplate) theObject;

		// Obtain the secondary objects of a workflow container template
		Enumeration templateTemplates = WfDefinerHelper.service.getStepTemplates(template, null);
		// A hash set holds a step template once even if the enumeration returns it twice, and its
		// persistableIterator lets each call below take only one kind of step out of the shared
		// set.
		WTCollection secondaryObjectCollection = new WTHashSet();
		// A null enumeration is treated as a template with no steps and leaves the set empty.
		while (templateTemplates != null && templateTemplates.hasMoreElements()) {
			secondaryObjectCollection.add(templateTemplates.nextElement());
		}

		if (logger.isDebugEnabled()) {
			logger.debug(" exporting following secondary objects " + secondaryObjectCollection);
		}

		// Export secondary objects
		exportSecondaryObjectAttributes(theParentElement, theExporter,
				secondaryObjectCollection.persistableIterator(WfAdHocActivityTemplate.class, false),
				"WfAdHocActivityTemplate", ExpImpForWfAdHocActivityTemplateAttr.class);
		// Each call adds one element per object of its kind, so a kind with no objects adds
		// nothing. The order of these calls sets the order of elements in the document, but import
		// looks elements up by name, in the order fixed by importAttributeBatch.
		exportSecondaryObjectAttributes(theParentElement, theExporter,
				secondaryObjectCollection.persistableIterator(WfAssignedActivityTemplate.class, false),
				"WfAssignedActivityTemplate", ExpImpForWfAdHocActivityTemplateAttr.class);
		exportSecondaryObjectAttributes(theParentElement, theExporter,
				secondaryObjectCollection.persistableIterator(WfBlockTemplate.class, false), "WfBlockTemplate",
				ExpImpForWfBlockTemplateAttr.class);
		exportSecondaryObjectAttributes(theParentElement, theExporter,
				secondaryObjectCollection.persistableIterator(WfTimerTemplate.class, false), "WfTimerTemplate",
				ExpImpForWfTimerTemplateAttr.class);
		exportSecondaryObjectAttributes(theParentElement, theExporter,
				secondaryObjectCollection.persistableIterator(WfExprRobotTemplate.class, false), "WfExprRobotTemplate",
				ExpImpForWfExprRobotTemplateAttr.class);
		exportSecondaryObjectAttributes(theParentElement, theExporter,
				secondaryObjectCollection.persistableIterator(WfApplRobotTemplate.class, false), "WfApplRobotTemplate",
				ExpImpForWfApplRobotTemplateAttr.class);
		exportSecondaryObjectAttributes(theParentElement, theExporter,
				secondaryObjectCollection.persistableIterator(WfSynchRobotTemplate.class, false),
				"WfSynchRobotTemplate", ExpImpForWfSynchRobotTemplateAttr.class);
		exportSecondaryObjectAttributes(theParentElement, theExporter,
				secondaryObjectCollection.persistableIterator(WfURLRobotTemplate.class, false), "WfURLRobotTemplate",
				ExpImpForWfURLRobotTemplateAttr.class);
		exportSecondaryObjectAttributes(theParentElement, theExporter,
				secondaryObjectCollection.persistableIterator(WfInternalMethodTemplate.class, false),
				"WfInternalMethodTemplate", ExpImpForWfInternalMethodTemplateAttr.class);
		exportSecondaryObjectAttributes(theParentElement, theExporter,
				secondaryObjectCollection.persistableIterator(WfExternalMethodTemplate.class, false),
				"WfExternalMethodTemplate", ExpImpForWfExternalMethodTemplateAttr.class);

		// Now export the connector template.
		Enumeration theParentEnum = WfDefinerHelper.service.getConnectorTemplates(template);
		// Connectors come from their own service call rather than the step set; entries that are
		// not WfConnectorTemplate are skipped, and each connector becomes one WfConnectorTemplate
		// element.
		while (theParentEnum != null && theParentEnum.hasMoreElements()) {
			Object obj = theParentEnum.nextElement();
			if (obj instanceof WfConnectorTemplate) {
				IxbElement child = theParentElement.addElement("WfConnectorTemplate");
				IxbHndHelper.exportAttribute(ExpImpForWfConnectorTemplateAttr.class, obj, child, theExporter);
			}
		}

		// Now Export templatelink
		theParentEnum = WfDefinerHelper.service.getLinkTemplates(template);
		while (theParentEnum != null && theParentEnum.hasMoreElements()) {
			Object obj = theParentEnum.nextElement();
			if (obj instanceof NodeTemplateLink) {
				NodeTemplateLink nodeTemplateLink = (NodeTemplateLink) obj;
				// Both roles are cast to WfNodeTemplate, so the check below only sees node
				// templates; a link is written only when neither end is a WfProxyTemplate.
				WfNodeTemplate roleA = (WfNodeTemplate) nodeTemplateLink.getRoleAObject();
				WfNodeTemplate roleB = (WfNodeTemplate) nodeTemplateLink.getRoleBObject();
				if (!(roleA instanceof WfProxyTemplate) && !(roleB instanceof WfProxyTemplate)) {
					IxbElement child = theParentElement.addElement("NodeTemplateLink");
					IxbHndHelper.exportAttribute(ExpImpForNodeTemplateLinkAttr.class, obj, child, theExporter);
				}
			}
		}

		BACIXBHelper.logMethodBeginEnd(logger, CLASSNAME, "exportAttribute", "End");
	}

	/**
	 * export secondary objects attributes
	 *
	 * @param theParentElement
	 * @param theExporter
	 * @param theNodeIterator
	 * @param elementName
	 * @param theHandlerClass
	 * @throws WTException
	 */
	private void exportSecondaryObjectAttributes(IxbElement theParentElement, Exporter theExporter,
			Iterator theNodeIterator, String elementName, Class<?> theHandlerClass) throws WTException {
		// The child element is added before the object is fetched, so each element holds exactly
		// one object's attributes. A null iterator adds no elements.
		while (theNodeIterator != null && theNodeIterator.hasNext()) {
			IxbElement child = theParentElement.addElement(elementName);
			Object child_obj = theNodeIterator.next();
			if (logger.isDebugEnabled()) {
				logger.debug(" Exporting attributes of " + child_obj);
			}
			IxbHndHelper.exportAttribute(theHandlerClass, child_obj, child, theExporter);
		}
	}

	@Override
	public void importAttributeBatch(List<ElementObjectPair> theAttributes, Importer theImporter) throws WTException {
		ProfilePoint importAttributeBatchPP;
		// The try-with-resources closes the profile point when the method ends, including when an
		// import step throws.
		importAttributeBatchPP = ProfilePoint.profileAction("ProfAction_WfContainerTemplateAttr_importAttributeBatch");
		try (ProfilePoint autoCloseable0 = importAttributeBatchPP) {
			BACIXBHelper.logMethodBeginEnd(logger, CLASSNAME, "importAttributeBatch", "Begin");
			// First pass: for each container element, every node kind is imported in one batch per
			// kind. For example, a container with two timers and one connector makes one
			// WfTimerTemplate batch of two and, later, one WfConnectorTemplate batch of one.
			for (ElementObjectPair pair : theAttributes) {
				final IxbElement child = pair.element;
				importAttributeStore(theImporter, child, "WfBlockTemplate", ExpImpForWfBlockTemplateAttr.class);
				importAttributeStore(theImporter, child, "WfTimerTemplate", ExpImpForWfTimerTemplateAttr.class);
				importAttributeStore(theImporter, child, "WfExprRobotTemplate", ExpImpForWfExprRobotTemplateAttr.class);
				importAttributeStore(theImporter, child, "WfApplRobotTemplate", ExpImpForWfApplRobotTemplateAttr.class);
				importAttributeStore(theImporter, child, "WfConnectorTemplate", ExpImpForWfConnectorTemplateAttr.class);
				importAttributeStore(theImporter, child, "WfSynchRobotTemplate",
						ExpImpForWfSynchRobotTemplateAttr.class);
				importAttributeStore(theImporter, child, "WfURLRobotTemplate", ExpImpForWfURLRobotTemplateAttr.class);
				importAttributeStore(theImporter, child, "WfAssignedActivityTemplate",
						ExpImpForWfAssignedActivityTemplateAttr.class);
				importAttributeStore(theImporter, child, "WfAdHocActivityTemplate",
						ExpImpForWfAdHocActivityTemplateAttr.class);
				importAttributeStore(theImporter, child, "WfInternalMethodTemplate",
						ExpImpForWfInternalMethodTemplateAttr.class);
				importAttributeStore(theImporter, child, "WfExternalMethodTemplate",
						ExpImpForWfExternalMethodTemplateAttr.class);
			}

			// A separate second pass ensures that the nodes of every pair in the batch are saved
			// and recorded by old id before any NodeTemplateLink is imported.
			for (ElementObjectPair pair : theAttributes) {
				final IxbElement child = pair.element;

				// Get all templatelink and create them
				ArrayList<ElementObjectPair> links = new ArrayList<ElementObjectPair>();
				Enumeration<IxbElement> e = child.getElements("NodeTemplateLink");
				while (e != null && e.hasMoreElements()) {
					IxbElement ele = e.nextElement();
					// The object starts as null; the link handler is left to create it from the
					// element.
					links.add(new ElementObjectPair(ele, null));
				}
				// Containers without links make no handler call.
				if (!links.isEmpty())
					IxbHndHelper.importAttributeBatch(ExpImpForNodeTemplateLinkAttr.class, links, theImporter);
			}

			BACIXBHelper.logMethodBeginEnd(logger, CLASSNAME, "importAttributeBatch", "End");
		}
	}

	/**
	 * import a store of attributes
	 *
	 * @param theImporter
	 * @param theParentElement
	 * @param elementName
	 * @param theHandlerClass
	 * @throws WTException
	 */
	@SuppressWarnings("deprecation")
	private void importAttributeStore(Importer theImporter, IxbElement theParentElement, String elementName,
			Class<?> theHandlerClass) throws WTException {
		ProfilePoint importAttributeStorePP;
		importAttributeStorePP = ProfilePoint.profileAction("ProfAction_WfContainerTemplateAttr_importAttributeStore");
		try (ProfilePoint autoCloseable0 = importAttributeStorePP) {
			if (logger.isDebugEnabled()) {
				logger.debug(" importAttributeStore of " + elementName + " using handler " + theHandlerClass.getName());
			}
			// Only the direct child elements with the given name are read; each becomes a pair
			// with no object, for the handler to fill in.
			Enumeration<IxbElement> e = theParentElement.getElements(elementName);
			ArrayList<ElementObjectPair> pairs = new ArrayList<ElementObjectPair>();
			while (e != null && e.hasMoreElements()) {
				IxbElement ele = e.nextElement();
				pairs.add(new ElementObjectPair(ele, null));
			}
			if (!pairs.isEmpty()) {
				// The kind's handler fills in pair.object for each pair, as the expression robot
				// handler does by calling createObject before its superclass.
				IxbHndHelper.importAttributeBatch(theHandlerClass, pairs, theImporter);
				WTSet set = new WTHashSet(pairs.size());
				for (ElementObjectPair pair : pairs) {
					set.add(pair.object);
					final IxbElement ele = pair.element;
					// The old local id is read before the save. The element must carry
					// ObjectID/localId, since toString is called on its value; the export handlers
					// for expression robots and external methods write it.
					String olocalID = ele.getValue("ObjectID/localId").toString();
					// The cast requires every handler passed here to produce a WfNodeTemplate.
					WfNodeTemplate obj = (WfNodeTemplate) pair.object;
					// The saved result replaces pair.object, so the expression and step link
					// passes below work on persisted nodes; the old id mapping is given the saved
					// object too.
					pair.object = PersistenceHelper.manager.save(obj);
					WorkflowIXHelper.putNewObjectByOldObjectId((WfNodeTemplate) pair.object, ele, olocalID, theImporter);
				}
				// Expressions are imported only after every node in this batch has been saved and
				// mapped.
				IxbHndHelper.importAttributeBatch(ExpImpForWfExpressionAttr.class, pairs, theImporter);
				// Connector templates get expressions but no process step template links; every
				// other kind gets both.
				if (!elementName.equals("WfConnectorTemplate")) {
					IxbHndHelper.importAttributeBatch(ExpImpForProcessStepTemplateLinkAttr.class, pairs, theImporter);
				}
			}
		}
	}

	@Override
	public void checkConflictForAttributeBatch(List<ElementObjectPair> theAttributes, Importer theImporter,
			ElementImporter theParentElementImporter) throws WTException {
		// The superclass checks run first, then each element's secondary objects are checked.
		super.checkConflictForAttributeBatch(theAttributes, theImporter, theParentElementImporter);
		for (ElementObjectPair pair : theAttributes) {
			IxbElement ele = pair.element;
			ele.getElement("WfTemplateObjectInfo");
			// The template identity read from the element becomes the conflict set's current
			// object id, so conflicts found below are tied to it; it is reset to an empty string
			// after each element.
			String wfTemOId = WorkflowIXHelper.getWorkflowTemplateIdentity(ele);
			theImporter.generalConflictSet.setCurrentObjectID(wfTemOId);
			// The element itself is the key of a TRUE marker in the method context while its
			// secondary objects are checked, and the marker is removed right after.
			MethodContext.getContext().put(ele, Boolean.TRUE);
			WorkflowIXHelper.checkConflictsForSecondaryObjects(ele, theImporter, theParentElementImporter);
			MethodContext.getContext().remove(ele);
			theImporter.generalConflictSet.setCurrentObjectID("");
		}
	}

}
