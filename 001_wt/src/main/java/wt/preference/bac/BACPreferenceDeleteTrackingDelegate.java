/*
 * Builds, for a persistence event carrying the PRE_REMOVE key, a map from each preference object
 * in the event's collection to a delete record describing it. getDeleteInfo walks the event target
 * once per preference type, and each per-type tracker does the same three steps: it looks up a
 * BACIdentityDelegate service by a selector name, wraps that delegate's identity message in a
 * BACDeleteInfo built on WTContainerHelper.getExchangeRef(), and fills a type-specific record with
 * object ids, names, visibility and a container path. Definition, category, client and link
 * records all get the fixed path "/", while instance and multi-valued value records take the path
 * of the instance's container when it has one. All trackers write into the single map created by
 * getDeleteInfo, keyed by the deleted object itself.
 */
package wt.preference.bac;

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
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.ixb.bac.BACIdentityDelegate;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.log4j.LogR;
import wt.org.WTUser;
import wt.preference.MultiValuedPreferenceInstance;
import wt.preference.PreferenceCategory;
import wt.preference.PreferenceCategoryDefinition;
import wt.preference.PreferenceClient;
import wt.preference.PreferenceClientDefinition;
import wt.preference.PreferenceDefinition;
import wt.preference.PreferenceInstance;
import wt.services.applicationcontext.implementation.DefaultServiceProvider;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * Class to identify deleted preference objects and record their delete information.
 **/
public class BACPreferenceDeleteTrackingDelegate implements BACDeleteTrackingDelegate{
	/**
	 * Container path written into every definition, category, client and link record; the two
	 * instance trackers never use it and set a path only from the instance's own container.
	 */
	private static final String SITE_CONTAINER_PATH = "/";
	
	private static Logger logger = LogR.getLogger(BACPreferenceDeleteTrackingDelegate.class.getName());
	
	/**
	 * Key compared with each incoming event's key; only events carrying this key yield records,
	 * and any other key gets back an empty map.
	 */
	private static final String PRE_REMOVE = PersistenceManagerEvent.generateEventKey("PRE_REMOVE");

	/**
	 * Returns null for a null event but an empty map for an event with another key, so callers
	 * must handle both results. The event must be a KeyedEvent whose target is a WTCollection, or
	 * the casts below throw ClassCastException. Example: a target holding two PreferenceInstances
	 * and one PreferenceCategory yields three entries, each keyed by its own object.
	 */
	@Override
	public Map<Persistable, BACDeleteRecord> getDeleteInfo(Object event) throws WTException {
		if(event == null) {
			logger.error("Unexpceted behaviour :: getDeleteInfo invoked with event null");
			return null;
		}

		// Created before the key check so that non-matching events still get a non-null, empty
		// result.
		Map<Persistable,BACDeleteRecord> trackedDeletedObjects = new HashMap<Persistable,BACDeleteRecord>();
		KeyedEvent keyedEvent = (KeyedEvent) event;
		if(!keyedEvent.getEventKey().equals(PRE_REMOVE))
			return trackedDeletedObjects;

		WTCollection collection = (WTCollection)keyedEvent.getEventTarget();
		try{
			// Each of the seven passes picks out only the members of one preference type, so a
			// mixed collection is handled type by type; a type with no members simply skips its
			// loop.
			for(Iterator<PreferenceInstance> i = collection.persistableIterator(PreferenceInstance.class, false);i.hasNext();) {
				PreferenceInstance preferenceInstance = i.next();
				if (logger.isTraceEnabled())
				  logger.trace("Deleted instance " + preferenceInstance);
				// The tracker adds to trackedDeletedObjects directly; nothing is returned, so the
				// shared map is the only output of each pass.
				trackDeletedPreferenceInstance(trackedDeletedObjects,preferenceInstance);
			}
			
			// Definitions are tracked after instances; the instance records already copied the
			// definition's name and id, so they do not depend on this pass.
			for(Iterator<PreferenceDefinition> i = collection.persistableIterator(PreferenceDefinition.class, false);i.hasNext();) {
				PreferenceDefinition prefDefinition = i.next();
				if (logger.isTraceEnabled())
				  logger.trace("Deleted definition " + prefDefinition);
				trackDeletedPreferenceDefinition(trackedDeletedObjects,prefDefinition);
			}
			
			for(Iterator<PreferenceCategory> i = collection.persistableIterator(PreferenceCategory.class, false);i.hasNext();) {
				PreferenceCategory prefCategory = i.next();
				if (logger.isTraceEnabled())
				  logger.trace("Deleted Category " + prefCategory);
				trackDeletedPreferenceCategory(trackedDeletedObjects, prefCategory);
			}
			
			// Clients and their definition links follow categories; each link record below stores
			// ids and names of both ends, so the order of these passes does not change any
			// record's content.
			for(Iterator<PreferenceClient> i = collection.persistableIterator(PreferenceClient.class, false);i.hasNext();) {
				PreferenceClient prefClient = i.next();
				if (logger.isTraceEnabled())
				  logger.trace("Deleted client " + prefClient);
				trackDeletedPreferenceClient(trackedDeletedObjects, prefClient);
			}
			
			for(Iterator<PreferenceClientDefinition> i = collection.persistableIterator(PreferenceClientDefinition.class, false);i.hasNext();) {
				PreferenceClientDefinition prefClientDef = i.next();
				if (logger.isTraceEnabled())
				  logger.trace("Deleted client Definition " + prefClientDef);
				trackDeletedPreferenceClientDefinition(trackedDeletedObjects, prefClientDef);
			}
			
			for(Iterator<PreferenceCategoryDefinition> i = collection.persistableIterator(PreferenceCategoryDefinition.class, false);i.hasNext();) {
				PreferenceCategoryDefinition prefCategoryDef = i.next();
				if (logger.isTraceEnabled())
				  logger.trace("Deleted category Definition " + prefCategoryDef);
				trackDeletedPreferenceCategoryDefinition(trackedDeletedObjects, prefCategoryDef);
			}
			
			// Multi-valued instance records are stored under the value objects themselves, so
			// they do not replace any record the instance pass made for their owning instance.
			for(Iterator<MultiValuedPreferenceInstance> i = collection.persistableIterator(MultiValuedPreferenceInstance.class, false);i.hasNext();) {
				MultiValuedPreferenceInstance multiValPrefInstance = i.next();
				if (logger.isTraceEnabled())
				  logger.trace("Deleted multivaled instance " + multiValPrefInstance);
				trackDeletedMultiValuedPreferenceInstance(trackedDeletedObjects, multiValPrefInstance);
			}
		}catch(WTPropertyVetoException exception){
			exception.printStackTrace();
			throw new WTException(exception);
		}
		return trackedDeletedObjects;
	}

	/**
	 * Records a deleted client under its own reference with its object id as a decimal string, its
	 * name and the fixed site path. Example: a client whose object id is 4521 gets clientId "4521"
	 * and containerPath "/".
	 */
	private void trackDeletedPreferenceClient(Map<Persistable, BACDeleteRecord> trackedDeletedObjects,PreferenceClient client) throws WTPropertyVetoException, WTException{
		
		if (logger.isDebugEnabled())
			logger.debug("Client tracked " + client.getName());
		// The identity delegate is looked up on each call by the simple class name
		// "PreferenceClient"; the link trackers use fixed "Link..." selector names instead.
		BACIdentityDelegate identityDelegate = (BACIdentityDelegate)DefaultServiceProvider.getService(BACIdentityDelegate.class,PreferenceClient.class.getSimpleName());
		BACDeleteInfo deleteInfo = BACDeleteInfo.newBacDeleteInfo(WTContainerHelper.getExchangeRef(),null,null);
		// The identity message is added after the BACDeleteInfo is created, so the delegate lookup
		// above must succeed before any record can be built.
		deleteInfo.setObjectIdentity(identityDelegate.getIdentityMessageFromObject(client));
		PClientDeleteRecord deleteRecord = PClientDeleteRecord.newPClientDeleteRecord(ObjectReference.newObjectReference(client),deleteInfo);
		deleteRecord.setClientId(String.valueOf(client.getPersistInfo().getObjectIdentifier().getId()));
		deleteRecord.setClientName(client.getName());
		deleteRecord.setContainerPath(SITE_CONTAINER_PATH);
		// Keyed by the client object, so a second record for the same client in one event would
		// replace the first.
		trackedDeletedObjects.put(client, deleteRecord);
	}

	/*
	 * Track deleted preference values.
	 */
	private void trackDeletedMultiValuedPreferenceInstance(Map<Persistable, BACDeleteRecord> trackedDeletedObjects,MultiValuedPreferenceInstance mvPrefInstance) throws WTPropertyVetoException, WTException {
		// The identity comes from the multi-valued value's own delegate, while the definition,
		// user, container and client data below all come from the owning PreferenceInstance.
		BACIdentityDelegate identityDelegate = (BACIdentityDelegate)DefaultServiceProvider.getService(BACIdentityDelegate.class,MultiValuedPreferenceInstance.class.getSimpleName());
		BACDeleteInfo deleteInfo = BACDeleteInfo.newBacDeleteInfo(WTContainerHelper.getExchangeRef(),null,null);
		deleteInfo.setObjectIdentity(identityDelegate.getIdentityMessageFromObject(mvPrefInstance));
		MVPInstanceDeleteRecord deleteRecord = MVPInstanceDeleteRecord.newMVPInstanceDeleteRecord(ObjectReference.newObjectReference(mvPrefInstance),deleteInfo);
		
		// The owning instance is required: its definition and client are read unconditionally
		// below, whereas its user and container are each optional.
		PreferenceInstance prefInstance= mvPrefInstance.getPreferenceInstance();
		deleteRecord.setDefinitionName(prefInstance.getPreferenceDefinition().getName());
		deleteRecord.setVisibility(prefInstance.getPreferenceDefinition().getVisibility().toString());
		// The definition id here is taken from the instance's definition.
		deleteRecord.setDefinitionId(String.valueOf(prefInstance.getPreferenceDefinition().getPersistInfo().getObjectIdentifier().getId()));
		// The instance type is stored in its String.valueOf form, matching the single-valued
		// tracker.
		deleteRecord.setInstanceType(String.valueOf(prefInstance.getInstanceType()));
		
		WTUser wtUser = prefInstance.getWTUser();
		
		// User fields are filled only when the owning instance has a user; otherwise the record
		// carries no email, name or ufid.
		if(wtUser != null) {
			if(logger.isDebugEnabled())
				logger.debug("Instance of user " + wtUser.getName());
			deleteRecord.setUserEmail(wtUser.getEMail());
			deleteRecord.setUserName(wtUser.getName());
			// As in the single-valued path, the ufid is obtained from IxbHndHelper.
			String ufid = IxbHndHelper.getUfidOfObject(wtUser);
			// A missing ufid is logged at error level but does not stop the record, which then
			// keeps the user's email and name without a ufid.
			if(ufid != null)
				deleteRecord.setUserUfid(ufid);
			else
				logger.error("User doesnot have Ufid " + wtUser.getName());
		}
		
		WTContainer container = prefInstance.getWTContainer();
		// With no container, no path is set here at all, unlike the site-level records which
		// always receive "/".
		if(container != null) {
			if(logger.isDebugEnabled())
				logger.debug("Instance of Container " + container.getName());
			deleteRecord.setContainerPath(IxbHndHelper.getPathOfContainer(WTContainerRef.newWTContainerRef(container)));
		}
		
		deleteRecord.setClientId(String.valueOf(prefInstance.getClient().getPersistInfo().getObjectIdentifier().getId()));
		deleteRecord.setClientName(prefInstance.getClient().getName());
		// The value key is the only field taken from the value itself, so it is what tells apart
		// the records of several values sharing one owner; every other field above is copied from
		// the owner.
		deleteRecord.setValueKey(mvPrefInstance.getValueKey());
		// Keyed by the value object, so each deleted value keeps its own record.
		trackedDeletedObjects.put(mvPrefInstance, deleteRecord);
	}

	/**
	 * Link records carry both ends: the definition's id, name and visibility and the category's id
	 * and name, with the fixed site path.
	 */
	private void trackDeletedPreferenceCategoryDefinition(Map<Persistable, BACDeleteRecord> trackedDeletedObjects,PreferenceCategoryDefinition prefCategoryDefinition) throws WTPropertyVetoException, WTException{
		if (logger.isDebugEnabled())
			logger.debug("Category definition tracked " + prefCategoryDefinition.getDefinition().getName() + " to " + prefCategoryDefinition.getCategory().getName());
		// Uses the fixed selector "LinkPreferenceCategoryDefinition" rather than the class name;
		// BACPreferenceReportDelegate maps live category links to the same name.
		BACIdentityDelegate identityDelegate = (BACIdentityDelegate)DefaultServiceProvider.getService(BACIdentityDelegate.class,"LinkPreferenceCategoryDefinition");
	
		BACDeleteInfo deleteInfo = BACDeleteInfo.newBacDeleteInfo(WTContainerHelper.getExchangeRef(),null,null);
		deleteInfo.setObjectIdentity(identityDelegate.getIdentityMessageFromObject(prefCategoryDefinition));
		PCategoryLinkDeleteRecord deleteRecord = PCategoryLinkDeleteRecord.newPCategoryLinkDeleteRecord(ObjectReference.newObjectReference(prefCategoryDefinition),deleteInfo);
		deleteRecord.setDefinitionId(String.valueOf(prefCategoryDefinition.getDefinition().getPersistInfo().getObjectIdentifier().getId()));
		deleteRecord.setDefinitionName(prefCategoryDefinition.getDefinition().getName());
		deleteRecord.setVisibility(prefCategoryDefinition.getDefinition().getVisibility().toString());
		deleteRecord.setCategoryId(String.valueOf(prefCategoryDefinition.getCategory().getPersistInfo().getObjectIdentifier().getId()));
		deleteRecord.setCategoryName(prefCategoryDefinition.getCategory().getName());
		deleteRecord.setContainerPath(SITE_CONTAINER_PATH);
		trackedDeletedObjects.put(prefCategoryDefinition, deleteRecord);
	}

	/**
	 * Mirrors the category-link tracker for client links: the definition's id, name and
	 * visibility, the client's id and name, and the site path.
	 */
	private void trackDeletedPreferenceClientDefinition(Map<Persistable, BACDeleteRecord> trackedDeletedObjects,PreferenceClientDefinition prefClientDefinition)throws WTPropertyVetoException, WTException {
		if (logger.isDebugEnabled())
			logger.debug("Client definition tracked " + prefClientDefinition.getClient().getName() + " to " + prefClientDefinition.getDefinition().getName());
	
		// Fixed selector "LinkPreferenceClientDefinition", the same name the report delegate uses
		// for live client links.
		BACIdentityDelegate identityDelegate = (BACIdentityDelegate)DefaultServiceProvider.getService(BACIdentityDelegate.class,"LinkPreferenceClientDefinition");
		BACDeleteInfo deleteInfo = BACDeleteInfo.newBacDeleteInfo(WTContainerHelper.getExchangeRef(),null,null);
		deleteInfo.setObjectIdentity(identityDelegate.getIdentityMessageFromObject(prefClientDefinition));
		PClientLinkDeleteRecord deleteRecord = PClientLinkDeleteRecord.newPClientLinkDeleteRecord(ObjectReference.newObjectReference(prefClientDefinition),deleteInfo);
		deleteRecord.setDefinitionId(String.valueOf(prefClientDefinition.getDefinition().getPersistInfo().getObjectIdentifier().getId()));
		deleteRecord.setDefinitionName(prefClientDefinition.getDefinition().getName());
		deleteRecord.setVisibility(prefClientDefinition.getDefinition().getVisibility().toString());
		deleteRecord.setClientId(String.valueOf(prefClientDefinition.getClient().getPersistInfo().getObjectIdentifier().getId()));
		deleteRecord.setClientName(prefClientDefinition.getClient().getName());
		deleteRecord.setContainerPath(SITE_CONTAINER_PATH);
		trackedDeletedObjects.put(prefClientDefinition, deleteRecord);
	}

	/**
	 * Records a deleted category by its object id as a string, its name and the site path.
	 */
	private void trackDeletedPreferenceCategory(Map<Persistable, BACDeleteRecord> trackedDeletedObjects,PreferenceCategory prefCategory) throws WTPropertyVetoException, WTException {
		if (logger.isDebugEnabled())
			logger.debug("Category tracked " + prefCategory.getName());
		BACIdentityDelegate identityDelegate = (BACIdentityDelegate)DefaultServiceProvider.getService(BACIdentityDelegate.class,PreferenceCategory.class.getSimpleName());
		BACDeleteInfo deleteInfo = BACDeleteInfo.newBacDeleteInfo(WTContainerHelper.getExchangeRef(),null,null);
		deleteInfo.setObjectIdentity(identityDelegate.getIdentityMessageFromObject(prefCategory));
		PCategoryDeleteRecord deleteRecord = PCategoryDeleteRecord.newPCategoryDeleteRecord(ObjectReference.newObjectReference(prefCategory),deleteInfo);
		deleteRecord.setCategoryId(String.valueOf(prefCategory.getPersistInfo().getObjectIdentifier().getId()));
		deleteRecord.setCategoryName(prefCategory.getName());
		deleteRecord.setContainerPath(SITE_CONTAINER_PATH);
		trackedDeletedObjects.put(prefCategory, deleteRecord);
	}

	/**
	 * Records a deleted definition by its object id, visibility in toString form, name and the
	 * site path; no client or category data is stored.
	 */
	private void trackDeletedPreferenceDefinition(Map<Persistable, BACDeleteRecord> trackedDeletedObjects,PreferenceDefinition prefDefinition) throws WTPropertyVetoException, WTException{
		if (logger.isDebugEnabled())
			logger.debug("Definition tracked " + prefDefinition.getName());
	    BACIdentityDelegate identityDelegate = (BACIdentityDelegate)DefaultServiceProvider.getService(BACIdentityDelegate.class,PreferenceDefinition.class.getSimpleName());
	    BACDeleteInfo deleteInfo = BACDeleteInfo.newBacDeleteInfo(WTContainerHelper.getExchangeRef(),null,null);
	    deleteInfo.setObjectIdentity(identityDelegate.getIdentityMessageFromObject(prefDefinition));
	    PDefinitionDeleteRecord deleteRecord = PDefinitionDeleteRecord.newPDDeleteRecord(ObjectReference.newObjectReference(prefDefinition),deleteInfo);
		deleteRecord.setDefinitionId(String.valueOf(prefDefinition.getPersistInfo().getObjectIdentifier().getId()));
		deleteRecord.setVisibility(prefDefinition.getVisibility().toString());
		deleteRecord.setDefinitionName(prefDefinition.getName());
		deleteRecord.setContainerPath(SITE_CONTAINER_PATH);
		trackedDeletedObjects.put(prefDefinition, deleteRecord);
	}

	/*
	 * Records the required information of the deleted instance in the given map.
	 */
	private void trackDeletedPreferenceInstance(
			Map<Persistable, BACDeleteRecord> trackedDeletedObjects,
			PreferenceInstance preferenceInstance) throws WTPropertyVetoException, WTException{
		// The field set matches the multi-valued tracker apart from the value key, so a field
		// added to one record type usually belongs in the other too.
		BACIdentityDelegate identityDelegate = (BACIdentityDelegate)DefaultServiceProvider.getService(BACIdentityDelegate.class,PreferenceInstance.class.getSimpleName());
		BACDeleteInfo deleteInfo = BACDeleteInfo.newBacDeleteInfo(WTContainerHelper.getExchangeRef(),null,null);
		deleteInfo.setObjectIdentity(identityDelegate.getIdentityMessageFromObject(preferenceInstance));
		PInstanceDeleteRecord deleteRecord = PInstanceDeleteRecord.newPIDeleteRecord(ObjectReference.newObjectReference(preferenceInstance),deleteInfo);
		deleteRecord.setDefinitionName(preferenceInstance.getPreferenceDefinition().getName());
		deleteRecord.setDefinitionId(String.valueOf(preferenceInstance.getPreferenceDefinition().getPersistInfo().getObjectIdentifier().getId()));
		// Visibility comes from the definition, not the instance, and is stored as its toString
		// form.
		deleteRecord.setVisibility(preferenceInstance.getPreferenceDefinition().getVisibility().toString());
		deleteRecord.setInstanceType(String.valueOf(preferenceInstance.getInstanceType()));
		
		WTUser wtUser = preferenceInstance.getWTUser();
		
		if(wtUser != null) {
			if(logger.isDebugEnabled())
				logger.debug("Instance of user " + wtUser.getName());
			deleteRecord.setUserEmail(wtUser.getEMail());
			deleteRecord.setUserName(wtUser.getName());
			String ufid = IxbHndHelper.getUfidOfObject(wtUser);
			// As in the multi-valued path, a null ufid only logs an error and leaves the user's
			// email and name in place.
			if(ufid!= null)
				deleteRecord.setUserUfid(ufid);
			else
				logger.error("User doesnot have Ufid " + wtUser.getName());
		}
		
		WTContainer container = preferenceInstance.getWTContainer();
		// Without a container, no path is written here, unlike the site-level records which get
		// "/".
		if(container != null) {
			if(logger.isDebugEnabled())
				logger.debug("Instance of Container " + container.getName());
			deleteRecord.setContainerPath(IxbHndHelper.getPathOfContainer(WTContainerRef.newWTContainerRef(container)));
		}
		
		// The client is read without a null check, so every tracked instance must have a client.
		deleteRecord.setClientId(String.valueOf(preferenceInstance.getClient().getPersistInfo().getObjectIdentifier().getId()));
		deleteRecord.setClientName(preferenceInstance.getClient().getName());
		
		// Keyed by the instance, so it cannot clash with multi-valued records keyed by their value
		// objects.
		trackedDeletedObjects.put(preferenceInstance, deleteRecord);
	}

}
