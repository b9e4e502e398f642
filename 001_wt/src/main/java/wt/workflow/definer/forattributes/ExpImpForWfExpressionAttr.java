/*
 * Writes and reads the workflow expressions attached to a node template during export and import,
 * and checks imported expression transitions for conflicts. On export, exportAttribute collects
 * expressions from the node's source-event transitions and user events, plus the extra expressions
 * of robot and block templates. addWfExpressionElement writes each one as a WfExpression child
 * under a single WfExpressionInfo element. On import, importAttributeBatch rebuilds expressions
 * from those children and from an optional auto-routing body, then saves them all in one bulk
 * call. checkConflictForAttributeBatch sends BAC imports to a per-expression transition check and
 * every other importer to the inherited check.
 */
package wt.workflow.definer.forattributes;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.util.Enumeration;
import java.util.List;

import org.apache.log4j.Logger;

import wt.facade.ixb.IxbElement;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.ixb.bac.BACIXBHelper;
import wt.ixb.conflictFramework.conflictResolution.IXBConflictType;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.ElementImporter;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.imp.IXBImpConflict;
import wt.log4j.LogR;
import wt.util.WTException;
import wt.workflow.definer.WfBlockTemplate;
import wt.workflow.definer.WfDefinerHelper;
import wt.workflow.definer.WfExportImportHandler;
import wt.workflow.definer.WfExpression;
import wt.workflow.definer.WfNodeTemplate;
import wt.workflow.definer.WfRobotActivityTemplate;
import wt.workflow.definer.WfTemplateObject;
import wt.workflow.definer.WorkflowDefinerHelper;
import wt.workflow.engine.WfTransition;
import wt.workflow.handlers.forclasses.WorkflowIXHelper;

/**
 * Registers this handler for WfTemplateObject attributes under the WfExpressionInfo root tag, the
 * same text getRootTag returns, so the export and import sides look for the same element.
 */
@ExportableType(handlerType = "Attribute", className = WfTemplateObject.class, rootTag = "WfExpressionInfo")
public class ExpImpForWfExpressionAttr extends _ExpImpForWfExpressionAttr {

  private static final Logger logger = LogR.getLogger(ExpImpForWfVariableAttr.class.getName());

  /**
   * The object must be a WfNodeTemplate or the cast fails. One WfExpressionInfo element is added
   * even when the node has no expressions, so import may later find it empty.
   */
  @Override
  public void exportAttribute(Object templateObjectObj, IxbElement parentElement, Exporter exporter) throws WTException {
    logger.info("ExpImpForWfExpression - Start");
    IxbElement wfExpressionElement = parentElement.addElement(getRootTag());

    WfNodeTemplate nodeTemplate = (WfNodeTemplate) templateObjectObj;

    WfTransition wfTransition = null;
    WfExpression expression = null;

    // Only WfTransition entries among the source events are looked up; other event objects are
    // ignored, and a transition with no stored expression writes no element.
    Enumeration sourceEvents = nodeTemplate.getSourceEvents();

    while (sourceEvents.hasMoreElements()) {
      Object object = sourceEvents.nextElement();
      if (object instanceof WfTransition) {
        wfTransition = (WfTransition) object;

        expression = WfDefinerHelper.service.getTransitionExpression(nodeTemplate, wfTransition);
        if (expression == null) {
          continue;
        }
        addWfExpressionElement(expression, wfExpressionElement, nodeTemplate, object.toString());
      }
    }

    // Each user event object is itself the lookup key, and its toString text becomes the
    // transition value that import later uses as the key again.
    Object[] userEvents = nodeTemplate.getUserEvents();

    for (int k = 0; k < userEvents.length; k++) {
      expression = WfDefinerHelper.service.getTransitionExpression(nodeTemplate, userEvents[k]);
      if (expression == null) {
        continue;
      }
      addWfExpressionElement(expression, wfExpressionElement, nodeTemplate, userEvents[k].toString());
    }

    WfRobotActivityTemplate robotActtemp = null;

    // A robot template can add up to three more expressions (synch, initial synch and robot); each
    // is labeled with the transition held by the expression, not by a lookup key.
    if (nodeTemplate instanceof WfRobotActivityTemplate) {
      robotActtemp = (WfRobotActivityTemplate) nodeTemplate;

      expression = WfDefinerHelper.service.getSynchExpression(robotActtemp);
      if (expression != null) {
        addWfExpressionElement(expression, wfExpressionElement, nodeTemplate, expression.getTransition().toString());
      }

      expression = WfExportImportHandler.getInitSynchExpression(robotActtemp);
      if (expression != null) {
        addWfExpressionElement(expression, wfExpressionElement, nodeTemplate, expression.getTransition().toString());
      }

      expression = WfDefinerHelper.service.getRobotExpression(robotActtemp);
      if (expression != null) {
        addWfExpressionElement(expression, wfExpressionElement, nodeTemplate, expression.getTransition().toString());
      }

    }

    if (nodeTemplate instanceof WfBlockTemplate) {
      // Block templates keep their expression under this fixed key rather than under a transition.
      Object blockExpressionKey = "_BLOCK_EXPRESSION_";
      expression = WfDefinerHelper.service.getTransitionExpression(nodeTemplate, blockExpressionKey);
      if (expression != null) {
        addWfExpressionElement(expression, wfExpressionElement, nodeTemplate, expression.getTransition().toString());
      }
    }

    logger.info("ExpImpForWfVariable - End");

  }

  /**
   * Writes one WfExpression child. A null body is written as an empty string, and special
   * characters are escaped so that the import side can reverse them. parentLocalId is taken from
   * the node's persisted object identifier.
   */
  private void addWfExpressionElement(WfExpression expression, IxbElement wfExpressionElement, WfNodeTemplate nodeTemplate, String sTransition) throws WTException {
    IxbElement expressionElement = wfExpressionElement.addElement("WfExpression");

    expressionElement.addValue("transition", sTransition);
    expressionElement.addValue("exprBody", expression.getExprBody() != null ? WorkflowDefinerHelper.replaceSpecialCharactersForExport(expression.getExprBody().toString()) : "");
    expressionElement.addValue("compiled", expression.isCompiled());
    expressionElement.addValue("parentLocalId", nodeTemplate.getPersistInfo().getObjectIdentifier().toString());

  }

  /**
   * Builds the expressions for every node in the batch first and saves them in one bulk call at
   * the end, so nothing is saved until every element has been read. A null list counts as empty.
   * Each element must contain WfNodeTemplateInfo, because its value is read without a null check.
   */
  public void importAttributeBatch(List<IxbHndHelper.ElementObjectPair> elementObjects, Importer importer) throws WTException {
    int size = elementObjects == null ? 0 : elementObjects.size();

    WTCollection wfExpressionVector = new WTArrayList();

    for (int i = 0; i < size; i++) {
      IxbHndHelper.ElementObjectPair elementObjectPair = elementObjects.get(i);
      IxbElement nodeTemplateElement = elementObjectPair.element;
      WfNodeTemplate nodeTemplate = (WfNodeTemplate) elementObjectPair.object;

      IxbElement wfNodeTemplateInfoElement = nodeTemplateElement.getElement("WfNodeTemplateInfo");
      String sAutoRoutingExpBody = wfNodeTemplateInfoElement.getValue("autoRoutingExpression");

      // A non-empty autoRoutingExpression becomes an extra expression keyed _ROUTER_EXPRESSION_;
      // an absent or empty value adds nothing.
      if (sAutoRoutingExpBody != null && !sAutoRoutingExpBody.equalsIgnoreCase("")) {
        nodeTemplateElement.getValue("ObjectID/localId").toString();
        WfExpression expression = null;

        // With no node object there is nothing to attach the expression to, so the routing body is
        // dropped.
        if (nodeTemplate != null) {
          expression = WfExpression.newWfExpression(nodeTemplate, "_ROUTER_EXPRESSION_");
          expression.setExprBody(WorkflowDefinerHelper.replaceSpecialCharactersForImport(sAutoRoutingExpBody));
          expression.setCompiled(false);
          expression.setTemplateRef(ObjectReference.newObjectReference(nodeTemplate));
          wfExpressionVector.add(expression);
        }

      }

      IxbElement rootElement = nodeTemplateElement.getElement(getRootTag());

      IxbElement wfExpressionElement = null;
      Enumeration expressions = null;

      // The WfExpressionInfo section is optional; when it is missing, this node contributes only
      // its routing expression, if it has one.
      if (rootElement != null) {

        expressions = rootElement.getElements("WfExpression");

        while (expressions.hasMoreElements()) {
          wfExpressionElement = (IxbElement) expressions.nextElement();
          String sTransition = wfExpressionElement.getValue("transition");
          String sExprBody = wfExpressionElement.getValue("exprBody");

          wfExpressionElement.getValue("compiled");

          IxbElement parentLocalIdElement = wfExpressionElement.getElement("parentLocalId");
          parentLocalIdElement.getValue();

          if (nodeTemplate != null) {
            // The stored transition text becomes the key, and compiled is set to false whatever
            // flag was exported. The template reference points back to the same node.
            WfExpression expression = WfExpression.newWfExpression(nodeTemplate, sTransition);
            expression.setExprBody(WorkflowDefinerHelper.replaceSpecialCharactersForImport(sExprBody));
            expression.setCompiled(false);
            expression.setTemplateRef(ObjectReference.newObjectReference(nodeTemplate));
            wfExpressionVector.add(expression);
          }

        }
      }

    }

    // Calls save only when at least one expression was built; an empty batch touches no
    // persistence.
    if (wfExpressionVector.size() > 0)
      // Bulk persist of WfExpressions
      PersistenceHelper.manager.save(wfExpressionVector);

  }

  protected String getRootTag() {
    return "WfExpressionInfo";
  }

  /**
   * BAC imports get the transition-existence check below; any other importer falls back to the
   * inherited batch check.
   */
  @Override
  public void checkConflictForAttributeBatch(List<IxbHndHelper.ElementObjectPair> elementObjects, Importer importer, ElementImporter impHandler) throws WTException {

    if (BACIXBHelper.isBAC(importer)) {
      checkConflictForAttributeBatchForBAC(elementObjects, importer, impHandler);
    } else {
      super.checkConflictForAttributeBatch(elementObjects, importer, impHandler);
    }

  }

  /**
   * Batch conflict checking for BAC
   */
  public void checkConflictForAttributeBatchForBAC(List<IxbHndHelper.ElementObjectPair> elementObjects, Importer importer, ElementImporter impHandler) throws WTException {

    // The known transitions are loaded once and shared by every expression in the batch.
    WfTransition[] wfTransitions = WfTransition.getWfTransitionSet();

    String templateIdentity = null;

    IxbElement elem = null;
    String transition = null;
    IxbElement wfExpressionElement = null;

    int size = elementObjects == null ? 0 : elementObjects.size();

    for (int i = 0; i < size; i++) {
      IxbHndHelper.ElementObjectPair elementObjectPair = elementObjects.get(i);
      elem = elementObjectPair.element;
      IxbElement templateObjectElem = elem.getElement("WfTemplateObjectInfo");

      IxbElement wfNodeTemplateInfoElement = elem.getElement("WfNodeTemplateInfo");

      String nodeTemplateName = null;

      // The node name used in conflict messages comes from WfTemplateObjectInfo. For router
      // templates it comes from the type value instead, and it stays null when neither is present.
      if (templateObjectElem != null) {
        nodeTemplateName = templateObjectElem.getValue("name");
      } else if (elem.getElement("type") != null) {
        // for router templates
        nodeTemplateName = elem.getValue("type");
      }

      IxbElement workflowTemplateElem = WorkflowIXHelper.getWorkflowTemplateElement(elem);

      // for router templates checking is always done on the
      // workflow proxy template element
      if (elem != null && elem.getTag().equals("WfProxyTemplate") && workflowTemplateElem == null) {
        // A router proxy element with no enclosing workflow template serves as its own template
        // element, so the identity and any conflict attach to it.
        workflowTemplateElem = elem;
      }

      templateIdentity = WorkflowIXHelper.getWorkflowTemplateIdentity(workflowTemplateElem);

      IxbElement rootElement = elem.getElement(getRootTag());

      if (rootElement != null) {
        Enumeration expressions = rootElement.getElements("WfExpression");
        while (expressions.hasMoreElements()) {
          wfExpressionElement = (IxbElement) expressions.nextElement();

          IxbElement transElem = wfExpressionElement.getElement("transition");
          transition = transElem.getValue();

          String routingEvents = null;

          IxbElement routingEventsElem = null;

          // routingEvents is read when present and passed to the existence check along with the
          // known transitions. WfNodeTemplateInfo must exist whenever the element carries
          // expressions.
          if (wfNodeTemplateInfoElement.getElement("routingEvents") != null) {
            routingEventsElem = wfNodeTemplateInfoElement.getElement("routingEvents");
            routingEvents = routingEventsElem.getValue();
          }

          if (transition != null) {
            // check if the transition exists
            boolean isTransitionExist = WorkflowIXHelper.isTranistionExist(transition, wfTransitions, routingEvents);
            // An unknown transition records a TRANSITION_DOES_NOT_EXISTS conflict whose message
            // arguments are the transition text and the node name, filed against the workflow
            // template element.
            if (!isTransitionExist) {

              IXBConflictType type = IXBConflictType.TRANSITION_DOES_NOT_EXISTS;
              IXBImpConflict conflict = null;
              Object[] msgArgs = null;

              msgArgs = new Object[] { transition, nodeTemplateName };
              conflict = new IXBImpConflict("wt.ixb.publicforhandlers.imp.IXBImpConflictRB", "TRANSITION_DOES_NOT_EXISTS", msgArgs, templateIdentity, true);

              importer.generalConflictSet.addConflict(type, conflict, workflowTemplateElem, importer, null);
            }
          }

        }
      }

    }

  }
}
