/*
 * Implements the role operations once for any BinaryLink. The getters fetch a role reference
 * reflectively, by calling the link's public getRoleAObjectRef or getRoleBObjectRef by name, while
 * the setters wrap the object in an ObjectReference and call the link's typed setters. Role names
 * are resolved against the LinkInfo that WTIntrospector gives for the link's class. Matching an
 * object to a role goes through plays, which compares identity first and then object identifiers.
 * An unknown role name raises InvalidRoleException and an object in neither role raises
 * ObjectNotForLinkException, both built from the fcResource bundle.
 */
package wt.fc;

import java.lang.reflect.Method;

import wt.introspection.LinkInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;

/**
 * The role methods of a binary link, written once for all links. The role objects are reached
 * through the link's generated getRoleAObjectRef/getRoleBObjectRef references.
 */
public class BinaryLinkUtilities {

   private static final String RESOURCE = "wt.fc.fcResource";

   public static LinkInfo getLinkInfo(BinaryLink link) throws WTIntrospectionException {
      return WTIntrospector.getLinkInfo(link.getClass());
   }

   /**
    * getMethod finds only public methods, so the link's getter must be public. Any reflection
    * failure, an exception thrown by the getter, or a result that is not a WTReference is rethrown
    * unchecked as WTRuntimeException.
    */
   private static WTReference reference(BinaryLink link, String getter) {
      try {
         Method m = link.getClass().getMethod(getter, new Class[0]);
         return (WTReference) m.invoke(link, new Object[0]);
      }
      catch (Exception e) {
         throw new WTRuntimeException(e);
      }
   }

   public static Persistable getRoleAObject(BinaryLink link) {
      WTReference ref = reference(link, "getRoleAObjectRef");
      return ref == null ? null : ref.getObject();
   }

   public static Persistable getRoleBObject(BinaryLink link) {
      WTReference ref = reference(link, "getRoleBObjectRef");
      return ref == null ? null : ref.getObject();
   }

   /**
    * Takes the key from the reference without fetching the object; null when the role has no
    * reference.
    */
   public static QueryKey getRoleAObjectId(BinaryLink link) {
      WTReference ref = reference(link, "getRoleAObjectRef");
      return ref == null ? null : ref.getKey();
   }

   public static QueryKey getRoleBObjectId(BinaryLink link) {
      WTReference ref = reference(link, "getRoleBObjectRef");
      return ref == null ? null : ref.getKey();
   }

   /** Sets the role A object, held by an ObjectReference. */
   public static void setRoleAObject(BinaryLink link, Persistable obj) {
      link.setRoleAObjectRef(objectReference(obj));
   }

   /** Sets the role B object, held by an ObjectReference. */
   public static void setRoleBObject(BinaryLink link, Persistable obj) {
      link.setRoleBObjectRef(objectReference(obj));
   }

   /**
    * A null object gives a null reference, so passing null through setRoleAObject or
    * setRoleBObject clears that role.
    */
   private static ObjectReference objectReference(Persistable obj) {
      try {
         return obj == null ? null : ObjectReference.newObjectReference(obj);
      }
      catch (WTException e) {
         throw new WTRuntimeException(e);
      }
   }

   /**
    * Always two slots, role A then role B, each holding whatever the link's getter returns,
    * including null.
    */
   public static Object[] getAllObjects(BinaryLink link) {
      return new Object[] { link.getRoleAObject(), link.getRoleBObject() };
   }

   /**
    * Role A is tested before role B, so a name that LinkInfo accepted for both roles would resolve
    * to role A.
    */
   public static Object getRoleObject(BinaryLink link, String roleName) throws WTException {
      LinkInfo info = getLinkInfo(link);
      if (info.isRoleA(roleName))
         return link.getRoleAObject();
      if (info.isRoleB(roleName))
         return link.getRoleBObject();
      throw new InvalidRoleException(RESOURCE, fcResource.INVALID_ROLE, new Object[] { roleName, link.getConceptualClassname() });
   }

   /**
    * A WTPropertyVetoException from the link's setter is rethrown wrapped in a WTException.
    */
   public static void setRoleObject(BinaryLink link, Object object, String roleName) throws WTException {
      LinkInfo info = getLinkInfo(link);
      try {
         if (info.isRoleA(roleName))
            link.setRoleAObject((Persistable) object);
         else if (info.isRoleB(roleName))
            link.setRoleBObject((Persistable) object);
         else
            throw new InvalidRoleException(RESOURCE, fcResource.INVALID_ROLE, new Object[] { roleName, link.getConceptualClassname() });
      }
      catch (WTPropertyVetoException e) {
         throw new WTException(e);
      }
   }

   /**
    * Role A is tested first, so an object that plays both roles gets the role B object back.
    */
   public static Persistable getOtherObject(BinaryLink link, Persistable obj) throws ObjectNotForLinkException {
      if (plays(link.getRoleAObjectId(), link.getRoleAObject(), obj))
         return link.getRoleBObject();
      if (plays(link.getRoleBObjectId(), link.getRoleBObject(), obj))
         return link.getRoleAObject();
      throw new ObjectNotForLinkException(RESOURCE, fcResource.OBJECT_NOT_FOR_LINK, new Object[] { obj, link.getConceptualClassname() });
   }

   /**
    * Gives the LinkInfo name of the first role, A before B, that the object plays.
    */
   public static String getRole(BinaryLink link, Persistable obj) throws WTException, ObjectNotForLinkException {
      LinkInfo info = getLinkInfo(link);
      if (plays(link.getRoleAObjectId(), link.getRoleAObject(), obj))
         return info.getRoleA().getName();
      if (plays(link.getRoleBObjectId(), link.getRoleBObject(), obj))
         return info.getRoleB().getName();
      throw new ObjectNotForLinkException(RESOURCE, fcResource.OBJECT_NOT_FOR_LINK, new Object[] { obj, link.getConceptualClassname() });
   }

   /**
    * Identity lets an object held in the role match even when it has no identifier; it also means
    * a null obj matches a role whose object is null. Otherwise obj's identifier must equal the
    * role key, and a null identifier never matches.
    */
   private static boolean plays(QueryKey roleKey, Persistable roleObject, Persistable obj) {
      if (roleObject == obj)
         return true;
      ObjectIdentifier oid = PersistenceHelper.getObjectIdentifier(obj);
      return oid != null && oid.equals(roleKey);
   }
}
