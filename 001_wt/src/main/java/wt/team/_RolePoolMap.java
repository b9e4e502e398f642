/*
 * Holds one role assignment: a Role value, a required reference to the pool member and a required
 * reference to a WTRoleHolder2. Each setter runs its validate method before assigning, so a
 * rejected value leaves the field as it was and reaches the caller as WTPropertyVetoException.
 * Stream externalization writes a version number, the superclass state, then poolMember, the
 * role's string value and the holder reference, and the matching reader consumes them in that same
 * order. The datastore path stores the same three values under their named column keys. When read
 * back, a role is rebuilt from its string, first through an enumerated-type lookup and then
 * through Role.toRole if that lookup gives nothing.
 */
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
 * Relates a given principal to project specific pools of roles.
 */
public abstract class _RolePoolMap
   extends WTObject
   implements Externalizable
{
   static final long serialVersionUID = 1;

   static final String RESOURCE = "wt.team.teamResource";
   /**
    * Refers to the concrete RolePoolMap subclass, so introspection and error messages use that
    * name.
    */
   static final String CLASSNAME = RolePoolMap.class.getName();

   /**
    * Column key under which the role is stored as a string on the datastore path.
    */
   public static final String ROLE = "role";
   /**
    * Stays null until it is set; both writers then store null for it.
    */
   Role role;

   public static final String POOL_MEMBER = "poolMember";
   /**
    * setPoolMember rejects null, but both readers assign whatever the stream or store holds
    * without validating it.
    */
   ObjectReference poolMember;

   /**
    * Property name only; no field holds the holder object, which getWTRoleHolder2 resolves from
    * the reference.
    */
   public static final String WTROLE_HOLDER2 = "theWTRoleHolder2";

   public static final String WTROLE_HOLDER2_REFERENCE = "theWTRoleHolder2Reference";
   /**
    * When set through the setter, it must be non-null and point at a class assignable to
    * WTRoleHolder2.
    */
   ObjectReference theWTRoleHolder2Reference;

   public Role getRole ()
   {
      return(role);
   }

   public void setRole (Role input)
    throws WTPropertyVetoException
   {
      // Validation runs before the assignment, so a veto leaves the previous role in place.
      roleValidate(input);
      role = input;
   }

   void roleValidate (Role value)
    throws WTPropertyVetoException
   {
   }

   public ObjectReference getPoolMember ()
   {
      return(poolMember);
   }

   public void setPoolMember (ObjectReference input)
    throws WTPropertyVetoException
   {
      // Validation happens first, so a null input throws and poolMember keeps its old value.
      poolMemberValidate(input);
      poolMember = input;
   }

   void poolMemberValidate (ObjectReference value)
    throws WTPropertyVetoException
   {
      // Rejects null. The event carries the current poolMember as the old value and null as the
      // proposed one.
      if (value == null)
         throw new WTPropertyVetoException("wt.fc.fcResource",
                                        "22",
                                        new Object[] { new PropertyDisplayName(CLASSNAME, "poolMember") },
                                        new PropertyChangeEvent(this, "poolMember", poolMember, value));
   }

   public WTRoleHolder2 getWTRoleHolder2 ()
   {
      // Resolves the object through the reference on each call, and returns null only when no
      // reference is set.
      return(theWTRoleHolder2Reference != null ? (WTRoleHolder2)theWTRoleHolder2Reference.getObject() : null);
   }

   public ObjectReference getWTRoleHolder2Reference ()
   {
      return(theWTRoleHolder2Reference);
   }

   public void setWTRoleHolder2 (WTRoleHolder2 holder)
    throws WTPropertyVetoException, WTException
   {
      // A null holder becomes a null reference, which theWTRoleHolder2ReferenceValidate then
      // rejects with a veto.
      setWTRoleHolder2Reference((holder == null) ? null : ObjectReference.newObjectReference(holder));
   }

   public void setWTRoleHolder2Reference (ObjectReference input)
    throws WTPropertyVetoException
   {
      theWTRoleHolder2ReferenceValidate(input);
      theWTRoleHolder2Reference = input;
   }

   void theWTRoleHolder2ReferenceValidate (ObjectReference value)
    throws WTPropertyVetoException
   {
      // First check: it rejects a missing reference, or a reference that reports no referenced
      // class.
      if ((value == null) || (value.getReferencedClass() == null))
         throw new WTPropertyVetoException("wt.introspection.introspectionResource",
                                        "22",
                                        new Object[] { new PropertyDisplayName(CLASSNAME, "theWTRoleHolder2Reference") },
                                        new PropertyChangeEvent(this, "theWTRoleHolder2Reference", theWTRoleHolder2Reference, value));
      // Second check: it rejects a reference whose class is not WTRoleHolder2 or a subtype of it,
      // with a different message key and the type name "ObjectReference" as an extra argument.
      if ((value != null) && (value.getReferencedClass() != null) && (!WTRoleHolder2.class.isAssignableFrom(value.getReferencedClass())))
         throw new WTPropertyVetoException("wt.introspection.introspectionResource",
                                        "35",
                                        new Object[] { new PropertyDisplayName(CLASSNAME, "theWTRoleHolder2Reference"), "ObjectReference" },
                                        new PropertyChangeEvent(this, "theWTRoleHolder2Reference", theWTRoleHolder2Reference, value));
   }

   @Override
   public String getConceptualClassname ()
   {
      return(CLASSNAME);
   }

   @Override
   public ClassInfo getClassInfo ()
    throws WTIntrospectionException
   {
      return(WTIntrospector.getClassInfo(getConceptualClassname()));
   }

   @Override
   public String getType()
   {
      try {
         return(getClassInfo().getDisplayName());
      } catch (WTIntrospectionException e) {
         return((WTStringUtilities.tail(getConceptualClassname(), '.')));
      }
   }

   /**
    * Written first by writeExternal and compared by readVersion to choose the reader.
    */
   public static final long EXTERNALIZATION_VERSION_UID = -7494124970783672897L;


   // Externalizable interface methods.

      /**
       * Writes the externalization version, the superclass state and then
       * this class's fields.
       */
      @Override
      public void writeExternal (ObjectOutput output)
         throws IOException
      {
         // The version has to precede everything else, because readExternal reads it first.
         output.writeLong(EXTERNALIZATION_VERSION_UID);

         // Let superclasses each serialize their own fields.
         super.writeExternal(output);
         // The field order here (poolMember, role string, holder reference) must match the reads
         // in readVersion_7494124970783672897L, or the values land in the wrong fields.
         output.writeObject(poolMember);
         // The role goes out as its string value, or null when unset, and the reader turns it back
         // into a Role.
         output.writeObject((role == null) ? null : role.getStringValue());
         output.writeObject(theWTRoleHolder2Reference);
      }


      /** Calls the superclass writeExternal directly. */
      protected void super_writeExternal_RolePoolMap (ObjectOutput output)
         throws IOException
      {
         super.writeExternal(output);
      }


      /**
       * Reads the externalization version and dispatches to the matching reader.
       */
      @Override
      public void readExternal (ObjectInput input)
         throws IOException, ClassNotFoundException
      {
         long externalizationVersionUID = input.readLong();

         // Let each class in the hierarchy deserialize itself.
         readVersion((RolePoolMap)this, input, externalizationVersionUID, false, false);
      }


      /** Calls the superclass readExternal directly. */
      protected void super_readExternal_RolePoolMap (ObjectInput input)
         throws IOException, ClassNotFoundException
      {
         super.readExternal(input);
      }


      @Override
      public void writeExternal (PersistentStoreIfc output)
         throws SQLException, DatastoreException
      {
         // Superclass columns are written first, then this class's three values under their key
         // constants.
         super.writeExternal(output);
            output.writeObject(POOL_MEMBER, poolMember, ObjectReference.class, true);
            // The datastore path stores role.toString(), while the stream path uses
            // getStringValue().
            output.setString(ROLE, (role == null) ? null : role.toString());
            output.writeObject(WTROLE_HOLDER2_REFERENCE, theWTRoleHolder2Reference, ObjectReference.class, true);
      }


      @Override
      public void readExternal (PersistentRetrieveIfc input)
         throws SQLException, DatastoreException
      {
         super.readExternal(input);
            poolMember = (ObjectReference)input.readObject(POOL_MEMBER, poolMember, ObjectReference.class, true);
            String tmp_role = input.getString(ROLE);
            // A null column leaves the role field unchanged instead of clearing it.
            if (tmp_role != null) {
               // First tries the constrained enum lookup for this class's role property. If that
               // gives null, Role.toRole builds the value from the string.
               role = (Role)ClassInfo.getConstrainedEnum(getClass(), ROLE, tmp_role);
               if (role == null)
                  role = Role.toRole(tmp_role);
            }
            theWTRoleHolder2Reference = (ObjectReference)input.readObject(WTROLE_HOLDER2_REFERENCE, theWTRoleHolder2Reference, ObjectReference.class, true);
      }


   boolean readVersion_7494124970783672897L (ObjectInput input, long localExternalizationVersionUID, boolean isSuperSuperClass)
      throws IOException, ClassNotFoundException
   {
      if (!(isSuperSuperClass)) {
         super.readExternal(input);
      }
      // Reads in the exact order writeExternal wrote the fields.
      poolMember = (ObjectReference)input.readObject();
      // This local String shadows the field, so the field is set through this.role below.
      String role = (String)input.readObject();
      try {
         // Tries the generic enumerated-type conversion first. On WTInvalidParameterException it
         // falls back to Role.toRole with the same string.
         this.role = (Role)EnumeratedTypeUtil.toEnumeratedType(role);
      } catch (WTInvalidParameterException e0) {
         this.role = Role.toRole(role);
      }
      // Holder reference is read last, matching the write order; no validation is applied.
      theWTRoleHolder2Reference = (ObjectReference)input.readObject();
      return(true);
   }


   protected boolean readVersion (RolePoolMap map, ObjectInput input, long externalizationVersionUID, boolean localIsRemote, boolean isSuperSuperClass)
      throws IOException, ClassNotFoundException
   {
      // Call version read method for class generation id.
      if (externalizationVersionUID == EXTERNALIZATION_VERSION_UID)
         return(readVersion_7494124970783672897L(input, externalizationVersionUID, isSuperSuperClass));
      if (externalizationVersionUID == EXTERNALIZATION_VERSION_UID)
         return(((RolePoolMap)this).readVersion_7494124970783672897L(input, externalizationVersionUID, isSuperSuperClass));

      // Unknown version: fall back to the old-version reader.
      boolean readOldVersion = readOldVersion(input, externalizationVersionUID, localIsRemote, isSuperSuperClass);

      // Request rewrite of object.
      if (input instanceof PDSObjectInput)
         EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
      return(readOldVersion);
   }



   /** Calls the superclass readVersion directly. */
   protected boolean super_readVersion_RolePoolMap (_RolePoolMap map, ObjectInput input, long externalizationVersionUID, boolean localIsRemote, boolean isSuperSuperClass)
      throws IOException, ClassNotFoundException
   {
      // Calls WTObject's readVersion directly, bypassing this class's version dispatch.
      return(super.readVersion(map, input, externalizationVersionUID, localIsRemote, isSuperSuperClass));
   }


   boolean readOldVersion (ObjectInput input, long externalizationVersionUID, boolean localIsRemote, boolean isSuperSuperClass)
      throws IOException, ClassNotFoundException
   {
      // Local class not compatible with input format.

      throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + externalizationVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
   }


}
