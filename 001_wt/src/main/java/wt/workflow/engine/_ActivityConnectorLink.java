/*
 * Persists the link between a workflow activity and a connector: role A holds the source
 * WfActivity and role B holds the destination WfConnector, both kept by the WfLink superclass.
 * Stream externalization writes one version number before the superclass body. readExternal hands
 * that number to readVersion, which reads the body for the current version and sends every other
 * version to readOldVersion. Introspection and the type label use the name of the concrete
 * ActivityConnectorLink class rather than this abstract one.
 */
package wt.workflow.engine;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

public abstract class _ActivityConnectorLink extends WfLink implements Externalizable{
  static final long serialVersionUID = 1;
  /** The resource file for localized java objects. */
  static final String RESOURCE = "wt.workflow.engine.engineResource";

  /**
   * Names the concrete subclass, so getClassInfo and getType describe ActivityConnectorLink.
   */
  static final String CLASSNAME = ActivityConnectorLink.class.getName();

  //  Role Names
  public static final String SOURCE_ROLE = "source";
  public static final String DESTINATION_ROLE = "destination";

  public WfActivity getSource() {
    // The cast throws ClassCastException if role A holds something other than a WfActivity.
    return (WfActivity)getRoleAObject();
  }

  public void setSource(WfActivity value) 
      throws WTPropertyVetoException 
  { 
	setRoleAObject(value);
  }
  

  public WfConnector getDestination() {
    return (WfConnector)getRoleBObject();
  }

  
  public void setDestination(WfConnector value) 
      throws WTPropertyVetoException 
  { 
	setRoleBObject(value);
  }

  /* @return The concrete class name for the object.   */
  public String getConceptualClassname() {
      return CLASSNAME;
  }
  public ClassInfo getClassInfo() throws WTIntrospectionException {
    return WTIntrospector.getClassInfo(this.getConceptualClassname());
  }

  public String getType() {
    try {
      // When introspection fails, the exception is dropped and the short class name is used
      // instead; for example, "wt.workflow.engine.ActivityConnectorLink" gives
      // "ActivityConnectorLink".
      return this.getClassInfo().getDisplayName();
    }
    catch (WTIntrospectionException e) {
    }
    return WTStringUtilities.tail(getConceptualClassname(), '.');
  }

                             public static final long EXTERNALIZATION_VERSION_UID = -9108615245394687004L; 


/**
 * Writes the externalization version followed by the object to the stream.
 * @param out The ObjectOutput stream into which the object is to be written.
 * @exception IOException if there is an I/O error writing the stream.
 */
	public void writeExternal(ObjectOutput out)
		throws java.io.IOException { 
		out.writeLong( EXTERNALIZATION_VERSION_UID );
		// The version must come first because readExternal reads it before handing the rest of the
		// stream to readVersion.
		super.writeExternal(out);
	}

  /**
   * Lets subclasses that override writeExternal still reach the WfLink implementation directly.
   */
  protected void super_writeExternal_ActivityConnectorLink(ObjectOutput out) 
                                                     throws java.io.IOException { 
     super.writeExternal( out);
}

	

/**
 * Reads the externalization version and then the object from the stream.
 * @param in The ObjectInput stream from which the object is to be read.
 * @exception IOException if there is an I/O error reading the stream.
 * @exception ClassNotFoundException If a serialized class is not found.
 */
	public void readExternal(ObjectInput in)
		throws IOException, ClassNotFoundException {
		long version = in.readLong();

		// The cast requires the runtime object to be an ActivityConnectorLink; the replace flag
		// passed is false, so the superclass body is read.
		readVersion((ActivityConnectorLink) this, in, version,false, false);
	}

  protected void super_readExternal_ActivityConnectorLink(ObjectInput in) 
                                                    throws IOException, 
                                                    ClassNotFoundException {
   
     super.readExternal(in);
  }

   /**
    * Database persistence adds no columns of its own; both directions delegate to WfLink.
    */
   public void writeExternal(PersistentStoreIfc store)  
           throws SQLException, DatastoreException { 
      super.writeExternal(store);
   }

   public void readExternal(PersistentRetrieveIfc retrieve)  
           throws SQLException, DatastoreException { 
      super.readExternal(retrieve);
   }  
  /**
   * When the replace flag is set, nothing is read from the stream; otherwise the WfLink body that
   * follows the version number is read.
   */
  boolean readVersion_9108615245394687004L(ObjectInput in, long theVersion, boolean theReplaceObjIDFlag) 
 		throws	java.io.IOException,  
 			java.lang.ClassNotFoundException 
 	{ 
 	if (!theReplaceObjIDFlag){
         super.readExternal(in);
	}

		return true;
  }  

  	protected boolean readVersion(ActivityConnectorLink theB, ObjectInput in, long theVersion, boolean theRewriteObject, boolean theReplaceObjID) 
 		throws	java.io.IOException,  
 			java.lang.ClassNotFoundException 
 	{
 		long serialVersionUID = theVersion;
 
		boolean	rewriteBody = true;                                       

		// A matching version reads the current layout; any other value goes to readOldVersion.
		if( theVersion == -9108615245394687004L ) {
            rewriteBody = readVersion_9108615245394687004L(in, serialVersionUID, theReplaceObjID);  
    	}
        else if( theVersion == -9108615245394687004L ) {
            rewriteBody = this.readVersion_9108615245394687004L(in, serialVersionUID, theReplaceObjID);
        }else{  
		  rewriteBody = readOldVersion(in, serialVersionUID, theRewriteObject, theReplaceObjID); 
		  if (in instanceof PDSObjectInput) {
			 EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		  }  
		}
		return rewriteBody;	
   }
  
  /**
   * Gives subclasses access to the WfLink version handling without going through this class's
   * override.
   */
  protected boolean super_readVersion_ActivityConnectorLink(_ActivityConnectorLink theB, ObjectInput in, long theVersion, boolean theRewriteObject, boolean theReplaceOIDFlag)
    throws java.io.IOException, java.lang.ClassNotFoundException
      {  

       return super.readVersion( theB, in, theVersion, theRewriteObject, theReplaceOIDFlag );  
} 
	

 	boolean readOldVersion(ObjectInput in, long theVersion, boolean theReplaceObjIDFlag /* ignored*/, 
				boolean replaceObjIDKey /* ignored */) 
 		throws	java.io.IOException,  
 			java.lang.ClassNotFoundException 
 	{   
		 // No older layout is supported, so every other version number is rejected, with both the
		 // stream value and the local value in the message.
		 throw new InvalidClassException(CLASSNAME,
			 			"Local class not compatible: stream classdesc externalizationVersionUID="+theVersion +" local class externalizationVersionUID="+EXTERNALIZATION_VERSION_UID);
 	}
}
