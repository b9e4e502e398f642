package wt.workflow.engine;

import java.beans.PropertyChangeEvent;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;

import wt.fc.EnumeratedTypeUtil;
import wt.fc.EvolvableHelper;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospector;
import wt.org.WTPrincipalReference;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.project.Role;
import wt.util.WTPropertyVetoException;
import wt.workflow.definer.UserEventVector;
import wt.workflow.work.WorkItem;

/** Audit class for WfVotingEvent. This class both define the object  and provide utility operations  for this  class
*/
public  abstract class _WfVotingEventAudit extends WfEventAudit implements LWWfVotingEventAuditIfc, java.io.Externalizable {
    /** Class serial version UID */
    static final long serialVersionUID = 1L;

    // generic resource bundle for miscellaneous keys
    static final String RESOURCE = "wt.workflow.engine.engineResource";

    /** The class name for displaying message. */
    static final String CLASSNAME = WfVotingEventAudit.class.getName();

    /***************************************
    *  ROLE ATTRIBUTE
    ***************************************/
    public final static String ROLE = "role";

    wt.project.Role role;

    /**
     * This role this user plays in this voting event.
     **/
    public wt.project.Role getRole() {
        return role;
    }


    /**
     * This role this user plays in this voting event.
     **/
    public void setRole( wt.project.Role role ) {
        this.role = role;
    }


    /***************************************
    *  ASSIGNEE ATTRIBUTE
    ***************************************/
    public final static String ASSIGNEE_REF = "assigneeRef";

    WTPrincipalReference assigneeRef;

    /**
     * The WTPrincipal who was the business assignee of the original WorkItem.
     **/
    public WTPrincipalReference getAssigneeRef() {
        return assigneeRef;
    }


    /**
     * The WTPrincipal who was the business assignee of the original WorkItem.
     **/
    public void setAssigneeRef( WTPrincipalReference assigneeRef ) {
        this.assigneeRef = assigneeRef;
    }


    /***************************************
    *  USERCOMMENT ATTRIBUTE
    ***************************************/
    public final static String USER_COMMENT = "userComment";
    static int USER_COMMENT_UPPER_LIMIT = -1;


    /**
     * The user entered free-format text added to this approver step
     **/
    public String getUserComment() {
        return userComment;
    }


    /**
     * Set method of the attribute: userComment
     * The user entered free-format text added to this approver step
     *
     **/
    public void setUserComment( String userComment )
        throws WTPropertyVetoException
    {
        // Validation runs before assignment, so a vetoed value leaves the old comment in place.
        userCommentValidate( userComment );
        this.userComment = userComment;
    }


    String userComment;

    void userCommentValidate( String object )
        throws WTPropertyVetoException
    {

        // A limit below 1 means not yet resolved. The value is static, so one lookup serves every
        // instance; if the introspected limit is itself below 1, the lookup repeats on each call.
        if ( USER_COMMENT_UPPER_LIMIT < 1 ) {
            try {
                USER_COMMENT_UPPER_LIMIT = (Integer) WTIntrospector.getClassInfo( CLASSNAME )
                    .getPropertyDescriptor( USER_COMMENT ).getValue( "UpperLimit" );
            } catch ( wt.introspection.WTIntrospectionException e ){
                // Without class metadata the limit falls back to 4000.
                USER_COMMENT_UPPER_LIMIT = 4000;
            }
        }

        // Null is accepted; only a non-null comment is length-checked.
        if ( object != null && !PersistenceHelper.checkStoredLength(object.toString(),
            USER_COMMENT_UPPER_LIMIT, true ) ) {
            // The reported maximum is the smaller of the property limit and what the database can
            // hold in characters; for example, a limit of 4000 against a 4000-byte cap at 3 bytes
            // per character reports 1333.
            throw new WTPropertyVetoException( "wt.introspection.introspectionResource",
                "20", new Object[]
                { new PropertyDisplayName( CLASSNAME, USER_COMMENT ),
                String.valueOf( Math.min( USER_COMMENT_UPPER_LIMIT,
                PersistenceHelper.DB_MAX_SQL_STRING_SIZE
                    / PersistenceHelper.DB_MAX_BYTES_PER_CHAR ) )
                }, new PropertyChangeEvent( this, USER_COMMENT, userComment, object ) );
        }

        return;
    }


    /***************************************
    *  EVENTLIST ATTRIBUTE
    ***************************************/
    public final static String EVENT_LIST = "eventList";
    static int EVENT_LIST_UPPER_LIMIT = -1;


    /**
     * The vector of events in which the user participated.
     **/
    public UserEventVector getEventList() {
        return eventList;
    }


    /**
     * Set method of the attribute: eventList
     * The vector of events in which the user participated.
     *
     **/
    public void setEventList( UserEventVector eventList )
        throws WTPropertyVetoException
    {
        eventListValidate( eventList );
        this.eventList = eventList;
    }


    UserEventVector eventList;

    void eventListValidate( UserEventVector object )
        throws WTPropertyVetoException
    {

        // Resolved lazily and shared across instances like USER_COMMENT_UPPER_LIMIT, with the same
        // fallback of 4000.
        if ( EVENT_LIST_UPPER_LIMIT < 1 ) {
            try {
                EVENT_LIST_UPPER_LIMIT = (Integer) WTIntrospector.getClassInfo( CLASSNAME )
                    .getPropertyDescriptor( EVENT_LIST ).getValue( "UpperLimit" );
            } catch ( wt.introspection.WTIntrospectionException e ){
                EVENT_LIST_UPPER_LIMIT = 4000;
            }
        }

        // The list is measured by the length of its toString(), the same form the persistent
        // writer stores in the eventList column.
        if ( object != null && !PersistenceHelper.checkStoredLength(object.toString(),
            EVENT_LIST_UPPER_LIMIT, true ) ) {
            throw new WTPropertyVetoException( "wt.introspection.introspectionResource",
                "20", new Object[]
                { new PropertyDisplayName( CLASSNAME, EVENT_LIST ),
                String.valueOf( Math.min( EVENT_LIST_UPPER_LIMIT,
                PersistenceHelper.DB_MAX_SQL_STRING_SIZE
                    / PersistenceHelper.DB_MAX_BYTES_PER_CHAR ) )
                }, new PropertyChangeEvent( this, EVENT_LIST, eventList, object ) );
        }

        return;
    }


    /***************************************
    *  SIGNED ATTRIBUTE
    ***************************************/
    public final static String SIGNED = "signed";

    boolean signed;

    /**
     * Identified if the electronic signing was used in the voting event.
     **/
    public boolean isSigned() {
        return signed;
    }


    /**
     * Identified if the electronic signing was used in the voting event.
     **/
    public void setSigned( boolean signed ) {
        this.signed = signed;
    }


    /***************************************
    *  REQUIRED ATTRIBUTE
    ***************************************/
    public final static String REQUIRED = "required";

    boolean required;

    /**
     * Indicates whether or not this event was required.
     **/
    public boolean isRequired() {
        return required;
    }


    /**
     * Indicates whether or not this event was required.
     **/
    public void setRequired( boolean required ) {
        this.required = required;
    }


    /***************************************
    *  WORKITEM attribute
    ***************************************/
    public final static String WORK_ITEM = "theWorkItem";
    public final static String WORK_ITEM_REFERENCE = "theWorkItemReference";

    ObjectReference theWorkItemReference;

    /**
     * Reference to the WorkItem that this voting step is based on.
     **/
    public WorkItem getWorkItem() {
        // Returns null only when no reference is set.
        return ( theWorkItemReference != null )
            ? (WorkItem)theWorkItemReference.getObject()
            : null;
    }


    /**
     * Reference to the WorkItem that this voting step is based on.
     **/
    public ObjectReference getWorkItemReference() {
        return theWorkItemReference;
    }


    /**
     * Reference to the WorkItem that this voting step is based on.

     **/
    public void setWorkItem( WorkItem theWorkItem )
        throws WTPropertyVetoException
        , wt.util.WTException{

        // Wraps the item in a new reference; a null item reaches the validator as a null reference
        // and is refused.
        setWorkItemReference( ( theWorkItem == null )
            ? null
            : ObjectReference.newObjectReference( theWorkItem ) );
    }


    /**
     * Reference to the WorkItem that this voting step is based on.

     **/
    public void setWorkItemReference( ObjectReference theWorkItemReference )
        throws WTPropertyVetoException
    {
        theWorkItemReferenceValidate( theWorkItemReference );
        this.theWorkItemReference = theWorkItemReference;
    }


    void theWorkItemReferenceValidate( ObjectReference object )
        throws WTPropertyVetoException
    {

        // A null reference, or one without a referenced class, is refused, so setWorkItem(null)
        // always ends in a veto.
        if ( ( object == null ) || ( object.getReferencedClass() == null ) ) {
            throw new WTPropertyVetoException( "wt.introspection.introspectionResource",
                "22", new Object[]
                { new PropertyDisplayName( CLASSNAME, WORK_ITEM_REFERENCE ) },
                new PropertyChangeEvent( this, WORK_ITEM_REFERENCE, theWorkItemReference,
                theWorkItemReference ) );
        }

        // The referenced class must be WorkItem or a subclass of it.
        if ( ( object != null ) && ( object.getReferencedClass() != null )
            && !wt.workflow.work.WorkItem.class.isAssignableFrom( object.getReferencedClass() ) ) {
            throw new WTPropertyVetoException( "wt.introspection.introspectionResource",
                "35", new Object[]
                { new PropertyDisplayName( CLASSNAME, WORK_ITEM_REFERENCE ), "ObjectReference" },
                new PropertyChangeEvent( this, WORK_ITEM_REFERENCE, theWorkItemReference, theWorkItemReference ) );
        }

        return;
    }


    /**
     * Retrieves the conceptual class name of this object.
     *
     * @return   Name of the object's class.
     **/
    public String getConceptualClassname() {
        // Always the WfVotingEventAudit name, even on a subclass instance, so introspection and
        // messages use that class.
        return CLASSNAME;
    }


    /**
     * Gets the <code>ClassInfo</code> for this object's class.
     * @return   ClassInfo for this object's class
     **/
    public ClassInfo getClassInfo()
        throws wt.introspection.WTIntrospectionException
    {

        return WTIntrospector.getClassInfo( getConceptualClassname() );
    }


    /**
     * Determines a type string for this object.
     * @return   Display name of the class, or the unqualified conceptual class name
     * @see      #getConceptualClassname
     **/
    public String getType() {

        try {
            return getClassInfo().getDisplayName();
        } catch ( wt.introspection.WTIntrospectionException wtie ){
            // fall back to the unqualified class name
        }
        // Falls back to the unqualified class name, e.g. wt.workflow.engine.WfVotingEventAudit
        // gives WfVotingEventAudit.
        return wt.util.WTStringUtilities
            .tail( getConceptualClassname(), '.' );
    }


    /** 
    *  Version ID of the Externalizable class.
    *  Used during serialization and deserialization.
    */
    public static final long EXTERNALIZATION_VERSION_UID = 6291503234262732645L;

    /**
     * When serializing an Externalizable, the System Application calls writeExternal
     * to save the fields of the Externalizable object.
     * <BR> The values of the fields can be saved only by calling specific write methods of the
     * output stream (writeObject, writeFloat, etc.).
     * @see java.io.ObjectOutput
     * @serialData The serialData consists of the Externalizable version number, followed by
     * all of the superclass's data, and then the data of this class (with each field written in a specific order).
     * @param output This is where the fields of the object are saved.
     * @exception IOException Any of the usual Input/Output related exceptions.
     **/
    public void writeExternal(java.io.ObjectOutput output)
        throws IOException
    {
        // The version goes first so readVersion can pick a reader before any field is consumed.
        // The writes below fix the stream order: superclass data, assigneeRef, eventList,
        // required, role, signed, theWorkItemReference, userComment.
        output.writeLong( EXTERNALIZATION_VERSION_UID );

        super.writeExternal( output );
        output.writeObject(assigneeRef);
        output.writeObject(eventList);
        output.writeBoolean(required);
        // Role is written as its string value rather than as an object; the reader turns it back
        // into a Role.
        output.writeObject((role == null) ? null : role.getStringValue());
        output.writeBoolean(signed);
        output.writeObject(theWorkItemReference);
        output.writeObject(userComment);
    }

    /**
     * Writes only the superclass data.
     **/
    protected void super_writeExternal_WfVotingEventAudit( java.io.ObjectOutput output )
        throws IOException
    {
        // Lets a subclass write the superclass data without this class's fields.
        super.writeExternal( output );
    }


    /**
     * When deserializing an Externalizable, the System Application
     * A) creates an instance of the object to be read in (using
     * the public no-arg constructor), then
     * B) calls readExternal on the object.
     * The object should read the values of its fields (using
     * the specific read methods of the corresponding stream).
     * The values should be read in the same order that are written.
     * The data saved by the writeExternal function is immediate superclass data
     * (written per its Externalizable methods) followed by this class's data.
     * @see java.io.ObjectInput
     * @serialData The serialData consists of the Externalizable version number, followed by
     * all of the superclass's data, and then the data of this class (with each field written in a specific order).
     * @param input This is where the fields of the object are restored from.
     * @exception IOException Any of the usual Input/Output related exceptions.
     * @exception ClassNotFoundException Class of a serialized object cannot be found.
     **/
    public void readExternal(java.io.ObjectInput input)
        throws IOException, ClassNotFoundException
    {

        long version = input.readLong();

        // The last argument, with_delim, becomes the compound flag of the versioned reader; false
        // makes it read the superclass data first, matching the order writeExternal uses.
        readVersion(( WfVotingEventAudit ) this, input, version, false, false);
    }

    /**
     * Reads only the superclass data.
     **/
    protected void super_readExternal_WfVotingEventAudit( java.io.ObjectInput input )
        throws IOException, ClassNotFoundException
    {
        super.readExternal( input );
    }


    /**
     * Stringification method for Externalizable. This method should not be called directly.
     *
     * @param output Externalizable's output stream.
     * @exception SQLException A SQL exception occurred while writing the object.
     * @exception DatastoreException Used for any problem not attributable to SQL on a data store operation.
     **/
    public void writeExternal( PersistentStoreIfc output )
        throws java.sql.SQLException, DatastoreException
    {

        // Column names written here must match those read in readExternal(PersistentRetrieveIfc).
        super.writeExternal( output );
        output.writeObject("assigneeRef", assigneeRef, WTPrincipalReference.class, false);
        output.setString("eventList", (eventList == null) ? null : eventList.toString());
        output.setBoolean("required", required);
        output.setString("role", (role == null) ? null : role.toString());
        output.setBoolean("signed", signed);
        output.writeObject("theWorkItemReference", theWorkItemReference, ObjectReference.class, true);
        output.setString("userComment", userComment);
    }



    /**
     * Parsing method for Externalizable. This method should not be called directly.
     *
     * @param input Externalizable's input stream.
     * @exception SQLException A SQL exception occurred while reading the object.
     * @exception DatastoreException Used for any problem not attributable to SQL on a data store operation.
     **/
    public void readExternal( PersistentRetrieveIfc input )
        throws java.sql.SQLException, DatastoreException
    {

        super.readExternal( input );
        this.assigneeRef = (WTPrincipalReference)input.readObject("assigneeRef", this.assigneeRef, WTPrincipalReference.class, false);
        this.eventList = new UserEventVector(input.getString("eventList"));
        this.required = input.getBoolean("required");
        String role = input.getString("role");
        // A null role column leaves the field unchanged. A constrained enum for this class is
        // tried first, and Role.toRole is used when none matches.
        if( role != null ){
        	this.role = (Role)ClassInfo.getConstrainedEnum(this.getClass(), "role", role);
        	if (this.role == null) this.role = Role.toRole(role);
        }
        this.signed = input.getBoolean("signed");
        this.theWorkItemReference = (ObjectReference)input.readObject("theWorkItemReference", this.theWorkItemReference, ObjectReference.class, true);
        this.userComment = input.getString("userComment");
    }


    boolean readVersion6291503234262732645L( ObjectInput input, long version, boolean compound )
        throws IOException, ClassNotFoundException
    {

        // When compound is true the caller has already consumed the superclass data, so reading it
        // again would misalign every field below.
        if ( !compound ) {
            super.readExternal( input );
        }
        // Reads must follow the exact order of writeExternal(ObjectOutput), or every later field
        // is read from the wrong position.
        this.assigneeRef = (WTPrincipalReference)input.readObject();
        this.eventList = (UserEventVector)input.readObject();
        this.required = input.readBoolean();

        String roleString = (String)input.readObject();
        try{
            // A string not accepted as an enumerated-type value falls back to Role.toRole.
            this.role = (Role)EnumeratedTypeUtil.toEnumeratedType(roleString);
        }catch(wt.util.WTInvalidParameterException wtipe){
            this.role = Role.toRole(roleString);
        }

        this.signed = input.readBoolean();

        this.theWorkItemReference = (ObjectReference)input.readObject();

        this.userComment = (String)input.readObject();

        return true;
    }



    protected boolean readVersion( WfVotingEventAudit self,
        ObjectInput input, long version, boolean compound, boolean with_delim )
        throws IOException, ClassNotFoundException
    {

        // Streams carrying the current UID take the first branch; each other known UID has its own
        // reader.
        if ( version == EXTERNALIZATION_VERSION_UID ) {
            return readVersion6291503234262732645L( input, version, with_delim );
        } else if ( version == 6291503234262732645L ) {
            return (( WfVotingEventAudit ) this).readVersion6291503234262732645L( input, version, with_delim );
        } else if ( version == 8907295697362191954L ) {
            return (( WfVotingEventAudit ) this).readVersion8907295697362191954L( input, version, with_delim );
        } else {
            // readOldVersion in this class always throws for an unrecognised version, so the
            // rewrite request below is reached only when an override returns normally.
            boolean result = readOldVersion( input, version, compound, with_delim );
            if ( input instanceof PDSObjectInput )
                EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            return result;
        }
    }

    /**
     * Delegates to the superclass readVersion.
     **/
    protected boolean super_readVersion_WfVotingEventAudit( _WfVotingEventAudit self,
        ObjectInput input, long version, boolean compound, boolean with_delim )
        throws IOException, ClassNotFoundException
    {
        return super.readVersion( self, input, version, compound, with_delim );
    }




    boolean readOldVersion( ObjectInput input, long version, boolean compound, boolean with_delim )
        throws IOException, ClassNotFoundException
    {

        // Any version without a dedicated reader is rejected here.
        throw new InvalidClassException( CLASSNAME, "Local class not compatible:"
            + " stream classdesc externalizationVersionUID=" + version
            + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID );
    }



}
