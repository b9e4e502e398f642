package com.ptc.windchill.bac.delegates;

import com.ptc.windchill.bac.BACCollectionSpec;
import com.ptc.windchill.bac.BACRawCollectionSpec;

import wt.fc.collections.WTCollection;
import wt.util.WTException;

/**
 * Collects, for one kind of spec, the primary objects, the objects related to them, the secondary
 * (dependent) objects and the delete records.
 */
public interface BACRelatedObjectCollector {

    public WTCollection getPrimaryObjects(BACCollectionSpec spec) throws WTException;

    public WTCollection getPrimaryRelatedObjects(WTCollection primaryObjects, BACCollectionSpec spec) throws WTException;

    /**
     * Takes any collection, not only primary objects, so dependents of related objects can be
     * collected as well.
     */
    public WTCollection getSecondaryRelatedObjects(WTCollection objects) throws WTException;

    /**
     * Takes the raw spec, since delete records are found by category and container.
     */
    public WTCollection collectDeletedRelatedObjects(BACRawCollectionSpec spec) throws WTException;
}
