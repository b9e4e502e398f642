/*
 * Exports and imports the attributes of a workflow URL robot template. Export writes the shared
 * template-object data through the superclass first. It then adds host, task URL, response
 * variable, parent identifier, container path and the template's own identifier. Batch import
 * creates every new template with createObject and only then runs the superclass import, which
 * fills in the shared template-object data. Property vetoes from the setters are rethrown as
 * WTException.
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
import wt.workflow.definer.WfURLRobotTemplate;
import wt.workflow.definer.forattributes.ExpImpForWfVariableAttr;
import wt.workflow.handlers.forclasses.WorkflowIXHelper;

/**
 * Registers this class as the attribute handler for WfURLRobotTemplate under root tag
 * WfURLRobotTemplate.
 */
@ExportableType(handlerType = "Attribute", className = WfURLRobotTemplate.class, generateCode = true, rootTag = "WfURLRobotTemplate", superClass = ExpImpForWfTemplateObjectAttr.class)
public class ExpImpForWfURLRobotTemplateAttr extends _ExpImpForWfURLRobotTemplateAttr
{
  private static final String CLASSNAME = ExpImpForWfURLRobotTemplateAttr.class.getName();
  private static Logger logger = LogR.getLogger(CLASSNAME);

  public void exportAttribute(Object obj, IxbElement element, Exporter exporter)
    throws WTException
  {
    BACIXBHelper.logMethodBeginEnd(logger, CLASSNAME, "exportAttribute", "Begin");
    WfURLRobotTemplate wfURLRobotTemplate = (WfURLRobotTemplate)obj;

    super.exportAttribute(obj, element, exporter);

    // Always written as an empty string.
    element.addValue("instructions", "");
    element.addValue("host", wfURLRobotTemplate.getHost());
    element.addValue("taskURL", wfURLRobotTemplate.getTaskURL());
    element.addValue("taskResponseVariable", wfURLRobotTemplate.getTaskResponseVariable());
    // The parent reference must hold a WfContainerTemplate. Its identifier string is what
    // createObject maps to the imported parent.
    element.addValue("parentLocalId", ((WfContainerTemplate)wfURLRobotTemplate.getParentTemplate().getObject()).getPersistInfo().getObjectIdentifier().toString());

    element.addValue("objectContainerPath", WTContainerHelper.getPath(wfURLRobotTemplate.getContainerReference()));

    element.addValue("ObjectID/localId", wfURLRobotTemplate.getPersistInfo().getObjectIdentifier().toString());

    BACIXBHelper.logMethodBeginEnd(logger, CLASSNAME, "exportAttribute", "End");
  }

  public void importAttributeBatch(List<IxbHndHelper.ElementObjectPair> elementObjectList, Importer importer)
    throws WTException
  {
    BACIXBHelper.logMethodBeginEnd(logger, CLASSNAME, "importAttributeBatch", "Begin");
    // Overwrites each pair's object with a newly created template before the inherited step runs.
    for (IxbHndHelper.ElementObjectPair pair : elementObjectList)
    {
      pair.object = createObject(pair.element, importer);
    }
    super.importAttributeBatch(elementObjectList, importer);
    BACIXBHelper.logMethodBeginEnd(logger, CLASSNAME, "importAttributeBatch", "End");
  }

  /**
   * Builds a new URL robot template in the element's container, copying each value only when it is
   * non-null.
   */
  public Object createObject(IxbElement element, Importer importer)
    throws WTException
  {
    Object object = null;
    WfURLRobotTemplate wfURLRobotTemplate = 
      WfURLRobotTemplate.newWfURLRobotTemplate(WorkflowIXHelper.readContainerPath(element));

    String host = element.getElement("host").getValue();
    if (host != null) wfURLRobotTemplate.setHost(host);
    String taskURL = element.getElement("taskURL").getValue();
    // Only the setter sits in the try; a veto on the URL is rethrown as WTException.
    if (taskURL != null) try
      {
        wfURLRobotTemplate.setTaskURL(taskURL);
      } catch (WTPropertyVetoException wtpve) {
        throw new WTException(wtpve);
      }
    // Read by tag with getValue on the element itself, unlike the other fields, which go through
    // getElement.
    String taskResponseVariable = element.getValue("taskResponseVariable");
    if (taskResponseVariable != null) try
      {
        wfURLRobotTemplate.setTaskResponseVariable(taskResponseVariable);
      } catch (WTPropertyVetoException wtpve) {
        throw new WTException(wtpve);
      }
    String oldLocalID = element.getElement("parentLocalId").getValue();
    // Maps the exported parent identifier to the object the importer created for it.
    WfContainerTemplate newParent = (WfContainerTemplate)IxbHndHelper.getNewObjectByOldObjectId(oldLocalID, importer);
    WfContainerTemplateReference ref = new WfContainerTemplateReference();
    ref.setObject(newParent);
    wfURLRobotTemplate.setParentTemplate(ref);
    // Variable attributes are imported onto the new template by the ExpImpForWfVariableAttr
    // handler.
    IxbHndHelper.importAttribute(ExpImpForWfVariableAttr.class, wfURLRobotTemplate, element, importer);

    object = wfURLRobotTemplate;
    return object;
  }

  /**
   * Delegates entirely to the template-object conflict checks.
   */
  public void checkConflictForAttributeBatch(List<IxbHndHelper.ElementObjectPair> elementObjectList, Importer importer, ElementImporter elementImporter)
    throws WTException
  {
    super.checkConflictForAttributeBatch(elementObjectList, importer, elementImporter);
  }
}
