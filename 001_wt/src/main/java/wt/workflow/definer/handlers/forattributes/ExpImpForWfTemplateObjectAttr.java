/*
 * Adds the attribute handling shared by all workflow template objects on top of
 * ExpImpForWfNodeTemplateObjectAttr. Export and batch import each call the superclass first, then
 * pass the object to WorkflowIXHelper. Batch import expects subclasses to have already put a
 * WfTemplateObject into every pair. Conflict checking forks on BACIXBHelper.isBAC. In that mode it
 * runs the superclass checks, then container and role checks for each element still lacking an
 * object, then expression and variable checks over the whole batch. Otherwise only the superclass
 * checks run.
 */
package wt.workflow.definer.handlers.forattributes;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import wt.facade.ixb.IxbElement;
import wt.fc.collections.WTHashSet;
import wt.ixb.bac.BACIXBHelper;
import wt.ixb.conflictFramework.conflictResolution.IXBConflictType;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.ElementImporter;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.imp.IXBImpConflict;
import wt.method.MethodContext;
import wt.project.Role;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.workflow.definer.WfTemplateObject;
import wt.workflow.definer.forattributes.ExpImpForWfExpressionAttr;
import wt.workflow.definer.forattributes.ExpImpForWfVariableAttr;
import wt.workflow.handlers.forclasses.WorkflowIXHelper;

@ExportableType(handlerType = "Attribute", className = WfTemplateObject.class, superClass = ExpImpForWfNodeTemplateObjectAttr.class)
public abstract class ExpImpForWfTemplateObjectAttr extends _ExpImpForWfTemplateObjectAttr
{
  public void exportAttribute(Object obj, IxbElement element, Exporter exporter)
    throws WTException
  {
    WfTemplateObject wfTemplateObject = (WfTemplateObject)obj;

    super.exportAttribute(wfTemplateObject, element, exporter);

    WorkflowIXHelper.exportWfTemplateObjectAttribute(wfTemplateObject, element, exporter);
  }

  public void importAttributeBatch(List<IxbHndHelper.ElementObjectPair> elementObjectList, Importer importer)
    throws WTException
  {
    super.importAttributeBatch(elementObjectList, importer);
    Iterator it = elementObjectList.iterator();
    while (it.hasNext())
    {
      IxbHndHelper.ElementObjectPair elementObjectPair = (IxbHndHelper.ElementObjectPair)it.next();
      // Each pair's object is cast to WfTemplateObject and filled from the nested
      // WfTemplateObjectInfo element.
      WorkflowIXHelper.importWfTemplateObjectAttribute((WfTemplateObject)elementObjectPair.object, elementObjectPair.element.getElement("WfTemplateObjectInfo"), importer);
    }
  }

  public void checkConflictForAttributeBatch(List<IxbHndHelper.ElementObjectPair> elementObjectList, Importer importer, ElementImporter elementImporter)
    throws WTException
  {
    if (BACIXBHelper.isBAC(importer))
      checkCommonConflictsForWfTemplateObject(elementObjectList, importer, elementImporter);
    else
      super.checkConflictForAttributeBatch(elementObjectList, importer, elementImporter);
  }

  /**
   * Per-element checks record their conflicts against the enclosing workflow template's identity,
   * so they are grouped under that template.
   */
  private void checkCommonConflictsForWfTemplateObject(List<IxbHndHelper.ElementObjectPair> elementObjectList, Importer importer, ElementImporter elementImporter)
    throws WTException
  {
    // Inherited checks run first, before the per-element checks below.
    super.checkConflictForAttributeBatch(elementObjectList, importer, elementImporter);
    for (IxbHndHelper.ElementObjectPair elementObjectPair : elementObjectList)
    {
      // Pairs that already carry an object are skipped; only elements still without an object get
      // the container and role checks.
      if (elementObjectPair.object != null)
      {
        continue;
      }
      IxbElement el = elementObjectPair.element;
      IxbElement wfTemplateObjectInfo = el.getElement("WfTemplateObjectInfo");
      MethodContext mc = MethodContext.getContext();
      // Marks the element in the method context while its checks run. It is removed at the end of
      // the iteration so the mark does not carry over to the next element.
      mc.put(el, Boolean.TRUE);
      String objectName = wfTemplateObjectInfo.getValue("name");

      IxbElement pte = WorkflowIXHelper.getWorkflowTemplateElement(el);
      String workflowTemplateIdentity = WorkflowIXHelper.getWorkflowTemplateIdentity(pte);
      // Sets the current object id so conflicts added below are filed under the enclosing workflow
      // template.
      importer.generalConflictSet.setCurrentObjectID(workflowTemplateIdentity);
      // Checks the container named by the element's objectContainerPath for the current session
      // principal, starting from an empty set.
      WorkflowIXHelper.checkConflictForContainer(new WTHashSet(), pte, importer, workflowTemplateIdentity, SessionHelper.getPrincipal(), el.getValue("objectContainerPath"));

      Enumeration roleEnum = wfTemplateObjectInfo.getElements("WfOverdueNotificationRoleAssignee");
      if (roleEnum != null)
      {
        while (roleEnum.hasMoreElements())
        {
          String roleName = ((IxbElement)roleEnum.nextElement()).getElement("role").getValue();
          // A role name not found in Role.getRoleSet adds a ROLE_DOES_NOT_EXISTS conflict. For
          // example, a role "X" missing from the set gives a conflict whose message arguments are
          // "X" and the template object's name.
          if (!Arrays.asList(Role.getRoleSet()).contains(Role.toRole(roleName)))
          {
            IXBImpConflict conflict = new IXBImpConflict("wt.ixb.publicforhandlers.imp.IXBImpConflictRB", "ROLE_DOES_NOT_EXISTS", new Object[] { roleName, objectName }, "role", roleName, workflowTemplateIdentity, true);

            importer.generalConflictSet.addConflict(IXBConflictType.ROLE_DOES_NOT_EXISTS, conflict, pte, importer, null);
          }
        }

      }

      mc.remove(el);
      // Clears the current object id set above, so later conflicts are not filed under this
      // template.
      importer.generalConflictSet.setCurrentObjectID("");
    }

    // Runs once over the whole list, including pairs skipped in the loop, for expression and then
    // variable attributes.
    IxbHndHelper.checkConflictForAttributeBatch(ExpImpForWfExpressionAttr.class, elementObjectList, importer, elementImporter);

    IxbHndHelper.checkConflictForAttributeBatch(ExpImpForWfVariableAttr.class, elementObjectList, importer, elementImporter);
  }
}
