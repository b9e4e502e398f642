package wt.workflow.robots;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;

import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.util.WTStringUtilities;

/**
 * Base of WfSynchRobot. It adds four persisted fields (targetClassName, targetVariableName,
 * eventKey and synchType), and each setter validates before assigning.
 */
public abstract class _WfSynchRobot extends wt.workflow.robots.WfRobotActivity implements wt.notify.ObjectSubscriptionListener, Externalizable {

   static final long serialVersionUID = 1;
   static final     String RESOURCE = "wt.workflow.robots.robotsResource";
   static final     String CLASSNAME = WfSynchRobot.class.getName();
   /* Constrained Constant Attributes */
   
/************************************** BEGIN TARGET_CLASS_NAME **********************************************/
   public static final String TARGET_CLASS_NAME = "targetClassName";
   
   /* 	 static field storing the upper limit (maximum length) for targetClassName. An exception will be 
   	    thrown if a value longer than this is assigned.
    	 Any value less than 1 indicates the default has yet to be initialized
   */
   static int TARGET_CLASS_NAME_UPPER_LIMIT = -1;   
   
   String targetClassName;
   
   public String getTargetClassName() {
      return targetClassName;
   }
   
   public void setTargetClassName( String targetClassName )
      throws wt.util.WTPropertyVetoException {
      this.targetClassNameValidate( targetClassName );
      // Assigned only after validation passes, so a vetoed value leaves the old one in place.
      this.targetClassName = targetClassName;
   }
   
   void targetClassNameValidate( String targetClassName ) 
      throws  wt.util.WTPropertyVetoException {
      // Any value below 1 means the limit is not loaded yet, so it is read from the "UpperLimit"
      // introspection property on first use. The limit is static and shared by all instances. A
      // loaded value below 1 would be read again on every call.
      if (TARGET_CLASS_NAME_UPPER_LIMIT < 1) {
   		try {
   			TARGET_CLASS_NAME_UPPER_LIMIT = ((Integer)wt.introspection.WTIntrospector.getClassInfo(
   																CLASSNAME)
   										.getPropertyDescriptor(TARGET_CLASS_NAME)
   										.getValue("UpperLimit")).intValue();
         		}
      catch (wt.introspection.WTIntrospectionException ie) {
                  // Used when the introspection data cannot be read. The fallback is then cached
                  // like a loaded limit.
                  TARGET_CLASS_NAME_UPPER_LIMIT = 200;
      }
      }

       // A null value always passes, so only a non-null value can be vetoed.
       if( targetClassName != null && !wt.fc.PersistenceHelper.checkStoredLength( targetClassName.toString(), TARGET_CLASS_NAME_UPPER_LIMIT, true ) ){
    	  // The reported limit is the smaller of the property limit and the database string size
    	  // in characters. For example, with DB_MAX_SQL_STRING_SIZE 4000 and DB_MAX_BYTES_PER_CHAR
    	  // 3, a limit of 200 is reported as min(200, 1333) = 200. The event carries the current
    	  // value as old and the rejected one as new.
    	  throw new wt.util.WTPropertyVetoException ( "wt.introspection.introspectionResource", "20",
   					  	new Object [] { new PropertyDisplayName (CLASSNAME, TARGET_CLASS_NAME), String.valueOf(java.lang.Math.min((int) TARGET_CLASS_NAME_UPPER_LIMIT, ((int) wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE / (int) wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR)))}, 			 					   
   						new java.beans.PropertyChangeEvent(this, TARGET_CLASS_NAME, this.targetClassName, targetClassName)  ); 
        
		 } // end if
      } // end validate method      

      
      
/************************************** BEGIN TARGET_VARIABLE_NAME **********************************************/
   public static final String TARGET_VARIABLE_NAME = "targetVariableName";
   
   /* 	 static field storing the upper limit (maximum length) for targetVariableName. An exception will be 
   	    thrown if a value longer than this is assigned.
    	 Any value less than 1 indicates the default has yet to be initialized
   */
   static int TARGET_VARIABLE_NAME_UPPER_LIMIT = -1;   
   
   String targetVariableName;
   
   public String getTargetVariableName() {
      return targetVariableName;
   }
   
   public void setTargetVariableName( String targetVariableName )
      throws wt.util.WTPropertyVetoException {
      this.targetVariableNameValidate( targetVariableName );
      // Assigned only after validation passes, so a vetoed value leaves the old one in place.
      this.targetVariableName = targetVariableName;
   }
   
   void targetVariableNameValidate( String targetVariableName ) 
      throws  wt.util.WTPropertyVetoException {
      // Uses the same lazy load and fallback of 200 as the targetClassName limit, kept in its own
      // static field.
      if (TARGET_VARIABLE_NAME_UPPER_LIMIT < 1) {
   		try {
   			TARGET_VARIABLE_NAME_UPPER_LIMIT = ((Integer)wt.introspection.WTIntrospector.getClassInfo(
   																CLASSNAME)
   										.getPropertyDescriptor(TARGET_VARIABLE_NAME)
   										.getValue("UpperLimit")).intValue();
         		}
      catch (wt.introspection.WTIntrospectionException ie) {
                  TARGET_VARIABLE_NAME_UPPER_LIMIT = 200;
      }
      }

       // Same rule as targetClassName: null passes, and the reported limit is capped by the
       // database string size.
       if( targetVariableName != null && !wt.fc.PersistenceHelper.checkStoredLength( targetVariableName.toString(), TARGET_VARIABLE_NAME_UPPER_LIMIT, true ) ){
    	  throw new wt.util.WTPropertyVetoException ( "wt.introspection.introspectionResource", "20",
   					  	new Object [] { new PropertyDisplayName (CLASSNAME, TARGET_VARIABLE_NAME), String.valueOf(java.lang.Math.min((int) TARGET_VARIABLE_NAME_UPPER_LIMIT, ((int) wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE / (int) wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR)))}, 			 					   
   						new java.beans.PropertyChangeEvent(this, TARGET_VARIABLE_NAME, this.targetVariableName, targetVariableName)  ); 
        
		 } // end if
      } // end validate method      

      
      
/************************************** BEGIN EVENT_KEY **********************************************/
   public static final String EVENT_KEY = "eventKey";
   
   /* 	 static field storing the upper limit (maximum length) for eventKey. An exception will be 
   	    thrown if a value longer than this is assigned.
    	 Any value less than 1 indicates the default has yet to be initialized
   */
   static int EVENT_KEY_UPPER_LIMIT = -1;   
   
   String eventKey;
   
   public String getEventKey() {
      return eventKey;
   }
   
   public void setEventKey( String eventKey )
      throws wt.util.WTPropertyVetoException {
      this.eventKeyValidate( eventKey );
      // Assigned only after validation passes, so a vetoed value leaves the old one in place.
      this.eventKey = eventKey;
   }
   
   void eventKeyValidate( String eventKey ) 
      throws  wt.util.WTPropertyVetoException {
      // Uses the same lazy load and fallback of 200 as the targetClassName limit, kept in its own
      // static field.
      if (EVENT_KEY_UPPER_LIMIT < 1) {
   		try {
   			EVENT_KEY_UPPER_LIMIT = ((Integer)wt.introspection.WTIntrospector.getClassInfo(
   																CLASSNAME)
   										.getPropertyDescriptor(EVENT_KEY)
   										.getValue("UpperLimit")).intValue();
         		}
      catch (wt.introspection.WTIntrospectionException ie) {
                  EVENT_KEY_UPPER_LIMIT = 200;
      }
      }

       // Same rule as targetClassName: null passes, and the reported limit is capped by the
       // database string size.
       if( eventKey != null && !wt.fc.PersistenceHelper.checkStoredLength( eventKey.toString(), EVENT_KEY_UPPER_LIMIT, true ) ){
    	  throw new wt.util.WTPropertyVetoException ( "wt.introspection.introspectionResource", "20",
   					  	new Object [] { new PropertyDisplayName (CLASSNAME, EVENT_KEY), String.valueOf(java.lang.Math.min((int) EVENT_KEY_UPPER_LIMIT, ((int) wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE / (int) wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR)))}, 			 					   
   						new java.beans.PropertyChangeEvent(this, EVENT_KEY, this.eventKey, eventKey)  ); 
        
		 } // end if
      } // end validate method      

      
      
/************************************** BEGIN SYNCH_TYPE **********************************************/
   public static final String SYNCH_TYPE = "synchType";
   WfSynchType synchType;
   
   public WfSynchType getSynchType() {
      return synchType;
   }
   
   public void setSynchType( wt.workflow.robots.WfSynchType synchType )
      throws wt.util.WTPropertyVetoException {
      this.synchTypeValidate( synchType );
      this.synchType = synchType;
   }
   
   
   /**
    * Accepts any value, including null.
    */
   void synchTypeValidate( wt.workflow.robots.WfSynchType synchType ) 
      throws wt.util.WTPropertyVetoException {
   }
/**************************************************************************************************/
   public static final long EXTERNALIZATION_VERSION_UID = -565729540806984724L;
   
//------------------------------------------------------------------------------   


   /**
    * Returns the conceptual classname for this object.
    *
    */
   public String getConceptualClassname() {
      return (CLASSNAME);
      }

   /**
    * Returns the <CODE>ClassInfo</CODE> object for this
    * persistent object.
    */
   public ClassInfo getClassInfo()
      throws WTIntrospectionException {
      return WTIntrospector.getClassInfo(getConceptualClassname());
   }


   /**
    * Returns the class type of this object.
    */
   public String getType()
   { 
      try {
         return getClassInfo().getDisplayName();
      } catch (WTIntrospectionException wti) {
          return WTStringUtilities.tail(getConceptualClassname(),'.');
      } 
   }
   
/**************** EXTERNALIZATION  ****************/

   public _WfSynchRobot() {
      super();
      }
   
/* Methods for serialization and deserialization and Blob updates */

   /**
    * Serialization of an Externalizable object starts by serializing
    * the externalizationVersionUID (currently defined to be a long).
    * The UID is used to determine whether an object of the same class
    * running in a different JVM will be able to support the data
    * held by this instance of the class.  If not, a InvalidClassException
    * is thrown.  If binary data compatibility is incorrectly retained
    * in a class when an incompatible change to the format of its
    * data has been made, then data that corresponds to the class's
    * current field definitions will not be read properly.  That is;
    * ClassNotFoundException and other exceptions may be thrown if
    * the classes are so different that the older class can't be
    * deserialized into the newer class, more seriously; the older
    * class may deserialize itself into the newer class, but hold
    * field values that mean something else or have incorrect data
    * values.  After the externalizationVersionUID is written, the rest
    * of the data for the current class is dumped by the extending class.
    * If the superclass is able to function on its own, it is also
    * expected to able to serialize itself.
    */
   public void writeExternal(java.io.ObjectOutput output)
      throws IOException {
      // Stream layout is the UID, the superclass data, then eventKey, synchType, targetClassName
      // and targetVariableName. readVersion_565729540806984724L reads them in exactly this order,
      // so reordering either side shifts every field.
      output.writeLong(EXTERNALIZATION_VERSION_UID);
      super.writeExternal(output);
      output.writeObject(eventKey);
      // synchType is written as its string value, or as null when unset.
      output.writeObject(synchType == null ? null : synchType.getStringValue());
      output.writeObject(targetClassName);
      output.writeObject(targetVariableName);
   }

/*
 * Defines the superclass's serialization method so that, if necessary, a subclass
 * can invoke the superclass's serialization when the subclass's <code>writeExternal</code>
 * method is called.  It is called indirectly, scoping is used to ensure this (code
 * is generated inside of this class).
 */
   protected void super_writeExternal_WfSynchRobot( java.io.ObjectOutput output )
      throws IOException
   {
      super.writeExternal(output);
      }

   public void readExternal(java.io.ObjectInput input)
   throws IOException, ClassNotFoundException {
      long version = input.readLong();
      readVersion( (WfSynchRobot) this, input, version, false, false );
   }

   /**
    * Defines the superclass's deserialization method so that, if necessary, a subclass
    * can invoke the superclass's deserialization when the subclass's <code>readExternal</code>
    * method is called.  It is called indirectly, scoping is used to ensure this (code
    * is generated inside of this class).
    */
   protected void super_readExternal_WfSynchRobot( java.io.ObjectInput input )
      throws IOException, ClassNotFoundException
   {
      super.readExternal( input );
   }


   /* end methods for Externalization */


   /**
    * Writes the data necessary for this <CODE>PersistentIfc</CODE> object to the storeIfc
    * object set as a parameter.
    * @param ifc the <CODE>PersistentStoreIfc</CODE> ojbect to use to write the state
    *                 the data entity this object
    * @exception java.sql.SQLException if there is a SQL error
    * @exception wt.pom.DatastoreException if there is a datastore error
    */
   public void writeExternal(wt.pds.PersistentStoreIfc ifc) 
      throws java.sql.SQLException, wt.pom.DatastoreException {
      super.writeExternal(ifc);
      ifc.setString("eventKey",     eventKey);
      // The store form uses toString(), while the stream form uses getStringValue().
      // readExternal(PersistentRetrieveIfc) parses this column back.
      ifc.setString("synchType",    synchType == null ? null : synchType.toString());
      ifc.setString("targetClassName",     targetClassName);
      ifc.setString("targetVariableName",     targetVariableName);
   }

   /**
    * Reads the data necessary for this PersistenfIfc from the implementor
    * of PeristentRetrieveIfc.
    * @param retrieveIfc the <CODE>PersistentRetrieveIfc</CODE> object to use to access the state of
    *                            the data entity that this object represents
    * @exception java.sql.SQLException if a SQL exception occurs accessing the database.
    * @exception wt.pom.DatastoreException if a datastore exception occurs while accessing
    *                            the database.
    */
   public void readExternal(wt.pds.PersistentRetrieveIfc retrieveIfc)
                                  throws java.sql.SQLException,
                                         wt.pom.DatastoreException {
      super.readExternal(retrieveIfc);
      eventKey = ((String)retrieveIfc.getString("eventKey"));
      
      String attribValue = (String)retrieveIfc.getString("synchType");
      // A null column leaves synchType as it was rather than clearing it.
      if (attribValue != null) {
         // First tries the constrained enum for this class's synchType property. WfSynchType's own
         // lookup is used only when that gives null.
         synchType =  (WfSynchType) wt.introspection.ClassInfo.getConstrainedEnum(getClass(), "synchType", attribValue);
         if (synchType == null)
            synchType = (WfSynchType)wt.workflow.robots.WfSynchType.toWfSynchType(attribValue);
         }
     
      targetClassName = ((String)retrieveIfc.getString("targetClassName"));
     
      targetVariableName = ((String)retrieveIfc.getString("targetVariableName"));
   }

         

   boolean readVersion_565729540806984724L(java.io.ObjectInput input, long version, boolean skipSuper)
      throws IOException, ClassNotFoundException {
         // skipSuper true is for callers that have already read the superclass data.
         if(!skipSuper)
         	 super.readExternal(input);
        
        eventKey = (String)input.readObject();
        
         
         String attribValue = (String)input.readObject();
         try {
         	// Falls back to WfSynchType's own lookup when the generic lookup rejects the string.
         	synchType = (WfSynchType)wt.fc.EnumeratedTypeUtil.toEnumeratedType(attribValue);
         	}
         catch (wt.util.WTInvalidParameterException wte) {
         	synchType = (WfSynchType)wt.workflow.robots.WfSynchType.toWfSynchType(attribValue);
         	}
        
         targetClassName = (String)input.readObject();
        
         targetVariableName = (String)input.readObject();
        

         return true;
   }

   protected boolean readVersion(WfSynchRobot pInstance, java.io.ObjectInput input, long version, boolean needsLock, boolean skipSuper)
   throws IOException, ClassNotFoundException  {
         final int _statep_ = 1;
         // A matching UID means the stream is in the current four-field layout.
         if(version == EXTERNALIZATION_VERSION_UID) {
           return readVersion_565729540806984724L(input, version, skipSuper);
         }
         
         if(version == EXTERNALIZATION_VERSION_UID) {
           return ((WfSynchRobot) this).readVersion_565729540806984724L(input, version, skipSuper);
         }

         // readOldVersion always throws InvalidClassException here, so the rewrite request is
         // reached only when a subclass overrides it to return.
         boolean returnValue = readOldVersion(input, version, needsLock, skipSuper);
         if (input instanceof wt.pds.PDSObjectInput) wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
   return returnValue;
   }

   /**
    * Calls the superclass's <code>readVersion</code> so that a subclass
    * can reach it when needed.
    *
    */
   protected boolean super_readVersion_WfSynchRobot(_WfSynchRobot pInstance, java.io.ObjectInput input, long version, boolean needsLock, boolean skipSuper)
      throws IOException, ClassNotFoundException
   {
      // Lets a subclass reach WfRobotActivity's readVersion past this class's own readVersion.
      return super.readVersion(pInstance, input, version, needsLock, skipSuper);
      }

   boolean readOldVersion(java.io.ObjectInput input, long version, boolean needsLock, boolean skipSuper)
   throws IOException, ClassNotFoundException {
      // For example, a stream UID of 7 gives "stream classdesc externalizationVersionUID=7 local
      // class externalizationVersionUID=-565729540806984724".
      throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
   }
   
}
