package com.ptc.windchill.bac.delegates;

import java.util.ArrayList;

import com.ptc.windchill.bac.BACCollectionSpec;
import com.ptc.windchill.bac.BACRawCollectionSpec;
import com.ptc.windchill.bac.specfile.jaxb.BACSpec;

import wt.util.WTException;

/**
 * Turns the part of a BAC spec file that belongs to one category into the collection spec (and raw
 * collection spec, for delete records) that its collection delegate takes, appending them to the lists.
 */
public interface BACSpecProcessor {

    /**
     * Appends to the given lists instead of returning, so one pair of lists can gather the specs
     * of every category.
     */
    public void process(BACSpec spec, ArrayList<BACCollectionSpec> collectionSpecs, ArrayList<BACRawCollectionSpec> rawCollectionSpecs)
            throws WTException;
}
