/*
 * Holds an operation record for a unit: description, start and finish times, creator, replication
 * status, schedule item and unit references, plus content-holder fields. Each setter first calls a
 * per-field validate method that either returns or throws WTPropertyVetoException, leaving the
 * field unchanged on a veto. State is saved in two ways: a stream form that writes a version long,
 * then superclass state, then fields in a fixed order that readVersion_4792548717924844855L reads
 * back in the same order; and a column form through PersistentStoreIfc and PersistentRetrieveIfc
 * keyed by column name. The content fields travel only in the stream form, and only on streams
 * that are not PDS streams. A stream whose stored version differs from the current one goes to
 * readOldVersion, which throws.
 */
package wt.replication.unit;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Vector;

import wt.content.ContentHolder;
import wt.content.HttpContentOperation;
import wt.fc.EnumeratedTypeUtil;
import wt.fc.EvolvableHelper;
import wt.fc.Item;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.org.WTPrincipalReference;
import wt.pds.PDSObjectInput;
import wt.pds.PDSObjectOutput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.scheduler.ScheduleItem;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

/**
 * Holds the attributes and serialization logic for UnitOperationRecord; readExternal casts this to
 * UnitOperationRecord, so every instance must be one.
 */
public abstract class _UnitOperationRecord extends Item implements ContentHolder, Externalizable {
  static final long serialVersionUID = 1;

  static final String RESOURCE = "wt.replication.unit.unitResource";
  static final String CLASSNAME = UnitOperationRecord.class.getName();

  public static final String DESCRIPTION = "description";
  /**
   * Cached maximum stored length of description, shared by all instances; any value below 1,
   * including the initial -1, makes the next validation look the limit up again.
   */
  static int DESCRIPTION_UPPER_LIMIT = -1;
  String description;


  public String getDescription() {
    return description;
  }


  public void setDescription(String description) throws WTPropertyVetoException {
    descriptionValidate(description);
    this.description = description;
  }


  void descriptionValidate(String description) throws WTPropertyVetoException {
    // If the upper limit for storing a description hasn't already been established, get it.
    if (DESCRIPTION_UPPER_LIMIT < 1) {
      try {
        final ClassInfo aClassInfo = WTIntrospector.getClassInfo(UnitOperationRecord.CLASSNAME);
        // Only WTIntrospectionException is caught here, so any other failure during the metadata
        // lookup propagates out of setDescription instead of using the fallback limit.
        DESCRIPTION_UPPER_LIMIT = ((Integer) aClassInfo.getPropertyDescriptor(DESCRIPTION).getValue("UpperLimit")).intValue();
      } // Fall back to a limit of 200 when the metadata is unavailable.
      catch (WTIntrospectionException wte) {
        DESCRIPTION_UPPER_LIMIT = 200;
      }
    }
    // A null description always passes; otherwise its stored length is checked against the limit.
    // The message reports the smaller of the limit and the database quotient, e.g. a limit of 200
    // against a larger quotient reports 200.
    if (description != null && !PersistenceHelper.checkStoredLength(description.toString(), DESCRIPTION_UPPER_LIMIT, true)) {
      // The event carries the current field as the old value and the rejected string as the new
      // value; setDescription never reaches its assignment, so the field keeps its previous value.
      throw new WTPropertyVetoException(
          "wt.introspection.introspectionResource", "20", new Object[] { new PropertyDisplayName(CLASSNAME, DESCRIPTION), String.valueOf(Math.min(DESCRIPTION_UPPER_LIMIT, PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR)) },
          new PropertyChangeEvent(this, DESCRIPTION, this.description, description));
    }
  }

  public static final String START_TIME = "startTime";
  Timestamp startTime;


  public Timestamp getStartTime() {
    return startTime;
  }


  public void setStartTime(Timestamp startTime) throws WTPropertyVetoException {
    startTimeValidate(startTime);
    this.startTime = startTime;
  }


  /**
   * Start and finish times accept any value, including null, because their validators are empty.
   */
  void startTimeValidate(Timestamp startTime) throws WTPropertyVetoException {}

  public static final String FINISH_TIME = "finishTime";
  Timestamp finishTime;


  public Timestamp getFinishTime() {
    return finishTime;
  }


  public void setFinishTime(Timestamp finishTime) throws WTPropertyVetoException {
    finishTimeValidate(finishTime);
    this.finishTime = finishTime;
  }


  void finishTimeValidate(Timestamp finishTime) throws WTPropertyVetoException {}

  public static final String CREATOR = "creator";
  WTPrincipalReference creator;


  public WTPrincipalReference getCreator() {
    return creator;
  }


  public void setCreator(WTPrincipalReference creator) throws WTPropertyVetoException {
    creatorValidate(creator);
    this.creator = creator;
  }


  /**
   * A null creator is vetoed, so the setter never stores null; the field can still be null before
   * the first set or after a read that returns null.
   */
  void creatorValidate(WTPrincipalReference creator) throws WTPropertyVetoException {
    if (creator == null) {
      throw new WTPropertyVetoException(
          "wt.fc.fcResource", "22", new Object[] { new PropertyDisplayName(CLASSNAME, CREATOR)}, new PropertyChangeEvent(this, CREATOR, this.creator, creator));
    }
  }

  public static final String STATUS = "status";
  UnitReplicationStatus status;


  public UnitReplicationStatus getStatus() {
    return status;
  }


  public void setStatus(UnitReplicationStatus status) throws WTPropertyVetoException {
    statusValidate(status);
    this.status = status;
  }


  /**
   * Same null rule as the creator: the setter never stores a null status, but the read methods
   * assign the field directly without this check.
   */
  void statusValidate(UnitReplicationStatus status) throws WTPropertyVetoException {
    if (status == null) {
      throw new WTPropertyVetoException(
          "wt.fc.fcResource", "22", new Object[] { new PropertyDisplayName(CLASSNAME, STATUS)}, new PropertyChangeEvent(this, STATUS, this.status, status));
    }
  }

  public static final String CREATOR_EMAIL = "creator.EMail";


  /**
   * A null creator makes the chained call throw NullPointerException, which becomes a null result;
   * a NullPointerException raised inside getEMail itself is turned into null the same way.
   */
  public String getCreatorEMail() {
    try {
      return getCreator().getEMail();
    } catch (NullPointerException e) {
      return null;
    }
  }

  public static final String CREATOR_NAME = "creator.name";


  public String getCreatorName() {
    try {
      return getCreator().getName();
    } catch (NullPointerException e) {
      return null;
    }
  }

  public static final String CREATOR_FULL_NAME = "creator.fullName";


  public String getCreatorFullName() {
    try {
      return getCreator().getFullName();
    } catch (NullPointerException e) {
      return null;
    }
  }

  public static final String SCHEDULE_ITEM = "theScheduleItem";
  public static final String SCHEDULE_ITEM_REFERENCE = "theScheduleItemReference";
  ObjectReference theScheduleItemReference;


  public ScheduleItem getScheduleItem() {
    // Resolves the reference on each call; with no reference set the result is null rather than an
    // exception.
    return theScheduleItemReference != null ? (ScheduleItem) theScheduleItemReference.getObject() : null;
  }


  public ObjectReference getScheduleItemReference() {
    return theScheduleItemReference;
  }


  public void setScheduleItem(ScheduleItem scheduleItem) throws WTException {
    // Null clears the reference; otherwise a new reference is built, and a failure there surfaces
    // as WTException before anything is stored.
    ObjectReference aScheduleItemRef = scheduleItem == null ? null : ObjectReference.newObjectReference(scheduleItem);
    setScheduleItemReference(aScheduleItemRef);
  }


  /**
   * Unlike setUnitReference, this setter does no validation, so any reference or null is stored as
   * given.
   */
  public void setScheduleItemReference(ObjectReference scheduleItemReference) {
    theScheduleItemReference = scheduleItemReference;
  }

  public static final String UNIT = "unit";
  public static final String UNIT_REFERENCE = "unitReference";
  ObjectReference unitReference;


  public WTUnit getUnit() {
    return unitReference != null ? ((WTUnit) unitReference.getObject()) : null;
  }


  public ObjectReference getUnitReference() {
    return unitReference;
  }


  /**
   * Passing null yields a null reference, which unitReferenceValidate vetoes, so the unit cannot
   * be cleared through this setter.
   */
  public void setUnit(WTUnit unit) throws WTPropertyVetoException, WTException {
    ObjectReference aUnitRef = unit == null ? null : ObjectReference.newObjectReference(unit);
    setUnitReference(aUnitRef);
  }


  public void setUnitReference(ObjectReference unitReference) throws WTPropertyVetoException {
    unitReferenceValidate(unitReference);
    this.unitReference = unitReference;
  }


  void unitReferenceValidate(ObjectReference unitReference) throws WTPropertyVetoException {
    // A reference whose referenced class is null is rejected with the same message as a null
    // reference.
    if (unitReference == null || unitReference.getReferencedClass() == null) {
      throw new WTPropertyVetoException("wt.introspection.introspectionResource", "22", new Object[] { new PropertyDisplayName(CLASSNAME, UNIT_REFERENCE) }, new PropertyChangeEvent(
          this, UNIT_REFERENCE, this.unitReference, unitReference));
    }
    if (unitReference != null && unitReference.getReferencedClass() != null) {
      // Accepts WTUnit or any subclass of it; a reference to any other class is vetoed with the
      // type-mismatch message that names ObjectReference.
      if (!(WTUnit.class.isAssignableFrom(unitReference.getReferencedClass()))) {
        throw new WTPropertyVetoException(
            "wt.introspection.introspectionResource", "35", new Object[] { new PropertyDisplayName(CLASSNAME, UNIT_REFERENCE), "ObjectReference"}, new PropertyChangeEvent(
                this, UNIT_REFERENCE, this.unitReference, unitReference));
      }
    }
  }
  /**
   * Content-holder state: these four fields are written only by the stream form on non-PDS
   * streams, never by the column form, so they are not restored from columns.
   */
  Vector contentVector;
  boolean hasContents;


  public Vector getContentVector() {
    return contentVector;
  }


  public void setContentVector(Vector contentVector) throws WTPropertyVetoException {
    contentVectorValidate(contentVector);
    this.contentVector = contentVector;
  }


  void contentVectorValidate(Vector contentVector) throws WTPropertyVetoException {}


  public boolean isHasContents() {
    return hasContents;
  }


  public void setHasContents(boolean hasContents) throws WTPropertyVetoException {
    hasContentsValidate(hasContents);
    this.hasContents = hasContents;
  }


  void hasContentsValidate(boolean hasContents) throws WTPropertyVetoException {}
  HttpContentOperation operation;


  public HttpContentOperation getOperation() {
    return operation;
  }


  public void setOperation(HttpContentOperation operation) throws WTPropertyVetoException {
    operationValidate(operation);
    this.operation = operation;
  }


  void operationValidate(HttpContentOperation operation) throws WTPropertyVetoException {}
  Vector httpVector;


  public Vector getHttpVector() {
    return httpVector;
  }


  public void setHttpVector(Vector httpVector) throws WTPropertyVetoException {
    httpVectorValidate(httpVector);
    this.httpVector = httpVector;
  }


  void httpVectorValidate(Vector httpVector) throws WTPropertyVetoException {}


  /**
   * Returns the fully-qualified conceptual classname for this instance.
   * 
   * @return java.lang.String
   */
  public String getConceptualClassname() {
    return CLASSNAME;
  }

  /**
   * Returns the introspection metadata for this class.
   * 
   * @return wt.introspection.ClassInfo - a fully qualified reference providing
   *         access to the metadata for this object.
   * @exception wt.introspection.WTIntrospectionException
   */
  public ClassInfo getClassInfo() throws WTIntrospectionException {
    return WTIntrospector.getClassInfo(getConceptualClassname());
  }

  /**
   * Return the externalized object type name. Attempts to obtain the type
   * (display) name from the object's ClassInfo. If unsuccessful, then the
   * simple conceptual classname is returned.
   * 
   * @return String - the type (display) name of this object.
   */
  public String getType() {
    try {
      return getClassInfo().getDisplayName();
    } catch (WTIntrospectionException wte) {
      return WTStringUtilities.tail(getConceptualClassname(), '.');
    }
  }

  /**
   *  Writes the externalization version, the superclass state and this
   *  object's attributes to the output stream. The content fields are
   *  only written when the stream is not a PDSObjectOutput.
   *                                                                                             
   *  @param output a value of type java.io.ObjectOutput                                         
   *  @see #readExternal                                                                       
   *  @see java.io.Externalizable
   */
  public void writeExternal(ObjectOutput output) throws IOException {
    // The version long must come first, because readExternal reads it before anything else to
    // choose the matching reader.
    output.writeLong(EXTERNALIZATION_VERSION_UID);
    super.writeExternal(output);
    output.writeObject(creator);
    output.writeObject(description);
    output.writeObject(finishTime);
    output.writeObject(startTime);
    // Status is stored as its string value and rebuilt from that string on read; a null status is
    // written as null.
    output.writeObject(status == null ? null : status.getStringValue());
    output.writeObject(theScheduleItemReference);
    output.writeObject(unitReference);
    // PDS streams skip the content fields, and the reader applies the same instanceof test, so
    // both sides consume the same number of values.
    if (!(output instanceof PDSObjectOutput)) {
      output.writeObject(contentVector);
      output.writeBoolean(hasContents);
      output.writeObject(httpVector);
      output.writeObject(operation);
    }
  }

  /**
   *  Gives subclasses access to the superclass's writeExternal.
   */
  protected void super_writeExternal_UnitOperationRecord(ObjectOutput output) throws IOException {
    super.writeExternal(output);
  }

  /**
   *  Instantiate a UnitOperationRecord from the input stream passed as a
   *  parameter. The stored version is read first and handed to readVersion.
   *                                                                                             
   *  @param input a value of type java.io.ObjectInput                                         
   *  @see #writeExternal                                                                       
   *  @see java.io.Externalizable
   */
  public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
    final long storedVersion = input.readLong();
    // Both flags are false, so the current-version reader also reads the superclass state before
    // this class's fields.
    readVersion((UnitOperationRecord) this, input, storedVersion, false, false);
  }

  /**
   *  Gives subclasses access to the superclass's readExternal.
   */
  protected void super_readExternal_UnitOperationRecord(ObjectInput input) throws IOException, ClassNotFoundException {
    super.readExternal(input);
  }

  /**
   * Stores the object's attribute values through the persistent store interface.
   * 
   * @param output a value of type wt.pds.PersistentStoreIfc
   * @see #readExternal
   * @see java.io.Externalizable
   */
  public void writeExternal(PersistentStoreIfc output) throws SQLException,
      DatastoreException {
    super.writeExternal(output);
    // Each column name here must match the name used in readExternal(PersistentRetrieveIfc), or
    // the value is stored under one column and read from another.
    output.writeObject("creator", creator, WTPrincipalReference.class, true);
    output.setString("description", description);
    output.setTimestamp("finishTime", finishTime);
    output.setTimestamp("startTime", startTime);
    // The column form stores status with toString(), while the stream form uses getStringValue().
    output.setString("status", status == null ? null : status.toString());
    output.writeObject("theScheduleItemReference", theScheduleItemReference, ObjectReference.class,
        true);
    output.writeObject("unitReference", unitReference, ObjectReference.class, true);
  }

  /**
   * Restores the object's attribute values through the persistent retrieve interface.
   * 
   * @param input a value of type wt.pds.PersistentRetrieveIfc
   * @see #writeExternal
   * @see #readVersion
   * @see java.io.Externalizable
   */
  public void readExternal(PersistentRetrieveIfc input) throws SQLException,
      DatastoreException {
    super.readExternal(input);
    creator = (WTPrincipalReference) input.readObject("creator", creator,
        WTPrincipalReference.class, true);
    description = (String) input.getString("description");
    finishTime = (Timestamp) input.getTimestamp("finishTime");
    startTime = (Timestamp) input.getTimestamp("startTime");
    // A null status column leaves status at whatever value it already held instead of setting it
    // to null.
    String tmp_status = (String) input.getString("status");
    if (tmp_status != null) {
      // Tries the class's constrained enumeration first; when that yields null, falls back to
      // UnitReplicationStatus's own string lookup.
      status = (UnitReplicationStatus) ClassInfo.getConstrainedEnum(getClass(), STATUS, tmp_status);
      if (status == null)
        status = UnitReplicationStatus.toUnitReplicationStatus(tmp_status);
    }
    theScheduleItemReference = (ObjectReference) input.readObject("theScheduleItemReference",
        theScheduleItemReference, ObjectReference.class, true);
    unitReference = (ObjectReference) input.readObject("unitReference", unitReference,
        ObjectReference.class, true);
  }

  /**
   * Written as the first long of every stream form; a stored value that differs sends reading to
   * readOldVersion.
   */
  public static final long EXTERNALIZATION_VERSION_UID = (-4792548717924844855L);

  boolean readVersion_4792548717924844855L(ObjectInput input, long storedVersion, boolean passThrough)
      throws IOException, ClassNotFoundException {
    // When passThrough is true the superclass state is not read here, so the stream must already
    // be positioned at the creator value.
    if (!passThrough)
      super.readExternal(input);
    // Reads follow exactly the order written by writeExternal(ObjectOutput); changing the order on
    // either side shifts every later field and breaks the casts.
    creator = (WTPrincipalReference) input.readObject();
    description = (String) input.readObject();
    finishTime = (Timestamp) input.readObject();
    startTime = (Timestamp) input.readObject();
    String tmp_status = (String) input.readObject();
    try {
      // Converts the stored string with the general enumerated-type utility; if that throws
      // WTInvalidParameterException, the type's own lookup is tried with the same string.
      status = (UnitReplicationStatus) EnumeratedTypeUtil.toEnumeratedType(tmp_status);
    } catch (WTInvalidParameterException wtie) {
      status = UnitReplicationStatus.toUnitReplicationStatus(tmp_status);
    }
    theScheduleItemReference = (ObjectReference) input.readObject();
    unitReference = (ObjectReference) input.readObject();
    if (!(input instanceof PDSObjectInput)) {
      contentVector = (Vector) input.readObject();
      hasContents = input.readBoolean();
      httpVector = (Vector) input.readObject();
      operation = (HttpContentOperation) input.readObject();
    }
    return true;
  }

  /**
   *  Reads the object's state for the given stored version; any other
   *  version is handed to readOldVersion.
   *                                                                                             
   *  @param input a value of type java.io.ObjectInput                                         
   *  @param storedVersion a value of type long                                                    
   *  @param passThrough a value of type boolean                                               
   *  @param passToSuper a value of type boolean                                               
   *  @exception IOException
   *  @exception ClassNotFoundException
   *  @see #writeExternal                                                                       
   *  @see #readExternal
   */
  protected boolean readVersion(UnitOperationRecord instance, ObjectInput input, long storedVersion,
      boolean passThrough, boolean passToSuper) throws IOException, ClassNotFoundException {
    final boolean disconnected = true, preEvolution = true;

    // The passToSuper argument is handed to the reader as its passThrough flag, so passToSuper
    // true skips the superclass read.
    if (storedVersion == EXTERNALIZATION_VERSION_UID)
      return readVersion_4792548717924844855L(input, storedVersion, passToSuper);
    else if (storedVersion == EXTERNALIZATION_VERSION_UID)
      return ((UnitOperationRecord) this).readVersion_4792548717924844855L(input, storedVersion, passToSuper);
    else {
      // When readOldVersion returns instead of throwing, a PDSObjectInput source also triggers a
      // request to rewrite the evolved blobbed object.
      final boolean bc = readOldVersion(input, storedVersion, passThrough, passToSuper);
      if (input instanceof PDSObjectInput)
        EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
      return bc;
    }
  }

  /**
   *  Gives subclasses access to the superclass's readVersion.
   */
  protected boolean super_readVersion_UnitOperationRecord(_UnitOperationRecord instance, ObjectInput input,
      long storedVersion, boolean passThrough, boolean passToSuper) throws IOException, ClassNotFoundException {
    // Lets subclasses reach the superclass's version dispatch directly, bypassing this class's
    // version check.
    return super.readVersion(instance, input, storedVersion, passThrough, passToSuper);
  }

  boolean readOldVersion(ObjectInput input, long storedVersion, boolean passThrough,
      boolean passToSuper) throws IOException, ClassNotFoundException {
    // The message names both the stream's version and the local version, so a failed read shows
    // which values disagreed.
    throw new InvalidClassException(CLASSNAME,
        "Local class not compatible: stream classdesc externalizationVersionUID=" + storedVersion
            + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
  }
}
