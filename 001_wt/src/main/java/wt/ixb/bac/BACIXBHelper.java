package wt.ixb.bac;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.ptc.windchill.bac.delegates.BACIdentityDelegateImpl;

import org.apache.log4j.Logger;

import wt.facade.ixb.IxbElement;
import wt.fc.Persistable;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTList;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforapps.contextData.ExportContextData;
import wt.ixb.publicforapps.contextData.IXApplicationContext;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.IxbHndHelper.ElementObjectPair;
import wt.log4j.LogR;
import wt.services.applicationcontext.ServiceNotFoundException;
import wt.services.applicationcontext.implementation.DefaultServiceProvider;
import wt.util.WTException;

/**
 * Import/export helpers for BAC (business administrative change): whether an import or export runs
 * for BAC and in which mode, the identities by which BAC matches objects across systems, the BAC
 * information written on export, and the per-thread report caches of a BAC import or delete (for
 * each object identity: its type, status, summary, conflicts).
 */
public class BACIXBHelper {

    private static final Logger logger = LogR.getLogger(BACIXBHelper.class.getName());

    /** Element tags of the BAC information on an exported object. */
    public static final String BAC_IDENTITY_TAG = "bacIdentity";
    public static final String UFID_TAG = "ObjectID/ufid";

    /** Keys of a report cache entry. */
    public static final String OBJECT_TYPE = "objectType";
    public static final String STATUS = "status";
    public static final String SUMMARY = "summary";
    public static final String CONFLICT = "conflict";
    public static final String SEARCH_MECHANISM = "searchMechanism";

    /**
     * Per-thread reports; LinkedHashMap keeps identities in the order they were first reported. A
     * thread keeps its entries until clearCaches runs on it.
     */
    private static final ThreadLocal<Map<String, Map<String, String>>> IMPORT_CACHE = ThreadLocal.withInitial(LinkedHashMap::new);
    private static final ThreadLocal<Map<String, Map<String, String>>> DELETE_CACHE = ThreadLocal.withInitial(LinkedHashMap::new);
    private static final ThreadLocal<Map<String, String>> SECURED_IDENTITIES = ThreadLocal.withInitial(HashMap::new);

    // ---- mode

    private static IXApplicationContext context(ExportContextData data) {
        // Null context data gives a null context, so isBAC is then false.
        return data == null ? null : data.getIXApplicationContext();
    }

    public static boolean isBAC(Importer importer) {
        return importer != null && IXApplicationContext.BAC.equals(context(importer.getContextData()));
    }

    public static boolean isBAC(Exporter exporter) {
        return exporter != null && IXApplicationContext.BAC.equals(context(exporter.getContextData()));
    }

    private static boolean isBACIn(Importer importer, IXApplicationContext mode) {
        // isBAC is tested first, so the context is known to be non-null before its sub-context is
        // read.
        return isBAC(importer) && mode.equals(context(importer.getContextData()).getSubContext());
    }

    /** A BAC import that makes the target the same as the source (objects not there are deleted). */
    public static boolean isSynchronized(Importer importer) {
        return isBACIn(importer, IXApplicationContext.SYNCHRONIZED);
    }

    /** A BAC import from a system that is not tracked as the source of the objects. */
    public static boolean isIndependent(Importer importer) {
        return isBACIn(importer, IXApplicationContext.INDEPENDENT_SYSTEM);
    }

    /** A BAC import of changes tracked from the source system (neither synchronized nor independent). */
    public static boolean isTracked(Importer importer) {
        // Tracked is the remaining BAC mode: any other sub-context, including none, counts as
        // tracked.
        return isBAC(importer) && !isSynchronized(importer) && !isIndependent(importer);
    }

    // ---- identities

    private static BACIdentityDelegate getIdentityDelegate(String selector) {
        try {
            return (BACIdentityDelegate) DefaultServiceProvider.getService(BACIdentityDelegate.class, selector);
        }
        catch (ServiceNotFoundException e) {
            // A selector with no registered delegate gets the default implementation instead of an
            // error, so every kind of object still gets an identity.
            logger.debug("No BAC identity delegate for " + selector + ", using the default");
            return new BACIdentityDelegateImpl();
        }
    }

    public static String getIdentityFromObject(Object obj, String selector) throws WTException {
        return getIdentityDelegate(selector).getIdentityFromObject(obj);
    }

    public static String getIdentityFromElement(IxbElement element, String selector) throws WTException {
        return getIdentityDelegate(selector).getIdentityFromElement(element);
    }

    /** Keeps the form of an identity that may be shown to the user (with names the user may not see hidden). */
    public static void putSecuredIdentityInCache(String identity, String securedIdentity) {
        SECURED_IDENTITIES.get().put(identity, securedIdentity);
    }

    public static void removeSecuredIdentityFromCache(String identity) {
        SECURED_IDENTITIES.get().remove(identity);
    }

    /** The secured form of the identity, or the identity itself when none was kept. */
    public static String getSecuredNameFromCache(String identity) {
        String secured = SECURED_IDENTITIES.get().get(identity);
        return secured == null ? identity : secured;
    }

    // ---- export

    /** Writes the BAC information of an object (its identity and federation id) on its element. */
    public static void exportBACInfo(Object obj, IxbElement element, Exporter exporter) throws WTException {
        if (!isBAC(exporter))
            return;
        // The selector is the object's simple class name, so classes with the same simple name in
        // different packages share one delegate.
        String identity = getIdentityFromObject(obj, obj.getClass().getSimpleName());
        // Nothing is written when the identity or federation id is null; on import such an element
        // is matched by its local id.
        if (identity != null)
            element.addValue(BAC_IDENTITY_TAG, identity);
        String ufid = IxbHndHelper.getUfidOfObject(obj);
        if (ufid != null)
            element.addValue(UFID_TAG, ufid);
    }

    /** Writes the BAC information of a link on its element. */
    public static void exportAttributesForBAC(Persistable link, IxbElement element, Exporter exporter) throws WTException {
        exportBACInfo(link, element, exporter);
    }

    // ---- import

    /**
     * Pairs each element with the object already there for it: by its federation id if it has
     * one, else by the object made on this import for its local id (null when none).
     */
    public static List<ElementObjectPair> findAmongExistingObjectsByID(List<IxbElement> elements, Importer importer) throws WTException {
        // One pair per element, in element order, including pairs whose object is null.
        List<ElementObjectPair> pairs = new ArrayList<ElementObjectPair>(elements.size());
        for (IxbElement element : elements) {
            Object existing = null;
            String ufid = element.getValue(UFID_TAG);
            // The federation id comes first; the local id is tried only when there is no
            // federation id or it finds no object.
            if (ufid != null)
                existing = IxbHndHelper.getObjectOfUfid(ufid);
            if (existing == null) {
                String localId = element.getValue(IxbHndHelper.LOCAL_ID_TAG);
                if (localId != null)
                    existing = IxbHndHelper.getNewObjectByOldObjectId(localId, importer);
            }
            pairs.add(new ElementObjectPair(element, existing));
        }
        return pairs;
    }

    /** The objects of the pairs, in order. */
    public static WTList getObjListFromElemObjPairList(List<ElementObjectPair> pairs) throws WTException {
        // Pairs whose object is null or not Persistable are left out, so the list can be shorter
        // than the pairs and indexes need not line up.
        WTList list = new WTArrayList(pairs.size());
        for (ElementObjectPair pair : pairs)
            if (pair.object instanceof Persistable)
                list.add((Persistable) pair.object);
        return list;
    }

    /** The message inserts of a "principal not found" conflict: the principal's name (or the element tag) and the element's identity. */
    public static String[] getPrincipalNotFoundMsg(IxbElement element, String principalElementName) {
        // The name is the principal's "name" value, else its own text, else the element name
        // passed in; the identity is the BAC identity, else the element's tag.
        IxbElement principal = element.getElement(principalElementName);
        String name = null;
        if (principal != null) {
            name = principal.getValue("name");
            if (name == null)
                name = principal.getValue();
        }
        String identity = element.getValue(BAC_IDENTITY_TAG);
        return new String[] { name == null ? principalElementName : name, identity == null ? element.getTag() : identity };
    }

    // ---- report caches

    private static void put(ThreadLocal<Map<String, Map<String, String>>> cache, String identity, String key, String value) {
        // The per-identity map is made on the first entry; setting the same key again overwrites
        // it.
        cache.get().computeIfAbsent(identity, k -> new LinkedHashMap<String, String>()).put(key, value);
    }

    /** The import report of this thread: for each identity, its entries (type, status, summary). */
    public static Map<String, Map<String, String>> getImportCache() {
        // The live map of this thread is returned, not a copy, so a caller's changes go into the
        // report.
        return IMPORT_CACHE.get();
    }

    /** The delete report of this thread: for each identity, its entries (type, status, summary, conflict, search mechanism). */
    public static Map<String, Map<String, String>> getDeleteCache() {
        return DELETE_CACHE.get();
    }

    /** Empties the report caches of this thread (at the start of a BAC import). */
    public static void clearCaches() {
        // remove(), not clear(): the next get on this thread makes a new empty map, and a map
        // handed out earlier keeps its old entries.
        IMPORT_CACHE.remove();
        DELETE_CACHE.remove();
        SECURED_IDENTITIES.remove();
    }

    public static void setObjectTypeInImportCache(String identity, String objectType) {
        put(IMPORT_CACHE, identity, OBJECT_TYPE, objectType);
    }

    public static void setImportStatusInImportCache(String identity, String status) {
        put(IMPORT_CACHE, identity, STATUS, status);
    }

    public static void setImportSummaryInImportCache(String identity, String summary) {
        put(IMPORT_CACHE, identity, SUMMARY, summary);
    }

    public static void setObjectTypeInDeleteCache(String identity, String objectType) {
        put(DELETE_CACHE, identity, OBJECT_TYPE, objectType);
    }

    public static void setStatusInDeleteCache(String identity, String status) {
        put(DELETE_CACHE, identity, STATUS, status);
    }

    public static void setImportSummaryInDeleteCache(String identity, String summary) {
        put(DELETE_CACHE, identity, SUMMARY, summary);
    }

    public static void setConflictInDeleteCache(String identity, String conflict) {
        put(DELETE_CACHE, identity, CONFLICT, conflict);
    }

    public static void setsearchMechanismInDeleteCache(String identity, String searchMechanism) {
        put(DELETE_CACHE, identity, SEARCH_MECHANISM, searchMechanism);
    }

    // ---- logging

    public static void logMethodBeginEnd(Logger log, String className, String methodName, String beginOrEnd) {
        // The test avoids building the message when debug logging is off.
        if (log.isDebugEnabled())
            log.debug(className + "." + methodName + " " + beginOrEnd);
    }
}
