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
import wt.org.WTPrincipalReference;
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
 * Maps a role to a principal participant for a WTRoleHolder2.
 */
public abstract class _RolePrincipalMap
   extends WTObject
   implements Externalizable
{
   static final long serialVersionUID = 1;
   static final String RESOURCE = "wt.team.teamResource";
   /**
    * CLASSNAME names the concrete subclass RolePrincipalMap, not this abstract base. It is the key
    * for introspection lookups and the class named in veto and version-mismatch messages.
    */
   static final String CLASSNAME = RolePrincipalMap.class.getName();
   /**
    * ROLE, PRINCIPAL_PARTICIPANT and WTROLE_HOLDER2_REFERENCE double as the column keys in the PDS
    * write and read methods, so renaming one changes which column is read and written.
    */
   public static final String ROLE = "role";
   /**
    * The role member ROLE of _RolePrincipalMap
    * @see  _RolePrincipalMap#getRole
    * @see  _RolePrincipalMap#setRole
    */
   Role role;
   public static final String PRINCIPAL_PARTICIPANT = "principalParticipant";
   /**
    * The principalParticipant member PRINCIPAL_PARTICIPANT of _RolePrincipalMap
    * @see  _RolePrincipalMap#getPrincipalParticipant
    * @see  _RolePrincipalMap#setPrincipalParticipant
    */
   WTPrincipalReference principalParticipant;
   public static final String WTROLE_HOLDER2 = "theWTRoleHolder2";
   public static final String WTROLE_HOLDER2_REFERENCE = "theWTRoleHolder2Reference";
   /**
    * The theWTRoleHolder2Reference member WTROLE_HOLDER2_REFERENCE of _RolePrincipalMap
    * @see  _RolePrincipalMap#getWTRoleHolder2Reference
    * @see  _RolePrincipalMap#setWTRoleHolder2Reference
    */
   ObjectReference theWTRoleHolder2Reference;
   /**
    * Returns the value of the role member of _RolePrincipalMap
    * @return  the value of the role member.
    */
   public Role getRole()
   {
      return(role);
   }

   /**
    * Sets the value of the role member of _RolePrincipalMap
    * @param  _role - the value to set the role member to
    * @see  _RolePrincipalMap#getRole
    */
   public void setRole(Role _role)
      throws WTPropertyVetoException
   {
      // The validator runs before the assignment, so a veto leaves the previous role in place.
      // roleValidate is empty here but package-private, so a subclass in wt.team can override it
      // to add checks.
      roleValidate(_role);
      this.role = _role;
   }

   /**
    * Validator for the role member of _RolePrincipalMap
    * @see  _RolePrincipalMap#getRole
    * @see  _RolePrincipalMap#setRole
    */
   void roleValidate(Role _role) throws WTPropertyVetoException {}

   /**
    * Returns the value of the principalParticipant member of _RolePrincipalMap
    * @return  the value of the principalParticipant member.
    */
   public WTPrincipalReference getPrincipalParticipant()
   {
      return(principalParticipant);
   }

   /**
    * Sets the value of the principalParticipant member of _RolePrincipalMap
    * @param  _principalParticipant - the value to set the principalParticipant member to
    * @see  _RolePrincipalMap#getPrincipalParticipant
    */
   public void setPrincipalParticipant(WTPrincipalReference _principalParticipant)
      throws WTPropertyVetoException
   {
      principalParticipantValidate(_principalParticipant);
      this.principalParticipant = _principalParticipant;
   }

   /**
    * Validator for the principalParticipant member of _RolePrincipalMap
    * @see  _RolePrincipalMap#getPrincipalParticipant
    * @see  _RolePrincipalMap#setPrincipalParticipant
    */
   void principalParticipantValidate(WTPrincipalReference _principalParticipant) throws WTPropertyVetoException {}

   /**
    * Returns the value of the theWTRoleHolder2 user-defined link of _RolePrincipalMap
    * @return  the value of the theWTRoleHolder2 user-defined link.
    */
   public WTRoleHolder2 getWTRoleHolder2()
   {
      return((WTRoleHolder2)(theWTRoleHolder2Reference != null ? theWTRoleHolder2Reference.getObject() : null));
   }

   /**
    * Returns the value of the theWTRoleHolder2Reference persistent reference of _RolePrincipalMap
    * @return  the value of the theWTRoleHolder2Reference persistent reference.
    */
   public ObjectReference getWTRoleHolder2Reference()
   {
      return(theWTRoleHolder2Reference);
   }

   /**
    * Sets the value of the theWTRoleHolder2 user-defined link of _RolePrincipalMap
    * @param  _theWTRoleHolder2 the value to set the theWTRoleHolder2 user-defined link to
    * @see  _RolePrincipalMap#setWTRoleHolder2Reference
    */
   public void setWTRoleHolder2(WTRoleHolder2 _theWTRoleHolder2)
      throws WTPropertyVetoException, WTException
   {
      // A null holder becomes a null reference, which the validator rejects, so
      // setWTRoleHolder2(null) throws WTPropertyVetoException rather than clearing the link.
      ObjectReference objectReference = _theWTRoleHolder2 == null ? null : ObjectReference.newObjectReference(_theWTRoleHolder2);
      setWTRoleHolder2Reference(objectReference);
   }

   /**
    * Sets the value of the theWTRoleHolder2Reference persistent reference of _RolePrincipalMap
    * @param  _theWTRoleHolder2Reference - the value to set the theWTRoleHolder2Reference persistent reference to
    * @see  _RolePrincipalMap#getWTRoleHolder2Reference
    * @see  _RolePrincipalMap#setWTRoleHolder2
    */
   public void setWTRoleHolder2Reference(ObjectReference _theWTRoleHolder2Reference)
      throws WTPropertyVetoException
   {
      theWTRoleHolder2ReferenceValidate(_theWTRoleHolder2Reference);
      
      this.theWTRoleHolder2Reference = _theWTRoleHolder2Reference;
   }

   /**
    * Validator for the theWTRoleHolder2Reference member of _RolePrincipalMap.
    * The reference is required and must point to a WTRoleHolder2.
    * @see  _RolePrincipalMap#getWTRoleHolder2Reference
    * @see  _RolePrincipalMap#setWTRoleHolder2Reference
    */
   void theWTRoleHolder2ReferenceValidate(ObjectReference _theWTRoleHolder2Reference)
      throws WTPropertyVetoException
   {
      // The holder reference is mandatory. A null reference, or one whose referenced class is
      // null, is vetoed with message "22" of the introspection resource. The event carries the
      // current value as both old and new value.
      if(_theWTRoleHolder2Reference == null || _theWTRoleHolder2Reference.getReferencedClass() == null)
      {
         throw new WTPropertyVetoException("wt.introspection.introspectionResource", "22", new Object[] { new PropertyDisplayName(CLASSNAME, "theWTRoleHolder2Reference") }, new PropertyChangeEvent(this, "theWTRoleHolder2Reference", theWTRoleHolder2Reference, theWTRoleHolder2Reference));
      }

      if(_theWTRoleHolder2Reference != null && _theWTRoleHolder2Reference.getReferencedClass() != null)
      {
         // isAssignableFrom accepts WTRoleHolder2 and any subtype of it. Any other referenced
         // class is vetoed with message "35".
         if(WTRoleHolder2.class.isAssignableFrom(_theWTRoleHolder2Reference.getReferencedClass()) == false)
         {
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "35", new Object[] { new PropertyDisplayName(CLASSNAME, "theWTRoleHolder2Reference"), "ObjectReference" }, new PropertyChangeEvent(this, "theWTRoleHolder2Reference", theWTRoleHolder2Reference, theWTRoleHolder2Reference));
         }
      }
   }

   /**
    * Returns the conceptual class name ("wt.team.RolePrincipalMap") for this persistent object.
    * @return  the conceptual class name for this persistent object.
    * @see  _RolePrincipalMap#CLASSNAME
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
      // Introspection failure is not propagated; callers get a name derived from the conceptual
      // class name instead of an exception.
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
    * The stream records this value ahead of the object state. readVersion accepts only this value
    * and readOldVersion throws for anything else, so changing the field layout of writeExternal
    * needs a new value and a matching reader.
    */
   public static final long EXTERNALIZATION_VERSION_UID = -3480651897246927931L;

   /**
    * Writes the contents of the RolePrincipalMap to the given ObjectOutput, preceded by the externalization version.
    * @param  output - the ObjectOutput to export the Principal Map to
    * @see  _RolePrincipalMap#super_writeExternal_RolePrincipalMap
    * @throws  IOException
    */
   public void writeExternal(ObjectOutput output) throws IOException
   {
      // The version must come first because readExternal reads the long before anything else.
      output.writeLong(EXTERNALIZATION_VERSION_UID);

      super.writeExternal(output);
      // Field order is principal, role, holder reference. readVersion_3480651897246927931L reads
      // in exactly this order, and the two must change together.
      output.writeObject(principalParticipant);
      // The stream form of the role is getStringValue(), which the reader parses with
      // EnumeratedTypeUtil. A null role is written as a null object.
      output.writeObject(role == null ? null : role.getStringValue());
      output.writeObject(theWTRoleHolder2Reference);
   }

   /**
    * Writes the state of the super type of this object.
    * @param  output - the ObjectOutput to export the state to
    * @see  _RolePrincipalMap#writeExternal
    */
   protected void super_writeExternal_RolePrincipalMap(ObjectOutput output) throws IOException
   {
      super.writeExternal(output);
   }

   /**
    * Reads the contents of the RolePrincipalMap from the given ObjectInput.
    * @param  input - the ObjectInput to read the Principal Map from
    * @see  _RolePrincipalMap#readVersion_3480651897246927931L
    * @throws  ClassNotFoundException
    * @throws  IOException
    */
   public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
   {
      long version = input.readLong();

      // The flags mean no downgrade and read the superclass state as well.
      readVersion((RolePrincipalMap)this, input, version, false, false);
   }

   /**
    * Reads the state of the super type of this object.
    * @param  input - the ObjectInput to import the state from
    * @see  _RolePrincipalMap#readExternal
    */
   protected void super_readExternal_RolePrincipalMap(ObjectInput input) throws IOException, ClassNotFoundException
   {
      super.readExternal(input);
   }

   /**
    * Stores the RolePrincipalMap to the PDS.
    * @param  store - the Persistence Broker for the store
    * @see  RolePrincipalMap
    * @see  _RolePrincipalMap#readExternal(PersistentRetrieveIfc)
    * @throws  SQLException
    * @throws  DatastoreException
    */
   public void writeExternal(PersistentStoreIfc store) throws SQLException, DatastoreException
   {
      // The PDS form of the role is toString(), not the getStringValue() form used in the stream.
      // readExternal(PersistentRetrieveIfc) resolves that form through a constrained-enum lookup
      // and then Role.toRole.
      super.writeExternal(store);
      store.writeObject(PRINCIPAL_PARTICIPANT, principalParticipant, WTPrincipalReference.class, false);
      store.setString(ROLE, role == null ? null : role.toString());
      // The two references are written with different final flags. readExternal passes the same
      // flag for each column, so keep them paired.
      store.writeObject(WTROLE_HOLDER2_REFERENCE, theWTRoleHolder2Reference, ObjectReference.class, true);
   }

   /**
    * Retrieves the attributes of the RolePrincipalMap from the PDS.  Used to read this object into memory.
    * @param  store - the Persistence Broker for the retrieval
    * @see  _RolePrincipalMap#writeExternal(PersistentStoreIfc)
    * @throws  SQLException
    * @throws  DatastoreException
    */
   public void readExternal(PersistentRetrieveIfc store) throws SQLException, DatastoreException
   {
      super.readExternal(store);
      principalParticipant = (WTPrincipalReference)store.readObject(PRINCIPAL_PARTICIPANT, principalParticipant, WTPrincipalReference.class, false);
      String tmpRole = store.getString(ROLE);
      // A null column leaves role untouched, so it keeps whatever value the object already held.
      if(tmpRole != null)
      {
         // The constrained-enum lookup for this class's role attribute is tried first. Role.toRole
         // is used when that lookup yields null.
         role = (Role)ClassInfo.getConstrainedEnum(getClass(), ROLE, tmpRole);
         if(role == null)
         {
            role = Role.toRole(tmpRole);
         }

      }
      theWTRoleHolder2Reference = (ObjectReference)store.readObject(WTROLE_HOLDER2_REFERENCE, theWTRoleHolder2Reference, ObjectReference.class, true);
   }

   /**
    * Reads the state written by the current externalization version.
    * @param  input - the ObjectInput to read the Principal Map from
    * @see  _RolePrincipalMap#readExternal
    * @throws  ClassNotFoundException
    * @throws  IOException
    */
   boolean readVersion_3480651897246927931L(ObjectInput input, long serialVersionID, boolean noSuper) throws IOException, ClassNotFoundException
   {

      // Callers that have already consumed WTObject's state pass noSuper true so it is not read
      // twice.
      if(!noSuper)
      {
         super.readExternal(input);
      }
      // Reads mirror writeExternal: principal, role string, holder reference.
      principalParticipant = (WTPrincipalReference)input.readObject();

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

      theWTRoleHolder2Reference = (ObjectReference)input.readObject();

      // The result is the downgrade flag handed back through readVersion; readExternal discards
      // it.
      return(true);
   }

   /**
    * Reads the state for the given externalization version, falling back to readOldVersion for unknown versions.
    * @see  _RolePrincipalMap#writeExternal
    * @throws  ClassNotFoundException
    * @throws  IOException
    */
   protected boolean readVersion(RolePrincipalMap thisObj, ObjectInput input, long extVersion, boolean downLevel, boolean noSuper) throws IOException, ClassNotFoundException
   {
      // Only a stream stamped with the current version is read field by field. Any other version
      // goes to readOldVersion.
      if(extVersion == EXTERNALIZATION_VERSION_UID)
      {
         return(readVersion_3480651897246927931L(input, extVersion, noSuper));
      }
      else if(extVersion == EXTERNALIZATION_VERSION_UID)
      {
         return(((RolePrincipalMap)this).readVersion_3480651897246927931L(input, extVersion, noSuper));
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
    * @see  _RolePrincipalMap#writeExternal
    * @throws  ClassNotFoundException
    * @throws  IOException
    */
   protected boolean super_readVersion_RolePrincipalMap(_RolePrincipalMap thisObj, ObjectInput input, long extVersion, boolean downLevel, boolean noSuper) throws IOException, ClassNotFoundException
   {
      // Lets a subclass run WTObject's version-aware reader directly.
      return(super.readVersion(thisObj, input, extVersion, downLevel, noSuper));
   }

   /**
    * Rejects streams written with an unknown externalization version.
    * @see  _RolePrincipalMap#readExternal
    * @throws  ClassNotFoundException
    * @throws  IOException
    */
   boolean readOldVersion(ObjectInput input, long extVersion, boolean doDowngrade, boolean noSuper) throws IOException, ClassNotFoundException
   {
      // Every version other than the current one ends here, and the message reports both the
      // stream's and the local version.
      throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + extVersion + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
   }

}
