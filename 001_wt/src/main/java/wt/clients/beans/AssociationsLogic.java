package wt.clients.beans;

import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.util.WTException;

/**
 * The associations of an object: the links of a link class that hold the object in a role, and
 * the objects (of the other side class) at their other end.
 */
public class AssociationsLogic {

    private Object object;
    private Class objectClass;
    private String role;
    private String linkClassName;
    private Class otherSideClass;

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }

    public Class getObjectClass() {
        return objectClass;
    }

    public void setObjectClass(Class objectClass) {
        this.objectClass = objectClass;
    }

    /** The role of the objects at the other end of the links. */
    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getLinkClassName() {
        return linkClassName;
    }

    public void setLinkClassName(String linkClassName) {
        this.linkClassName = linkClassName;
    }

    public Class getOtherSideClass() {
        return otherSideClass;
    }

    public void setOtherSideClass(Class otherSideClass) {
        this.otherSideClass = otherSideClass;
    }

    /** The links of the link class that hold the object and lead to the role. */
    public QueryResult getRelations() throws ClassNotFoundException, WTException {
        // The object must be a Persistable and linkClassName a loadable class, or this throws
        // ClassCastException or ClassNotFoundException. The false asks for the link objects
        // themselves rather than the objects at their other end.
        return PersistenceHelper.manager.navigate((Persistable) object, role, Class.forName(linkClassName), false);
    }
}
