/*
 * Defines the persisted link between a RolePrincipalMap, held on role A, and a WTRoleHolder2, held
 * on role B, on top of ForeignKeyLink. No instance fields are declared, so the typed accessors
 * only cast and delegate to the superclass role A and role B methods. On the stream path,
 * writeExternal puts a version number before the superclass state. readExternal reads that number
 * first and hands it to readVersion, which reads the current version and sends any other value to
 * readOldVersion, which throws InvalidClassException. The datastore path is pure delegation, and
 * the super_* methods give subclasses direct access to the superclass implementations.
 */
package wt.team;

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
 * Relates roles to non-poolable principals.
 */
public abstract class _RolePrincipalLink
   extends ForeignKeyLink
   implements Externalizable
{
   static final long serialVersionUID = 1;

   static final String RESOURCE = "wt.team.teamResource";
   /**
    * Uses the concrete RolePrincipalLink subclass name, so introspection and error text refer to
    * the subclass.
    */
   static final String CLASSNAME = RolePrincipalLink.class.getName();

   public static final String ROLE_PRINCIPAL_MAP_ROLE = "theRolePrincipalMap";
   public static final String WTROLE_HOLDER2_ROLE = "theWTRoleHolder2";

   public RolePrincipalMap getRolePrincipalMap ()
   {
      // A role A object that is not a RolePrincipalMap makes this cast throw ClassCastException.
      return (RolePrincipalMap)getRoleAObject();
   }

   public void setRolePrincipalMap (RolePrincipalMap aRolePrincipalMap)
    throws WTPropertyVetoException
   {
      setRoleAObject(aRolePrincipalMap);
   }

   public WTRoleHolder2 getWTRoleHolder2 ()
   {
      // The role B object must be a WTRoleHolder2, or the cast throws ClassCastException.
      return (WTRoleHolder2)getRoleBObject();
   }

   public void setWTRoleHolder2 (WTRoleHolder2 aWTRoleHolder2)
    throws WTPropertyVetoException
   {
      setRoleBObject(aWTRoleHolder2);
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
      // Metadata is fetched by the conceptual name, so subclasses keep RolePrincipalLink's entry
      // unless they override getConceptualClassname.
      return(WTIntrospector.getClassInfo(getConceptualClassname()));
   }

   public String getType()
   {
      try {
         return(getClassInfo().getDisplayName());
      } catch (WTIntrospectionException e) {
         // If introspection fails, it returns the tail of the conceptual class name split at '.',
         // so callers always get a string.
         return((WTStringUtilities.tail(getConceptualClassname(), '.')));
      }
   }

   /**
    * Leads every stream this class writes. readVersion compares it with the incoming value, and
    * any other value ends in readOldVersion's exception.
    */
   public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;


   // Externalizable interface methods.

      /**
       * Writes the externalization version, then the superclass state.
       */
      @Override
      public void writeExternal (ObjectOutput output)
         throws IOException
      {
         // Written ahead of the superclass state, because readExternal expects the version as the
         // first long.
         output.writeLong(EXTERNALIZATION_VERSION_UID);

         // Let superclasses each serialize their own fields.
         super.writeExternal(output);
      }


      /** Calls the superclass writeExternal directly. */
      protected void super_writeExternal_RolePrincipalLink (ObjectOutput output)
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
         // Reads the leading version long before any superclass state is touched.
         long externalizationVersionUID = input.readLong();

         // Let each class in the hierarchy deserialize itself.
         readVersion((RolePrincipalLink)this, input, externalizationVersionUID, false, false);
      }


      /** Calls the superclass readExternal directly. */
      protected void super_readExternal_RolePrincipalLink (ObjectInput input)
         throws IOException, ClassNotFoundException
      {
         super.readExternal(input);
      }


      @Override
      public void writeExternal (PersistentStoreIfc output)
         throws SQLException, DatastoreException
      {
         // With no fields of its own, the link stores only the superclass columns.
         super.writeExternal(output);
      }


      @Override
      public void readExternal (PersistentRetrieveIfc input)
         throws SQLException, DatastoreException
      {
         super.readExternal(input);
      }


   /**
    * With isSuperSuperClass true, the superclass read is skipped because the caller has already
    * read it. Nothing else is stored here, so it returns true.
    */
   boolean readVersion2454203546147727912L (ObjectInput input, long localExternalizationVersionUID, boolean isSuperSuperClass)
      throws IOException, ClassNotFoundException
   {
      if (!(isSuperSuperClass)) {
         super.readExternal(input);
      }
      return(true);
   }


   protected boolean readVersion (RolePrincipalLink link, ObjectInput input, long externalizationVersionUID, boolean localIsRemote, boolean isSuperSuperClass)
      throws IOException, ClassNotFoundException
   {
      // Call version read method for class generation id.
      if (externalizationVersionUID == EXTERNALIZATION_VERSION_UID)
         return(readVersion2454203546147727912L(input, externalizationVersionUID, isSuperSuperClass));

      // Unknown version: fall back to the old-version reader.
      boolean readOldVersion = readOldVersion(input, externalizationVersionUID, localIsRemote, isSuperSuperClass);

      // Request rewrite of object.
      if (input instanceof PDSObjectInput)
         EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
      return(readOldVersion);
   }



   /** Calls the superclass readVersion directly. */
   protected boolean super_readVersion_RolePrincipalLink (_RolePrincipalLink link, ObjectInput input, long externalizationVersionUID, boolean localIsRemote, boolean isSuperSuperClass)
      throws IOException, ClassNotFoundException
   {
      // Goes straight to ForeignKeyLink's readVersion, bypassing this class's dispatch.
      return(super.readVersion(link, input, externalizationVersionUID, localIsRemote, isSuperSuperClass));
   }


   boolean readOldVersion (ObjectInput input, long externalizationVersionUID, boolean localIsRemote, boolean isSuperSuperClass)
      throws IOException, ClassNotFoundException
   {
      // Local class not compatible with input format.

      throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + externalizationVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
   }


}
