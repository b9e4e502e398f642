/*
 * Exports and imports multi-valued preference entries, each holding a value key, an optional value
 * and a lock flag under a parent preference instance. Export writes the parent's definition name,
 * then an identity block with the parent's oid, its container path or user name, client name, key,
 * value and lock. Lookup, update and conflict checking take a BAC path when the importer is in BAC
 * mode and otherwise defer to the superclass. Creation builds objects from element fields, and
 * storage persists them in one batch, adding BAC report entries and timestamp updates. The BAC
 * lookup matches elements by object identifier first, then by parent instance plus value key, and
 * its results feed both updates and conflict checks.
 */
package wt.preference.ixb.handlers.forclasses;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import wt.clients.ixb.ixbResource;
import wt.facade.ixb.IxbElement;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTList;
import wt.fc.collections.WTSet;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.ixb.bac.BACIXBHelper;
import wt.ixb.bac.BACIXHandlerIfc;
import wt.ixb.conflictFramework.conflictResolution.IXBConflictType;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.ClassExporterImporterTemplate;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.imp.IXBImpConflict;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.org.WTUser;
import wt.pom.Transaction;
import wt.preference.MultiValuedPreferenceInstance;
import wt.preference.PreferenceHelper;
import wt.preference.PreferenceInstance;
import wt.preference.PreferenceIxbHelper;
import wt.preference.PreferenceUtilityForExpImp;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;

/**
 * Import handler for the MVPreferenceInstance root tag; it also implements the BAC handler
 * interface, whose type and identity-selector strings are supplied by getObjectType and
 * getSelectorForIdentityDelegate.
 */
@ExportableType(handlerType = "Class", className = MultiValuedPreferenceInstance.class, rootTag = "MVPreferenceInstance", generateCode = true, superClass = ClassExporterImporterTemplate.class)
public class ExpImpForMultiValuedPreferenceInstance
		extends _ExpImpForMultiValuedPreferenceInstance implements BACIXHandlerIfc {

	/**
	 * The three keys below name the lists in the map built by
	 * findAmongExistingObjectsInternalForBAC: pairs matched by object identifier, pairs matched by
	 * business identity, and both combined.
	 */
	private static final String FOUNDBYID = "FOUNDBYID";
	private static final String FOUNDBYBUSINESSID = "FOUNDBYBUSINESSID";
	private static final String ALLOBJECTS = "ALLOBJECTS";
	private static final String CLASSNAME = ExpImpForMultiValuedPreferenceInstance.class.getName();
	private static Logger logger = LogR.getLogger(CLASSNAME);

	@Override
	public void exportAttributes(Object instance, IxbElement element, Exporter exporter) throws WTException {
		exportMVPreferenceInstance((MultiValuedPreferenceInstance)instance, element, exporter);
	}

	/**
	 * This method exports the MultiValuedPreferenceInstance object.
	 * @param obj the object which needs to be exported
	 * @param element the element whose attributes needs to be filled with the object attributes.
	 * @param exporter exporter parameter
	 * @throws WTException if there is some problem.
	 */
	private void exportMVPreferenceInstance(final MultiValuedPreferenceInstance obj,
			   final IxbElement element, final Exporter exporter)
					throws WTException {
		if(logger.isInfoEnabled()) {
			logger.info("In ExpImpForMultiValuedPreferenceInstance/exportMVPreferenceInstance......Exporting MultiValuedPreferenceInstance ");
		}

		PreferenceInstance prefInstance = obj.getPreferenceInstance();

		// When the entry has no parent instance, nothing at all is written to the element.
		if (prefInstance != null) {
			element.addValue("name", prefInstance.getPreferenceDefinition().getName());
			// The BAC helper returns the identity sub-element; the remaining fields go there
			// rather than on the top-level element.
			IxbElement identityElement = PreferenceIxbHelper.setBACInfo(element, obj, exporter);
			
			// The parent's object identifier string is written so the target side can locate the
			// parent.
			identityElement.addValue("instanceOid", prefInstance.getPersistInfo().getObjectIdentifier().toString());

			// instance type 8: container level
			if(prefInstance.getInstanceType().intValue() == 8) {
				identityElement.addValue("objectContainerPath", WTContainerHelper.getPath(WTContainerRef.newWTContainerRef(prefInstance.getWTContainer())));
			}
			// instance type 16: user level
			if(prefInstance.getInstanceType().intValue() == 16) {
				identityElement.addValue("username", prefInstance.getWTUser().getName());
			}

			if(prefInstance.getClient() != null) {
				identityElement.addValue("clientName", prefInstance.getClient().getName());
			}

			identityElement.addValue("valuekey", obj.getValueKey());
			// Value and lock are written only when non-null; on import a missing lock reads back
			// as FALSE.
			if (obj.getValueValue()!= null) {
				identityElement.addValue( "value" , obj.getValueValue() );
			}

			if (obj.getLocked() != null) {
				identityElement.addValue( "locked", obj.getLocked().booleanValue());
			}
		}
	}
	
	@Override
	public int getImportPriority() throws WTException{
		return 56;
	}
	
	/**
	 * Builds an unsaved entry from the element; storeObjects persists it later. The parent is
	 * resolved by business identity from this single element, and the first pair returned is used.
	 */
	@Override
	public Object createObject(final IxbElement element,
			final Importer importer) throws WTException {


		String valuekey = element.getElement("valuekey").getValue();
		String value = element.getValue("value");
		String lockVal  = element.getValue("locked");
		// Boolean.valueOf yields TRUE only for "true" in any letter case, so "yes" or "1" becomes
		// FALSE, as does a missing value.
		Boolean lock = lockVal == null ? Boolean.FALSE : Boolean.valueOf(lockVal);

		List<IxbElement> elementList = new ArrayList<IxbElement>();
		elementList.add(element);

		IxbHndHelper.ElementObjectPair prefInstancePair;
		List<IxbHndHelper.ElementObjectPair> prefInstancePairList;
		prefInstancePairList = (List<IxbHndHelper.ElementObjectPair>) PreferenceIxbHelper.findPreferenceInstanceByBusinessIdentity(elementList);
		prefInstancePair = prefInstancePairList.get(0);

		PreferenceInstance prefInstance = (PreferenceInstance) prefInstancePair.object;
		MultiValuedPreferenceInstance mvPrefrenceInstance =
			MultiValuedPreferenceInstance.newMultiValuedPreferenceInstance();
		try {
			mvPrefrenceInstance.setValueKey(valuekey);
			mvPrefrenceInstance.setValueValue(value);
			mvPrefrenceInstance.setLocked(lock);
			mvPrefrenceInstance.setPreferenceInstance(prefInstance);

			if (logger.isTraceEnabled()) {
				logger.trace("Creating a new Multivalue PreferenceInstance object.");
				logger.trace("valuekey    :" + valuekey);
				logger.trace("value       :" + value);
				logger.trace("lock        :" + lock);
			}
		} catch (WTPropertyVetoException e) {
			logger.error("Some error occured while creating the MultiValuedPreferenceInstance object");
			throw new WTException(e);
		}

		return mvPrefrenceInstance;
	}
	
	/**
	 * In non-BAC mode the superclass performs the update; the BAC path below overwrites key,
	 * value, lock and parent on each matched object and persists them.
	 */
	@Override
	public WTList updateObjects(List<IxbHndHelper.ElementObjectPair> elementPairs, Importer imp) throws WTException{
		if(!BACIXBHelper.isBAC(imp)){
			return super.updateObjects(elementPairs, imp);
		}
		else{
			// All parent instances are resolved in one batch up front and looked up per element
			// inside the loop.
			Map preferenceInstanceMap = getPreferenceInstances(elementPairs);

			List elementObjectPairsToBeReturned = new ArrayList();
			WTList storedList = null;
			int num = elementPairs == null ? 0 : elementPairs.size();
			List objectsToBeUpdated = new ArrayList();
			for(int i = 0 ; i < num ; i++){
				IxbHndHelper.ElementObjectPair tempPair = elementPairs.get(i);
				MultiValuedPreferenceInstance object = (MultiValuedPreferenceInstance)tempPair.object;
				IxbElement currentElement = tempPair.element;

				String valuekey = currentElement.getElement("valuekey").getValue();
				String value = currentElement.getValue("value");
				String lockVal  = currentElement.getValue("locked");
				Boolean lock = lockVal == null ? Boolean.FALSE : Boolean.valueOf(lockVal);

				if(BACIXBHelper.isBAC(imp)){
					WTMessage message = new WTMessage(ixbResource.class.getName(), "325", null);
					// The report entry is written before the setters run, so a later veto still
					// leaves UPDATE_SUCCESSFUL recorded for this element.
					populateStatusObjTypeInImportReport(currentElement, message.getLocalizedMessage(), "UPDATE_SUCCESSFUL") ;
				}

				try{
					object.setValueKey(valuekey);
					object.setValueValue(value);
					object.setLocked(lock);
					object.setPreferenceInstance((PreferenceInstance) preferenceInstanceMap.get(currentElement));
					objectsToBeUpdated.add(object);
					//no need to update the objectIdentifier of the currentElement as this is an update case.

				} catch (WTPropertyVetoException e) {
					logger.error("Some error occured while updating the MVPreferenceInstance.");
					throw new WTException(e);
				}
				
				// Stored objects are paired with elements by position, j indexing elementPairs, so
				// the helper is expected to return objects in the order they were passed.
				storedList = PreferenceIxbHelper.createOrUpdateMultiValuePreferenceInstance(objectsToBeUpdated);
				IxbElement elementToBeReturned = null;
				MultiValuedPreferenceInstance storedObj = null;
				Iterator it = storedList.persistableListIterator();
				int j = 0;
				while(it.hasNext()){
					elementToBeReturned = elementPairs.get(j).element;
					storedObj = (MultiValuedPreferenceInstance)it.next();
					elementObjectPairsToBeReturned
					.add(new IxbHndHelper.ElementObjectPair(elementToBeReturned, storedObj));
					j++;
				}
				// The modify stamps are replaced by the ones carried in each element's BACInfo, so
				// the target keeps the source's modification time.
				updateModifyTimeStamp(elementPairs, imp);
				if(logger.isTraceEnabled()) {
					logger.trace("MVPreference Instance " + object + " updated.");
				}
			}
		
			
			return storedList;
		}
	}

	/**
	 * Maps each element to its resolved parent instance in one batch query; an element whose
	 * parent is not found maps to whatever object the helper paired with it, which may be null.
	 */
	private Map<IxbElement, PreferenceInstance> getPreferenceInstances(
			List<IxbHndHelper.ElementObjectPair> elementPairs) throws WTException {
		List elementList = new ArrayList();
		Map preferenceInstanceMap = new HashMap();
		for(IxbHndHelper.ElementObjectPair pair : elementPairs){
			elementList.add(pair.element);
		}
		List<IxbHndHelper.ElementObjectPair> prefInstancePairList = (List<IxbHndHelper.ElementObjectPair>) PreferenceIxbHelper.findPreferenceInstanceByBusinessIdentity(elementList);

		for(IxbHndHelper.ElementObjectPair pair : prefInstancePairList){
			preferenceInstanceMap.put(pair.element, (PreferenceInstance)pair.object);
		}
		return preferenceInstanceMap;
	}
	
	@Override
	protected List<IxbHndHelper.ElementObjectPair> findAmongExistingObjectsInternal(
			final List<IxbElement> elements, final Importer imp)
			throws WTException {


		List<IxbHndHelper.ElementObjectPair> objs= null;

		// In BAC mode only the combined list is returned, with business-identity matches first and
		// id matches after.
		if(BACIXBHelper.isBAC(imp)){
			objs = (List) findAmongExistingObjectsInternalForBAC(elements, imp, false).get(ALLOBJECTS);
		}
		else {
			return super.findAmongExistingObjectsInternal(elements,imp);
		}

		return objs;
	}

	/**
	 * Access enforcement is switched off for the searches and restored in the finally block even
	 * when a search throws. lookForExactMatchedPref is true only when called from conflict
	 * checking.
	 */
	private Map<String, List<IxbHndHelper.ElementObjectPair>> findAmongExistingObjectsInternalForBAC(
			final List<IxbElement> elements, final Importer imp, boolean lookForExactMatchedPref) throws WTException {
		Map map = new HashMap();

		List objs2BeReturned = new ArrayList();
		List remainingElements = new ArrayList();
		Object prefInstanceObj = null;
		List foundByBusinessIdentity = new ArrayList();
		List objs= null;

		boolean prevMode = SessionServerHelper.manager.setAccessEnforced(false);
		//search by objectIdentifier.  
		try{
			// findAdminObjects fills remainingElements with the elements it could not match by
			// identifier, and only those go on to the business-identity search.
			objs = IxbHndHelper.findAdminObjects(elements, imp, remainingElements, this);
			map.put(FOUNDBYID,objs);
			
			//when checking conflicts, only tracked or independent modes search the remaining elements by business identity;
			//in other modes they are paired with null. Otherwise they are always searched by business identity.
			if(lookForExactMatchedPref){
				if(BACIXBHelper.isTracked(imp) || BACIXBHelper.isIndependent(imp)) {
					foundByBusinessIdentity.addAll(findObjectByBusinessIdentity(remainingElements, imp));
				}
				else{
					for(int i=0;i<remainingElements.size();i++){
						IxbHndHelper.ElementObjectPair elementPair = new IxbHndHelper.ElementObjectPair((IxbElement)remainingElements.get(i), null);
						foundByBusinessIdentity.add(elementPair);
					}
				}
			}
			else{
				foundByBusinessIdentity.addAll(findObjectByBusinessIdentity(remainingElements, imp));
				
			}
			map.put(FOUNDBYBUSINESSID,foundByBusinessIdentity);
			
			// The combined list is put into the map before it is filled; the map holds the same
			// list, so it sees the additions.
			map.put(ALLOBJECTS,objs2BeReturned);
			objs2BeReturned.addAll(foundByBusinessIdentity);
			objs2BeReturned.addAll(objs);
			
		}
		finally{
			SessionServerHelper.manager.setAccessEnforced(prevMode);
		}

		return map;
	}

	/**
	 * Builds one query for all elements, ORing a (parent id AND value key) condition per element,
	 * and pairs each element with its match or with null.
	 */
	private Collection<? extends IxbHndHelper.ElementObjectPair> findObjectByBusinessIdentity(
			List<IxbElement> remainingElements, Importer imp) throws WTException {
	
		Collection foundByBusinessIdentity = new ArrayList();
		// A copy is taken so removing matched elements does not change the caller's list.
		List elements = new ArrayList(remainingElements);
		List<IxbHndHelper.ElementObjectPair> prefInstancePairList;
		boolean addAndInPreference = false;
		Map val2ElementMap = new HashMap();
		String valuekey = null;
		IxbElement element = null;
		Object prefInstanceObj = null;

		QuerySpec qs = new QuerySpec(MultiValuedPreferenceInstance.class);
		prefInstancePairList = (List)PreferenceIxbHelper.findPreferenceInstanceByBusinessIdentity(remainingElements);
		for(IxbHndHelper.ElementObjectPair prefInstanceElementPair : prefInstancePairList) {
			element = ((IxbElement)prefInstanceElementPair.element);
			prefInstanceObj = prefInstanceElementPair.object;
			// Elements whose parent instance cannot be resolved add no condition and end up paired
			// with null below.
			if(prefInstanceObj == null) {
				continue;
			}
			valuekey = element.getValue("valuekey");
			// The key joins the parent id and value key, so parent id 1234 with key "A" gives
			// "1234:A"; results are looked up with the same format.
			val2ElementMap.put(((PreferenceInstance)prefInstanceObj).getPersistInfo().getObjectIdentifier().getId() + ":" + valuekey, element);
			//join the conditions of several elements with OR
			if(addAndInPreference){
				qs.appendOr();
			}

			Long id = ((PreferenceInstance)prefInstanceObj).getPersistInfo().getObjectIdentifier().getId();
			qs.appendWhere(new SearchCondition(MultiValuedPreferenceInstance.class, "thePreferenceInstanceReference.key.id", "=", id), new int[0]);
			qs.appendAnd();
			qs.appendWhere(new SearchCondition(MultiValuedPreferenceInstance.class, "valueKey", "=", valuekey), new int[] {0});
			addAndInPreference = true;
		}
		

		// The query runs only when conditions were appended; if no element resolved a parent, no
		// query is issued and every element is paired with null.
		if(qs.getBindParameterCount() > 0) {
			QueryResult results = PersistenceHelper.manager.find(qs);
			while(results.hasMoreElements()) {
				Object resultObject = results.nextElement();
				MultiValuedPreferenceInstance mvpi = (MultiValuedPreferenceInstance)resultObject;
				// Results are matched back to elements by parent instance id and value key, and
				// val2ElementMap keeps only the last element put for each such pair.
				IxbElement elementFound = (IxbElement)val2ElementMap.get(mvpi.getPreferenceInstance().getPersistInfo().getObjectIdentifier().getId() + ":" + mvpi.getValueKey());
				elements.remove(elementFound);
				IxbHndHelper.ElementObjectPair elemPair = new IxbHndHelper.ElementObjectPair(elementFound, resultObject);
				foundByBusinessIdentity.add(elemPair);
				if(logger.isDebugEnabled()) {
					logger.debug("MV Preference instance found by business ID : " + mvpi.toString());
				}
				if(BACIXBHelper.isBAC(imp)){
					WTMessage message = new WTMessage(ixbResource.class.getName(), "330", null);
					// In BAC mode, message 330 records in the report cache that this element was
					// found by business identity.
					IxbHndHelper.populateSearchMechObjTypeInImportReportCache(elementFound, message.getLocalizedMessage(), this);
				}
			}
		}

		// Whatever was not matched by the query is paired with null, so every input element
		// appears in the result once or more.
		for(IxbElement elem : (List<IxbElement>)elements){
			IxbHndHelper.ElementObjectPair elementPair = new IxbHndHelper.ElementObjectPair(elem, null);
			foundByBusinessIdentity.add(elementPair);
		}
		return foundByBusinessIdentity;
	}
	
	/**
	 * Persists the created objects in one batch, then clears the caller's list and refills it with
	 * stored objects, so the returned list is the same instance as the argument.
	 */
	public List<IxbHndHelper.ElementObjectPair> storeObjects(
			final List<IxbHndHelper.ElementObjectPair> elementObjectPairList,
			final Importer imp) throws WTException {
		
        int num = elementObjectPairList == null ? 0 : elementObjectPairList.size();
        List objectsToBeStored = new ArrayList();
        // Elements are saved in a parallel list because the pair list is cleared before the stored
        // objects come back.
        List inputElements_ObjectsFound = new ArrayList();
        for(int i = 0 ; i < num ; i++){
            IxbHndHelper.ElementObjectPair tempPair = 
                (IxbHndHelper.ElementObjectPair)elementObjectPairList.get(i);      
            MultiValuedPreferenceInstance object = (MultiValuedPreferenceInstance) tempPair.object;
            inputElements_ObjectsFound.add(tempPair.element);
            objectsToBeStored.add(object);
            
            if(BACIXBHelper.isBAC(imp)) {
	            WTMessage message = new WTMessage(ixbResource.class.getName(), "324", null);   
	            String currentMsg = message.getLocalizedMessage();
	            // In BAC mode, message 324 and CREATE_SUCCESSFUL are recorded before the store
	            // happens.
	            populateStatusObjTypeInImportReport(tempPair.element, currentMsg, "CREATE_SUCCESSFUL");
            }
        }
        
        WTList storedList = PreferenceIxbHelper.createOrUpdateMultiValuePreferenceInstance(objectsToBeStored);
        elementObjectPairList.clear();
        
        Iterator it = storedList.persistableListIterator();
        int j = 0;
        // Stored objects are matched to saved elements by position, relying on the helper keeping
        // the input order.
        while(it.hasNext()){
            IxbElement currentElement = (IxbElement)inputElements_ObjectsFound.get(j);
            Object storedObj = it.next();
            elementObjectPairList.add(new IxbHndHelper.ElementObjectPair(currentElement, storedObj));
            j++;
        }
        
        if(BACIXBHelper.isBAC(imp)) {
        	
        	updateModifyTimeStamp(elementObjectPairList, imp);
    
        }
        
        if(logger.isInfoEnabled()) {
        	logger.info("The object is stored successfully.");
        }
		return elementObjectPairList;
	}
	
	/**
	 * Sets each object's modify stamp from the element's BACInfo/modifyStamp and writes all of
	 * them in one modify call inside its own transaction.
	 */
	private void updateModifyTimeStamp(final List<IxbHndHelper.ElementObjectPair> elementPairs,
			   final Importer imp) throws WTException {
		IxbElement element;
        MultiValuedPreferenceInstance dmcObject;
        Timestamp modifyInstant = null;
        int num = elementPairs == null ? 0 : elementPairs.size();
        java.util.Map map = new java.util.HashMap();
        WTSet objsToBeModified = new WTHashSet();
        
        for (int i = 0; i < num; i++) {
			IxbHndHelper.ElementObjectPair tempPair = elementPairs.get(i);
			element = tempPair.element;
			dmcObject = (MultiValuedPreferenceInstance) tempPair.object;

			// Timestamp.valueOf needs the JDBC escape form yyyy-[m]m-[d]d hh:mm:ss[.f...] and
			// throws IllegalArgumentException otherwise.
			modifyInstant = java.sql.Timestamp.valueOf(element.getElement("BACInfo/modifyStamp").getValue());
			dmcObject.getPersistInfo().setModifyStamp(modifyInstant);
			// The map passes the chosen stamp per object to PersistenceServerHelper.modify
			// alongside the set of objects.
			map.put(dmcObject, modifyInstant);
			objsToBeModified.add(dmcObject);
        }
        
        Transaction tr = new Transaction();
        try {
			tr.start();
			PersistenceServerHelper.modify(objsToBeModified, map);
			tr.commit();
			// Clearing tr after commit means the finally block rolls back only when start, modify
			// or commit threw.
			tr = null;
        } finally {
            if (tr != null)
            	tr.rollback();
        }
	}
	
	
	@Override
	public void checkConflicts(
			final List<IxbElement> elements,
			final Importer imp) throws WTException {

		if(BACIXBHelper.isBAC(imp)){
			checkConflictsForBAC(elements, imp);
		}
		else {
			super.checkConflicts(elements, imp);
		}

	}

	/**
	 * Runs the BAC lookup in exact-match mode, then for each element checks three cases: missing
	 * parent instance, a target copy newer than the source, and an existing entry with the same
	 * parent and value key.
	 */
	private void checkConflictsForBAC(final List<IxbElement> elements,
			final Importer imp) throws WTException {
				
		Map<String, List<IxbHndHelper.ElementObjectPair>> objectsFound = findAmongExistingObjectsInternalForBAC(elements, imp, true);
		List<IxbHndHelper.ElementObjectPair> allObjects = (List)objectsFound.get(ALLOBJECTS);

		List elementObjectPairs4EntriesFoundById = (List)objectsFound.get(FOUNDBYID);

		imp.generalConflictSet.getCurrentObjectID();
		for(IxbHndHelper.ElementObjectPair pair : allObjects){
			IxbElement element = pair.element;
			String entityName = BACIXBHelper.getIdentityFromElement(element, getSelectorForIdentityDelegate());
			String instanceName = entityName;

			BACIXBHelper.setObjectTypeInImportCache(entityName, getObjectType());

			MultiValuedPreferenceInstance mvObj = (MultiValuedPreferenceInstance)pair.object;
			if (mvObj != null) {
				// The element is flagged in the method context while its checks run and removed at
				// the end of its iteration.
				MethodContext.getContext().put(element, Boolean.TRUE);
			}

			String cliName = element.getValue("clientName");
			String prefName = element.getValue("name"); 

			String userName = element.getValue("username");
			WTUser dataUser=null;
			WTContainer dataContainer=null;
			if(userName != null) {
				dataUser = PreferenceUtilityForExpImp.getUser(userName);
			}

			String containerPath = element.getValue("objectContainerPath");
			if(containerPath != null) {
				WTContainerRef containerRef = WTContainerHelper.service.getByPath(containerPath);
				dataContainer = containerRef.getReferencedContainer();
			}
			
			// The parent is resolved from the preference name, client, container and user named in
			// the element; container and user stay null when their fields are absent.
			PreferenceInstance iPref = PreferenceHelper.service.getPreferenceInstance(prefName, cliName, dataContainer, dataUser);
			
			if(iPref == null){
				imp.generalConflictSet.addConflict(
						IXBConflictType.PARENT_PREFERENCE_INSTANCE_DOES_NOT_EXIST,
						new IXBImpConflict("wt.ixb.publicforhandlers.imp.IXBImpConflictRB",
								"PARENT_PREFERENCE_INSTANCE_DOES_NOT_EXIST", new Object[] {element.getValue("valuekey")}, element.getValue("valuekey"), "valuekey",
								instanceName, true), element, imp, null);
			}

			if(mvObj != null && elementObjectPairs4EntriesFoundById.contains(pair)){
				//object found by id: report a conflict if the target copy is newer
				
				checkConflictForModifyStamp(element, mvObj, imp, instanceName);
			}
			
			
			// The elements not matched by identifier are the candidates for the business-identity
			// search below.
			List<IxbElement> tempElements = new ArrayList(elements);
			for(int i=0;i<elementObjectPairs4EntriesFoundById.size();i++){
				tempElements.remove(((IxbHndHelper.ElementObjectPair)elementObjectPairs4EntriesFoundById.get(i)).element);
			}
			List objsFoundByName = null;

			// Outside synchronized mode the earlier exact-match result is reused, which holds real
			// matches only in tracked or independent mode; in synchronized mode the unmatched
			// elements are searched again.
			if(!BACIXBHelper.isSynchronized(imp)){
				objsFoundByName = (List)objectsFound.get(FOUNDBYBUSINESSID);
			}
			else{
				objsFoundByName = (List)findObjectByBusinessIdentity(tempElements, imp);
			}

			for(IxbHndHelper.ElementObjectPair mvObjectPair : (List<IxbHndHelper.ElementObjectPair>)objsFoundByName){
				MultiValuedPreferenceInstance mvpi = (MultiValuedPreferenceInstance)mvObjectPair.object;
			
				// Only a match for this very element, compared by reference, with a non-null
				// object raises the same-identity conflict.
				if(mvpi != null && mvObjectPair.element == element) {
					imp.generalConflictSet.addConflict(
							IXBConflictType.MULTIVALUE_PREFERENCE_WITH_SAME_IDENTITY_ALREADY_EXISTS,
							new IXBImpConflict("wt.ixb.publicforhandlers.imp.IXBImpConflictRB",
									"MULTIVALUED_PREFERENCE_INSTANCE_WITH_SAME_IDENTITY_ALREADY_EXISTS", new Object[] {mvpi.getValueKey()}, "valuekey",
									mvpi.getValueKey(),
									instanceName, true), element, imp, null);
				}
			}
			MethodContext.getContext().remove(element);
		}
	}

	/**
	 * Reports a conflict when the stored modify stamp is strictly later than the stamp in the
	 * element; equal stamps raise none, while a stored stamp one second later does.
	 */
	private void checkConflictForModifyStamp(IxbElement element, MultiValuedPreferenceInstance existingMultiValuedPreferenceInstance,
			final Importer imp, String identity) throws WTException {

		Timestamp modifyDate = java.sql.Timestamp.valueOf(element.getElement("BACInfo/modifyStamp").getValue());
		Timestamp dbModifyTimeStamp = existingMultiValuedPreferenceInstance.getPersistInfo().getModifyStamp();
		if(dbModifyTimeStamp.after(modifyDate)){
			IXBImpConflict existingNameConflict = new IXBImpConflict("wt.ixb.publicforhandlers.imp.IXBImpConflictRB",
					"MULTIVALUED_PREFERENCE_INSTANCE_ON_TARGET_HAS_BEEN_UPDATED", new Object[] {existingMultiValuedPreferenceInstance.getValueKey()}, "name",
					existingMultiValuedPreferenceInstance.getValueKey(),
					identity, true);
			imp.generalConflictSet.addConflict(
					IXBConflictType.OBJECT_ON_TARGET_HAS_BEEN_UPDATED,
					existingNameConflict, element, imp, null);
		}
	}

	/**
	 * Used as the default object type written to the import cache and report.
	 */
	public String getObjectType() throws WTException {
		return "Preference";
	}
	

	/**
	 * Selector passed to BACIXBHelper.getIdentityFromElement to derive the entity name under which
	 * report and cache entries are kept.
	 */
	public String getSelectorForIdentityDelegate() throws WTException {
		return "MultiValuedPreferenceInstance";
	}
	
	/**
	 * Records the message, the default object type and the import summary, all under the entity
	 * name derived from the element.
	 */
	private void populateStatusObjTypeInImportReport(IxbElement element, String message, String importStatus) throws WTException {
		String objectType = getSelectorForIdentityDelegate();
		String objectDefaultRec = getObjectType();
        
        String entityName = BACIXBHelper.getIdentityFromElement(element, objectType);
        BACIXBHelper.setImportStatusInImportCache(entityName, message);
     
        //set default object type
        BACIXBHelper.setObjectTypeInImportCache(entityName, objectDefaultRec);
        BACIXBHelper.setImportSummaryInImportCache(entityName, importStatus);
	}
}
