package wt.queue;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.sql.SQLException;
import java.sql.Timestamp;

import wt.fc.EvolvableHelper;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.locks.Lock;
import wt.locks.Lockable;
import wt.org.WTPrincipalReference;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

/**
 * This class stores the persistent state for <code>QueueEntry</code>.
 *
 */
public abstract class _QueueEntry
  extends WtQueueEntry
  implements Lockable, Externalizable
{
	static final long serialVersionUID = 1;

	static final String RESOURCE = "wt.queue.queueResource";
  
	/**
	* The fully qualified conceptual (type instance) class name for this entity.
	*/
	static final String CLASSNAME = QueueEntry.class.getName() ;
  
	/**
	 * Also the persistent key for the arguments; their blob column is named "blob$args".
	 */
	public static final String ARGS = "args";
	/**
	* The arguments for this QueueEntry.
	*/
	Serializable args ;
  
	// Relationship Lock
	Lock lock ;

	/**
	 * Written first by writeExternal and compared in readVersion. A stream carrying any other
	 * value is rejected with InvalidClassException. Change it only together with
	 * readVersion1130870142956337703L and the literals in readVersion and readOldVersion.
	 */
	public static final long EXTERNALIZATION_VERSION_UID = 1130870142956337703L;

	/**
	* Default constructor
	*/
	public _QueueEntry () {
	
	}


	public Lock getLock () {
  		return lock ;
	}

	public void setLock ( Lock newLock ) throws WTPropertyVetoException { 
		lockValidate ( newLock ) ;
		this.lock = newLock ;
	}
  
	/**
	 * A null lock is refused with message 22 of wt.fc.fcResource, and the old value is left
	 * unchanged.
	 */
	void lockValidate ( Lock newLock ) throws WTPropertyVetoException {
  
		if (newLock == null) { 
    		throw new WTPropertyVetoException(
				"wt.fc.fcResource",
				"22",
				new Object [] { new PropertyDisplayName( CLASSNAME, "lock" ) },
				new PropertyChangeEvent( this, "lock", this.lock, newLock ) ) ;
  		}
  
	}

	/**
	* Indicates whether the current object is locked.
	*/
	public boolean isLocked() { 
		// The lock can still be null after the default constructor or after reading a null from a
		// stream. Catching NullPointerException turns that into false. A NullPointerException
		// raised inside isSeized is caught in the same way.
		try {
      			return getLock().isSeized(); 
    		} catch (NullPointerException e) {
      			return false;
    		}
  	}

  	public Timestamp getLockDate() { 
    		try {
			return getLock().getDate() ; 
    		} catch (NullPointerException e) {
      			return null;
    		}
	}

	public String getLockNote() { 
    		try {
			return getLock().getNote() ; 
    		} catch (NullPointerException e) {
      			return null;
    		}
	}

	public WTPrincipalReference getLocker() { 
    		try {
			return getLock().getLocker() ; 
    		} catch (NullPointerException e) {
      			return null;
    		}
	}

	/**
	 * A null lock or a null locker both give null here, and in the two methods below.
	 */
	public String getLockerEMail() { 
    		try {
			return getLock().getLocker().getEMail() ; 
    		} catch (NullPointerException e) {
      			return null;
    		}
	}

	public String getLockerName() { 
    		try {
			return getLock().getLocker().getName() ; 
    		} catch (NullPointerException e) {
      			return null;
    		}
	}

	public String getLockerFullName() { 
    		try {
			return getLock().getLocker().getFullName() ; 
    		} catch (NullPointerException e) {
      			return null;
    		}
	}
  
  

														
	/**
	* Returns the name of the conceptual (type instance) class this QueueEntry represents.
	*/
	public String getConceptualClassname () {
		return CLASSNAME ;
	}


  /**
  * Returns the <code>ClassInfo</code> for this QueueEntry. 
  *@exception WTIntrospectionException - If introspection of this object fails.
  */
  public ClassInfo getClassInfo ()
    throws WTIntrospectionException
    {
    	return WTIntrospector.getClassInfo( getConceptualClassname() ) ;
  	}

  /**
	* Returns a string describing the type of this QueueEntry.
	*/
	public String getType () {
  
		// If introspection fails, the last dotted segment of the class name is used instead, e.g.
		// "wt.queue.QueueEntry" gives "QueueEntry".
		try {
    			return getClassInfo().getDisplayName() ; 
			} catch ( WTIntrospectionException wtie ) {
    			return WTStringUtilities.tail ( getConceptualClassname(), '.' ) ;
		}
	}


  /**
  * Serializes this <code>QueueEntry</code>, preceded by its externalization version UID.
  */
  public void writeExternal ( ObjectOutput output ) throws IOException {
  	// Order on the stream: version UID, superclass state, args, lock.
  	// readVersion1130870142956337703L reads the same order back, so any change must be made in
  	// both places.
  	output.writeLong( EXTERNALIZATION_VERSION_UID );
  	super.writeExternal ( output ) ;
	output.writeObject ( args ) ;
	output.writeObject ( lock ) ;
  
  }  
  
  
  /**
  * Writes the super class state for <code>QueueEntry</code> to the specified output stream. 
  * @exception IOException - If an I/0 related exception prevents writing the state.
  */
  protected void super_writeExternal_QueueEntry ( ObjectOutput output )
    throws IOException
    {
	super.writeExternal ( output ) ;
  }
  
  
  /**
  * Deserializes a <code>QueueEntry</code> from the supplied stream.
  *
  * @param input the stream from which the object is deserialized.
  * @exception IOException thrown in the event of an I/O error.
  * @exception ClassNotFoundException thrown when the class metadata is not found for this object.
  */
  public void readExternal ( ObjectInput input ) throws IOException, ClassNotFoundException {
	// The version UID is read before anything else and picks the reader. The cast requires the
	// concrete object to be a QueueEntry.
	long eui = input.readLong() ;
	readVersion ( (QueueEntry) this, input, eui, false, false ) ;
 
  }  
  
  
  /**
  * Restores the super class state for <code>QueueEntry</code> from the specified input stream.
  * @param input The source of the state.
  * @exception IOException - If an I/0 related exception prevents reading from the input.
  * @exception ClassNotFoundException - Only used where required for conversion of data.
  */
  protected void super_readExternal_QueueEntry(ObjectInput input )
       throws IOException, ClassNotFoundException
  {
    super.readExternal (input);
  }
   
  /**
  * Stores this object to its persistent store, after the super class state.
  * @param output - The target persistent store.
  * @exception DatastoreException - If a persistent store access error occurs.
  * @exception SQLException - If a database access error occurs.
  */
  public void writeExternal (PersistentStoreIfc output)
    throws SQLException, DatastoreException
    {
   	super.writeExternal (output) ;
	// The args are stored inline in a blob under the key ARGS. readExternal must use the same key
	// and column names.
	output.setInlineObject (ARGS, "blob$" + ARGS, args) ;
	output.writeObject( "lock", lock, Lock.class, true ) ;
  }

	
  /**
  * Retrieves this object from persistent store, after the super class state.
  * @param input - The source of the persistent store.
  * @exception DatastoreException - If a persistent store access error occurs.
  * @exception SQLException - If a database access error occurs.
  */
  public void readExternal (PersistentRetrieveIfc input)
    throws SQLException, DatastoreException
    {
    super.readExternal (input) ;
	args = (Serializable)input.getInlineObject (ARGS, "blob$" + ARGS) ;
	lock = (Lock)input.readObject( "lock", lock, Lock.class, true ) ;
  
  }  

  /**
  * Reads this class' state using the latest version of Java serialization.
  * @param input The source of the state.
  * @param eui The externalization unique identifier.
  * @param superPreviouslyRead True if this object's super class has already read its state.
  */
  boolean readVersion1130870142956337703L( ObjectInput input, long eui, boolean superPreviouslyRead ) 
    throws IOException, ClassNotFoundException
    {
	// Skips the superclass state when a caller has already read it. Then args and lock are read in
	// the order writeExternal wrote them.
	if ( !superPreviouslyRead ) super.readExternal ( input ) ;
	args = (Serializable)input.readObject() ;
	lock = (Lock)input.readObject() ;
  

    return true ;
  }

  /**
  * This method defines the class' version query scheme.
  * @param me The QueueEntry to read state into.
  * @param input The source of the state.
  * @param eui The externalization unique identifier.
  * @param externConstOnStream a boolean indicating if the stream was externalized by a class with a no-args constructor.
  * @param superPreviouslyRead True if this object's super class has already read its state.
  */
  protected boolean readVersion( QueueEntry me, ObjectInput input, long eui, boolean externConstOnStream, boolean superPreviouslyRead ) 
    throws IOException, ClassNotFoundException
    {

	//  LATEST VERSION
	if ( eui == 1130870142956337703L ) return readVersion1130870142956337703L( input, eui, superPreviouslyRead ) ;

	// LATEST QUEUEENTRY VERSION
	if ( eui == 1130870142956337703L ) return ((QueueEntry) this).readVersion1130870142956337703L( input, eui, superPreviouslyRead ) ;

	// Reached only for an unknown UID. readOldVersion here always throws, so the rewrite request
	// below runs only when an override returns normally.
	boolean result = readOldVersion( input, eui, externConstOnStream, superPreviouslyRead ) ;
	if ( input instanceof PDSObjectInput ) EvolvableHelper.requestRewriteOfEvolvedBlobbedObject() ;
	return result ;
  }  
 
  
  
  /**
  * Reads this class' state using the same version of Java serialization as the
  * super class.
  * @param input The stream from which to read this class' state.
  * @param superEUI The external version unique identifier.
  * @param superPreviouslyRead True if this object's super class has already read its state.
  */
  protected boolean super_readVersion_QueueEntry( _QueueEntry me, ObjectInput input, long superEUI, boolean superExternConstantOnStream, boolean superPreviouslyRead)
    throws IOException, ClassNotFoundException
    {
	return super.readVersion ( me, input, superEUI, superExternConstantOnStream, superPreviouslyRead ) ;
  }
  
  
  /**
  * Handles unknown versions by throwing an InvalidClassException.
  * @param input The source of the state.
  * @param eui The externalization unique identifier.
  * @param externConstantOnStream True  
  * if the stream was externalized by a class with a no-args constructor.
  * @param superPreviouslyRead True if this object's super class has already read its state.
  */
  boolean readOldVersion( ObjectInput input, long eui, boolean externConstantOnStream, boolean superPreviouslyRead)
    throws IOException, ClassNotFoundException
    {
    // The message names both UIDs, e.g. a stream UID of 1 gives "...stream classdesc
    // externalizationVersionUID=1 local class externalizationVersionUID=1130870142956337703".
    throw new InvalidClassException( CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" 
      + eui + " local class externalizationVersionUID=" + 1130870142956337703L ) ;
  }   
}
