/*
 * Builds the audit records the workflow engine writes for state changes, process creation, votes,
 * exceptions, data changes and assignments. A create method stamps a time and an event type, and
 * calls setIdentificationAttributes to copy process, activity, template and session-user identity
 * onto the record. It then adds its own details. All but the WorkItem voting variant pass the
 * record to startEventAuditRecording, which saves it on a separate session thread as
 * administrator; that variant saves directly in the caller's thread. Names are shortened by
 * truncate and exception text by getErrorMessage, and the externalized form holds only a version
 * id.
 */
package wt.workflow.engine;

import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.PrintWriter;
import java.sql.Timestamp;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.fc.EvolvableHelper;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.introspection.WTIntrospector;
import wt.log4j.LogR;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.pds.PDSObjectInput;
import wt.project.Role;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionThread;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.vc.VersionControlHelper;
import wt.workflow.definer.UserEventVector;
import wt.workflow.definer.WfProcessTemplate;
import wt.workflow.definer.WfTemplateObject;
import wt.workflow.work.WorkItem;

public class WfEventHelper implements Externalizable
{
    private static final String RESOURCE = "wt.workflow.engine.engineResource";
    private static final String CLASSNAME = WfEventHelper.class.getName();
    static final long serialVersionUID = 1;
    /**
     * writeExternal writes this id as the whole externalized form. readVersion accepts this id or
     * OLD_FORMAT_VERSION_UID and rejects any other.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;
    protected static final long OLD_FORMAT_VERSION_UID = 5500186733470306351L;

    private static final Logger logger = LogR.getLogger(CLASSNAME);
    /**
     * Length limit truncate applies to names; it is also the starting buffer size for stack-trace
     * text.
     */
    private static final int MAX_LENGTH = 200;
    private static final boolean VERBOSE;

    /**
     * Upper storage limit of WfExceptionEventAudit's message property, read at class load so that
     * getErrorMessage fits the stored column.
     */
    private static final int MAX_ERROR_MESSAGE;
    /**
     * Any failure here, such as a missing property descriptor or limit value, is logged and
     * rethrown as ExceptionInInitializerError, which leaves the class unusable. When verbose is
     * on, the logger is forced to DEBUG so the debug traces in this class appear.
     */
    static
    {
        try
        {
            VERBOSE = WTProperties.getLocalProperties().getProperty("wt.workflow.engine.verbose", false);
            MAX_ERROR_MESSAGE = ((Integer) WTIntrospector.getClassInfo( WfExceptionEventAudit.class ).getReadPropertyDescriptor( "message").getValue( "UpperLimit" )).intValue(  );
            if ( VERBOSE && logger.isDebugEnabled() == false )
            {
                logger.setLevel(Level.DEBUG);
            }
        }
        catch ( Throwable ex )
        {
        	logger.error("Error initializing " + CLASSNAME, ex );
	        throw new ExceptionInInitializerError (ex );
        }
    }

    /**
     * The current id needs no further reading, since nothing follows it. An old id goes to
     * readOldVersion. When that accepts it and the stream is a PDSObjectInput, a rewrite of the
     * stored blob in the current format is requested.
     */
    protected boolean readVersion(WfEventHelper parent, ObjectInput input, long readVersion, boolean superAlreadyRead, boolean useReadObject) throws IOException, ClassNotFoundException
    {
	if (readVersion == EXTERNALIZATION_VERSION_UID)
        {
            return readVersion957977401221134810L(input, readVersion, useReadObject);
        }
        else
        {
            boolean parentCanRead = readOldVersion(input, readVersion, superAlreadyRead, useReadObject);
            if (input instanceof PDSObjectInput)
            {
                EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            }
            return parentCanRead;
        }
    }

    /**
     * Only OLD_FORMAT_VERSION_UID is accepted. Neither layout carries fields, so accepting it
     * reads nothing more.
     */
    private boolean readOldVersion( ObjectInput input, long readVersion, boolean superAlreadyRead, boolean useReadObject ) throws IOException, ClassNotFoundException
    {

            if ( readVersion == OLD_FORMAT_VERSION_UID )
            {
                // leave it as previous version
            }
            else
            {
              throw new InvalidClassException( CLASSNAME,
                                         "Local class not compatible: stream classdesc externalizationVersionUID=" +
                                         readVersion + " local class externalizationVersionUID=" +
                                         EXTERNALIZATION_VERSION_UID);
            }
            return true;
   }

    /**
     * The timestamp is the object's recorded change-state time, not the current time, so the
     * record lines up with the transition itself. oldState comes from the caller and the new state
     * is read from obj, so this belongs after the state has changed.
     */
    public static void createStateEvent( WfEventAuditType eventType,
                                         WfExecutionObject obj,
                                         WfState oldState,
                                         Vector eventList )
        throws WTException
    {
        Timestamp now = new Timestamp( obj.getChangeStateTime( ) );
        WfStateEventAudit event = WfStateEventAudit.newWfStateEventAudit( obj.getContainerReference() );
        event.setTimestamp( now );
        event.setEventType( eventType );
        setIdentificationAttributes( event, obj );
        event.setOldState( oldState );
        event.setNewState( obj.getState( ) );
        event.setUserEventList( new UserEventVector( eventList ) );
        startEventAuditRecording( event );
    }

    /**
     * Records process creation and its requester. When the requester is a requester activity or an
     * ad hoc activity, the record stores that activity's key, its parent process key and the new
     * process's template name and version, with no application id. Any other requester is cast to
     * WfProcessRequester to get its application id. With no requester, none of these are set.
     */
    public static void createProcessEvent( WfEventAuditType eventType,
                                           WfProcess process )
        throws WTException
    {
        Timestamp now = new Timestamp( System.currentTimeMillis( ) );
        WfCreateProcessEventAudit event = WfCreateProcessEventAudit.newWfCreateProcessEventAudit( process.getContainerReference() );
        event.setTimestamp( now );
        event.setEventType( eventType );
        setIdentificationAttributes( event, process );
        WfRequester r = process.getRequester( );
        if ( r != null )
        {
            if ( r instanceof WfRequesterActivity || r instanceof WfAdHocActivity )
            {
                WfActivity activity = (WfActivity) r;
                event.setApplicationId( null );
                event.setPActivityKey( activity.getKey( ) );
                event.setPProcessKey( activity.getParentProcess( ).getKey( ) );
                WfProcessTemplate template = (WfProcessTemplate) process.getTemplate().getObject();
                event.setPProcessTemplateName( template.getName( ) );
                event.setPProcessTemplateVersion( VersionControlHelper.getIterationIdentifier(template).getValue(  ) );
            }
            else
            {
                event.setApplicationId( ( (WfProcessRequester) r ).getApplicationId() );
            }
        }
        startEventAuditRecording( event );
    }

    /**
     * Records a vote: user is stored as the assignee, while userRef keeps the session principal
     * set by setIdentificationAttributes. A null eventList is stored as an empty UserEventVector,
     * so the property is never null.
     */
    public static void createVotingEvent( WfEventAuditType eventType,
                                          WfExecutionObject obj,
                                          Role role,
                                          WTPrincipalReference user,
                                          String comment,
                                          Vector eventList,
                                          boolean signed,
                                          boolean required )
        throws WTException
    {

        if ( logger.isDebugEnabled() )
	    {
	        logger.debug( "=> createVotingEvent: " + eventType +
						  ", obj = "  + obj.getName( ) +
						  ", role = " + role +
						  ", user = " + user.getName( ) +
						  ", comment = " +
						  ", event list = " + eventList );
	    }
	    Timestamp now = new Timestamp(System.currentTimeMillis());
        WfVotingEventAudit event = WfVotingEventAudit.newWfVotingEventAudit( obj.getContainerReference() );
        event.setTimestamp( now );
        event.setEventType( eventType );
        setIdentificationAttributes( event, obj );
	    event.setAssigneeRef( user );
        event.setRole( role );
	    // Property veto exceptions from the comment and event-list setters are wrapped in
	    // WTException, so callers deal with one checked type.
	    try
	    {
	        event.setUserComment( comment );
            if ( eventList != null )
            {
                event.setEventList( new UserEventVector( eventList ) );
            }
            else
            {
                event.setEventList( new UserEventVector( new Vector( ) ) );
            }
	    }
	    catch (WTPropertyVetoException e1)
	    {
	        throw new WTException( e1 );
	    }
	    event.setSigned( signed );
        event.setRequired( required );
	    startEventAuditRecording( event );

        logger.debug("   createVotingEvent - OUT");
    }

    /**
     * The stored message is the exception's localized message followed by its full stack trace,
     * cut to the column limit by getErrorMessage.
     */
    public static void createExceptionEvent( WfEventAuditType eventType,
                                             WfExecutionObject obj,
                                             Exception exception )
        throws WTException
    {
        Timestamp now = new Timestamp( System.currentTimeMillis( ) );
        WfExceptionEventAudit event = WfExceptionEventAudit.newWfExceptionEventAudit( obj.getContainerReference() );
        event.setTimestamp( now );
        event.setEventType( eventType );
        setIdentificationAttributes( event, obj );
        event.setMessage( getErrorMessage( exception ) );
        startEventAuditRecording( event );
    }

    /**
     * The old data comes from the caller and the new data from obj.getContext(), so this belongs
     * after the data has changed.
     */
    public static void createDataEvent( WfEventAuditType eventType,
                                        WfExecutionObject obj,
                                        ProcessData oldData,
                                        Role role,
                                        String instructions )
        throws WTException
    {
        if ( logger.isDebugEnabled() )
	    {
	        logger.debug( "=> createDataEvent: " + eventType + ", obj = "  + obj.getName( ) );
	    }

	    Timestamp now = new Timestamp( System.currentTimeMillis() );
        WfDataEventAudit event = WfDataEventAudit.newWfDataEventAudit( obj.getContainerReference() );
        event.setTimestamp( now );
        event.setEventType( eventType );
        setIdentificationAttributes( event, obj );
        event.setOldData( oldData );
        event.setNewData( obj.getContext( ) );
        event.setRole( role );
        try
	    {
	        event.setInstructions( instructions );
	    }
	    catch (WTPropertyVetoException e)
	    {
	        throw new WTException( e );
	    }
	    startEventAuditRecording( event );

        logger.debug("   createDataEvent - OUT");
    }

    /**
     * Shorthand with no reassign comment and no action performed.
     */
    public static void createAssignmentEvent( WfEventAuditType eventType,
                                              WfExecutionObject obj,
                                              WTPrincipal newAssignee,
                                              WTPrincipal oldAssignee,
                                              Role role )
    throws WTException
    {
         createAssignmentEvent(eventType, obj, newAssignee, oldAssignee, role, null);

    }

    /**
     * Adds a reassign comment; the action performed stays null.
     */
    public static void createAssignmentEvent( WfEventAuditType eventType,
                                              WfExecutionObject obj,
                                              WTPrincipal newAssignee,
                                              WTPrincipal oldAssignee,
                                              Role role,
                                              String reassignComment )
    throws WTException
    {
         createAssignmentEvent(eventType, obj, newAssignee, oldAssignee, role, reassignComment, null);

    }

    /**
     * The record's own fields are set inside one try so that any property veto becomes a
     * WTException. A null new or old assignee leaves that reference unset instead of storing a
     * reference.
     */
    public static void createAssignmentEvent( WfEventAuditType eventType,
                                              WfExecutionObject obj,
                                              WTPrincipal newAssignee,
                                              WTPrincipal oldAssignee,
                                              Role role,
                                              String reassignComment,
                                              String actionPerformed)
        throws WTException
    {
        if ( logger.isDebugEnabled() )
	    {
	        logger.debug("=> createAssignmentEvent: " +  obj.getName( ) +
						 ", role = "  + role +
						 ", new = " + ((newAssignee == null) ? "null" : newAssignee.getName()) +
						 ", old = " + ((oldAssignee == null) ? "null" : oldAssignee.getName()) +
						 ", comment = " + reassignComment );
	    }

	    Timestamp now = new Timestamp(System.currentTimeMillis());
        WfAssignmentEventAudit event = WfAssignmentEventAudit.newWfAssignmentEventAudit( obj.getContainerReference());
	    try
	    {
	        event.setTimestamp( now );
	        event.setEventType( eventType );
	        event.setRole( role );
            event.setReassignComment( reassignComment );
            event.setActionPerformed(actionPerformed);
	    }
	    catch (WTPropertyVetoException e)
	    {
	        throw new WTException( e );
	    }

	    setIdentificationAttributes( event, obj );
        if ( newAssignee != null )
            event.setNewAssigneeRef( WTPrincipalReference.newWTPrincipalReference( newAssignee ) );
        if ( oldAssignee != null )
            event.setOldAssigneeRef( WTPrincipalReference.newWTPrincipalReference( oldAssignee ) );
	    startEventAuditRecording( event );

        logger.debug("   createAssignmentEvent - OUT");
    }



    /**
	 * Externalized (internal) instances of <code>WfEventHelper</code> are constructed by reading from disk.
	 *
	 * @param  input the input stream
	 * @exception java.io.IOException I/O exception
	 * @exception java.lang.ClassNotFoundException Class not found exception
	 *
	 **/
	@Override
	public void readExternal(ObjectInput input)
	throws IOException, ClassNotFoundException {

		// The leading long selects the layout. readVersion either accepts it with nothing more to
		// read or throws InvalidClassException.
		long readVersion = input.readLong();
        readVersion(this, input, readVersion, false, false);
    }


	/**
	 * Writes the externalization version of <code>WfEventHelper</code>.
	 *
	 * @param  output the output stream
	 * @exception java.io.IOException Any I/O exception
	 *
	 **/
	@Override
	public void writeExternal(ObjectOutput output)
	throws IOException {
	    // Only the version id is written, since the helper has no instance fields.
	    output.writeLong(EXTERNALIZATION_VERSION_UID);
    }



	/**
	 * The current layout has nothing after the version id, so there is nothing to read.
	 */
	private boolean readVersion957977401221134810L(ObjectInput input, long readVersion, boolean superAlreadyRead)
    throws IOException, ClassNotFoundException {

    	return true;
    }



	/**
	 * Copies identity onto event from a process, an activity or a block and its parent process;
	 * any other type raises WTRuntimeException. For a process, activityName stays null, which is
	 * how WfEventAudit.getSource tells process events apart. The user is the session principal, so
	 * callers wanting another user must set it afterwards, as the WorkItem voting variant does.
	 * The domain is the process container's system domain, and the template version is filled only
	 * for a WfProcessTemplate.
	 */
	private static void setIdentificationAttributes( WfEventAudit event, WfExecutionObject object )
        throws WTException
    {
        if ( logger.isDebugEnabled() )
	    {
	        logger.debug( "=> setIdentificationAttributes" );
	    }

        WfProcess process = null;
        if ( object instanceof WfProcess  )
        {
            event.setActivityName( null );
            process = (WfProcess) object;
        }
        else if ( object instanceof WfActivity  )
        {
            WfActivity activity = (WfActivity) object;
            // An activity whose key is 0 is refreshed from the database to pick up its stored
            // values. If it no longer exists, the unrefreshed object is kept and its key of 0 is
            // recorded.
            if(activity.getKey()==0L){
            	try{
            		activity = (WfActivity)PersistenceHelper.manager.refresh(activity);
            	} catch (ObjectNoLongerExistsException onlee){
                	// the activity was removed without ever being instantiated
            		logger.debug( "   setIdentificationAttributes - OUT: never instantiated");
                }
                
            }

            event.setActivityKey( activity.getKey( ) );
            event.setTripCount(activity.getTripCount());
            event.setActivityName( truncate( activity.getName( ) ) );
            process = activity.getParentProcess( );
         }
        else if ( object instanceof WfBlock  )
        {
            WfBlock block = (WfBlock) object;
            event.setActivityKey( block.getKey( ) );
            event.setActivityName( truncate( block.getName( ) ) );
            process = block.getParentProcess( );
        }
        else
        {
            throw new WTRuntimeException( "Class not handled: " +
                                          object.getClass( ).getName( ) );

        }

        WTPrincipalReference userRef = SessionHelper.manager.getPrincipalReference( );
        event.setUserRef( userRef );
        event.setProcessKey( process.getKey( ) );
        event.setProcessName( truncate( process.getName( ) ) );
        event.setDomainRef( process.getContainer().getSystemDomainReference() );
        WfTemplateObject template = (WfTemplateObject) process.getTemplate().getObject();
        event.setProcessTemplateName( truncate( template.getName( ) ) );

        if (template instanceof WfProcessTemplate)
        {
            event.setProcessTemplateVersion( VersionControlHelper.getIterationIdentifier( (WfProcessTemplate) template).getValue(  ) );
        }

        if ( logger.isDebugEnabled() )
	    {
	        logger.debug( "   setIdentificationAttributes - OUT: user = " + userRef.getName( ) );
	    }
    }

    /**
     * The save runs on a new SessionThread with a fresh SessionContext, so the caller does not
     * wait for it. An exception from the save is thrown on that thread, not to the caller.
     */
    private static void startEventAuditRecording( final WfEventAudit audit )
        throws WTException
    {
        new SessionThread(new SaveEventAudit(audit), new SessionContext()).start();
    }

    /**
     * Runnable that switches its session to administrator and saves the record. A WTException from
     * either step is rethrown unchecked, ending that thread.
     */
    static class SaveEventAudit
        implements Runnable
    {
        private WfEventAudit eventAudit;

        public SaveEventAudit( WfEventAudit toSave )
        {
            eventAudit = toSave;
        }

        @Override
        public void run( )
        {
            try
            {
                 if ( logger.isDebugEnabled() )
	            {
	                logger.debug( "=> Engine.SaveEventAudit.run: " + eventAudit.getEventType( ) );
	            }
                SessionHelper.manager.setAdministrator( );
                PersistenceHelper.manager.save( eventAudit );
            }
            catch (WTException e)
            {
                throw new WTRuntimeException( e );
            }
        }
    }

    /**
     * A string shorter than MAX_LENGTH is returned unchanged, so a 50-character name is stored as
     * it is; a longer one is cut to a prefix.
     */
    private static String truncate( String string )
    {
        return ( string.length( ) < MAX_LENGTH) ? string : string.substring( 0, MAX_LENGTH - 1 );
    }

    /**
     * Joins the localized message, a newline and the printed stack trace, then caps the total with
     * PersistenceHelper.truncateStoredLength at the limit read at class load. The flush moves the
     * PrintWriter's buffered text into the byte buffer before it is read.
     */
    private static String getErrorMessage( Exception ex )
    {
        StringBuffer messageBuf = new StringBuffer( ex.getLocalizedMessage( ) + "\n" );
        ByteArrayOutputStream buf = new ByteArrayOutputStream( MAX_LENGTH );
        PrintWriter writer = new PrintWriter( buf );
        ex.printStackTrace( writer );
        writer.flush( );
        messageBuf.append( buf.toString( ) );
        return PersistenceHelper.truncateStoredLength( messageBuf.toString( ), MAX_ERROR_MESSAGE );
    }

    /**
     * Work-item variant: the role comes from the item and the assignee from the item's owner, and
     * the item is linked both by reference and directly. Unlike the other create methods, it saves
     * synchronously in the caller's thread and session, so save failures reach the caller. When
     * verbose is set, tracing goes to standard output rather than through the logger.
     */
    public static void createVotingEvent( WfEventAuditType eventType,
                                          WfExecutionObject obj,
                                          WorkItem item,
                                          WTPrincipalReference user,
                                          String comment,
                                          Vector eventList,
                                          boolean signed,
                                          boolean required )
        throws WTException
    {
        if ( VERBOSE )
	    {
	        System.out.println( "=> createVotingEvent: " + eventType +
						  ", obj = "  + obj.getName( ) +
						  ", role = " + item.getRole( ) +
						  ", user = " + user.getName( ) +
						  ", comment = " +
						  ", event list = " + eventList );

	    }
	    Timestamp now = new Timestamp( System.currentTimeMillis( ) );
        WfVotingEventAudit event = WfVotingEventAudit.newWfVotingEventAudit( obj.getContainerReference() );
        event.setTimestamp( now );
        event.setEventType( eventType );
        setIdentificationAttributes( event, obj );
	    event.setAssigneeRef( item.getOwnership( ).getOwner( ) );
        // This must follow setIdentificationAttributes, which would otherwise leave the session
        // principal here instead of the given user.
        event.setUserRef( user );
        event.setRole( item.getRole( ) );
	    try
	    {
	        event.setUserComment( comment );
            if ( eventList != null )
            {
                event.setEventList( new UserEventVector( eventList ) );
            }
            else
            {
                event.setEventList( new UserEventVector( new Vector( ) ) );
            }
	    }
	    catch (WTPropertyVetoException e1)
	    {
	        throw new WTException( e1 );
	    }
	    event.setSigned( signed );
        event.setRequired( required );
        try
        {
            event.setWorkItemReference( ObjectReference.newObjectReference( item ) );
            event.setWorkItem(item);
        }
        catch (WTPropertyVetoException e1)
        {
            throw new WTException( e1 );
        }
	    PersistenceHelper.manager.save( event );

        if ( VERBOSE )
	    {
	        System.out.println( "   createVotingEvent - OUT" );
	    }
    }
}
