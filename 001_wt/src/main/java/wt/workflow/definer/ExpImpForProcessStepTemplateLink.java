/*
 * Imports and exports the link between a workflow container template (role A) and a step template
 * (role B), along with its input and output variable maps held as text. Export writes the link's
 * id, its BAC attributes, both maps, and each role's id under RoleATemplate and RoleBTemplate. On
 * import, the role getters map those exported ids to objects created in the same import, and
 * createLinkObject builds an unsaved link from them. persistLinkObject then saves each link and
 * re-saves its step so the step points at the process and the saved link. In BAC imports, existing
 * links are matched by id, and the update step returns the objects unchanged.
 */
package wt.workflow.definer;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.util.List;

import org.apache.log4j.Logger;

import wt.facade.ixb.IxbElement;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.collections.WTList;
import wt.ixb.bac.BACIXBHelper;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.ExpImpForLinkObject;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.log4j.LogR;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;

/**
 * Import/export handler for ProcessStepTemplateLink objects.
 *
 */

@ExportableType(handlerType = "Class",
				className = ProcessStepTemplateLink.class,
				rootTag = "ProcessStepTemplateLink",
				generateCode = false,
				superClass = ExpImpForLinkObject.class)
public class ExpImpForProcessStepTemplateLink extends _ExpImpForProcessStepTemplateLink {

	private static final String CLASSNAME = ExpImpForProcessStepTemplateLink.class.getName();
    /**
     * One logger for all instances, keyed by this class name.
     */
    private static Logger logger = LogR.getLogger(CLASSNAME);

    @Override
    protected String getRootTag() {
        return "ProcessStepTemplateLink";
    }

    @Override
    protected Class getLinkClass(){
        return ProcessStepTemplateLink.class;
    }

    @Override
    protected String getLinkRoleATag() {
        return "RoleATemplate";
    }

    @Override
    protected String getLinkRoleBTag() {
        return "RoleBTemplate";
    }

    @Override
    protected LinkStoreOwnershipType getLinkStoreOwnershipType(){
        return null;
    }

    /**
     * Role A must be a WfContainerTemplate and role B a WfTemplateObject, or the casts throw
     * ClassCastException. The link is only built in memory here; persistLinkObject saves it.
     */
    @Override
    protected Object createLinkObject(IxbElement root, Importer importer,Persistable roleA, Persistable roleB) throws WTException {
        ProcessStepTemplateLink link = ProcessStepTemplateLink.newProcessStepTemplateLink((WfContainerTemplate) roleA, (WfTemplateObject) roleB);
        // These keys must match the ones exportAttributes writes, so a round trip carries the map
        // text across unchanged.
        String inputMap = root.getValue("inputVariableMap");
        String outputMap = root.getValue("outputVariableMap");
        try {
            WfVariableMap inputVarMap = new WfVariableMap();
            WfVariableMap outputVarMap = new WfVariableMap();
            inputVarMap.setValue(inputMap);
            outputVarMap.setValue(outputMap);
            link.setInputVariableMap(inputVarMap);
            link.setOutputVariableMap(outputVarMap);
            logger.info("The Process Step template link object created successfully.");
        } catch (WTInvalidParameterException e) {
            // Invalid-parameter failures from the map values surface as WTException, the
            // only checked type this method may throw.
            throw new WTException(e);
        }
        return link;
    }

    @Override
    protected Persistable getRoleAObject(IxbElement root, Importer importer) throws WTException {
        // Reads the role A id that exportAttributes wrote and asks the importer for the object
        // created from it in this import. A missing match is logged and returned as null rather
        // than thrown.
        String roleATemplateId = root.getElement(getLinkRoleATag()).getValue("localId");
        WfContainerTemplate roleATemplate = (WfContainerTemplate) IxbHndHelper.getNewObjectByOldObjectId(roleATemplateId, importer);
        if(roleATemplate != null){
        	if(logger.isDebugEnabled()){
        		// The guard keeps the identifier lookup and string building off the path when
        		// debug logging is off.
        		logger.debug("Role A object found: "+roleATemplate.getPersistInfo().getObjectIdentifier().getStringValue());
        	}
        }else{
        	logger.error("WorkflowTemplate with remote ID "+roleATemplateId+" is not found.");
        }
        return roleATemplate;
    }

    @Override
    protected Persistable getRoleBObject(IxbElement root, Importer importer) throws WTException {
        String roleBTemplateId = root.getElement(getLinkRoleBTag()).getValue("localId");
        // Here role B must be a WfNodeTemplate, which is narrower than the WfTemplateObject that
        // createLinkObject accepts.
        WfNodeTemplate roleBTemplate = (WfNodeTemplate) IxbHndHelper.getNewObjectByOldObjectId(roleBTemplateId, importer);
        if(roleBTemplate != null){
        	if(logger.isDebugEnabled()){
        		logger.debug("Role B object found: "+roleBTemplate.getPersistInfo().getObjectIdentifier().getStringValue());
        	}
        }else{
        	logger.error("Node template with remote ID "+roleBTemplateId+" is not found.");
        }
        return roleBTemplate;
    }

    @Override
    protected void exportAttributes(Object theObject, IxbElement element,Exporter exporter) throws WTException {
       System.out.println("Exporting links");
       ProcessStepTemplateLink link = (ProcessStepTemplateLink) theObject;
       // The link's own id goes under ObjectID/localId, apart from the role ids below.
       element.addValue("ObjectID/localId", link.getPersistInfo().getObjectIdentifier().toString());
       BACIXBHelper.exportAttributesForBAC(link, element, exporter);
       element.addValue("inputVariableMap", link.getInputVariableMap().getValue());
       element.addValue("outputVariableMap", link.getOutputVariableMap().getValue());
       // Role ids are written with getStringValue, the form that getRoleAObject and getRoleBObject
       // read back as old ids.
       element.addElement("RoleATemplate").addValue("localId", link.getRoleAObject().getPersistInfo().getObjectIdentifier().getStringValue());
       element.addElement("RoleBTemplate").addValue("localId", link.getRoleBObject().getPersistInfo().getObjectIdentifier().getStringValue());
    }

    /**
     * Get the import priority of the class for importing.
     *
     * value : 60;<br>
     *
     * @return int - the priority.
     */
    @Override
    public int getImportPriority() throws WTException {
        return 60;
    }

    @Override
    protected List<IxbHndHelper.ElementObjectPair> persistLinkObject(List<IxbHndHelper.ElementObjectPair> elementList, Importer importer) throws WTException {
        // Each pair's object is replaced by the instance the save returns, so callers get the
        // persisted links back in the same list.
        for(IxbHndHelper.ElementObjectPair pair :  elementList){
            ProcessStepTemplateLink link = (ProcessStepTemplateLink)pair.object;
            ProcessStepTemplateLink persistLink = (ProcessStepTemplateLink) PersistenceHelper.manager.save(link);
            pair.object = persistLink;
            // Point the step back at its process and at the saved link
            WfContainerTemplate staleContainerTemplate = persistLink.getProcess();
            WfTemplateObject node = persistLink.getStep();
            node.setParentTemplate(WfContainerTemplateReference.newWfContainerTemplateReference(staleContainerTemplate));
            node.setParentLinkRef(ObjectReference.newObjectReference(persistLink));
            node = (WfTemplateObject) PersistenceHelper.manager.save(node);
        }
        return elementList;
    }

    @Override
    protected List<IxbHndHelper.ElementObjectPair> findAmongExistingObjectsInternal(List<IxbElement> elementList, Importer importer) throws WTException {
        // BAC imports match existing links by id. Other imports use the base handler's lookup.
        boolean isBAC = BACIXBHelper.isBAC(importer);
        if(isBAC){
            return BACIXBHelper.findAmongExistingObjectsByID(elementList, importer);
        }
        return super.findAmongExistingObjectsInternal(elementList, importer);
    }

    @Override
    public WTList updateObjects(List<IxbHndHelper.ElementObjectPair> elementList, Importer importer) throws WTException {
        // No attributes are changed here. The objects already in the pairs are only gathered into
        // a WTList.
        return BACIXBHelper.getObjListFromElemObjPairList(elementList);
    }
}
