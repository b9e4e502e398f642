package wt.fc;

import wt.introspection.LinkInfo;
import wt.introspection.WTIntrospectionException;
import wt.util.WTException;

/**
 * A persistent association between objects, each playing a named role.
 */
public interface Link extends Persistable {

   /**
    * Introspection information of the link's class.
    */
   public LinkInfo getLinkInfo() throws WTIntrospectionException;

   public Object getRoleObject(String roleName) throws WTException;

   /**
    * Puts the object in the named role; a role name the link lacks is an error.
    */
   public void setRoleObject(Object object, String roleName) throws WTException;

   /** The objects of all roles. */
   public Object[] getAllObjects();
}
