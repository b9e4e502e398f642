package wt.workflow.definer;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.fc.EnumeratedTypeUtil;
import wt.fc.EvolvableHelper;
import wt.fc.Item;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.project.Role;
import wt.util.WTInvalidParameterException;
import wt.util.WTStringUtilities;
import wt.workflow.engine.WfEventConfiguration;
import wt.workflow.engine.WfRouterType;

/** <br>
 * A class which represents or generalizes common template node characteristics.
 *
 **/

public abstract class _WfTemplateObject extends Item implements WfNodeTemplate, WTContained, Externalizable {
    /**
     * Plain Java serialization id. The Externalizable stream carries its own format id in
     * EXTERNALIZATION_VERSION_UID, which is what readExternal checks.
     */
    static final long serialVersionUID = 1;

    /**
     * CLASSNAME names the concrete WfTemplateObject, not this abstract base. Introspection
     * lookups, veto messages and getConceptualClassname all key on it.
     */
    static final String RESOURCE = "wt.workflow.definer.definerResource", CLASSNAME = WfTemplateObject.class.getName();

    public static final String NAME = "name";
    /**
     * A limit of -1 means "not looked up yet". Only the icon name limit is ever filled in, and
     * that happens lazily in iconNameValidate.
     */
    static int NAME_UPPER_LIMIT = -1;
    String name;


     /** <BR>
     * Returns this object's name.<BR>
     *
     *
     * @return name - Name
     **/

     public String getName() {
        return this.name;
    }


     /** <BR>
     * Sets this object's name.<BR>
     *
     * @param name - Name
     */

     public void setName( String name ) {
        this.name = name;
    }

    public static final String DESCRIPTION = "description";
    static int DESCRIPTION_UPPER_LIMIT = -1;
    String description;


     /** <BR>
     * Returns this object's description.<BR>
     *
     *
     * @return description - Description
     */

     public String getDescription() {
        return this.description;
    }


     /** <BR>
     * Sets this object's description.<BR>
     *
     * @param description - Description
     */

     public void setDescription( String description ) {
        this.description = description;
    }

    public static final String CATEGORY = "category";
    WfTemplateCategory category;


     /** <BR>
     * Returns this object's category.<BR>
     *
     *
     * @return category - Category of the template
     */

     public WfTemplateCategory getCategory() {
        return this.category;
    }


     /** <BR>
     * Sets this object's category.<BR>
     *
     * @param category - Category of the template
     */

     public void setCategory( WfTemplateCategory category ) {
        this.category = category;
    }

    public static final String CONTEXT_SIGNATURE = "contextSignature";
    ProcessDataInfo contextSignature;


     /** <BR>
     * Returns this object's context signature.<BR>
     *
     *
     * @return contextSignature - Context Signature
     */

     public ProcessDataInfo getContextSignature() {
        return this.contextSignature;
    }


     /** <BR>
     * Sets this object's context signature.<BR>
     *
     * @param contextSignature - Context Signature
     */

     public void setContextSignature( ProcessDataInfo contextSignature ) {
        this.contextSignature = contextSignature;
    }

    public static final String ICON_NAME = "iconName";
    static int ICON_NAME_UPPER_LIMIT = -1;
    String iconName;


     /** <BR>
     * Returns this object's icon name.<BR>
     * Use WfTemplateObject.setIconName( ) to set a value.<BR>
     *
     * @return iconName - Name of the icon
     * @see     wt.workflow.definer.WfTemplateObject#setIconName
     */

     public String getIconName() {
        return this.iconName;
    }


     /** <BR>
     * Sets this object's icon name.<BR>
     *
     * @param iconName - Name of the icon
     * @exception  wt.util.WTPropertyVetoException
     */

     public void setIconName( String iconName ) throws wt.util.WTPropertyVetoException {
        this.iconNameValidate( iconName );
        // The field is assigned only after validation passes, so a vetoed value leaves the old
        // icon name in place.
        this.iconName = iconName;
    }


    void iconNameValidate( String local_iconName ) throws wt.util.WTPropertyVetoException {
        // A limit below 1 counts as not loaded. The first call reads the iconName UpperLimit from
        // introspection, and if that lookup fails the limit falls back to 200.
        if ( ICON_NAME_UPPER_LIMIT < 1 ) {
            try {
                ICON_NAME_UPPER_LIMIT = ((Integer)WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor( "iconName" ).getValue( "UpperLimit" )).intValue();
            }
            catch ( WTIntrospectionException wti ) {
                ICON_NAME_UPPER_LIMIT = 200;
            }
        }
        // A null icon name is always accepted; only non-null values are checked against the
        // stored-length limit.
        if ( local_iconName != null && ! PersistenceHelper.checkStoredLength( local_iconName.toString(), ICON_NAME_UPPER_LIMIT, true ) ) {
            // The reported maximum is the smaller of the property limit and DB_MAX_SQL_STRING_SIZE
            // / DB_MAX_BYTES_PER_CHAR, so the message never offers more than the database column
            // holds.
            throw new wt.util.WTPropertyVetoException(
                "wt.introspection.introspectionResource",
                "20",
                new Object [] {
                    new PropertyDisplayName( CLASSNAME, "iconName" ),
                    String.valueOf(Math.min(ICON_NAME_UPPER_LIMIT, PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR))
                },
                new java.beans.PropertyChangeEvent( this, "iconName", this.iconName, local_iconName )
            );
        }
    }

    public static final String DURATION = "duration";
    TimeToElapse duration;


     /** <BR>
     * Returns this object's duration.<BR>
     *
     *
     * @return duration - Duration
     */

     public TimeToElapse getDuration() {
        return this.duration;
    }


     /** <BR>
     * Sets this object's duration.<BR>
     *
     * @param duration - Duration
     */

     public void setDuration( TimeToElapse duration ) {
        this.duration = duration;
    }

    public static final String PROCESS_DURATION = "processDuration";
    TimeToElapse processDuration;


     /** <BR>
     * Returns this object's process duration.<BR>
     *
     *
     * @return processDuration - Expected time period for process completion
     */

     public TimeToElapse getProcessDuration() {
        return this.processDuration;
    }


     /** <BR>
     * Sets this object's process duration.<BR>
     *
     * @param processDuration - Expected time period for process completion
     */

     public void setProcessDuration( TimeToElapse processDuration ) {
        this.processDuration = processDuration;
    }

    public static final String EVENT_CONFIGURATION = "eventConfiguration";
    WfEventConfiguration eventConfiguration;


     /** <BR>
     * Returns this object's event configuration.<BR>
     *
     *
     * @return eventConfiguration - Event configuration for Process/Activity/Subprocess
     */

     public WfEventConfiguration getEventConfiguration() {
        return this.eventConfiguration;
    }


     /** <BR>
     * Sets this object's event configuration.<BR>
     *
     * @param eventConfiguration - Event configuration for Process/Activity/Subprocess
     */

     public void setEventConfiguration( WfEventConfiguration eventConfiguration ) {
        this.eventConfiguration = eventConfiguration;
    }

    public static final String START_DELAY = "startDelay";
    TimeToElapse startDelay;


     /** <BR>
     * Returns this object's start delay.<BR>
     *
     *
     * @return startDelay - Time period to wait before starting execution
     */

     public TimeToElapse getStartDelay() {
        return this.startDelay;
    }


     /** <BR>
     * Sets this object's start delay.<BR>
     *
     * @param startDelay - Time period to wait before starting execution
     */

     public void setStartDelay( TimeToElapse startDelay ) {
        this.startDelay = startDelay;
    }

    public static final String START_PROCESS_DELAY = "startProcessDelay";
    TimeToElapse startProcessDelay;


     /** <BR>
     * Returns this object's start process delay.<BR>
     *
     *
     * @return startProcessDelay - Time period to wait before starting subprocess
     */

     public TimeToElapse getStartProcessDelay() {
        return this.startProcessDelay;
    }


     /** <BR>
     * Sets this object's start process delay.<BR>
     *
     * @param startProcessDelay - Time period to wait before starting subprocess
     */

     public void setStartProcessDelay( TimeToElapse startProcessDelay ) {
        this.startProcessDelay = startProcessDelay;
    }

    public static final String TIME_TO_DEADLINE = "timeToDeadline";
    TimeToElapse timeToDeadline;


     /** <BR>
     * Returns this object's time to deadline.<BR>
     * Use WfTemplateObject.setTimeToDeadline( ) to set a value.<BR>
     *
     *
     * @return timeToDeadline - Time to deadline for an activity
     * @see     wt.workflow.definer.WfTemplateObject#setTimeToDeadline
     */

     public TimeToElapse getTimeToDeadline() {
        return this.timeToDeadline;
    }


     /** <BR>
     * Sets this object's time to deadline.<BR>
     *
     * @param timeToDeadline - Time to deadline for an activity
     * @exception  wt.util.WTPropertyVetoException
     */

     public void setTimeToDeadline( TimeToElapse timeToDeadline ) throws wt.util.WTPropertyVetoException {
        this.timeToDeadlineValidate( timeToDeadline );
        this.timeToDeadline = timeToDeadline;
    }


    void timeToDeadlineValidate( TimeToElapse local_timeToDeadline ) throws wt.util.WTPropertyVetoException {
    }

    public static final String TIME_PAST_DEADLINE = "timePastDeadline";
    TimeToElapse timePastDeadline;


     /** <BR>
     * Returns this object's time past deadline.<BR>
     * Use WfTemplateObject.setTimePastDeadline( ) to set a value.<BR>
     *
     *
     * @return timePastDeadline - Time past deadline for an activity
     * @see     wt.workflow.definer.WfTemplateObject#setTimePastDeadline
     */

     public TimeToElapse getTimePastDeadline() {
        return this.timePastDeadline;
    }


     /** <BR>
     * Sets this object's time past deadline.<BR>
     *
     * @param timePastDeadline - Time past deadline for an activity
     * @exception  wt.util.WTPropertyVetoException
     */

     public void setTimePastDeadline( TimeToElapse timePastDeadline ) throws wt.util.WTPropertyVetoException {
        this.timePastDeadlineValidate( timePastDeadline );
        this.timePastDeadline = timePastDeadline;
    }


    void timePastDeadlineValidate( TimeToElapse local_timePastDeadline ) throws wt.util.WTPropertyVetoException {
    }

    public static final String RESPONSIBLE_ROLE = "responsibleRole";
    Role responsibleRole;


     /** <BR>
     * Returns the role responsible for this activity.<BR>
     *
     *
     * @return responsibleRole - Responsible Role.
     */

     public Role getResponsibleRole() {
        return this.responsibleRole;
    }


     /** <BR>
     * Sets the role responsible for this activity.<BR>
     *
     * @param responsibleRole - Responsible Role.
     */

     public void setResponsibleRole( Role responsibleRole ) {
        this.responsibleRole = responsibleRole;
    }

    public static final String OVERDUE_NOTIFICATION_LIST = "overdueNotificationList";
    static int OVERDUE_NOTIFICATION_LIST_UPPER_LIMIT = -1;
    RoleVector overdueNotificationList;


     /** <BR>
     * Returns this object's overdue notification list.<BR>
     *
     *
     * @return overdueNotificationList - Roles to notify when the deadline has passed
     */

     public RoleVector getOverdueNotificationList() {
        return this.overdueNotificationList;
    }


     /** <BR>
     * Sets this object's overdue notification list.<BR>
     *
     * @param overdueNotificationList - Roles to notify when the deadline has passed
     */

     public void setOverdueNotificationList( RoleVector overdueNotificationList ) {
        this.overdueNotificationList = overdueNotificationList;
    }

    public static final String PARENT_LINK_REF = "parentLinkRef";
    ObjectReference parentLinkRef;


     /** <BR>
     * Returns this object's parent link ref.<BR>
     *
     *
     * @return parentLinkRef - An objectReference of the parent
     */

     protected ObjectReference getParentLinkRef() {
        return this.parentLinkRef;
    }


     /** <BR>
     * Sets this object's parent link ref.<BR>
     *
     * @param parentLinkRef - An objectReference of the parent
     */

     protected void setParentLinkRef( ObjectReference parentLinkRef ) {
        this.parentLinkRef = parentLinkRef;
    }

    /**
     * The coordinates are primitive longs, so they default to 0 and are written as raw longs in
     * both storage forms.
     */
    long xCoord;


     /** <BR>
     * Returns this object's x coord.<BR>
     * <P>
     * Use WfTemplateObject.setXCoord( ) to set a value. <BR>
     *
     * @return - The x coordinate of this node
     *
     * @see     wt.workflow.definer.WfTemplateObject#setXCoord
     */

     public long getXCoord() {
        return this.xCoord;
    }


     /** <BR>
     * Sets this object's x coord.<BR>
     *
     * @param xCoord - The x coordinate of this node
     * @exception  wt.util.WTPropertyVetoException
     */

     public void setXCoord( long xCoord ) throws wt.util.WTPropertyVetoException {
        this.xCoordValidate( xCoord );
        this.xCoord = xCoord;
    }


    void xCoordValidate( long local_xCoord ) throws wt.util.WTPropertyVetoException {
    }

    long yCoord;


     /** <BR>
     * Returns this object's y coord.<BR>
     * <P>
     * Use WfTemplateObject.setYCoord( ) to set a value. <BR>
     *
     * @return - The y coordinate of this node
     *
     * @see     wt.workflow.definer.WfTemplateObject#setYCoord
     */

     public long getYCoord() {
        return this.yCoord;
    }


     /** <BR>
     * Sets this object's y coord.<BR>
     *
     * @param yCoord - The y coordinate of this node
     * @exception  wt.util.WTPropertyVetoException
     */

     public void setYCoord( long yCoord ) throws wt.util.WTPropertyVetoException {
        this.yCoordValidate( yCoord );
        this.yCoord = yCoord;
    }


    void yCoordValidate( long local_yCoord ) throws wt.util.WTPropertyVetoException {
    }

    WfRouterType routerType;


     /** <BR>
     * Returns this object's router type.<BR>
     * <P>
     *
     *
     * @return - The router type of this node
     */

     public WfRouterType getRouterType() {
        return this.routerType;
    }


     /** <BR>
     * Sets this object's router type.<BR>
     *
     */

     public void setRouterType( WfRouterType routerType ) {
        this.routerType = routerType;
    }

    static int USER_EVENT_LIST_UPPER_LIMIT = -1;
    UserEventVector userEventList;


     /** <BR>
     * Returns this object's user event list.<BR>
     *
     *
     * @return userEventList - List of events for a process/activity/subprocess
     */

     public UserEventVector getUserEventList() {
        return this.userEventList;
    }


     /** <BR>
     * Sets this object's user event list.<BR>
     *
     * @param userEventList - List of events for a process/activity/subprocess
     */

     public void setUserEventList( UserEventVector userEventList ) {
        this.userEventList = userEventList;
    }

    WfContainerTemplateReference parentTemplate;


     /** <BR>
     * Returns this object's parent template.<BR>
     *
     *
     * @return parentTemplate - A reference to the parent template of this workflow object.
     */

     public WfContainerTemplateReference getParentTemplate() {
        return this.parentTemplate;
    }


     /** <BR>
     * Sets this object's parent template.<BR>
     *
     * @param parentTemplate - A reference to the parent template of this workflow object.
     */

     public void setParentTemplate( WfContainerTemplateReference parentTemplate ) {
        this.parentTemplate = parentTemplate;
    }


     /** <BR>
     * Returns the name of this object's container.<BR>
     * <P>
     *
     *
     * @return String - Name of this object's container
     */

     public String getContainerName() {
        // This returns null when no container reference is set. Any NullPointerException raised
        // while getting the name also comes back as null.
        try {return
            getContainerReference().getName();
        }
        catch ( NullPointerException npe ) {
            return null;
        }
    }

    WTContainerRef containerReference;


     /** <BR>
     * Returns this object's container.<BR>
     * <P>
     * Use WfTemplateObject.setContainer( ) or WfTemplateObject.setContainerReference( )
     * to set a value. <BR>
     * <P>
     *
     *
     * @return container - The container of this object, or null if no reference is set.
     * @see     wt.workflow.definer.WfTemplateObject#setContainer
     */

     public WTContainer getContainer() {
        // This returns null only when no reference is set.
        return ( containerReference != null ? (WTContainer)containerReference.getObject() : (WTContainer)null );
    }


     /** <BR>
     * Returns this object's container reference.<BR>
     * <P>
     * Use WfTemplateObject.setContainer( ) or WfTemplateObject.setContainerReference( )
     * to set a value. <BR>
     * <P>
     *
     *
     * @return containerReference - Reference to the container of this object.
     * @see     wt.workflow.definer.WfTemplateObject#setContainer
     */

     public WTContainerRef getContainerReference() {
        return this.containerReference;
    }


     /** <BR>
     * Sets this object's container reference.<BR>
     *
     * @param container - The container of this object.
     * @exception  wt.util.WTPropertyVetoException
     * @exception  wt.util.WTException
     */

     public void setContainer( WTContainer container ) throws wt.util.WTPropertyVetoException, wt.util.WTException {
        // A null container becomes a null reference, which containerReferenceValidate rejects, so
        // this setter cannot clear the container.
        setContainerReference( ( container == null ) ? (WTContainerRef)null : WTContainerRef.newWTContainerRef(container) );
    }


     /** <BR>
     * Sets this object's container reference.<BR>
     *
     * @param containerReference - Reference to the container of this object.
     * @exception  wt.util.WTPropertyVetoException
     */

     public void setContainerReference( WTContainerRef containerReference ) throws wt.util.WTPropertyVetoException {
        // The field is assigned only after validation, so a vetoed reference leaves the current
        // one unchanged.
        this.containerReferenceValidate( containerReference );
        this.containerReference = containerReference;
    }


    void containerReferenceValidate( WTContainerRef local_containerReference ) throws wt.util.WTPropertyVetoException {
        // The reference must be non-null and name a referenced class; otherwise it is vetoed with
        // message "22".
        if( local_containerReference == null ||
            local_containerReference.getReferencedClass() == null ) {
            throw new wt.util.WTPropertyVetoException(
                "wt.introspection.introspectionResource",
                "22",
                new Object [] {
                    new PropertyDisplayName( CLASSNAME, "containerReference" )
                },
                new java.beans.PropertyChangeEvent( this, "containerReference", this.containerReference, local_containerReference )
            );
        }
        // Past the first check, the reference is accepted only when its referenced class is
        // WTContainer or a subtype. Any other class is vetoed with message "35".
        if( local_containerReference == null ||
            local_containerReference.getReferencedClass() == null ||
            WTContainer.class.isAssignableFrom(local_containerReference.getReferencedClass()) ) {
            return;
        }
        throw new wt.util.WTPropertyVetoException(
            "wt.introspection.introspectionResource",
            "35",
            new Object [] {
                new PropertyDisplayName( CLASSNAME, "containerReference" ),
                "WTContainerRef"
            },
            new java.beans.PropertyChangeEvent( this, "containerReference", this.containerReference, local_containerReference )
        );
    }


     /** <BR>
     * Returns the conceptual class name of this object.<BR>
     * <P>
     *
     *
     * @return String - The conceptual class name of this object
     */

     public String getConceptualClassname() {
        // This returns the static CLASSNAME, so subclasses that do not override it report
        // WfTemplateObject.
        return CLASSNAME;
    }


     /** <BR>
     * Returns the class info of the conceptual class which this object is associated with.<BR>
     * <P>
     *
     * @exception  wt.introspection.WTIntrospectionException
     * @return ClassInfo - The class info of the conceptual class which this object is associated with
     */

     public ClassInfo getClassInfo() throws WTIntrospectionException {
        return WTIntrospector.getClassInfo( getConceptualClassname() );
    }


     /** <BR>
     * Returns a text description of the type of this object.<BR>
     * <P>
     *
     *
     * @return String - Text description of the type of this object
     */

     public String getType() {
        try {
            // If introspection fails, the type text is derived from the conceptual class name
            // using the part after the last '.'.
            return getClassInfo().getDisplayName();
        }
        catch ( WTIntrospectionException wti ) {
            return WTStringUtilities.tail( getConceptualClassname(), '.' );
        }
    }

    /**
     * Written first in every stream and compared on read. Streams carrying any other value are
     * rejected. Any change to the fields or their order in writeExternal must be mirrored in
     * readVersion5191617799619553046L.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 5191617799619553046L;


     /** <BR>
     * Object serialization method.<BR>
     *
     * @param output - The output stream used to serialize this object.
     * @exception  java.io.IOException
     *
     * @see          java.io.Externalizable
     */

     public void writeExternal( ObjectOutput output ) throws IOException {
        // The id goes ahead of the superclass data so readExternal can choose a reader before
        // anything else is consumed.
        output.writeLong( EXTERNALIZATION_VERSION_UID );
        super.writeExternal( output );
        // Enumerated values travel as their string form and are rebuilt on read; null stays null.
        output.writeObject( category == null ? null : category.getStringValue() );
        // The field order from here to yCoord is the stream format.
        // readVersion5191617799619553046L reads the fields back in exactly this order.
        output.writeObject( containerReference );
        output.writeObject( contextSignature );
        output.writeObject( description );
        output.writeObject( duration );
        output.writeObject( eventConfiguration );
        output.writeObject( iconName );
        output.writeObject( name );
        output.writeObject( overdueNotificationList );
        output.writeObject( parentLinkRef );
        output.writeObject( parentTemplate );
        output.writeObject( processDuration );
        output.writeObject( responsibleRole == null ? null : responsibleRole.getStringValue() );
        output.writeObject( routerType == null ? null : routerType.getStringValue() );
        output.writeObject( startDelay );
        output.writeObject( startProcessDelay );
        output.writeObject( timePastDeadline );
        output.writeObject( timeToDeadline );
        output.writeObject( userEventList );
        output.writeLong( xCoord );
        output.writeLong( yCoord );
    }

    /**
     * This lets subclasses write only the superclass portion, without this class's fields.
     */
    protected void super_writeExternal_WfTemplateObject( ObjectOutput output ) throws IOException {
        super.writeExternal( output );
    }


     /** <BR>
     * Object deserialization method.<BR>
     *
     * @param input - The input stream used to deserialize this object.  It is assumed that the
     *  input stream has been created by a prior call to
     *  _WfTemplateObject.writeExternal( ).
     * @exception  java.io.IOException
     * @exception  java.lang.ClassNotFoundException
     *
     * @see          java.io.Externalizable
     */

     public void readExternal( ObjectInput input ) throws IOException, ClassNotFoundException {
        // The leading long selects the reader. Passing false for original_item_version makes that
        // reader also consume the superclass portion.
        long version = input.readLong();
        this.readVersion(((WfTemplateObject)this), input, version, false, false);
    }

    protected void super_readExternal_WfTemplateObject( ObjectInput input ) throws IOException, ClassNotFoundException {
        super.readExternal( input );
    }


     /** <BR>
     * Object persistent storage store method.<BR>
     *
     * @param output - The output storage used to serialize this object.
     * @exception  java.sql.SQLException
     * @exception  wt.pom.DatastoreException
     *
     */

     public void writeExternal( PersistentStoreIfc output ) throws java.sql.SQLException, DatastoreException {
        super.writeExternal( output );
        // In persistent storage, enumerated values and the vectors are stored as strings, and time
        // values and the event configuration as longs.
        output.setString( "category", category == null ? null : category.toString() );
        output.writeObject( "containerReference", containerReference, WTContainerRef.class, true );
        // Stored under both a column name and a blob name; readExternal must use the same pair.
        output.setInlineObject( "contextSignature", "blob$contextSignature", contextSignature );
        output.setString( "description", description );
        // A null duration is stored as 0. The same holds for every TimeToElapse field and for
        // eventConfiguration.
        output.setLong( "duration", duration == null ? 0L : duration.longValue() );
        output.setLong( "eventConfiguration", eventConfiguration == null ? 0L : eventConfiguration.longValue() );
        output.setString( "iconName", iconName );
        output.setString( "name", name );
        output.setString( "overdueNotificationList", overdueNotificationList == null ? null : overdueNotificationList.toString() );
        output.writeObject( "parentLinkRef", parentLinkRef, ObjectReference.class, true );
        output.writeObject( "parentTemplate", parentTemplate, WfContainerTemplateReference.class, true );
        output.setLong( "processDuration", processDuration == null ? 0L : processDuration.longValue() );
        output.setString( "responsibleRole", responsibleRole == null ? null : responsibleRole.toString() );
        output.setString( "routerType", routerType == null ? null : routerType.toString() );
        output.setLong( "startDelay", startDelay == null ? 0L : startDelay.longValue() );
        output.setLong( "startProcessDelay", startProcessDelay == null ? 0L : startProcessDelay.longValue() );
        output.setLong( "timePastDeadline", timePastDeadline == null ? 0L : timePastDeadline.longValue() );
        output.setLong( "timeToDeadline", timeToDeadline == null ? 0L : timeToDeadline.longValue() );
        output.setString( "userEventList", userEventList == null ? null : userEventList.toString() );
        output.setLong( "xCoord", xCoord );
        output.setLong( "yCoord", yCoord );
    }


     /** <BR>
     * Object persistent storage retrieve method.<BR>
     *
     * @param input - The input storage used to deserialize this object.
     * @exception  java.sql.SQLException
     * @exception  wt.pom.DatastoreException
     *
     */

     public void readExternal( PersistentRetrieveIfc input ) throws java.sql.SQLException, DatastoreException {
        // Column names here must match the ones used by the store method.
        super.readExternal( input );
        String tmp_category = input.getString( "category" );
        // A null column leaves category untouched rather than resetting it. Otherwise the value is
        // first resolved as a constrained enum for the concrete class, falling back to the general
        // conversion when that gives null.
        if ( tmp_category != null ) {
            category = (WfTemplateCategory)ClassInfo.getConstrainedEnum( this.getClass(), "category", tmp_category );
            if (category == null)
                category = WfTemplateCategory.toWfTemplateCategory( tmp_category );
        }
        containerReference = (WTContainerRef)input.readObject( "containerReference", containerReference, WTContainerRef.class, true );
        contextSignature = (ProcessDataInfo)input.getInlineObject( "contextSignature", "blob$contextSignature" );
        description = input.getString( "description" );
        // A new object is always built, so a value stored as 0 because it was null on write comes
        // back non-null.
        duration = new TimeToElapse( input.getLong( "duration" ) );
        eventConfiguration = new WfEventConfiguration( input.getLong( "eventConfiguration" ) );
        iconName = input.getString( "iconName" );
        name = input.getString( "name" );
        // The list constructors receive the column value even when it is null, so these fields are
        // always assigned a new object.
        overdueNotificationList = new RoleVector( input.getString( "overdueNotificationList" ) );
        parentLinkRef = (ObjectReference)input.readObject( "parentLinkRef", parentLinkRef, ObjectReference.class, true );
        parentTemplate = (WfContainerTemplateReference)input.readObject( "parentTemplate", parentTemplate, WfContainerTemplateReference.class, true );
        processDuration = new TimeToElapse( input.getLong( "processDuration" ) );
        String tmp_responsibleRole = input.getString( "responsibleRole" );
        if ( tmp_responsibleRole != null ) {
            responsibleRole = (Role)ClassInfo.getConstrainedEnum( this.getClass(), "responsibleRole", tmp_responsibleRole );
            if (responsibleRole == null)
                responsibleRole = Role.toRole( tmp_responsibleRole );
        }
        String tmp_routerType = input.getString( "routerType" );
        if ( tmp_routerType != null ) {
            routerType = (WfRouterType)ClassInfo.getConstrainedEnum( this.getClass(), "routerType", tmp_routerType );
            if (routerType == null)
                routerType = WfRouterType.toWfRouterType( tmp_routerType );
        }
        startDelay = new TimeToElapse( input.getLong( "startDelay" ) );
        startProcessDelay = new TimeToElapse( input.getLong( "startProcessDelay" ) );
        timePastDeadline = new TimeToElapse( input.getLong( "timePastDeadline" ) );
        timeToDeadline = new TimeToElapse( input.getLong( "timeToDeadline" ) );
        userEventList = new UserEventVector( input.getString( "userEventList" ) );
        xCoord = input.getLong( "xCoord" );
        yCoord = input.getLong( "yCoord" );
    }

    /**
     * This is the reader for the current stream format and must consume fields in exactly the
     * order writeExternal writes them. When save_version is true, the superclass portion is
     * skipped.
     */
    boolean readVersion5191617799619553046L( ObjectInput input, long version, boolean save_version ) throws IOException, ClassNotFoundException {
        String tmp_category;
        String tmp_responsibleRole;
        String tmp_routerType;
        if ( ! save_version) super.readExternal( input );
        // read attributes
        tmp_category = (String) input.readObject();
        try {
            // Each enumerated value tries the generic lookup first and falls back to the
            // class-specific conversion when that rejects the string.
            category = (WfTemplateCategory) EnumeratedTypeUtil.toEnumeratedType( tmp_category );
        } catch ( WTInvalidParameterException ntp ) {
            category = WfTemplateCategory.toWfTemplateCategory( tmp_category );
        }
        containerReference = (WTContainerRef) input.readObject();
        contextSignature = (ProcessDataInfo) input.readObject();
        description = (String) input.readObject();
        duration = (TimeToElapse) input.readObject();
        eventConfiguration = (WfEventConfiguration) input.readObject();
        iconName = (String) input.readObject();
        name = (String) input.readObject();
        overdueNotificationList = (RoleVector) input.readObject();
        parentLinkRef = (ObjectReference) input.readObject();
        parentTemplate = (WfContainerTemplateReference) input.readObject();
        processDuration = (TimeToElapse) input.readObject();
        tmp_responsibleRole = (String) input.readObject();
        try {
            responsibleRole = (Role) EnumeratedTypeUtil.toEnumeratedType( tmp_responsibleRole );
        } catch ( WTInvalidParameterException ntp ) {
            responsibleRole = Role.toRole( tmp_responsibleRole );
        }
        tmp_routerType = (String) input.readObject();
        try {
            routerType = (WfRouterType) EnumeratedTypeUtil.toEnumeratedType( tmp_routerType );
        } catch ( WTInvalidParameterException ntp ) {
            routerType = WfRouterType.toWfRouterType( tmp_routerType );
        }
        startDelay = (TimeToElapse) input.readObject();
        startProcessDelay = (TimeToElapse) input.readObject();
        timePastDeadline = (TimeToElapse) input.readObject();
        timeToDeadline = (TimeToElapse) input.readObject();
        userEventList = (UserEventVector) input.readObject();
        // The coordinates are read as raw longs to match writeLong; reading them as objects would
        // misalign the stream.
        xCoord = input.readLong();
        yCoord = input.readLong();
        return true;
    }

    /**
     * The current id goes to the current reader. Any other id goes to readOldVersion, which in
     * this class always throws.
     */
    protected boolean readVersion( WfTemplateObject thisObject, ObjectInput input, long version, boolean save_version, boolean original_item_version ) throws IOException, ClassNotFoundException {
        boolean objectUpdated = false;
        if ( version == EXTERNALIZATION_VERSION_UID ) {
            return readVersion5191617799619553046L( input, version, original_item_version );
        } else if ( version == EXTERNALIZATION_VERSION_UID ) {
            return ( (WfTemplateObject) this ).readVersion5191617799619553046L( input, version, original_item_version );
        } else {
            objectUpdated = readOldVersion( input, version, save_version, original_item_version );
            // This is reached only if readOldVersion returns normally. For a persistence-layer
            // stream, the older blob is then flagged to be rewritten in the current format.
            if ( input instanceof PDSObjectInput ) {
                EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            }
            return objectUpdated;
        }
    }

    /**
     * This lets subclasses call the superclass readVersion directly, bypassing this class's
     * version dispatch.
     */
    protected boolean super_readVersion_WfTemplateObject( _WfTemplateObject thisObject, ObjectInput input, long version, boolean save_version, boolean original_item_version ) throws IOException, ClassNotFoundException {
        return super.readVersion( (Item)thisObject, input, version, save_version, original_item_version );
    }

    /**
     * No older stream format is readable. Every id other than EXTERNALIZATION_VERSION_UID fails
     * with an InvalidClassException naming both ids.
     */
    boolean readOldVersion( ObjectInput input, long version, boolean save_version, boolean original_item_version ) throws IOException, ClassNotFoundException {
        throw new InvalidClassException( CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version +
                                            " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID );
    }
}
