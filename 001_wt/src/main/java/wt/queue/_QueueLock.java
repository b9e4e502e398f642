package wt.queue;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.PersistInfo;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTStringUtilities;

/**
 * This class stores the persistent state for <code>QueueLock</code>.
 *
 */
public abstract class _QueueLock
  implements Persistable, Externalizable
{
	static final long serialVersionUID = 1;


	static final String RESOURCE = "wt.queue.queueResource";

  
	/**
	* The fully qualified conceptual (type instance) class name for this entity.
	*/
	static final String CLASSNAME = QueueLock.class.getName() ;
  
	// PersistInfo
	PersistInfo thePersistInfo=new PersistInfo(); 

	/**
	 * Written first by writeExternal and checked in readVersion. Any other value on a stream is
	 * rejected. It must match the number in readVersion_7053867001844482542L.
	 */
	public static final long EXTERNALIZATION_VERSION_UID = -7053867001844482542L;


	/**
	* Default constructor
	*/
	public _QueueLock () {
	
	}

  			  

	public PersistInfo getPersistInfo() {
  		return thePersistInfo ;
	}

	/**
	 * No check is made, so a null passed here makes getPersistInfo return null.
	 */
	public void setPersistInfo( PersistInfo persistInfo) {
  		this.thePersistInfo = persistInfo ;
	}

  
  

  
	/**
	* Returns the string representation for this QueueLock.
	*/
	public String toString () {
		// Gives only the class name, "wt.queue.QueueLock", and never any instance state.
		return getConceptualClassname() ;
	}

														
	/**
	* Returns the name of the conceptual (type instance) class this QueueLock represents.
	*/
	public String getConceptualClassname () {
		return CLASSNAME ;
	}


  /**
  * Returns the <code>ClassInfo</code> for this QueueLock. 
  *@exception WTIntrospectionException - If introspection of this object fails.
  */
  public ClassInfo getClassInfo ()
    throws WTIntrospectionException
    {
    	return WTIntrospector.getClassInfo( getConceptualClassname() ) ;
  	}

  /**
	* Returns a string describing the type of this QueueLock.
	*/
	public String getType () {
  
		try {
    			return getClassInfo().getDisplayName() ; 
			} catch ( WTIntrospectionException wtie ) {
    			return WTStringUtilities.tail ( getConceptualClassname(), '.' ) ;
		}
	}

  /**
   * Equality and hashCode both delegate to PersistenceHelper. Keep them together so equal locks
   * always hash alike.
   */
  public boolean equals (Object another) {
    return PersistenceHelper.equals (this, another);
  }

  public int hashCode() {
    return PersistenceHelper.hashCode (this);
  }

  /**
  * Serializes this <code>QueueLock</code>, preceded by its externalization version UID.
  */
  public void writeExternal ( ObjectOutput output ) throws IOException {
  	// Order on the stream: version UID, then the persist info. This class has no superclass state
  	// to write.
  	output.writeLong (EXTERNALIZATION_VERSION_UID) ;
  		output.writeObject ( thePersistInfo ) ;
  
  }  
  
  
  /**
  * Deserializes a <code>QueueLock</code> from the supplied stream.
  *
  * @param input the stream from which the object is deserialized.
  * @exception IOException thrown in the event of an I/O error.
  * @exception ClassNotFoundException thrown when the class metadata is not found for this object.
  */
  public void readExternal ( ObjectInput input ) throws IOException, ClassNotFoundException {
	// The version UID is read first. The cast requires the concrete object to be a QueueLock.
	long eui = input.readLong() ;
	readVersion ( (QueueLock) this, input, eui, false, false ) ;
 
  }  
  
  
  /**
  * Stores this object to its persistent store.
  * @param output - The target persistent store.
  * @exception DatastoreException - If a persistent store access error occurs.
  * @exception SQLException - If a database access error occurs.
  */
  public void writeExternal (PersistentStoreIfc output)
    throws SQLException, DatastoreException
    {
   	// Stored under the key "thePersistInfo"; readExternal reads it back under the same key.
   	output.writeObject ( "thePersistInfo", thePersistInfo, PersistInfo.class, true ) ;
  }

	
  /**
  * Retrieves this object from persistent store.
  * @param input - The source of the persistent store.
  * @exception DatastoreException - If a persistent store access error occurs.
  * @exception SQLException - If a database access error occurs.
  */
  public void readExternal (PersistentRetrieveIfc input)
    throws SQLException, DatastoreException
    {
    thePersistInfo = (PersistInfo)input.readObject ( "thePersistInfo", thePersistInfo, PersistInfo.class, true ) ;
  
  }


  /**
  * Reads this class' state using the latest version of Java serialization.
  * @param input The source of the state.
  * @param eui The externalization unique identifier.
  * @param superPreviouslyRead True if this object's super class has already read its state.
  */
  boolean readVersion_7053867001844482542L( ObjectInput input, long eui, boolean superPreviouslyRead ) 
    throws IOException, ClassNotFoundException
    {
	// Only the persist info follows the UID. superPreviouslyRead is ignored because there is no
	// superclass state.
	thePersistInfo = (PersistInfo)input.readObject() ;
  

    return true ;
  }

  /**
  * This method defines the class' version query scheme.
  * @param me The QueueLock to read state into.
  * @param input The source of the state.
  * @param eui The externalization unique identifier.
  * @param externConstOnStream a boolean indicating if the stream was externalized by a class with a no-args constructor.
  * @param superPreviouslyRead True if this object's super class has already read its state.
  */
  protected boolean readVersion( QueueLock me, ObjectInput input, long eui, boolean externConstOnStream, boolean superPreviouslyRead ) 
    throws IOException, ClassNotFoundException
    {

	//  LATEST VERSION
	if ( eui == -7053867001844482542L ) return readVersion_7053867001844482542L( input, eui, superPreviouslyRead ) ;

	// Reached only for an unknown UID. readOldVersion always throws, so the rewrite request runs
	// only if an override returns normally.
	boolean result = readOldVersion( input, eui, externConstOnStream, superPreviouslyRead ) ;
	if ( input instanceof PDSObjectInput ) EvolvableHelper.requestRewriteOfEvolvedBlobbedObject() ;
	return result ;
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
    // The message reports the UID found on the stream next to -7053867001844482542.
    throw new InvalidClassException( CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" 
      + eui + " local class externalizationVersionUID=" + -7053867001844482542L ) ;
  }   
}
