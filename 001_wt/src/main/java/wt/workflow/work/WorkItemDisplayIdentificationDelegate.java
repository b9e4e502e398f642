package wt.workflow.work;

import org.apache.log4j.Logger;

import wt.access.AccessControlServerHelper;
import wt.access.NotAuthorizedException;
import wt.identity.DisplayIdentificationDelegate;
import wt.identity.DisplayIdentity;
import wt.identity.StandardDisplayIdentity;
import wt.log4j.LogR;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.LocalizableMessage;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTRuntimeException;
import wt.workflow.engine.WfActivity;
import wt.workflow.engine.WfProcess;

/**
 * <BR>
 * <BR>
 * Identifies work items with respect to the process name and the activity name from which it was generated.
 * 
 * 
 * 
 */
public class WorkItemDisplayIdentificationDelegate implements DisplayIdentificationDelegate
{
	/**
	 * The resource bundle name.
	 */
	private static final String RESOURCE = "wt.workflow.worklist.worklistResource";
	/** static variable for classname */
	private static final String CLASSNAME = WorkItemDisplayIdentificationDelegate.class.getName();
	/** a reference to the workitem being identified */
	private WorkItem workItem;
	/** name of the process that generated the workitem */
	private String processName;
	/** name of the activity that generated the workitem */
	private String activityName;
	/** logger for this class */
	private static final Logger logger = LogR.getLogger(CLASSNAME);
    private static final String ACCESS_RESOURCE =
            "wt.access.accessResource";
		
	public WorkItemDisplayIdentificationDelegate()
	{
	}

	//-----------   DisplayIdentificationDelegate Interface Methods -----------------------------------------------------------

	/**
	 * Gets a localizable message describing the identification type. 
	 */
	public LocalizableMessage getDisplayType()
	{
		return new WTMessage(RESOURCE, "40", null);	 //the type is WorkItem.
	}

	/**
	 * Gets a localizable message describing the identification.
	 */
	public LocalizableMessage getDisplayIdentifier()
	{
		// Both names null means they have not been resolved yet. The runtime-failure path sets
		// them to non-null values, so it is not retried.
		if(processName == null && activityName == null)	{
			initializeDisplayIdentifiers();
		}
		Object[] args = new Object[] { processName, activityName };
		return new WTMessage(RESOURCE, "163.1", args);	// the identifier is Process Name: Activity Name
	}

	/**
	 * Gets a display identity that contains localizable messages 
	 * describing both the type and the identifier.
	 */
	public DisplayIdentity getDisplayIdentity()
	{
		if(processName == null && activityName == null)	{
			initializeDisplayIdentifiers();
		}
		// The type and the identifier are built again here, but the names resolved above are
		// reused.
		return new StandardDisplayIdentity( RESOURCE, "163.1", getDisplayType(), getDisplayIdentifier() );
	}

	/**
	 * Initializes the display identifiers.  This method is invoked when a 
	 * display identifier is accessed and the identifiers haven't been initialized.
	 */
	private void initializeDisplayIdentifiers()
	{
		// The lookup runs with access enforced and not-authorized auditing off. The finally block
		// restores the previous enforcement and turns auditing back on.
		AccessControlServerHelper.disableNotAuthorizedAudit();
        boolean old = SessionServerHelper.manager.setAccessEnforced(true);
		try
		{
			WfActivity wfactivity = (WfActivity)workItem.getSource().getObject();
			WfProcess wfprocess = wfactivity.getParentProcess();

			this.activityName = wfactivity.getName();
			this.processName = wfprocess.getName();
		}
		catch (WTRuntimeException wre)
		{
			// When the source cannot be read, the process name is left empty and a localized
			// access message stands in for the activity name. If localization itself fails, both
			// names are empty.
			try {
				this.processName = "";
				this.activityName = WTMessage.getLocalizedMessage( ACCESS_RESOURCE, "18", null, SessionHelper.getLocale() );
			} catch (WTException wte) {
				this.activityName = "";
				if (logger.isDebugEnabled()) {
					logger.debug("WorkItemDisplayIdentificationDelegate : initialize() :  WTException ...");
					wte.printStackTrace();
				}
			}
			
			if (logger.isDebugEnabled()) 
			{
				logger.debug("WorkItemDisplayIdentificationDelegate : initialize() :  WTRuntimeException ...");
			}
			if (wre.getNestedThrowable() instanceof NotAuthorizedException) 
  			{
  				if (logger.isDebugEnabled())
    				{
  					logger.debug("WorkItemDisplayIdentificationDelegate : initialize() :  NotAuthorizedException ...");
  					wre.printStackTrace();
    				}	                   		
  			}
		}
		catch (WTException wte)
		{
			// A checked WTException leaves both names null, so the next call tries the lookup
			// again.
			wte.printStackTrace();
		}
		finally {
            SessionServerHelper.manager.setAccessEnforced(old);
			AccessControlServerHelper.reenableNotAuthorizedAudit();
		}
	}

	/**
	 * The framework calls this method to initialize the delegate with the correct object.  
	 * For example, if the object is a notification object then the delegate must be initialized with 
	 * the associated identity object.
	 */
	public void initialize (Object obj)
	{
		// Any object that is not a WorkItem fails this cast.
		workItem = (WorkItem)obj;
	}
	public String[] getAttributes() { return new String[] { }; }

}
