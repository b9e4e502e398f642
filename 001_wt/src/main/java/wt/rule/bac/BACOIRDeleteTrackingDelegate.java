/*
 * Builds audit delete records for type-based rules that are about to be removed. getDeleteInfo
 * acts only on the persistence manager's pre-remove event. For each TypeBasedRule in that event's
 * collection, it creates a BACOIRDeleteRecord holding the rule's name, container path, type id and
 * enabled flag. It returns the records in a map keyed by the rule being deleted.
 */
package wt.rule.bac;

import com.ptc.windchill.bac.BACDeleteInfo;
import com.ptc.windchill.bac.BACDeleteRecord;
import com.ptc.windchill.bac.delegates.BACDeleteTrackingDelegate;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

import wt.events.KeyedEvent;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceManagerEvent;
import wt.fc.collections.WTCollection;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.log4j.LogR;
import wt.rule.TypeBasedRule;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class BACOIRDeleteTrackingDelegate implements BACDeleteTrackingDelegate {

    private static final String CLASSNAME = BACOIRCollectionDelegate.class.getName();

    private static Logger logger = LogR.getLogger(CLASSNAME);

    /**
     * Key of the pre-remove event; this delegate handles no other event.
     */
    private static final String PRE_REMOVE = PersistenceManagerEvent.generateEventKey("PRE_REMOVE");

    @Override
    public Map<Persistable, BACDeleteRecord> getDeleteInfo(Object event) throws WTException {
        Map<Persistable, BACDeleteRecord> retval = new HashMap<>();
        KeyedEvent keyedevent = (KeyedEvent) event;

        // Any other event key gives an empty map rather than an error, so callers can pass every
        // event here.
        if (!keyedevent.getEventKey().equals(PRE_REMOVE)) {
            if (logger.isTraceEnabled())
                logger.trace("Not handling event " + event);
            return retval;
        }

        WTCollection objects = (WTCollection) keyedevent.getEventTarget();

        // A null or empty target collection also gives an empty map.
        if (objects == null || objects.size() == 0) {
            if (logger.isTraceEnabled())
                logger.trace("No objects in event " + event);

            return retval;
        }

        Iterator iter = objects.persistableIterator(TypeBasedRule.class, false);

        while (iter.hasNext()) {
            Persistable obj = (Persistable) iter.next();

            // Only rules get a record; any other persistable from the iterator is skipped.
            if (obj instanceof TypeBasedRule) {
                TypeBasedRule doomed = (TypeBasedRule) obj;

                WTContainerRef ref = doomed.getContainerReference();

                BACDeleteInfo delInfo;

                try {
                    // The delete info carries only the rule's container reference; its other two
                    // arguments are left null.
                    delInfo = BACDeleteInfo.newBacDeleteInfo(ref, null, null);
                } catch (WTPropertyVetoException e) {
                    throw new WTException(e);
                }

                BACOIRDeleteRecord rec = BACOIRDeleteRecord.newOIRDeleteRecord(ObjectReference.newObjectReference(doomed), delInfo);

                // Each setter validates its value, so a blank name or type id, or a value too long
                // to store, aborts the whole call with a WTException.
                try {
                    rec.setName(doomed.getName());
                    rec.setContainerPath(WTContainerHelper.getPath(ref));

                    rec.setTypeId(doomed.getObjType());
                    // The enabled flag is stored as the text "true" or "false", because the record
                    // field is a String.
                    rec.setIsEnabled(String.valueOf(doomed.isEnabled()));

                    logger.debug("OIR Delete record : " + rec.toString());
                } catch (WTPropertyVetoException e) {
                    throw new WTException(e);
                }

                // A rule that appears twice in the collection keeps only its last record.
                retval.put(doomed, rec);
            }

        }

        return retval;
    }
}
