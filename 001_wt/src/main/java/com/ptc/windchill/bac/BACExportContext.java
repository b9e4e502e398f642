package com.ptc.windchill.bac;

import com.ptc.windchill.bac.delegates.BACRelatedObjectCollector;

import wt.fc.collections.WTHashSet;

/**
 * State of the BAC export running in this thread: the containers that the spec names for all
 * categories, and the related-object collector that the collection delegate chose, which its later
 * calls (deleted objects, dependents) reuse.
 */
public class BACExportContext {

    /**
     * One context per thread, made on first use, so the state of one export never shows up in an
     * export running on another thread.
     */
    private static final ThreadLocal<BACExportContext> CONTEXT = ThreadLocal.withInitial(BACExportContext::new);

    private WTHashSet globalContainers;
    private BACRelatedObjectCollector relatedObjectCollector;

    public static BACExportContext instance() {
        return CONTEXT.get();
    }

    /** Drops the context of this thread (at the end of an export). */
    public static void clear() {
        // Without this, a reused thread would carry the containers and collector of its last
        // export into the next one.
        CONTEXT.remove();
    }

    public WTHashSet getGlobalContainers() {
        return globalContainers;
    }

    public void setGlobalContainers(WTHashSet globalContainers) {
        this.globalContainers = globalContainers;
    }

    public BACRelatedObjectCollector getRelatedObjectCollector() {
        return relatedObjectCollector;
    }

    public void setRelatedObjectCollector(BACRelatedObjectCollector relatedObjectCollector) {
        this.relatedObjectCollector = relatedObjectCollector;
    }
}
