/*
 * Records the object identifiers of objects persisted during a DB transaction. notifyCreate passes
 * each created object into two transaction maps (global and shared) under one private key, and
 * getPersistedSet reads them back. On a shared user connection, the shared map's entry is a
 * ConcurrentHashMap, converted from any existing HashSet, so concurrent writers can add to it;
 * otherwise a plain HashSet is used.
 */
package wt.pom;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.log4j.LogR;
import wt.pds.PersistableList;
import wt.util.WTException;

/**
 * Listens for new persisted objects within a DB transaction.
 */
public class NewPersistedObjectListener extends POMOperationListenerAdapter {
    private static final Logger LOGGER = LogR.getLogger(NewPersistedObjectListener.class.getName());

    /**
     * The key is a private object compared by identity, so only this class can reach the entry in
     * the transaction maps.
     */
    private static final Object NEW_PERSISTED_KEY = new Object();

    /**
     * Return Set of ObjectIdentifiers for persisted objects in this DB transaction
     * @param global true to read the shared transaction map, false to read the global one
     */
    public static Set<ObjectIdentifier> getPersistedSet(boolean global) throws WTException {
        Set<ObjectIdentifier> rv = null;
        if (global) {
            Map<?, ?> tdata = Transaction.getSharedMap();
            if (PersistentObjectManager.getUserConnection().isShared()) {
                Object set = tdata.get(NEW_PERSISTED_KEY);
                // After process converts the entry, it is a ConcurrentHashMap whose keys are the
                // identifiers, so its keySet view is returned and callers always receive a Set.
                if (set instanceof ConcurrentHashMap<?, ?>) {
                    LOGGER.debug("getPersistedSet() using concurrent map");
                    rv = ((ConcurrentHashMap<ObjectIdentifier, ObjectIdentifier>)set).keySet();
                } else {
                    rv = (Set<ObjectIdentifier>)set;
                }
            } else {
                rv = (Set<ObjectIdentifier>)tdata.get(NEW_PERSISTED_KEY);
            }
        } else {
            rv = (Set<ObjectIdentifier>)Transaction.getGlobalMap().get(NEW_PERSISTED_KEY);
        }
        if (LOGGER.isDebugEnabled())
            LOGGER.debug("getPersistedSet():" + rv); 
        return rv;
    }

    @Override
    public void notifyCreate(Object o) throws WTException {
        // The global map is processed with the flag true, which skips the concurrent-map
        // conversion; only the shared map may be converted.
        process(Transaction.getGlobalMap(), o, true);
        process(Transaction.getSharedMap(), o, false);
    }

    private void process(Map tdata, Object o, boolean global) throws WTException {
        Object obj = tdata.get(NEW_PERSISTED_KEY);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("process(): global="+global+" persistedSet="+obj);
        }
        // This path runs only for the shared map on a shared connection while the entry is missing
        // or still a HashSet; an entry that is already a ConcurrentHashMap skips the lock.
        if (!global && PersistentObjectManager.getUserConnection().isShared() &&
            (obj == null || obj instanceof HashSet<?>)) {
            // The entry is read again under the lock so two threads cannot both create or convert
            // it; the lock is this listener instance.
            synchronized (this) {
                obj = tdata.get(NEW_PERSISTED_KEY);
                if (obj == null) {
                    LOGGER.debug("process() adding new persisted ConcurrentHashMap");
                    obj = new ConcurrentHashMap<ObjectIdentifier, ObjectIdentifier>();
                    tdata.put(NEW_PERSISTED_KEY, obj);
                } else if (obj instanceof HashSet<?>) {
                    LOGGER.debug("process() converted new persisted to ConcurrentHashMap");
                    ConcurrentHashMap<ObjectIdentifier, ObjectIdentifier> chm = 
                        new ConcurrentHashMap<ObjectIdentifier, ObjectIdentifier>();
                    tdata.put(NEW_PERSISTED_KEY, chm);
                    HashSet<?> set = (HashSet<?>)obj;
                    for (Object curr: set) {
                        chm.put((ObjectIdentifier)curr, (ObjectIdentifier)curr);
                    }
                    obj = chm;
                }
            }
        }
        // If nothing exists yet, a HashSet is created even when the object turns out to add no
        // identifier.
        if (obj == null) {
            LOGGER.debug("process() adding new persisted HashSet");
            obj = new HashSet<ObjectIdentifier>();
            tdata.put(NEW_PERSISTED_KEY, obj);
        }
        // An entry that is a Map gets put(oid, oid); a HashSet gets add(oid).
        add(obj, o, obj instanceof Map);
    }

    private void add(Object object, Object o, boolean map) throws WTException {
        if (o instanceof Persistable) {
            _add(object, (Persistable)o, map);
        } else if (o instanceof PersistableList) {
            PersistableList col = (PersistableList)o;
            for (int i = 0; i < col.getCount(); i++)
                _add(object, col.getObject(i), map);
        }
    }

    @SuppressWarnings("unchecked")
	private void _add(Object object, Persistable per, boolean map) {
        // For a map, the identifier is both key and value, so the map's keySet holds the same
        // identifiers a set would.
        ObjectIdentifier oid = PersistenceHelper.getObjectIdentifier(per);
        if (map) {
            ((Map<ObjectIdentifier, ObjectIdentifier>)object).put(oid, oid);
        } else {
            ((Set<ObjectIdentifier>)object).add(oid);
        }
    }

}
