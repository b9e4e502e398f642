/*
 * Records one change or deadline occurrence on a project execution object as a persistent event,
 * and reads its serialized forms back. createProjMgmtEvent picks the event subclass from the event
 * type. It fills the old value from the caller and the new value from the source's current state,
 * then sets the fields every event shares. initialize gives each event the system administrative
 * domain by default, and the factory replaces it with the project's domain when the source's plan
 * has a project. The readers restore the fields in one order: creator, time, type string, plan and
 * source.
 */
package wt.projmgmt.monitor;

import com.ptc.windchill.annotations.metadata.ForeignKeyRole;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedForeignKey;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.MyRole;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.sql.Timestamp;

import wt.admin.AdministrativeDomainHelper;
import wt.fc.EnumeratedTypeUtil;
import wt.fc.Item;
import wt.fc.ObjectReference;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.ownership.OwnershipHelper;
import wt.projmgmt.admin.Project2;
import wt.projmgmt.admin.ProjectState;
import wt.projmgmt.execution.ExecutionObject;
import wt.projmgmt.execution.Milestone;
import wt.projmgmt.execution.ProjectPlan;
import wt.projmgmt.execution.ProjectWorkItem;
import wt.projmgmt.resource.Deliverable;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.workflow.engine.WfExecutionObject;

/**
 * The generated properties hold the event's common data, and the foreign key ties each event to a
 * required ExecutionObject source in the event role.
 */
@GenAsPersistable(
    superClass=Item.class,
    versions = -899546366332391724L,
    properties={
	@GeneratedProperty(name="eventType", type = ProjectEventType.class, javaDoc="Type of the event.  Except for deadline, time to deadline and time past deadline that are in a single table, each type has it own table."), 
	@GeneratedProperty(name="eventTime", type = java.sql.Timestamp.class, javaDoc="Time of the occurrence of the event."),
	@GeneratedProperty(name="planRef", type = wt.fc.ObjectReference.class, javaDoc="Reference to the project plan to which the execution object belongs.  This is a kind of redundant attribute but it is handy for searchs."),
	@GeneratedProperty(name="creatorRef", type = wt.org.WTPrincipalReference.class, javaDoc="Reference to the user responsible for the action that created the event.")
    },
    foreignKeys = @GeneratedForeignKey(name = "ProjectHistoryLink", myRole = @MyRole(name="event"), myRoleIsRoleA=false, foreignKeyRole = @ForeignKeyRole(name="source", type=ExecutionObject.class, constraints = @PropertyConstraints(required=true)))
)


public abstract class ProjMgmtEvent extends _ProjMgmtEvent{

    static final long serialVersionUID = 1;
  
    /** 
     *  The versionUID of the original format of this class.
     **/
    protected static final long OLD_FORMAT_VERSION_UID = -3043124816395312897L;

    /**
     * The externalization version UID of the R60 format.
     */
    public static final long R60_EXTERNALIZATION_VERSION_UID = 543116665059016867L;
   

    /**
     * Reads old versions of this class.
     * @exception java.io.IOException
     * @exception java.lang.ClassNotFoundException
     */
    @Override
    boolean readOldVersion(ObjectInput in, long version, boolean superRead, boolean skipSuperRead)
	throws IOException, ClassNotFoundException {
	boolean result = true;
	// The R60 branch reads the superclass state first unless the caller already handles it, then
	// the same five fields as the current format.
	if(version == R60_EXTERNALIZATION_VERSION_UID) {
	    
	    if (!skipSuperRead) {
		super_readExternal_ProjMgmtEvent(in);
	    }
	    creatorRef = (WTPrincipalReference)in.readObject();
	    eventTime = (Timestamp)in.readObject();
		String etype = (String)in.readObject();
		// The event type is stored as a string: the generic enumerated-type lookup is tried first,
		// and ProjectEventType's own lookup is used when that one rejects the string with
		// WTInvalidParameterException.
		try {
		    eventType = (ProjectEventType)EnumeratedTypeUtil.toEnumeratedType(etype);
		} catch (WTInvalidParameterException e) {
			eventType = ProjectEventType.toProjectEventType(etype);
		}
	
	    planRef=(ObjectReference)in.readObject();
	    sourceReference=(ObjectReference)in.readObject();
		
	} else if(version == OLD_FORMAT_VERSION_UID) {

	    // The original format has no superclass section, so only this class's fields are read, in
	    // the same order.
	    creatorRef = (WTPrincipalReference)in.readObject();
	    eventTime = (Timestamp)in.readObject();
		String etype = (String)in.readObject();
		try {
	   	 	eventType = (ProjectEventType)EnumeratedTypeUtil.toEnumeratedType(etype);
		} catch (WTInvalidParameterException e) {
			eventType = ProjectEventType.toProjectEventType(etype);
		}
		planRef=(ObjectReference)in.readObject();
	    sourceReference=(ObjectReference)in.readObject();
	} else {
		// With an unrecognized version and the superclass read skipped, nothing can interpret the
		// stream, so it is rejected.
		if (skipSuperRead) {
		    throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="+version+" local class externalizationVersionUID="+R60_EXTERNALIZATION_VERSION_UID);
		} else {
			// Otherwise the version is handed to the superclass reader; if it succeeds and this is
			// not itself a superclass read, this class's own version long is read next and
			// dispatched through readVersion.
			result = super_readVersion_ProjMgmtEvent(this, in, version, false, skipSuperRead);
			if (result && !superRead) {
			    if(version != R60_EXTERNALIZATION_VERSION_UID)
				version = in.readLong();
			    readVersion(this, in, version, false, true);
			}
	 	}
	 } 
	return result;
    }

    // oldValue must match the event type: a ProjectState for STATE_CHANGE, a MonitorInfo for
    // status, percent and finish changes, a Timestamp for DEADLINE_CHANGE, and a
    // WTPrincipalReference, WTPrincipal or null for OWNER_CHANGE; any other type fails its cast.
    // Deletion and deadline events ignore it.
    public static ProjMgmtEvent createProjMgmtEvent(ProjectEventType eventType,
	    ExecutionObject source, Timestamp now, Object oldValue) throws WTException {
		
		try {
		    ProjMgmtEvent event = null;
		    
		    if (eventType.equals(ProjectEventType.STATE_CHANGE)) {
				event = StateChangeEvent.newStateChangeEvent();
				((StateChangeEvent)event).setOldState((ProjectState)oldValue);
				((StateChangeEvent)event).setNewState(source.getExecutionState());
		    } else if (eventType.equals(ProjectEventType.STATUS_CHANGE)
			|| eventType.equals(ProjectEventType.PERCENT_CHANGE)
			|| eventType.equals(ProjectEventType.FINISH_CHANGE)) {
				event = StatusChangeEvent.newStatusChangeEvent();
				((StatusChangeEvent)event).setOldInfo((MonitorInfo)oldValue);
				((StatusChangeEvent)event).setNewInfo(MonitorInfo.newMonitorInfo(source));
		    } else if (eventType.equals(ProjectEventType.DEADLINE_CHANGE)) {
				event = DeadlineChangeEvent.newDeadlineChangeEvent();
				((DeadlineChangeEvent)event).setOldDeadline((Timestamp)oldValue);					
				// The new deadline comes from the getter of the source's runtime class; other
				// source classes raise WTRuntimeException.
				if (source instanceof WfExecutionObject)
				    ((DeadlineChangeEvent)event).setNewDeadline(((WfExecutionObject)source).getDeadline());
				else if (source instanceof ProjectWorkItem)
				    ((DeadlineChangeEvent)event).setNewDeadline(((ProjectWorkItem)source).getDeadline());
				else if (source instanceof Deliverable)
				    ((DeadlineChangeEvent)event).setNewDeadline(((Deliverable)source).getDeadline());
				else
				    throw new WTRuntimeException("Class not handled: " + source.getClass());
		    } else if (eventType.equals(ProjectEventType.OBJECT_DELETION)) {
				event = ObjectDeletionEvent.newObjectDeletionEvent();
		    } else if (eventType.equals(ProjectEventType.DEADLINE)) {
				// DEADLINE, TIME_TO_DEADLINE and TIME_PAST_DEADLINE all build a DeadlineEvent, and
				// only the type set below tells them apart.
				event = DeadlineEvent.newDeadlineEvent();
		    } else if (eventType.equals(ProjectEventType.TIME_TO_DEADLINE)) {
				event = DeadlineEvent.newDeadlineEvent();
		    } else if (eventType.equals(ProjectEventType.TIME_PAST_DEADLINE)) {
				event = DeadlineEvent.newDeadlineEvent();
		    } else if (eventType.equals(ProjectEventType.OWNER_CHANGE)) {
				event = OwnerChangeEvent.newOwnerChangeEvent();
				// A null old owner leaves the old owner unset; a principal is wrapped in a new
				// reference.
				if (oldValue != null) {			
				    if (oldValue instanceof WTPrincipalReference)						
						((OwnerChangeEvent)event).setOldOwner((WTPrincipalReference)oldValue);
				    else { 
						WTPrincipal owner = (WTPrincipal) oldValue;
						((OwnerChangeEvent)event).setOldOwner(WTPrincipalReference.newWTPrincipalReference(owner));
				    }
				}		
		
				// The new owner is whoever owns the source at the time of the call.
				WTPrincipal owner = OwnershipHelper.getOwner(source);			
				((OwnerChangeEvent)event).setNewOwner(WTPrincipalReference.newWTPrincipalReference(owner));		
		    } else {
		    	throw new WTRuntimeException("Not implemented event type " + eventType);
		    }
		    // The type is set after the branch so that subclasses shared by several types, such as
		    // StatusChangeEvent and DeadlineEvent, keep the specific type.
		    event.setEventType(eventType);
		    event.setEventTime(now);
		    // planRef is set only for a Deliverable (its plan reference), a Milestone (its parent
		    // process) or a ProjectPlan (itself); other sources leave it unset.
		    if (source instanceof Deliverable)
			event.setPlanRef(((Deliverable)source).getPlanReference());
		    else if (source instanceof Milestone)
				event.setPlanRef(ObjectReference.newObjectReference(((Milestone)source).getParentProcess()));
		    else if (source instanceof ProjectPlan)
		    	event.setPlanRef(ObjectReference.newObjectReference(source));
		    
		    // The creator is the principal of the current session, not the owner of the source.
		    event.setCreatorRef(WTPrincipalReference.newWTPrincipalReference(
		    																	SessionHelper.manager.getPrincipal()));
		    event.setSource(source);
		    
		    // source.getPlan() must not be null here; when a project exists, its system domain
		    // replaces the default domain set by initialize.
		    Project2 project = source.getPlan().getProject();
		    if (project != null)
			event.setDomainRef(project.getSystemDomainReference());
		    return event;
		    
		} catch (WTPropertyVetoException e) {
		    // A veto raised by any setter above surfaces to callers as a WTException.
		    throw new WTException(e);
		}
	}
    
    // This reader handles the current version; when superRead is true the superclass part has
    // already been consumed, so only this class's fields are read.
    boolean readVersion_899546366332391724L(ObjectInput in, long readVersion, boolean superRead) throws IOException, ClassNotFoundException {
	if (!superRead) super_readExternal_ProjMgmtEvent(in);
	
	creatorRef = (WTPrincipalReference)in.readObject();
	eventTime = (Timestamp)in.readObject();
	String etype = (String)in.readObject();
	try {
	    eventType = (ProjectEventType)EnumeratedTypeUtil.toEnumeratedType(etype);
	} catch (WTInvalidParameterException e) {
		eventType = ProjectEventType.toProjectEventType(etype);
	}
	planRef=(ObjectReference)in.readObject();
	sourceReference=(ObjectReference)in.readObject();	

	return true;
    }
    
    @Override
    protected void initialize() throws WTException {
    	// The superclass is initialized first, then the domain defaults to the system
    	// administrative domain for events that no factory call moves elsewhere.
    	super.initialize();
		setDomainRef(AdministrativeDomainHelper.getAdminDomainRef(AdministrativeDomainHelper.SYSTEM_DOMAIN));
    }
    
}
