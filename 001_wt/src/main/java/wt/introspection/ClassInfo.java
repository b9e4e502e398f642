package wt.introspection;

import java.beans.PropertyDescriptor;
import java.io.InvalidObjectException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import wt.fc.Persistable;

/**
 * The metadata of a class, read from the generation annotations of the class and of its supertypes
 * (see {@link WTIntrospector}): its properties as PropertyDescriptors, its table and columns, and
 * the links it takes part in.
 */
public class ClassInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Only the class name is serialized. readResolve swaps a deserialized info for this VM's
     * instance, so these transient fields are never used while empty.
     */
    private final transient Class<?> businessClass;
    private final String classname;
    private final Map<String, Object> values = new HashMap<String, Object>();
    /**
     * A LinkedHashMap keeps the properties in the order they were added. Adding a name again
     * replaces its descriptor but keeps its place.
     */
    private final transient Map<String, PropertyDescriptor> properties = new LinkedHashMap<String, PropertyDescriptor>();
    private transient DatabaseInfo databaseInfo;
    private transient RoleDescriptor[] otherSideRoles;

    protected ClassInfo(Class<?> businessClass) {
        this.businessClass = businessClass;
        this.classname = businessClass.getName();
    }

    public String getClassname() {
        return classname;
    }

    public Class getBusinessClass() throws WTIntrospectionException {
        return businessClass;
    }

    /** @return the class name without its package */
    public String getDisplayName() {
        return classname.substring(classname.lastIndexOf('.') + 1);
    }

    /** @return the display name in the locale (class names have no translations here: the short name) */
    public String getDisplayName(java.util.Locale locale) {
        return getDisplayName();
    }

    /** @return a class-level metadata value (e.g. "ObjectName" of a datastore sequence), or null */
    public Object getValue(String key) {
        return values.get(key);
    }

    void setValue(String key, Object value) {
        values.put(key, value);
    }

    /**
     * @throws WTIntrospectionException if the class has no property of this name
     */
    public PropertyDescriptor getPropertyDescriptor(String name) throws WTIntrospectionException {
        PropertyDescriptor pd = properties.get(name);
        if (pd == null) {
            throw new WTIntrospectionException(introspectionResource.class.getName(), introspectionResource.CLASS_NOT_FOUND,
                    new Object[] { classname + "." + name });
        }
        return pd;
    }

    public PropertyDescriptor[] getPropertyDescriptors() {
        // Returns a new array each time, so callers cannot change the map through it.
        return properties.values().toArray(new PropertyDescriptor[properties.size()]);
    }

    void addPropertyDescriptor(PropertyDescriptor pd) {
        properties.put(pd.getName(), pd);
    }

    /** @return the descriptor of the property, or null if the class has none of this name */
    public PropertyDescriptor findPropertyDescriptor(String name) {
        return properties.get(name);
    }

    boolean hasProperty(String name) {
        return properties.containsKey(name);
    }

    public boolean isPersistable() {
        // An interface or abstract class that extends Persistable counts too.
        return Persistable.class.isAssignableFrom(businessClass);
    }

    /** @return true for a class that can have instances (not abstract, not an interface) */
    public boolean isConcrete() {
        return !businessClass.isInterface() && !Modifier.isAbstract(businessClass.getModifiers());
    }

    /** @return the info of the superclass, or null for an interface or a direct subclass of Object */
    public ClassInfo getParentClassInfo() throws WTIntrospectionException {
        Class<?> parent = businessClass.getSuperclass();
        // Object is left out, so a walk up the parents ends at the first non-Object class.
        return parent == null || parent == Object.class ? null : WTIntrospector.getClassInfo(parent);
    }

    /** @return the infos of the interfaces the class implements (or extends) directly */
    public ClassInfo[] getParentInterfaceInfos() throws WTIntrospectionException {
        Class<?>[] interfaces = businessClass.getInterfaces();
        ClassInfo[] infos = new ClassInfo[interfaces.length];
        for (int i = 0; i < interfaces.length; i++) {
            infos[i] = WTIntrospector.getClassInfo(interfaces[i]);
        }
        return infos;
    }

    /** @return the class, or null if it has no instances of its own (abstract, an interface) */
    public Class getConcreteClass() {
        return isConcrete() ? businessClass : null;
    }

    /** @return the descriptor of the property, for reading it */
    public PropertyDescriptor getReadPropertyDescriptor(String name) throws WTIntrospectionException {
        return getPropertyDescriptor(name);
    }

    /** @return the table mapping, or null for a class without generated properties */
    public DatabaseInfo getDatabaseInfo() throws WTIntrospectionException {
        return databaseInfo;
    }

    void setDatabaseInfo(DatabaseInfo databaseInfo) {
        this.databaseInfo = databaseInfo;
    }

    /**
     * @return the infos of the generated classes that extend or implement this one; those of the
     *         foreign key links (stored in the table of a role's class) only for a link type
     */
    public ClassInfo[] getDescendentInfos() throws WTIntrospectionException {
        List<ClassInfo> result = new ArrayList<ClassInfo>();
        // Only a link type is offered the foreign key links and the links that are not link tables
        // as descendants.
        boolean linkType = wt.fc.BinaryLink.class.isAssignableFrom(businessClass);
        for (ClassInfo info : WTIntrospector.getAllClassInfos()) {
            // Such links are skipped for a non-link type, even when their class extends this one.
            if (!linkType && info instanceof LinkInfo
                    && (!((LinkInfo) info).isLinkTable() || wt.fc.ForeignKeyLink.class.isAssignableFrom(info.businessClass))) {
                continue;
            }
            // The class itself is never its own descendant.
            if (info.businessClass != businessClass && businessClass.isAssignableFrom(info.businessClass)) {
                result.add(info);
            }
        }
        return result.toArray(new ClassInfo[result.size()]);
    }

    /**
     * @return the roles that objects of this class can navigate to: the other role of every link
     *         one of whose roles this class can play
     */
    public RoleDescriptor[] getOtherSideRoles() throws WTIntrospectionException {
        // The roles are worked out once per info. Copies are returned so callers cannot alter the
        // cached array.
        if (otherSideRoles != null) {
            return otherSideRoles.clone();
        }
        List<RoleDescriptor> result = new ArrayList<RoleDescriptor>();
        for (ClassInfo info : WTIntrospector.getAllClassInfos()) {
            if (info instanceof LinkInfo) {
                LinkInfo link = (LinkInfo) info;
                addOtherSide(link.getRoleA(), result);
                addOtherSide(link.getRoleB(), result);
            }
        }
        otherSideRoles = result.toArray(new RoleDescriptor[result.size()]);
        return otherSideRoles.clone();
    }

    /**
     * @return the role of the given name that objects of this class can navigate to
     * @throws WTIntrospectionException if there is no such role
     */
    public RoleDescriptor getOtherSideRole(String roleName) throws WTIntrospectionException {
        // The first role with this name in the order of getAllClassInfos is returned.
        for (RoleDescriptor role : getOtherSideRoles()) {
            if (role.getName().equals(roleName)) {
                return role;
            }
        }
        throw new WTIntrospectionException(introspectionResource.class.getName(), introspectionResource.CLASS_NOT_FOUND,
                new Object[] { classname + "." + roleName });
    }

    /**
     * @return the role of the given name of the link that objects of this class can navigate to
     *         (this class plays the link's other role), or null if they cannot
     */
    public RoleDescriptor getOtherSideRole(String roleName, LinkInfo link) throws WTIntrospectionException {
        RoleDescriptor role = link.getRole(roleName);
        if (role == null) {
            return null;
        }
        // This only tests whether this class can play the link's other role. The list's contents
        // are not used.
        List<RoleDescriptor> result = new ArrayList<RoleDescriptor>();
        addOtherSide(role.getOtherRole(), result);
        return result.isEmpty() ? null : role;
    }

    /** @return true if the class of the given info extends or implements this class */
    public boolean isSuperclassOf(ClassInfo info) {
        // Unlike Class.isAssignableFrom, this is false for the same class.
        return businessClass != info.businessClass && businessClass.isAssignableFrom(info.businessClass);
    }

    private void addOtherSide(RoleDescriptor role, List<RoleDescriptor> result) {
        // A role whose valid class is unknown is skipped.
        if (role != null && role.getValidClass() != null && role.getValidClass().isAssignableFrom(businessClass)) {
            result.add(role.getOtherRole());
        }
    }

    /** @return the display name of the property in the given locale */
    public static String getPropertyDisplayName(PropertyDescriptor pd, Locale locale) {
        return pd.getDisplayName();
    }

    /**
     * Converts a stored value of an enumerated property to its instance, using the type the
     * property has in the given class (a subclass may constrain it to a narrower type).
     *
     * @return the instance, or null if the type offers no conversion for the value
     */
    public static Object getConstrainedEnum(Class clazz, String propertyName, String storedValue) {
        try {
            // The property's type as it is in clazz, which may be narrower than the declaring
            // class's type.
            Class<?> type = WTIntrospector.getClassInfo(clazz).getPropertyDescriptor(propertyName).getPropertyType();
            if (type == null) {
                return null;
            }
            String simple = type.getName().substring(type.getName().lastIndexOf('.') + 1);
            // A static factory named after the type is looked up, e.g. type a.b.State gives
            // State.toState(String).
            Method to = type.getMethod("to" + simple, String.class);
            return to.invoke(null, storedValue);
        } catch (Exception e) {
            return null;
        }
    }

    Map<String, PropertyDescriptor> properties() {
        return Collections.unmodifiableMap(properties);
    }

    /** A deserialized info is replaced by the info of the class in this VM. */
    protected Object readResolve() throws ObjectStreamException {
        try {
            // Keeps one ClassInfo per class in the VM. An unknown class name fails the
            // deserialization.
            return WTIntrospector.getClassInfo(classname);
        } catch (WTIntrospectionException e) {
            InvalidObjectException ex = new InvalidObjectException(classname);
            ex.initCause(e);
            throw ex;
        }
    }

    @Override
    public String toString() {
        return classname;
    }
}
