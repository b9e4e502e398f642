/*
 * Holds the two role objects of a binary link as WTReference fields and serves them both directly
 * and through BinaryLinkUtilities. Setters that take a Persistable wrap it in an ObjectReference,
 * and a null object stays null. Getters unwrap the reference with getObject or getKey and return
 * null when a role is unset. Role-name lookups and the other-object and role queries are handed to
 * BinaryLinkUtilities with this link. Both Java serialization (writeRoles/readRoles) and the
 * datastore (writeExternal/readExternal) store the references in the order A then B, so reading
 * must follow the same order.
 */
package wt.fc;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.introspection.LinkInfo;
import wt.introspection.WTIntrospectionException;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;

/**
 * The common part of the standard binary links: the objects of roles A and B, held by
 * ObjectReferences.
 */
abstract class AbstractBinaryLink extends WTObject implements BinaryLink {

   static final long serialVersionUID = 1;

   /**
    * The names under which writeExternal and readExternal store each role's reference; both
    * methods must use the same name for a role.
    */
   public static final String ROLE_AOBJECT_REF = "roleAObjectRef";
   public static final String ROLE_BOBJECT_REF = "roleBObjectRef";

   /**
    * Package-private, so readRoles and readExternal assign them directly rather than through the
    * setters.
    */
   WTReference roleAObjectRef;
   WTReference roleBObjectRef;

   /**
    * Unlike setRoleAObject, a failure of newObjectReference here reaches the caller as the checked
    * WTException instead of being wrapped.
    */
   protected void initialize(Persistable roleAObject, Persistable roleBObject) throws WTException {
      setRoleAObjectRef(roleAObject == null ? null : ObjectReference.newObjectReference(roleAObject));
      setRoleBObjectRef(roleBObject == null ? null : ObjectReference.newObjectReference(roleBObject));
   }

   public WTReference getRoleAObjectRef() {
      return roleAObjectRef;
   }

   public void setRoleAObjectRef(WTReference roleAObjectRef) {
      this.roleAObjectRef = roleAObjectRef;
   }

   public WTReference getRoleBObjectRef() {
      return roleBObjectRef;
   }

   public void setRoleBObjectRef(WTReference roleBObjectRef) {
      this.roleBObjectRef = roleBObjectRef;
   }

   /**
    * Turns the checked WTException into WTRuntimeException so the object setters need declare only
    * WTPropertyVetoException; a null object gives a null reference, which clears the role.
    */
   static ObjectReference reference(Persistable obj) {
      try {
         return obj == null ? null : ObjectReference.newObjectReference(obj);
      }
      catch (WTException e) {
         throw new WTRuntimeException(e);
      }
   }

   public Persistable getRoleAObject() {
      return roleAObjectRef == null ? null : roleAObjectRef.getObject();
   }

   public void setRoleAObject(Persistable obj) throws WTPropertyVetoException {
      setRoleAObjectRef(reference(obj));
   }

   /**
    * Reads the key from the reference without fetching the object; BinaryLinkUtilities compares
    * this key with an object's identifier to find which role the object plays.
    */
   public QueryKey getRoleAObjectId() {
      return roleAObjectRef == null ? null : roleAObjectRef.getKey();
   }

   public Persistable getRoleBObject() {
      return roleBObjectRef == null ? null : roleBObjectRef.getObject();
   }

   public void setRoleBObject(Persistable obj) throws WTPropertyVetoException {
      setRoleBObjectRef(reference(obj));
   }

   public QueryKey getRoleBObjectId() {
      return roleBObjectRef == null ? null : roleBObjectRef.getKey();
   }

   public LinkInfo getLinkInfo() throws WTIntrospectionException {
      return BinaryLinkUtilities.getLinkInfo(this);
   }

   /**
    * Casts the untyped result of getRoleObject; a role name that is neither role A nor role B
    * raises InvalidRoleException.
    */
   public Persistable getObject(String roleName) throws WTException, InvalidRoleException {
      return (Persistable) BinaryLinkUtilities.getRoleObject(this, roleName);
   }

   public Persistable getOtherObject(Persistable obj) throws ObjectNotForLinkException {
      return BinaryLinkUtilities.getOtherObject(this, obj);
   }

   public String getRole(Persistable obj) throws WTException, ObjectNotForLinkException {
      return BinaryLinkUtilities.getRole(this, obj);
   }

   public Object[] getAllObjects() {
      return BinaryLinkUtilities.getAllObjects(this);
   }

   public Object getRoleObject(String roleName) throws WTException {
      return BinaryLinkUtilities.getRoleObject(this, roleName);
   }

   public void setRoleObject(Object object, String roleName) throws WTException {
      BinaryLinkUtilities.setRoleObject(this, object, roleName);
   }

   /**
    * Writes A before B; readRoles reads the two objects back in that order, and changing one
    * without the other swaps the roles.
    */
   void writeRoles(ObjectOutput output) throws IOException {
      output.writeObject(roleAObjectRef);
      output.writeObject(roleBObjectRef);
   }

   void readRoles(ObjectInput input) throws IOException, ClassNotFoundException {
      roleAObjectRef = (WTReference) input.readObject();
      roleBObjectRef = (WTReference) input.readObject();
   }

   /**
    * Superclass state goes first, then both references typed as ObjectReference; readExternal
    * reads them in the same sequence.
    */
   public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
      super.writeExternal(output);
      output.writeObject(ROLE_AOBJECT_REF, (ObjectMappable) roleAObjectRef, ObjectReference.class, true);
      output.writeObject(ROLE_BOBJECT_REF, (ObjectMappable) roleBObjectRef, ObjectReference.class, true);
   }

   public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
      super.readExternal(input);
      roleAObjectRef = (WTReference) input.readObject(ROLE_AOBJECT_REF, (ObjectMappable) roleAObjectRef, ObjectReference.class, true);
      roleBObjectRef = (WTReference) input.readObject(ROLE_BOBJECT_REF, (ObjectMappable) roleBObjectRef, ObjectReference.class, true);
   }
}
