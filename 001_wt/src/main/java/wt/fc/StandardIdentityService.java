/*
 * Changes the identity of objects in batches. Every object in a batch is announced in a single
 * PRE_CHANGE_IDENTITY event carrying the MODIFY_IDENTITY permission. Each identity is then set,
 * and a POST_CHANGE_IDENTITY event follows with the same objects. A single change goes through the
 * same path.
 */
package wt.fc;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import wt.access.AccessPermission;
import wt.fc.collections.WTArrayList;
import wt.services.ManagerService;
import wt.services.StandardManager;
import wt.util.WTException;

/**
 * The standard identity service. The changes of one call are announced together by a
 * PRE_CHANGE_IDENTITY event (which needs MODIFY_IDENTITY on the objects), applied through
 * IdentityHelper.setIdentity, and followed by a POST_CHANGE_IDENTITY event.
 */
public class StandardIdentityService extends StandardManager implements IdentityService, Serializable {

   static final long serialVersionUID = 1;
   private static final String CLASSNAME = StandardIdentityService.class.getName();

   public String getConceptualClassname() {
      return CLASSNAME;
   }

   public static StandardIdentityService newStandardIdentityService() throws WTException {
      StandardIdentityService instance = new StandardIdentityService();
      // The factory runs initialize before handing out the instance.
      instance.initialize();
      return instance;
   }

   public void registerEvents(ManagerService managerService) {
      // The type strings registered here must match the ones dispatch passes, or events of that
      // type have no registered branch.
      managerService.addEventBranch(IdentityServiceEvent.generateEventKey("PRE_CHANGE_IDENTITY"), IdentityServiceEvent.class.getName(), "PRE_CHANGE_IDENTITY");
      managerService.addEventBranch(IdentityServiceEvent.generateEventKey("POST_CHANGE_IDENTITY"), IdentityServiceEvent.class.getName(), "POST_CHANGE_IDENTITY");
   }

   public void changeIdentities(Map identities) throws WTException {
      // The list holds the map's keys as given, whether objects or references, and both events
      // carry this same list.
      WTArrayList objects = new WTArrayList(identities.size());
      for (Iterator i = identities.keySet().iterator(); i.hasNext();)
         objects.add(i.next());
      // The permission map ties MODIFY_IDENTITY to every key in the batch.
      Map permissions = new HashMap();
      permissions.put(AccessPermission.MODIFY_IDENTITY, objects);
      // This event is dispatched before any identity is set. If dispatching throws, no object in
      // the batch is changed.
      dispatch("PRE_CHANGE_IDENTITY", objects, permissions);
      for (Iterator i = identities.entrySet().iterator(); i.hasNext();) {
         Map.Entry entry = (Map.Entry) i.next();
         Object key = entry.getKey();
         // A reference key is resolved to its object, while any other key is used as the
         // Identified object itself.
         Identified obj = (Identified) (key instanceof WTReference ? ((WTReference) key).getObject() : key);
         IdentityHelper.setIdentity(obj, (IdentificationObject) entry.getValue());
      }
      dispatch("POST_CHANGE_IDENTITY", objects, permissions);
   }

   /**
    * A single change is wrapped as a one-entry map so that it gets the same events and permission
    * check as a batch. The same object that was passed in is returned.
    */
   public Identified changeIdentity(Identified object, IdentificationObject identity) throws WTException {
      Map identities = new HashMap();
      identities.put(object, identity);
      changeIdentities(identities);
      return object;
   }

   private void dispatch(String type, WTArrayList objects, Map permissions) throws WTException {
      // With no manager service, or an empty batch, no event is sent, but changeIdentities still
      // sets the identities.
      if (getManagerService() == null || objects.isEmpty())
         return;
      IdentityServiceEvent event = new IdentityServiceEvent(type, objects, permissions);
      getManagerService().dispatchVetoableMultiObjectEvent(event, event.getEventKey());
   }
}
