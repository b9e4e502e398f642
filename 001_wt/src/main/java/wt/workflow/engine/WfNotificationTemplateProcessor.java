/*
 * Renders workflow notification template tags by reading event settings from a context map in the
 * inherited template state and passing them to a WfTemplateProcessor that writes each tag's
 * output. getContextObj reads the map, resolves the work item, activity and process it names, and
 * then calls initProcessor to copy every setting onto the delegate. The no-argument getState is
 * overridden to run getContextObj first, so any tag method that calls getState refreshes the
 * delegate before it writes. The workItem, activity and process fields come from the superclass
 * and are filled lazily by their getters. Objects are loaded by id through getObjectFromOid.
 */
package wt.workflow.engine;

import java.io.OutputStream;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;

import wt.calendar.calendarResource;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.htmlutil.StringOutputStream;
import wt.notify.templateProcessor.TemplateProcessorState;
import wt.util.WTException;
import wt.util.WTRuntimeException;
import wt.workflow.WorkflowNotificationTemplateProcessor;
import wt.workflow.work.WorkItem;

/**
 * WfNotificationTemplateProcessor is the process template processor class
 * Extends WorkflowNotificationTemplateProcessor and overrides the getContextObj() method
 */
public class WfNotificationTemplateProcessor extends
        WorkflowNotificationTemplateProcessor {
    // This processor will do the real work
    private WfTemplateProcessor processor = new WfTemplateProcessor();
    
    /**
     * Persistent id of the work item; getWorkItem loads the object from it on first use when
     * workItem is still null.
     */
    private ObjectIdentifier workItemId;
    private boolean projectLink;
    private String titleKey;
    private ObjectIdentifier eventSourceId;
    private ObjectIdentifier eventSourceParentId;
    /**
     * Event time and previous state are passed to the delegate only when non-null, so an unset
     * value leaves whatever the delegate already holds.
     */
    private Timestamp event_time;
    private WfState old_state;
    /**
     * Delegation fields are filled from the context map only when it has a DateOfDelegation entry,
     * and initProcessor passes them on even when null.
     */
    private String currentCalendarOwner;
    private String currentCalendarOwnerEmail;
    private String delegate;
    private String delegateEmail;
    private String delegatingUser;
    private String delegatingUserEmail;
    private String startDateForDelegation;
    private String endDateForDelegation;
    private String dateOfDelegation;
    private String eventMessage;

    /**
     * Set the workItem. Also sets the related Activity and Process.
     * 
     * @param workItem
     *            The workItem to be set.
     */
    public void setWorkItem(WorkItem workItem) {
        // The work item is assigned first, so the getWorkItem call inside getActivity returns it
        // instead of loading again by id; activity and process are derived only when not already
        // set.
        this.workItem = workItem;
        if (activity == null)
            getActivity();
        if (process == null)
            getProcess();
    }

    /**
     * Get the workItem. If it has not been set, but the workItemId has, then set it.
     * 
     * @return WorkItem object for this workItem.
     */
    public WorkItem getWorkItem() {
        if (workItem == null && workItemId != null) {
            // Loading by id goes through setWorkItem, so the activity and process are resolved at
            // the same moment as the work item.
            workItem = (WorkItem) getObjectFromOid(workItemId);
            setWorkItem(workItem);
        }
        return workItem;
    }

    /**
     * Set the activity associated with this processor.
     * 
     * @param activity
     *            The activity to be set.
     */
    @Override
    public void setActivity(WfActivity activity) {
        this.activity = activity;
    }

    /**
     * Get the activity associated with this processor.
     * 
     * @return Activity
     */
    @Override
    public WfActivity getActivity() {
        // The activity is the object that the work item's source reference points to.
        if (this.activity == null && this.getWorkItem() != null) {
            this.activity = (WfActivity) this.workItem.getSource().getObject();
        }
        // Still null means there is no work item; the overridden getState is called only for its
        // side effect, which reads the context map and lets initProcessor resolve the activity
        // from the event source id.
        if (this.activity == null) {
            this.getState();
        }
        setActivity(activity);
        return this.activity;
    }

    /**
     * Get the process associated with this processor. If 'activity' is not set,
     * will try to get it.
     * 
     * @return WfProcess
     */
    @Override
    public WfProcess getProcess() {
        try {
            // getParentProcess throws a checked WTException, which is rethrown unchecked because
            // this overridden getter cannot declare it.
            if (process == null && getActivity() != null) {
                this.process = this.activity.getParentProcess();
            }
            return process;
        } catch (WTException e) {
            throw new WTRuntimeException(e);
        }
    }

    /**
     * Set the persistent id of the workItem.
     * 
     * @param workItemId
     *            The primary key of the workItem to be set.
     */
    public void setWorkItemId(ObjectIdentifier workItemId) {
        this.workItemId = workItemId;
    }

    /**
     * Set projectLink style - URL is to a Project Navigator link instead of
     * direct URL.
     * 
     * @param projectLink
     *            The projectLink flag to be set.
     */
    public void setProjectLinkStyle(boolean projectLink) {
        this.projectLink = projectLink;
    }

    /**
     * Set the Title Key
     * 
     * @param titleKey
     *            The Title Key to be set.
     */
    public void setTitleKey(String titleKey) {
        this.titleKey = titleKey;
    }

    /**
     * Get the Title Key associated with this message.
     * 
     * @return The Title key.
     */
    @Override
    protected String getTitleKey() {
        return titleKey;
    }

    /**
     * Set the event source ID associated with this process.
     * 
     * @param eventSourceId
     *            The eventSourceId to be set.
     */
    public void setEventSourceId(ObjectIdentifier eventSourceId) {
        this.eventSourceId = eventSourceId;
    }

    /**
     * Set the event source parent ID associated with this process.
     * 
     * @param eventSourceParentId
     *            The eventSourceParentId to be set.
     */
    public void setEventSourceParentId(ObjectIdentifier eventSourceParentId) {
        this.eventSourceParentId = eventSourceParentId;
    }

    /**
     * Set previous WfState of the event that caused the notification mail.
     * 
     * @param old_state
     *            The old_state to be set.
     */
    public void setPreviousState(WfState old_state) {
        this.old_state = old_state;
    }

    /**
     * Set the event time
     * 
     * @param event_time
     *            The event_time to be set.
     */
    public void setEventTime(Timestamp event_time) {
        this.event_time = event_time;
    }

    /**
     * Initialize the WfTemplateProcessor
     */
    private void initProcessor() {
        // With no activity known, the event source id is resolved: an activity also yields its
        // parent process, a process sets only the process, and any other type leaves both fields
        // unset.
        if (activity == null && eventSourceId != null) {
            Persistable obj = getObjectFromOid(eventSourceId);
            if (obj instanceof WfActivity) {
                activity = (WfActivity) obj;
                getProcess();
            } else if (obj instanceof WfProcess) {
                process = (WfProcess) obj;
            }
        }
        if (processor == null)
            processor = new WfTemplateProcessor();

        // Ids, title key, link style and event fields are copied onto the delegate on every call;
        // the id, state, time and message setters are skipped for null values.
        if (workItemId != null)
            processor.setWorkItemId(workItemId);
        processor.setProjectLinkStyle(projectLink);
        processor.setTitleKey(titleKey);
        if (eventSourceId != null)
            processor.setEventSourceId(eventSourceId);
        if (eventSourceParentId != null)
            processor.setEventSourceParentId(eventSourceParentId);
        if (old_state != null)
            processor.setPreviousState(old_state);
        if (event_time != null)
            processor.setEventTime(event_time);

        if (eventMessage != null)
            processor.setEventMessage(eventMessage);

        // The delegation strings are copied without a null check, so a null here clears the
        // delegate's earlier value.
        processor.setCurrentCalendarOwner(currentCalendarOwner);
        processor.setCurrentCalendarOwnerEmail(currentCalendarOwnerEmail);
        processor.setDelegate(delegate);
        processor.setDelegateEmail(delegateEmail);
        processor.setDelegatingUser(delegatingUser);
        processor.setDelegatingUserEmail(delegatingUserEmail);
        processor.setStartDateForDelegation(startDateForDelegation);
        processor.setEndDateForDelegation(endDateForDelegation);
        processor.setDateOfDelegation(dateOfDelegation);
    }

    /**
     * Refreshes the object from persistence by id; both a missing object and any other WTException
     * print a stack trace when VERBOSE is on and are rethrown as WTRuntimeException, so callers
     * never see a checked failure.
     */
    private static Persistable getObjectFromOid(ObjectIdentifier oid) {
        Persistable pers = null;
        try {
            pers = (Persistable)PersistenceHelper.manager.refresh(oid);
        } catch (ObjectNoLongerExistsException e) {
            if (VERBOSE) {
                e.printStackTrace(System.err);
            }
            throw new WTRuntimeException(e);
        } catch (WTException e) {
            if (VERBOSE) {
                e.printStackTrace(System.err);
            }
            throw new WTRuntimeException(e);
        }
        return pers;
    }
    /**
     * return the targetClass
     */
    @Override
    protected String getTargetClassName() {
        // Uses the runtime class name of the resolved process, falling back to this processor's
        // own class name when no process is known.
        String targetClassName = null;
        if (process != null) {
            targetClassName = process.getClass().getName();
        }
        if (targetClassName == null) {
            targetClassName = this.getClass().getName();
        }
        return targetClassName;
    }
    /**
     * return the resource Class 
     */
    @Override
    protected String getResourceClassName() {
    	// Delegation notifications, marked by a non-null dateOfDelegation, take their text from
    	// calendarResource; all others use engineResource.
    	if (dateOfDelegation != null)
    		return calendarResource.class.getName();
    	else
    		return engineResource.class.getName();
    }
    /**
     * get Context Object. If it is a map, reads the notification settings from it
     * and initializes the WfTemplateProcessor.
     */
    @Override
    public Object getContextObj() {
        // Calls super.getState() rather than this class's getState, which would call back into
        // this method and never return.
        Object context = super.getState().getContextObj();
        if (context != null && context instanceof HashMap) {
            HashMap map = (HashMap) context;
            // Each key is read only when its value is non-null, so missing keys keep earlier
            // settings; values must have the cast types (for example a Boolean for
            // ProjectLinkStyle, unboxed into the boolean setter) or a ClassCastException follows.
            if (map.get("WorkItemId") != null)
                workItemId = (ObjectIdentifier) map
                        .get("WorkItemId");
            if (map.get("EventSourceId") != null)
                eventSourceId = (ObjectIdentifier) map
                        .get("EventSourceId");
            if (map.get("EventSourceParentId") != null)
                eventSourceParentId = (ObjectIdentifier) map
                        .get("EventSourceParentId");
            if (map.get("TitleKey") != null)
                this.setTitleKey((map
                        .get("TitleKey"))
                        .toString());
            if (map.get("ProjectLinkStyle") != null)
                this
                        .setProjectLinkStyle(((Boolean) (map
                                .get("ProjectLinkStyle"))));
            if (map.get("EventTime") != null)
                this
                        .setEventTime(((Timestamp) (map
                                .get("EventTime"))));
            if (map.get("PreviousState") != null)
                this.setPreviousState((WfState) (map
                        .get("PreviousState")));
                        
            if (map.get("EventMessage") != null)
                this.setEventMessage((String) (map.get("EventMessage")));
                
            // Delegation related context - null if it's not a delegate operation  
            if (map.get("DateOfDelegation") != null) {
            	currentCalendarOwner = (String) map.get("CurrentCalendarOwner");
            	currentCalendarOwnerEmail = (String) map.get("CurrentCalendarOwnerEmail");
            	delegate = (String) map.get("Delegate");
            	delegateEmail = (String) map.get("DelegateEmail");
            	delegatingUser = (String) map.get("DelegatingUser");
            	delegatingUserEmail = (String) map.get("DelegatingUserEmail");
            	startDateForDelegation = (String) map.get("StartDateForDelegation");
            	endDateForDelegation = (String) map.get("EndDateForDelegation");
            	dateOfDelegation = (String) map.get("DateOfDelegation");
            }
            
            // Loads the work item from the id just read, which in turn resolves its activity and
            // process.
            getWorkItem();
        }
        // Runs even when the context is null or not a map, so the delegate always receives the
        // current field values.
        initProcessor();
        return context;
    }
    
    @Override
    public TemplateProcessorState getState() {
        // Refreshes settings from the context map and the delegate's state before handing back the
        // inherited state.
        getContextObj();
        return super.getState();
    }

        /**
         * Each tag method takes the template properties, locale and output stream and forwards
         * them to the delegate; some call getState first to refresh the delegate, while this one
         * and others like it rely on an earlier refresh.
         */
        public void getPJLNotificationTitleRow(Properties ph, Locale l, OutputStream os) {
            processor.getPJLNotificationTitleRow(ph, l, os);
        }

        public void getTime(Properties ph, Locale l, OutputStream os) {
            getState();
            processor.getTime(ph, l, os);
        }

        public void getMessage(Properties ph, Locale l, OutputStream os) {
            getState();
            processor.getMessage(ph, l, os);
        }

        /**
         * This tag method writes the state into the stream and is separate from the no-argument
         * getState that it calls to refresh settings.
         */
        public void getState(Properties ph, Locale l, OutputStream os) {
            getState();
            processor.getState(ph, l, os);
        }

        public void getParentProcess(Properties ph, Locale l, OutputStream os) {
            processor.getParentProcess(ph, l, os);
        }

        public void getProcessManagerURL(Properties ph, Locale l, OutputStream os) {
            processor.getProcessManagerURL(ph, l, os);
        }

        public void getDeadLineLabel(Properties ph, Locale l, OutputStream os) {
            processor.getDeadLineLabel(ph, l, os);
        }

        public void getDeadline(Properties ph, Locale l, OutputStream os) {
            getState();
            processor.getDeadline(ph, l, os);
        }

        public void getOverdueTaskRow(Properties ph, Locale l, OutputStream os) {
            processor.getOverdueTaskRow(ph, l, os);
        }

        public void getOwnerRole(Properties ph, Locale l, OutputStream os) {
            processor.getOwnerRole(ph, l, os);
        }

        public void getParentProcessRow(Properties ph, Locale l, OutputStream os) {
            processor.getParentProcessRow(ph, l, os);
        }

        public void projectLinkAttributes(Properties ph, Locale l, OutputStream os) {
            // Nothing is written when the output goes to a StringOutputStream.
            if (!(os instanceof StringOutputStream))
                processor.projectLinkAttributes(ph, l, os);
        }

        public void getOverdueTaskRowNoLink(Properties ph, Locale l, OutputStream os) {
            processor.getOverdueTaskRowNoLink(ph, l, os);
        }

        public void getParentProcessRowNoLink(Properties ph, Locale l, OutputStream os) {
            processor.getParentProcessRowNoLink(ph, l, os);
        }

        public void getTaskOwnerRow(Properties ph, Locale l, OutputStream os) {
            processor.getTaskOwnerRow(ph, l, os);
        }

        public void getPBOLinkPlain(Properties ph, Locale l, OutputStream os) {
            // Secure access defaults to true and is overridden only by a Boolean SecureAccess
            // entry; the map is read through super.getState() so that this tag does not refresh
            // the delegate.
            Boolean secureAccess = true;
            Object context = super.getState().getContextObj();
            if (context != null && context instanceof HashMap) {
                HashMap map = (HashMap) context;               
                if(map.get("SecureAccess") != null && map.get("SecureAccess") instanceof Boolean)
                	secureAccess = ((Boolean) map.get("SecureAccess"));
            }

            processor.getPBOLinkPlain(ph, l, os, secureAccess);
        }
        
        public void getProcessManagerLink(Properties ph, Locale l, OutputStream os) {
            processor.getProcessManagerLink(ph, l, os);
        }
        
		public void getDesignatedDelegateRow(Properties ph, Locale l, OutputStream os) {
			getState();
            processor.getDesignatedDelegateRow (ph, l, os);
        }
        
		public void getDelegationDate(Properties ph, Locale l, OutputStream os) {
			getState();
            processor.getDelegationDate (ph, l, os);
        }
        
        public void getDelegationPeriod(Properties ph, Locale l, OutputStream os) {
        	getState();
            processor.getDelegationPeriod (ph, l, os);
        }

        public void getDelegatedBy(Properties ph, Locale l, OutputStream os) {
        	getState();
            processor.getDelegatedBy (ph, l, os);
        }
        /**
         * The event message can also be set from the EventMessage map key, and initProcessor
         * passes it to the delegate only when non-null.
         */
        public String getEventMessage() {
        	return eventMessage;
        }

        public void setEventMessage(String eventMessage) {
        	this.eventMessage = eventMessage;
        }

}
