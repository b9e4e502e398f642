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
 * Link between a RoleRoleMap and a WTIndirectRoleHolder2.
 */
public abstract class _RoleRoleLink
   extends ForeignKeyLink
   implements Externalizable
{
   static final long serialVersionUID = 1;
   static final String RESOURCE = "wt.team.teamResource";
   static final String CLASSNAME = RoleRoleLink.class.getName();
   public static final String ROLE_ROLE_MAP_ROLE = "theRoleRoleMap";
   public static final String WTINDIRECT_ROLE_HOLDER2_ROLE = "theWTIndirectRoleHolder2";
   /**
    * Returns the value of the theRoleRoleMap role of _RoleRoleLink
    * @return  the value of the theRoleRoleMap role.
    */
   public RoleRoleMap getRoleRoleMap()
   {
      // Role A of this link holds the RoleRoleMap. A non-null role A object of another type fails
      // this cast with ClassCastException.
      return((RoleRoleMap)getRoleAObject());
   }

   /**
    * Sets the value of the theRoleRoleMap role of _RoleRoleLink
    * @param  localTheRoleRoleMap - the value to set the theRoleRoleMap role to
    * @see  _RoleRoleLink#getRoleRoleMap
    */
   public void setRoleRoleMap(RoleRoleMap localTheRoleRoleMap)
      throws WTPropertyVetoException
   {
      // No validation happens here; whatever checks exist come from ForeignKeyLink.setRoleAObject.
      setRoleAObject(localTheRoleRoleMap);
   }

   /**
    * Returns the value of the theWTIndirectRoleHolder2 role of _RoleRoleLink
    * @return  the value of the theWTIndirectRoleHolder2 role.
    */
   public WTIndirectRoleHolder2 getWTIndirectRoleHolder2()
   {
      // Role B holds the WTIndirectRoleHolder2, with the same cast rule as role A.
      return((WTIndirectRoleHolder2)getRoleBObject());
   }

   /**
    * Sets the value of the theWTIndirectRoleHolder2 role of _RoleRoleLink
    * @param  localTheWTIndirectRoleHolder2 - the value to set the theWTIndirectRoleHolder2 role to
    * @see  _RoleRoleLink#getWTIndirectRoleHolder2
    */
   public void setWTIndirectRoleHolder2(WTIndirectRoleHolder2 localTheWTIndirectRoleHolder2)
      throws WTPropertyVetoException
   {
      setRoleBObject(localTheWTIndirectRoleHolder2);
   }

   /**
    * Returns the conceptual class name ("wt.team.RoleRoleLink") for this persistent object.
    * @return  the conceptual class name for this persistent object.
    * @see  _RoleRoleLink#CLASSNAME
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
    * This value precedes the ForeignKeyLink state in the stream. A stream carrying any other value
    * is rejected by readOldVersion.
    */
   public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;

   /**
    * Writes the contents of the RoleRoleLink to the given ObjectOutput, preceded by the externalization version.
    * @param  output - the ObjectOutput to export the RoleRoleLink to
    * @see  _RoleRoleLink#super_writeExternal_RoleRoleLink
    * @throws  IOException
    */
   public void writeExternal(ObjectOutput output) throws IOException
   {
      // The link has no fields of its own, so after the version it writes only the ForeignKeyLink
      // state, which carries both role ends.
      output.writeLong(EXTERNALIZATION_VERSION_UID);

      super.writeExternal(output);
   }

   /**
    * Writes the state of the super type of this object.
    * @param  output - the ObjectOutput to export the state to
    * @see  _RoleRoleLink#writeExternal
    */
   protected void super_writeExternal_RoleRoleLink(ObjectOutput output) throws IOException
   {
      super.writeExternal(output);
   }

   /**
    * Reads the contents of the RoleRoleLink from the given ObjectInput.
    * @param  input - the ObjectInput to read the RoleRoleLink from
    * @see  _RoleRoleLink#readVersion2454203546147727912L
    * @throws  ClassNotFoundException
    * @throws  IOException
    */
   public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
   {
      long version = input.readLong();

      // Reads the version first, then dispatches with no downgrade and superclass state included.
      readVersion((RoleRoleLink)this, input, version, false, false);
   }

   /**
    * Reads the state of the super type of this object.
    * @param  input - the ObjectInput to import the state from
    * @see  _RoleRoleLink#readExternal
    */
   protected void super_readExternal_RoleRoleLink(ObjectInput input) throws IOException, ClassNotFoundException
   {
      super.readExternal(input);
   }

   /**
    * Stores the RoleRoleLink to the PDS.
    * @param  store - the Persistence Broker for the store
    * @see  RoleRoleLink
    * @see  _RoleRoleLink#readExternal(PersistentRetrieveIfc)
    * @throws  SQLException
    * @throws  DatastoreException
    */
   public void writeExternal(PersistentStoreIfc store) throws SQLException, DatastoreException
   {
      // There are no extra columns; the stored row is exactly the ForeignKeyLink row.
      super.writeExternal(store);
   }

   /**
    * Retrieves the attributes of the RoleRoleLink from the PDS.  Used to read this object into memory.
    * @param  store - the Persistence Broker for the retrieval
    * @see  _RoleRoleLink#writeExternal(PersistentStoreIfc)
    * @throws  SQLException
    * @throws  DatastoreException
    */
   public void readExternal(PersistentRetrieveIfc store) throws SQLException, DatastoreException
   {
      // Must stay symmetric with writeExternal(PersistentStoreIfc), which also adds nothing.
      super.readExternal(store);
   }

   /**
    * Reads the state written by the current externalization version.
    * @param  input - the ObjectInput to read the RoleRoleLink from
    * @see  _RoleRoleLink#readExternal
    * @throws  ClassNotFoundException
    * @throws  IOException
    */
   boolean readVersion2454203546147727912L(ObjectInput input, long serialVersionID, boolean noSuper) throws IOException, ClassNotFoundException
   {

      // With noSuper true nothing is read at all, since all state belongs to the superclass.
      if(!noSuper)
      {
         super.readExternal(input);
      }
      return(true);
   }

   /**
    * Reads the state for the given externalization version, falling back to readOldVersion for unknown versions.
    * @see  _RoleRoleLink#writeExternal
    * @throws  ClassNotFoundException
    * @throws  IOException
    */
   protected boolean readVersion(RoleRoleLink thisObj, ObjectInput input, long extVersion, boolean downLevel, boolean noSuper) throws IOException, ClassNotFoundException
   {
      // The only version read directly is the current one; everything else goes to readOldVersion.
      if(extVersion == EXTERNALIZATION_VERSION_UID)
      {
         return(readVersion2454203546147727912L(input, extVersion, noSuper));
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
    * @see  _RoleRoleLink#writeExternal
    * @throws  ClassNotFoundException
    * @throws  IOException
    */
   protected boolean super_readVersion_RoleRoleLink(_RoleRoleLink thisObj, ObjectInput input, long extVersion, boolean downLevel, boolean noSuper) throws IOException, ClassNotFoundException
   {
      return(super.readVersion(thisObj, input, extVersion, downLevel, noSuper));
   }

   /**
    * Rejects streams written with an unknown externalization version.
    * @see  _RoleRoleLink#readExternal
    * @throws  ClassNotFoundException
    * @throws  IOException
    */
   boolean readOldVersion(ObjectInput input, long extVersion, boolean doDowngrade, boolean noSuper) throws IOException, ClassNotFoundException
   {
      // Throws InvalidClassException for any version other than EXTERNALIZATION_VERSION_UID,
      // naming both values.
      throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + extVersion + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
   }

}
