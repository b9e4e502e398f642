package wt.queue;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.ForeignKeyLink;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

/**
 * This class stores the persistent state for <code>QueueQueueLock</code>.
 *
 */
public abstract class _QueueQueueLock
  extends ForeignKeyLink
   implements Externalizable
{
	static final long serialVersionUID = 1;


	static final String RESOURCE = "wt.queue.queueResource";

  
	/**
	* The fully qualified conceptual (type instance) class name for this entity.
	*/
	static final String CLASSNAME = QueueQueueLock.class.getName() ;
  
	/**	* Key for the Queue rolee object
	* @see #setQueue
	* @see #getQueue
	*/

	public static final String QUEUE_ROLE = "queue";
	/**
	* Key for the QueueLock rolee object
	* @see #setQueueLock
	* @see #getQueueLock
	*/

	public static final String QUEUE_LOCK_ROLE = "queueLock";

	/**
	 * Written first and checked in readVersion. It must match the number in
	 * readVersion2454203546147727912L, or every stored link becomes unreadable.
	 */
	public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;

	/**
	* Default constructor
	*/
	public _QueueQueueLock () {
	
	}

  
    	
  	/**
	* Returns the Queue
	*/
	public WtQueue getQueue () {
		// Role A holds the queue. An object of any other type there makes this cast throw
		// ClassCastException.
		return (WtQueue)getRoleAObject();
	    }

	/**
	* Sets the Queue
	*/
	public void setQueue (WtQueue newQueue) throws WTPropertyVetoException{

		setRoleAObject ( newQueue ) ;

	}



	/**
	* Returns the QueueLock
	*/
	public QueueLock getQueueLock () {
		// Role B holds the lock. It must be a QueueLock, or this cast throws ClassCastException.
		return (QueueLock)getRoleBObject();
	    }

	/**
	* Sets the QueueLock
	*/
	public void setQueueLock (QueueLock newQueueLock) throws WTPropertyVetoException{

		setRoleBObject ( newQueueLock ) ;

	}


														
	/**
	* Returns the name of the conceptual (type instance) class this QueueQueueLock represents.
	*/
	public String getConceptualClassname () {
		return CLASSNAME ;
	}


  /**
  * Returns the <code>ClassInfo</code> for this QueueQueueLock. 
  *@exception WTIntrospectionException - If introspection of this object fails.
  */
  public ClassInfo getClassInfo ()
    throws WTIntrospectionException
    {
    	return WTIntrospector.getClassInfo( getConceptualClassname() ) ;
  	}

  /**
	* Returns a string describing the type of this QueueQueueLock.
	*/
	public String getType () {
  
		try {
    			return getClassInfo().getDisplayName() ; 
			} catch ( WTIntrospectionException wtie ) {
    			return WTStringUtilities.tail ( getConceptualClassname(), '.' ) ;
		}
	}


  /**
  * Serializes this <code>QueueQueueLock</code>, preceded by its externalization version UID.
  */
  public void writeExternal ( ObjectOutput output ) throws IOException {
  	// The link adds no fields of its own. The stream holds only the version UID followed by the
  	// ForeignKeyLink state.
  	output.writeLong ( EXTERNALIZATION_VERSION_UID );
  	super.writeExternal ( output ) ;
  
  }  
  
  
  /**
  * Writes the super class state for <code>QueueQueueLock</code> to the specified output stream. 
  * @exception IOException - If an I/0 related exception prevents writing the state.
  */
  protected void super_writeExternal_QueueQueueLock ( ObjectOutput output )
    throws IOException
    {
	super.writeExternal ( output ) ;
  }
  
  
  /**
  * Deserializes a <code>QueueQueueLock</code> from the supplied stream.
  *
  * @param input the stream from which the object is deserialized.
  * @exception IOException thrown in the event of an I/O error.
  * @exception ClassNotFoundException thrown when the class metadata is not found for this object.
  */
  public void readExternal ( ObjectInput input ) throws IOException, ClassNotFoundException {
	// The version UID is read first. The cast requires the concrete object to be a QueueQueueLock.
	long eui = input.readLong() ;
	readVersion ( (QueueQueueLock) this, input, eui, false, false ) ;
 
  }  
  
  
  /**
  * Restores the super class state for <code>QueueQueueLock</code> from the specified input stream.
  * @param input The source of the state.
  * @exception IOException - If an I/0 related exception prevents reading from the input.
  * @exception ClassNotFoundException - Only used where required for conversion of data.
  */
  protected void super_readExternal_QueueQueueLock(ObjectInput input )
       throws IOException, ClassNotFoundException
  {
    super.readExternal (input);
  }
   
  /**
  * Stores this object to its persistent store by delegating to the super class.
  * @param output - The target persistent store.
  * @exception DatastoreException - If a persistent store access error occurs.
  * @exception SQLException - If a database access error occurs.
  */
  public void writeExternal (PersistentStoreIfc output)
    throws SQLException, DatastoreException
    {
   	// Both roles and their keys are persisted by ForeignKeyLink; this class adds no columns.
   	super.writeExternal (output) ;
  }

	
  /**
  * Retrieves this object from persistent store by delegating to the super class.
  * @param input - The source of the persistent store.
  * @exception DatastoreException - If a persistent store access error occurs.
  * @exception SQLException - If a database access error occurs.
  */
  public void readExternal (PersistentRetrieveIfc input)
    throws SQLException, DatastoreException
    {
    super.readExternal (input) ;
  
  }  

  /**
  * Reads this class' state using the latest version of Java serialization.
  * @param input The source of the state.
  * @param eui The externalization unique identifier.
  * @param superPreviouslyRead True if this object's super class has already read its state.
  */
  boolean readVersion2454203546147727912L( ObjectInput input, long eui, boolean superPreviouslyRead ) 
    throws IOException, ClassNotFoundException
    {
	// Reads the ForeignKeyLink state unless the caller has already consumed it. Nothing else
	// follows on the stream.
	if ( !superPreviouslyRead ) super.readExternal ( input ) ;
  

    return true ;
  }

  /**
  * This method defines the class' version query scheme.
  * @param me The QueueQueueLock to read state into.
  * @param input The source of the state.
  * @param eui The externalization unique identifier.
  * @param externConstOnStream a boolean indicating if the stream was externalized by a class with a no-args constructor.
  * @param superPreviouslyRead True if this object's super class has already read its state.
  */
  protected boolean readVersion( QueueQueueLock me, ObjectInput input, long eui, boolean externConstOnStream, boolean superPreviouslyRead ) 
    throws IOException, ClassNotFoundException
    {

	//  LATEST VERSION
	if ( eui == 2454203546147727912L ) return readVersion2454203546147727912L( input, eui, superPreviouslyRead ) ;

	// Reached only for an unknown UID. readOldVersion always throws, so the rewrite request runs
	// only if an override returns normally.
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
  protected boolean super_readVersion_QueueQueueLock( _QueueQueueLock me, ObjectInput input, long superEUI, boolean superExternConstantOnStream, boolean superPreviouslyRead)
    throws IOException, ClassNotFoundException
    {
	// Hands the stream to the ForeignKeyLink version scheme with the UID and flags unchanged.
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
    // The message reports the UID found on the stream next to 2454203546147727912.
    throw new InvalidClassException( CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" 
      + eui + " local class externalizationVersionUID=" + 2454203546147727912L ) ;
  }   
}
