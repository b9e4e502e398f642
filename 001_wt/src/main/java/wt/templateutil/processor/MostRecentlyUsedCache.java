package wt.templateutil.processor;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map of entries in the order of their last use. Caching an entry makes it the most recent;
 * when removeEldestEntry says so after a caching, the least recently used entry is dropped and
 * handed back to the caller.
 */
public class MostRecentlyUsedCache implements Externalizable {

    private static final long serialVersionUID = 1L;

    private LinkedHashMap map;

    public MostRecentlyUsedCache() {
        this(16);
    }

    public MostRecentlyUsedCache(int capacity) {
        // The true flag orders entries by access, so get and a repeated cache move an entry to the
        // end, and the first entry is the least recently used.
        map = new LinkedHashMap(capacity, 0.75f, true);
    }

    /** Whether the eldest entry goes once an entry was cached; never, here. */
    protected boolean removeEldestEntry(Map.Entry eldest) {
        return false;
    }

    /** Caches the value under the key; returns the entry evicted for it, or null. */
    public synchronized Map.Entry cache(Object key, Object value) {
        map.put(key, value);
        Iterator itr = map.entrySet().iterator();
        // This cannot fail, since the map holds at least the entry just put.
        Map.Entry eldest = (Map.Entry) itr.next();
        if (removeEldestEntry(eldest)) {
            // The key and value are copied before the remove, so the caller gets them apart from
            // the map.
            Map.Entry evicted = new java.util.AbstractMap.SimpleEntry(eldest.getKey(), eldest.getValue());
            itr.remove();
            return evicted;
        }
        return null;
    }

    public synchronized Object uncache(Object key) {
        return map.remove(key);
    }

    public synchronized Object get(Object key) {
        return map.get(key);
    }

    public synchronized int size() {
        return map.size();
    }

    /** The entries (Map.Entry), least recently used first. */
    public synchronized Iterator iterator() {
        // This returns a copy in the same order, so callers iterate without holding the lock and
        // without get calls reordering it.
        return new LinkedHashMap(map).entrySet().iterator();
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        synchronized (this) {
            out.writeInt(map.size());
            for (Iterator itr = map.entrySet().iterator(); itr.hasNext();) {
                Map.Entry entry = (Map.Entry) itr.next();
                out.writeObject(entry.getKey());
                out.writeObject(entry.getValue());
            }
        }
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        int n = in.readInt();
        synchronized (this) {
            map.clear();
            for (int i = 0; i < n; i++) {
                Object key = in.readObject();
                // Putting entries in the written order restores least-recent-first order.
                // removeEldestEntry is not consulted while reading.
                map.put(key, in.readObject());
            }
        }
    }
}
