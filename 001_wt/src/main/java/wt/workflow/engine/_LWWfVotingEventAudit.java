/*
 * Holds an audit record tying a user's event list, comment, signed flag, required flag and role to
 * a workflow activity and process, along with assignee and user principal references, a timestamp,
 * a repository id and a reference to an LWWorkItem. The setters for the event list, the comment
 * and the work-item reference check their input first and throw WTPropertyVetoException without
 * changing the field when the check fails. Java externalization writes a version number, the
 * superclass data and then the fields in a fixed order that readExternal must match, while a
 * second pair of methods maps the same fields to named store columns. Role and the event list are
 * written as strings and rebuilt from strings on read.
 */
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
import wt.fc.ObjectReference;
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
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;
import wt.workflow.definer.UserEventVector;
import wt.workflow.work.LWWorkItem;

/**
 * Abstract base whose conceptual class name is LWWfVotingEventAudit, and that name is used for
 * introspection lookups and property-limit checks.
 */
public abstract class _LWWfVotingEventAudit extends WTObject implements LWWfVotingEventAuditIfc, Externalizable
{
  static final long serialVersionUID = 1L;
  static final String RESOURCE = "wt.workflow.engine.engineResource";
  static final String CLASSNAME = LWWfVotingEventAudit.class.getName();
  public static final String ACTIVITY_KEY = "activityKey";

  long activityKey;
  public static final String ACTIVITY_NAME = "activityName";
  static int ACTIVITY_NAME_UPPER_LIMIT = -1;
  String activityName;
  public static final String ASSIGNEE_REF = "assigneeRef";

  WTPrincipalReference assigneeRef;
  public static final String PROCESS_KEY = "processKey";

  long processKey;
  public static final String PROCESS_NAME = "processName";
  static int PROCESS_NAME_UPPER_LIMIT = -1;
  String processName;
  public static final String EVENT_LIST = "eventList";
  /**
   * EVENT_LIST_UPPER_LIMIT and USER_COMMENT_UPPER_LIMIT start at -1 and are filled lazily by their
   * validators on first use; being static, the loaded value is shared by every instance.
   */
  static int EVENT_LIST_UPPER_LIMIT = -1;
  UserEventVector eventList;
  public static final String ROLE = "role";
  static int ROLE_UPPER_LIMIT = -1;
  Role role;
  public static final String REQUIRED = "required";

  boolean required;
  public static final String SIGNED = "signed";

  boolean signed;
  public static final String USER_COMMENT = "userComment";
  static int USER_COMMENT_UPPER_LIMIT = -1;
  String userComment;
  public static final String USER_REF = "userRef";

  WTPrincipalReference userRef;
  public static final String TIMESTAMP = "timestamp";

  Timestamp timestamp;
  public static final String REPOSITORY_ID = "repositoryId";

  long repositoryId;
  /**
   * LWWORK_ITEM names the resolved object and LWWORK_ITEM_REFERENCE names the stored reference;
   * only the reference is kept as a field.
   */
  public static final String LWWORK_ITEM = "theLWWorkItem";
  public static final String LWWORK_ITEM_REFERENCE = "theLWWorkItemReference";
  /**
   * Holds a reference rather than the LWWorkItem itself; getLWWorkItem resolves it on each call.
   */
  ObjectReference theLWWorkItemReference;
  /**
   * Written first by writeExternal(ObjectOutput) and matched by readVersion; any other value in a
   * stream is refused with InvalidClassException.
   */
  public static final long EXTERNALIZATION_VERSION_UID = 6400676048026563454L;

  public long getActivityKey()
  {
    return this.activityKey;
  }
  public void setActivityKey(long inValue) {
    this.activityKey = inValue;
  }


  public String getActivityName()
  {
    return this.activityName;
  }
  public void setActivityName(String inValue) {
    this.activityName = inValue;
  }


  @Override
  public WTPrincipalReference getAssigneeRef()
  {
    return this.assigneeRef;
  }
  public void setAssigneeRef(WTPrincipalReference inValue) {
    this.assigneeRef = inValue;
  }


  public long getProcessKey()
  {
    return this.processKey;
  }
  public void setProcessKey(long inValue) {
    this.processKey = inValue;
  }


  public String getProcessName()
  {
    return this.processName;
  }
  public void setProcessName(String inValue) {
    this.processName = inValue;
  }


  public UserEventVector getEventList()
  {
    return this.eventList;
  }
  /**
   * The limit check runs before the assignment, so a rejected list leaves the old one in place,
   * and null is always accepted.
   */
  public void setEventList(UserEventVector inValue) throws WTPropertyVetoException {
    eventListValidate(inValue);
    this.eventList = inValue;
  }
  /**
   * While the cached limit is below 1, this fetches the "UpperLimit" value of the eventList
   * property from introspection, using 4000 if the lookup throws. The list's toString() form is
   * then measured by PersistenceHelper.checkStoredLength against that limit. On failure, the veto
   * message reports the smaller of the limit and DB_MAX_SQL_STRING_SIZE / DB_MAX_BYTES_PER_CHAR;
   * for example, with a limit of 4000 and a quotient of 1000 it reports 1000.
   */
  void eventListValidate(UserEventVector inValue) throws WTPropertyVetoException {
    if (EVENT_LIST_UPPER_LIMIT < 1) {
      try {
        EVENT_LIST_UPPER_LIMIT = ((Integer)WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor("eventList").getValue("UpperLimit")).intValue();
      }
      catch (WTIntrospectionException localIntrospectionException) {
        EVENT_LIST_UPPER_LIMIT = 4000;
      }
    }

    if ((inValue == null) || (PersistenceHelper.checkStoredLength(inValue.toString(), EVENT_LIST_UPPER_LIMIT, true))) {
      return;
    }

    // The PropertyChangeEvent carries the current field as the old value and the rejected input as
    // the new value.
    throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20", new Object[] { new PropertyDisplayName(CLASSNAME, "eventList"), String.valueOf(Math.min(EVENT_LIST_UPPER_LIMIT, PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR)) }, 
      new PropertyChangeEvent(this, "eventList", this.eventList, inValue));
  }

  @Override
  public Role getRole()
  {
    return this.role;
  }
  public void setRole(Role inValue) {
    this.role = inValue;
  }


  public boolean isRequired()
  {
    return this.required;
  }
  public void setRequired(boolean inValue) {
    this.required = inValue;
  }


  public boolean isSigned()
  {
    return this.signed;
  }
  public void setSigned(boolean inValue) {
    this.signed = inValue;
  }


  public String getUserComment()
  {
    return this.userComment;
  }
  public void setUserComment(String inValue) throws WTPropertyVetoException {
    userCommentValidate(inValue);
    this.userComment = inValue;
  }
  /**
   * Applies the same check as eventListValidate to the comment string, with its own cached limit
   * and the same 4000 fallback.
   */
  void userCommentValidate(String inValue) throws WTPropertyVetoException {
    if (USER_COMMENT_UPPER_LIMIT < 1) {
      try {
        USER_COMMENT_UPPER_LIMIT = ((Integer)WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor("userComment").getValue("UpperLimit")).intValue();
      }
      catch (WTIntrospectionException localIntrospectionException) {
        USER_COMMENT_UPPER_LIMIT = 4000;
      }
    }

    if ((inValue == null) || (PersistenceHelper.checkStoredLength(inValue.toString(), USER_COMMENT_UPPER_LIMIT, true))) {
      return;
    }

    throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20", new Object[] { new PropertyDisplayName(CLASSNAME, "userComment"), String.valueOf(Math.min(USER_COMMENT_UPPER_LIMIT, PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR)) }, 
      new PropertyChangeEvent(this, "userComment", this.userComment, inValue));
  }

  @Override
  public WTPrincipalReference getUserRef()
  {
    return this.userRef;
  }
  public void setUserRef(WTPrincipalReference inValue) {
    this.userRef = inValue;
  }


  public Timestamp getTimestamp()
  {
    return this.timestamp;
  }
  public void setTimestamp(Timestamp inValue) {
    this.timestamp = inValue;
  }


  public long getRepositoryId()
  {
    return this.repositoryId;
  }
  public void setRepositoryId(long inValue) throws WTPropertyVetoException {
    repositoryIdValidate(inValue);
    this.repositoryId = inValue;
  }
  void repositoryIdValidate(long inValue) throws WTPropertyVetoException {
  }

  /**
   * Resolves the stored reference with getObject on every call and returns null when no reference
   * is set.
   */
  public LWWorkItem getLWWorkItem()
  {
    return (this.theLWWorkItemReference != null) ? 
      (LWWorkItem)this.theLWWorkItemReference.getObject() : null;
  }
  public ObjectReference getLWWorkItemReference() {
    return this.theLWWorkItemReference;
  }

  /**
   * Wraps a work item in a new ObjectReference, or clears the reference for null, and then goes
   * through the same validation as setLWWorkItemReference.
   */
  public void setLWWorkItem(LWWorkItem ref) throws WTPropertyVetoException, WTException
  {
    setLWWorkItemReference((ref == null) ? null : 
      ObjectReference.newObjectReference(ref));
  }
  public void setLWWorkItemReference(ObjectReference inValue) throws WTPropertyVetoException {
    theLWWorkItemReferenceValidate(inValue);
    this.theLWWorkItemReference = inValue;
  }
  /**
   * Accepts null, a reference whose referenced class is null, or one whose class is LWWorkItem or
   * a subclass of it; any other class raises a veto with resource key "35".
   */
  void theLWWorkItemReferenceValidate(ObjectReference inValue) throws WTPropertyVetoException {
    if ((inValue == null) || (inValue.getReferencedClass() == null) || (LWWorkItem.class.isAssignableFrom(inValue.getReferencedClass())))
      return;

    throw new WTPropertyVetoException("wt.introspection.introspectionResource", "35", new Object[] { new PropertyDisplayName(CLASSNAME, "theLWWorkItemReference"), "ObjectReference" }, new PropertyChangeEvent(this, "theLWWorkItemReference", this.theLWWorkItemReference, inValue));
  }

  @Override
  public String getConceptualClassname()
  {
    return CLASSNAME;
  }
  @Override
  public ClassInfo getClassInfo() throws WTIntrospectionException {
    return WTIntrospector.getClassInfo(getConceptualClassname());
  }
  /**
   * Falls back to the conceptual class name cut at '.' when introspection throws, so callers never
   * see the introspection error.
   */
  @Override
  public String getType() {
    try {
      return getClassInfo().getDisplayName();
    } catch (WTIntrospectionException ex) {
      return WTStringUtilities.tail(getConceptualClassname(), '.');
    }
  }

  @Override
  public void writeExternal(ObjectOutput out) throws IOException {
    // Writes the version first, then the superclass data, then the fields in alphabetical order;
    // readVersion6400676048026563454L must read them in this exact order with the matching
    // primitive or object calls.
    out.writeLong(EXTERNALIZATION_VERSION_UID);
    super.writeExternal(out);
    out.writeLong(this.activityKey);
    out.writeObject(this.activityName);
    out.writeObject(this.assigneeRef);
    out.writeObject(this.eventList);
    out.writeLong(this.processKey);
    out.writeObject(this.processName);
    out.writeLong(this.repositoryId);
    out.writeBoolean(this.required);
    // Role is written as its string value, or null when unset.
    out.writeObject((this.role == null) ? null : this.role.getStringValue());
    out.writeBoolean(this.signed);
    out.writeObject(this.theLWWorkItemReference);
    out.writeObject(this.timestamp);
    out.writeObject(this.userComment);
    out.writeObject(this.userRef);
  }

  /**
   * Lets a subclass call WTObject's externalization directly, skipping this class's fields.
   */
  protected void super_writeExternal_LWWfVotingEventAudit(ObjectOutput out) throws IOException
  {
    super.writeExternal(out);
  }

  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    // Both flags are false, so the version reader first consumes the superclass data.
    long version = in.readLong();
    readVersion((LWWfVotingEventAudit) this, in, version, false, false);
  }

  protected void super_readExternal_LWWfVotingEventAudit(ObjectInput in)
    throws IOException, ClassNotFoundException
  {
    super.readExternal(in);
  }

  /**
   * Reads the current layout: the superclass data is read here only when superVersionRead is
   * false, every field then follows writeExternal's order, and the result is always true.
   */
  boolean readVersion6400676048026563454L(ObjectInput in, long readVersion, boolean superVersionRead) throws IOException, ClassNotFoundException
  {
    if (!(superVersionRead)) {
      super.readExternal(in);
    }
    this.activityKey = in.readLong();
    this.activityName = ((String)in.readObject());
    this.assigneeRef = ((WTPrincipalReference)in.readObject());
    this.eventList = ((UserEventVector)in.readObject());
    this.processKey = in.readLong();
    this.processName = ((String)in.readObject());
    this.repositoryId = in.readLong();
    this.required = in.readBoolean();
    // The role string is converted with EnumeratedTypeUtil first, and with Role.toRole when that
    // throws WTInvalidParameterException.
    String sRole = (String)in.readObject();

    try
    {
      this.role = ((Role)EnumeratedTypeUtil.toEnumeratedType(sRole));
    }
    catch (WTInvalidParameterException e)
    {
      this.role = Role.toRole(sRole);
    }
 
      this.signed = in.readBoolean();
    this.theLWWorkItemReference = ((ObjectReference)in.readObject());
    this.timestamp = ((Timestamp)in.readObject());
    this.userComment = ((String)in.readObject());
    this.userRef = ((WTPrincipalReference)in.readObject());

    return true;
  }

  /**
   * Sends the current version to readVersion6400676048026563454L, passing
   * superCallIsLastReadVersion as its superVersionRead flag; any other version goes to
   * readOldVersion, which throws.
   */
  protected boolean readVersion(LWWfVotingEventAudit obj, ObjectInput in, long readVersion, boolean superVersionRead, boolean superCallIsLastReadVersion) throws IOException, ClassNotFoundException {
    int $revolve_version_check$ = 1;
    boolean callSuperReadVersion = false;
    if (readVersion == EXTERNALIZATION_VERSION_UID) {
      return readVersion6400676048026563454L(in, readVersion, superCallIsLastReadVersion);
    }
    // Any other stream version is rejected by readOldVersion
    callSuperReadVersion = readOldVersion(in, readVersion, superVersionRead, superCallIsLastReadVersion);

    if (in instanceof PDSObjectInput)
      EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
    return callSuperReadVersion;
  }

  /**
   * Exposes the superclass readVersion to subclasses under a distinct name.
   */
  protected boolean super_readVersion_LWWfVotingEventAudit(_LWWfVotingEventAudit obj, ObjectInput in, long readVersion, boolean superVersionRead, boolean superCallIsLastReadVersion) throws IOException, ClassNotFoundException
  {
    return super.readVersion(obj, in, readVersion, superVersionRead, superCallIsLastReadVersion);
  }

  /**
   * Throws InvalidClassException with the stream's version and EXTERNALIZATION_VERSION_UID in the
   * message, so no other layout is read.
   */
  boolean readOldVersion(ObjectInput in, long readVersion, boolean superVersionRead, boolean superCallIsLastReadVersion) throws IOException, ClassNotFoundException {
    throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + readVersion + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
  }

  @Override
  public void writeExternal(PersistentStoreIfc pstore)     throws SQLException, DatastoreException
  {
    // Stores the fields under column names equal to the property-name constants; the event list
    // and role go in as toString() text.
    super.writeExternal(pstore);
    pstore.setLong("activityKey", this.activityKey);
    pstore.setString("activityName", this.activityName);
    pstore.writeObject("assigneeRef", this.assigneeRef, WTPrincipalReference.class, false);
    pstore.setString("eventList", (this.eventList == null) ? 
      null : this.eventList.toString());
    pstore.setLong("processKey", this.processKey);
    pstore.setString("processName", this.processName);
    pstore.setLong("repositoryId", this.repositoryId);
    pstore.setBoolean("required", this.required);
    pstore.setString("role", (this.role == null) ? null : this.role.toString());
    pstore.setBoolean("signed", this.signed);
    // This reference is written with the last flag true, unlike the principal references, and
    // readExternal reads it with the same flag, so the two calls must stay matched.
    pstore.writeObject("theLWWorkItemReference", this.theLWWorkItemReference, ObjectReference.class, true);
    pstore.setTimestamp("timestamp", this.timestamp);
    pstore.setString("userComment", this.userComment);
    pstore.writeObject("userRef", this.userRef, WTPrincipalReference.class, false);
  }

  @Override
  public void readExternal(PersistentRetrieveIfc pstore) throws SQLException, DatastoreException
  {
    // Reads back the columns written by writeExternal(PersistentStoreIfc) under the same names.
    super.readExternal(pstore);
    this.activityKey = pstore.getLong("activityKey");
    this.activityName = pstore.getString("activityName");
    this.assigneeRef = ((WTPrincipalReference)pstore.readObject("assigneeRef", this.assigneeRef, WTPrincipalReference.class, false));
    // The event list is rebuilt from the text its toString() produced on write, and a new
    // UserEventVector is built on every read, even when no list was stored.
    this.eventList = new UserEventVector(pstore.getString("eventList"));
    this.processKey = pstore.getLong("processKey");
    this.processName = pstore.getString("processName");
    this.repositoryId = pstore.getLong("repositoryId");
    this.required = pstore.getBoolean("required");
    // Role is assigned only for a non-null column, so a null column keeps the role the object
    // already had; the constrained-enum lookup comes first and Role.toRole is used when it returns
    // null.
    String roleStr = pstore.getString("role");
    if (roleStr != null) {
      this.role = ((Role)ClassInfo.getConstrainedEnum(getClass(), "role", roleStr));
      if (this.role == null) {
        this.role = Role.toRole(roleStr);
      }
    }
    this.signed = pstore.getBoolean("signed");
    this.theLWWorkItemReference = ((ObjectReference)pstore.readObject("theLWWorkItemReference", this.theLWWorkItemReference, ObjectReference.class, true));
    this.timestamp = pstore.getTimestamp("timestamp");
    this.userComment = pstore.getString("userComment");
    this.userRef = ((WTPrincipalReference)pstore.readObject("userRef", this.userRef, WTPrincipalReference.class, false));
  }

}
