package wt.fc;

import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * A link between two objects, in roles A and B.
 */
public interface BinaryLink extends Link {

   public Persistable getRoleAObject();

   public void setRoleAObject(Persistable obj) throws WTPropertyVetoException;

   /**
    * The key comes from the reference without resolving the object.
    */
   public QueryKey getRoleAObjectId();

   public WTReference getRoleAObjectRef();

   public void setRoleAObjectRef(WTReference ref);

   public Persistable getRoleBObject();

   public void setRoleBObject(Persistable obj) throws WTPropertyVetoException;

   public QueryKey getRoleBObjectId();

   public WTReference getRoleBObjectRef();

   public void setRoleBObjectRef(WTReference ref);

   /**
    * The object in the named role; an unknown name throws InvalidRoleException.
    */
   public Persistable getObject(String roleName) throws WTException, InvalidRoleException;

   /** The object in the other role than the given one. */
   public Persistable getOtherObject(Persistable obj) throws ObjectNotForLinkException;

   /** The name of the role the given object plays. */
   public String getRole(Persistable obj) throws WTException, ObjectNotForLinkException;
}
