package wt.workflow.definer.forclasses;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import wt.facade.ixb.IxbElement;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.ixb.bac.BACIXBHelper;
import wt.ixb.handlers.forattributes.ExpImpForDomainFolderAttr;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.ClassExporterImporterTemplate;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.IxbHndHelper.ElementObjectPair;
import wt.log4j.LogR;
import wt.util.WTException;
import wt.workflow.definer.WfDefinerHelper;
import wt.workflow.definer.WfProcessTemplate;
import wt.workflow.definer.forattributes.ExpImpForWfProcessTemplateMasterAttr;
import wt.workflow.definer.forattributes.ExpImpForWfVariableAttr;
import wt.workflow.definer.handlers.forattributes.ExpImpForWfContainerTemplateAttr;
import wt.workflow.handlers.forclasses.WorkflowIXHelper;

/**
 * This class represents the IXB support for class: {@code wt.workflow.definer.WfProcessTemplate}.
 * The document holds the template's master, container path and folder, and what the container
 * template attribute handler writes: its node and template object information (with its
 * variables), its steps, connectors and node links.
 */
@ExportableType(handlerType = "Class", className = WfProcessTemplate.class, rootTag = ExpImpForWfProcessTemplate.ROOT_TAG)
public class ExpImpForWfProcessTemplate extends ClassExporterImporterTemplate {

	private static final String CLASSNAME = ExpImpForWfProcessTemplate.class.getName();
	private static Logger logger = LogR.getLogger(CLASSNAME);

	static final String ROOT_TAG = "WfProcessTemplate";

	/**
	 * Templates are imported before the proxies, which refer to them as parent and sub process.
	 */
	@Override
	public int getImportPriority() throws WTException {
		return 36;
	}

	@Override
	protected String getRootTag() {
		return ROOT_TAG;
	}

	@Override
	protected void exportAttributes(Object object, IxbElement exportElement, Exporter exporter) throws WTException {
		WfProcessTemplate template = (WfProcessTemplate) object;
		if (logger.isDebugEnabled()) {
			logger.debug(" exporting process template " + template);
		}
		IxbHndHelper.exportAttribute(ExpImpForWfProcessTemplateMasterAttr.class, template.getMaster(), exportElement, exporter);
		// The container path lets createObject place the template in the same container again.
		exportElement.addValue("objectContainerPath", WTContainerHelper.getPath(template.getContainerReference()));
		IxbHndHelper.exportAttribute(ExpImpForDomainFolderAttr.class, template, exportElement, exporter);
		// node and template object info, variables, steps, connectors and links
		IxbHndHelper.exportAttribute(ExpImpForWfContainerTemplateAttr.class, template, exportElement, exporter);
		// store ObjectId: the steps, connectors and links name their parent by it
		exportElement.addValue("ObjectID/localId", template.getPersistInfo().getObjectIdentifier().toString());
		// Business administrative change (BAC) data is written last, after the template's own
		// attributes.
		BACIXBHelper.exportBACInfo(template, exportElement, exporter);
	}

	@Override
	public Object createObject(IxbElement importElement, Importer importer) throws WTException {
		WTContainerRef containerRef = WorkflowIXHelper.readContainerPath(importElement);
		// If the element holds no usable container path, the template goes to the importer's
		// target container.
		if (containerRef == null) {
			containerRef = importer.getTargetContainerRef();
		}
		WfProcessTemplate template = WfProcessTemplate.newWfProcessTemplate(containerRef);
		IxbHndHelper.importAttribute(ExpImpForWfProcessTemplateMasterAttr.class, template.getMaster(),
				importElement.getElement("WfProcessTemplateMaster"), importer);
		// Only node, template-object and variable data are set before saving. Steps, connectors
		// and links wait until importObjectAttributesAfterStore, because they need the saved
		// parent.
		WorkflowIXHelper.importWfNodeTemplateAttribute(template, importElement.getElement("WfNodeTemplateInfo"), importer);
		WorkflowIXHelper.importWfTemplateObjectAttribute(template, importElement.getElement("WfTemplateObjectInfo"), importer);
		IxbHndHelper.importAttribute(ExpImpForWfVariableAttr.class, template, importElement, importer);
		return template;
	}

	@Override
	public Object importObjectAttributes(Object object, IxbElement importElement, Importer importer) throws WTException {
		return IxbHndHelper.importAttribute(ExpImpForDomainFolderAttr.class, object, importElement, importer);
	}

	/**
	 * Saves the template and registers it under its old ObjectID, so that its steps, connectors and
	 * links, imported after it, find their parent.
	 */
	@Override
	public Object storeObject(Object object, IxbElement importElement, Importer importer) throws WTException {
		WfProcessTemplate template = (WfProcessTemplate) object;
		// The saved instance that is returned is the one registered and handed back. Keeping the
		// unsaved one would register an object that was never stored.
		template = WfDefinerHelper.service.saveProcessTemplate(template, template.getContainerReference());
		// The old ID comes from the value exportAttributes wrote under ObjectID/localId.
		WorkflowIXHelper.putNewObjectByOldObjectId(template, importElement, importElement.getValue("ObjectID/localId"), importer);
		return template;
	}

	@Override
	public Object importObjectAttributesAfterStore(Object object, IxbElement importElement, Importer importer)
			throws WTException {
		// The batch call is used with a single pair for this one template.
		List<ElementObjectPair> pairs = new ArrayList<ElementObjectPair>();
		pairs.add(new ElementObjectPair(importElement, object));
		IxbHndHelper.importAttributeBatch(ExpImpForWfContainerTemplateAttr.class, pairs, importer);
		return object;
	}

	/**
	 * BAC imports match existing objects by ID only. Other imports use the default lookup.
	 */
	@Override
	protected List<ElementObjectPair> findAmongExistingObjectsInternal(List<IxbElement> ixbElmObjs, Importer importer)
			throws WTException {
		// For BAC imports, an existing object counts as a match only by ID. Other imports use the
		// superclass matching.
		if (BACIXBHelper.isBAC(importer)) {
			return BACIXBHelper.findAmongExistingObjectsByID(ixbElmObjs, importer);
		}
		return super.findAmongExistingObjectsInternal(ixbElmObjs, importer);
	}

	/**
	 * For BAC, a template not there yet is checked as its container template handler checks it:
	 * its container, roles, expressions, variables and secondary objects.
	 */
	@Override
	public void checkConflicts(List<IxbElement> importElements, Importer importer) throws WTException {
		if (!BACIXBHelper.isBAC(importer)) {
			super.checkConflicts(importElements, importer);
			return;
		}
		List<ElementObjectPair> pairs = new ArrayList<ElementObjectPair>();
		// Templates that already exist are skipped, and only new ones are checked for conflicts.
		for (ElementObjectPair pair : _findAmongExistingObjects(importElements, importer)) {
			if (pair.object == null) {
				// The element's template identity is recorded in the import cache with the type
				// WorkflowProcessTemplate.
				BACIXBHelper.setObjectTypeInImportCache(WorkflowIXHelper.getWorkflowTemplateIdentity(pair.element),
						"WorkflowProcessTemplate");
				pairs.add(pair);
			}
		}
		// Runs even when every template already exists, in which case the list is empty.
		IxbHndHelper.checkConflictForAttributeBatch(ExpImpForWfContainerTemplateAttr.class, pairs, importer, this);
	}
}
