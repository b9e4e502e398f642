package wt.prefs;

import java.util.StringTokenizer;

import wt.util.WTException;

/**
 * A node in the tree of preferences. A node has a name and a parent; the root has neither, and
 * the full name of any other node is its parent's full name, '/', and its own name. Subclasses
 * say how children are made and how values are stored.
 */
public abstract class Preferences {

    private final Preferences parent;
    private final String name;

    protected Preferences(Preferences parent, String name) {
        this.parent = parent;
        // A null name becomes empty, so fullName never contains "null".
        this.name = (name == null) ? "" : name;
    }

    public String name() {
        return name;
    }

    public Preferences parent() {
        return parent;
    }

    public String fullName() {
        // Example: root "" with child "wt" and grandchild "admin" gives "/wt/admin". The root adds
        // the empty leading segment.
        return (parent == null) ? name : parent.fullName() + "/" + name;
    }

    /**
     * The node at path: from the root when it starts with '/', otherwise from this node.
     */
    public Preferences node(String path) {
        Preferences current = this;
        // An absolute path first climbs to the root. A relative path starts at this node.
        if (path.startsWith("/")) {
            while (current.parent() != null) {
                current = current.parent();
            }
        }
        // Empty segments are skipped, so repeated or trailing '/' add no step. An empty path
        // returns this node, and "/" returns the root.
        StringTokenizer tokens = new StringTokenizer(path, "/");
        while (tokens.hasMoreTokens()) {
            current = current.child(tokens.nextToken());
        }
        return current;
    }

    protected abstract Preferences child(String name);

    public abstract Preferences[] children();

    public abstract String get(String key, String def);

    public abstract String put(String key, String value) throws WTException;

    public abstract String remove(String key) throws WTException;

    public abstract String[] keys();

    public abstract void flush() throws WTException;

    public abstract void refresh();

    protected abstract boolean removeChild(String name) throws WTException;

    public abstract boolean removeNode(String node) throws WTException;

    /**
     * True for "true" in any case; def when there is no value.
     */
    public boolean getBoolean(String key, boolean def) {
        String value = get(key, null);
        // The value is trimmed, so " TRUE " is true. Any other text, including "yes" or "1", is
        // false.
        return (value == null) ? def : Boolean.valueOf(value.trim()).booleanValue();
    }

    /**
     * Removes every key of this node.
     */
    public void clear() throws WTException {
        // The keys are fetched once before removing, so removals do not disturb the loop. A null
        // array is treated as empty.
        String[] keys = keys();
        if (keys != null) {
            for (int i = 0; i < keys.length; i++) {
                remove(keys[i]);
            }
        }
    }

    public String toString() {
        return fullName();
    }
}
