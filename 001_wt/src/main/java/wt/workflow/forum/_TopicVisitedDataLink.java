/*
 * Defines the link that ties a TopicVisitData object (role A) to the DiscussionTopic it records
 * (role B), on top of ForeignKeyLink's role storage. The typed getters and setters only cast or
 * pass objects through to the generic role accessors. Stream serialization writes a version long
 * ahead of the superclass fields. On reading, that long is consumed first, and readVersion uses it
 * to choose a reader. Database storage adds no columns of its own and hands both directions
 * straight to ForeignKeyLink.
 */
package wt.workflow.forum;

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

public abstract class _TopicVisitedDataLink
    extends ForeignKeyLink
   implements Externalizable
{
   static final long serialVersionUID = 1;

   /**
     Resource file for this domain
     @see wt.util.Resource
     @see wt.util.ResourceBundle
   **/
   static final String RESOURCE = "wt.workflow.forum.forumResource";

   /**
     Full classname for this domain
   **/
   static final String CLASSNAME = TopicVisitedDataLink.class.getName();

   /**
     Name of visited data role.
   **/
   public static final String VISITED_DATA_ROLE = "visitedData";

   /**
     Name of topic role.
   **/
   public static final String TOPIC_ROLE = "topic";

   /**
    * The cast throws ClassCastException if role A holds an object that is not a TopicVisitData.
    */
   public TopicVisitData getVisitedData()
   {
      return (TopicVisitData)getRoleAObject();
   }

   public void setVisitedData( TopicVisitData visitedData )
      throws WTPropertyVetoException
   {
      setRoleAObject( visitedData );
   }

   /**
    * As with role A, the cast fails if role B holds anything other than a DiscussionTopic.
    */
   public DiscussionTopic getTopic()
   {
      return (DiscussionTopic)getRoleBObject();
   }

   public void setTopic( DiscussionTopic topic )
      throws WTPropertyVetoException
   {
      setRoleBObject( topic );
   }

   public String getConceptualClassname()
   {
     return CLASSNAME;
   }

   public ClassInfo getClassInfo()
      throws WTIntrospectionException
   {
     return WTIntrospector.getClassInfo(getConceptualClassname());
   }

   /**
    * If introspection fails, the text after the last '.' in the class name is used, e.g.
    * "wt.workflow.forum.TopicVisitedDataLink" gives "TopicVisitedDataLink".
    */
   public String getType()
   {
     try
     {
       return getClassInfo().getDisplayName();
     }
     catch (WTIntrospectionException e)
     {
       return WTStringUtilities.tail(getConceptualClassname(), '.');
     }
   }

   public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;

   public void writeExternal( ObjectOutput output )
      throws IOException
   {
      // The version goes first so that readExternal can check it before any superclass field is
      // read.
      output.writeLong( EXTERNALIZATION_VERSION_UID );
      super.writeExternal( output );
   }

   /**
    * Lets a subclass that overrides writeExternal still reach ForeignKeyLink's writer, without the
    * version long being written again.
    */
   protected void super_writeExternal_TopicVisitedDataLink( ObjectOutput output )
      throws IOException
   {
      super.writeExternal( output );
   }

   public void readExternal( ObjectInput input )
      throws IOException, ClassNotFoundException
   {
     // The long must be read before dispatching; the cast throws ClassCastException unless this
     // object is a TopicVisitedDataLink.
     long readExternalVersionUID = input.readLong();
     wt.workflow.forum.TopicVisitedDataLink newInstance = (wt.workflow.forum.TopicVisitedDataLink)this;
     newInstance.readVersion( newInstance, input, readExternalVersionUID, false, false );
   }

   protected void super_readExternal_TopicVisitedDataLink( ObjectInput input )
      throws IOException, ClassNotFoundException
   {
      super.readExternal( input );
   }

   /**
    * The database path writes no version value, so every column comes from ForeignKeyLink.
    */
   public void writeExternal( PersistentStoreIfc output )
      throws SQLException, DatastoreException
   {
      super.writeExternal( output );
   }

   public void readExternal( PersistentRetrieveIfc input )
      throws SQLException, DatastoreException
   {
      super.readExternal( input );
   }

   /** Version reader for version 2454203546147727912L **/
   boolean readVersion2454203546147727912L( ObjectInput input, long readSerialVersionUID, boolean passedInOldVersionFlag )
      throws IOException, ClassNotFoundException
   {
      // When the old-version flag is set, superclass fields are not read here; only the version
      // match is reported.
      if ( !passedInOldVersionFlag )
      {
         super.readExternal( input );
      }

      return true;
   }

   protected boolean readVersion( TopicVisitedDataLink newInstance,
                                  ObjectInput input,
                                  long readSerialVersionUID,
                                  boolean internalFlag,
                                  boolean oldVersionFlag )
      throws IOException, ClassNotFoundException
   {
      int dispatcher = (int)( readSerialVersionUID - EXTERNALIZATION_VERSION_UID );
      boolean didIt = false;
      
      // An exact version match reads the current layout and returns at once, without requesting a
      // rewrite.
      if ( readSerialVersionUID == EXTERNALIZATION_VERSION_UID )
      {
         didIt = readVersion2454203546147727912L( input, readSerialVersionUID, oldVersionFlag );
         return didIt;
      }
      // Any other version goes to readOldVersion, which in this class throws
      // InvalidClassException.
      didIt = readOldVersion( input, readSerialVersionUID, internalFlag, oldVersionFlag );
      // For persistent-store input, asks for the stored blob to be written again in the current
      // layout.
      if ( input instanceof PDSObjectInput )
      {
         EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
      }

      return didIt;
   }

   /**
    * Calls ForeignKeyLink's readVersion directly, bypassing this class's version dispatch.
    */
   protected boolean super_readVersion_TopicVisitedDataLink( _TopicVisitedDataLink newInstance,
                                                             ObjectInput input,
                                                             long readSerialVersionUID,
                                                             boolean internalFlag,
                                                             boolean oldVersionFlag )
      throws IOException, ClassNotFoundException
   {
      return super.readVersion( newInstance, input, readSerialVersionUID, internalFlag, oldVersionFlag );
   }

   boolean readOldVersion( ObjectInput input, long readSerialVersionUID, boolean internalFlag, boolean oldVersionFlag )
      throws IOException, ClassNotFoundException
   {
      // The message carries both the stream's version and the local version, so the two can be
      // compared.
      throw new InvalidClassException(
         CLASSNAME,
         "Local class not compatible: stream classdesc externalizationVersionUID=" + readSerialVersionUID +
         " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID
      );
   }
}
