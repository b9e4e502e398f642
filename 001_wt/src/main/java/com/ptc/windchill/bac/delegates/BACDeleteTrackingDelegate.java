package com.ptc.windchill.bac.delegates;

import java.util.Map;

import com.ptc.windchill.bac.BACDeleteRecord;

import wt.fc.Persistable;
import wt.util.WTException;

/**
 * Builds, from an event that deletes (or disables) administrative objects, the delete records to
 * keep for them, keyed by the object. Objects it does not track get no entry.
 */
public interface BACDeleteTrackingDelegate {

    /**
     * Objects the delegate does not track are left out, so a missing key means no record is kept.
     */
    public Map<Persistable, BACDeleteRecord> getDeleteInfo(Object event) throws WTException;
}
