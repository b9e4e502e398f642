package wt.query.qml;

import java.io.Serializable;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Items (classes, properties, ...) known by a name and shown by a localized display name,
 * looked up either way.
 */
public class DisplayNameInfo implements Serializable {

    static final long serialVersionUID = 1L;

    /**
     * Shared by all instances and changed only under the class lock of verifyCurrentLocale.
     */
    private static Locale currentLocale;

    /** An item with its name and display name. */
    public interface DisplayItem {
        String getName();

        String getDisplayName();

        Object getItem();
    }

    private final Map<String, DisplayItem> items = new LinkedHashMap<String, DisplayItem>();
    /**
     * Display name to name. Two items with the same display name leave only the later name here,
     * while both stay in items.
     */
    private final Map<String, String> names = new LinkedHashMap<String, String>();

    /**
     * Records the locale asked for; answers true when it differs from the one of the previous
     * call, so that the callers drop what they cached for the other locale.
     */
    public static synchronized boolean verifyCurrentLocale(Locale locale) {
        // A null locale changes nothing. Asking again for the locale already recorded answers
        // false.
        if (locale == null || locale.equals(currentLocale)) {
            return false;
        }
        // The first locale ever recorded answers false, since nothing was cached for another one
        // yet.
        boolean changed = currentLocale != null;
        currentLocale = locale;
        return changed;
    }

    public void addItem(DisplayItem item) {
        // Both maps keep insertion order, so the enumerations list items in the order they were
        // added. Adding a name again replaces its item but keeps its first position.
        items.put(item.getName(), item);
        names.put(item.getDisplayName(), item.getName());
    }

    public DisplayItem getDisplayItem(String name) {
        return items.get(name);
    }

    /** The display name of the item of the name; null if none. */
    public String getDisplayName(String name) {
        DisplayItem item = items.get(name);
        return (item == null) ? null : item.getDisplayName();
    }

    /** The name of the item shown by the display name; null if none. */
    public String getName(String displayName) {
        return names.get(displayName);
    }

    public Enumeration getNames() {
        return Collections.enumeration(items.keySet());
    }

    public Enumeration getDisplayNames() {
        return Collections.enumeration(names.keySet());
    }

    public int size() {
        return items.size();
    }

    /** A plain item: a name, a display name and the object they stand for. */
    public static class SimpleDisplayItem implements DisplayItem, Serializable {
        static final long serialVersionUID = 1L;

        private final String name;
        private final String displayName;
        private final Object item;

        public SimpleDisplayItem(String name, String displayName, Object item) {
            this.name = name;
            this.displayName = displayName;
            this.item = item;
        }

        public String getName() {
            return name;
        }

        public String getDisplayName() {
            return displayName;
        }

        public Object getItem() {
            return item;
        }
    }
}
