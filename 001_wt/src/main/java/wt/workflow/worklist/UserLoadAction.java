/*
 * Loads the current session user's uncompleted work items into a table model when the action
 * fires. The event source is a Hashtable carrying the model, its column definition and a locale.
 * Those values and the action name go to the inherited loadTableItems.
 */
package wt.workflow.worklist;

import java.awt.event.ActionEvent;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.clients.beans.table.WTTableModel;
import wt.log4j.LogR;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.workflow.TableLoaderAction;
import wt.workflow.WfException;
import wt.workflow.work.WorkflowHelper;

public class UserLoadAction extends TableLoaderAction
        implements Serializable
{
    private static final String CLASSNAME = UserLoadAction.class.getName();
    /**
     * Same name that the constructor passes to the superclass and that actionPerformed passes to
     * loadTableItems.
     */
    private static final String NAME = "worklist-load-user";
    private static final Logger logger;

    static 
    {
        logger = LogR.getLogger(CLASSNAME);
    }

    public UserLoadAction()
    {
        super("worklist-load-user");
    }

    public void actionPerformed(ActionEvent actionevent)
    {
        WTTableModel wttablemodel = null;
        // The source must be a Hashtable; only the model entry's type is checked before the other
        // entries are cast.
        if(((Hashtable)actionevent.getSource()).get("model") instanceof WTTableModel)
        {
            wttablemodel = (WTTableModel)((Hashtable)actionevent.getSource()).get("model");
            Vector vector = (Vector)((Hashtable)actionevent.getSource()).get("columnDefinition");
            Locale locale = (Locale)((Hashtable)actionevent.getSource()).get("locale");
            try
            {
                // Only items still uncompleted for the session principal are loaded.
                loadTableItems(WorkflowHelper.service.getUncompletedWorkItems(SessionHelper.manager.getPrincipal()), wttablemodel, "worklist-load-user", vector, locale);
            }
            catch(WfException wfexception)
            {
                // Workflow and general failures are logged and not rethrown to the caller.
                logger.error("", wfexception);
            }
            catch(WTException wtexception)
            {
                logger.error("", wtexception);
            }
        } else
        {
            // A source with no table model does nothing beyond this info log.
            logger.info("UserLoadAction : The source of the action is not a WTTableModel !");
        }
    }
}
