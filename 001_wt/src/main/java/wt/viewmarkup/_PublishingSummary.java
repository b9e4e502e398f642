/*
 * Holds the record of one publishing job: who asked for it, from which authoring application and
 * queue, when it was submitted, started and ended, how a worker handled it, the container it
 * belongs to, and its persistence info. Each property has a getter and a setter, and the setter
 * runs that property's validator before it assigns, so a vetoed value never reaches the field.
 * Validators reject null or blank values for required properties and check string lengths against
 * per-property limits. Those limits are loaded lazily through class introspection and cached in
 * static fields shared by all instances. All fields are written and read in two ways: as an
 * ordered object stream headed by a version number, and as named values through the persistent
 * store interfaces.
 */
package wt.viewmarkup;

import java.io.IOException;
import java.sql.Timestamp;

@SuppressWarnings({"deprecation", "unchecked"})
public abstract class _PublishingSummary implements wt.inf.container.WTContained, java.io.Externalizable {
   static final long serialVersionUID = 1L;
   static final String RESOURCE = "wt.viewmarkup.viewmarkupResource";
   // Name of the concrete subclass, used as the key for every WTIntrospector lookup, in every
   // PropertyDisplayName shown in veto messages, and in the InvalidClassException text.
   static final String CLASSNAME = PublishingSummary.class.getName();
   // Public property name; the code below repeats the same literal in introspection lookups, veto
   // events and store columns, so renaming the property means changing all of them together.
   public static final String TYPE_IDENTIFIER = "typeIdentifier";
   // Any value below 1 means the limit has not been loaded yet; the first validation fills it in,
   // and because the field is static, every instance then shares the cached value.
   static int TYPE_IDENTIFIER_UPPER_LIMIT = -1;
   // Optional: its validator lets null through and checks only length.
   String typeIdentifier;

   public String getTypeIdentifier() {
      return typeIdentifier;
   }

   // Validation runs before assignment, so when a WTPropertyVetoException is thrown the field
   // keeps its previous value.
   public void setTypeIdentifier(String typeIdentifier) throws wt.util.WTPropertyVetoException {
      typeIdentifierValidate(typeIdentifier);
      this.typeIdentifier = typeIdentifier;
   }

   void typeIdentifierValidate(String theVal) throws wt.util.WTPropertyVetoException {
      // The limit is read from introspection only while the cache is still below 1; once a
      // positive limit is stored, later calls skip the lookup.
      if (TYPE_IDENTIFIER_UPPER_LIMIT<1) try {
         // Reads the "UpperLimit" value from the property descriptor and unboxes it; the cast
         // expects an Integer there.
         TYPE_IDENTIFIER_UPPER_LIMIT = ((Integer)(wt.introspection.WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor("typeIdentifier").getValue ("UpperLimit"))).intValue();
      } catch (wt.introspection.WTIntrospectionException ex) {
         // Only WTIntrospectionException leads to this default of 200; any other exception from
         // the lookup escapes to the setter's caller.
         TYPE_IDENTIFIER_UPPER_LIMIT = 200;
      }

      // The null test lets an unset value skip the length check. The limit reported in the message
      // is the smaller of the property limit and DB_MAX_SQL_STRING_SIZE / DB_MAX_BYTES_PER_CHAR;
      // for example, a limit of 200 and a quotient of 1000 would report 200.
      if (theVal!=null && !wt.fc.PersistenceHelper.checkStoredLength(theVal.toString(), TYPE_IDENTIFIER_UPPER_LIMIT, true)) {
         // The event's old value is the current field and its new value is the rejected one, so
         // listeners can see both.
         throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", "20", new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, "typeIdentifier"), String.valueOf(Math.min (TYPE_IDENTIFIER_UPPER_LIMIT, wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE / wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR)) }, new java.beans.PropertyChangeEvent(this, "typeIdentifier", typeIdentifier, theVal));
      }
   }

   static int USER_NAME_UPPER_LIMIT = -1;
   public static final String USER_NAME = "userName";
   // Required: null, empty and whitespace-only names are all vetoed.
   String userName;

   public String getUserName() {
      return userName;
   }

   public void setUserName(String userName) throws wt.util.WTPropertyVetoException {
      userNameValidate(userName);
      this.userName = userName;
   }

   // Checks run in order: the blank test first, then the lazily loaded length limit, which has its
   // own cache separate from the other properties.
   void userNameValidate(String theVal) throws wt.util.WTPropertyVetoException {
      // Whitespace counts as blank: "   " trims to length 0 and is rejected with message "22" from
      // the fc resource, the same key used for every missing required value in this class.
      if (theVal==null || theVal.toString().trim().length()==0) {
         throw new wt.util.WTPropertyVetoException("wt.fc.fcResource", "22", new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, "userName") }, new java.beans.PropertyChangeEvent(this, "userName", userName, theVal));
      }

      if (USER_NAME_UPPER_LIMIT<1) try {
         USER_NAME_UPPER_LIMIT = ((Integer)(wt.introspection.WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor("userName").getValue ("UpperLimit"))).intValue();
      } catch (wt.introspection.WTIntrospectionException ex) {
         USER_NAME_UPPER_LIMIT = 200;
      }

      if (theVal!=null && !wt.fc.PersistenceHelper.checkStoredLength(theVal.toString(), USER_NAME_UPPER_LIMIT, true)) {
         throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", "20", new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, "userName"), String.valueOf(Math.min (USER_NAME_UPPER_LIMIT, wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE / wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR)) }, new java.beans.PropertyChangeEvent(this, "userName", userName, theVal));
      }
   }

   static int AUTHORING_APPLICATION_UPPER_LIMIT = -1;
   public static final String AUTHORING_APPLICATION = "authoringApplication";
   // Optional like typeIdentifier: null is accepted and only length is checked, against its own
   // cached limit.
   String authoringApplication;

   public String getAuthoringApplication() {
      return authoringApplication;
   }

   public void setAuthoringApplication(String authoringApplication) throws wt.util.WTPropertyVetoException {
      authoringApplicationValidate(authoringApplication);
      this.authoringApplication = authoringApplication;
   }

   void authoringApplicationValidate(String theVal) throws wt.util.WTPropertyVetoException {
      if (AUTHORING_APPLICATION_UPPER_LIMIT<1) try {
         AUTHORING_APPLICATION_UPPER_LIMIT = ((Integer)(wt.introspection.WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor("authoringApplication").getValue ("UpperLimit"))).intValue();
      } catch (wt.introspection.WTIntrospectionException ex) {
         AUTHORING_APPLICATION_UPPER_LIMIT = 200;
      }

      if (theVal!=null && !wt.fc.PersistenceHelper.checkStoredLength(theVal.toString(), AUTHORING_APPLICATION_UPPER_LIMIT, true)) {
         throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", "20", new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, "authoringApplication"), String.valueOf(Math.min (AUTHORING_APPLICATION_UPPER_LIMIT, wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE / wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR)) }, new java.beans.PropertyChangeEvent(this, "authoringApplication", authoringApplication, theVal));
      }
   }

   public static final String JOB_SUCCESS = "jobSuccess";
   // Required: null is vetoed, while Boolean.FALSE is accepted as a recorded failed outcome.
   Boolean jobSuccess;

   public Boolean getJobSuccess() {
      return jobSuccess;
   }

   public void setJobSuccess(Boolean jobSuccess) throws wt.util.WTPropertyVetoException {
      jobSuccessValidate(jobSuccess);
      this.jobSuccess = jobSuccess;
   }

   // Only presence is checked; either true or false passes.
   void jobSuccessValidate(Boolean theVal) throws wt.util.WTPropertyVetoException {
      if (theVal==null) {
         throw new wt.util.WTPropertyVetoException("wt.fc.fcResource", "22", new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, "jobSuccess") }, new java.beans.PropertyChangeEvent(this, "jobSuccess", jobSuccess, theVal));
      }
   }

   public static final String JOB_REQUEST_TYPE = "jobRequestType";
   // Required, but any Integer value passes, including zero and negatives; only null is vetoed.
   Integer jobRequestType;

   public Integer getJobRequestType() {
      return jobRequestType;
   }

   public void setJobRequestType(Integer jobRequestType) throws wt.util.WTPropertyVetoException {
      jobRequestTypeValidate(jobRequestType);
      this.jobRequestType = jobRequestType;
   }

   // No range check is made, so how the numbers are interpreted is left to callers.
   void jobRequestTypeValidate(Integer theVal) throws wt.util.WTPropertyVetoException {
      if (theVal==null) {
         throw new wt.util.WTPropertyVetoException("wt.fc.fcResource", "22", new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, "jobRequestType") }, new java.beans.PropertyChangeEvent(this, "jobRequestType", jobRequestType, theVal));
      }
   }

   public static final String JOB_REQUEST_SOURCE = "jobRequestSource";
   // Required with the same null-only rule as jobRequestType.
   Integer jobRequestSource;

   public Integer getJobRequestSource() {
      return jobRequestSource;
   }

   public void setJobRequestSource(Integer jobRequestSource) throws wt.util.WTPropertyVetoException {
      jobRequestSourceValidate(jobRequestSource);
      this.jobRequestSource = jobRequestSource;
   }

   void jobRequestSourceValidate(Integer theVal) throws wt.util.WTPropertyVetoException {
      if (theVal==null) {
         throw new wt.util.WTPropertyVetoException("wt.fc.fcResource", "22", new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, "jobRequestSource") }, new java.beans.PropertyChangeEvent(this, "jobRequestSource", jobRequestSource, theVal));
      }
   }

   static int JOB_REQUEST_QUEUE_UPPER_LIMIT = -1;
   public static final String JOB_REQUEST_QUEUE = "jobRequestQueue";
   // Required and length-limited: the validator rejects null and blank values before it checks
   // length.
   String jobRequestQueue;

   public String getJobRequestQueue() {
      return jobRequestQueue;
   }

   public void setJobRequestQueue(String jobRequestQueue) throws wt.util.WTPropertyVetoException {
      jobRequestQueueValidate(jobRequestQueue);
      this.jobRequestQueue = jobRequestQueue;
   }

   // The blank check runs before the limit lookup, so a blank value is vetoed even if
   // introspection would fail.
   void jobRequestQueueValidate(String theVal) throws wt.util.WTPropertyVetoException {
      if (theVal==null || theVal.toString().trim().length()==0) {
         throw new wt.util.WTPropertyVetoException("wt.fc.fcResource", "22", new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, "jobRequestQueue") }, new java.beans.PropertyChangeEvent(this, "jobRequestQueue", jobRequestQueue, theVal));
      }

      if (JOB_REQUEST_QUEUE_UPPER_LIMIT<1) try {
         JOB_REQUEST_QUEUE_UPPER_LIMIT = ((Integer)(wt.introspection.WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor("jobRequestQueue").getValue ("UpperLimit"))).intValue();
      } catch (wt.introspection.WTIntrospectionException ex) {
         JOB_REQUEST_QUEUE_UPPER_LIMIT = 200;
      }

      if (theVal!=null && !wt.fc.PersistenceHelper.checkStoredLength(theVal.toString(), JOB_REQUEST_QUEUE_UPPER_LIMIT, true)) {
         throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", "20", new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, "jobRequestQueue"), String.valueOf(Math.min (JOB_REQUEST_QUEUE_UPPER_LIMIT, wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE / wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR)) }, new java.beans.PropertyChangeEvent(this, "jobRequestQueue", jobRequestQueue, theVal));
      }
   }

   public static final String JOB_SUBMIT_TIME = "jobSubmitTime";
   // Required. The setters for submit, start and end times check each value only for null; none of
   // them compares it with the others.
   Timestamp jobSubmitTime;

   public Timestamp getJobSubmitTime() {
      return jobSubmitTime;
   }

   public void setJobSubmitTime(Timestamp jobSubmitTime) throws wt.util.WTPropertyVetoException {
      jobSubmitTimeValidate(jobSubmitTime);
      this.jobSubmitTime = jobSubmitTime;
   }

   // A veto here reuses the "22" missing-value message with this property's display name.
   void jobSubmitTimeValidate(Timestamp theVal) throws wt.util.WTPropertyVetoException {
      if (theVal==null) {
         throw new wt.util.WTPropertyVetoException("wt.fc.fcResource", "22", new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, "jobSubmitTime") }, new java.beans.PropertyChangeEvent(this, "jobSubmitTime", jobSubmitTime, theVal));
      }
   }

   public static final String JOB_START_TIME = "jobStartTime";
   // Required, null-only check, with no ordering against jobSubmitTime.
   Timestamp jobStartTime;

   public Timestamp getJobStartTime() {
      return jobStartTime;
   }

   public void setJobStartTime(Timestamp jobStartTime) throws wt.util.WTPropertyVetoException {
      jobStartTimeValidate(jobStartTime);
      this.jobStartTime = jobStartTime;
   }

   void jobStartTimeValidate(Timestamp theVal) throws wt.util.WTPropertyVetoException {
      if (theVal==null) {
         throw new wt.util.WTPropertyVetoException("wt.fc.fcResource", "22", new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, "jobStartTime") }, new java.beans.PropertyChangeEvent(this, "jobStartTime", jobStartTime, theVal));
      }
   }

   public static final String JOB_END_TIME = "jobEndTime";
   // Required, null-only check, with no ordering against jobStartTime.
   Timestamp jobEndTime;

   public Timestamp getJobEndTime() {
      return jobEndTime;
   }

   public void setJobEndTime(Timestamp jobEndTime) throws wt.util.WTPropertyVetoException {
      jobEndTimeValidate(jobEndTime);
      this.jobEndTime = jobEndTime;
   }

   void jobEndTimeValidate(Timestamp theVal) throws wt.util.WTPropertyVetoException {
      if (theVal==null) {
         throw new wt.util.WTPropertyVetoException("wt.fc.fcResource", "22", new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, "jobEndTime") }, new java.beans.PropertyChangeEvent(this, "jobEndTime", jobEndTime, theVal));
      }
   }

   static int WORKER_TYPE_UPPER_LIMIT = -1;
   public static final String WORKER_TYPE = "workerType";
   // Optional worker property: null is accepted and only length is checked.
   String workerType;

   public String getWorkerType() {
      return workerType;
   }

   public void setWorkerType(String workerType) throws wt.util.WTPropertyVetoException {
      workerTypeValidate(workerType);
      this.workerType = workerType;
   }

   void workerTypeValidate(String theVal) throws wt.util.WTPropertyVetoException {
      if (WORKER_TYPE_UPPER_LIMIT<1) try {
         WORKER_TYPE_UPPER_LIMIT = ((Integer)(wt.introspection.WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor("workerType").getValue ("UpperLimit"))).intValue();
      } catch (wt.introspection.WTIntrospectionException ex) {
         WORKER_TYPE_UPPER_LIMIT = 200;
      }

      if (theVal!=null && !wt.fc.PersistenceHelper.checkStoredLength(theVal.toString(), WORKER_TYPE_UPPER_LIMIT, true)) {
         throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", "20", new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, "workerType"), String.valueOf(Math.min (WORKER_TYPE_UPPER_LIMIT, wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE / wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR)) }, new java.beans.PropertyChangeEvent(this, "workerType", workerType, theVal));
      }
   }

   static int WORKER_NAME_UPPER_LIMIT = -1;
   public static final String WORKER_NAME = "workerName";
   // Optional like workerType, with its own cached limit.
   String workerName;

   public String getWorkerName() {
      return workerName;
   }

   public void setWorkerName(String workerName) throws wt.util.WTPropertyVetoException {
      workerNameValidate(workerName);
      this.workerName = workerName;
   }

   void workerNameValidate(String theVal) throws wt.util.WTPropertyVetoException {
      if (WORKER_NAME_UPPER_LIMIT<1) try {
         WORKER_NAME_UPPER_LIMIT = ((Integer)(wt.introspection.WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor("workerName").getValue ("UpperLimit"))).intValue();
      } catch (wt.introspection.WTIntrospectionException ex) {
         WORKER_NAME_UPPER_LIMIT = 200;
      }

      if (theVal!=null && !wt.fc.PersistenceHelper.checkStoredLength(theVal.toString(), WORKER_NAME_UPPER_LIMIT, true)) {
         throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", "20", new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, "workerName"), String.valueOf(Math.min (WORKER_NAME_UPPER_LIMIT, wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE / wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR)) }, new java.beans.PropertyChangeEvent(this, "workerName", workerName, theVal));
      }
   }

   public static final String WORKER_SUCCESS = "workerSuccess";
   // The worker outcome, unlike jobSuccess, can be left unset.
   Boolean workerSuccess;

   public Boolean getWorkerSuccess() {
      return workerSuccess;
   }

   public void setWorkerSuccess(Boolean workerSuccess) throws wt.util.WTPropertyVetoException {
      workerSuccessValidate(workerSuccess);
      this.workerSuccess = workerSuccess;
   }

   // No checks are made, so every value, null included, is assigned by the setter.
   void workerSuccessValidate(Boolean theVal) throws wt.util.WTPropertyVetoException {
   }

   public static final String WORKER_START_TIME = "workerStartTime";
   // The worker timestamps from here on are all optional; their validators accept any value, null
   // included.
   Timestamp workerStartTime;

   public Timestamp getWorkerStartTime() {
      return workerStartTime;
   }

   public void setWorkerStartTime(Timestamp workerStartTime) throws wt.util.WTPropertyVetoException {
      workerStartTimeValidate(workerStartTime);
      this.workerStartTime = workerStartTime;
   }

   // Accepts any value, so worker start time may remain null even when the job times are set.
   void workerStartTimeValidate(Timestamp theVal) throws wt.util.WTPropertyVetoException {
   }

   public static final String WORKER_START_TRANSFER_TIME = "workerStartTransferTime";
   Timestamp workerStartTransferTime;

   public Timestamp getWorkerStartTransferTime() {
      return workerStartTransferTime;
   }

   public void setWorkerStartTransferTime(Timestamp workerStartTransferTime) throws wt.util.WTPropertyVetoException {
      workerStartTransferTimeValidate(workerStartTransferTime);
      this.workerStartTransferTime = workerStartTransferTime;
   }

   // Accepts any value; no ordering against the other worker times is enforced.
   void workerStartTransferTimeValidate(Timestamp theVal) throws wt.util.WTPropertyVetoException {
   }

   public static final String WORKER_START_EXEC_TIME = "workerStartExecTime";
   Timestamp workerStartExecTime;

   public Timestamp getWorkerStartExecTime() {
      return workerStartExecTime;
   }

   public void setWorkerStartExecTime(Timestamp workerStartExecTime) throws wt.util.WTPropertyVetoException {
      workerStartExecTimeValidate(workerStartExecTime);
      this.workerStartExecTime = workerStartExecTime;
   }

   // Accepts any value, null included.
   void workerStartExecTimeValidate(Timestamp theVal) throws wt.util.WTPropertyVetoException {
   }

   public static final String WORKER_END_EXEC_TIME = "workerEndExecTime";
   Timestamp workerEndExecTime;

   public Timestamp getWorkerEndExecTime() {
      return workerEndExecTime;
   }

   public void setWorkerEndExecTime(Timestamp workerEndExecTime) throws wt.util.WTPropertyVetoException {
      workerEndExecTimeValidate(workerEndExecTime);
      this.workerEndExecTime = workerEndExecTime;
   }

   // Accepts any value, null included.
   void workerEndExecTimeValidate(Timestamp theVal) throws wt.util.WTPropertyVetoException {
   }

   public static final String WORKER_END_TIME = "workerEndTime";
   Timestamp workerEndTime;

   public Timestamp getWorkerEndTime() {
      return workerEndTime;
   }

   public void setWorkerEndTime(Timestamp workerEndTime) throws wt.util.WTPropertyVetoException {
      workerEndTimeValidate(workerEndTime);
      this.workerEndTime = workerEndTime;
   }

   // Accepts any value, null included.
   void workerEndTimeValidate(Timestamp theVal) throws wt.util.WTPropertyVetoException {
   }

   // Returns null when no container reference is set, because calling getName on a null reference
   // throws the NullPointerException caught below. A NullPointerException raised inside getName
   // also yields null.
   public String getContainerName() {
      try {
         return getContainerReference().getName();
      } catch (NullPointerException ex) {
      }
      return null;

   }
   // Resolves the reference to the container object through getObject; with no reference set it
   // returns null instead of throwing.
   public wt.inf.container.WTContainer getContainer() {
      return containerReference != null ? (wt.inf.container.WTContainer) containerReference.getObject () : null;
   }
   public wt.inf.container.WTContainerRef getContainerReference () {
      return containerReference;
   }
   // Wraps the container in a new WTContainerRef. Passing null forwards null to
   // setContainerReference, whose validator always vetoes it, so this method cannot clear the
   // container.
   public void setContainer (wt.inf.container.WTContainer theVal) throws wt.util.WTPropertyVetoException, wt.util.WTException {
      setContainerReference(theVal == null ? null : wt.inf.container.WTContainerRef.newWTContainerRef(theVal));
   }
   // The reference is stored only after it passes both validator checks.
   public void setContainerReference (wt.inf.container.WTContainerRef theVal) throws wt.util.WTPropertyVetoException {
      containerReferenceValidate(theVal);
      containerReference = theVal;
   }
   // The first check rejects a missing reference or one with no referenced class (message "22").
   // The second rejects a reference whose class is not a WTContainer subtype (message "35").
   void containerReferenceValidate(wt.inf.container.WTContainerRef theVal) throws wt.util.WTPropertyVetoException {
      if (theVal==null || theVal.getReferencedClass()==null) {
         throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", "22", new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, "containerReference") }, new java.beans.PropertyChangeEvent(this, "containerReference", containerReference, containerReference));
      }

      if (theVal!=null && theVal.getReferencedClass()!=null && !(wt.inf.container.WTContainer.class).isAssignableFrom(theVal.getReferencedClass())) {
         throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", "35", new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, "containerReference"), "WTContainerRef" }, new java.beans.PropertyChangeEvent(this, "containerReference", containerReference, containerReference));
      }
   }
   // Starts out null on a new object, so getContainer and getContainerName return null until a
   // container is set or read in.
   wt.inf.container.WTContainerRef containerReference;

   // Each instance starts with its own new PersistInfo; setPersistInfo replaces it with no check,
   // so null is accepted there.
   wt.fc.PersistInfo thePersistInfo = new wt.fc.PersistInfo();
   public wt.fc.PersistInfo getPersistInfo() {   
   return thePersistInfo;   
   }
   public void setPersistInfo(wt.fc.PersistInfo thePersistInfo) { this.thePersistInfo = thePersistInfo; }
   // Returns only the conceptual class name, never any field values.
   public String toString() {
      return getConceptualClassname();
   }
   public String getConceptualClassname() {
      return CLASSNAME;
   }
   // Looks up class information by the subclass name, so the result describes PublishingSummary.
   public wt.introspection.ClassInfo getClassInfo() throws wt.introspection.WTIntrospectionException {
      return wt.introspection.WTIntrospector.getClassInfo(getConceptualClassname());
   }
   // Uses the introspected display name when available; on a lookup failure it falls back to a
   // short form of the conceptual class name, cut at the '.' separator.
   public String getType() {
      try {
         return this.getClassInfo().getDisplayName();
      } catch (wt.introspection.WTIntrospectionException e) {
         return wt.util.WTStringUtilities.tail(getConceptualClassname(),'.');
      }
   }
   // Equality and hashing are both delegated to PersistenceHelper, which keeps them consistent
   // with each other; change them only as a pair.
   public boolean equals(Object other) {
      return wt.fc.PersistenceHelper.equals(this, other);
   }
   public int hashCode() {
      return wt.fc.PersistenceHelper.hashCode(this);
   }
   // Written first on every object stream and compared on read to pick the field layout. Any
   // change to the stream's field list or order needs a new value and a matching reader.
   public static final long EXTERNALIZATION_VERSION_UID = -541143359074401880L;

   // Fields are written in alphabetical order by name after the version.
   // readVersion_541143359074401880L reads them back positionally, so the two lists must stay in
   // the same order.
   public void writeExternal(java.io.ObjectOutput output) throws java.io.IOException {
      output.writeLong(EXTERNALIZATION_VERSION_UID);
      output.writeObject (authoringApplication);
      output.writeObject (containerReference);
      output.writeObject (jobEndTime);
      output.writeObject (jobRequestQueue);
      output.writeObject (jobRequestSource);
      output.writeObject (jobRequestType);
      output.writeObject (jobStartTime);
      output.writeObject (jobSubmitTime);
      output.writeObject (jobSuccess);
      output.writeObject (thePersistInfo);
      output.writeObject (typeIdentifier);
      output.writeObject (userName);
      output.writeObject (workerEndExecTime);
      output.writeObject (workerEndTime);
      output.writeObject (workerName);
      output.writeObject (workerStartExecTime);
      output.writeObject (workerStartTime);
      output.writeObject (workerStartTransferTime);
      output.writeObject (workerSuccess);
      output.writeObject (workerType);
   }

   // The leading long selects the reader. Both restore and old are passed as false, and the cast
   // requires the instance to be a PublishingSummary.
   public void readExternal (java.io.ObjectInput input) throws java.io.IOException, java.lang.ClassNotFoundException {
      long diskVersionUID = input.readLong();
      readVersion((PublishingSummary)this, input, diskVersionUID, false, false);
   }

   // Each value is stored under the same name as its property. The container reference and persist
   // info are handed over as nested objects of their declared classes, while the other fields use
   // typed setters that keep null wrappers as they are.
   public void writeExternal (wt.pds.PersistentStoreIfc output) throws java.sql.SQLException, wt.pom.DatastoreException {
      output.setString("authoringApplication", authoringApplication);
      output.writeObject("containerReference", containerReference, wt.inf.container.WTContainerRef.class, true);
      output.setTimestamp("jobEndTime", jobEndTime);
      output.setString("jobRequestQueue", jobRequestQueue);
      output.setIntObject("jobRequestSource", jobRequestSource);
      output.setIntObject("jobRequestType", jobRequestType);
      output.setTimestamp("jobStartTime", jobStartTime);
      output.setTimestamp("jobSubmitTime", jobSubmitTime);
      output.setBooleanObject("jobSuccess", jobSuccess);
      output.writeObject("thePersistInfo", thePersistInfo, wt.fc.PersistInfo.class, true);
      output.setString("typeIdentifier", typeIdentifier);
      output.setString("userName", userName);
      output.setTimestamp("workerEndExecTime", workerEndExecTime);
      output.setTimestamp("workerEndTime", workerEndTime);
      output.setString("workerName", workerName);
      output.setTimestamp("workerStartExecTime", workerStartExecTime);
      output.setTimestamp("workerStartTime", workerStartTime);
      output.setTimestamp("workerStartTransferTime", workerStartTransferTime);
      output.setBooleanObject("workerSuccess", workerSuccess);
      output.setString("workerType", workerType);
   }

   // Fields are assigned directly, bypassing every validator, so a stored null or over-length
   // value is loaded as it is, without a veto.
   public void readExternal (wt.pds.PersistentRetrieveIfc input) throws java.sql.SQLException, wt.pom.DatastoreException {
      authoringApplication = input.getString("authoringApplication");
      // The current field value is passed along with the name and class; the result replaces the
      // field after the cast.
      containerReference = (wt.inf.container.WTContainerRef)input.readObject("containerReference", containerReference, wt.inf.container.WTContainerRef.class, true);
      jobEndTime = input.getTimestamp("jobEndTime");
      jobRequestQueue = input.getString("jobRequestQueue");
      jobRequestSource = input.getIntObject("jobRequestSource");
      jobRequestType = input.getIntObject("jobRequestType");
      jobStartTime = input.getTimestamp("jobStartTime");
      jobSubmitTime = input.getTimestamp("jobSubmitTime");
      jobSuccess = input.getBooleanObject("jobSuccess");
      thePersistInfo = (wt.fc.PersistInfo)input.readObject("thePersistInfo", thePersistInfo, wt.fc.PersistInfo.class, true);
      typeIdentifier = input.getString("typeIdentifier");
      userName = input.getString("userName");
      workerEndExecTime = input.getTimestamp("workerEndExecTime");
      workerEndTime = input.getTimestamp("workerEndTime");
      workerName = input.getString("workerName");
      workerStartExecTime = input.getTimestamp("workerStartExecTime");
      workerStartTime = input.getTimestamp("workerStartTime");
      workerStartTransferTime = input.getTimestamp("workerStartTransferTime");
      workerSuccess = input.getBooleanObject("workerSuccess");
      workerType = input.getString("workerType");
   }

   // Reads the 20 objects in the exact order writeExternal wrote them, casting each one. A stream
   // whose types differ fails with ClassCastException. Like the store reader, it skips the
   // validators and always returns true.
   boolean readVersion_541143359074401880L(java.io.ObjectInput input,long EVUID,boolean restore)   throws java.io.IOException, java.lang.ClassNotFoundException {
      authoringApplication = (String)input.readObject();
      containerReference = (wt.inf.container.WTContainerRef)input.readObject();
      jobEndTime = (Timestamp)input.readObject();
      jobRequestQueue = (String)input.readObject();
      jobRequestSource = (Integer)input.readObject();
      jobRequestType = (Integer)input.readObject();
      jobStartTime = (Timestamp)input.readObject();
      jobSubmitTime = (Timestamp)input.readObject();
      jobSuccess = (Boolean)input.readObject();
      thePersistInfo = (wt.fc.PersistInfo)input.readObject();
      typeIdentifier = (String)input.readObject();
      userName = (String)input.readObject();
      workerEndExecTime = (Timestamp)input.readObject();
      workerEndTime = (Timestamp)input.readObject();
      workerName = (String)input.readObject();
      workerStartExecTime = (Timestamp)input.readObject();
      workerStartTime = (Timestamp)input.readObject();
      workerStartTransferTime = (Timestamp)input.readObject();
      workerSuccess = (Boolean)input.readObject();
      workerType = (String)input.readObject();
      return true;
   }

   // Dispatches on the version read from the stream: a match with the current version uses the
   // positional reader above, and any other value goes to readOldVersion.
   protected boolean readVersion(PublishingSummary current, java.io.ObjectInput input,long EVUID,boolean restore,boolean old)   throws java.io.IOException, java.lang.ClassNotFoundException {
      if (EVUID == EXTERNALIZATION_VERSION_UID) {
         return readVersion_541143359074401880L(input,EVUID,old);
      }

      if (EVUID == -541143359074401880L) {
         return ((PublishingSummary)this).readVersion_541143359074401880L(input,EVUID,old);
      }

      // In this class readOldVersion always throws, so the lines after it run only when an
      // override returns normally.
      boolean result = readOldVersion(input, EVUID, restore, old);
      // Only for a PDSObjectInput does reading an older format also call EvolvableHelper to
      // request a rewrite of the stored object; other stream types skip this.
      if(input instanceof wt.pds.PDSObjectInput) {
	wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
      }
      return(result);
   }

   // Rejects every version it receives. The message names both the stream's version and
   // EXTERNALIZATION_VERSION_UID, so a mismatch can be traced to the side that wrote the data.
   boolean readOldVersion(java.io.ObjectInput input, long externalizationVersion,boolean restore, boolean old) throws IOException, ClassNotFoundException {
      throw new java.io.InvalidClassException (CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + externalizationVersion + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
   }
}
