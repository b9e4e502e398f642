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
import wt.ixb.bac.BACIdentityDelegate;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.log4j.LogR;
import wt.org.WTPrincipalReference;
import wt.services.applicationcontext.implementation.DefaultServiceProvider;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.wip.WorkInProgressHelper;
import wt.workflow.definer.WfProcessTemplate;

/**
 * Delegate class for implementing the collection to track deleted objects. The delegate returns a map of all the deleted
 * process templates to be tracked as deleted records, identified by the pre-remove persistence event.
 */
public class BACWfTemplateDeleteTrackingDelegate implements BACDeleteTrackingDelegate {

    private static Logger logger = LogR.getLogger(BACWfTemplateDeleteTrackingDelegate.class.getName());

    /**
     * Maps the Persistable objects to delete records. The delete records are BACDeleteRecord objects.
     * It initializes the common and standard fields of a delete record.
     * <br>
     * During "delete" operations, a pre-remove event is generated. Using that event, populate the respective fields of the object in to the delete record.
     *
     * @param event keyed event fired by the persistence manager
     * @return map of persistable objects and corresponding delete record.
     * @throws WTException, when the event processing fails.
     */
    @Override
    public Map<Persistable, BACDeleteRecord> getDeleteInfo(Object event) throws WTException {
        // Any event other than pre-remove yields an empty map, never null.
        final Map<Persistable, BACDeleteRecord> deletedObjectsInfo = new HashMap<Persistable, BACDeleteRecord>();
        if (!((KeyedEvent) event).getEventKey().equals(PRE_REMOVE)) {
            return (deletedObjectsInfo);
        }
        //The objects to be deleted passed as eventTarget from KeyedEvent
        final WTCollection objectsToDelete = (WTCollection) ((KeyedEvent) event).getEventTarget();
        // Track each object to be deleted
        for (final Iterator itr = objectsToDelete.persistableIterator(WfProcessTemplate.class, false); itr.hasNext();) {
            // Only WfProcessTemplate members of the event target reach here. Other persistables in
            // the same event are not tracked.
            final WfProcessTemplate deletedObject = (WfProcessTemplate) itr.next();
            try {
                trackWfProcessTemplateDeleteRecord(deletedObjectsInfo, deletedObject);
            } catch (WTPropertyVetoException e) {
                // The veto exception is wrapped as a WTException. The first failure stops tracking
                // of the remaining templates in the event.
                throw new WTException(e);
            }
        }
        return (deletedObjectsInfo);
    }

    /**
     * Event key of the persistence manager pre-remove event
     */
    private static final String PRE_REMOVE = PersistenceManagerEvent.generateEventKey("PRE_REMOVE");

    /**
     * Method to track delete information into delete object info
     *
     * @param deletedObjectInfo info about object deleted
     * @param wfProcessTemplate template of deleted object
     * @throws WTPropertyVetoException property veto exception
     * @throws WTException exception thrown while building the record
     */
    private void trackWfProcessTemplateDeleteRecord(Map<Persistable, BACDeleteRecord> deletedObjectInfo, WfProcessTemplate wfProcessTemplate)
            throws WTPropertyVetoException, WTException {
        //Check is it's only working copy being deleted, if yes it should not be tracked
        if (WorkInProgressHelper.isWorkingCopy(wfProcessTemplate)) {
            // A working copy being deleted produces no delete record.
            if (logger.isDebugEnabled()) {
                logger.debug(" Working copy ignored " + wfProcessTemplate.getDisplayIdentity());
            }
            return;
        }
        //Create the delete info for the container of the template
        final BACDeleteInfo deleteInfo = BACDeleteInfo.newBacDeleteInfo(wfProcessTemplate.getContainerReference(), null, null);
        // The identity delegate is looked up by the "WfProcessTemplate" selector, and its message
        // becomes the record's object identity.
        BACIdentityDelegate identityDelegate = (BACIdentityDelegate) DefaultServiceProvider.getService(BACIdentityDelegate.class, "WfProcessTemplate");
        //Set the object identity message
        deleteInfo.setObjectIdentity(identityDelegate.getIdentityMessageFromObject(wfProcessTemplate));
        //Create the "BACWfTemplateDeleteRecord" object to store the deleted info
        final BACWfTemplateDeleteRecord wfProcessTemplateInfo =
                BACWfTemplateDeleteRecord.newBACWfTemplateDeleteRecord(ObjectReference.newObjectReference(wfProcessTemplate), deleteInfo);
        //set the respective fields of the delete record
        wfProcessTemplateInfo.setName(wfProcessTemplate.getName());
        wfProcessTemplateInfo.setIsEnabled(Boolean.toString(wfProcessTemplate.isEnabled()));
        wfProcessTemplateInfo.setDomainRef(wfProcessTemplate.getDomainRef());
        final WTPrincipalReference modifier = wfProcessTemplate.getModifier();
        // If the modifier reference is null, the modifier name, email and Dn stay unset. The same
        // holds for the creator below.
        if (modifier != null) {
            if (logger.isDebugEnabled()) {
                logger.debug(" Modifier Principal reference " + modifier);
            }
            setModifier(wfProcessTemplateInfo, modifier.getName(), modifier.getEMail(), IxbHndHelper.getUfidOfObject(modifier.getPrincipal()));
        }
        final WTPrincipalReference creator = wfProcessTemplate.getCreator();
        if (creator != null) {
            if (logger.isDebugEnabled()) {
                logger.debug(" Creator Principal reference " + creator);
            }
            setCreator(wfProcessTemplateInfo, creator.getName(), creator.getEMail(), IxbHndHelper.getUfidOfObject(creator.getPrincipal()));
        }
        wfProcessTemplateInfo.setContainerPath(IxbHndHelper.getPathOfContainer(wfProcessTemplate.getContainerReference()));
        // Keyed by the template itself. A template appearing twice overwrites its earlier record.
        deletedObjectInfo.put(wfProcessTemplate, wfProcessTemplateInfo);
        if (logger.isDebugEnabled()) {
            logger.debug(" track deletion of Workflow process template ends " + deletedObjectInfo);
        }
    }

    /**
     * method to set modifier name of the object in Delete Record
     *
     * @param wfProcessTemplateInfo process template information stored in delete object
     * @param name modifier name
     * @param email modifier email
     * @param ufid modifier ufid
     * @throws WTPropertyVetoException exception raised while setting a value
     * @throws WTException exception raised while setting a value
     */
    private void setModifier(BACWfTemplateDeleteRecord wfProcessTemplateInfo, String name, String email, String ufid) throws WTPropertyVetoException, WTException {
        // The Dn field receives the principal's ufid.
        wfProcessTemplateInfo.setModifier(name);
        wfProcessTemplateInfo.setModifierEmail(email);
        wfProcessTemplateInfo.setModifierDn(ufid);
    }

    /**
     * method to set creator name of the object in Delete Record
     *
     * @param wfProcessTemplateInfo process template information stored in delete object
     * @param name creator name
     * @param email creator email
     * @param ufid creator ufid
     * @throws WTPropertyVetoException exception raised while setting a value
     * @throws WTException exception raised while setting a value
     */
    private void setCreator(BACWfTemplateDeleteRecord wfProcessTemplateInfo, String name, String email, String ufid) throws WTPropertyVetoException, WTException {
        wfProcessTemplateInfo.setCreator(name);
        wfProcessTemplateInfo.setCreatorEmail(email);
        wfProcessTemplateInfo.setCreatorDn(ufid);
    }

}
