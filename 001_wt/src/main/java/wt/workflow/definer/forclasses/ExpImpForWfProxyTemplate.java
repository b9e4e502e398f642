/*
 * Converts workflow proxy template nodes to and from XML elements. Export writes the node and
 * template-object attributes. It also writes the identity (id, name, container path) of the
 * sub-process definition, the parent container template and the parent workflow template, plus
 * overdue-notification roles, variables, expressions and the NodeTemplateLinks that touch a proxy.
 * Import runs in stages: createObject builds an unsaved proxy and resolves its sub-process and
 * parent from those identities. importAttribute sets the container, storeObjects saves and
 * registers each proxy before importing links, and importObjectsAttributesAfterStore adds
 * expressions. When the importer is a BAC import, lookup and conflict checks go by ID through
 * BACIXBHelper instead of the inherited logic.
 */
package wt.workflow.definer.forclasses;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import org.apache.log4j.Logger;

import wt.facade.ixb.IxbElement;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTList;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.ixb.bac.BACIXBHelper;
import wt.ixb.conflictFramework.conflictResolution.IXBConflictType;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.IxbHndHelper.ElementObjectPair;
import wt.ixb.publicforhandlers.imp.IXBImpConflict;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.org.WTPrincipal;
import wt.project.Role;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.workflow.definer.NodeTemplateLink;
import wt.workflow.definer.WfContainerTemplate;
import wt.workflow.definer.WfContainerTemplateReference;
import wt.workflow.definer.WfDefinerHelper;
import wt.workflow.definer.WfNodeTemplate;
import wt.workflow.definer.WfProcessDefinition;
import wt.workflow.definer.WfProcessTemplate;
import wt.workflow.definer.WfProxyTemplate;
import wt.workflow.definer.WorkflowDefinerHelper;
import wt.workflow.definer.forattributes.ExpImpForWfExpressionAttr;
import wt.workflow.definer.forattributes.ExpImpForWfVariableAttr;
import wt.workflow.definer.handlers.forattributes.ExpImpForNodeTemplateLinkAttr;
import wt.workflow.definer.handlers.forattributes.ExpImpForProcessStepTemplateLinkAttr;
import wt.workflow.definer.wfDefinerResource;
import wt.workflow.handlers.forclasses.WorkflowIXHelper;

/**
 * This class represents the IXB support for class: {@code wt.workflow.definer.WfProxyTemplate}
 */
@ExportableType(handlerType = "Class", className = WfProxyTemplate.class, rootTag = ExpImpForWfProxyTemplate.ROOT_TAG)
public class ExpImpForWfProxyTemplate extends _ExpImpForWfProxyTemplate {

	private static final String CLASSNAME = ExpImpForWfProxyTemplate.class.getName();
	private static Logger logger = LogR.getLogger(CLASSNAME);

	static final String ROOT_TAG = "WfProxyTemplate";

	@Override
	public int getImportPriority() throws WTException {
		return 37;
	}

	@Override
	protected String getRootTag() {
		return ROOT_TAG;
	}

	/**
	 * Replaces the parent's exportAttributes entirely, so neither the base export nor the empty
	 * exportAttribute hook runs for this class. The children are written in a fixed order: node
	 * and template attributes, the three identity blocks, roles, variables, expressions, the id,
	 * node links and BAC info.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void exportAttributes(Object classToBeExported, IxbElement exportElement, Exporter exporter)
			throws WTException {
		WfProxyTemplate mProxyTemplate = (WfProxyTemplate) classToBeExported;
		// export node template and template object attributes
		WorkflowIXHelper.exportWfNodeTemplateAttribute(mProxyTemplate, exportElement, exporter);
		WorkflowIXHelper.exportWfTemplateObjectAttribute(mProxyTemplate, exportElement, exporter);
		
		exportElement.addValue("instructions", "");
		
		// Sub process info
		IxbElement subTemplateInfoElement = exportElement.addElement("subTemplateInfo");
		// The sub-process is written as id, name and container path; createObject later passes
		// this subTemplateInfo block to WorkflowIXHelper.getContainerTemplateByInfo to find the
		// definition again.
		WfProcessDefinition childDefn = (WfProcessDefinition) mProxyTemplate.getDefinition();
		if (logger.isDebugEnabled()) {
			logger.debug(" Sub process information " + childDefn);
		}

		subTemplateInfoElement.addValue("ObjectID/localId", childDefn.getPersistInfo().getObjectIdentifier().getStringValue());
		subTemplateInfoElement.addValue("name", childDefn.getName());
		subTemplateInfoElement.addValue("objectContainerPath",
				IxbHndHelper.getPathOfContainer(childDefn.getProcessTemplate().getContainerReference()));

		// Export WfOverdueNotificationRoleAssignee list.
		Enumeration<Role> allRoles = (Enumeration<Role>) mProxyTemplate.getOverdueNotificationRoles();

		// When the proxy returns no role enumeration, no WfOverdueNotificationRoleAssignee element
		// is written, and createObject then adds no roles.
		if (allRoles != null) {
			while (allRoles.hasMoreElements()) {
				IxbElement roleAssigneeEle = exportElement.addElement("WfOverdueNotificationRoleAssignee");
				roleAssigneeEle.addValue("role", ((Role) allRoles.nextElement()).toString());
			}
		}

		// parent template info
		WfContainerTemplateReference parentContainerTemplateRef = (WfContainerTemplateReference) mProxyTemplate
				.getParentTemplate();
		// Export reads the parent container template through its reference. Its identity lets
		// createObject attach the imported proxy to the matching parent.
		WfContainerTemplate containerTemplate = (WfContainerTemplate) parentContainerTemplateRef.getObject();

		IxbElement parentTemplateInfoElement = exportElement.addElement("parentTemplateInfo");
		parentTemplateInfoElement.addValue("ObjectID/localId", 
				containerTemplate.getPersistInfo().getObjectIdentifier().getStringValue());
		parentTemplateInfoElement.addValue("name", containerTemplate.getName());
		parentTemplateInfoElement.addValue("objectContainerPath",
				IxbHndHelper.getPathOfContainer(containerTemplate.getContainerReference()));

		// parent workflow template info
		WfProcessTemplate workflowTemplate = (WfProcessTemplate) WorkflowDefinerHelper
				.getParentProcessTemplate(mProxyTemplate).getObject();

		IxbElement parentWorkflowTemplateInfo = exportElement.addElement("parentWorkflowTemplateInfo");
		parentWorkflowTemplateInfo.addValue("ObjectID/localId",workflowTemplate.getPersistInfo().getObjectIdentifier().getStringValue());
		parentWorkflowTemplateInfo.addValue("name", workflowTemplate.getName());
		parentWorkflowTemplateInfo.addValue("objectContainerPath",
				IxbHndHelper.getPathOfContainer(workflowTemplate.getContainerReference()));
		// This is the proxy's own container path, distinct from the objectContainerPath values
		// inside the three info children, which name the containers of related templates.
		exportElement.addValue("objectContainerPath",WTContainerHelper.getPath(mProxyTemplate.getContainerReference()));
		
		// export WfVariable attribute
		IxbHndHelper.exportAttribute(ExpImpForWfVariableAttr.class, mProxyTemplate, exportElement, exporter);

		// export WfExpression attribute
		IxbHndHelper.exportAttribute(ExpImpForWfExpressionAttr.class, mProxyTemplate, exportElement, exporter);

		// store ObjectId for node identification
		exportElement.addValue("ObjectID/localId", mProxyTemplate.getPersistInfo().getObjectIdentifier().toString());
		exportElement.addValue("additionalImportPriority", WorkflowIXHelper.getAdditionalPriority(mProxyTemplate));

		// Export NodeTemplateLink attribute elements
		Enumeration<?> nodeLinks = WfDefinerHelper.service.getLinkTemplates(containerTemplate);
		while ((nodeLinks != null) && (nodeLinks.hasMoreElements())) {
			Object nodeObject = nodeLinks.nextElement();
			if (nodeObject instanceof NodeTemplateLink) {
				NodeTemplateLink nodeLinkTemplate = (NodeTemplateLink) nodeObject;
				WfNodeTemplate node1 = (WfNodeTemplate) nodeLinkTemplate.getRoleAObject();
				WfNodeTemplate node2 = (WfNodeTemplate) nodeLinkTemplate.getRoleBObject();
				// A link is kept when either end is any proxy. For example, with proxies P1 and P2
				// in one container, the link P2→activity is also written under P1's element.
				if ((node1 instanceof WfProxyTemplate) || (node2 instanceof WfProxyTemplate)) {
					IxbElement nodeTemplateLinkElement = exportElement.addElement("NodeTemplateLink");
					IxbHndHelper.exportAttribute(ExpImpForNodeTemplateLinkAttr.class, nodeObject, nodeTemplateLinkElement, exporter);
				}
			}
		}
		BACIXBHelper.exportBACInfo(mProxyTemplate,exportElement,exporter);
	}

	@Override
	public Object importAttribute(Object objectTobeCreated, IxbElement elementToImport, Importer importer)
			throws WTException {
		// Invoked for each pair by the parent's importObjectsAttributes, after createObject has
		// built the object.
		WfProxyTemplate aProxyTemplate = (WfProxyTemplate) objectTobeCreated;
		WTContainerRef containerRef = null;
		// set the container Ref
		containerRef = WorkflowIXHelper.readContainerPath(elementToImport);
		// A missing container path leaves the container reference that newWfProxyTemplate set in
		// createObject. A veto from the setter is rethrown as WTException.
		if(containerRef != null)
	       {
	        try 
	        {
                aProxyTemplate.setContainerReference(containerRef);
            } 
	        catch (WTPropertyVetoException e) 
		    {
                throw new WTException(e);
            } 
	       }
		return aProxyTemplate;
	}

	/**
	 * Works in two passes. The first saves every proxy in the list and registers it. The second
	 * imports the NodeTemplateLink children, so link import starts only after the whole batch is
	 * persisted.
	 */
	public List<ElementObjectPair> storeObjects(List<ElementObjectPair> objectsToSave, Importer importer)
			throws WTException {
		// First store element object pair.
		int size = (objectsToSave == null) ? 0 : objectsToSave.size();
		for (int i = 0; i < size; i++) {
			ElementObjectPair pair = objectsToSave.get(i);
			IxbElement importElement = pair.element;
			// store the ObjectId for node identification
			String newId = importElement.getValue("ObjectID/localId").toString();
			WfProxyTemplate attr = (WfProxyTemplate) pair.object;
			// The saved instance replaces pair.object and is the one registered below.
			pair.object = PersistenceHelper.manager.save(attr);
			// register the new object for import
			WorkflowIXHelper.putNewObjectByOldObjectId((WfProxyTemplate) pair.object, importElement, newId, importer);
		}

		for (ElementObjectPair pair : objectsToSave) {		
			IxbElement importElement = pair.element;

			// A fresh list is built for each proxy element, so links are batch-imported one proxy
			// at a time. Each link element is paired with a null object for the link handler to
			// fill.
			List<ElementObjectPair> link = new ArrayList<ElementObjectPair>();
			Enumeration<IxbElement> nodeLinkEles = importElement.getElements("NodeTemplateLink");
			while ((nodeLinkEles != null) && (nodeLinkEles.hasMoreElements())) {
				IxbElement nodeTemplateLinkElement = nodeLinkEles.nextElement();
				ElementObjectPair nodeLinkPair = new ElementObjectPair(nodeTemplateLinkElement, null);
				link.add(nodeLinkPair);
			}
			if (!link.isEmpty()) {
				IxbHndHelper.importAttributeBatch(ExpImpForNodeTemplateLinkAttr.class, link, importer);
			}
		}

		// now import the process step template links
		IxbHndHelper.importAttributeBatch(ExpImpForProcessStepTemplateLinkAttr.class, objectsToSave, importer);
		return objectsToSave;
	}
	

	/**
	 * Overrides the parent's version without calling it. Expressions are imported only here, after
	 * the proxies are stored, and are skipped for an empty or null list.
	 */
	@Override
	public List<ElementObjectPair> importObjectsAttributesAfterStore(List<ElementObjectPair> objectsToSave,
			Importer importer) throws WTException {
		int size = (objectsToSave == null) ? 0 : objectsToSave.size();
		if (size > 0) {
			IxbHndHelper.importAttributeBatch(ExpImpForWfExpressionAttr.class, objectsToSave, importer);
		}
		return objectsToSave;
	}

	/**
	 * Builds an unsaved proxy. The container comes from the element's path, then node-template and
	 * template-object attributes are applied in turn. Each helper returns the object that is used
	 * from then on.
	 */
	@Override
	public Object createObject(IxbElement importElement, Importer importer) throws WTException {

		WTContainerRef containerRef = null;
		containerRef = WorkflowIXHelper.readContainerPath(importElement);

		IxbElement WfTemplateObjectInfoElement = importElement.getElement("WfTemplateObjectInfo");
		IxbElement eleWfNodeTemp = importElement.getElement("WfNodeTemplateInfo");
		WfProxyTemplate attr = WfProxyTemplate.newWfProxyTemplate(containerRef);
		attr = (WfProxyTemplate) WorkflowIXHelper.importWfNodeTemplateAttribute(attr, eleWfNodeTemp, importer);
		attr = (WfProxyTemplate) WorkflowIXHelper.importWfTemplateObjectAttribute(attr, WfTemplateObjectInfoElement, importer);

		IxbElement subTemplateInfoElement = importElement.getElement("subTemplateInfo");
		// get Sub Process definition reference
		Persistable pp = WorkflowIXHelper.getContainerTemplateByInfo(subTemplateInfoElement, importer, true);
		if (pp == null) {
			String name = subTemplateInfoElement.getValue("name");
			String path = subTemplateInfoElement.getValue("objectContainerPath");
			WTContainerRef containerRef1 =  importer.getContainerRefFromPath(path);
			throw new WTException(wfDefinerResource.class.getName(), "PROXY_SUB_PROCESS_NOT_FOUND",new Object[] { name, containerRef1.getName() });
		}

		// set the sub process definition ref
		try {
			// The resolved definition is stored as a plain ObjectReference. A veto from the setter
			// is rethrown as WTException.
			attr.setDefinitionReference(ObjectReference.newObjectReference(pp));
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}

		// import WfOverdueNotificationRole attribute
		Enumeration<?> ovEnum = importElement.getElements("WfOverdueNotificationRoleAssignee");
		while (ovEnum.hasMoreElements()) {
			IxbElement roleAssigneeElement = (IxbElement) ovEnum.nextElement();
			String val2 = roleAssigneeElement.getElement("role").getValue();
			// Each stored role string is turned back into a Role with Role.toRole, the reverse of
			// the toString used on export.
			Role role1 = Role.toRole(val2);
			attr.addOverdueNotificationRole(role1);
		}

		// Import Parent Template Info
		IxbElement parentTemplateInfoElement = importElement.getElement("parentTemplateInfo");
		// Here the third argument is false, whereas the sub-process lookup passes true.
		Persistable pTemplate = WorkflowIXHelper.getContainerTemplateByInfo(parentTemplateInfoElement, importer, false);
		
		if (pTemplate == null) {
			String name = subTemplateInfoElement.getValue("name");
			String path = subTemplateInfoElement.getValue("objectContainerPath");
			WTContainerRef containerRef1 =  importer.getContainerRefFromPath(path);
			throw new WTException(wfDefinerResource.class.getName(), "PROXY_PARENT_TEMPLATE_NOT_FOUND",new Object[] { name, containerRef1.getName() });
		}
		
		// The resolved parent is wrapped in a new WfContainerTemplateReference before it is set on
		// the proxy.
		WfContainerTemplateReference containerTemplateRef = new WfContainerTemplateReference();
		containerTemplateRef.setObject(pTemplate);
		attr.setParentTemplate(containerTemplateRef);

		// import WfVariable attribute
		IxbHndHelper.importAttribute(ExpImpForWfVariableAttr.class, attr, importElement, importer);

		return attr;

	}

	/**
	 * For BAC imports, existing proxies are matched by exported ID. Otherwise the inherited
	 * matching applies.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected List<ElementObjectPair> findAmongExistingObjectsInternal(List<IxbElement> ixbElmObjs, Importer importer) throws WTException{
		if(BACIXBHelper.isBAC(importer))
		{
			return BACIXBHelper.findAmongExistingObjectsByID(ixbElmObjs, importer);
		} 
		else 
		{
		return super.findAmongExistingObjectsInternal(ixbElmObjs, importer);
		}
	}
	
	/**
	 * Gathers the pairs' objects into a WTList through BACIXBHelper. No attributes of an existing
	 * proxy are rewritten here.
	 */
	@Override
	public WTList updateObjects(List<ElementObjectPair> objectsToUpdate, Importer importer)throws WTException {
		return BACIXBHelper.getObjListFromElemObjPairList(objectsToUpdate);
	}
	
	/**
	 * Outside BAC imports this falls back to the parent, which only runs
	 * _findAmongExistingObjects.
	 */
	@Override
	public void checkConflicts(List<IxbElement> importElements, Importer importer) throws WTException
	{
		if (BACIXBHelper.isBAC(importer)) 
		{
			checkConflictsForBAC(importElements, importer);
		} 
		else 
		{
			super.checkConflicts(importElements, importer);
		}
	}
	/**
	 * Only elements with no existing match by ID are checked. For each one, it checks the
	 * container, overdue roles, expressions and variables, recording any conflict against that
	 * element's workflow template identity.
	 */
	private void checkConflictsForBAC (List<IxbElement> importElements, Importer importer) throws WTException {
		List<ElementObjectPair> pairs = BACIXBHelper.findAmongExistingObjectsByID(importElements, importer);
		for (ElementObjectPair pair : pairs) {
			// A non-null object means the proxy already exists, so it raises no creation conflicts
			// here.
			if (pair.object != null) {
				continue;
			}
			IxbElement ele =pair.element;
			IxbElement WfTemplateObjectInfoElement = ele.getElement("WfTemplateObjectInfo");

			String name = WfTemplateObjectInfoElement.getValue("name");
			String localObjId = WorkflowIXHelper.getWorkflowTemplateIdentity(ele);

			BACIXBHelper.setObjectTypeInImportCache(localObjId, "WorkflowProcessTemplate");
			// The element is flagged in the MethodContext and its id is made current while the
			// checks below run. Both are cleared at the end of the loop body.
			MethodContext.getContext().put(ele, Boolean.TRUE);
			importer.generalConflictSet.setCurrentObjectID(localObjId);

			WTHashSet tset = new WTHashSet();
			WTPrincipal principal = SessionHelper.getPrincipal();
			String containerPath = ele.getValue("objectContainerPath");

			WorkflowIXHelper.checkConflictForContainer(tset, pair.element, importer, name, principal, containerPath);

			Enumeration<?> enm = WfTemplateObjectInfoElement.getElements("WfOverdueNotificationRoleAssignee");
			if (enm != null) {
				while(enm.hasMoreElements()) {
					IxbElement overdueElem = (IxbElement) enm.nextElement();
					String roleName = overdueElem.getElement("role").getValue();
					// A role passes only if Role.toRole of its name is in Role.getRoleSet.
					// Otherwise a ROLE_DOES_NOT_EXISTS conflict is added, carrying the role and
					// template names.
					boolean contains = Arrays.asList(Role.getRoleSet()).contains(Role.toRole(roleName));
					if (!contains) {
						IXBImpConflict fail = new IXBImpConflict("wt.ixb.publicforhandlers.imp.IXBImpConflictRB",
								"ROLE_DOES_NOT_EXISTS", new Object[] { roleName, name },
								"role", roleName, localObjId, true);
						importer.generalConflictSet.addConflict(IXBConflictType.ROLE_DOES_NOT_EXISTS, fail, pair.element,
								importer, null);

					}
				}
			}


			/*
			 * *** EXPRESSION AND VARIABLE CONFLICTS CHECKING *** 
			 */
			List<IxbHndHelper.ElementObjectPair> tempList = new ArrayList<IxbHndHelper.ElementObjectPair>();
			// A single-element list with a null object limits the batch checks below to this one
			// element.
			tempList.add(new IxbHndHelper.ElementObjectPair(ele,null));

			/*
			 *  Expression Conflict Checking
			 */
			IxbHndHelper.checkConflictForAttributeBatch(ExpImpForWfExpressionAttr.class, tempList, importer, this);

			 /**
			  * Variable Conflict Checking
			  */
			IxbHndHelper.checkConflictForAttributeBatch(ExpImpForWfVariableAttr.class, tempList, importer, this);
			// The flag is removed and the current object ID is reset to an empty string, so the
			// next element is not attributed to this one.
			MethodContext.getContext().remove(ele);
			importer.generalConflictSet.setCurrentObjectID("");
		}
	}
}
