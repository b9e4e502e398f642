/*
 * Exports and imports PreferenceClient objects through the import/export framework, with a
 * separate path whenever the importer is in BAC mode. Export writes the client name plus a BACInfo
 * block with parent name, display name, description and an additionalImportPriority equal to the
 * client's depth in its parent chain, which getAdditionalImportPriority returns on import. On a
 * BAC import, incoming elements are matched to existing clients first by id and then by business
 * identity; conflicts are raised for a newer stamp on the target, a missing parent, or a same-name
 * client. createObject builds or reuses an in-memory client, and storeObjects and updateObjects
 * persist batches through PreferenceHelper. In BAC mode they then record a status in the import
 * report cache and write the exported modify stamp back onto each saved client.
 */
package wt.preference.ixb.handlers.forclasses;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.beans.PropertyVetoException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import wt.access.NotAuthorizedException;
import wt.clients.ixb.ixbResource;
import wt.facade.ixb.IxbElement;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTList;
import wt.fc.collections.WTSet;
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
import wt.pom.Transaction;
import wt.preference.AbstractPreference;
import wt.preference.PreferenceClient;
import wt.preference.PreferenceHelper;
import wt.preference.PreferenceIxbHelper;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;

/**
 * Registers this class as the class handler for PreferenceClient, with root tag PreferenceClient,
 * on top of ClassExporterImporterTemplate.
 */
@ExportableType(
	    handlerType = "Class",
	    className = PreferenceClient.class,
	    rootTag = "PreferenceClient",
		generateCode = true,
	superClass = ClassExporterImporterTemplate.class)



public class ExpImpForPreferenceClient extends _ExpImpForPreferenceClient implements BACIXHandlerIfc
{
	/**
	 * Key in the map built by findAmongExistingObjectsInternalForBAC for the pairs that were
	 * matched by object id.
	 */
	private static final String FOUNDBYID			= "FOUNDBYID";
	/**
	 * Resource bundle name used for the NotAuthorizedException thrown by createObject.
	 */
	private static final String RESOURCE			= wt.preference.preferenceResource.class.getName();
	/**
	 * Map key for the pairs from the business-identity search, one per element left unmatched by
	 * id, with a null object when nothing was found.
	 */
	private static final String FOUNDBYBUSINESSID	= "FOUNDBYBUSINESSID";
	private static final String COLON				= ":";

    private static final String CLASSNAME				= ExpImpForPreferenceClient.class.getName();
    /**
     * Map key for the union of both lists; it is the only entry read by
     * findAmongExistingObjectsInternal.
     */
    private static final String ALLOBJECTS				= "ALLOBJECTS";
    private static Logger logger = LogR.getLogger(CLASSNAME);
	
	@Override
	public void exportAttributes(Object object, wt.facade.ixb.IxbElement ixbElement, Exporter exporter) throws WTException
	{
		exportPreferenceClient((PreferenceClient) object, ixbElement, exporter);	
	}
	
	/**
	 * Only the name goes on the top-level element; every other value goes under the element
	 * returned by setBACInfo.
	 */
	private void exportPreferenceClient(PreferenceClient prefClient, wt.facade.ixb.IxbElement ixbElement, Exporter exporter) throws WTException {
		logger.info("In ExpImpForPreferenceClient/exportPreferenceClient......Exporting Preference Client "+ prefClient.getName());
		ixbElement.addValue("name", prefClient.getName());
		IxbElement bacInfoElement = PreferenceIxbHelper.setBACInfo(ixbElement, prefClient, exporter);
		// A root client has no parent, so parentName is left out; both createObject and
		// updateObjects treat its absence as "no parent to set".
		if (prefClient.getParentPreferenceClient() != null) {
			bacInfoElement.addValue("parentName", prefClient.getParentPreferenceClient().getName());
		}
		
		bacInfoElement.addValue("displayName", prefClient.getDisplayName());
		if (prefClient.getShortDescription() != null) {
			bacInfoElement.addValue("description", prefClient.getShortDescription());
		}
		// Written so that getAdditionalImportPriority can read the depth back from the element on
		// import.
		bacInfoElement.addValue("additionalImportPriority", getPriority(prefClient));	
	}

	/**
	 * Walks up the parent chain and counts its steps. Example: with root A, B a child of A and C a
	 * child of B, A gets 0, B gets 1 and C gets 2.
	 */
	private int getPriority(PreferenceClient prefClient) throws WTException
	{
		int priority = 0;
		PreferenceClient ancestor = prefClient;
		while (ancestor.getParentPreferenceClient() != null)
		{
			priority++;
			ancestor = ancestor.getParentPreferenceClient();
		}
		return priority;
	}

	/**
	 * In BAC mode the business-identity search always runs here, because checkingForConfilct is
	 * false; all other modes use the template's own lookup.
	 */
	@Override
	protected List<IxbHndHelper.ElementObjectPair> findAmongExistingObjectsInternal(List<IxbElement> ixbElements, wt.ixb.publicforapps.Importer importer) throws WTException
	{
		List<IxbHndHelper.ElementObjectPair> objects = null;
		if (BACIXBHelper.isBAC(importer))
		{
			Map map = findAmongExistingObjectsInternalForBAC(ixbElements, importer, false);
			objects = (List) map.get(ALLOBJECTS);
		}
		else
		{
			objects = super.findAmongExistingObjectsInternal(ixbElements, importer);
		}

		return objects;
	}

	/**
	 * Returns a map holding FOUNDBYID, FOUNDBYBUSINESSID and ALLOBJECTS lists. When
	 * checkingForConfilct is true, the business-identity search runs only in tracked or
	 * independent mode.
	 */
	private Map<String, List<IxbHndHelper.ElementObjectPair>> findAmongExistingObjectsInternalForBAC(List ixbElements, wt.ixb.publicforapps.Importer importer,
		boolean checkingForConfilct) throws WTException
	{

		Map<String, List<IxbHndHelper.ElementObjectPair>> result = new HashMap<String, List<IxbHndHelper.ElementObjectPair>>();

		List<IxbElement> notFoundByIdElements = new ArrayList<IxbElement>();

		List allObjectsList = new ArrayList();

		List notFoundByIdObjects = new ArrayList();
		List foundByIdObjects = new ArrayList();

		// Access checks are turned off so the lookups can see existing clients whatever the
		// current user's rights are. The finally block puts the previous mode back even if a
		// lookup throws.
		boolean prevMode = SessionServerHelper.manager.setAccessEnforced(false);

		try
		{
			// The elements that findAdminObjects cannot match are collected into
			// notFoundByIdElements, and the business-identity step below works on that list.
			foundByIdObjects = IxbHndHelper.findAdminObjects(ixbElements, importer, notFoundByIdElements, this);

			result.put(FOUNDBYID, foundByIdObjects);

			if (checkingForConfilct)
			{
				// If the mode is neither tracked nor independent then don't do
				// business Id search.
				if (BACIXBHelper.isTracked(importer) || BACIXBHelper.isIndependent(importer))
				{
					notFoundByIdObjects.addAll(findObjectByBusinessIdentity(notFoundByIdElements, importer));
				}
				else
				{
					// In the other modes, elements that were not matched by id get a pair with a
					// null object, so none of them counts as an existing client.
					for (int j = 0; j < notFoundByIdElements.size(); j++)
					{
						IxbHndHelper.ElementObjectPair pair = new IxbHndHelper.ElementObjectPair(notFoundByIdElements.get(j), null);
						notFoundByIdObjects.add(pair);
					}
				}
			}
			else
			{
				notFoundByIdObjects.addAll(findObjectByBusinessIdentity(notFoundByIdElements, importer));
			}

			result.put(FOUNDBYBUSINESSID, notFoundByIdObjects);

			// The list is stored before it is filled; the map keeps the same reference, so the
			// addAll calls below are still seen through ALLOBJECTS. Business-identity pairs come
			// first, then the id pairs.
			result.put(ALLOBJECTS, allObjectsList);

			allObjectsList.addAll(notFoundByIdObjects);
			allObjectsList.addAll(foundByIdObjects);
		}
		finally
		{
			SessionServerHelper.manager.setAccessEnforced(prevMode);
		}

		return result;
	}

	/**
	 * Returns a pair for each element, with a null object when no client was found. In BAC mode
	 * each matched element also gets a localized search message in the import report cache.
	 */
	private Collection<IxbHndHelper.ElementObjectPair> findObjectByBusinessIdentity(List ixbElements, wt.ixb.publicforapps.Importer importer) throws WTException
	{
		Collection<IxbHndHelper.ElementObjectPair> c = PreferenceIxbHelper.getPreferenceClients(ixbElements, importer);
		if (BACIXBHelper.isBAC(importer))
		{
			String msg = new WTMessage(ixbResource.class.getName(), "330", null).getLocalizedMessage();
			for (IxbHndHelper.ElementObjectPair pair : c)
			{
				if (pair.object != null)
				{
					// The desired object is found so populate that in the import
					// report cache:--
					IxbHndHelper.populateSearchMechObjTypeInImportReportCache(pair.element, msg, this);
				}
			}
		}

		return c;
	}

	/**
	 * Delegates to the template unless the importer is in BAC mode.
	 */
	@Override
	public void checkConflicts(List<IxbElement> ixbElements, wt.ixb.publicforapps.Importer importer) throws WTException
	{
		if (BACIXBHelper.isBAC(importer))
		{
			checkConflictsForBAC(ixbElements, importer);
		}
		else
		{
			super.checkConflicts(ixbElements, importer);
		}
	}

	/**
	 * Finds the element's identity with the PreferenceClient selector and records the "Preference"
	 * type for it. The returned identity is the key that the conflicts and report entries use.
	 */
	private String setObjectTypeInImportCache(IxbElement ixbElement) throws WTException
	{
		String selectorForDelegate = getSelectorForIdentityDelegate();
		String identity = BACIXBHelper.getIdentityFromElement(ixbElement, selectorForDelegate);
		String objType = getObjectType();

		// for each element,, set it's object type in the import cache:--
		BACIXBHelper.setObjectTypeInImportCache(identity, objType);

		return identity;
	}

	/**
	 * The first pass, over all matched and unmatched elements, checks modify stamps and parent
	 * existence. The second pass raises a same-name conflict for every element that was not
	 * matched by id but still resolves to an existing client.
	 */
	private void checkConflictsForBAC(List<IxbElement> ixbElements, wt.ixb.publicforapps.Importer importer) throws WTException
	{
		Map map = findAmongExistingObjectsInternalForBAC(ixbElements, importer, true);
		List<IxbHndHelper.ElementObjectPair> allObjects = (List) map.get(ALLOBJECTS);

		List<IxbHndHelper.ElementObjectPair> foundByid = (List) map.get(FOUNDBYID);
		for (IxbHndHelper.ElementObjectPair pair : allObjects)
		{
			IxbElement ixbElement = pair.element;
			String identity = setObjectTypeInImportCache(ixbElement);

			PreferenceClient prefClient = (PreferenceClient) pair.object;

			if (prefClient != null)
			{
				MethodContext.getContext().put(ixbElement, Boolean.TRUE);

				// contains finds the pair because ALLOBJECTS holds the same pair objects as
				// FOUNDBYID. A client matched only by business identity skips the stamp check and
				// is handled in the second pass.
				if (foundByid.contains(pair)) // If found by id then only check for the MODIFYSTAMP...
				{
					checkConflictForModifyStamp(ixbElement, prefClient, importer, identity);
				}

			}

			String parentName = ixbElement.getValue("parentName");

			// A named parent client must already exist on the target.
			if (parentName != null && !parentName.isEmpty())
			{
				// The parent is looked up by name on the target. If it is missing, a
				// PARENT_OBJECT_DOES_NOT_EXIST conflict is added, and createObject would otherwise
				// set a null parent.
				if (wt.preference.PreferenceHelper.service.getPreferenceClient(parentName) == null)
				{
					IXBImpConflict conflict = new IXBImpConflict(
						"wt.ixb.publicforhandlers.imp.IXBImpConflictRB",
						"PARENT_PREFERENCE_CLIENT_DOES_NOT_EXIST",
						new Object[]
						{ parentName, ixbElement.getValue("name") }, "parentName", parentName, identity, true);

					importer.generalConflictSet.addConflict(wt.ixb.conflictFramework.conflictResolution.IXBConflictType.PARENT_OBJECT_DOES_NOT_EXIST, conflict,
						ixbElement, importer, null);
				}
			}
			MethodContext.getContext().remove(ixbElement);
		}

		// The elements not found by Id are checked for a business id match.
		List<IxbElement> notFoundByIdElements = new ArrayList<IxbElement>(ixbElements);

		for (int j = 0; j < foundByid.size(); j++)
		{
			IxbElement ixbElem = foundByid.get(j).element;

			notFoundByIdElements.remove(ixbElem);
		}
		Collection<IxbHndHelper.ElementObjectPair> notFoundByIdObjects = null;

		// Outside synchronized mode the pairs already stored in the map are reused. In
		// synchronized mode the search is run again on the list rebuilt above, whatever the
		// checking pass put under FOUNDBYBUSINESSID.
		if (!BACIXBHelper.isSynchronized(importer))
		{
			notFoundByIdObjects = (List) map.get(FOUNDBYBUSINESSID);
		}
		else
		{
			notFoundByIdObjects = (List) findObjectByBusinessIdentity(notFoundByIdElements, importer);
		}

		// Pairs with a null object are new clients and raise no conflict.
		for (IxbHndHelper.ElementObjectPair pair : notFoundByIdObjects)
		{
			PreferenceClient pc = (PreferenceClient) pair.object;
			if (pc != null)
			{
				String psName = pc.getName();
				IxbElement ixbElement = pair.element;
				String identity = setObjectTypeInImportCache(ixbElement);
				MethodContext.getContext().put(ixbElement, Boolean.TRUE);
				importer.generalConflictSet.addConflict(wt.ixb.conflictFramework.conflictResolution.IXBConflictType.PREFERENCE_CLIENT_WITH_SAME_NAME_ALREADY_EXISTS,
					new IXBImpConflict("wt.ixb.publicforhandlers.imp.IXBImpConflictRB",
					"PREFERENCE_CLIENT_WITH_SAME_NAME_ALREADY_EXISTS", new Object[]
					{ psName }, "name", psName, identity, true), ixbElement, importer, null);
				MethodContext.getContext().remove(ixbElement);
			}
		}
	}

	/**
	 * Requires a valid preference user and name and displayName elements. It returns an unsaved
	 * client: the existing one with that name, reused when it can be refreshed, or else a new one.
	 */
	@Override
	public Object createObject(wt.facade.ixb.IxbElement ixbElement, wt.ixb.publicforapps.Importer importer) throws WTException {
		logger.debug("Entering ExpImpForWTPreferences/createPreferenceClientObject...");
		boolean existing = true;

		if (!PreferenceHelper.isValidUser())
		{
			throw new NotAuthorizedException(null, RESOURCE, "NOT_AUTHORIZED_EXCEPTION", null);
		}
		String name = ixbElement.getElement("name").getValue();
		String parentName = "";
		if (ixbElement.getElement("parentName") != null)
		{
			parentName = ixbElement.getElement("parentName").getValue();
		}
		String displayNameString = ixbElement.getElement("displayName").getValue();
		String nRsrcBundle = "";
		String nRsrcKey = "";
		String entNRsrcString = "";

		// The display name string is split into a resource bundle and a key, which are validated
		// below and then joined back together.
		nRsrcBundle = AbstractPreference.resourceName(displayNameString);
		nRsrcKey = AbstractPreference.resourceKey(displayNameString);
		String descriptionString = "";
		String dRsrcBundle = "";
		String dRsrcKey = "";
		String entdRsrcString = "";
		if (ixbElement.getElement("description") != null)
		{
			descriptionString = ixbElement.getElement("description").getValue();
		}
		// When there is no description element, the empty string is split, so both parts are
		// derived from "".
		dRsrcBundle = AbstractPreference.resourceName(descriptionString);
		dRsrcKey = AbstractPreference.resourceKey(descriptionString);

		PreferenceClient newPreferenceClientObject = null;
		PreferenceClient parentPrefClientObject = null;
		PreferenceClient existingPc = null;

		// Both resource pairs are validated before any object is fetched or built, so a bad value
		// fails without touching existing clients.
		PreferenceIxbHelper.validateNameResource(nRsrcBundle, nRsrcKey); // check
																			// resource
																			// name
																			// and
																			// resource
																			// key
		PreferenceIxbHelper.validateDescriptionResource(dRsrcBundle, dRsrcKey); // check
																				// resource
																				// description
																				// name
																				// and
																				// resource
																				// description
																				// key

		existingPc = wt.preference.PreferenceHelper.service.getPreferenceClient(name);
		try
		{
			if (existingPc != null)
			{
				try
				{
					// The client is refreshed from the database; if it was deleted since the
					// lookup, existing becomes false and a new client is built instead.
					existingPc = (PreferenceClient) PersistenceHelper.manager.refresh(existingPc, true);
				}
				catch (ObjectNoLongerExistsException oe)
				{
					existing = false;
				}
			}
			// Reusing the existing instance means the import overwrites that client's values and
			// does not add a second client with the same name.
			if (!(existingPc != null && existing == true))
			{

				newPreferenceClientObject = new PreferenceClient();
				newPreferenceClientObject.setName(name);
			}
			else {
				newPreferenceClientObject = existingPc; // if the preference
															// client object
															// exist then set
															// it equal to the
															// new preference
															// client object
			}
			// Joins the two parts with a colon. Example: bundle b and key k give "b:k", only b
			// gives "b", only k gives "k", and with neither the value is a lone ":".
			if (nRsrcBundle != null && nRsrcBundle.length() > 0)
			{
				if (nRsrcKey != null && nRsrcKey.length() > 0)
				{
					entNRsrcString = nRsrcBundle + COLON + nRsrcKey;
					newPreferenceClientObject.setDisplayName(entNRsrcString);
				}
				else
				{
					newPreferenceClientObject.setDisplayName(nRsrcBundle);
				}
			}
			else if (nRsrcKey != null && nRsrcKey.length() > 0)
			{
				newPreferenceClientObject.setDisplayName(nRsrcKey);
			}
			else
			{
				newPreferenceClientObject.setDisplayName(COLON);
			}
			// Same joining as the display name, except that with both parts empty the description
			// is not set at all.
			if (dRsrcBundle != null && dRsrcBundle.length() > 0)
			{
				if (dRsrcKey != null && dRsrcKey.length() > 0)
				{
					entdRsrcString = dRsrcBundle + COLON + dRsrcKey;
					newPreferenceClientObject.setShortDescription(entdRsrcString);
				}
				else
				{
					newPreferenceClientObject.setShortDescription(dRsrcBundle);
				}
			}
			else if (dRsrcKey != null && dRsrcKey.length() > 0)
			{
				newPreferenceClientObject.setShortDescription(dRsrcKey);
			}

			// An empty parent name leaves the parent unchanged. A name with no matching client
			// passes null to setParentPreferenceClient.
			if (parentName != null && parentName.length() > 0)
			{
				parentPrefClientObject = wt.preference.PreferenceHelper.service.getPreferenceClient(parentName);
				(newPreferenceClientObject).setParentPreferenceClient(parentPrefClientObject);
			}
		}
		catch (PropertyVetoException e)
		{
			logger.error("Some error Occured while creating the object.");
			e.printStackTrace();
			throw new WTException(e);
		}

		logger.info("In memory preference client object created successfully.");
		return newPreferenceClientObject;
	}

	/**
	 * Fixed base priority for every preference client element; the per-element depth is returned
	 * separately.
	 */
	@Override
	public int getImportPriority() throws WTException
	{
		return 50;
	}

	/**
	 * Returns the depth written at export. Without that value it falls back to the template, and a
	 * non-numeric value makes parseInt throw NumberFormatException.
	 */
	@Override
	public int getAdditionalImportPriority(IxbElement ixbElem) throws WTException
	{
		String priority = ixbElem.getValue("additionalImportPriority");
		if (priority == null) {
			return super.getAdditionalImportPriority(ixbElem);
		}
		
		return Integer.parseInt(priority);
	}

	@Override
	public List<IxbHndHelper.ElementObjectPair> importObjectsAttributes(List<IxbHndHelper.ElementObjectPair> pairs, Importer wrapper) throws WTException
	{
		List<IxbHndHelper.ElementObjectPair> newPairs = super.importObjectsAttributes(pairs, wrapper);
		return newPairs;
	}

	/**
	 * Copies the element's values onto each existing client, updates them all in one batch, and
	 * returns the updated list.
	 */
	@Override
	public WTList updateObjects(List<IxbHndHelper.ElementObjectPair> objects, wt.ixb.publicforapps.Importer importer) throws WTException
	{
		List listOfValueObjects = new ArrayList();
		WTList listOfValueObjectsAfterUpdate = null;
		IxbElement ixbElement = null;
		List<IxbHndHelper.ElementObjectPair> listOfIxbObjectPairs = new ArrayList<IxbHndHelper.ElementObjectPair>();
		for (IxbHndHelper.ElementObjectPair pair : objects)
		{
			ixbElement = pair.element;

			if (BACIXBHelper.isBAC(importer))
			{
				// The UPDATE_SUCCESSFUL status is recorded before the batch update runs.
				WTMessage msg = new WTMessage(ixbResource.class.getName(), "325", null);
				populateStatusObjTypeInImportReport(ixbElement, msg.getLocalizedMessage(), "UPDATE_SUCCESSFUL");
			}

			PreferenceClient prefClient = (PreferenceClient) pair.object;
			// The display name is set as the raw element value; it is not split and joined as in
			// createObject.
			String displayName = ixbElement.getElement("displayName").getValue();
			String description = null;
			PreferenceClient parentPrefClient = null;
			String parentPCName = null;

			if (ixbElement.getElement("description") != null)
			{
				description = ixbElement.getElement("description").getValue();
			}

			if (ixbElement.getElement("parentName") != null)
			{
				parentPCName = (String) ixbElement.getElement("parentName").getValue();
				parentPrefClient = wt.preference.PreferenceHelper.service.getPreferenceClient(parentPCName);
			}
			try
			{
				prefClient.setDisplayName(displayName);
				// A missing description or an unresolved parent keeps the client's current value
				// rather than clearing it.
				if (description != null)
				{
					prefClient.setShortDescription(description);
				}
				if (parentPrefClient != null)
				{
					prefClient.setParentPreferenceClient(parentPrefClient);
				}

				listOfValueObjects.add(prefClient);
			}
			catch (WTPropertyVetoException e)
			{
				logger.error("Some error occured while updating the PreferenceClientObject.");
				e.printStackTrace();
				throw new WTException(e);
			}
		}

		// The updated clients are paired back with their elements by position, which relies on
		// updatePreferenceClient returning them in input order.
		listOfValueObjectsAfterUpdate = PreferenceHelper.updatePreferenceClient(listOfValueObjects);
		Iterator iterator = listOfValueObjectsAfterUpdate.persistableListIterator();
		int i = 0;
		while (iterator.hasNext())
		{
			IxbElement element = (objects.get(i)).element;
			PreferenceClient r = (PreferenceClient) iterator.next();
			IxbHndHelper.ElementObjectPair pair = new IxbHndHelper.ElementObjectPair(element, r);
			listOfIxbObjectPairs.add(pair);
			i++;
		}

		// BAC processing start--

		if (BACIXBHelper.isBAC(importer))
		{
			updateModifyTimeStamp(listOfIxbObjectPairs, importer);
		}

		logger.info("Preference clients updated successfully.");
		return listOfValueObjectsAfterUpdate;
	}

	/**
	 * Parses each element's BACInfo/modifyStamp with Timestamp.valueOf, which accepts only the
	 * JDBC timestamp escape format and throws IllegalArgumentException otherwise. The stamps are
	 * then written to all clients in one modify call.
	 */
	private void updateModifyTimeStamp(List<IxbHndHelper.ElementObjectPair> listOfIxbObjectPairs, wt.ixb.publicforapps.Importer importer) throws WTException
	{
		int count = listOfIxbObjectPairs == null ? 0 : listOfIxbObjectPairs.size();
		Map map = new HashMap();
		WTSet updatedSet = new WTHashSet();
		for (int ii = 0; ii < count; ii++)
		{
			IxbHndHelper.ElementObjectPair pair = listOfIxbObjectPairs.get(ii);
			IxbElement ixbelement = pair.element;
			PreferenceClient prefClient = (PreferenceClient) pair.object;

			IxbElement element = ixbelement.getElement("BACInfo/modifyStamp");
			String ts = element.getValue();

			Timestamp timestamp = Timestamp.valueOf(ts);
			prefClient.getPersistInfo().setModifyStamp(timestamp);
			map.put(prefClient, timestamp);
			updatedSet.add(prefClient);
		}

		// tx is set to null only after commit, so the finally block rolls back only when the
		// start, the modify or the commit threw.
		Transaction tx = new Transaction();
		try
		{
			tx.start();
			PersistenceServerHelper.modify(updatedSet, map);

			tx.commit();
			tx = null;
		}
		finally
		{
			if (tx != null)
			{
				tx.rollback();
			}
		}
	}

	/**
	 * Creates all the clients in one call and then refills the caller's list in place: cleared,
	 * then repaired by position with the stored objects.
	 */
	public List<IxbHndHelper.ElementObjectPair> storeObjects(List<IxbHndHelper.ElementObjectPair> objects, wt.ixb.publicforapps.Importer importer) throws WTException
	{
		int count = objects == null ? 0 : objects.size();
		List listOfValueObjects = new ArrayList();
		List listOfIxbElements = new ArrayList();
		WTList listOfValueObjectsAfterUpdate = null;
		for (int ii = 0; ii < count; ii++)
		{
			IxbHndHelper.ElementObjectPair pair = objects.get(ii);
			PreferenceClient ph = (PreferenceClient) pair.object;
			listOfIxbElements.add(pair.element);
			listOfValueObjects.add(ph);

			// BAC code for reporting the creation status of this object
			if (BACIXBHelper.isBAC(importer))
			{
				// The CREATE_SUCCESSFUL status is recorded before createPreferenceClient runs.
				String msg = new WTMessage(ixbResource.class.getName(), "324", null).getLocalizedMessage();
				populateStatusObjTypeInImportReport(pair.element, msg, "CREATE_SUCCESSFUL");
			}
		}
		listOfValueObjectsAfterUpdate = PreferenceHelper.createPreferenceClient(listOfValueObjects);

		// The list passed in is changed in place, so the caller's list ends up holding the stored
		// objects.
		objects.clear();
		Iterator iterator = listOfValueObjectsAfterUpdate.persistableListIterator();
		int i = 0;
		while (iterator.hasNext())
		{
			IxbHndHelper.ElementObjectPair pair = new IxbHndHelper.ElementObjectPair((IxbElement) listOfIxbElements.get(i), iterator.next());
			objects.add(pair);
			i++;
		}

		// BAC Code for setting the MODIFYSTAMP while creating this object()
		if (BACIXBHelper.isBAC(importer))
		{
			updateModifyTimeStamp(objects, importer);
		}

		logger.info("The object is stored successfully.");
		return objects;
	}

	/**
	 * Raises a conflict only when the target's stamp is strictly later than the exported one.
	 * Equal stamps, or a newer import, pass silently.
	 */
	private void checkConflictForModifyStamp(IxbElement ixbElem, PreferenceClient pc, wt.ixb.publicforapps.Importer wrapper, String identity) throws WTException
	{
		IxbElement timeStampIxbElement = ixbElem.getElement("BACInfo/modifyStamp");
		String timeStampString = timeStampIxbElement.getValue();
		Timestamp importTimeStamp = Timestamp.valueOf(timeStampString);

		Timestamp existingTimeStamp = pc.getPersistInfo().getModifyStamp();

		if (existingTimeStamp.after(importTimeStamp))
		{
			IXBImpConflict conflict = new IXBImpConflict("wt.ixb.publicforhandlers.imp.IXBImpConflictRB", "PREFERENCE_CLIENT_ON_TARGET_HAS_BEEN_UPDATED", new Object[]
			{ pc.getName() }, "name", pc.getName(), identity, true);
			wrapper.generalConflictSet.addConflict(IXBConflictType.OBJECT_ON_TARGET_HAS_BEEN_UPDATED, conflict, ixbElem, wrapper, null);
		}
	}

	/**
	 * Records the status message, the object type and the summary code under the element's
	 * identity in the import cache.
	 */
	private void populateStatusObjTypeInImportReport(IxbElement element, String msg, String importStatus) throws WTException
	{
		String selectorForDelegate = getSelectorForIdentityDelegate();
		String prefObjType = getObjectType();

		String identity = BACIXBHelper.getIdentityFromElement(element, selectorForDelegate);

		// IMP------Set the status:--------

		BACIXBHelper.setImportStatusInImportCache(identity, msg);

		// for each element,, set it's object type in the import cache:--
		BACIXBHelper.setObjectTypeInImportCache(identity, prefObjType);

		// IMP------Set the Op Summary :--------

		BACIXBHelper.setImportSummaryInImportCache(identity, importStatus);
	}

	/**
	 * Object type recorded in the import cache for every element this handler processes.
	 */
	public String getObjectType() throws WTException
	{
		return "Preference";
	}

	/**
	 * Selector passed to BACIXBHelper.getIdentityFromElement to find each element's identity.
	 */
	public String getSelectorForIdentityDelegate() throws WTException
	{
		return "PreferenceClient";
	}

}
