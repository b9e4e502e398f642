package wt.recent;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyDescriptor;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.WTObject;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.org.WTPrincipalReference;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

/**
* RecentUpdate - Data model to store update events
**/

public abstract class _RecentUpdate extends WTObject
   implements Externalizable
{
   static final long serialVersionUID = 1;
   // Used for Resource Bundle
   static final String RESOURCE = "wt.recent.recentResource";
   /**
    * This is the name of the concrete RecentUpdate class, not this abstract class. All
    * introspection lookups and display names go through it.
    */
   static final String CLASSNAME = RecentUpdate.class.getName();

   public static final String BUSINESS_OBJECT_REF = "businessObjectRef";
   /**
    * This is shared by all instances and is not final, so the first validation fixes it for the
    * whole class.
    */
   static int BUSINESS_OBJECT_REF_UPPER_LIMIT = -1;
   String businessObjectRef;

   public static final String OWNER_REF = "ownerRef";
   WTPrincipalReference ownerRef;

   public static final String RECENT_OBJECT_MASTER_REF = "recentObjectMasterRef";
   ObjectReference recentObjectMasterRef;

   public static final String LIST_KEY_NAME = "listKeyName";
   static int LIST_KEY_NAME_UPPER_LIMIT = -1;
   String listKeyName;

   public static final String NAME = "name";
   static int NAME_UPPER_LIMIT = -1;
   String name;

   /**
    * Externalized class's version uid
    **/
   public static final long EXTERNALIZATION_VERSION_UID = -7481564886190350072L;

   /**
    * Get the Business Object Ref
    **/
   public String getBusinessObjectRef ()
   {
      return businessObjectRef;
   }

   /**
    * Set the Business Object Ref
    **/
   public void setBusinessObjectRef (String businessObjectRef)
      throws WTPropertyVetoException
   {
      businessObjectRefValidate(businessObjectRef);
      this.businessObjectRef = businessObjectRef;
   }

   void businessObjectRefValidate (String businessObjectRef)
      throws WTPropertyVetoException
   {
      // The limit is resolved lazily, once. The initial -1, or any value below 1, means "not yet
      // looked up". If introspection fails, the limit falls back to 200.
      if(BUSINESS_OBJECT_REF_UPPER_LIMIT < 1)
      {
         try
         {
            ClassInfo ci = WTIntrospector.getClassInfo(_RecentUpdate.CLASSNAME);
            PropertyDescriptor pd =  ci.getPropertyDescriptor("businessObjectRef");
            BUSINESS_OBJECT_REF_UPPER_LIMIT = ((Integer)pd.getValue("UpperLimit")).intValue();
         }
         catch (WTIntrospectionException wte)
         {
            BUSINESS_OBJECT_REF_UPPER_LIMIT = 200;
         }
      }
      // A null value always passes. The limit reported in the veto is the smaller of the
      // configured limit and DB_MAX_SQL_STRING_SIZE / DB_MAX_BYTES_PER_CHAR.
      if(businessObjectRef != null && !PersistenceHelper.checkStoredLength(businessObjectRef.toString(), BUSINESS_OBJECT_REF_UPPER_LIMIT, true))
      {
         throw new WTPropertyVetoException(
            "wt.introspection.introspectionResource",
            "20",
            new Object[] {
               new PropertyDisplayName(_RecentUpdate.CLASSNAME, "businessObjectRef"),
               String.valueOf( Math.min(BUSINESS_OBJECT_REF_UPPER_LIMIT, PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR))
            },
            new PropertyChangeEvent(this, "businessObjectRef", this.businessObjectRef, businessObjectRef)
         );
      }
   }

   /**
    * Get the Owner Ref
    **/
   public WTPrincipalReference getOwnerRef ()
   {
      return ownerRef;
   }

   /**
    * Set the Owner Ref
    **/
   public void setOwnerRef (WTPrincipalReference ownerRef)
      throws WTPropertyVetoException
   {
      ownerRefValidate(ownerRef);
      this.ownerRef = ownerRef;
   }

   /**
    * Nothing is checked here, so any reference, including null, is accepted.
    */
   void ownerRefValidate (WTPrincipalReference ownerRef)
      throws WTPropertyVetoException
   {
   }

   /**
    * Get the Recent Object MasterRef
    **/
   public ObjectReference getRecentObjectMasterRef ()
   {
      return recentObjectMasterRef;
   }

   /**
    * Set the Recent Object MasterRef
    **/
   public void setRecentObjectMasterRef (ObjectReference recentObjectMasterRef)
      throws WTPropertyVetoException
   {
      recentObjectMasterRefValidate(recentObjectMasterRef);
      this.recentObjectMasterRef = recentObjectMasterRef;
   }

   /**
    * Nothing is checked here, so any reference, including null, is accepted.
    */
   void recentObjectMasterRefValidate (ObjectReference recentObjectMasterRef)
      throws WTPropertyVetoException
   {
   }

   /**
    * Get the List Key Name
    **/
   public String getListKeyName ()
   {
      return listKeyName;
   }

   /**
    * Set the List Key Name
    **/
   public void setListKeyName (String listKeyName)
      throws WTPropertyVetoException
   {
      listKeyNameValidate(listKeyName);
      this.listKeyName = listKeyName;
   }

   void listKeyNameValidate (String listKeyName)
      throws WTPropertyVetoException
   {
      if(LIST_KEY_NAME_UPPER_LIMIT < 1)
      {
         try
         {
            ClassInfo ci = WTIntrospector.getClassInfo(_RecentUpdate.CLASSNAME);
            PropertyDescriptor pd =  ci.getPropertyDescriptor("listKeyName");
            LIST_KEY_NAME_UPPER_LIMIT = ((Integer)pd.getValue("UpperLimit")).intValue();
         }
         catch (WTIntrospectionException wte)
         {
            LIST_KEY_NAME_UPPER_LIMIT = 200;
         }
      }
      if(listKeyName != null && !PersistenceHelper.checkStoredLength(listKeyName.toString(), LIST_KEY_NAME_UPPER_LIMIT, true))
      {
         throw new WTPropertyVetoException(
            "wt.introspection.introspectionResource",
            "20",
            new Object[] {
               new PropertyDisplayName(_RecentUpdate.CLASSNAME, "listKeyName"),
               String.valueOf( Math.min(LIST_KEY_NAME_UPPER_LIMIT, PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR))
            },
            new PropertyChangeEvent(this, "listKeyName", this.listKeyName, listKeyName)
         );
      }
   }

   /**
    * Get the Name
    **/
   public String getName ()
   {
      return name;
   }

   /**
    * Set the Name
    **/
   public void setName (String name)
      throws WTPropertyVetoException
   {
      nameValidate(name);
      this.name = name;
   }

   void nameValidate (String name)
      throws WTPropertyVetoException
   {
      if(NAME_UPPER_LIMIT < 1)
      {
         try
         {
            ClassInfo ci = WTIntrospector.getClassInfo(_RecentUpdate.CLASSNAME);
            PropertyDescriptor pd =  ci.getPropertyDescriptor("name");
            NAME_UPPER_LIMIT = ((Integer)pd.getValue("UpperLimit")).intValue();
         }
         catch (WTIntrospectionException wte)
         {
            NAME_UPPER_LIMIT = 200;
         }
      }
      if(name != null && !PersistenceHelper.checkStoredLength(name.toString(), NAME_UPPER_LIMIT, true))
      {
         throw new WTPropertyVetoException(
            "wt.introspection.introspectionResource",
            "20",
            new Object[] {
               new PropertyDisplayName(_RecentUpdate.CLASSNAME, "name"),
               String.valueOf( Math.min(NAME_UPPER_LIMIT, PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR))
            },
            new PropertyChangeEvent(this, "name", this.name, name)
         );
      }
   }

   /**
    * This reports the concrete RecentUpdate name even when called on this abstract level.
    */
   public String getConceptualClassname ()
   {
      return CLASSNAME;
   }

   public ClassInfo getClassInfo ()
      throws WTIntrospectionException
   {
      return WTIntrospector.getClassInfo(getConceptualClassname());
   }

   /**
    * Gets the display type of this Attributed.
    **/
   @Override
   public String getType ()
   {
      // If introspection fails, the display type falls back to the text after the last '.'. For
      // example, "wt.recent.RecentUpdate" gives "RecentUpdate".
      try
      {
         ClassInfo self = this.getClassInfo();
         return self.getDisplayName();
      }
      catch (WTIntrospectionException ie)
      {
      }
      return WTStringUtilities.tail(this.getConceptualClassname(),'.');
   }


   /**
    * Writes the contents of this class to the stream
    **/
   public void writeExternal (ObjectOutput output)
      throws IOException
   {
      // The stream layout is the version UID, then the superclass state, then the five fields in
      // this fixed order. readVersion_7481564886190350072L must read them back in exactly this
      // order and with these types.
      output.writeLong(EXTERNALIZATION_VERSION_UID);
      super.writeExternal(output);

      // The write order differs from the declaration order. Keep it in step with the reader, not
      // with the field list.
      output.writeObject(businessObjectRef);
      output.writeObject(listKeyName);
      output.writeObject(name);
      output.writeObject(ownerRef);
      output.writeObject(recentObjectMasterRef);
   }

   /**
    * write this class super class
    **/
   protected void super_writeExternal_RecentUpdate (ObjectOutput output)
      throws IOException
   {
      // This lets a subclass reach WTObject's writeExternal without going through its own
      // override.
      super.writeExternal(output);
   }


   /**
    * Reads the contents of this class from the input stream
    **/
   public void readExternal (ObjectInput input)
      throws IOException, ClassNotFoundException
   {
      // The UID written first by writeExternal is consumed here and decides which reader runs.
      long version = input.readLong();
      // Both skip flags are false, so the superclass state and this class's fields are both read.
      readVersion((RecentUpdate)this,input,version,false,false);
   }

   /**
    * read this class super class
    **/
   protected void super_readExternal_RecentUpdate (ObjectInput input)
      throws IOException, ClassNotFoundException
   {
      super.readExternal(input);
   }

   /**
    * Re-initializes persistent attributes.
    * Writes the state of RecentUpdate to the persistent store.
    **/
   @Override
   public void writeExternal (PersistentStoreIfc output)
      throws SQLException, DatastoreException
   {
      // Columns are keyed by the public name constants. readExternal must use the same keys and
      // the same class and flag arguments as each writeObject call here.
      super.writeExternal(output);
      output.setString(BUSINESS_OBJECT_REF, this.businessObjectRef);
      output.setString(LIST_KEY_NAME, this.listKeyName);
      output.setString(NAME, this.name);
      output.writeObject(OWNER_REF, this.ownerRef, WTPrincipalReference.class, false );
      output.writeObject(RECENT_OBJECT_MASTER_REF, this.recentObjectMasterRef, ObjectReference.class, true );
   }

   /**
    * Initializes from the persistent store.
    * Reads the state of RecentUpdate from the persistent store.
    **/
   @Override
   public void readExternal (PersistentRetrieveIfc input)
      throws SQLException, DatastoreException
   {
      // Superclass state is restored first, mirroring the write order of writeExternal.
      super.readExternal(input);
      this.businessObjectRef = input.getString(BUSINESS_OBJECT_REF);
      this.listKeyName = input.getString(LIST_KEY_NAME);
      this.name = input.getString(NAME);
      this.ownerRef = (WTPrincipalReference) input.readObject(OWNER_REF, this.ownerRef, WTPrincipalReference.class, false );
      this.recentObjectMasterRef = (ObjectReference) input.readObject(RECENT_OBJECT_MASTER_REF, this.recentObjectMasterRef, ObjectReference.class, true );
   }

   /**
    * Called from readExternal to read this classe's version0
    **/
   boolean readVersion_7481564886190350072L (ObjectInput input, long version, boolean skipThisLevel)
      throws IOException, ClassNotFoundException
   {
      // When skipThisLevel is true, the superclass part is not read, but this class's fields still
      // are.
      if(!skipThisLevel)
         super.readExternal(input);
      this.businessObjectRef = (String)input.readObject();
      this.listKeyName = (String)input.readObject();
      this.name = (String)input.readObject();
      this.ownerRef = (WTPrincipalReference)input.readObject();
      this.recentObjectMasterRef = (ObjectReference)input.readObject();
      return true;
   }

   /**
    * This method is called from the readExternal method of the most concrete class.
    * It checks the given UID with the version UID of the most concrete class and
    * calls the corresponding readVersion method for the most concrete class, otherwise reads an older version.
    * Then, for each version of super classes, it calls the corresponding readVersion method, if necessary,
    * and checks the given UID with the version UID of this super class.
    **/
   protected boolean readVersion (RecentUpdate obj, ObjectInput input, long uid, boolean skipParentClassFields, boolean skipTheseFields)
      throws IOException, ClassNotFoundException
   {
      boolean readUID = true;
      // Both this class's UID and RecentUpdate's UID select the current-layout reader. Any other
      // UID goes to readOldVersion.
      if(uid == EXTERNALIZATION_VERSION_UID)
      {
         readUID = readVersion_7481564886190350072L(input,uid,skipTheseFields);
      }
      else if(uid == RecentUpdate.EXTERNALIZATION_VERSION_UID)
      {
         readUID = ((RecentUpdate)this).readVersion_7481564886190350072L(input,uid,skipTheseFields);
      }
      else
      {
         // try to read an old replaced by this current recompiled version
         readUID = readOldVersion(input,uid,skipParentClassFields,skipTheseFields);
         // This is only reached if readOldVersion returns instead of throwing. For a PDS stream,
         // it asks for the evolved object to be rewritten in the current layout.
         if(input instanceof PDSObjectInput)
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
      }
      return readUID;
   }

   /**
    * These methods are used internally by RecentUpdate to manage its super class.
    * Read the RecentUpdate super class.
    **/
   protected boolean super_readVersion_RecentUpdate (_RecentUpdate obj, ObjectInput input, long uid, boolean skipParentClassFields, boolean skipTheseFields)
      throws IOException, ClassNotFoundException
   {
      // This delegates to the superclass readVersion, bypassing any override in RecentUpdate.
      return super.readVersion(obj,input,uid,skipParentClassFields,skipTheseFields);
   }


   /**
    * Must be overridden to read an older class version,
    * normally to provide default values to any added fields
    * and must read the new version object.
    **/
   boolean readOldVersion (ObjectInput input, long uid, boolean skipParentClassFields, boolean skipTheseFields)
      throws IOException, ClassNotFoundException
   {
      // By default, any unknown UID is rejected, and the message shows both the stream UID and the
      // local UID.
      throw new InvalidClassException(CLASSNAME,"Local class not compatible: stream classdesc externalizationVersionUID="+uid+" local class externalizationVersionUID="+_RecentUpdate.EXTERNALIZATION_VERSION_UID);
   }

}
