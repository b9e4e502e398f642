/*
 * Exports and imports ProcessStepTemplateLink objects, which join a WfContainerTemplate (role A)
 * to a WfTemplateObject (role B), as attribute data. Export writes the link's id, its input and
 * output variable maps as strings, and the ids of both role templates. Import rebuilds each link
 * from those values and stores all the links in one batch. Then, for each stored link, it sets the
 * step's parent template to the process and its parent link to the stored link, and saves the
 * step.
 */
package wt.workflow.definer.handlers.forattributes;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

import wt.facade.ixb.IxbElement;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.log4j.LogR;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;
import wt.workflow.definer.ProcessStepTemplateLink;
import wt.workflow.definer.WfContainerTemplate;
import wt.workflow.definer.WfContainerTemplateReference;
import wt.workflow.definer.WfNodeTemplate;
import wt.workflow.definer.WfTemplateObject;
import wt.workflow.definer.WfVariableMap;
import wt.workflow.definer.WorkflowDefinerHelper;

@ExportableType(
        handlerType = "Attribute",
        className = ProcessStepTemplateLink.class,
        rootTag = "ProcessStepTemplateLink",
        generateCode = true
)
public class ExpImpForProcessStepTemplateLinkAttr extends _ExpImpForProcessStepTemplateLinkAttr {
    private static final String CLASSNAME = ExpImpForProcessStepTemplateLinkAttr.class.getName();
    private static Logger logger;

    public ExpImpForProcessStepTemplateLinkAttr() {
    }

    @Override
    public void exportAttribute(Object object, IxbElement element, Exporter exporter) throws WTException {
        ProcessStepTemplateLink link = (ProcessStepTemplateLink)object;
        element.addValue("ObjectID/localId", link.getPersistInfo().getObjectIdentifier().toString());
        element.addValue("inputVariableMap", WorkflowDefinerHelper.getInputVariableMap(link));
        element.addValue("outputVariableMap", WorkflowDefinerHelper.getOutputVariableMap(link));
        element.addElement("RoleATemplate").addValue("localId", link.getRoleAObject().getPersistInfo().getObjectIdentifier().getStringValue());
        element.addElement("RoleBTemplate").addValue("localId", link.getRoleBObject().getPersistInfo().getObjectIdentifier().getStringValue());
    }

    /**
     * Values are read from the WfTemplateObjectInfo/ProcessStepTemplateLink child of each element,
     * not from the element itself. A veto or an invalid parameter while the maps are being filled
     * aborts the batch before anything is stored.
     */
    public void importAttributeBatch(List<IxbHndHelper.ElementObjectPair> list, Importer importer) throws WTException {
        WTCollection collection = new WTArrayList(list.size());
        Iterator iterator = list.iterator();

        while(iterator.hasNext()) {
            IxbHndHelper.ElementObjectPair pair = (IxbHndHelper.ElementObjectPair)iterator.next();
            IxbElement element = pair.element;
            IxbElement linkElement = element.getElement("WfTemplateObjectInfo").getElement("ProcessStepTemplateLink");
            WfNodeTemplate roleAObject = (WfNodeTemplate)this.getRoleAObject(element, importer);
            WfNodeTemplate roleBObject = (WfNodeTemplate)this.getRoleBObject(element, importer);
            // The role A object must be a WfContainerTemplate and the role B object a
            // WfTemplateObject for these casts to succeed.
            ProcessStepTemplateLink link = ProcessStepTemplateLink.newProcessStepTemplateLink((WfContainerTemplate)roleAObject, (WfTemplateObject)roleBObject);
            String inputValue = linkElement.getValue("inputVariableMap");
            String outputValue = linkElement.getValue("outputVariableMap");

            try {
                // Fresh WfVariableMap objects are filled from the exported strings by
                // WorkflowDefinerHelper and then set on the link.
                WfVariableMap inputMap = new WfVariableMap();
                WfVariableMap outputMap = new WfVariableMap();
                WorkflowDefinerHelper.setInputVariableMap(inputMap, inputValue);
                WorkflowDefinerHelper.setOutputVariableMap(outputMap, outputValue);
                link.setInputVariableMap(inputMap);
                link.setOutputVariableMap(outputMap);
                collection.add(link);
                logger.info("The Process Step template link object created successfully.");
            } catch (WTPropertyVetoException | WTInvalidParameterException e) {
                throw new WTException(e);
            }
        }

        // Attach each step to its process once the links are stored
        Iterator storedIterator = PersistenceHelper.manager.store(collection).iterator();

        while(storedIterator.hasNext()) {
            // store returns the stored links as ObjectReferences. Each step is updated only at
            // this point because it is given ObjectReference.newObjectReference of the stored link
            // as its parent link.
            ObjectReference reference = (ObjectReference)storedIterator.next();
            ProcessStepTemplateLink storedLink = (ProcessStepTemplateLink)reference.getObject();
            WfContainerTemplate process = storedLink.getProcess();
            WfTemplateObject step = storedLink.getStep();
            step.setParentTemplate(WfContainerTemplateReference.newWfContainerTemplateReference(process));
            WorkflowDefinerHelper.setParentLinkRef(step, ObjectReference.newObjectReference(storedLink));
            // Each step is saved with its own save call, one per stored link.
            step = (WfTemplateObject)PersistenceHelper.manager.save(step);
        }

    }

    /**
     * These are the tag names that getRoleAObject and getRoleBObject read. Because they are
     * protected, a subclass can override them.
     */
    protected String getLinkRoleATag() {
        return "RoleATemplate";
    }

    protected String getLinkRoleBTag() {
        return "RoleBTemplate";
    }

    /**
     * Reads WfTemplateObjectInfo/ProcessStepTemplateLink/RoleATemplate/localId and maps it to the
     * object the importer created for that id. The result must be a WfContainerTemplate. When
     * nothing is found, it logs an error and returns null.
     */
    protected Persistable getRoleAObject(IxbElement element, Importer importer) throws WTException {
        IxbElement infoElement = element.getElement("WfTemplateObjectInfo");
        IxbElement linkElement = infoElement.getElement("ProcessStepTemplateLink");
        IxbElement roleElement = linkElement.getElement(this.getLinkRoleATag());
        String localId = roleElement.getValue("localId");
        WfContainerTemplate roleObject = (WfContainerTemplate)IxbHndHelper.getNewObjectByOldObjectId(localId, importer);
        if (roleObject != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Role A object found: " + roleObject.getPersistInfo().getObjectIdentifier().getStringValue());
            }
        } else {
            logger.error("WorkflowTemplate with remote ID " + localId + " is not found.");
        }

        return roleObject;
    }

    /**
     * Does the same lookup under the role B tag. Here the result is cast to WfNodeTemplate, and
     * importAttributeBatch later casts it to WfTemplateObject.
     */
    protected Persistable getRoleBObject(IxbElement element, Importer importer) throws WTException {
        IxbElement infoElement = element.getElement("WfTemplateObjectInfo");
        IxbElement linkElement = infoElement.getElement("ProcessStepTemplateLink");
        IxbElement roleElement = linkElement.getElement(this.getLinkRoleBTag());
        String localId = roleElement.getValue("localId");
        WfNodeTemplate roleObject = (WfNodeTemplate)IxbHndHelper.getNewObjectByOldObjectId(localId, importer);
        if (roleObject != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Role B object found: " + roleObject.getPersistInfo().getObjectIdentifier().getStringValue());
            }
        } else {
            logger.error("Node template with remote ID " + localId + " is not found.");
        }

        return roleObject;
    }

    static {
        logger = LogR.getLogger(ExpImpForProcessStepTemplateLinkAttr.CLASSNAME);
    }
}
