package wt.workflow.robots;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;

import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.util.WTStringUtilities;

/**
 * Base of WfExpressionRobot. It adds no persisted fields, so its stream form is the version UID
 * followed by WfRobotActivity's data, and its store form is WfRobotActivity's data alone.
 */
public abstract class _WfExpressionRobot extends wt.workflow.robots.WfRobotActivity implements Externalizable {

   static final long serialVersionUID = 1;
   static final     String RESOURCE = "wt.workflow.robots.robotsResource";
   /**
    * Names the concrete WfExpressionRobot rather than this abstract class, so introspection
    * lookups and error messages use that name.
    */
   static final     String CLASSNAME = WfExpressionRobot.class.getName();
   
   /**
    * Written as the first long of every stream form, and readVersion compares it to pick a reader.
    * Changing it sends previously written streams to readOldVersion, which rejects them.
    */
   static public final long EXTERNALIZATION_VERSION_UID = -513906058583990486L;
   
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
          // If introspection fails, this falls back to a name taken from the conceptual classname,
          // so getType does not throw WTIntrospectionException.
          return WTStringUtilities.tail(getConceptualClassname(),'.');
      } 
   }
   
/**************** EXTERNALIZATION  ****************/

   public _WfExpressionRobot() {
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
      // The UID has to come first because readExternal reads it before any superclass data.
      output.writeLong(EXTERNALIZATION_VERSION_UID);
      super.writeExternal(output);
   }

/*
 * Defines the superclass's serialization method so that, if necessary, a subclass
 * can invoke the superclass's serialization when the subclass's <code>writeExternal</code>
 * method is called.  It is called indirectly, scoping is used to ensure this (code
 * is generated inside of this class).
 */
   protected void super_writeExternal_WfExpressionRobot( java.io.ObjectOutput output )
      throws IOException
   {
      super.writeExternal(output);
      }

   public void readExternal(java.io.ObjectInput input)
   throws IOException, ClassNotFoundException {
      // Consumes the UID. Everything after it is left to the reader chosen by readVersion.
      long version = input.readLong();
      // needsLock and skipSuper are both false, so a direct read also reads the superclass data.
      readVersion( (WfExpressionRobot) this, input, version, false, false );
   }

   /**
    * Defines the superclass's deserialization method so that, if necessary, a subclass
    * can invoke the superclass's deserialization when the subclass's <code>readExternal</code>
    * method is called.  It is called indirectly, scoping is used to ensure this (code
    * is generated inside of this class).
    */
   protected void super_readExternal_WfExpressionRobot( java.io.ObjectInput input )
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
   }

         

   /**
    * Reader for the current layout, named after its UID. skipSuper true is for callers that have
    * already read the superclass data. It always returns true.
    */
   boolean readVersion_513906058583990486L(java.io.ObjectInput input, long version, boolean skipSuper)
      throws IOException, ClassNotFoundException {
         if(!skipSuper)
            super.readExternal(input);
         return true;
   }

   protected boolean readVersion(WfExpressionRobot pInstance, java.io.ObjectInput input, long version, boolean needsLock, boolean skipSuper)
   throws IOException, ClassNotFoundException  {
         final int _statep_ = 1;
         // A matching UID means the stream is in the current layout.
         if(version == EXTERNALIZATION_VERSION_UID) {
           return readVersion_513906058583990486L(input, version, skipSuper);
         }
         
         if(version == EXTERNALIZATION_VERSION_UID) {
           return ((WfExpressionRobot) this).readVersion_513906058583990486L(input, version, skipSuper);
         }

         // Any other UID goes to readOldVersion, which here always throws InvalidClassException.
         // The rewrite request below is reached only when a subclass overrides readOldVersion to
         // return.
         boolean returnValue = readOldVersion(input, version, needsLock, skipSuper);
         // After an old-layout read from a PDSObjectInput, this asks EvolvableHelper to rewrite
         // the stored object.
         if (input instanceof wt.pds.PDSObjectInput) wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
   return returnValue;
   }

   /**
    * Calls the superclass's <code>readVersion</code> so that a subclass
    * can reach it when needed.
    *
    */
   protected boolean super_readVersion_WfExpressionRobot(_WfExpressionRobot pInstance, java.io.ObjectInput input, long version, boolean needsLock, boolean skipSuper)
      throws IOException, ClassNotFoundException
   {
      // Lets a subclass reach WfRobotActivity's readVersion past this class's own readVersion.
      return super.readVersion(pInstance, input, version, needsLock, skipSuper);
      }

   boolean readOldVersion(java.io.ObjectInput input, long version, boolean needsLock, boolean skipSuper)
   throws IOException, ClassNotFoundException {
      // For example, a stream UID of 7 gives "stream classdesc externalizationVersionUID=7 local
      // class externalizationVersionUID=-513906058583990486".
      throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
   }
   
}
