package wt.team;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EnumeratedTypeUtil;
import wt.fc.EvolvableHelper;
import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.project.Role;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

/**
 * Maps a role to an indirect role for a WTIndirectRoleHolder2.
 */
public abstract class _RoleRoleMap
   extends WTObject
   implements Externalizable
{
   static final long serialVersionUID = 1;
   static final String RESOURCE = "wt.team.teamResource";
   /**
    * CLASSNAME names the concrete RoleRoleMap. It is used for introspection lookups and in veto
    * and version-mismatch messages.
    */
   static final String CLASSNAME = RoleRoleMap.class.getName();
   /**
    * ROLE, INDIRECT_ROLE and WTINDIRECT_ROLE_HOLDER2_REFERENCE double as PDS column keys, so they
    * must stay equal on write and read.
    */
   public static final String ROLE = "role";
   /**
    * The role member ROLE of _RoleRoleMap
    * @see  _RoleRoleMap#getRole
    * @see  _RoleRoleMap#setRole
    */
   Role role;
   public static final String INDIRECT_ROLE = "indirectRole";
   /**
    * The indirectRole member INDIRECT_ROLE of _RoleRoleMap
    * @see  _RoleRoleMap#getIndirectRole
    * @see  _RoleRoleMap#setIndirectRole
    */
   Role indirectRole;
   public static final String WTINDIRECT_ROLE_HOLDER2 = "theWTIndirectRoleHolder2";
   public static final String WTINDIRECT_ROLE_HOLDER2_REFERENCE = "theWTIndirectRoleHolder2Reference";
   /**
    * The theWTIndirectRoleHolder2Reference member WTINDIRECT_ROLE_HOLDER2_REFERENCE of _RoleRoleMap
    * @see  _RoleRoleMap#getWTIndirectRoleHolder2Reference
    * @see  _RoleRoleMap#setWTIndirectRoleHolder2Reference
    */
   ObjectReference theWTIndirectRoleHolder2Reference;
   /**
    * Returns the value of the role member of _RoleRoleMap
    * @return  the value of the role member.
    */
   public Role getRole()
   {
      return(role);
   }

   /**
    * Sets the value of the role member of _RoleRoleMap
    * @param  _role - the value to set the role member to
    * @see  _RoleRoleMap#getRole
    */
   public void setRole(Role _role)
      throws WTPropertyVetoException
   {
      // Validation precedes assignment, so a veto keeps the old role. The validator is
      // package-private and empty here, so a subclass in wt.team can override it.
      roleValidate(_role);
      this.role = _role;
   }

   /**
    * Validator for the role member of _RoleRoleMap
    * @see  _RoleRoleMap#getRole
    * @see  _RoleRoleMap#setRole
    */
   void roleValidate(Role _role) throws WTPropertyVetoException {}

   /**
    * Returns the value of the indirectRole member of _RoleRoleMap
    * @return  the value of the indirectRole member.
    */
   public Role getIndirectRole()
   {
      return(indirectRole);
   }

   /**
    * Sets the value of the indirectRole member of _RoleRoleMap
    * @param  _indirectRole - the value to set the indirectRole member to
    * @see  _RoleRoleMap#getIndirectRole
    */
   public void setIndirectRole(Role _indirectRole)
      throws WTPropertyVetoException
   {
      // The same rule applies to indirectRole: a veto from indirectRoleValidate leaves the field
      // unchanged.
      indirectRoleValidate(_indirectRole);
      this.indirectRole = _indirectRole;
   }

   /**
    * Validator for the indirectRole member of _RoleRoleMap
    * @see  _RoleRoleMap#getIndirectRole
    * @see  _RoleRoleMap#setIndirectRole
    */
   void indirectRoleValidate(Role _indirectRole) throws WTPropertyVetoException {}

   /**
    * Returns the value of the theWTIndirectRoleHolder2 user-defined link of _RoleRoleMap
    * @return  the value of the theWTIndirectRoleHolder2 user-defined link.
    */
   public WTIndirectRoleHolder2 getWTIndirectRoleHolder2()
   {
      return((WTIndirectRoleHolder2)(theWTIndirectRoleHolder2Reference != null ? theWTIndirectRoleHolder2Reference.getObject() : null));
   }

   /**
    * Returns the value of the theWTIndirectRoleHolder2Reference persistent reference of _RoleRoleMap
    * @return  the value of the theWTIndirectRoleHolder2Reference persistent reference.
    */
   public ObjectReference getWTIndirectRoleHolder2Reference()
   {
      return(theWTIndirectRoleHolder2Reference);
   }

   /**
    * Sets the value of the theWTIndirectRoleHolder2 user-defined link of _RoleRoleMap
    * @param  _theWTIndirectRoleHolder2 the value to set the theWTIndirectRoleHolder2 user-defined link to
    * @see  _RoleRoleMap#setWTIndirectRoleHolder2Reference
    */
   public void setWTIndirectRoleHolder2(WTIndirectRoleHolder2 _theWTIndirectRoleHolder2)
      throws WTPropertyVetoException, WTException
   {
      // A null holder yields a null reference, which the validator vetoes, so this setter cannot
      // clear the link.
      ObjectReference objectReference = _theWTIndirectRoleHolder2 == null ? null : ObjectReference.newObjectReference(_theWTIndirectRoleHolder2);
      setWTIndirectRoleHolder2Reference(objectReference);
   }

   /**
    * Sets the value of the theWTIndirectRoleHolder2Reference persistent reference of _RoleRoleMap
    * @param  _theWTIndirectRoleHolder2Reference - the value to set the theWTIndirectRoleHolder2Reference persistent reference to
    * @see  _RoleRoleMap#getWTIndirectRoleHolder2Reference
    * @see  _RoleRoleMap#setWTIndirectRoleHolder2
    */
   public void setWTIndirectRoleHolder2Reference(ObjectReference _theWTIndirectRoleHolder2Reference)
      throws WTPropertyVetoException
   {
      theWTIndirectRoleHolder2ReferenceValidate(_theWTIndirectRoleHolder2Reference);
      
      this.theWTIndirectRoleHolder2Reference = _theWTIndirectRoleHolder2Reference;
   }

   /**
    * Validator for the theWTIndirectRoleHolder2Reference member of _RoleRoleMap.
    * The reference is required and must point to a WTIndirectRoleHolder2.
    * @see  _RoleRoleMap#getWTIndirectRoleHolder2Reference
    * @see  _RoleRoleMap#setWTIndirectRoleHolder2Reference
    */
   void theWTIndirectRoleHolder2ReferenceValidate(ObjectReference _theWTIndirectRoleHolder2Reference)
      throws WTPropertyVetoException
   {
      // The holder reference is required. A null reference, or one without a referenced class, is
      // vetoed with message "22". The event reports the current value as both old and new.
      if(_theWTIndirectRoleHolder2Reference == null || _theWTIndirectRoleHolder2Reference.getReferencedClass() == null)
      {
         throw new WTPropertyVetoException("wt.introspection.introspectionResource", "22", new Object[] { new PropertyDisplayName(CLASSNAME, "theWTIndirectRoleHolder2Reference") }, new PropertyChangeEvent(this, "theWTIndirectRoleHolder2Reference", theWTIndirectRoleHolder2Reference, theWTIndirectRoleHolder2Reference));
      }

      if(_theWTIndirectRoleHolder2Reference != null && _theWTIndirectRoleHolder2Reference.getReferencedClass() != null)
      {
         // Subtypes of WTIndirectRoleHolder2 pass. Any other referenced class is vetoed with
         // message "35".
         if(WTIndirectRoleHolder2.class.isAssignableFrom(_theWTIndirectRoleHolder2Reference.getReferencedClass()) == false)
         {
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "35", new Object[] { new PropertyDisplayName(CLASSNAME, "theWTIndirectRoleHolder2Reference"), "ObjectReference" }, new PropertyChangeEvent(this, "theWTIndirectRoleHolder2Reference", theWTIndirectRoleHolder2Reference, theWTIndirectRoleHolder2Reference));
         }
      }
   }

   /**
    * Returns the conceptual class name ("wt.team.RoleRoleMap") for this persistent object.
    * @return  the conceptual class name for this persistent object.
    * @see  _RoleRoleMap#CLASSNAME
    */
   public String getConceptualClassname()
   {
      return(CLASSNAME);
   }

   /**
    * Returns the ClassInfo for this persistent object.  The ClassInfo provides class level information not available through the class,
    * such as attribute descriptors.
    * @return  the ClassInfo for this persistent object.
    * @see  ClassInfo
    */
   public ClassInfo getClassInfo() throws WTIntrospectionException
   {
      return(WTIntrospector.getClassInfo(getConceptualClassname()));
   }

   /**
    * Returns the display name of the type of this persistent object based on the localized display name from introspection.
    * @return  a String that is the display name of the type of this object.
    */
   public String getType()
   {
      // An introspection failure yields a name taken from the conceptual class name instead of an
      // exception.
      try
      {
         return(getClassInfo().getDisplayName());
      }
      catch(WTIntrospectionException e)
      {
         // Cannot determine type since introspection failed
         return(WTStringUtilities.tail(getConceptualClassname(), '.'));
      }
   }

   /**
    * The stream records this value before the object state, and only this value is read field by
    * field. A new field layout needs a new value and a matching reader.
    */
   public static final long EXTERNALIZATION_VERSION_UID = 3074466576475792685L;

   /**
    * Writes the contents of the RoleRoleMap to the given ObjectOutput, preceded by the externalization version.
    * @param  output - the ObjectOutput to export the RoleRoleMap to
    * @see  _RoleRoleMap#super_writeExternal_RoleRoleMap
    * @throws  IOException
    */
   public void writeExternal(ObjectOutput output) throws IOException
   {
      // The version must be the first long in the stream because readExternal reads it before
      // anything else.
      output.writeLong(EXTERNALIZATION_VERSION_UID);

      super.writeExternal(output);
      // indirectRole is written before role, the reverse of their declaration order. Both are
      // plain strings, so reading them in a different order would silently swap the two roles
      // rather than fail.
      output.writeObject(indirectRole == null ? null : indirectRole.getStringValue());
      output.writeObject(role == null ? null : role.getStringValue());
      // The holder reference comes last, after both role strings.
      output.writeObject(theWTIndirectRoleHolder2Reference);
   }

   /**
    * Writes the state of the super type of this object.
    * @param  output - the ObjectOutput to export the state to
    * @see  _RoleRoleMap#writeExternal
    */
   protected void super_writeExternal_RoleRoleMap(ObjectOutput output) throws IOException
   {
      super.writeExternal(output);
   }

   /**
    * Reads the contents of the RoleRoleMap from the given ObjectInput.
    * @param  input - the ObjectInput to read the RoleRoleMap from
    * @see  _RoleRoleMap#readVersion3074466576475792685L
    * @throws  ClassNotFoundException
    * @throws  IOException
    */
   public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
   {
      long version = input.readLong();

      readVersion((RoleRoleMap)this, input, version, false, false);
   }

   /**
    * Reads the state of the super type of this object.
    * @param  input - the ObjectInput to import the state from
    * @see  _RoleRoleMap#readExternal
    */
   protected void super_readExternal_RoleRoleMap(ObjectInput input) throws IOException, ClassNotFoundException
   {
      super.readExternal(input);
   }

   /**
    * Stores the RoleRoleMap to the PDS.
    * @param  store - the Persistence Broker for the store
    * @see  RoleRoleMap
    * @see  _RoleRoleMap#readExternal(PersistentRetrieveIfc)
    * @throws  SQLException
    * @throws  DatastoreException
    */
   public void writeExternal(PersistentStoreIfc store) throws SQLException, DatastoreException
   {
      super.writeExternal(store);
      // The PDS form uses toString(), while the stream uses getStringValue(). Each reader parses
      // its own form.
      store.setString(INDIRECT_ROLE, indirectRole == null ? null : indirectRole.toString());
      store.setString(ROLE, role == null ? null : role.toString());
      store.writeObject(WTINDIRECT_ROLE_HOLDER2_REFERENCE, theWTIndirectRoleHolder2Reference, ObjectReference.class, true);
   }

   /**
    * Retrieves the attributes of the RoleRoleMap from the PDS.  Used to read this object into memory.
    * @param  store - the Persistence Broker for the retrieval
    * @see  _RoleRoleMap#writeExternal(PersistentStoreIfc)
    * @throws  SQLException
    * @throws  DatastoreException
    */
   public void readExternal(PersistentRetrieveIfc store) throws SQLException, DatastoreException
   {
      super.readExternal(store);
      String tmpIndirectRole = store.getString(INDIRECT_ROLE);
      // A null column leaves indirectRole at its current value.
      if(tmpIndirectRole != null)
      {
         // The constrained-enum lookup for the attribute is tried first, with Role.toRole as the
         // fallback when it returns null.
         indirectRole = (Role)ClassInfo.getConstrainedEnum(getClass(), INDIRECT_ROLE, tmpIndirectRole);
         if(indirectRole == null)
         {
            indirectRole = Role.toRole(tmpIndirectRole);
         }

      }
      // The same rule applies to role: it is left unchanged on null and resolved by constrained
      // enum first, then Role.toRole.
      String tmpRole = store.getString(ROLE);
      if(tmpRole != null)
      {
         role = (Role)ClassInfo.getConstrainedEnum(getClass(), ROLE, tmpRole);
         if(role == null)
         {
            role = Role.toRole(tmpRole);
         }

      }
      theWTIndirectRoleHolder2Reference = (ObjectReference)store.readObject(WTINDIRECT_ROLE_HOLDER2_REFERENCE, theWTIndirectRoleHolder2Reference, ObjectReference.class, true);
   }

   /**
    * Reads the state written by the current externalization version.
    * @param  input - the ObjectInput to read the RoleRoleMap from
    * @see  _RoleRoleMap#readExternal
    * @throws  ClassNotFoundException
    * @throws  IOException
    */
   boolean readVersion3074466576475792685L(ObjectInput input, long serialVersionID, boolean noSuper) throws IOException, ClassNotFoundException
   {

      // noSuper true skips WTObject's state for callers that have already read it.
      if(!noSuper)
      {
         super.readExternal(input);
      }
      // The first string is indirectRole, matching writeExternal. Keep this order in step with the
      // writer.
      String tmpIndirectRole = (String)input.readObject();
      try 
      {
         // The getStringValue() form written by writeExternal is parsed here.
         indirectRole = (Role)EnumeratedTypeUtil.toEnumeratedType(tmpIndirectRole);
      }
      catch(WTInvalidParameterException e)
      {
         // Not in the externalization string form, so look the role up by its key
         indirectRole = Role.toRole(tmpIndirectRole);
      }

      // The second string is role.
      String tmpRole = (String)input.readObject();
      try 
      {
         role = (Role)EnumeratedTypeUtil.toEnumeratedType(tmpRole);
      }
      catch(WTInvalidParameterException e)
      {
         // Not in the externalization string form, so look the role up by its key
         role = Role.toRole(tmpRole);
      }

      theWTIndirectRoleHolder2Reference = (ObjectReference)input.readObject();

      // The result becomes readVersion's return value; readExternal ignores it.
      return(true);
   }

   /**
    * Reads the state for the given externalization version, falling back to readOldVersion for unknown versions.
    * @see  _RoleRoleMap#writeExternal
    * @throws  ClassNotFoundException
    * @throws  IOException
    */
   protected boolean readVersion(RoleRoleMap thisObj, ObjectInput input, long extVersion, boolean downLevel, boolean noSuper) throws IOException, ClassNotFoundException
   {
      // Dispatch on the stream's version: the current value reads fields directly, and any other
      // value goes to readOldVersion.
      if(extVersion == EXTERNALIZATION_VERSION_UID)
      {
         return(readVersion3074466576475792685L(input, extVersion, noSuper));
      }
      else if(extVersion == EXTERNALIZATION_VERSION_UID)
      {
         return(((RoleRoleMap)this).readVersion3074466576475792685L(input, extVersion, noSuper));
      }
      else
      {
         boolean doDowngrade = readOldVersion(input, extVersion, downLevel, noSuper);

         if(input instanceof PDSObjectInput)
         {
           EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
         }
         return(doDowngrade);
      }
   }

   /**
    * Reads the state of the super type for the given externalization version.
    * @see  _RoleRoleMap#writeExternal
    * @throws  ClassNotFoundException
    * @throws  IOException
    */
   protected boolean super_readVersion_RoleRoleMap(_RoleRoleMap thisObj, ObjectInput input, long extVersion, boolean downLevel, boolean noSuper) throws IOException, ClassNotFoundException
   {
      // Lets a subclass invoke WTObject's version-aware reader.
      return(super.readVersion(thisObj, input, extVersion, downLevel, noSuper));
   }

   /**
    * Rejects streams written with an unknown externalization version.
    * @see  _RoleRoleMap#readExternal
    * @throws  ClassNotFoundException
    * @throws  IOException
    */
   boolean readOldVersion(ObjectInput input, long extVersion, boolean doDowngrade, boolean noSuper) throws IOException, ClassNotFoundException
   {
      // Any version other than EXTERNALIZATION_VERSION_UID fails here with InvalidClassException,
      // and the message reports both values.
      throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + extVersion + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
   }

}
