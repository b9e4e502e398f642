/*
 * Exports and imports the attributes of a workflow synchronization robot template. Export lets the
 * superclass chain write the shared template-object data first. It then adds the robot's own
 * fields, the parent container's identifier, the container path, expression attributes and the
 * template's own identifier. Import works on a batch: createObject turns every element into a new
 * template before the superclass importAttributeBatch runs, so the inherited steps get a built
 * object in each pair. The parent is looked up through the importer's mapping from old to new
 * object identifiers.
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
import wt.log4j.LogR;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.workflow.definer.WfContainerTemplate;
import wt.workflow.definer.WfContainerTemplateReference;
import wt.workflow.definer.WfSynchRobotTemplate;
import wt.workflow.definer.forattributes.ExpImpForWfExpressionAttr;
import wt.workflow.definer.forattributes.ExpImpForWfVariableAttr;
import wt.workflow.handlers.forclasses.WorkflowIXHelper;
import wt.workflow.robots.WfSynchType;

/**
 * Registers this class as the attribute handler for WfSynchRobotTemplate under root tag
 * WfSynchRobotTemplate, layered on ExpImpForWfTemplateObjectAttr.
 */
@ExportableType(handlerType = "Attribute", className = WfSynchRobotTemplate.class, generateCode = true, rootTag = "WfSynchRobotTemplate", superClass = ExpImpForWfTemplateObjectAttr.class)
public class ExpImpForWfSynchRobotTemplateAttr extends _ExpImpForWfSynchRobotTemplateAttr
{
  private static final String CLASSNAME = ExpImpForWfSynchRobotTemplateAttr.class.getName();
  /**
   * Used only for the begin and end markers of the batch import.
   */
  private static Logger logger = LogR.getLogger(CLASSNAME);

  public void exportAttribute(Object obj, IxbElement element, Exporter exporter)
    throws WTException
  {
    WfSynchRobotTemplate wfSynchRobotTemplate = (WfSynchRobotTemplate)obj;

    // Runs before the robot fields so the shared template-object data is written first.
    super.exportAttribute(obj, element, exporter);

    // Always written as an empty string, whatever the template holds.
    element.addValue("instructions", "");

    element.addValue("host", wfSynchRobotTemplate.getHost());
    element.addValue("eventKey", wfSynchRobotTemplate.getEventKey());
    element.addValue("targetClassName", wfSynchRobotTemplate.getTargetClassName());
    element.addValue("targetVariableName", wfSynchRobotTemplate.getTargetVariableName());
    // Written as the toString form; import turns it back with WfSynchType.toWfSynchType, so the
    // two forms must agree.
    element.addValue("synchType", wfSynchRobotTemplate.getSynchType().toString());
    // The parent reference must hold a WfContainerTemplate. Its object identifier string becomes
    // the old id that createObject maps to the new parent.
    element.addValue("parentLocalId", ((WfContainerTemplate)wfSynchRobotTemplate.getParentTemplate().getObject()).getPersistInfo().getObjectIdentifier().toString());
    element.addValue("objectContainerPath", WTContainerHelper.getPath(wfSynchRobotTemplate.getContainerReference()));
    // Expression attributes are written by the ExpImpForWfExpressionAttr handler into the same
    // element.
    IxbHndHelper.exportAttribute(ExpImpForWfExpressionAttr.class, wfSynchRobotTemplate, element, exporter);
    // Same string form as parentLocalId, here for the template itself.
    element.addValue("ObjectID/localId", wfSynchRobotTemplate.getPersistInfo().getObjectIdentifier().toString());
  }

  public void importAttributeBatch(List<IxbHndHelper.ElementObjectPair> elementObjectList, Importer importer)
    throws WTException
  {
    BACIXBHelper.logMethodBeginEnd(logger, CLASSNAME, "importAttributeBatch", "Begin");
    // Replaces whatever object each pair held with a freshly built template.
    for (IxbHndHelper.ElementObjectPair pair : elementObjectList)
    {
      pair.object = createObject(pair.element, importer);
    }

    // Runs after creation, so inherited import steps such as the WfTemplateObjectInfo import act
    // on the new objects.
    super.importAttributeBatch(elementObjectList, importer);
    BACIXBHelper.logMethodBeginEnd(logger, CLASSNAME, "importAttributeBatch", "End");
  }

  /**
   * Builds a new template in the container named by the element. Each robot field is copied only
   * when its value is non-null, so a missing value keeps the new template's default.
   */
  public Object createObject(IxbElement element, Importer importer)
    throws WTException
  {
    Object object = null;

    WfSynchRobotTemplate wfSynchRobotTemplate = 
      WfSynchRobotTemplate.newWfSynchRobotTemplate(WorkflowIXHelper.readContainerPath(element));

    IxbElement wfNodeTemplateInfo = element.getElement("WfNodeTemplateInfo");

    IxbElement wfTemplateObjectInfo = element.getElement("WfTemplateObjectInfo");

    try
    {
      String host = element.getElement("host").getValue();
      if (host != null) wfSynchRobotTemplate.setHost(host);
      String eventKey = element.getElement("eventKey").getValue();
      if (eventKey != null) wfSynchRobotTemplate.setEventKey(eventKey);
      String targetClassName = element.getElement("targetClassName").getValue();
      if (targetClassName != null) wfSynchRobotTemplate.setTargetClassName(targetClassName);
      String targetVariableName = element.getElement("targetVariableName").getValue();
      if (targetVariableName != null) wfSynchRobotTemplate.setTargetVariableName(targetVariableName);
      String wfSynchTypeStr = element.getElement("synchType").getValue();
      if (wfSynchTypeStr != null) wfSynchRobotTemplate.setSynchType(WfSynchType.toWfSynchType(wfSynchTypeStr));
      String oldLocalID = element.getElement("parentLocalId").getValue();
      // Maps the exported parent identifier to the object the importer created for it. This relies
      // on the parent having been imported already in this run.
      WfContainerTemplate newParent = (WfContainerTemplate)IxbHndHelper.getNewObjectByOldObjectId(oldLocalID, importer);
      // The new parent is wrapped in a fresh reference instead of reusing any reference from the
      // source system.
      WfContainerTemplateReference ref = new WfContainerTemplateReference();
      ref.setObject(newParent);
      wfSynchRobotTemplate.setParentTemplate(ref);
      // Variable attributes are read by the ExpImpForWfVariableAttr handler onto the new template.
      IxbHndHelper.importAttribute(ExpImpForWfVariableAttr.class, wfSynchRobotTemplate, element, importer);
      object = wfSynchRobotTemplate;
    }
    catch (WTPropertyVetoException wtpve)
    {
      // Setter vetoes are rethrown as WTException, the only checked exception this method
      // declares.
      throw new WTException(wtpve);
    }
    return object;
  }

  /**
   * Delegates entirely, so conflict checking follows ExpImpForWfTemplateObjectAttr, including its
   * separate path when BACIXBHelper.isBAC holds.
   */
  public void checkConflictForAttributeBatch(List<IxbHndHelper.ElementObjectPair> elementObjectList, Importer importer, ElementImporter elementImporter)
    throws WTException
  {
    super.checkConflictForAttributeBatch(elementObjectList, importer, elementImporter);
  }
}
