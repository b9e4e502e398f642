/*
 * Holds the settings of a scheduled job: name and description, queue, the class and method to
 * call, start and next times, a periodicity with an integer unit, counts of runs to do and done,
 * cancel and immediate flags, a principal reference and a qeReference. Each field has a getter and
 * setter and is carried through both Java object streams and the persistence store. Stream output
 * starts with a version number and the inherited state, then the fields in alphabetical order.
 * Store output uses the key constants in declaration order.
 */
package wt.scheduler;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.sql.Timestamp;

import wt.fc.EvolvableHelper;
import wt.fc.ObjectReference;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.org.WTPrincipalReference;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTStringUtilities;

/**
 * Generated base of ScheduleItem: what a schedule item runs (a static method of a class), on which queue, from when, how often and how many times.
 */
public abstract class _ScheduleItem extends wt.fc.WTObject implements Externalizable {

   static final long serialVersionUID = 1;
   static final String RESOURCE = "wt.scheduler.schedulerResource";
   static final String CLASSNAME = ScheduleItem.class.getName();

   public static final String ITEM_NAME = "itemName";
   String itemName;

   public String getItemName() {
      return itemName;
   }

   /**
    * Stores the value as given, null included. The declared WTPropertyVetoException is never
    * thrown here, and the same holds for the other four string setters.
    */
   public void setItemName(String itemName) throws wt.util.WTPropertyVetoException {
      this.itemName = itemName;
   }

   public static final String ITEM_DESCRIPTION = "itemDescription";
   String itemDescription;

   public String getItemDescription() {
      return itemDescription;
   }

   public void setItemDescription(String itemDescription) throws wt.util.WTPropertyVetoException {
      this.itemDescription = itemDescription;
   }

   public static final String QUEUE_NAME = "queueName";
   String queueName;

   public String getQueueName() {
      return queueName;
   }

   public void setQueueName(String queueName) throws wt.util.WTPropertyVetoException {
      this.queueName = queueName;
   }

   public static final String TARGET_CLASS = "targetClass";
   String targetClass;

   public String getTargetClass() {
      return targetClass;
   }

   public void setTargetClass(String targetClass) throws wt.util.WTPropertyVetoException {
      this.targetClass = targetClass;
   }

   public static final String TARGET_METHOD = "targetMethod";
   String targetMethod;

   public String getTargetMethod() {
      return targetMethod;
   }

   public void setTargetMethod(String targetMethod) throws wt.util.WTPropertyVetoException {
      this.targetMethod = targetMethod;
   }

   public static final String START_DATE = "startDate";
   Timestamp startDate;

   public Timestamp getStartDate() {
      return startDate;
   }

   public void setStartDate(Timestamp startDate) {
      this.startDate = startDate;
   }

   public static final String NEXT_TIME = "nextTime";
   /**
    * Kept separately from startDate; nothing here derives it, so callers set it through
    * setNextTime.
    */
   Timestamp nextTime;

   public Timestamp getNextTime() {
      return nextTime;
   }

   public void setNextTime(Timestamp nextTime) {
      this.nextTime = nextTime;
   }

   public static final String PERIODICITY = "periodicity";
   /**
    * A long paired with measurementUnit. Neither is checked or converted here, so zero or negative
    * values are stored as given.
    */
   long periodicity;

   public long getPeriodicity() {
      return periodicity;
   }

   public void setPeriodicity(long periodicity) {
      this.periodicity = periodicity;
   }

   public static final String MEASUREMENT_UNIT = "measurementUnit";
   int measurementUnit;

   public int getMeasurementUnit() {
      return measurementUnit;
   }

   public void setMeasurementUnit(int measurementUnit) {
      this.measurementUnit = measurementUnit;
   }

   public static final String TO_BE_RUN = "toBeRun";
   /**
    * toBeRun and runCount are independent longs; nothing in this class compares them or increments
    * runCount.
    */
   long toBeRun;

   public long getToBeRun() {
      return toBeRun;
   }

   public void setToBeRun(long toBeRun) {
      this.toBeRun = toBeRun;
   }

   public static final String RUN_COUNT = "runCount";
   long runCount;

   public long getRunCount() {
      return runCount;
   }

   public void setRunCount(long runCount) {
      this.runCount = runCount;
   }

   public static final String CANCELLED = "cancelled";
   /**
    * The primitive flags and counters start as false and zero on a new object until they are set
    * or read back.
    */
   boolean cancelled;

   public boolean isCancelled() {
      return cancelled;
   }

   public void setCancelled(boolean cancelled) {
      this.cancelled = cancelled;
   }

   public static final String IMMEDIATE_MODE = "immediateMode";
   boolean immediateMode;

   public boolean isImmediateMode() {
      return immediateMode;
   }

   public void setImmediateMode(boolean immediateMode) {
      this.immediateMode = immediateMode;
   }

   public static final String PRINCIPAL_REF = "principalRef";
   WTPrincipalReference principalRef;

   public WTPrincipalReference getPrincipalRef() {
      return principalRef;
   }

   public void setPrincipalRef(WTPrincipalReference principalRef) {
      this.principalRef = principalRef;
   }

   public static final String QE_REFERENCE = "qeReference";
   ObjectReference qeReference;

   public ObjectReference getQeReference() {
      return qeReference;
   }

   public void setQeReference(ObjectReference qeReference) {
      this.qeReference = qeReference;
   }

   public String getConceptualClassname() {
      return CLASSNAME;
   }

   public ClassInfo getClassInfo() throws WTIntrospectionException {
      return WTIntrospector.getClassInfo(getConceptualClassname());
   }

   /**
    * Uses the introspected display name; if introspection throws, it falls back to a name cut from
    * the conceptual class name.
    */
   public String getType() {
      try {
         return getClassInfo().getDisplayName();
      } catch (WTIntrospectionException e) {
         return WTStringUtilities.tail(getConceptualClassname(), '.');
      }
   }

   /**
    * The first long of a stream must equal this value for readVersion to accept it.
    */
   public static final long EXTERNALIZATION_VERSION_UID = 4113392170311860771L;

   /**
    * The version comes first, then the superclass state, then the fields in name order.
    */
   public void writeExternal(ObjectOutput output) throws IOException {
      output.writeLong(EXTERNALIZATION_VERSION_UID);
      super.writeExternal(output);
      // Field order is alphabetical by name and mixes primitive writes with writeObject.
      // readVersion4113392170311860771L must use the matching read call at each position, for
      // example readBoolean for cancelled and readInt for measurementUnit, or the stream is
      // misread from that point on.
      output.writeBoolean(cancelled);
      output.writeBoolean(immediateMode);
      output.writeObject(itemDescription);
      output.writeObject(itemName);
      output.writeInt(measurementUnit);
      output.writeObject(nextTime);
      output.writeLong(periodicity);
      output.writeObject(principalRef);
      output.writeObject(qeReference);
      output.writeObject(queueName);
      output.writeLong(runCount);
      output.writeObject(startDate);
      output.writeObject(targetClass);
      output.writeObject(targetMethod);
      output.writeLong(toBeRun);
   }

   /**
    * Writes just the WTObject state, so a subclass can follow it with its own layout.
    */
   protected void super_writeExternal_ScheduleItem(ObjectOutput output) throws IOException {
      super.writeExternal(output);
   }

   public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
      long version = input.readLong();
      // Requires the instance to be a ScheduleItem. The result of readVersion is discarded, so
      // only an exception signals failure.
      readVersion((ScheduleItem) this, input, version, false, false);
   }

   protected void super_readExternal_ScheduleItem(ObjectInput input) throws IOException, ClassNotFoundException {
      super.readExternal(input);
   }

   public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
      super.writeExternal(output);
      // Strings, timestamps and primitives use typed setters, while principalRef and qeReference
      // go through writeObject with their declared class. readExternal(PersistentRetrieveIfc)
      // mirrors this key for key.
      output.setString(ITEM_NAME, itemName);
      output.setString(ITEM_DESCRIPTION, itemDescription);
      output.setString(QUEUE_NAME, queueName);
      output.setString(TARGET_CLASS, targetClass);
      output.setString(TARGET_METHOD, targetMethod);
      output.setTimestamp(START_DATE, startDate);
      output.setTimestamp(NEXT_TIME, nextTime);
      output.setLong(PERIODICITY, periodicity);
      output.setInt(MEASUREMENT_UNIT, measurementUnit);
      output.setLong(TO_BE_RUN, toBeRun);
      output.setLong(RUN_COUNT, runCount);
      output.setBoolean(CANCELLED, cancelled);
      output.setBoolean(IMMEDIATE_MODE, immediateMode);
      output.writeObject(PRINCIPAL_REF, principalRef, WTPrincipalReference.class, true);
      output.writeObject(QE_REFERENCE, qeReference, ObjectReference.class, true);
   }

   public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
      super.readExternal(input);
      // Fields are read in the order they were stored; the two reference fields come last and have
      // their current values passed along.
      itemName = input.getString(ITEM_NAME);
      itemDescription = input.getString(ITEM_DESCRIPTION);
      queueName = input.getString(QUEUE_NAME);
      targetClass = input.getString(TARGET_CLASS);
      targetMethod = input.getString(TARGET_METHOD);
      startDate = input.getTimestamp(START_DATE);
      nextTime = input.getTimestamp(NEXT_TIME);
      periodicity = input.getLong(PERIODICITY);
      measurementUnit = input.getInt(MEASUREMENT_UNIT);
      toBeRun = input.getLong(TO_BE_RUN);
      runCount = input.getLong(RUN_COUNT);
      cancelled = input.getBoolean(CANCELLED);
      immediateMode = input.getBoolean(IMMEDIATE_MODE);
      principalRef = (WTPrincipalReference) input.readObject(PRINCIPAL_REF, principalRef, WTPrincipalReference.class, true);
      qeReference = (ObjectReference) input.readObject(QE_REFERENCE, qeReference, ObjectReference.class, true);
   }

   /**
    * Reads the current layout; when superDone is set the superclass state was already read.
    */
   boolean readVersion4113392170311860771L(ObjectInput input, long version, boolean superDone) throws IOException, ClassNotFoundException {
      // When superDone is false, as it is when called from readExternal, the WTObject state is
      // read first.
      if (!superDone) {
         super.readExternal(input);
      }
      // readBoolean, readInt and readLong must pair with writeBoolean, writeInt and writeLong at
      // the same positions; reading a primitive slot with readObject would fail.
      cancelled = input.readBoolean();
      immediateMode = input.readBoolean();
      itemDescription = (String) input.readObject();
      itemName = (String) input.readObject();
      measurementUnit = input.readInt();
      nextTime = (Timestamp) input.readObject();
      periodicity = input.readLong();
      // The cast to WTPrincipalReference must match what was written; a different stored type
      // throws ClassCastException.
      principalRef = (WTPrincipalReference) input.readObject();
      qeReference = (ObjectReference) input.readObject();
      queueName = (String) input.readObject();
      runCount = input.readLong();
      startDate = (Timestamp) input.readObject();
      targetClass = (String) input.readObject();
      targetMethod = (String) input.readObject();
      toBeRun = input.readLong();
      return true;
   }

   protected boolean readVersion(ScheduleItem thisObject, ObjectInput input, long version, boolean passThrough, boolean superDone)
         throws IOException, ClassNotFoundException {
      if (version == EXTERNALIZATION_VERSION_UID) {
         return readVersion4113392170311860771L(input, version, superDone);
      }
      // Any version other than the current one lands here, and readOldVersion throws
      // InvalidClassException reporting both the stream value and the local one.
      boolean success = readOldVersion(input, version, passThrough, superDone);
      if (input instanceof PDSObjectInput) {
         EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
      }
      return success;
   }

   boolean readOldVersion(ObjectInput input, long version, boolean passThrough, boolean superDone) throws IOException, ClassNotFoundException {
      throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version
            + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
   }
}
