package wt.workflow.engine;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;
import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.WTObject;
import wt.fc.collections.WTCollection;
import wt.htmlutil.TemplateName;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.log4j.LogR;
import wt.notify.NotificationHelper;
import wt.notify.TemplateEmailNotification;
import wt.notify.WTDistributionList;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.projmgmt.admin.Project2;
import wt.services.StandardManager;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTRuntimeException;
import wt.workflow.definer.WfTemplateObject;
import wt.workflow.work.WfAssignedActivity;
import wt.workflow.work.WfAssignment;
import wt.workflow.work.WorkItem;
import wt.workflow.work.WorkItemLink;

/**
 * Engine service that also builds and sends the workflow email notices below. Every notice uses
 * the engineResource bundle for its subject and NOTIFICATION_SENDER as its sender.
 */
public class StandardWfEngineService extends StandardManager
    implements WfEngineServiceSvr, WfEngineService, Serializable
{
	//Logging Stuff:
	private static final Logger logger = LogR.getLogger("wt.workflow.engine");
	/**
	 * Shared by every notice this class sends, static and instance senders alike.
	 */
	private static String NOTIFICATION_SENDER;
    //****************************************************************
    //
    // Utility methods, and sender methods.
    //
    //****************************************************************
    private void sendCompletionMessage(WfExecutionObject cul, Timestamp eventTime, WfState oldState)
          throws WTException
    {
        // Nothing is sent when isPboActive returns false. With no responsible participants, the
        // notice is still built and sent with an empty recipient list.
        if( !isPboActive( cul ) ) return;

        Enumeration e = WfEngineHelper.service.getResponsibleParticipants( cul );
        WTPrincipal currentParticipant = null;
        WTDistributionList recipList = new WTDistributionList();
        while( e.hasMoreElements() ) {
            currentParticipant = ( ( WTPrincipalReference ) e.nextElement() ).getPrincipal();
            recipList.addPrincipal( currentParticipant );
            // The trace guard keeps the message string from being built when trace logging is off.
            if( logger.isTraceEnabled() ) {
                logger.trace( "=> Engine.sendCompletionMessage: object = " + cul.getName()+ ", to: " + currentParticipant.getName() + ", event time = " + eventTime + ", old state = " + oldState );
            }
        }

        WfNotificationTemplateProcessor templateProcessor = new WfNotificationTemplateProcessor();
        HashMap map = new HashMap();

        // These map keys are read by the CompleteNotification template. Renaming one means
        // changing the template as well.
        map.put("EventSourceId", getOid( cul ) );
        map.put("TitleKey", "35");
        map.put("ProjectLinkStyle", Boolean.valueOf(isProjectLink(cul)));
        WfProcess parent = getParent(cul);
        if (parent != null) {
            map.put("EventSourceParentId", getOid(parent) );
        }
        map.put("EventTime", eventTime);
        templateProcessor.setContextObj(map);
        TemplateEmailNotification notification = new TemplateEmailNotification(recipList);
        notification.setSubjectResource( "wt.workflow.engine.engineResource" );
        notification.setSubjectMessageKey("35");
        notification.setSubjectInserts(
                new Object[] { cul.getName() });
        notification.setTemplateProcessor(templateProcessor);
        notification.setTemplate(TemplateName.getWindchill("workflow/CompleteNotification"));
        notification.setSender(NOTIFICATION_SENDER);
        NotificationHelper.manager.send( notification );

        if( logger.isTraceEnabled() )
        {
            logger.trace( "   sendCompletionMessage - OUT" );
        }
    }



    /**
     * Returns true only when the container reference is non-null and refers to Project2 or a
     * subclass. It adds the same value as ProjectLinkStyle to every notice.
     */
    public static boolean isProjectLink(WfExecutionObject cul)
            throws WTException {
        boolean flag = false;
        WTContainerRef containerRef = cul.getContainerReference();
        if (containerRef != null && Project2.class.isAssignableFrom(containerRef.getReferencedClass())) {
            flag = true;
        }

        return flag;
    }

    private static void sendApproachingDeadlineMessage(WfExecutionObject cul)
          throws WTException
    {
        if( !isPboActive( cul ) ) return;


        Enumeration e = WfEngineHelper.service.getResponsibleParticipants( cul );
        WTPrincipal currentParticipant = null;
        WTDistributionList recipList = new WTDistributionList();
        while( e.hasMoreElements() ) {
            currentParticipant = ( ( WTPrincipalReference ) e.nextElement() ).getPrincipal();
            recipList.addPrincipal( currentParticipant );
            if( logger.isTraceEnabled() ) {
                logger.trace( "=> Engine.sendApproachingDeadlineMessage: object = " + cul.getName()+ ", to: " + currentParticipant.getName() );
            }
        }

        WfTemplateProcessor templateProcessor = new WfTemplateProcessor();

        //Add WorkItemId if any
        WorkItem workItem =  getWorkItem( cul );
        if(workItem != null ){
            templateProcessor.setWorkItemId(PersistenceHelper.getObjectIdentifier(workItem));
        }

        templateProcessor.setEventSourceId(getOid(cul));
        templateProcessor.setTitleKey("34");
        templateProcessor.setProjectLinkStyle(isProjectLink(cul));
        //Add event source parent id if any
        WfProcess parent = getParent(cul);
        if(parent!= null){
            templateProcessor.setEventSourceParentId(getOid(parent));
        }
        // Unlike the map-based notices, the context object here is the parent process itself. It
        // is null when there is no parent.
        templateProcessor.setContextObj(parent);

        TemplateEmailNotification notification = new TemplateEmailNotification(recipList);
        notification.setSubjectResource( "wt.workflow.engine.engineResource" );
        notification.setSubjectMessageKey("18");
        notification.setSubjectInserts(
                new Object[] { cul.getName() });
        notification.setTemplateProcessor(templateProcessor);
        notification.setTemplate(TemplateName.getWindchill("workflow/ApproachingDeadlineNotification"));
        notification.setSender(NOTIFICATION_SENDER);
        NotificationHelper.manager.send( notification );

        if( logger.isTraceEnabled() ) {
            logger.trace( "   sendApproachingDeadlineMessage - OUT" );
        }
    }

    private static void sendPastDeadlineMessage(WfExecutionObject cul)
          throws WTException
    {
        if( !isPboActive( cul ) ) return;

        Enumeration e = WfEngineHelper.service.getResponsibleParticipants( cul );
        WTPrincipal currentParticipant = null;
        WTDistributionList recipList = new WTDistributionList();
        while( e.hasMoreElements() ) {
            currentParticipant = ( ( WTPrincipalReference ) e.nextElement() ).getPrincipal();
            recipList.addPrincipal( currentParticipant );
            if( logger.isTraceEnabled() ) {
                logger.trace( "=> Engine.sendPastDeadlineMessage: object = " + cul.getName()+ ", to: " + currentParticipant.getName() );
            }
        }

        WfTemplateProcessor templateProcessor = new WfTemplateProcessor();

        //Add WorkItemId if any
        WorkItem workItem =  getWorkItem( cul );
        if(workItem != null ){
            templateProcessor.setWorkItemId(PersistenceHelper.getObjectIdentifier(workItem));
        }

        templateProcessor.setEventSourceId(getOid(cul));
        templateProcessor.setTitleKey("32");
        templateProcessor.setProjectLinkStyle(isProjectLink(cul));
        //Add event source parent id if any
        WfProcess parent = getParent(cul);
        if(parent!= null){
            templateProcessor.setEventSourceParentId(getOid(parent));
        }


        TemplateEmailNotification notification = new TemplateEmailNotification(recipList);
        notification.setSubjectResource( "wt.workflow.engine.engineResource" );
        notification.setSubjectMessageKey("19");
        notification.setSubjectInserts(
                new Object[] { cul.getName() });
        notification.setTemplateProcessor(templateProcessor);
        notification.setTemplate(TemplateName.getWindchill("workflow/PastDeadlineNotification"));
        notification.setSender(NOTIFICATION_SENDER);
        NotificationHelper.manager.send( notification );
        if( logger.isTraceEnabled() ) {
            logger.trace( "   sendPastDeadlineMessage - OUT" );
        }
    }

    private void sendAbortMessage(WfExecutionObject cul, Timestamp eventTime, WfState oldState)
          throws WTException
    {
        if( !isPboActive( cul ) ) return;

        Enumeration e = WfEngineHelper.service.getResponsibleParticipants( cul );
        WTPrincipal currentParticipant = null;
        WTDistributionList recipList = new WTDistributionList();
        while( e.hasMoreElements() ) {
            currentParticipant = ( ( WTPrincipalReference ) e.nextElement() ).getPrincipal();
            recipList.addPrincipal( currentParticipant );
            if( logger.isTraceEnabled() ) {
                logger.trace( "=> Engine.sendAbortMessage: object = " + cul.getName()+ ", to: " + currentParticipant.getName() + ", event time = " + eventTime + ", old state = " + oldState );
            }
        }


        WfNotificationTemplateProcessor templateProcessor = new WfNotificationTemplateProcessor();
        HashMap map = new HashMap();

        // Abort notices also pass the state the object left, under PreviousState.
        map.put("EventSourceId", getOid( cul ) );
        WfProcess parent = getParent(cul);
        if (parent != null) {

            map.put("EventSourceParentId", getOid(parent) );
        }
        map.put("PreviousState", oldState);
        map.put("EventTime", eventTime);
        map.put("TitleKey", "33");
        map.put("ProjectLinkStyle", Boolean.valueOf(isProjectLink(cul)));
        templateProcessor.setContextObj(map);


        TemplateEmailNotification notification = new TemplateEmailNotification(recipList);
        notification.setSubjectResource( "wt.workflow.engine.engineResource" );
        notification.setSubjectMessageKey("15");
        notification.setSubjectInserts(
                new Object[] { cul.getName() });
        notification.setTemplateProcessor(templateProcessor);
        notification.setTemplate(TemplateName.getWindchill("workflow/AbortNotification"));
        notification.setSender(NOTIFICATION_SENDER);
        NotificationHelper.manager.send( notification );

        if( logger.isTraceEnabled() ) {
            logger.trace( "   sendAbortMessage - OUT" );
        }
    }


    private void sendExceptionMessage(WfExecutionObject cul,
                                      Exception ex,
                                      Timestamp eventTime)
            throws WTException {
        if (!isPboActive(cul)) return;

        Enumeration e = WfEngineHelper.service.getResponsibleParticipants( cul );
        WTPrincipal currentParticipant = null;
        WTDistributionList recipList = new WTDistributionList();
        // Administrator status is checked against the parent of the object's container, not the
        // container itself.
        WTContainerRef contRef = cul.getContainerReference().getParentRef();
        WfNotificationTemplateProcessor templateProcessor = new WfNotificationTemplateProcessor();

        HashMap map = new HashMap();
        while( e.hasMoreElements() ) {
            currentParticipant = ( ( WTPrincipalReference ) e.nextElement() ).getPrincipal();
            // OrgAdminFlag is a single map entry rewritten for each participant, so the template
            // sees the value for the last principal enumerated.
            map.put("OrgAdminFlag", WTContainerHelper.service.isAdministrator(contRef, currentParticipant));
            recipList.addPrincipal( currentParticipant );
            if( logger.isTraceEnabled() ) {
                logger.trace( "=> Engine.sendExceptionMessage: object = " + cul.getName()+ ", to: " + currentParticipant.getName() + ", event time = " + eventTime);
            }
        }



        map.put("EventSourceId", getOid( cul ) );
        map.put("TitleKey", "36");

        map.put("ProjectLinkStyle", Boolean.valueOf(isProjectLink(cul)));

        WfProcess parentProcess = getParent(cul);
        if (parentProcess != null) {
            map.put("EventSourceParentId", getOid(parentProcess) );
        }
        // WTException messages are taken with getLocalizedMessage(false), and other exceptions use
        // the standard localized message.
        if(ex instanceof WTException){
            WTException wte = (WTException)ex;
            map.put("EventMessage", wte.getLocalizedMessage(false) );

        }
        else{

            map.put("EventMessage", ex.getLocalizedMessage() );

        }
        map.put("EventTime", eventTime);

        templateProcessor.setContextObj(map);

        TemplateEmailNotification notification = new TemplateEmailNotification(recipList);
        notification.setSubjectResource( "wt.workflow.engine.engineResource" );
        notification.setSubjectMessageKey("12");

        // Message key "12" is given three inserts in this order: identity, name, description.
        Object inserts[] = new Object[3];
        inserts[0] = cul.getIdentity();
        inserts[1] = cul.getName();
        inserts[2] = cul.getDescription();

        notification.setSubjectInserts( inserts );
        notification.setTemplateProcessor(templateProcessor);
        notification.setTemplate(TemplateName.getWindchill("workflow/ExceptionNotification"));
        notification.setSender(NOTIFICATION_SENDER);
        NotificationHelper.manager.send(notification);

        if (logger.isTraceEnabled()) {
            logger.trace("   sendExceptionMessage - OUT");
        }
    }

    /**
     * Builds an HTML fragment with the localized message, then the stack trace inside a pre block.
     * A null message appears as the text "null". The 200-byte buffer is only a starting size and
     * grows as needed.
     */
    private String getHTMLErrorMessage(Exception ex)
    {
        StringBuffer sb = new StringBuffer( ex.getLocalizedMessage() +
                                            "<p><pre>" );

        ByteArrayOutputStream baos = new ByteArrayOutputStream( 200 );
        PrintWriter wr = new PrintWriter( baos );

        // The writer must be flushed before the buffer is read, or the end of the trace can be
        // missing.
        ex.printStackTrace( wr );
        wr.flush();

        sb.append( baos.toString() + "</pre>" );

        return sb.toString();
    }


    /**
     * Maps a workflow node to the execution object a notice is about. An execution object is its
     * own culprit, and any other node resolves to its parent process.
     */
    private static WfExecutionObject getCulprit(WfNode node)
        throws WTException {
        WfExecutionObject culprit = null;

        // If the node is itself an execution object, it is the culprit.
        if (node instanceof WfExecutionObject) {
            culprit = (WfExecutionObject)node;
        }
        // Otherwise, we need to find the corresponding parent process.
        else {
            culprit = (WfExecutionObject)
                node.getParentProcessRef().getObject();
            // A node inside a block resolves to the block's own parent process, so a block is
            // never reported as the culprit. Only one level of block is climbed.
            if (culprit instanceof WfBlock)
                culprit = ((WfBlock)culprit).getParentProcess();
        }

        return culprit;
    }



    /**
     * Refresh an object, given its object identifier, retrying in case of
     * concurrent updates.  If the object represented by the id no longer
     * exists, an ObjectNoLongerExistsException will be thrown.
     **/
    private static Persistable refreshObject(ObjectIdentifier id)
        throws WTException
    {
        if( logger.isTraceEnabled() )
        {
            logger.trace( "=> Engine.refreshObject: " + id );
        }

        // Try to get the object, 10 times, refreshing each time, waiting
        // 1 second in between.

        int numAttempts = 0;
        int maxAttempts = 10;

        // Only ObjectNoLongerExistsException is retried, and any other exception propagates at
        // once. There are 10 attempts with a 1 second sleep after each of the first 9 failures, so
        // a missing object is reported after about 9 seconds.
        while (numAttempts < maxAttempts) {
            if( logger.isTraceEnabled() )
            {
                logger.trace( "   try = " + ( numAttempts + 1 ) );
            }
            try {
                return PersistenceHelper.manager.refresh(id);
            }
            catch (ObjectNoLongerExistsException ex) {
                if( logger.isDebugEnabled() ) {
                    logger.debug( ex.getLocalizedMessage(), ex );
                }
                // On the last attempt the original exception is rethrown rather than wrapped.
                if (numAttempts == (maxAttempts - 1))
                    throw ex;

                numAttempts++;

                try {
                    Thread.sleep(1000);
                }
                catch (InterruptedException intEx) {
                    // An interrupt during the wait ends the retries and is wrapped in a
                    // WTException.
                    throw( new WTException( ( Exception )intEx ) );
                }
                // and try again...
            }
        }

        // We should never get here.
        throw new WTRuntimeException("shouldn't ever get here");
    }

    /**
     * Persists a new process with administrator rights, then requires the caller to hold CREATE on
     * the result.
     */
    private WfContainer saveProcess(WfContainer process)
    throws WTException
    {
        WfContainer process2 = process;
        Persistable persistable2= null;
        // The save runs in a fresh session context as administrator. The finally block puts the
        // caller's context back even when the save throws.
        SessionContext oldctx1 = SessionContext.newContext();
        try{
            SessionHelper.manager.setAdministrator();
            persistable2 = PersistenceHelper.manager.save((Persistable)process2);
        }
        finally{
            SessionContext.setContext(oldctx1);

        }

        // This CREATE check runs after the context is restored, so it is evaluated for the caller,
        // and it runs only after the save has returned.
        AccessControlHelper.manager.checkAccess((wt.fc.Persistable)persistable2, AccessPermission.CREATE );
        return (WfContainer)persistable2;
    }

    /**
     * Same as saveProcess, for a collection of processes saved in one call.
     */
    private WTCollection saveProcesses(WTCollection collection)
            throws WTException {
        WTCollection collection2 = collection;
        SessionContext oldctx1 = SessionContext.newContext();
        try {
            SessionHelper.manager.setAdministrator();
            // A null or empty collection is not saved, but it still reaches the CREATE check below
            // and is returned as given.
            if (collection2 != null && !collection2.isEmpty()) {
                collection2 = PersistenceHelper.manager.save(collection2);
            }
        }
        finally {
            SessionContext.setContext(oldctx1);
        }
        AccessControlHelper.manager.checkAccess(collection2, AccessPermission.CREATE);
        return collection2;
    }



    /**
     * Sends overdue notices for a process or an assigned activity. Recipients come from the
     * template's owner assignment, and for activities also from the owners of incomplete work
     * items.
     */
    private static void sendOverdueMessage(WfExecutionObject exeObj)
          throws WTException
    {

       if( logger.isTraceEnabled() )
       {
           logger.trace( "=> Engine.sendOverdueMessage: exec obj = " + exeObj.getName() );
       }

        if( !isPboActive( exeObj ) ) return;

       // The template reference must resolve to a WfTemplateObject, or the cast throws before
       // anything is sent.
       WfTemplateObject templateObj = ( WfTemplateObject )exeObj.getTemplate().getObject();

       WTDistributionList recipList = null;

       // Split recipient list
       WTDistributionList assistedSet = null;
       WTDistributionList nonAssignedSet = null;

       // Only processes and assigned activities are handled. Any other execution object type sends
       // nothing and only logs.
       if ( WfProcess.class.isAssignableFrom(exeObj.getClass())) {
           WfProcess parentProcess = (WfProcess)exeObj;

           recipList = new WTDistributionList();

           Enumeration ownerParticipants =
           resolveAssignment( parentProcess, templateObj);

           // Fall back to the responsible participants if no owner can be resolved
           if ( !ownerParticipants.hasMoreElements() ) {
               Enumeration e = WfEngineHelper.service.getResponsibleParticipants( exeObj );
               while( e.hasMoreElements() ) {
                   recipList.addPrincipal( ( ( WTPrincipalReference ) e.nextElement() ).getPrincipal() );
               }
           }
           // Otherwise notify the resolved owners
           else {
               while( ownerParticipants.hasMoreElements() ) {
                   WTPrincipal ownerParticipant = ( ( WTPrincipalReference ) ownerParticipants.nextElement() ).getPrincipal();
                   recipList.addPrincipal( ownerParticipant );
               }
           }

           WfNotificationTemplateProcessor templateProcessor = new WfNotificationTemplateProcessor();
           HashMap contextObj = new HashMap();
           templateProcessor.setContextObj(contextObj);
           sendOverdueNotification( exeObj ,  recipList , templateProcessor);


       }
       else if ( WfAssignedActivity.class.isAssignableFrom(exeObj.getClass())) {
           WfAssignedActivity assignedActivity = (WfAssignedActivity)exeObj;
           WfProcess parentProcess = assignedActivity.getParentProcess();

           Enumeration assignments = assignedActivity.getAssignments();

           Enumeration work = null;
           WorkItem wi2 = null;

           // Access enforcement is turned off only long enough to read the primary business object
           // from the process context. The finally block restores the previous setting even if the
           // read throws, so the access checks below run under normal enforcement.
           boolean accessEnforced = SessionServerHelper.manager.setAccessEnforced( false );
           WTObject primaryBO = null;
           try {
               primaryBO = (WTObject)parentProcess.getContext().getValue("primaryBusinessObject");
           } finally {
               SessionServerHelper.manager.setAccessEnforced( accessEnforced );
           }

           Vector participants = new Vector();
           Enumeration ownerParticipants =
           resolveAssignment( parentProcess, templateObj);
           while( ownerParticipants.hasMoreElements() ) {

               WTPrincipal ownerParticipant = ( ( WTPrincipalReference ) ownerParticipants.nextElement() ).getPrincipal();
               participants.add(ownerParticipant);
           }


           while (assignments.hasMoreElements()) {

               WfAssignment assignment = (WfAssignment)assignments.nextElement();
               work = PersistenceHelper.manager.navigate( assignment, "workItem",
               WorkItemLink.class, true);
               while( work.hasMoreElements() ) {
                  wi2 = ( WorkItem )work.nextElement();
                  if(!wi2.isComplete()){
                      // Each incomplete work item's owner gets an individual notice that carries
                      // that work item's id. Vector.remove drops only the first equal entry from
                      // participants, so owners handled here are not notified again as role
                      // members below.
                      WTPrincipal ownerParticipant =(WTPrincipal)wi2.getOwnership().getOwner().getObject();
                      participants.remove(ownerParticipant);
                      recipList = new WTDistributionList();
                      recipList.addPrincipal(ownerParticipant);
                      WfNotificationTemplateProcessor templateProcessor = new WfNotificationTemplateProcessor();
                      HashMap contextObj = new HashMap();
                      contextObj.put("WorkItemId",PersistenceHelper.getObjectIdentifier(wi2));
                      templateProcessor.setContextObj(contextObj);
                      sendOverdueNotification( exeObj, recipList, templateProcessor );

                  }
               }


           }
           if(participants.size() > 0){
               assistedSet = new WTDistributionList();
               nonAssignedSet = new WTDistributionList();

               // Iterate over the attached participants and split overdued set
               for(int i=0; i<participants.size(); i++) {
                   if(
                   AccessControlHelper.manager.hasAccess(
                   (WTPrincipal) participants.get(i),
                   (Persistable)exeObj,
                   AccessPermission.READ )) {
                       if( primaryBO != null && AccessControlHelper.manager.hasAccess(
                       (WTPrincipal) participants.get(i),
                       (Persistable)primaryBO,
                       AccessPermission.READ )) {
                           assistedSet.addPrincipal((WTPrincipal) participants.get(i));
                       } else {
                           nonAssignedSet.addPrincipal((WTPrincipal) participants.get(i));
                       }
                   }
               }

               if (participants.size() > 0 ) {
                   // set the templates.
                   WfNotificationTemplateProcessor templateProcessorTo = new WfNotificationTemplateProcessor();
                   WfNotificationTemplateProcessor templateProcessorCC = new WfNotificationTemplateProcessor();
                   HashMap contextObj = new HashMap();
                   // wi2 is whatever work item the loop above visited last, so both role notices
                   // carry that one WorkItemId.
                   contextObj.put("WorkItemId",PersistenceHelper.getObjectIdentifier(wi2));
                   templateProcessorTo.setContextObj(contextObj);
                   templateProcessorCC.setContextObj(contextObj);


                   // The boolean becomes SecureAccess in the template context: true for the set
                   // that can read the primary business object, false for the other.
                   sendOverdueNotificationToRoles(exeObj, assistedSet, templateProcessorTo, true);
                   sendOverdueNotificationToRoles(exeObj, nonAssignedSet, templateProcessorCC, false);
               }
           }



       }
       if( logger.isTraceEnabled() )
       {
           logger.trace( "   sendOverdueMessage - OUT" );
       }

    }

    /**
     * Sends the plain overdue notice, subject key "16", to the given list, adding event keys to
     * the processor's context.
     */
    private static void sendOverdueNotification(WfExecutionObject exeObj, WTDistributionList recipList, WfNotificationTemplateProcessor templateProcessor)
          throws WTException
    {
        if( logger.isTraceEnabled() )
        {
            logger.trace( "=> Engine.sendOverdueNotification: exec obj = " + exeObj.getName() );
        }

        if( !isPboActive( exeObj ) ) return;


        TemplateEmailNotification notification = new TemplateEmailNotification(recipList);

        Object[] inserts = new Object[] { exeObj.getName() };
        notification.setSubjectResource( "wt.workflow.engine.engineResource" );
        notification.setSubjectMessageKey( "16" );
        notification.setSubjectInserts( inserts );

        // A context map already set by the caller is extended, not replaced, so keys such as
        // WorkItemId survive. A processor without a map gets a new one.
        HashMap contextObj = (HashMap)templateProcessor.getContextObj();
        if(contextObj == null)
          contextObj = new HashMap();
        contextObj.put("EventSourceId", getOid(exeObj) );
        contextObj.put("TitleKey", "32");
        contextObj.put("ProjectLinkStyle", Boolean.valueOf(isProjectLink(exeObj)));
        WfProcess parent = getParent(exeObj);
        if (parent != null) {
            // The parent id is set both on the processor and in the map, so the template can find
            // it either way.
            templateProcessor.setEventSourceParentId(getOid(parent));
            contextObj.put("EventSourceParentId", getOid(parent) );
        }
        templateProcessor.setContextObj(contextObj);

        notification.setTemplateProcessor(templateProcessor);
        notification.setTemplate(TemplateName.getWindchill("workflow/OverdueNotification" ));
        notification.setSender(NOTIFICATION_SENDER);

        NotificationHelper.manager.send( notification );

        if( logger.isTraceEnabled() )
		{
            logger.trace( "   sendOverdueNotification - OUT" );
		}
    }



    /**
     * Sends the role-based overdue notice. equalAccess decides which variant the template renders
     * through SecureAccess.
     */
    private static void sendOverdueNotificationToRoles(WfExecutionObject exeObj, WTDistributionList recipList, WfNotificationTemplateProcessor templateProcessor, boolean equalAccess)
          throws WTException
    {
        if( logger.isTraceEnabled() )
        {
            logger.trace( "=> Engine.sendOverdueNotificationToRoles: exec obj = " + exeObj.getName() );
        }

        if( !isPboActive( exeObj ) ) return;

        TemplateEmailNotification notification = new TemplateEmailNotification(recipList);

        Object[] inserts = new Object[] { exeObj.getName() };
        notification.setSubjectResource( "wt.workflow.engine.engineResource" );
        notification.setSubjectMessageKey( "16" );
        notification.setSubjectInserts( inserts );

        // Like sendOverdueNotification, this adds to the caller's map. SecureAccess and the event
        // keys are written on every call, so calls that share one map overwrite each other's
        // values.
        HashMap contextObj = (HashMap)templateProcessor.getContextObj();
        if(contextObj == null)
            contextObj = new HashMap();
        contextObj.put("SecureAccess", equalAccess);
        contextObj.put("EventSourceId", getOid(exeObj) );
        contextObj.put("TitleKey", "32");
        contextObj.put("ProjectLinkStyle", Boolean.valueOf(isProjectLink(exeObj)));
        WfProcess parent = getParent(exeObj);
        if (parent != null) {
            contextObj.put("EventSourceParentId", getOid(parent) );
        }
        templateProcessor.setContextObj(contextObj);

        notification.setTemplateProcessor(templateProcessor);
        notification.setTemplate(TemplateName.getWindchill("workflow/OverdueNotificationForRoles" ));
        notification.setSender(NOTIFICATION_SENDER);

        NotificationHelper.manager.send( notification );

        if( logger.isTraceEnabled() )
        {
            logger.trace( "   sendOverdueNotification - OUT" );
        }
    }

}
