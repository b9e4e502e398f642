/*
 * Exports and imports the fields of a workflow process template master: name, description, enabled
 * flag, container path, and creation and modification stamps. exportAttribute writes them under
 * one WfProcessTemplateMaster element and then adds BAC info. importAttribute reads them back onto
 * the master object it is given. It passes the two stamps to the transaction map through
 * updateMasterTimeStamp instead of setting them on the object.
 */
package wt.workflow.definer.forattributes;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import org.apache.log4j.Logger;

import wt.facade.ixb.IxbElement;
import wt.inf.container.WTContainerHelper;
import wt.ixb.bac.BACIXBHelper;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.log4j.LogR;
import wt.pds.AbstractPersistableList;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.workflow.definer.WfProcessTemplateMaster;
import wt.workflow.definer.WorkflowDefinerHelper;
import wt.workflow.handlers.forclasses.WorkflowIXHelper;

/**
 * The root tag here matches getRootTag, so exported data and import lookups use the same element
 * name.
 */
@ExportableType(handlerType = "Attribute", className = WfProcessTemplateMaster.class, rootTag = "WfProcessTemplateMaster")
public class ExpImpForWfProcessTemplateMasterAttr extends _ExpImpForWfProcessTemplateMasterAttr {

  private static final Logger logger = LogR.getLogger(ExpImpForWfProcessTemplateMasterAttr.class.getName());

  /**
   * Name and description are escaped for export, which the unescape calls in importAttribute
   * reverse. The master must already be persisted, because its identifier and both stamps come
   * from its persist info.
   */
  @Override
  public void exportAttribute(Object masterObj, IxbElement templateMasterElement, Exporter exporter) throws WTException {
    logger.info("ExpImpForWfProcessTemplateMaster - Start");
    IxbElement masterInfoElement = templateMasterElement.addElement(getRootTag());

    WfProcessTemplateMaster master = (WfProcessTemplateMaster) masterObj;

    // export name
    masterInfoElement.addValue("name", WorkflowDefinerHelper.replaceSpecialCharactersForExport(master.getName()));
    // export description
    masterInfoElement.addValue("description", WorkflowDefinerHelper.replaceSpecialCharactersForExport(master.getDescription()));

    masterInfoElement.addValue("enabled", master.isEnabled());
    // The local id is written out, but importAttribute never reads it back.
    masterInfoElement.addValue("ObjectID/localId", master.getPersistInfo().getObjectIdentifier().toString());
    // the container path and the stamps that import reads back
    masterInfoElement.addValue("objectContainerPath", WTContainerHelper.getPath(master.getContainerReference()));
    masterInfoElement.addValue("BACInfo/createStamp", master.getPersistInfo().getCreateStamp().toString());
    masterInfoElement.addValue("BACInfo/modifyStamp", master.getPersistInfo().getModifyStamp().toString());

    BACIXBHelper.exportBACInfo(master, masterInfoElement, exporter);

    logger.info("ExpImpForWfProcessTemplateMaster - End");

  }

  /**
   * Reads keys such as name directly from the element passed in, so that element must be the
   * master info element itself. A property veto from any setter is rethrown as WTException. The
   * same object passed in is returned.
   */
  @Override
  public Object importAttribute(Object tempObj, IxbElement templateMasterElement, Importer importer) throws WTException {

    WfProcessTemplateMaster master = (WfProcessTemplateMaster) tempObj;

    try {
      master.setName(WorkflowDefinerHelper.replaceSpecialCharactersForImport(templateMasterElement.getElement("name").getValue()));
      master.setDescription(WorkflowDefinerHelper.replaceSpecialCharactersForImport(templateMasterElement.getValue("description")));
      // Boolean.valueOf yields true only for the text true in any letter case; any other value
      // sets the master disabled.
      master.setEnabled(Boolean.valueOf(templateMasterElement.getElement("enabled").getValue()));
      master.setContainerReference(WorkflowIXHelper.readContainerPath(templateMasterElement));

      updateMasterTimeStamp(templateMasterElement, master);

    } catch (WTPropertyVetoException e) {
      throw new WTException(e);
    }

    return master;

  }

  // get the root tag of the element
  protected String getRootTag() {
    return "WfProcessTemplateMaster";
  }

  // take the createStamp and modifyStamp value form the
  // incoming xml and update master with timestamp
  private void updateMasterTimeStamp(IxbElement element, WfProcessTemplateMaster masterObj) throws WTException {

    // get the createStamp and modifyStamp value from the
    // incoming xml
    String modifyStamp = element.getElement("BACInfo/modifyStamp").getValue();
    // Both BACInfo stamp elements are required, because their values are read without a null
    // check.
    String createStamp = element.getElement("BACInfo/createStamp").getValue();

    if (logger.isDebugEnabled()) {
      logger.debug(" modify the master " + masterObj + " with timestamp in transaction map " + modifyStamp);
      logger.debug(" create the master " + masterObj + " with timestamp in transaction map " + createStamp);
    }
    // update the createStamp and modifyStamp in transaction map
    // of master.
    IxbHndHelper.addTimestampToTrxMap(masterObj, createStamp, AbstractPersistableList.CREATE_STAMP_MAP_KEY);
    // The modify stamp is stored under its own map key, separate from the create stamp, and both
    // are tied to this master object in the transaction map.
    IxbHndHelper.addTimestampToTrxMap(masterObj, modifyStamp, AbstractPersistableList.MODIFY_STAMP_MAP_KEY);

  }

}
