/*
 * Supplies the worklist column that shows a work item's process name as a link to the process
 * manager page. getValue returns a non-breaking space when there is no process or the process sits
 * in a Project2 container. Otherwise it builds an authenticated gateway URL carrying the process
 * reference as oid and the action ProcessManager. Any exception is logged, and the cell shows a
 * localized resource message.
 */
package wt.workflow.worklist;

import java.net.URL;
import java.util.Properties;

import org.apache.log4j.Logger;

import wt.fc.ReferenceFactory;
import wt.htmlutil.HtmlUtil;
import wt.httpgw.GatewayURL;
import wt.inf.container.WTContained;
import wt.log4j.LogR;
import wt.projmgmt.admin.Project2;
import wt.util.WTMessage;
import wt.util.WTProperties;

public class WorkflowProcessName extends WorkListField
{
    private static final String RESOURCE = "wt.workflow.worklist.worklistResource";
    private static boolean VERBOSE = false;
    private static final Logger logger = LogR.getLogger(WorkflowProcessName.class.getName());

    public WorkflowProcessName()
    {
    }

    public String getValue()
    {
        try
        {
            if(getProcess() == null)
                return "&nbsp;";
            // The process is cast to WTContained to reach its container; processes in project
            // containers get no link.
            if(((WTContained)getProcess()).getContainerReference().getContainer() instanceof Project2)
                return "&nbsp;";
            Properties properties = new Properties();
            ReferenceFactory referencefactory = new ReferenceFactory();
            String s = referencefactory.getReferenceString(getProcess());
            properties.put("oid", s);
            properties.put("action", "ProcessManager");
            // The oid and action properties become the URL's query for URLTemplateAction.
            URL url = GatewayURL.getAuthenticatedGateway(null).getURL("wt.enterprise.URLProcessor", "URLTemplateAction", null, properties);
            // The visible link text is the process name.
            return HtmlUtil.createLink(url.toExternalForm(), null, getProcess().getName());
        }
        catch(Exception exception)
        {
            logger.error("Exception occurred getting the Workflow Process name for workitem: " + getWorkItem(), exception);
        }
        // Reached only after an exception, since every successful path returns earlier.
        return (new WTMessage("wt.workflow.worklist.worklistResource", "79", null)).getLocalizedMessage(getLocale());
    }

    public String getColumnName()
    {
        // The column header is worklist resource entry 10.
        return (new WTMessage("wt.workflow.worklist.worklistResource", "10", null)).getLocalizedMessage(getLocale());
    }

    /**
     * Reads wt.workflow.verbose, default false; a failure to read the properties stops class
     * initialization.
     */
    static 
    {
        try
        {
            VERBOSE = WTProperties.getLocalProperties().getProperty("wt.workflow.verbose", false);
        }
        catch(Throwable throwable)
        {
            throw new ExceptionInInitializerError(throwable);
        }
    }
}
