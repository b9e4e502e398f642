package wt.workflow.forum;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.sql.Timestamp;

import wt.fc.EvolvableHelper;
import wt.fc.ObjectReference;
import wt.fc.PersistInfo;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.org.WTPrincipalReference;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

/**
This class defines a topic visited data object.  It indicates the most
recent time the topic was viewed by an identifiable user.  It supports
the identification of newly available&nbsp;information.

@see TopicVisitedDataLink
**/
public abstract class _TopicVisitData
   implements Persistable, Externalizable
{
   /**
    * The stream's compatibility is decided by EXTERNALIZATION_VERSION_UID, which writeExternal
    * writes first, not by this constant.
    */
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
   static final String CLASSNAME = TopicVisitData.class.getName();

   /**
     The identity of the user with the indicated visited data.
   **/
   public static final String USER = "user";
   WTPrincipalReference user;

   public WTPrincipalReference getUser()
   {
      return user;
   }

   /**
    * The validate hook runs before the field is assigned, so a veto leaves the previous user in
    * place.
    */
   public void setUser( WTPrincipalReference user )
      throws WTPropertyVetoException
   {
      userValidate( user );
      this.user = user;
   }

   /**
    * This is empty here, so any user, including null, is accepted unless an override throws
    * WTPropertyVetoException.
    */
   void userValidate( WTPrincipalReference aUser )
      throws WTPropertyVetoException
   {
   }

   /**
     The most recent time the topic was viewed by the user.
   **/
   public static final String LAST_VISITED_TIME = "lastVisitedTime";
   Timestamp lastVisitedTime;

   public Timestamp getLastVisitedTime()
   {
      return lastVisitedTime;
   }

   /**
    * The validate hook runs first, so a veto leaves the previous time unchanged.
    */
   public void setLastVisitedTime( Timestamp lastVisitedTime )
      throws WTPropertyVetoException
   {
      lastVisitedTimeValidate( lastVisitedTime );
      this.lastVisitedTime = lastVisitedTime;
   }

   /**
    * This is empty here, so any timestamp, including null, is accepted unless an override vetoes
    * it.
    */
   void lastVisitedTimeValidate( Timestamp aLastVisitedTime )
      throws WTPropertyVetoException
   {
   }

   /**
     The object reference to the topic.
   **/
   public static final String DISCUSSION_TOPIC = "theDiscussionTopic";

   /**
     The object reference to the topic.
   **/
   public static final String DISCUSSION_TOPIC_REFERENCE = "theDiscussionTopicReference";
   ObjectReference theDiscussionTopicReference;

   /**
    * This is null only when no reference is held. The cast relies on the class check in
    * theDiscussionTopicReferenceValidate.
    */
   public DiscussionTopic getDiscussionTopic()
   {
      return theDiscussionTopicReference != null
         ? (DiscussionTopic)theDiscussionTopicReference.getObject()
         : null;
   }

   public ObjectReference getDiscussionTopicReference()
   {
      return theDiscussionTopicReference;
   }

   /**
    * Passing null still goes through the reference setter, which vetoes it because the reference
    * is required.
    */
   public void setDiscussionTopic( DiscussionTopic theDiscussionTopic )
      throws WTPropertyVetoException, WTException
   {
      setDiscussionTopicReference( theDiscussionTopic == null
                               ? null
                               : ObjectReference.newObjectReference( theDiscussionTopic )
                               );
   }

   public void setDiscussionTopicReference( ObjectReference theDiscussionTopicReference )
      throws WTPropertyVetoException
   {
      theDiscussionTopicReferenceValidate( theDiscussionTopicReference );
      this.theDiscussionTopicReference = theDiscussionTopicReference;
   }

   /**
    * The reference is required. A null reference, or one without a referenced class, is vetoed
    * with message "22". A class that is not a DiscussionTopic or a subtype is vetoed with "35".
    */
   void theDiscussionTopicReferenceValidate( ObjectReference aTheDiscussionTopicReference )
      throws WTPropertyVetoException
   {
      if ( aTheDiscussionTopicReference == null || aTheDiscussionTopicReference.getReferencedClass() == null )
      {
         throw new WTPropertyVetoException( "wt.introspection.introspectionResource", "22", new Object[] {new PropertyDisplayName( CLASSNAME, "theDiscussionTopicReference")}, new PropertyChangeEvent( this, "theDiscussionTopicReference", theDiscussionTopicReference, theDiscussionTopicReference) );
      }
      if ( aTheDiscussionTopicReference != null && aTheDiscussionTopicReference.getReferencedClass() != null )
      {
         if ( !DiscussionTopic.class.isAssignableFrom( aTheDiscussionTopicReference.getReferencedClass() ) )
         {
            throw new WTPropertyVetoException( "wt.introspection.introspectionResource", "35", new Object[] {new PropertyDisplayName( CLASSNAME, "theDiscussionTopicReference"), "ObjectReference"}, new PropertyChangeEvent( this, "theDiscussionTopicReference", theDiscussionTopicReference, theDiscussionTopicReference) );
         }
      }
      return;
   }

   /**
     The object reference to the topic.
   **/
   public static final String TOPIC = "topic";

   /**
     The object reference to the topic.
   **/
   public static final String TOPIC_REFERENCE = "topicReference";
   ObjectReference topicReference;

   /**
    * This is null only when no reference is held. The cast relies on topicReferenceValidate having
    * checked the class.
    */
   public DiscussionTopic getTopic()
   {
      return topicReference != null
         ? (DiscussionTopic)topicReference.getObject()
         : null;
   }

   public ObjectReference getTopicReference()
   {
      return topicReference;
   }

   /**
    * Passing null ends in a veto from topicReferenceValidate, because topicReference is required.
    */
   public void setTopic( DiscussionTopic topic )
      throws WTPropertyVetoException, WTException
   {
      setTopicReference( topic == null
                               ? null
                               : ObjectReference.newObjectReference( topic )
                               );
   }

   public void setTopicReference( ObjectReference topicReference )
      throws WTPropertyVetoException
   {
      topicReferenceValidate( topicReference );
      this.topicReference = topicReference;
   }

   /**
    * The same rules apply as for theDiscussionTopicReference. A null reference or one without a
    * class gives "22", and a class that is not a DiscussionTopic gives "35".
    */
   void topicReferenceValidate( ObjectReference aTopicReference )
      throws WTPropertyVetoException
   {
      if ( aTopicReference == null || aTopicReference.getReferencedClass() == null )
      {
         throw new WTPropertyVetoException( "wt.introspection.introspectionResource", "22", new Object[] {new PropertyDisplayName( CLASSNAME, "topicReference")}, new PropertyChangeEvent( this, "topicReference", topicReference, topicReference) );
      }
      if ( aTopicReference != null && aTopicReference.getReferencedClass() != null )
      {
         if ( !DiscussionTopic.class.isAssignableFrom( aTopicReference.getReferencedClass() ) )
         {
            throw new WTPropertyVetoException( "wt.introspection.introspectionResource", "35", new Object[] {new PropertyDisplayName( CLASSNAME, "topicReference"), "ObjectReference"}, new PropertyChangeEvent( this, "topicReference", topicReference, topicReference) );
         }
      }
      return;
   }

  /**
    A persistence resources object.  This instance holds any agents defined for this
    object type.
  **/
  PersistInfo thePersistInfo = new PersistInfo();

  public PersistInfo getPersistInfo()
  {
    return thePersistInfo;
  }

  /**
    Sets the persistence resources manager.
  **/
  public void setPersistInfo( PersistInfo thePersistInfo )
  {
    // This is assigned without validation. equals and hashCode depend on this object, so replacing
    // it changes the object's identity.
    this.thePersistInfo = thePersistInfo;
  }

  /**
   * This returns the class name, not field values, so two different records print the same.
   */
  public String toString()
  {
     return getConceptualClassname();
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
   * If introspection fails, the text after the last '.' is used. For example,
   * "wt.workflow.forum.TopicVisitData" gives "TopicVisitData".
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

  /**
    Returns true if two persistable objects represent the same object
    from the database.
  **/
  public boolean equals(Object anObject)
  {
   // Equality follows the persisted identity, not the field values.
   return PersistenceHelper.equals(this, anObject);
  }

  /**
    Returns hash code of object based on object reference.
  **/
  public int hashCode()
  {
     // This must stay consistent with equals, so it is also based on persisted identity.
     return PersistenceHelper.hashCode(this);
  }

  /**
    The Externalization version UID
  **/
   public static final long EXTERNALIZATION_VERSION_UID = -5161782601822288998L;

  /**
    Emits object fields to output stream for use in Externalization.
    This method is called when this object is serialized.  Older
    versions may write out a different set of fields.
    @see #readExternal
    @see #readOldVersion
    @see #readVersion
  **/
   public void writeExternal( ObjectOutput output )
      throws IOException
  {
     // The version is written first so readExternal can choose a reader. The fields that follow
     // must stay in exactly the order readVersion_5161782601822288998L reads them.
     output.writeLong( EXTERNALIZATION_VERSION_UID );
     output.writeObject(lastVisitedTime);
     output.writeObject(theDiscussionTopicReference);
     output.writeObject(thePersistInfo);
     output.writeObject(topicReference);
     output.writeObject(user);
  }

  /**
    Accepts object fields from input stream and initializes
    corresponding fields in this new object.  This method is called when
    this object is externalized.  The number and types of fields read
    must match those of the corresponding writeExternal() method.
    @see #writeExternal
  **/
  public void readExternal( ObjectInput input )
      throws IOException, ClassNotFoundException
  {
     // The version must be read before any field. The cast assumes this instance is a
     // TopicVisitData, and any other subclass fails here with ClassCastException.
     long readExternalVersionUID = input.readLong();
     wt.workflow.forum.TopicVisitData newInstance = (wt.workflow.forum.TopicVisitData)this;
     newInstance.readVersion( newInstance, input, readExternalVersionUID, false, false );
  }

   /**
     Emits object fields to output stream for use in Externalization.
     This method is called when this object is serialized.
     @see #readExternal
   **/
   public void writeExternal( PersistentStoreIfc output )
      throws SQLException, DatastoreException
   {
     // Each column name and flag must match the corresponding call in
     // readExternal(PersistentRetrieveIfc).
     output.setTimestamp( LAST_VISITED_TIME, lastVisitedTime );
     output.writeObject( DISCUSSION_TOPIC_REFERENCE, theDiscussionTopicReference, ObjectReference.class, true );
     output.writeObject( "thePersistInfo", thePersistInfo, PersistInfo.class, true );
     output.writeObject( TOPIC_REFERENCE, topicReference, ObjectReference.class, true );
     output.writeObject( USER, user, WTPrincipalReference.class, false );
   }

   /**
     Accepts object fields from input stream and initializes
     corresponding fields in this new object.  This method is called when
     this object is externalized.  The number and types of fields read
     must match those of the corresponding writeExternal() method.
     @see #writeExternal
   **/
   public void readExternal( PersistentRetrieveIfc input )
      throws SQLException, DatastoreException
   {
     // Fields are assigned directly, so the setter vetoes do not apply to rows read from the
     // datastore.
     this.lastVisitedTime = input.getTimestamp( LAST_VISITED_TIME );
     this.theDiscussionTopicReference = (ObjectReference)input.readObject( DISCUSSION_TOPIC_REFERENCE, theDiscussionTopicReference, ObjectReference.class, true );
     this.thePersistInfo = (PersistInfo)input.readObject( "thePersistInfo", thePersistInfo, PersistInfo.class,true );
     this.topicReference = (ObjectReference)input.readObject( TOPIC_REFERENCE, topicReference, ObjectReference.class, true );
     this.user = (WTPrincipalReference)input.readObject( USER, user, WTPrincipalReference.class, false );
   }

   /** Version reader for version -5161782601822288998L **/
   boolean readVersion_5161782601822288998L( ObjectInput input, long readSerialVersionUID, boolean passedInOldVersionFlag )
      throws IOException, ClassNotFoundException
   {
      // The order must match writeExternal(ObjectOutput): lastVisitedTime,
      // theDiscussionTopicReference, thePersistInfo, topicReference, user. Fields are assigned
      // directly, so a null reference from the stream is not vetoed.
      lastVisitedTime = (Timestamp)input.readObject();

      theDiscussionTopicReference = (ObjectReference)input.readObject();

      thePersistInfo = (PersistInfo)input.readObject();

      topicReference = (ObjectReference)input.readObject();

      user = (WTPrincipalReference)input.readObject();

      return true;
   }

  protected boolean readVersion( TopicVisitData newInstance,
                                 ObjectInput input,
                                 long readSerialVersionUID,
                                 boolean internalFlag,
                                 boolean oldVersionFlag )
      throws IOException, ClassNotFoundException
  {
    int dispatcher = (int)( readSerialVersionUID - EXTERNALIZATION_VERSION_UID );
    boolean didIt = false;
    
    // Only an exact version match is read in place. Any other value goes to readOldVersion.
    if ( readSerialVersionUID == EXTERNALIZATION_VERSION_UID )
    {
       didIt = readVersion_5161782601822288998L( input, readSerialVersionUID, oldVersionFlag );
       return didIt;
    }
    // In this class readOldVersion always throws InvalidClassException, so the rewrite request
    // below is reached only if an override returns.
    didIt = readOldVersion( input, readSerialVersionUID, internalFlag, oldVersionFlag );
    // When the data came from a stored blob, this asks for the blob to be rewritten in the current
    // format.
    if ( input instanceof PDSObjectInput )
    {
       EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
    }

    return didIt;
  }

  boolean readOldVersion( ObjectInput input, long readSerialVersionUID, boolean internalFlag, boolean oldVersionFlag )
     throws IOException, ClassNotFoundException
  {
      // The message carries both UIDs so a mismatch can be traced to the writer's version.
      throw new InvalidClassException (
         CLASSNAME,
         "Local class not compatible: stream classdesc externalizationVersionUID=" + readSerialVersionUID +" local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID
      );
  }
}
