/*
 * Handles worklist form submissions and sets which action the response moves to next.
 * processAction first looks for any field whose name starts with selectedWorkitem; with none, it
 * adds a message and returns to WfWorkList. Otherwise WfAccept accepts each selected item for the
 * session user through acceptWorkItems, which adds per-item and summary messages. WfUpdDueDate and
 * WfReassign only set the next action. Checks later in processAction overwrite the context action
 * set by earlier ones.
 */
package wt.workflow.worklist;

import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

import wt.content.ContentHTTPStream;
import wt.fc.ReferenceFactory;
import wt.log4j.LogR;
import wt.org.WTUser;
import wt.session.SessionHelper;
import wt.templateutil.processor.FormTaskDelegate;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.workflow.work.StandardWorkflowService;
import wt.workflow.work.WorkItem;

public class WorkListActionDelegate extends FormTaskDelegate
{
    private static boolean VERBOSE = false;
    private static final String RESOURCE = "wt.workflow.worklist.worklistResource";
    private static final ResourceBundle rb;
    private static final Logger logger = LogR.getLogger(WorkListActionDelegate.class.getName());

    public WorkListActionDelegate()
    {
    }
    
    /**
     * Never returns null: when no properties exist yet, an empty set is created and stored, so
     * later calls get the same object.
     */
    public Properties getContextProperties()
    {
	Properties props = super.getContextProperties(); 
	if(props == null)
	{
	    props = new Properties();
	    setContextProperties(props);
	}

	return props;
    }

    public void processAction(ContentHTTPStream contenthttpstream)
            throws Exception
    {
        Properties formProperties = getFormData();
	Properties contextProperties = this.getContextProperties();
	boolean nothingSelected = true;

	logger.info(("Beginning WorkListActionDelegate"));

	// The scan stops at the first matching field name; only whether any exists matters here.
	Enumeration pr = getFormData().propertyNames();
	for(; pr.hasMoreElements();) 
	{
	    String propName = (String)pr.nextElement();
	    if(propName.startsWith("selectedWorkitem")) 
	    {
		nothingSelected = false;
		break;
	    }
	}

	if(nothingSelected)
	{
	    // Message 119 is added to the response headers, and no form action runs.
	    addToResponseHeaders(new WTMessage("wt.workflow.worklist.worklistResource", 
					     "119", null));
	    setContextAction("WfWorkList");
	    return;
	}

        if(formProperties.getProperty("WfAccept") != null)
	{
            setContextAction("WfWorkList");
	    setContextObj(null);
            // acceptWorkItems may change the action to WfMessage after any failure, overriding
            // WfWorkList.
            acceptWorkItems();
	}

        // Tested after WfAccept, so a form with both flags still accepts the items but ends at
        // WfUpdDueDate.
        if(formProperties.getProperty("WfUpdDueDate") != null)
            setContextAction("WfUpdDueDate");

        if(formProperties.getProperty("WfReassign") != null)
            setContextAction("WfReassign");
    }

    private void acceptWorkItems()
    {
	WorkItem wi = null;
	Properties formProperties = getFormData();
	int numberAccepted = 0;
	int numberFailed = 0;
	try
	{
	    // The session principal must be a WTUser, or the cast fails.
	    WTUser user = (WTUser)SessionHelper.manager.getPrincipal();
	    StandardWorkflowService sws = StandardWorkflowService.newStandardWorkflowService();
	    ReferenceFactory rf = new ReferenceFactory();

	    for(Enumeration pns = formProperties.propertyNames(); pns.hasMoreElements(); )
	    {
		String propertyName = (String)pns.nextElement();
		if(propertyName.startsWith("selectedWorkitem"))
		{
		    // Each selectedWorkitem* field's value is a work item reference string. This lookup
		    // sits outside the inner try, so a WTException here ends the loop and goes to the
		    // outer catch.
		    wi = (WorkItem)rf.getReference(formProperties.getProperty(propertyName)).getObject();
		    try // Accept Assignment
		    {
			// A failed acceptance is counted and reported with the item's identifier, and the loop
			// moves on to the next item.
			sws.acceptAssignment(wi, user);
			numberAccepted++;
		    }
		    catch(WTException wte)
		    {
			numberFailed++; // Message the user why this failed
			Object[] args = new Object[] { wi.getDisplayIdentifier(), wte.getLocalizedMessage() };
			addToResponseHeaders(new WTMessage("wt.workflow.worklist.worklistResource", 
						 "123", args));
			setContextAction("WfMessage");
		    }
		}
	    }
	    // Add a message about how many were accepted
	    if(numberAccepted > 0)
	    {
		// Exactly one acceptance uses key 121, and more use key 120; each gets the count, so three
		// accepted passes 3.
		Object[] args = new Object[] { new Integer(numberAccepted) };
		if(numberAccepted == 1)
		    addToResponseHeaders(new WTMessage("wt.workflow.worklist.worklistResource", 
						       "121", args));
		else
		    addToResponseHeaders(new WTMessage("wt.workflow.worklist.worklistResource", 
						       "120", args));
	    }
	}
	catch(WTException wte)
	{
	    // A failure outside the per-item handling sends the user to WfMessage with the exception
	    // text.
	    setContextAction("WfMessage");
	    Object[] args = new Object[] { wte.getLocalizedMessage() };
	    addToResponseHeaders(new WTMessage("wt.workflow.worklist.worklistResource", 
					       "122", args));
	}
    }

    /**
     * The bundle is bound to the context locale at class load; any failure stops class
     * initialization.
     */
    static 
    {
        try
        {
            VERBOSE = WTProperties.getLocalProperties().getProperty("wt.workflow.verbose", false);
            rb = ResourceBundle.getBundle("wt.workflow.worklist.worklistResource", WTContext.getContext().getLocale());
        }
        catch(Throwable throwable)
        {
            throw new ExceptionInInitializerError(throwable);
        }
    }
}
