/*
 * Holds the persisted fields of a workflow event audit record and moves them through two paths.
 * One path uses Java object streams, through writeExternal and readExternal on ObjectOutput and
 * ObjectInput. The other uses named columns, through the PersistentStoreIfc and
 * PersistentRetrieveIfc overloads. Each path first delegates to Item for inherited state and then
 * handles this class's fields. The stream form is prefixed with EXTERNALIZATION_VERSION_UID, and
 * readVersion dispatches on that prefix, so the field order in writeExternal and in
 * readVersion_3781003378191734364L must stay identical. Event types are stored as strings and
 * turned back into WfEventAuditType values on read.
 */
package wt.workflow.engine;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.sql.Timestamp;

import wt.fc.EnumeratedTypeUtil;
import wt.fc.EvolvableHelper;
import wt.fc.Item;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.org.WTPrincipalReference;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTInvalidParameterException;
import wt.util.WTStringUtilities;

public abstract class _WfEventAudit extends Item implements Externalizable {
   static final long serialVersionUID = 1;

   static final String RESOURCE = "wt.workflow.engine.engineResource";
   /**
    * This names the concrete WfEventAudit class, not this abstract one. getConceptualClassname and
    * the introspection lookup use it.
    */
   static final String CLASSNAME = WfEventAudit.class.getName();

   /**
    ** timestamp
    **/
   public static final String TIMESTAMP = "timestamp";
	Timestamp timestamp;
	public Timestamp getTimestamp() {
		return this.timestamp;
	}
	public void setTimestamp(Timestamp _timestamp) {
		timestamp = _timestamp;
	}

   /**
    ** eventType
    **/
   public static final String EVENT_TYPE = "eventType";
	WfEventAuditType eventType;
	public WfEventAuditType getEventType() {
		return this.eventType;
	}
	public void setEventType(WfEventAuditType _eventType) {
		eventType = _eventType;
	}

	
   /**
    ** activityKey
    **/
   public static final String ACTIVITY_KEY = "activityKey";
	long activityKey;
	public long getActivityKey() {
		return this.activityKey;
	}
	public void setActivityKey(long _activityKey) {
		activityKey = _activityKey;
	}
   /**
    ** activityName
    **/
   public static final String ACTIVITY_NAME = "activityName";
   static int ACTIVITY_NAME_UPPER_LIMIT = -1;
	String activityName;
	public String getActivityName() {
		return this.activityName;
	}
	public void setActivityName(String _activityName) {
		activityName = _activityName;
	}
   /**
    ** processKey
    **/
   public static final String PROCESS_KEY = "processKey";
	long processKey;
	public long getProcessKey() {
		return this.processKey;
	}
	public void setProcessKey(long _processKey) {
		processKey = _processKey;
	}
   /**
    ** processName
    **/
   public static final String PROCESS_NAME = "processName";
   static int PROCESS_NAME_UPPER_LIMIT = -1;
	String processName;
	public String getProcessName() {
		return this.processName;
	}
	public void setProcessName(String _processName) {
		processName = _processName;
	}
   /**
    ** processTemplateName
    **/
   public static final String PROCESS_TEMPLATE_NAME = "processTemplateName";
   static int PROCESS_TEMPLATE_NAME_UPPER_LIMIT = -1;
	String processTemplateName;
	public String getProcessTemplateName() {
		return this.processTemplateName;
	}
	public void setProcessTemplateName(String _processTemplateName) {
		processTemplateName = _processTemplateName;
	}
   /**
    ** processTemplateVersion
    **/
   public static final String PROCESS_TEMPLATE_VERSION = "processTemplateVersion";
   static int PROCESS_TEMPLATE_VERSION_UPPER_LIMIT = -1;
	String processTemplateVersion;
	public String getProcessTemplateVersion() {
		return this.processTemplateVersion;
	}
	public void setProcessTemplateVersion(String _processTemplateVersion) {
		processTemplateVersion = _processTemplateVersion;
	}
/**
    ** userRef
    **/
    public static final String USER_REF = "userRef";

    WTPrincipalReference userRef;
    public WTPrincipalReference getUserRef() {
        return this.userRef;
    }
    public void setUserRef(WTPrincipalReference _userRef) {
        this.userRef = _userRef;
    }

    /**
    ** trip count
    **/
    public static final String TRIP_COUNT = "tripCount";
    int tripCount;
    public int getTripCount() {
        return this.tripCount;
    }
    public void setTripCount(int _tripCount) {
        this.tripCount = _tripCount;
    }

    /**
     * Because this returns CLASSNAME, subclasses resolve to WfEventAudit's ClassInfo unless they
     * override this method.
     */
    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public ClassInfo getClassInfo() throws WTIntrospectionException {
	    return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    /**
     * When introspection fails, this falls back to WTStringUtilities.tail of the class name split
     * on '.', so getType never throws.
     */
    public String getType() {
        try {
            return getClassInfo().getDisplayName();
        } catch (WTIntrospectionException _wte) {
            return WTStringUtilities.tail(getConceptualClassname(), '.');
        }
    }

    /**
     * This value is written first on every stream write and is compared in readVersion. If the
     * field layout changes and this value does not, old streams will be read with the new layout.
     */
    public static final long EXTERNALIZATION_VERSION_UID = -3781003378191734364L;

    /**
     * The order here is the stream format: the version long, Item's state, then activityKey,
     * activityName, eventType, processKey, processName, processTemplateName,
     * processTemplateVersion, timestamp, tripCount and userRef. readVersion_3781003378191734364L
     * reads in exactly this order.
     */
    public void writeExternal(ObjectOutput output) throws IOException {
	output.writeLong( EXTERNALIZATION_VERSION_UID );
	super.writeExternal(output);
	output.writeLong( activityKey );
	output.writeObject( activityName );
	// The event type goes into the stream as its string value, and a null event type is written as
	// null.
	output.writeObject( (eventType == null) ? null : eventType.getStringValue() );
	output.writeLong( processKey );
	output.writeObject( processName );
	output.writeObject( processTemplateName );
	output.writeObject( processTemplateVersion );
	output.writeObject( timestamp );
	output.writeInt( tripCount );
	output.writeObject( userRef );
    }

    /**
     * Lets subclasses write only Item's state, skipping this class's fields.
     */
    protected void super_writeExternal_WfEventAudit(ObjectOutput output) throws IOException {
	super.writeExternal(output);
    }

    /**
     * Both pass-through flags are false here, so the reader for the current layout also reads
     * Item's state from the stream.
     */
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
	long version = input.readLong();
	this.readVersion( (WfEventAudit) this, input, version, false, false );
    }

    protected void super_readExternal_WfEventAudit(ObjectInput input) throws IOException, ClassNotFoundException {
	super.readExternal(input);
    }

    /**
     * Each column is keyed by a field-name constant, so renaming a constant changes the key its
     * value is stored under.
     */
    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
	output.setLong( ACTIVITY_KEY, this.activityKey );
	output.setString( ACTIVITY_NAME, this.activityName );
	// This path stores the event type through toString, while the stream path uses getStringValue.
	output.setString( EVENT_TYPE, (eventType==null)?null:eventType.toString() );
	output.setLong( PROCESS_KEY, this.processKey );
	output.setString( PROCESS_NAME, this.processName );
	output.setString( PROCESS_TEMPLATE_NAME, this.processTemplateName );
	output.setString( PROCESS_TEMPLATE_VERSION, this.processTemplateVersion );
	output.setTimestamp( TIMESTAMP, this.timestamp );
	output.setInt( TRIP_COUNT, this.tripCount );
       output.writeObject( USER_REF, this.userRef, WTPrincipalReference.class, false);
}

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
	this.activityKey = input.getLong( ACTIVITY_KEY );
	this.activityName = input.getString( ACTIVITY_NAME );
	// A null column leaves eventType unassigned, so it keeps its current value.
	String valueof_eventType = input.getString( EVENT_TYPE );
	if (valueof_eventType != null) {
		eventType = (WfEventAuditType) ClassInfo.getConstrainedEnum(this.getClass(), EVENT_TYPE, valueof_eventType);
		// When not found, the method above will return null. In that case, call toWfEventAuditType instead
	    if ( eventType == null ) {
	        eventType = WfEventAuditType.toWfEventAuditType(valueof_eventType);
	    }
	} 
	this.processKey = input.getLong( PROCESS_KEY );
	this.processName = input.getString( PROCESS_NAME );
	this.processTemplateName = input.getString( PROCESS_TEMPLATE_NAME );
	this.processTemplateVersion = input.getString( PROCESS_TEMPLATE_VERSION );
	this.timestamp = input.getTimestamp( TIMESTAMP );
	this.tripCount = input.getInt( TRIP_COUNT );
       this.userRef = (WTPrincipalReference) input.readObject(USER_REF, this.userRef, WTPrincipalReference.class, false);
}

    /**
     * Reads the current stream layout that follows the version long. With passThru true, Item's
     * state is not read, which suits callers that have already consumed it.
     */
    boolean readVersion_3781003378191734364L(ObjectInput input, long version, boolean passThru) throws IOException, ClassNotFoundException {
	if ( !passThru ) {
	    super.readExternal(input);
	}
	this.activityKey = input.readLong();
	this.activityName = (String) input.readObject();
	String valueof_eventType = (String) input.readObject();
	try {
		// If the generic lookup rejects the string with WTInvalidParameterException, the string is
		// resolved against WfEventAuditType's own value set instead.
		eventType = (WfEventAuditType) EnumeratedTypeUtil.toEnumeratedType(valueof_eventType);
	} catch ( WTInvalidParameterException wipe ) {
	    eventType = WfEventAuditType.toWfEventAuditType(valueof_eventType);
	}
	this.processKey = input.readLong();
	this.processName = (String) input.readObject();
	this.processTemplateName = (String) input.readObject();
	this.processTemplateVersion = (String) input.readObject();
	this.timestamp = (Timestamp) input.readObject();
	this.tripCount = input.readInt();
       this.userRef = (WTPrincipalReference) input.readObject();
       return true;
    }

    /**
     * Only the current UID is read directly, and every other version goes to readOldVersion.
     */
    protected boolean readVersion(WfEventAudit thisObject, ObjectInput input, long version, boolean passThru, boolean passThruSuper) throws IOException, ClassNotFoundException {
	if ( version == -3781003378191734364L ) {
			return readVersion_3781003378191734364L(input, version, passThruSuper);
	}
	if ( version == -3781003378191734364L ) {
			return ((WfEventAudit) this).readVersion_3781003378191734364L(input, version, passThruSuper);
	}
		boolean handled = false;
			handled = this.readOldVersion(input, version, passThru, passThruSuper);
	    // When readOldVersion returns and the source is a PDSObjectInput, EvolvableHelper is asked
	    // to rewrite the evolved blobbed object.
	    if ( input instanceof PDSObjectInput) EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
	    return handled;
    }

    /**
     * Exposes Item's readVersion so that subclasses can reach it past this class's override.
     */
    protected boolean super_readVersion_WfEventAudit(_WfEventAudit thisObject, ObjectInput input, long version, boolean passThru, boolean passThruSuper) throws IOException, ClassNotFoundException { 
		return super.readVersion(thisObject, input, version, passThru, passThruSuper);
	}

    /**
     * In this class, every unknown version is rejected with an InvalidClassException that quotes
     * both the stream UID and EXTERNALIZATION_VERSION_UID. For example, a stream prefixed with 1
     * reports 1 against -3781003378191734364.
     */
    boolean readOldVersion(ObjectInput input, long version, boolean passThru, boolean passThruSuper) throws IOException, ClassNotFoundException {
		throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" +
			version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID );
    }
}
