/*
 * Holds the persistent attributes of a workflow work item, such as its role, description,
 * priority, status, owner, delegate and several object references, and moves them in and out of
 * two forms: an object stream and a datastore row. Setters for description, priority and
 * actionPerformed first run a length check whose limit is looked up once through introspection and
 * cached in a static field, with a fixed fallback. Stream writing puts a version UID first, and
 * readExternal uses that UID to pick a matching reader through readVersion. Unknown UIDs end in
 * InvalidClassException. The stream reader must consume fields in exactly the order writeExternal
 * writes them.
 */
package wt.workflow.work;

import java.io.Externalizable;
import java.io.ObjectInput;

import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.PersistentReference;
import wt.fc.WTObject;
import wt.fc.WTStringSet;
import wt.notify.Notifiable;
import wt.org.WTPrincipalReference;
import wt.ownership.Ownable;
import wt.ownership.Ownership;
import wt.pds.PDSObjectInput;
import wt.pds.PDSObjectOutput;
import wt.project.Role;
import wt.recent.RecentlyVisited;
import wt.type.TypeManaged;
import wt.workflow.engine.ProcessData;

/**
 * Base class of <code>WorkItem</code> holding its persistent attributes
 * and their externalization.
 */
public abstract class _WorkItem extends WTObject implements LWWorkItemIfc, Ownable, Notifiable, TypeManaged, RecentlyVisited, Externalizable {
   static final long serialVersionUID = 1L;
   static final String RESOURCE = "wt.workflow.work.workResource";
   /**
    * Resolves to the name of WorkItem in this package; introspection lookups and veto messages use
    * it as the class key.
    */
   static final String CLASSNAME = WorkItem.class.getName();

   public static final String TASK_URLPATH_INFO = "taskURLPathInfo";
   /**
    * Stays at -1 in this class; no validator shown reads it, and setTaskURLPathInfo stores values
    * without a length check.
    */
   static int TASK_URLPATH_INFO_UPPER_LIMIT = -1;
   String taskURLPathInfo;

   public String getTaskURLPathInfo() {
      return taskURLPathInfo;
   }

   public void setTaskURLPathInfo(String taskURLPathInfo) {
      this.taskURLPathInfo = taskURLPathInfo;
   }

   /**
    * The <code>Role</code> of this work item.
    */
   public static final String ROLE = "role";
   Role role;

   public Role getRole() {
      return role;
   }

   /**
    * The validator runs before the assignment, so a veto exception leaves the previous role in
    * place.
    */
   public void setRole(Role role) throws wt.util.WTPropertyVetoException {
      roleValidate(role);
      this.role = role;
   }

   /**
    * Accepts every value, including null; it only gives setRole a validation step to call.
    */
   void roleValidate(Role role) throws wt.util.WTPropertyVetoException {}

   /**
    * A description that explains the work to be done.
    */
   public static final String DESCRIPTION = "description";
   /**
    * -1 means the limit has not been loaded; descriptionValidate fills it in on first use.
    */
   static int DESCRIPTION_UPPER_LIMIT = -1;
   String description;

   public String getDescription() {
      return description;
   }

   public void setDescription(String description) throws wt.util.WTPropertyVetoException {
      descriptionValidate(description);
      // Reached only when descriptionValidate did not throw.
      this.description = description;
   }

   void descriptionValidate(String value) throws wt.util.WTPropertyVetoException {
      // Any value below 1 triggers a fresh lookup, so a failed or non-positive introspection
      // result is retried on the next call.
      if (WorkItem.DESCRIPTION_UPPER_LIMIT < 1) {
         try {
            // Reads the UpperLimit value from the introspected descriptor for description and
            // caches it as an int.
            WorkItem.DESCRIPTION_UPPER_LIMIT = ((Integer) wt.introspection.WTIntrospector.getClassInfo(WorkItem.CLASSNAME)
                  .getPropertyDescriptor("description").getValue("UpperLimit")).intValue();
         }
         catch (wt.introspection.WTIntrospectionException e) {
            // If introspection fails, the limit falls back to 4000 and is cached, so later calls
            // skip the lookup.
            WorkItem.DESCRIPTION_UPPER_LIMIT = 4000;
         }
      }
      // A null description is always accepted; otherwise checkStoredLength decides whether the
      // text fits the limit, and only a failing check leads to the veto.
      if ((value != null) && (!PersistenceHelper.checkStoredLength(value.toString(),
            DESCRIPTION_UPPER_LIMIT, true))) {
         // The message arguments are the display name and the smaller of the limit and
         // DB_MAX_SQL_STRING_SIZE / DB_MAX_BYTES_PER_CHAR. For example, a limit of 4000 and a
         // quotient of 1000 report 1000. The event's old value is still the current field, because
         // the setter has not assigned yet.
         throw new wt.util.WTPropertyVetoException(
               "wt.introspection.introspectionResource",
               "20",
               new Object[] {
                     new wt.introspection.PropertyDisplayName(WorkItem.CLASSNAME,
                           "description"),
                     String.valueOf(Math.min(DESCRIPTION_UPPER_LIMIT,
                           PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR)) },
               new java.beans.PropertyChangeEvent(this, DESCRIPTION, description, value));
      }
   }

   /**
    * Reference to the source of this <code>WorkItem</code> or null.
    */
   public static final String SOURCE = "source";
   ObjectReference source;

   public ObjectReference getSource() {
      return source;
   }

   /**
    * No veto check runs; any reference, or null, is stored as given.
    */
   public void setSource(ObjectReference source) {
      this.source = source;
   }

   /**
    * A String that describes the priority of a <code>WorkItem</code>.
    */
   public static final String PRIORITY = "priority";
   /**
    * Cached the same way as the description limit; priorityValidate falls back to 20 when
    * introspection fails.
    */
   static int PRIORITY_UPPER_LIMIT = -1;
   String priority;

   public String getPriority() {
      return priority;
   }

   public void setPriority(String priority) throws wt.util.WTPropertyVetoException {
      priorityValidate(priority);
      this.priority = priority;
   }

   /**
    * Follows the same steps as descriptionValidate: it lazily loads the limit, accepts null, and
    * vetoes text that checkStoredLength rejects, with an event carrying the old and new priority.
    */
   void priorityValidate(String value) throws wt.util.WTPropertyVetoException {
      if (WorkItem.PRIORITY_UPPER_LIMIT < 1) {
         try {
            WorkItem.PRIORITY_UPPER_LIMIT = ((Integer) wt.introspection.WTIntrospector.getClassInfo(
                  WorkItem.CLASSNAME).getPropertyDescriptor("priority").getValue("UpperLimit")).intValue();
         }
         catch (wt.introspection.WTIntrospectionException e) {
            WorkItem.PRIORITY_UPPER_LIMIT = 20;
         }
      }
      if ((value != null) && (!PersistenceHelper.checkStoredLength(value.toString(),
            PRIORITY_UPPER_LIMIT, true))) {
         throw new wt.util.WTPropertyVetoException(
               "wt.introspection.introspectionResource",
               "20",
               new Object[] {
                     new wt.introspection.PropertyDisplayName(WorkItem.CLASSNAME,
                           "priority"),
                     String.valueOf(Math.min(PRIORITY_UPPER_LIMIT,
                           PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR)) },
               new java.beans.PropertyChangeEvent(this, PRIORITY, priority, value));
      }
   }

   /**
    * A truth value that indicates the required status of the <code>WorkItem
    * </code>.
    */
   public static final String REQUIRED = "required";
   /**
    * Defaults to false until set or read back from storage.
    */
   boolean required = false;

   public boolean isRequired() {
      return required;
   }

   public void setRequired(boolean required) throws wt.util.WTPropertyVetoException {
      requiredValidate(required);
      this.required = required;
   }

   /**
    * Always accepts the value, so setRequired cannot fail on its own input.
    */
   void requiredValidate(boolean required) throws wt.util.WTPropertyVetoException {}

   /**
    * The name of the user who completed the <code>WorkItem</code>.
    */
   public static final String COMPLETED_BY = "completedBy";
   static int COMPLETED_BY_UPPER_LIMIT = -1;
   /**
    * No setter exists in this class; only the stream and datastore readers assign it.
    */
   String completedBy;

   public String getCompletedBy() {
      return completedBy;
   }

   /**
    * The business object to whom work is being performed.
    */
   public static final String PRIMARY_BUSINESS_OBJECT = "primaryBusinessObject";
   /**
    * Persisted through the datastore with PersistentReference as the declared type, and written to
    * the stream as a plain object.
    */
   PersistentReference primaryBusinessObject;

   public PersistentReference getPrimaryBusinessObject() {
      return primaryBusinessObject;
   }

   public void setPrimaryBusinessObject(PersistentReference primaryBusinessObject) {
      this.primaryBusinessObject = primaryBusinessObject;
   }

   /**
    * The parent work activity.
    */
   public static final String PARENT_WA = "parentWA";
   ObjectReference parentWA;

   public ObjectReference getParentWA() {
      return parentWA;
   }

   public void setParentWA(ObjectReference parentWA) throws wt.util.WTPropertyVetoException {
      parentWAValidate(parentWA);
      this.parentWA = parentWA;
   }

   /**
    * Always accepts the reference, null included.
    */
   void parentWAValidate(ObjectReference reference) throws wt.util.WTPropertyVetoException {}

   /**
    * The status of the work item.
    */
   public static final String STATUS = "status";
   /**
    * New instances start as POTENTIAL. The datastore reader replaces this only when the stored
    * column is non-null.
    */
   WfAssignmentState status = WfAssignmentState.POTENTIAL;

   public WfAssignmentState getStatus() {
      return status;
   }

   public void setStatus(WfAssignmentState status) {
      this.status = status;
   }

   public static final String VARIABLE_PERMISSION_MAP = "variablePermissionMap";
   /**
    * Stored as a small object in the datastore and as a plain object in the stream; only this
    * class and subclasses can reach the accessors.
    */
   VariablePermissionTable variablePermissionMap;
   protected VariablePermissionTable getVariablePermissionMap() {
      return variablePermissionMap;
   }

   protected void setVariablePermissionMap(VariablePermissionTable variablePermissionTable) {
      this.variablePermissionMap = variablePermissionTable;
   }

   /**
    * A truth value that tells whether this WorkItem has been
    * forwarded/reassigned from an original WorkItem.
    */
   public static final String REASSIGNED = "reassigned";
   /**
    * Defaults to false.
    */
   boolean reassigned = false;

   public boolean isReassigned() {
      return reassigned;
   }

   /**
    * set to true if WI was reassigned (forwarded) to another User.
    */
   public void setReassigned(boolean reassigned) throws wt.util.WTPropertyVetoException {
      reassignedValidate(reassigned);
      this.reassigned = reassigned;
   }

   /**
    * Always accepts, so setReassigned always assigns.
    */
   void reassignedValidate(boolean reassigned) throws wt.util.WTPropertyVetoException {}

   public static final String ORIG_OWNER = "origOwner";
   ObjectReference origOwner;

   public ObjectReference getOrigOwner() {
      return origOwner;
   }

   public void setOrigOwner(ObjectReference origOwner) {
      this.origOwner = origOwner;
   }

   public static final String CONTEXT = "context";
   /**
    * The datastore keeps this inline, using the blob$context column as its backing store.
    */
   ProcessData context;

   public ProcessData getContext() {
      return context;
   }

   public void setContext(ProcessData context) {
      this.context = context;
   }

   /**
    * The action that was performed on the WorkItem.
    */
   public static final String ACTION_PERFORMED = "actionPerformed";
   /**
    * Cached like the other string limits; actionPerformedValidate falls back to 200 when
    * introspection fails.
    */
   static int ACTION_PERFORMED_UPPER_LIMIT = -1;
   String actionPerformed;

   public String getActionPerformed() {
      return actionPerformed;
   }

   public void setActionPerformed(String actionPerformed) throws wt.util.WTPropertyVetoException {
      actionPerformedValidate(actionPerformed);
      this.actionPerformed = actionPerformed;
   }

   /**
    * Same check as descriptionValidate, applied to actionPerformed: the limit is loaded lazily,
    * null passes, and overlong text is vetoed before the setter assigns.
    */
   void actionPerformedValidate(String value) throws wt.util.WTPropertyVetoException {
      if (WorkItem.ACTION_PERFORMED_UPPER_LIMIT < 1) {
         try {
            WorkItem.ACTION_PERFORMED_UPPER_LIMIT = ((Integer) wt.introspection.WTIntrospector.getClassInfo(
                  WorkItem.CLASSNAME).getPropertyDescriptor("actionPerformed").getValue("UpperLimit")).intValue();
         }
         catch (wt.introspection.WTIntrospectionException e) {
            WorkItem.ACTION_PERFORMED_UPPER_LIMIT = 200;
         }
      }
      if ((value != null) && (!PersistenceHelper.checkStoredLength(value.toString(),
            ACTION_PERFORMED_UPPER_LIMIT, true))) {
         throw new wt.util.WTPropertyVetoException(
               "wt.introspection.introspectionResource",
               "20",
               new Object[] {
                     new wt.introspection.PropertyDisplayName(WorkItem.CLASSNAME,
                           "actionPerformed"),
                     String.valueOf(Math.min(ACTION_PERFORMED_UPPER_LIMIT,
                           PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR)) },
               new java.beans.PropertyChangeEvent(this, ACTION_PERFORMED, actionPerformed, value));
      }
   }

   /**
    * The principal to whom the task of this work item is delegated.
    */
   public static final String DELEGATE = "delegate";
   /**
    * Written to and read from the stream only when it is not a PDS stream; neither datastore
    * method stores this field.
    */
   WTPrincipalReference delegate;

   public WTPrincipalReference getDelegate() {
      return delegate;
   }

   public void setDelegate(WTPrincipalReference delegate) throws wt.util.WTPropertyVetoException {
      delegateValidate(delegate);
      this.delegate = delegate;
   }

   /**
    * Always accepts the principal reference.
    */
   void delegateValidate(WTPrincipalReference reference) throws wt.util.WTPropertyVetoException {}

   /**
    * Part of both stream and datastore forms, and declared as Ownership when written to the
    * datastore.
    */
   Ownership ownership;

   public Ownership getOwnership() {
      return ownership;
   }

   public void setOwnership(Ownership ownership) {
      this.ownership = ownership;
   }

   static int EVENT_SET_UPPER_LIMIT = -1;
   /**
    * The datastore keeps this as its toString form and rebuilds it through the WTStringSet string
    * constructor on read.
    */
   WTStringSet eventSet;

   public WTStringSet getEventSet() {
      return eventSet;
   }

   public void setEventSet(WTStringSet eventSet) {
      this.eventSet = eventSet;
   }

   /**
    * As written, this returns WorkItem's name whatever the runtime subclass is, so getClassInfo
    * and getType describe WorkItem.
    */
   public String getConceptualClassname() {
      return WorkItem.CLASSNAME;
   }

   public wt.introspection.ClassInfo getClassInfo() throws wt.introspection.WTIntrospectionException {
      return wt.introspection.WTIntrospector.getClassInfo(getConceptualClassname());
   }

   /**
    * Prefers the introspected display name. If introspection fails, it uses WTStringUtilities.tail
    * of the class name with '.' as the separator.
    */
   public String getType() {
      try {
         return (getClassInfo()).getDisplayName();
      }
      catch (wt.introspection.WTIntrospectionException e) {
         return wt.util.WTStringUtilities.tail(getConceptualClassname(), '.');
      }
   }

   /**
    * Written ahead of every stream form. Changing the set or order of fields written below needs a
    * new UID and a reader for it in readVersion, or older streams will no longer load.
    */
   public static final long EXTERNALIZATION_VERSION_UID = 621874764067321655L;

   public void writeExternal(java.io.ObjectOutput output) throws java.io.IOException {
      // The version goes first because readExternal reads it before anything else to choose a
      // reader.
      output.writeLong(EXTERNALIZATION_VERSION_UID);
      // WTObject's part precedes this class's fields; readVersion621874764067321655L skips reading
      // it only when noSuperRead is true.
      super.writeExternal(output);
      // Each field from here on is read back in this same order by readVersion621874764067321655L;
      // reordering one side alone breaks deserialization.
      output.writeObject(actionPerformed);
      output.writeObject(completedBy);
      output.writeObject(context);
      output.writeObject(description);
      output.writeObject(eventSet);
      output.writeObject(origOwner);
      output.writeObject(ownership);
      output.writeObject(parentWA);
      output.writeObject(primaryBusinessObject);
      output.writeObject(priority);
      output.writeBoolean(reassigned);
      output.writeBoolean(required);
      // Enum-like values travel as their string value, or null, and are turned back into types on
      // read.
      output.writeObject(role == null ? null : role.getStringValue());
      output.writeObject(source);
      output.writeObject(status == null ? null : status.getStringValue());
      output.writeObject(taskURLPathInfo);
      output.writeObject(variablePermissionMap);
      // Left out for PDS streams; the reader applies the same test, so both sides stay aligned.
      if (!(output instanceof PDSObjectOutput)) {
         output.writeObject(delegate);
      }
   }

   /**
    * Lets subclass code write only WTObject's part without this class's fields.
    */
   protected void super_writeExternal_WorkItem(java.io.ObjectOutput output) throws java.io.IOException {
      super.writeExternal(output);
   }

   public void readExternal(java.io.ObjectInput input) throws java.io.IOException, java.lang.ClassNotFoundException {
      long version = input.readLong();
      // The two false flags mean a non-local class read in which WTObject's part is still read
      // from the stream.
      readVersion((WorkItem) this, input, version, false, false);
   }

   /**
    * Lets subclass code read only WTObject's part.
    */
   protected void super_readExternal_WorkItem(java.io.ObjectInput input) throws java.io.IOException, java.lang.ClassNotFoundException {
      super.readExternal(input);
   }

   public void writeExternal(wt.pds.PersistentStoreIfc pDSOutput) throws java.sql.SQLException, wt.pom.DatastoreException {
      // Unlike the stream form, no version is written; the columns are named, so their order does
      // not matter here.
      super.writeExternal(pDSOutput);
      pDSOutput.setString("actionPerformed", actionPerformed);
      pDSOutput.setString("completedBy", completedBy);
      pDSOutput.setInlineObject("context", "blob$context", context);
      pDSOutput.setString("description", description);
      // The set is stored as its string form, or null when it is absent.
      pDSOutput.setString("eventSet", eventSet == null ? null : eventSet.toString());
      pDSOutput.writeObject("origOwner", origOwner, ObjectReference.class, true);
      pDSOutput.writeObject("ownership", ownership, Ownership.class, true);
      pDSOutput.writeObject("parentWA", parentWA, ObjectReference.class, true);
      pDSOutput.writeObject("primaryBusinessObject", primaryBusinessObject,
            PersistentReference.class, true);
      pDSOutput.setString("priority", priority);
      pDSOutput.setBoolean("reassigned", reassigned);
      pDSOutput.setBoolean("required", required);
      // Uses toString here, where the stream form uses getStringValue; the datastore reader parses
      // this column through getConstrainedEnum and Role.toRole.
      pDSOutput.setString("role", role == null ? null : role.toString());
      pDSOutput.writeObject("source", source, ObjectReference.class, true);
      pDSOutput.setString("status", status == null ? null : status.toString());
      pDSOutput.setString("taskURLPathInfo", taskURLPathInfo);
      pDSOutput.setSmallObject("variablePermissionMap", variablePermissionMap);
   }

   /**
    * Reads each column by name. Role and status change only when their columns are non-null, so a
    * null column keeps the current value, such as the POTENTIAL default for status.
    */
   public void readExternal(wt.pds.PersistentRetrieveIfc pDSInput) throws java.sql.SQLException, wt.pom.DatastoreException {
      super.readExternal(pDSInput);
      actionPerformed = pDSInput.getString("actionPerformed");
      completedBy = pDSInput.getString("completedBy");
      context = (ProcessData) pDSInput.getInlineObject("context", "blob$context");
      description = pDSInput.getString("description");
      // A WTStringSet is created from the stored string even when the column is null.
      eventSet = new WTStringSet(pDSInput.getString("eventSet"));
      origOwner = (ObjectReference) pDSInput.readObject("origOwner", origOwner,
            ObjectReference.class, true);
      ownership = (Ownership) pDSInput.readObject("ownership", ownership, Ownership.class, true);
      parentWA = (ObjectReference) pDSInput.readObject("parentWA", parentWA, ObjectReference.class, true);
      primaryBusinessObject = (PersistentReference) pDSInput.readObject("primaryBusinessObject",
            primaryBusinessObject, PersistentReference.class, true);
      priority = pDSInput.getString("priority");
      reassigned = pDSInput.getBoolean("reassigned");
      required = pDSInput.getBoolean("required");
      String _tmp0 = pDSInput.getString("role");
      if (_tmp0 != null) {
         // First tries the constrained enum that introspection defines for role on the runtime
         // class; Role.toRole is used only when that lookup yields null.
         role = (Role) wt.introspection.ClassInfo.getConstrainedEnum(getClass(), "role", _tmp0);
         role = role == null ? Role.toRole(_tmp0) : role;
      }
      source = (ObjectReference) pDSInput.readObject("source", source, ObjectReference.class, true);
      String _tmp1 = pDSInput.getString("status");
      if (_tmp1 != null) {
         // Same two-step resolution as role, with WfAssignmentState.toWfAssignmentState as the
         // fallback.
         status = (WfAssignmentState) wt.introspection.ClassInfo.getConstrainedEnum(
               getClass(), "status", _tmp1);
         status = status == null ? WfAssignmentState.toWfAssignmentState(_tmp1) : status;
      }
      taskURLPathInfo = pDSInput.getString("taskURLPathInfo");
      variablePermissionMap = (VariablePermissionTable) pDSInput.getSmallObject("variablePermissionMap");
   }

   /**
    * Reads the layout written by writeExternal for EXTERNALIZATION_VERSION_UID, field by field in
    * the same order, and always returns true on success.
    */
   boolean readVersion621874764067321655L(ObjectInput input, long _readVersion, boolean noSuperRead) throws java.io.IOException, java.lang.ClassNotFoundException {
      // noSuperRead is set when WTObject's part has already been consumed, so it is not read
      // twice.
      if (!noSuperRead) {
         super.readExternal(input);
      }
      actionPerformed = (String) input.readObject();
      completedBy = (String) input.readObject();
      context = (ProcessData) input.readObject();
      description = (String) input.readObject();
      eventSet = (WTStringSet) input.readObject();
      origOwner = (ObjectReference) input.readObject();
      ownership = (Ownership) input.readObject();
      parentWA = (ObjectReference) input.readObject();
      primaryBusinessObject = (PersistentReference) input.readObject();
      priority = (String) input.readObject();
      reassigned = input.readBoolean();
      required = input.readBoolean();
      String _tmp0 = (String) input.readObject();
      // toEnumeratedType rebuilds the role from its stream string. If it throws
      // WTInvalidParameterException, Role.toRole parses the same string.
      try {
         role = (Role) wt.fc.EnumeratedTypeUtil.toEnumeratedType(_tmp0);
      }
      catch (wt.util.WTInvalidParameterException e) {
         role = Role.toRole(_tmp0);
      }
      source = (ObjectReference) input.readObject();
      String _tmp1 = (String) input.readObject();
      // Status is rebuilt the same way, falling back to WfAssignmentState.toWfAssignmentState.
      try {
         status = (WfAssignmentState) wt.fc.EnumeratedTypeUtil.toEnumeratedType(_tmp1);
      }
      catch (wt.util.WTInvalidParameterException e) {
         status = WfAssignmentState.toWfAssignmentState(_tmp1);
      }
      taskURLPathInfo = (String) input.readObject();
      variablePermissionMap = (VariablePermissionTable) input.readObject();
      // Mirrors the PDS test in writeExternal; the delegate is read only from streams that also
      // wrote it.
      if (!(input instanceof PDSObjectInput)) {
         delegate = (WTPrincipalReference) input.readObject();
      }
      return true;
   }

   // Dispatches on the externalization version read from the stream.
   protected boolean readVersion(WorkItem readObj, java.io.ObjectInput input, long _readVersion, boolean localClass, boolean noSuperRead) throws java.io.IOException, java.lang.ClassNotFoundException {
      boolean readOldVersion = true;
      if (_readVersion == 621874764067321655L) {
         return readVersion621874764067321655L(input, _readVersion, noSuperRead);
      }
      if (_readVersion == 6766956989929071622L) {
         return ((WorkItem) this).readVersion6766956989929071622L(input,
               _readVersion, noSuperRead);
      }
      if (_readVersion == 1803105130206756296L) {
         return ((WorkItem) this).readVersion1803105130206756296L(input,
               _readVersion, noSuperRead);
      }
      if (readOldVersion) {
         readOldVersion = readOldVersion(input, _readVersion, localClass, noSuperRead);
         // The rewrite request is made only for PDS input and only if readOldVersion returns
         // normally.
         if (input instanceof PDSObjectInput) {
            wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
         }
      }
      return readOldVersion;
   }

   /**
    * Exposes WTObject's readVersion so subclass code can delegate version handling to it.
    */
   protected boolean super_readVersion_WorkItem(_WorkItem readObj, java.io.ObjectInput input, long _readVersion, boolean localClass, boolean noSuperRead) throws java.io.IOException, java.lang.ClassNotFoundException {
      return super.readVersion(readObj, input, _readVersion, localClass, noSuperRead);
   }

   /**
    * Fails for every UID it receives. The exception message includes both the stream UID and the
    * local UID, which identifies the mismatch.
    */
   boolean readOldVersion(ObjectInput input, long _readVersion, boolean localClass, boolean noSuperRead) throws java.io.IOException, java.lang.ClassNotFoundException {
      throw new java.io.InvalidClassException(CLASSNAME,
            "Local class not compatible: stream classdesc externalizationVersionUID=" + _readVersion + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
   }

}
