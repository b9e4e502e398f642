package wt.workflow.engine;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EnumeratedTypeUtil;
import wt.fc.EvolvableHelper;
import wt.fc.PersistenceHelper;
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
 * Base holding the fields of an assignment audit event: the role, the previous and new assignee,
 * the reassignment comment and the action taken. It has two stored forms, an Externalizable stream
 * and datastore columns, and each keeps its own fixed field order.
 */
public abstract class _WfAssignmentEventAudit extends WfEventAudit implements LWWfAssignmentEventAuditIfc,Externalizable {
  static final long serialVersionUID =	1;
  static final String RESOURCE = "wt.workflow.engine.engineResource";
  static final String CLASSNAME = WfAssignmentEventAudit.class.getName ();
  
  public static final String ROLE = "role";
  
  Role role;
  /**
    Returns the value of role.
    @return wt.project.Role
  **/
  public Role getRole () {
    return role;
  }
  /**
    Sets the value of role.
    @param value The value to set.
  **/
  public void setRole (Role value) {
    role = value;
  }

  public static final String OLD_ASSIGNEE_REF = "oldAssigneeRef";
  
  WTPrincipalReference oldAssigneeRef;
  /**
    Returns the value of oldAssigneeRef.
    @return wt.org.WTPrincipalReference
  **/
  @Override
  public WTPrincipalReference getOldAssigneeRef () {
    return oldAssigneeRef;
  }
  /**
    Sets the value of oldAssigneeRef.
    @param value The value to set.
  **/
  public void setOldAssigneeRef (WTPrincipalReference value) {
    oldAssigneeRef = value;
  }

  public static final String NEW_ASSIGNEE_REF = "newAssigneeRef";
  
  WTPrincipalReference newAssigneeRef;
  /**
    Returns the value of newAssigneeRef.
    @return wt.org.WTPrincipalReference
  **/
  @Override
  public WTPrincipalReference getNewAssigneeRef () {
    return newAssigneeRef;
  }
  /**
    Sets the value of newAssigneeRef.
    @param value The value to set.
  **/
  public void setNewAssigneeRef (WTPrincipalReference value) {
    newAssigneeRef = value;
  }

  public static final String REASSIGN_COMMENT = "reassignComment";
  /**
   * -1 marks the limit as not yet looked up. Any value below 1 makes the validator fetch it again.
   */
  static int REASSIGN_COMMENT_UPPER_LIMIT = -1;
  
  String reassignComment;
  /**
    Returns the value of reassignComment.
    @return String
  **/
  @Override
  public String getReassignComment () {
    return reassignComment;
  }
  /**
    Sets the value of reassignComment.
    @param value The value to set.
  **/
  public void setReassignComment (String value) throws WTPropertyVetoException {
    // Validation runs before the assignment, so a rejected value leaves the old comment in place.
    reassignCommentValidate (value);
    reassignComment = value;
  }

  void reassignCommentValidate (String value) throws WTPropertyVetoException {
    // Fetched once from the property's introspected "UpperLimit". If introspection fails, 2000 is
    // used instead.
    if (REASSIGN_COMMENT_UPPER_LIMIT < 1) {
      try {
        Object uL = WTIntrospector.getClassInfo (CLASSNAME).getPropertyDescriptor ("reassignComment").getValue ("UpperLimit");
        REASSIGN_COMMENT_UPPER_LIMIT = ((Integer) uL).intValue();
      }
      catch (WTIntrospectionException e) { REASSIGN_COMMENT_UPPER_LIMIT = 2000; }
    }
    // Null always passes. The limit shown in the message is the smaller of the property limit and
    // the database string size divided by the maximum bytes per character. The message therefore
    // never offers more characters than a column can hold.
    if (value != null && !PersistenceHelper.checkStoredLength (value.toString(), REASSIGN_COMMENT_UPPER_LIMIT, true)) throw new WTPropertyVetoException ("wt.introspection.introspectionResource", "20", new Object[]{new PropertyDisplayName (CLASSNAME, "reassignComment"), String.valueOf (Math.min (REASSIGN_COMMENT_UPPER_LIMIT, PersistenceHelper.DB_MAX_SQL_STRING_SIZE/PersistenceHelper.DB_MAX_BYTES_PER_CHAR))}, new PropertyChangeEvent (this, "reassignComment", reassignComment, value));
  }

  public static final String ACTION_PERFORMED = "actionPerformed";
  static int ACTION_PERFORMED_UPPER_LIMIT = -1;
  
  String actionPerformed;
  /**
    Returns the value of actionPerformed.
    @return String
  **/
  @Override
  public String getActionPerformed () {
    return actionPerformed;
  }
  /**
    Sets the value of actionPerformed.
    @param value The value to set.
  **/
  public void setActionPerformed (String value) throws WTPropertyVetoException {
    actionPerformedValidate (value);
    actionPerformed = value;
  }

  void actionPerformedValidate (String value) throws WTPropertyVetoException {
    // Same lazy lookup as the comment limit, with a fallback of 200.
    if (ACTION_PERFORMED_UPPER_LIMIT < 1) {
      try {
        Object uL = WTIntrospector.getClassInfo (CLASSNAME).getPropertyDescriptor ("actionPerformed").getValue ("UpperLimit");
        ACTION_PERFORMED_UPPER_LIMIT = ((Integer) uL).intValue();
      }
      catch (WTIntrospectionException e) { ACTION_PERFORMED_UPPER_LIMIT = 200; }
    }
    if (value != null && !PersistenceHelper.checkStoredLength (value.toString(), ACTION_PERFORMED_UPPER_LIMIT, true)) throw new WTPropertyVetoException ("wt.introspection.introspectionResource", "20", new Object[]{new PropertyDisplayName (CLASSNAME, "actionPerformed"), String.valueOf (Math.min (ACTION_PERFORMED_UPPER_LIMIT, PersistenceHelper.DB_MAX_SQL_STRING_SIZE/PersistenceHelper.DB_MAX_BYTES_PER_CHAR))}, new PropertyChangeEvent (this, "actionPerformed", actionPerformed, value));
  }

  /**
    Returns the logical identifier of the class.
  **/
  @Override
  public String getConceptualClassname () {
    return CLASSNAME;
  }

  /**
    Returns the persistence information for the class.
  **/
  @Override
  public ClassInfo getClassInfo () throws WTIntrospectionException {
    return WTIntrospector.getClassInfo (getConceptualClassname());
  }

  @Override
  public String getType() {
    try {
      return getClassInfo().getDisplayName();
    } catch (WTIntrospectionException e) {
      // Used when introspection cannot give a display name: the segment of the class name after
      // '.'.
      return WTStringUtilities.tail (getConceptualClassname(), '.');
    }
  }

  /**
    Writes the <code>Externalizable</code> form for out to the provided <code>ObjectOutput</code>.
    @param out the <code>ObjectOutput</code> to which the <code>Externalizable</code> form is written.
  **/
  @Override
  public void writeExternal (ObjectOutput out) throws IOException {
    // The version ID goes first because readExternal reads it before anything else to choose the
    // reader.
    out.writeLong (EXTERNALIZATION_VERSION_UID);
    super.writeExternal (out);
    // This order must match readVersion3286931301132542336L. The role goes out as its string
    // value, and a null role stays null.
    out.writeObject (actionPerformed);
    out.writeObject (newAssigneeRef);
    out.writeObject (oldAssigneeRef);
    out.writeObject (reassignComment);
    out.writeObject (role == null ? null : role.getStringValue ());
  }

  protected void super_writeExternal_WfAssignmentEventAudit (ObjectOutput out) throws IOException  {
    super.writeExternal (out);
  }

  /**
    Restores the state of this object from the provided <code>ObjectInput</code>.
    @param in the <code>ObjectInput</code> from which the object's new state is found.
  **/
  @Override
  public void readExternal (ObjectInput in) throws IOException, ClassNotFoundException  {
    long readSerialVersionUID = in.readLong ();
    // Both flags are false: the stream need not be the latest version, and the superclass part has
    // not been read yet, so the chosen reader reads it.
    readVersion ((WfAssignmentEventAudit) this, in, readSerialVersionUID, false, false);
  }

  protected void super_readExternal_WfAssignmentEventAudit (ObjectInput in) throws IOException, ClassNotFoundException  {
    super.readExternal (in);
  }

  /**
    Writes the persistable form of this object to the provided <code>PersistentStoreIfc</code>.
    @param pout the <code>PersistentStoreIfc</code> to which the persistable form is written.
  **/
  @Override
  public void writeExternal (PersistentStoreIfc pout) throws SQLException, DatastoreException {
    super.writeExternal (pout);
    pout.setString ("actionPerformed", actionPerformed);
    pout.writeObject ("newAssigneeRef", newAssigneeRef, WTPrincipalReference.class, false);
    pout.writeObject ("oldAssigneeRef", oldAssigneeRef, WTPrincipalReference.class, false);
    pout.setString ("reassignComment", reassignComment);
    pout.setString ("role", role == null ? null : role.toString ());
  }

  /**
    Restores the state of this object from the provided <code>PersistentRetrieveIfc</code>.
    @param pin the <code>PersistentRetrieveIfc</code> from which the object's new state is found.
  **/
  @Override
  public void readExternal (PersistentRetrieveIfc pin) throws SQLException, DatastoreException {
    super.readExternal (pin);
    actionPerformed = pin.getString ("actionPerformed");
    newAssigneeRef = (WTPrincipalReference)pin.readObject ("newAssigneeRef", newAssigneeRef, WTPrincipalReference.class, false);
    oldAssigneeRef = (WTPrincipalReference)pin.readObject ("oldAssigneeRef", oldAssigneeRef, WTPrincipalReference.class, false);
    reassignComment = pin.getString ("reassignComment");
    String roleStringValue = pin.getString ("role");
    if (roleStringValue != null) {
      // The constrained enum for this class's "role" property is tried first, then Role.toRole. A
      // null column leaves role as it was.
      role = (Role) ClassInfo.getConstrainedEnum (getClass (), "role", roleStringValue);
      if (role == null) {
        role = Role.toRole (roleStringValue);
      }
    }
  }

  /**
   * Reader for the current stream version. When superSuperHasRead is true, the superclass part is
   * taken as already consumed and is skipped.
   */
  boolean readVersion3286931301132542336L (ObjectInput in, long readSerialVersionUID, boolean superSuperHasRead) throws IOException, ClassNotFoundException {
    if (!superSuperHasRead) {
      super.readExternal (in);
    }
    actionPerformed = (String) in.readObject ();
    newAssigneeRef = (WTPrincipalReference) in.readObject ();
    oldAssigneeRef = (WTPrincipalReference) in.readObject ();
    reassignComment = (String) in.readObject ();
    {
      String roleStringValue = (String) in.readObject ();
      try {
        // Falls back to Role.toRole when the value is not a registered enumerated type.
        role = (Role) EnumeratedTypeUtil.toEnumeratedType (roleStringValue);
      }
      catch (WTInvalidParameterException e) {
        role = Role.toRole (roleStringValue);
      }
    }
    return true;
  }

  /**
   * Externalization ID of an older stream layout that readVersion still accepts.
   */
  static final long serialVersionUID23 =	995686826672833738L;

  /**
    Superclass call for version response method.
  **/
  protected boolean super_readVersion_WfAssignmentEventAudit (_WfAssignmentEventAudit sub, ObjectInput in, long readSerialVersionUID, boolean superSuperHasRead, boolean mustBeLatest) throws IOException, ClassNotFoundException {
    return super.readVersion (sub, in, readSerialVersionUID, superSuperHasRead, mustBeLatest);
  }

  /**
    Reads this class's fields for the externalization version found in the stream.
    @param in the <code>ObjectInput</code> from which the object's new state is found.
    @param readSerialVersionUID the externalization version ID of the data retrieved from the <code>ObjectInput</code>.
  **/
  protected boolean readVersion (WfAssignmentEventAudit sub, ObjectInput in, long readSerialVersionUID, boolean mustBeLatest, boolean superSuperHasRead) throws IOException, ClassNotFoundException {
    boolean rewriteRequested = false;
    if (readSerialVersionUID == EXTERNALIZATION_VERSION_UID) {
      return readVersion3286931301132542336L (in, readSerialVersionUID, superSuperHasRead);
    }
    if (readSerialVersionUID == EXTERNALIZATION_VERSION_UID) {
      return ((WfAssignmentEventAudit)this).readVersion3286931301132542336L (in, readSerialVersionUID, superSuperHasRead);
    }
    if (readSerialVersionUID == serialVersionUID23) {
      // The reader for this older layout is reached through the WfAssignmentEventAudit type.
      return ((WfAssignmentEventAudit)this).readVersion995686826672833738L (in, readSerialVersionUID, superSuperHasRead);
    }
    else {
      // Any other ID goes to readOldVersion. Here that always throws InvalidClassException, so the
      // rewrite request below is reached only if an override returns.
      rewriteRequested = readOldVersion (in, readSerialVersionUID, mustBeLatest, superSuperHasRead);
      // An older-layout blob read from the datastore is flagged to be rewritten in the current
      // layout.
      if (in instanceof PDSObjectInput) EvolvableHelper.requestRewriteOfEvolvedBlobbedObject ();
      return rewriteRequested;
    }
  }

  @Override
  boolean readOldVersion (ObjectInput in, long readSerialVersionUID, boolean readOppositeByteOrder, boolean superSuperHasRead) throws IOException, ClassNotFoundException {
    throw new InvalidClassException (CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="+readSerialVersionUID+" local class externalizationVersionUID="+EXTERNALIZATION_VERSION_UID);
  }

  /**
   * Must change whenever the streamed field list or order changes. The previous value then needs
   * its own branch in readVersion.
   */
  public static final long EXTERNALIZATION_VERSION_UID =	3286931301132542336L;
}
