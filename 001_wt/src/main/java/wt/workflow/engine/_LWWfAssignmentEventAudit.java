package wt.workflow.engine;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.sql.Timestamp;

import wt.fc.EnumeratedTypeUtil;
import wt.fc.EvolvableHelper;
import wt.fc.PersistenceHelper;
import wt.fc.WTObject;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.org.WTPrincipalReference;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.project.Role;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

/**
 * Auditing events record activity assignments.
 * It is a base class for generated <code>LWWfAssignmentEventAudit</code>
 * 
 *
 * @see LWWfAssignmentEventAuditIfc
 *
 */
public abstract class _LWWfAssignmentEventAudit extends WTObject implements wt.workflow.engine.LWWfAssignmentEventAuditIfc, Externalizable 
{

    /**
     * A <code>key</code> corresponding to the activity.
     */

    public static final String ACTIVITY_KEY = "activityKey";
	long activityKey;

    public long getActivityKey() {
        return activityKey;
    }
    public void setActivityKey ( long activityKey ) {
        this.activityKey = activityKey;
    }

     /**
     * The name of this activity
     */

    public static final String ACTIVITY_NAME = "activityName";
    static int ACTIVITY_NAME_UPPER_LIMIT = -1;
	String activityName;

    public String getActivityName() {
        return activityName;
    }
    public void setActivityName ( String activityName0 ) {
        this.activityName = activityName0;
    }

   /**
     * The role to which this activity is assigned.
     */

    public static final String ROLE = "role";
	Role role;
 
    public Role getRole() {
        return role;
    }
    public void setRole ( Role role0 ) {
        this.role = role0;
    }

   /**
     * The previous assignee, possibly <code>null</code>.
     */

    public static final String OLD_ASSIGNEE_REF = "oldAssigneeRef";
	WTPrincipalReference oldAssigneeRef;

    public WTPrincipalReference getOldAssigneeRef() {
        return oldAssigneeRef;
    }
    public void setOldAssigneeRef ( WTPrincipalReference oldAssigneeRef0 ) {
        this.oldAssigneeRef = oldAssigneeRef0;
    }

   /**
     * The new assignee.
     */

    public static final String NEW_ASSIGNEE_REF = "newAssigneeRef";
	WTPrincipalReference newAssigneeRef;

    public WTPrincipalReference getNewAssigneeRef() {
        return newAssigneeRef;
    }
    public void setNewAssigneeRef ( WTPrincipalReference newAssigneeRef0 ) {
        this.newAssigneeRef = newAssigneeRef0;
    }

   /**
     * The audit comment provided by the user when reassigning this activity.
     */

    public static final String REASSIGN_COMMENT = "reassignComment";
    static int REASSIGN_COMMENT_UPPER_LIMIT = -1;
	String reassignComment;

    public String getReassignComment() {
        return reassignComment;
    }
    public void setReassignComment ( String reassignComment0 ) throws WTPropertyVetoException {
        // Validation runs before the assignment, so a vetoed value leaves the current comment
        // unchanged.
        reassignCommentValidate(reassignComment0);
        this.reassignComment = reassignComment0;
    }
    
    void reassignCommentValidate(String value) throws wt.util.WTPropertyVetoException {
        // The limit is loaded once and cached in this static field. Any value below 1, such as the
        // initial -1, means it has not been loaded yet. If introspection fails, the limit falls
        // back to 2000.
        if (REASSIGN_COMMENT_UPPER_LIMIT < 1) {
            try {
                // The limit is the "UpperLimit" value on the reassignComment property descriptor,
                // and the cast expects it to be an Integer.
                REASSIGN_COMMENT_UPPER_LIMIT = ((Integer) WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor("reassignComment").getValue("UpperLimit")).intValue();
            } catch (WTIntrospectionException e) {
                REASSIGN_COMMENT_UPPER_LIMIT = 2000;
            }
        }
        // A null comment is always accepted. Any other value must pass
        // PersistenceHelper.checkStoredLength against the limit.
        if ((value != null) && !PersistenceHelper.checkStoredLength(value.toString(),REASSIGN_COMMENT_UPPER_LIMIT, true)) {
            // The message reports the smaller of the limit and DB_MAX_SQL_STRING_SIZE /
            // DB_MAX_BYTES_PER_CHAR. With a limit of 2000 and a quotient of 1333, it reports 1333.
            // The change event carries both the current value and the rejected one.
            throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", "20", new Object[] {new PropertyDisplayName(CLASSNAME,"reassignComment"), String.valueOf (Math.min( REASSIGN_COMMENT_UPPER_LIMIT, (PersistenceHelper.DB_MAX_SQL_STRING_SIZE/PersistenceHelper.DB_MAX_BYTES_PER_CHAR)) )}, new java.beans.PropertyChangeEvent(this, "reassignComment", reassignComment, value));
        }      
    }
       

   /**
     * The action that produced this audit event.

     */

    public static final String ACTION_PERFORMED = "actionPerformed";
    static int ACTION_PERFORMED_UPPER_LIMIT = -1;
	String actionPerformed;

    public String getActionPerformed() {
        return actionPerformed;
    }
    public void setActionPerformed ( String actionPerformed0 ) throws WTPropertyVetoException {
        // Validation runs before the assignment, so a vetoed value leaves the current action
        // unchanged.
        actionPerformedValidate(actionPerformed0);
        this.actionPerformed = actionPerformed0;
    }
    
    void actionPerformedValidate(String value) throws wt.util.WTPropertyVetoException {
        // This uses the same lazy, cached loading as reassignComment, except that the fallback
        // limit is 200.
        if (ACTION_PERFORMED_UPPER_LIMIT < 1) {
            try {
                ACTION_PERFORMED_UPPER_LIMIT = ((Integer) WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor("actionPerformed").getValue("UpperLimit")).intValue();
            } catch (WTIntrospectionException e) {
                ACTION_PERFORMED_UPPER_LIMIT = 200;
            }
        }
        // A null action is always accepted. Any other value must fit the limit as measured by
        // PersistenceHelper.checkStoredLength.
        if ((value != null) && !PersistenceHelper.checkStoredLength(value.toString(),ACTION_PERFORMED_UPPER_LIMIT, true)) {
            throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", "20", new Object[] {new PropertyDisplayName(CLASSNAME,"actionPerformed"), String.valueOf (Math.min( ACTION_PERFORMED_UPPER_LIMIT, (PersistenceHelper.DB_MAX_SQL_STRING_SIZE/PersistenceHelper.DB_MAX_BYTES_PER_CHAR)) )}, new java.beans.PropertyChangeEvent(this, "actionPerformed", actionPerformed, value));
        }      
    }
       

   /**
     * A <code>key</code> corresponding to the process.
     */

    public static final String PROCESS_KEY = "processKey";
	long processKey;

    public long getProcessKey() {
        return processKey;
    }
    public void setProcessKey ( long processKey0 ) {
        this.processKey = processKey0;
    }

   /**
     * The process name.
     */

    public static final String PROCESS_NAME = "processName";
    static int PROCESS_NAME_UPPER_LIMIT = -1;
	String processName;

    public String getProcessName() {
        return processName;
    }
    public void setProcessName ( String processName0 ) {
        this.processName = processName0;
    }

   /**
     * The user who caused this audit event to be generated.
     */

    public static final String USER_REF = "userRef";
	WTPrincipalReference userRef;

    public WTPrincipalReference getUserRef() {
        return userRef;
    }
    public void setUserRef ( WTPrincipalReference userRef0 ) {
        this.userRef = userRef0;
    }

   /**
     * The id of the related assignment audit record.
     */

    public static final String ASSIGNMENT_AUDIT_ID = "assignmentAuditId";
	long assignmentAuditId;

    public long getAssignmentAuditId() {
        return assignmentAuditId;
    }
    public void setAssignmentAuditId ( long assignmentAuditId0 ) {
        this.assignmentAuditId = assignmentAuditId0;
    }

   /**
     * The time at which activity was assigned
     */

    public static final String TIMESTAMP = "timestamp";
	java.sql.Timestamp timestamp;

    public java.sql.Timestamp getTimestamp() {
        return timestamp;
    }
    public void setTimestamp ( java.sql.Timestamp timestamp0 ) {
        this.timestamp = timestamp0;
    }

    public static final String REPOSITORY_ID = "repositoryId";
	long repositoryId;

    public long getRepositoryId() {
        return repositoryId;
    }
    public void setRepositoryId ( long repositoryId0 ) throws WTPropertyVetoException {
        repositoryIdValidate(repositoryId0);
        this.repositoryId = repositoryId0;
    }
    
    void repositoryIdValidate(long value) throws wt.util.WTPropertyVetoException { }
       

     /**
     * Serialization version UID.
     */
    static final long serialVersionUID = 1;
    /**
     * The Filename of the ResourceBundle for this class
     */
    static final String  RESOURCE = "wt.workflow.engine.engineResource";
    /**
     * The name of this class.
     */
    static final String  CLASSNAME = LWWfAssignmentEventAudit.class.getName();

    /**
     * Get the name of this class.
     *
     * @return the name of this class.
     * @see    wt.introspection.ClassInfo#getConceptualClassname()
     */
    public String getConceptualClassname()
    {
        // CLASSNAME comes from the concrete LWWfAssignmentEventAudit, so introspection and the
        // length limits look up that class's properties.
        return _LWWfAssignmentEventAudit.CLASSNAME;
    }
    /** 
     *   Return the ClassInfo object describing this class.
     *
     *
     * @return the ClassInfo object describing this class.
     *
     * @throws  WTIntrospectionException  if ClassInfo cannot be created.
     *
     * @see     wt.introspection.WTIntrospector#getClassInfo(String classname)
     */
    public ClassInfo getClassInfo()
        throws WTIntrospectionException
    {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }
    /**
     *   Output a String representing the type of this object.
     *   If the IntroSpectionService is unable to find the type of
     *   this object it will output the unqualified classname.
     * @return String representing the type of this object
     */
    public String getType()
    {
        try {
            return getClassInfo().getDisplayName();
        }
        catch(WTIntrospectionException e){
            // An introspection failure is not passed on. The part of the name after the last dot
            // is returned instead, so "wt.workflow.engine.LWWfAssignmentEventAudit" gives
            // "LWWfAssignmentEventAudit".
            return WTStringUtilities.tail(getConceptualClassname(), '.');
        }
    }
    
    /** 
     * Externalization version identifier.
     */
    public static final long EXTERNALIZATION_VERSION_UID = -7843677223056497572L;
    /** 
     * Writes the externalization version, the superclass fields and this
     * object's nonstatic, nontransient fields to an output stream.
     */
    @Override
    public void writeExternal(ObjectOutput output)
        throws IOException 
    {
        // The order of the writes below is the stream format. readVersion_7843677223056497572L
        // reads the same fields in the same order. Adding, removing or reordering a field needs a
        // matching change there and a new EXTERNALIZATION_VERSION_UID.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(actionPerformed);
        output.writeLong(activityKey);
        output.writeObject(activityName);
        output.writeLong(assignmentAuditId);
        output.writeObject(newAssigneeRef);
        output.writeObject(oldAssigneeRef);
        output.writeLong(processKey);
        output.writeObject(processName);
        output.writeObject(reassignComment);
        output.writeLong(repositoryId);
        // Role is written as its string value, or null when there is no role, and is rebuilt from
        // that string on read.
        output.writeObject((role == null) ? null : role.getStringValue());
        output.writeObject(timestamp);
        output.writeObject(userRef);
    }
    /**
     * Not used by PersistenceManager.
     */
    protected void super_writeExternal_LWWfAssignmentEventAudit(ObjectOutput output)
        throws IOException
    {
        super.writeExternal(output);
    }
    /**
     * Reads the externalization version from an input stream and then
     * the fields of that version.
     */ 
    @Override
    public void readExternal(ObjectInput input)
        throws IOException, ClassNotFoundException
    {
        long theVersionUID = input.readLong();
        readVersion((LWWfAssignmentEventAudit) this, input, theVersionUID, false, false);
    }
    /**
     * Not used by PersistenceManager.
     */
    protected void super_readExternal_LWWfAssignmentEventAudit(ObjectInput input)
        throws IOException, ClassNotFoundException
    {
        super.readExternal(input);
    }
    /**
     * This method is used by <code>PersistenceManager</code> to write 
     * an <code>Externalizable</code> object to the specified 
     * <code>PeristentStoreIfc</code>.
     * @see wt.pom.PersistenceManager
     */
    public void writeExternal(PersistentStoreIfc store)
        throws SQLException, DatastoreException 
    {
        super.writeExternal(store);
        // The column names here must match the ones read in readExternal(PersistentRetrieveIfc).
        store.setString("actionPerformed", actionPerformed);
        store.setLong("activityKey", activityKey);
        store.setString("activityName", activityName);
        store.setLong("assignmentAuditId", assignmentAuditId);
        store.writeObject("newAssigneeRef", newAssigneeRef, WTPrincipalReference.class, false);
        store.writeObject("oldAssigneeRef", oldAssigneeRef, WTPrincipalReference.class, false);
        store.setLong("processKey", processKey);
        store.setString("processName", processName);
        store.setString("reassignComment", reassignComment);
        store.setLong("repositoryId", repositoryId);
        // Role is stored as a string column, null when unset, and is converted back to a Role on
        // retrieval.
        store.setString("role", (role == null) ? null : role.toString());
        store.setTimestamp("timestamp", timestamp);
        store.writeObject("userRef", userRef, WTPrincipalReference.class, false);
    }
    /**
     * This method is used by <code>PersistenceManager</code> to read 
     * an <code>Externalizable</code> object from the specified 
     * <code>PersistentRetrieveIfc</code>.
     */
    public void readExternal(PersistentRetrieveIfc store)
        throws SQLException, DatastoreException 
    {
        super.readExternal(store);
        actionPerformed = store.getString("actionPerformed");
        activityKey = store.getLong("activityKey");
        activityName = store.getString("activityName");
        assignmentAuditId = store.getLong("assignmentAuditId");
        newAssigneeRef = (WTPrincipalReference) store.readObject("newAssigneeRef", newAssigneeRef, WTPrincipalReference.class, false);
        oldAssigneeRef = (WTPrincipalReference) store.readObject("oldAssigneeRef", oldAssigneeRef, WTPrincipalReference.class, false);
        processKey = store.getLong("processKey");
        processName = store.getString("processName");
        reassignComment = store.getString("reassignComment");
        repositoryId = store.getLong("repositoryId");
        // A null column leaves role as it was instead of clearing it.
        String roleString = store.getString("role");
        if ( roleString != null ) {   
                // The string is first resolved through ClassInfo.getConstrainedEnum for this
                // class's role property. Role.toRole is used only when that lookup returns null.
                role = (Role) ClassInfo.getConstrainedEnum(this.getClass(), "role", roleString);
                if ( role == null ) {
                    // not a constrained value; fall back to a plain role lookup
                    role = Role.toRole(roleString);
                }  
        }                     
        timestamp = store.getTimestamp("timestamp");
        userRef = (WTPrincipalReference) store.readObject("userRef", userRef, WTPrincipalReference.class, false);
    }
    /** 
     * Reads the fields of version -7843677223056497572L of
     * <code>LWWfAssignmentEventAudit</code> from the given input stream. 
     */
    boolean readVersion_7843677223056497572L(ObjectInput input,long readVersionUID, boolean ignoreSuper)
        throws IOException, ClassNotFoundException
   {
        // If ignoreSuper is true, the superclass fields are not read, and the caller must already
        // have consumed them.
        if (!ignoreSuper)
            super.readExternal(input);

        // Simple conversion for String to Role
        String roleString;

        // The fields must be read in exactly the order writeExternal wrote them, because the
        // stream carries no field names.
        actionPerformed = (String) input.readObject();
        activityKey = input.readLong();
        activityName = (String) input.readObject();
        assignmentAuditId = input.readLong();
        newAssigneeRef = (WTPrincipalReference) input.readObject();
        oldAssigneeRef = (WTPrincipalReference) input.readObject();
        processKey = input.readLong();
        processName = (String) input.readObject();
        reassignComment = (String) input.readObject();
        repositoryId = input.readLong();
        
        // EnumeratedTypeUtil.toEnumeratedType is tried first. If it rejects the string with
        // WTInvalidParameterException, Role.toRole is used instead.
        roleString = (String)input.readObject();
        try {
            role = (Role)EnumeratedTypeUtil.toEnumeratedType( roleString );
        } catch (WTInvalidParameterException e) {
            role = Role.toRole(roleString);
        }
                
        timestamp = (java.sql.Timestamp) input.readObject();
        userRef = (WTPrincipalReference) input.readObject();
        return true;
    }
    /** 
     * Reads object's nonstatic, nontransient fields from an input stream
     * according to the specified version.
     * <p> This method is typically invoked by readExternal and persistence 
     * manager to read the contents of the input stream.
     * 
     */
    protected boolean readVersion(LWWfAssignmentEventAudit primordialObject,
                                  ObjectInput input,
                                  long readVersionUID,
                                  boolean skipSuper,
				  boolean ignoreSuper)
        throws IOException, ClassNotFoundException
    {
        // Only this class's current identifier is accepted. Any other version goes to
        // readOldVersion.
        if (readVersionUID == _LWWfAssignmentEventAudit.EXTERNALIZATION_VERSION_UID){
            return readVersion_7843677223056497572L(input, readVersionUID, ignoreSuper);
        }
	boolean readSuperFields = readOldVersion(input, readVersionUID, skipSuper, ignoreSuper);
	if (input instanceof PDSObjectInput) EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
	return readSuperFields;
    }
    /** 
     * Not used by PersistenceManager.
     */
    protected boolean super_readVersion_LWWfAssignmentEventAudit(_LWWfAssignmentEventAudit primordialObject,
                                                              ObjectInput input,
                                                              long readVersionUID,
                                                              boolean skipSuper,
							      boolean ignoreSuper)
        throws IOException, ClassNotFoundException
    {
       return super.readVersion((WTObject) primordialObject, input, readVersionUID, skipSuper,ignoreSuper);
    }
    
    /** 
     * Internal method for reading old versions; rejects any version
     * this class cannot read.
     */    
    boolean readOldVersion(ObjectInput input,
                           long readVersionUID,
                           boolean skipSuper,
                           boolean ignoreSuper) throws IOException, ClassNotFoundException
    {
        // This always throws, so a stream with any other version fails with InvalidClassException.
        // The message names both the stream's identifier and the local one.
        throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc " + "externalizationVersionUID=" + readVersionUID + " local class " + "externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }

}
