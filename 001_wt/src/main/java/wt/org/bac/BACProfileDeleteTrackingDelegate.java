/*
 * Turns a pre-disable organization event into BAC delete records for profile groups. getDeleteInfo
 * ignores any event whose key differs from the PRE_DISABLE key or whose target collection is null
 * or empty. Otherwise it builds one BACWTGroupDeleteRecord for each WTGroup that the container
 * service reports as a profile group, keyed by that group.
 */
package wt.org.bac;

import com.ptc.windchill.bac.BACDeleteInfo;
import com.ptc.windchill.bac.BACDeleteRecord;
import com.ptc.windchill.bac.delegates.BACDeleteTrackingDelegate;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

import wt.admin.AdministrativeDomainHelper;
import wt.events.KeyedEvent;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.collections.WTCollection;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.log4j.LogR;
import wt.org.OrganizationServicesEvent;
import wt.org.WTGroup;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class BACProfileDeleteTrackingDelegate implements BACDeleteTrackingDelegate {

    private static final String CLASSNAME = BACProfileCollectionDelegate.class.getName();

    private static Logger logger = LogR.getLogger(CLASSNAME);

    /**
     * Generated once from the event type name. getDeleteInfo compares each incoming event key
     * against it with equals.
     */
    private final static String PRE_DISABLE_EVT_KEY = OrganizationServicesEvent.generateEventKey("PRE_DISABLE");

    /**
     * Casts the event to KeyedEvent and its target to WTCollection without checks, so other types
     * raise ClassCastException. Groups that are not profile groups get no entry, so the map can be
     * empty even for a matching event.
     */
    public Map<Persistable, BACDeleteRecord> getDeleteInfo(Object event) throws WTException {
        Map<Persistable, BACDeleteRecord> deleteObjsMap = new HashMap<Persistable, BACDeleteRecord>();

        KeyedEvent kEvent = (KeyedEvent) event;
        if (!kEvent.getEventKey().equals(PRE_DISABLE_EVT_KEY)) {
            if (logger.isTraceEnabled()) {
                logger.trace("Not handling event " + kEvent);
            }
            return deleteObjsMap;
        }
        WTCollection groups = (WTCollection) kEvent.getEventTarget();
        if (groups == null || groups.size() == 0) {
            if (logger.isTraceEnabled()) {
                logger.trace("Not objects in event " + kEvent);
            }
            return deleteObjsMap;
        }

        // Iterates the persistables selected by class WTGroup; the instanceof check below still
        // guards the cast.
        Iterator groupItr = groups.persistableIterator(WTGroup.class, false);
        while (groupItr.hasNext()) {
            Persistable per = (Persistable) groupItr.next();
            if (per instanceof WTGroup) {
                WTGroup group = (WTGroup) per;


                if (WTContainerHelper.service.isProfileGroup(group)) {


                    // Get WTContainerRef
                    WTContainerRef contRef = group.getContainerReference();
                    BACDeleteInfo deleteInfo;
                    try {
                        // The delete info carries only the group's container reference; the other
                        // two arguments are null.
                        deleteInfo = BACDeleteInfo.newBacDeleteInfo(contRef, null, null);
                    } catch (WTPropertyVetoException e) {
                        throw new WTException(e);
                    }
                    BACWTGroupDeleteRecord dr = BACWTGroupDeleteRecord.newProfileDeleteRecord(ObjectReference.newObjectReference(per), deleteInfo);
                    try {
                        // These three values form the record's identity. A blank name or domain
                        // path is vetoed by the record's validators, and the veto is rewrapped as
                        // a WTException, so no map entry is made for that group.
                        dr.setName(group.getName());
                        dr.setContainerPath(group.getContainerPath());
                        dr.setDomainPath(AdministrativeDomainHelper.manager.getDomainPath(group.getDomainRef()));
                    } catch (WTPropertyVetoException e) {
                        throw new WTException(e);
                    }

                    deleteObjsMap.put(group, dr);
                }
            }
        }

        return deleteObjsMap;
    }

}
