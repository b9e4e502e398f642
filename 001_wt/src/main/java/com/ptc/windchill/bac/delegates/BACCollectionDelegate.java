package com.ptc.windchill.bac.delegates;

import com.ptc.windchill.bac.BACCollectionSpec;
import com.ptc.windchill.bac.BACRawCollectionSpec;

import wt.fc.collections.WTCollection;
import wt.util.WTException;

/**
 * Collects the administrative objects of one collection category for a BAC export: those the spec
 * selects, the delete records of those deleted, and the objects they depend on.
 */
public interface BACCollectionDelegate {

    /**
     * The objects the spec selects.
     */
    public WTCollection collect(BACCollectionSpec spec) throws WTException;

    /**
     * The delete records of objects deleted in the raw spec's scope.
     */
    public WTCollection collectDeleted(BACRawCollectionSpec spec) throws WTException;

    /**
     * The objects that the collected ones depend on.
     */
    public WTCollection getDependents(WTCollection collected) throws WTException;
}
