/*
 * Turns a pre-remove persistence event into one delete record per workflow proxy template being
 * removed. Each record captures the container path and the identifiers of the proxy's parent
 * template and sub template. Later, the template collection delegate matches those identifiers
 * against deleted templates so the links can be recovered.
 */
package wt.workflow.definer.bac;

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
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.workflow.definer.WfContainerTemplateReference;
import wt.workflow.definer.WfProcessDefinition;
import wt.workflow.definer.WfProxyTemplate;

public class BACWFProxyTemplateDeleteTrackingDelegate implements BACDeleteTrackingDelegate {
    /**
     * Event key compared against the incoming event, so only pre-remove events produce records.
     */
    private static final String PRE_REMOVE = PersistenceManagerEvent.generateEventKey("PRE_REMOVE");
    private static final String CLASSNAME = BACWFProxyTemplateDeleteTrackingDelegate.class.getName();
    private static Logger logger = LogR.getLogger(CLASSNAME);
    
    /**
     * The result maps each proxy template to its new, unsaved delete record; it is empty for other
     * event keys and for empty targets.
     */
    @Override
    public Map<Persistable, BACDeleteRecord> getDeleteInfo(Object adHocEvent) throws WTException {

        Map<Persistable, BACDeleteRecord> childObjectDeleteStampMap = new HashMap<>();

        KeyedEvent event = (KeyedEvent) adHocEvent;
        
        // Any event other than pre-remove yields an empty map, so delete tracking happens only
        // before the rows are removed, while the parent and definition are still readable.
        if(!event.getEventKey().equals(PRE_REMOVE)) {
            if(logger.isTraceEnabled()) {
                logger.trace("Not handling event "+event);
            }
            return childObjectDeleteStampMap;
        }

        // The event target is cast to a collection of the objects about to be removed; a null or
        // empty collection gives an empty map.
        WTCollection templates = (WTCollection) event.getEventTarget();
        if (templates == null || templates.size() == 0) {
            if(logger.isTraceEnabled()) {
                logger.trace("No objects in event "+event);
            }
            return childObjectDeleteStampMap;
        }
        
        // Only WfProxyTemplate members of the collection are visited; other persistables in the
        // same remove event are skipped.
        Iterator templateItr = templates.persistableIterator(WfProxyTemplate.class, false);
        while(templateItr.hasNext()) {
            final WfProxyTemplate child = (WfProxyTemplate) templateItr.next();
            // The parent is cast to WfContainerTemplateReference, and its referenced object
            // supplies the parentProcess value below.
            WfContainerTemplateReference parent = (WfContainerTemplateReference) child.getParentTemplate();
            
            // The sub process is the template that the proxy's definition points to; its
            // identifier becomes the subProcess value.
            WfProcessDefinition subTemplate = child.getDefinition().getProcessTemplate();
            
            final WTContainerRef containerRef = child.getContainerReference();
            
            //get the proxy template object ref
            ObjectReference objRef = ObjectReference.newObjectReference(child);
            
            //create a delete info object
            BACDeleteInfo info;
            try {
                // Name and number are passed as null, so the delete info carries only the
                // container.
                info = BACDeleteInfo.newBacDeleteInfo(containerRef, null/*Name*/, null /*number*/);
            } catch (WTPropertyVetoException e) {
                throw new WTException(e);
            }
            
            //create a delete record using template object ref and delete info object
            BACWFProxyTemplateDeleteRecord record = BACWFProxyTemplateDeleteRecord.newBACWFProxyTemplateDeleteRecord(objRef, info);
            
            //set the container path, the parent process and the sub process
            try {
                // The container path is stored as text so that collection by container can still
                // find the record after the container objects have been resolved to paths.
                record.setContainerPath(WTContainerHelper.getPath(containerRef));
                // The identifier string is the value that getProxyTemplatesInternal in the
                // collection delegate later turns back into an ObjectIdentifier with
                // ObjectIdentifier.newObjectIdentifier.
                record.setParentProcess(parent.getObject().getPersistInfo().getObjectIdentifier().getStringValue());
                record.setSubProcess(subTemplate.getPersistInfo().getObjectIdentifier().getStringValue());
            } catch (WTPropertyVetoException e) {
                throw new WTException(e);
            }
            
            //map the proxy template to its delete record
            childObjectDeleteStampMap.put(child, record);
        }
        
        return childObjectDeleteStampMap;
    }
    
}
