package wt.query.qml;

/**
 * The property names of a class by their display names: {@link #getDisplayName} and
 * {@link #getName} both turn a display name into the property name.
 */
public class PropertyNameDisplayInfo extends DisplayNameInfo {

    static final long serialVersionUID = 1L;

    public void addItem(String propertyName, String displayName) {
        // The property name also serves as the item's object.
        addItem(new SimpleDisplayItem(propertyName, displayName, propertyName));
    }

    /** The property name shown by the display name; null if none. */
    public String getDisplayName(String displayName) {
        // Overrides the by-name lookup: here the argument is a display name and the result is the
        // property name.
        return getName(displayName);
    }
}
