/*
 * Fills a worklist table with every uncompleted work item when an action event arrives. The event
 * source is read as a Hashtable holding the target table model, the column definitions and the
 * locale. The items fetched from the workflow service are passed with these values to the
 * inherited loadTableItems under the name worklist-load-admin.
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
import wt.util.WTException;
import wt.workflow.TableLoaderAction;
import wt.workflow.WfException;
import wt.workflow.work.WorkflowHelper;

public class AdminLoadAction extends TableLoaderAction implements Serializable {
    private static final String CLASSNAME = AdminLoadAction.class.getName();
    private static final String NAME = "worklist-load-admin";
    private static final Logger logger = LogR.getLogger(AdminLoadAction.CLASSNAME);

    public AdminLoadAction() {
        super("worklist-load-admin");
    }

    public void actionPerformed(final ActionEvent e) {
        WTTableModel model = null;
        // If the "model" entry is missing or is not a WTTableModel, nothing is loaded and only an
        // info message is logged.
        if (((Hashtable) e.getSource()).get("model") instanceof WTTableModel) {
            model = (WTTableModel) ((Hashtable) e.getSource()).get("model");
            final Vector columns = (Vector) ((Hashtable) e.getSource()).get("columnDefinition");
            final Locale locale = (Locale) ((Hashtable) e.getSource()).get("locale");
            try {
                this.loadTableItems(WorkflowHelper.service.getUncompletedWorkItems(), model, "worklist-load-admin", columns, locale);
            } 
            catch (WfException ex) {
                AdminLoadAction.logger.error("", ex);
            } 
            catch (WTException wte) {
                AdminLoadAction.logger.error("", wte);
            }
        } else {
            AdminLoadAction.logger.info("AdminLoadAction : The source of the action is not a WTTableModel !");
        }
    }
}
