package wt.templateutil.processor;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The contexts of the pages being written, by key: each is a map of named values of the page
 * (for example "HTTPSTATE", its HTTPState), so that the components of a page that are given the
 * key (property "PageContext") can read them.
 */
public class PageContext {

    /**
     * The map is shared by all requests, and each of its get, put and remove is atomic. An entry
     * stays until setContext(key, null) removes it.
     */
    private static final Map<String, Map> CONTEXTS = Collections.synchronizedMap(new HashMap<String, Map>());

    private PageContext() {
    }

    /** The context of the page of that key, or null. */
    public static Map getContext(String key) {
        return CONTEXTS.get(key);
    }

    /** Keeps the context of the page under the key (none when null). */
    public static void setContext(String key, Map context) {
        if (context == null) {
            CONTEXTS.remove(key);
        } else {
            CONTEXTS.put(key, context);
        }
    }
}
