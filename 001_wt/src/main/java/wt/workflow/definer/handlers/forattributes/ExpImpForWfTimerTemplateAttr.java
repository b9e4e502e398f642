/*
 * Exports and imports the attributes of a workflow timer template, following the same pattern as
 * the other robot-style handlers. Export writes the shared template-object data through the
 * superclass, then host, both delays, the parent identifier, the container path and the template's
 * own identifier. Batch import builds every new template with createObject before the superclass
 * import runs. The two delays are written as their time-to-elapse numbers and parsed back into new
 * TimeToElapse values.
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
import wt.workflow.definer.TimeToElapse;
import wt.workflow.definer.WfContainerTemplate;
import wt.workflow.definer.WfContainerTemplateReference;
import wt.workflow.definer.WfTimerTemplate;
import wt.workflow.definer.forattributes.ExpImpForWfVariableAttr;
import wt.workflow.handlers.forclasses.WorkflowIXHelper;

/**
 * Registers this class as the attribute handler for WfTimerTemplate under root tag
 * WfTimerTemplate.
 */
@ExportableType(handlerType = "Attribute", className = WfTimerTemplate.class, generateCode = true, rootTag = "WfTimerTemplate", superClass = ExpImpForWfTemplateObjectAttr.class)
public class ExpImpForWfTimerTemplateAttr extends _ExpImpForWfTimerTemplateAttr
{
  private static final String CLASSNAME = ExpImpForWfTimerTemplateAttr.class.getName();
  private static Logger logger = LogR.getLogger(CLASSNAME);

  public void exportAttribute(Object obj, IxbElement element, Exporter exporter)
    throws WTException
  {
    // Logging markers bracket the whole export.
    BACIXBHelper.logMethodBeginEnd(logger, CLASSNAME, "exportAttribute", "Begin");

    WfTimerTemplate wfTimerTemplate = (WfTimerTemplate)obj;

    super.exportAttribute(obj, element, exporter);

    // Always written as an empty string.
    element.addValue("instructions", "");
    element.addValue("host", wfTimerTemplate.getHost());
    // Both delays are stored as their raw time-to-elapse number. createObject reads them back with
    // Long.valueOf, so the string 3600000 becomes new TimeToElapse(3600000L).
    element.addValue("timerDelay", wfTimerTemplate.getTimerDelay().getTimeToElapse());
    element.addValue("timerProcessDelay", wfTimerTemplate.getTimerProcessDelay().getTimeToElapse());

    // The parent reference must hold a WfContainerTemplate; its identifier string is the key
    // createObject later maps to the new parent.
    element.addValue("parentLocalId", ((WfContainerTemplate)wfTimerTemplate.getParentTemplate().getObject()).getPersistInfo().getObjectIdentifier().toString());

    element.addValue("objectContainerPath", WTContainerHelper.getPath(wfTimerTemplate.getContainerReference()));

    element.addValue("ObjectID/localId", wfTimerTemplate.getPersistInfo().getObjectIdentifier().toString());

    BACIXBHelper.logMethodBeginEnd(logger, CLASSNAME, "exportAttribute", "End");
  }

  public void importAttributeBatch(List<IxbHndHelper.ElementObjectPair> elementObjectList, Importer importer)
    throws WTException
  {
    BACIXBHelper.logMethodBeginEnd(logger, CLASSNAME, "importAttributeBatch", "Begin");
    // Each pair's object is replaced by a new template before the inherited import step uses it.
    for (IxbHndHelper.ElementObjectPair pair : elementObjectList)
    {
      pair.object = createObject(pair.element, importer);
    }
    super.importAttributeBatch(elementObjectList, importer);
    BACIXBHelper.logMethodBeginEnd(logger, CLASSNAME, "importAttributeBatch", "End");
  }

  /**
   * Builds a new timer template in the container read from the element. Each value is set only
   * when non-null.
   */
  public Object createObject(IxbElement element, Importer importer)
    throws WTException
  {
    Object object = null;
    WfTimerTemplate wfTimerTemplate = 
      WfTimerTemplate.newWfTimerTemplate(WorkflowIXHelper.readContainerPath(element));

    String host = element.getElement("host").getValue();
    if (host != null) wfTimerTemplate.setHost(host);
    String timerDelay = element.getElement("timerDelay").getValue();
    // The try covers only the setter, whose veto becomes a WTException. A non-numeric delay makes
    // Long.valueOf throw NumberFormatException, which is not wrapped.
    if (timerDelay != null) try
      {
        wfTimerTemplate.setTimerDelay(new TimeToElapse(Long.valueOf(timerDelay).longValue()));
      } catch (WTPropertyVetoException wtpve) {
        throw new WTException(wtpve);
      }
    String timerProcessDelay = element.getElement("timerProcessDelay").getValue();
    if (timerProcessDelay != null) try
      {
        wfTimerTemplate.setTimerProcessDelay(new TimeToElapse(Long.valueOf(timerProcessDelay).longValue()));
      } catch (WTPropertyVetoException wtpve) {
        throw new WTException(wtpve);
      }
    String oldLocalID = element.getElement("parentLocalId").getValue();
    // Resolves the new parent through the importer's map from old to new object identifiers.
    WfContainerTemplate newParent = (WfContainerTemplate)IxbHndHelper.getNewObjectByOldObjectId(oldLocalID, importer);
    WfContainerTemplateReference ref = new WfContainerTemplateReference();
    ref.setObject(newParent);
    wfTimerTemplate.setParentTemplate(ref);
    // Variable attributes are imported onto the new timer template by the ExpImpForWfVariableAttr
    // handler.
    IxbHndHelper.importAttribute(ExpImpForWfVariableAttr.class, wfTimerTemplate, element, importer);

    object = wfTimerTemplate;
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
