package wt.query.qml;

/**
 * The properties of a class, by property name, with their display names and introspection
 * information.
 */
public class PropertyDisplayInfo extends DisplayNameInfo {

    static final long serialVersionUID = 1L;

    /**
     * The item's object is the PropertyInfo, which getPropertyInfo casts back.
     */
    public void addItem(IntrospectionUtil.PropertyInfo info, String propertyName, String displayName) {
        addItem(new SimpleDisplayItem(propertyName, displayName, info));
    }

    /** The information of the property of the (possibly dotted) name; null if none. */
    public IntrospectionUtil.PropertyInfo getPropertyInfo(String propertyName) {
        // Looked up by property name, not by display name.
        DisplayItem item = getDisplayItem(propertyName);
        return (item == null) ? null : (IntrospectionUtil.PropertyInfo) item.getItem();
    }
}
