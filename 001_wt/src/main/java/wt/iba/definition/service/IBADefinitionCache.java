package wt.iba.definition.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import wt.iba.definition.litedefinition.AttributeDefDefaultView;

/**
 * The attribute definitions read by path in this VM, so that a search does not read them again.
 * flush() empties it when definitions (or what they refer to, such as units) change.
 */
public class IBADefinitionCache {

    /**
     * There is one instance per class loader. Its ConcurrentHashMap lets lookups and flushes run
     * on different threads.
     */
    private static final IBADefinitionCache CACHE = new IBADefinitionCache();

    private final Map<String, AttributeDefDefaultView> byPath = new ConcurrentHashMap<String, AttributeDefDefaultView>();

    public static IBADefinitionCache getIBADefinitionCache() {
        return CACHE;
    }

    public AttributeDefDefaultView get(String path) {
        return byPath.get(path);
    }

    /**
     * A null path or definition throws NullPointerException, because ConcurrentHashMap rejects
     * null keys and values; get(null) throws too.
     */
    public void put(String path, AttributeDefDefaultView definition) {
        byPath.put(path, definition);
    }

    public void flush() {
        byPath.clear();
    }
}
