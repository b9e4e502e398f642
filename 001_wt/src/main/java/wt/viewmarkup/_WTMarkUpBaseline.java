/*
 * Defines a markup baseline's stored state: a filter name, a dirty flag and a lock, layered on
 * WTObject. Setters validate before they assign. The lock-related getters turn a missing lock into
 * false or null instead of failing. Stream serialization writes a version number first, then the
 * parent's state, then dirty, filterName and lock in that order. readExternal reads the version
 * and dispatches through readVersion, which reads the fields back in the same order or throws for
 * any other version. The datastore path stores and reads the same three fields by column name
 * after the parent's state.
 */
package wt.viewmarkup;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.sql.Timestamp;

import wt.fc.EvolvableHelper;
import wt.fc.PersistenceHelper;
import wt.fc.WTObject;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.locks.Lock;
import wt.org.WTPrincipalReference;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTStringUtilities;
import wt.vc.baseline.NonStrictBaseline;

/**
 * Abstract base whose concrete form is WTMarkUpBaseline; readExternal casts this to that type, so
 * every deserialized instance must be one.
 */
public abstract class _WTMarkUpBaseline
extends WTObject
implements NonStrictBaseline, Externalizable {

  static final long serialVersionUID = 1;

  static final String RESOURCE = "wt.viewmarkup.viewmarkupResource";
  /**
   * Names the concrete WTMarkUpBaseline class, not this abstract one, so introspection lookups,
   * display names and getConceptualClassname all resolve against the concrete class.
   */
  static final String CLASSNAME = WTMarkUpBaseline.class.getName () ;

  /**
   * Name of the 'filterName' attribute
   */
  public static final String FILTER_NAME = "filterName" ;

  /**
   * Maximum size of the 'filterName' attribute, looked up lazily
   */
  static int FILTER_NAME_UPPER_LIMIT = -1 ;

  /**
   * A null filter name is accepted, because filterNameValidate only checks the length of non-null
   * values.
   */
  String filterName ;

  public String getFilterName () {
    return filterName ;
  }


  /**
   * @exception wt.util.WTPropertyVetoException
   */
  public void setFilterName ( String filterName )
      throws wt.util.WTPropertyVetoException {

    // Validation runs before the assignment, so a vetoed value leaves the previous filterName in
    // place.
    filterNameValidate ( filterName ) ;
    this. filterName = filterName ;
  }


  /**
   * The length limit is a static shared by all instances and is looked up once. Any value below 1
   * triggers a read of the "UpperLimit" value from the filterName property descriptor. If
   * introspection throws, the limit falls back to 60.
   */
  void filterNameValidate ( String filterName )
      throws wt.util.WTPropertyVetoException {

    if ( FILTER_NAME_UPPER_LIMIT < 1 ) {

      try {
        FILTER_NAME_UPPER_LIMIT =
            ( (Integer) WTIntrospector.getClassInfo( CLASSNAME ).
                getPropertyDescriptor(FILTER_NAME).getValue("UpperLimit") ).
                intValue() ;
      }
      catch ( wt.introspection.WTIntrospectionException ie ) {
        FILTER_NAME_UPPER_LIMIT = 60 ;
      }
    }
    // For a non-null name that fails the stored-length check, the veto message gets the property's
    // display name and the smaller of the limit and the database string size in characters. For
    // example, a limit of 60 against a larger database capacity reports 60. The
    // PropertyChangeEvent carries the current value as old and the rejected value as new.
    if ( filterName != null
         && ! PersistenceHelper.checkStoredLength (  filterName.toString (  ),
                                                      FILTER_NAME_UPPER_LIMIT,
                                                      true )
       ) {
      throw new wt.util.WTPropertyVetoException( "wt.introspection.introspectionResource",
                                                  "20",
                                                  new Object[]{
                                                      new PropertyDisplayName(CLASSNAME,
                                                                              FILTER_NAME),
                                                      String.valueOf(Math.min( WTMarkUpBaseline.FILTER_NAME_UPPER_LIMIT,
                                                                               PersistenceHelper.DB_MAX_SQL_STRING_SIZE /
                                                                               PersistenceHelper.DB_MAX_BYTES_PER_CHAR ))
                                                  },
                                                  new java.beans.PropertyChangeEvent(this,
                                                                                     FILTER_NAME,
                                                                                     this.filterName, filterName)
      ) ;
    }
  }

  /**
   * Stored and serialized like the other fields; dirtyValidate has an empty body, so setDirty
   * accepts both values.
   */
  boolean                      dirty ;

  /**
   * setLock rejects null, but this field is null until a lock is set or read, which is why the
   * lock getters tolerate a missing lock.
   */
  Lock                         lock ;

  public boolean isDirty () {
    return dirty ;
  }


  public void setDirty ( boolean aValue )
      throws wt.util.WTPropertyVetoException {

    dirtyValidate ( aValue ) ;
    dirty = aValue ;
  }
  void dirtyValidate(boolean aValue ) throws wt.util.WTPropertyVetoException{}
  public Lock getLock() {
    return lock ;
  }

  /**
   * @exception wt.util.WTPropertyVetoException
   */

  public void setLock(Lock lock)
      throws wt.util.WTPropertyVetoException {

    lockValidate ( lock ) ;
    this. lock = lock ;

  }


  /**
   * Rejects only null, so setLock can replace the lock but can never clear it.
   */
  void lockValidate ( Lock lock )
      throws wt.util.WTPropertyVetoException {

    if ( lock == null )
    throw new wt.util.WTPropertyVetoException("wt.fc.fcResource",
        "22", new Object[] { new PropertyDisplayName(CLASSNAME, "lock") }, new PropertyChangeEvent(this,"lock", this.lock, lock));

  }



  /**
   * With no lock, the NullPointerException from getLock().isSeized() is caught and the object
   * reports unlocked; otherwise the lock's own isSeized answers.
   */
  public boolean isLocked (  ) {

    try {
      return getLock (  ).isSeized (  ) ;
    } catch ( NullPointerException e ) {
      return false ;
    }
  }


  /**
   * Like the other lock getters, this returns null when no lock is set, because the dereference of
   * a null lock is caught.
   */
  public Timestamp getLockDate (  ) {

    try {
      return getLock (  ).getDate (  ) ;
    } catch ( NullPointerException e ) {
      return null ;
    }
  }


  public String getLockNote (  ) {

    try {
      return getLock (  ).getNote (  ) ;
    } catch ( NullPointerException e ) {
      return null ;
    }
  }



  public WTPrincipalReference getLocker (  )
  {
    try {
      return getLock (  ).getLocker (  ) ;
    } catch ( NullPointerException e ) {
      return null ;
    }
  }

  /**
   * Chains through the lock and its locker reference; a NullPointerException anywhere in that
   * chain, such as a missing lock or missing locker, yields null. getLockerName and
   * getLockerFullName follow the same pattern.
   */
  public String getLockerEMail ()
     {
    try {
      return getLock ().getLocker ().getEMail () ;
    } catch ( NullPointerException e ) {
      return null ;
    }
  }

  public String getLockerName ()
     {
    try {
      return getLock ().getLocker ().getName () ;
    } catch ( NullPointerException e ) {
      return null ;
    }
  }

  public String getLockerFullName ()  {
    try {
      return getLock ().getLocker ().getFullName () ;
    } catch ( NullPointerException e ) {
      return null ;
    }
  }

  /**
   * Returns the fully qualified name of the most derived class of this
   * object.
   * 
   * @return the fully qualified name of the most derived class of this
   *         object.
   * @see wt.introspection.ClassInfo
   */
  public String getConceptualClassname(){
    return CLASSNAME ;
  }

  /**
   * This accesses the class descriptor for this object.
   * 
   * @exception wt.introspection.WTIntrospectionException general error
   *            trying to get the descriptor.
   * @see getConceptualClassname
   * @see wt.introspection.ClassInfo
   */
  public ClassInfo getClassInfo()
  	throws WTIntrospectionException
  {
  	return WTIntrospector.getClassInfo(getConceptualClassname());
  }


  /**
   * Returns the localized type name for this object.
   * 
   * @return a localized type name for this object.
   * @see wt.introspection.ClassInfo#getDisplayName
   * @see getConceptualClassname
   */
  public String getType(){
    try {
      // If introspection fails, the type falls back to the text after the last '.', e.g.
      // "wt.viewmarkup.WTMarkUpBaseline" becomes "WTMarkUpBaseline".
      return (getClassInfo().getDisplayName());
    } catch (WTIntrospectionException wtie) {
      return (WTStringUtilities.tail (getConceptualClassname(),'.'));
    }
  }

  public static final long EXTERNALIZATION_VERSION_UID = -7428368587620470418L ;

  public void writeExternal(ObjectOutput output) throws IOException {
    // The version number must come first so readExternal can choose a reader before any other data
    // is consumed. The field order after it must match readVersion_7428368587620470418L exactly.
    output.writeLong( EXTERNALIZATION_VERSION_UID );
    super.writeExternal(output);
    output.writeBoolean(dirty);
    output.writeObject(filterName);
    output.writeObject(lock);
  }

  /**
   * Invokes the parent's writeExternal directly.
   */
  protected void super_writeExternal_WTMarkUpBaseline
    (ObjectOutput output)
    throws IOException {
    super.writeExternal(output);
  }

  public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
    long version = input.readLong();
    // Passes false for both "already read" flags, so the chosen version reader also reads the
    // parent's state.
    readVersion((WTMarkUpBaseline)this,input,version,false,false);
  }

  /**
   * Invokes the parent's readExternal directly.
   */
  protected void super_readExternal_WTMarkUpBaseline
    (ObjectInput input)
    throws IOException,ClassNotFoundException {
    super.readExternal(input);
  }

  /**
   * The datastore path writes no version number; fields are keyed by the column names "dirty",
   * FILTER_NAME and "lock", with lock stored as a Lock-typed object.
   */
  public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
    super.writeExternal(output);
    output.setBoolean("dirty", dirty);
    output.setString(FILTER_NAME, filterName);
    output.writeObject("lock", lock, Lock.class, true);
  }

  public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
    super.readExternal(input);
      dirty = input.getBoolean("dirty");
      filterName = input.getString(FILTER_NAME);
      // The current lock value is passed in alongside the column name and type when the stored
      // lock is read back.
      lock = (Lock)input.readObject("lock", lock, Lock.class, true);
  }

  /**
   * Reads the parent's state unless the caller says it has already been read, then dirty,
   * filterName and lock in the order writeExternal wrote them. readVersion passes its
   * superHasReadVersion argument in as superHasRead here.
   */
  boolean readVersion_7428368587620470418L(ObjectInput  input,
                                                  long         localExtVersUID,
                                                  boolean      superHasRead)
    throws IOException, ClassNotFoundException {
    if (! superHasRead) super.readExternal(input);
    dirty = input.readBoolean();
    filterName = (String) input.readObject();
    lock = (Lock) input.readObject();
    return true;
  }

  protected boolean readVersion (WTMarkUpBaseline        instance,
                                 ObjectInput   input,
                                 long          localExtVersUID,
                                 boolean       superHasRead,
                                 boolean       superHasReadVersion)
    throws IOException, ClassNotFoundException {
    boolean result = true;
    // Only an exact version match is read directly. Any other version goes to readOldVersion,
    // which in this class throws InvalidClassException, so the rewrite request below runs only if
    // readOldVersion returns normally.
    if ( localExtVersUID == EXTERNALIZATION_VERSION_UID ) {
      result = readVersion_7428368587620470418L (input,
                                                  localExtVersUID,
                                                  superHasReadVersion);
    } else {
      result = readOldVersion (input, localExtVersUID, superHasRead, superHasReadVersion);
      // For blobbed (PDSObjectInput) streams read through the old-version path, EvolvableHelper is
      // asked to rewrite the evolved object.
      if (input instanceof PDSObjectInput) {
        EvolvableHelper.requestRewriteOfEvolvedBlobbedObject () ;
      }
    }
    return result;

  }
  /**
   * Invokes the parent's readVersion directly.
   */
  protected boolean super_readVersion_WTMarkUpBaseline
    (_WTMarkUpBaseline     instance,
     ObjectInput    input,
     long           localExtVersUID,
     boolean        superHasRead,
     boolean        superHasReadVersion)
    throws IOException, ClassNotFoundException {
    return super.readVersion(instance, input, localExtVersUID, superHasRead, superHasReadVersion);
  }

  boolean readOldVersion (ObjectInput input,
                                 long        localExtVersUID,
                                 boolean     superHasRead,
                                 boolean     superHasReadVersion)
    throws IOException, ClassNotFoundException {
    // The message carries both the stream's version number and this class's, so a mismatch can be
    // identified from the exception alone.
    throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="+localExtVersUID+" local class externalizationVersionUID="+EXTERNALIZATION_VERSION_UID);
  }

}
