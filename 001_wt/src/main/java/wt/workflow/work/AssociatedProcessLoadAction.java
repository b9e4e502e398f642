/*
 * Fills a table model with the workflow processes associated with a context object. The action
 * event's source is a Hashtable that carries the target "model", the "contextObject" and the
 * "locale". For an object held in a container, the processes are looked up in its own container
 * and then in every container it is shared to, and the results are merged into one enumeration.
 * The list is handed to loadTableItems under this loader's name. A WTException is logged and not
 * rethrown.
 */
package wt.workflow.work;

import java.awt.event.ActionEvent;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.clients.beans.table.WTTableModel;
import wt.fc.QueryResult;
import wt.fc.WTObject;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerRef;
import wt.inf.sharing.DataSharingHelper;
import wt.inf.sharing.SharedContainerMap;
import wt.log4j.LogR;
import wt.util.WTException;
import wt.workflow.TableLoaderAction;
import wt.workflow.engine.WfEngineHelper;

public class AssociatedProcessLoadAction extends TableLoaderAction
  implements Serializable
{
  private static final String CLASSNAME = AssociatedProcessLoadAction.class.getName();

  private static final String NAME = "associated-process";

  private static final Logger logger = LogR.getLogger(CLASSNAME);

  public AssociatedProcessLoadAction()
  {
    super(NAME);
  }
  /**
  * actionPerformed gathers the data and fills the model for a table.
  * @param evt an <code>ActionEvent</code> containing the arguments for gathering
  *            the data.
  */
  public void actionPerformed(ActionEvent evt)
  {
    // The event source must be a Hashtable; any other source type fails here with a
    // ClassCastException, which the catch below does not handle.
    Hashtable data = (Hashtable) ((Hashtable) evt.getSource());
    Object obj = data.get("model");
    // Without a WTTableModel there is nothing to fill, so the method logs and returns before any
    // process lookup.
    if(!(obj instanceof WTTableModel))
    {
      logger.error("*** error: The source of the action is not a WTTableModel!");
      return;
    }
    WTTableModel myModel = (WTTableModel) data.get("model");
    WTObject myObject = (WTObject) data.get("contextObject");
    Locale locale = (Locale) ((Hashtable) evt.getSource()).get("locale");

    try
    {
      Enumeration e = null;
      // Objects without a container are queried with no container scope at all.
      if (!(myObject instanceof WTContained))
      {       
        e = WfEngineHelper.service.getAssociatedProcesses(myObject, null);
      }
      else
      {
        WTContained wtContained = (WTContained) myObject;
        WTContainerRef wtContainerRef = ((WTContained) myObject).getContainerReference();
        e = WfEngineHelper.service.getAssociatedProcesses(myObject, null, wtContainerRef);

        // also collect the processes from the containers the object is shared to
        QueryResult qr = DataSharingHelper.service.getObjectMaps(myObject, null, 1);
        // The Vector copy is built only when at least one share map exists; otherwise the
        // container-scoped enumeration is passed on unchanged.
        if (qr.hasMoreElements())
        {
          Vector localvector = new Vector();
          // The first enumeration must be drained before e is reassigned by the per-container
          // queries below.
          while (e.hasMoreElements())
          {
            localvector.add(e.nextElement());
          }
          while (qr.hasMoreElements())
          {
            SharedContainerMap scm = (SharedContainerMap) qr.nextElement();
            wtContainerRef = scm.getTargetContainerRef();
            e = WfEngineHelper.service.getAssociatedProcesses(myObject, null, wtContainerRef);
            while (e.hasMoreElements())
            {
              // No duplicates are removed, so a process returned for two containers appears twice
              // in the table.
              localvector.add(e.nextElement());
            }
          }
          e = localvector.elements();
        }
      }
      // Both branches assign e, so it is never null here.
      loadTableItems(e, myModel, NAME, locale);
    }
    catch (WTException e)
    {
      logger.error("", e);
    }
  }
}
