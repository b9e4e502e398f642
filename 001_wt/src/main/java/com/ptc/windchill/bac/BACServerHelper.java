package com.ptc.windchill.bac;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import wt.inf.container.OrgContainer;
import wt.inf.container.WTContainer;

/**
 * Server-side BAC utilities: a cache of containers by path, and the parsing of container paths
 * ("/wt.inf.container.OrgContainer=Acme/wt.pdmlink.PDMLinkProduct=Drill").
 */
public class BACServerHelper {

    /** Keys of the map returned by {@link #getContainerNameMapFromContainerPath}. */
    public static final String ORG_CONTAINER = "ORG_CONTAINER";
    public static final String APP_CONTAINER = "APP_CONTAINER";
    public static final String APP_CONTAINER_TYPE = "APP_CONTAINER_TYPE";

    /**
     * Shared by all threads. Nothing in this class removes entries, so a cached container stays
     * for the life of the JVM.
     */
    private static final Map<String, WTContainer> CONTAINER_CACHE = new ConcurrentHashMap<>();

    public static WTContainer getContainerFromCache(String containerPath) {
        // A null path yields null, since ConcurrentHashMap rejects null keys.
        return containerPath == null ? null : CONTAINER_CACHE.get(containerPath);
    }

    public static void putContainerInCache(String containerPath, WTContainer container) {
        // Null paths or containers are skipped, since ConcurrentHashMap rejects null keys and
        // values.
        if (containerPath != null && container != null)
            CONTAINER_CACHE.put(containerPath, container);
    }

    /**
     * Splits a container path: the organization container's name under ORG_CONTAINER, and the
     * application container below it (if any) with its class name under APP_CONTAINER and
     * APP_CONTAINER_TYPE.
     */
    public static Map<String, String> getContainerNameMapFromContainerPath(String containerPath) {
        Map<String, String> map = new HashMap<>();
        if (containerPath == null)
            return map;
        // "/wt.inf.container.OrgContainer=Acme/wt.pdmlink.PDMLinkProduct=Drill" splits into "",
        // the org level and the product level. The empty first part has no '=' and is skipped. The
        // result is ORG_CONTAINER=Acme, APP_CONTAINER=Drill and
        // APP_CONTAINER_TYPE=wt.pdmlink.PDMLinkProduct.
        for (String level : containerPath.split("/")) {
            int eq = level.indexOf('=');
            if (eq < 0)
                continue;
            String type = level.substring(0, eq);
            // Split at the first '=', so a name that itself contains '=' is kept whole.
            String name = level.substring(eq + 1);
            if (type.equals(OrgContainer.class.getName())) {
                map.put(ORG_CONTAINER, name);
            }
            else if (map.containsKey(ORG_CONTAINER)) {
                map.put(APP_CONTAINER, name);
                map.put(APP_CONTAINER_TYPE, type);
            }
        }
        return map;
    }
}
