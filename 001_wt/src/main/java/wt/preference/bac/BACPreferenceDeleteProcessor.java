package wt.preference.bac;

import com.ptc.windchill.bac.BACResource;
import com.ptc.windchill.bac.CollectionCategory;
import com.ptc.windchill.bac.delegate.BACDeleteProcessor;
import com.ptc.windchill.bac.delete.conflict.resolution.DeleteResolution;
import com.ptc.windchill.bac.delete.conflict.type.DeleteConflictType;
import com.ptc.windchill.bac.specfile.jaxb.WTUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.clients.ixb.ixbResource;
import wt.conflict.ConflictElement;
import wt.conflict.ConflictServerHelper;
import wt.conflict.ResolutionType;
import wt.fc.EnumeratedType;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.WTReference;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTList;
import wt.fc.collections.WTSet;
import wt.fedInfra.FederationActionRequest;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.ixb.bac.BACIXBHelper;
import wt.ixb.publicforapps.contextData.IXApplicationContext;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.org.OrganizationServicesHelper;
import wt.pds.StatementSpec;
import wt.preference.MultiValuedPreferenceInstance;
import wt.preference.ParentPreferenceCategoryChildPreferenceCategory;
import wt.preference.ParentPreferenceClientChildPreferenceClient;
import wt.preference.PreferenceCategory;
import wt.preference.PreferenceCategoryDefinition;
import wt.preference.PreferenceClient;
import wt.preference.PreferenceClientDefinition;
import wt.preference.PreferenceClientInstance;
import wt.preference.PreferenceDefinition;
import wt.preference.PreferenceHelper;
import wt.preference.PreferenceInstance;
import wt.preference.PreferenceIxbHelper;
import wt.preference.PreferenceUtilityForExpImp;
import wt.preference.ThePreferenceDefinitionThePreferenceInstance;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionHelper;
import wt.ufid.Ufid;
import wt.util.LocaleIndependentMessage;
import wt.util.WTException;
import wt.util.WTMessage;

/**
 * Delete processor for preference objects.
 *
 * This implementation deletes the preference objects (instances, multi valued instances, definitions, categories and
 * clients) and records the outcome in the delete cache.
 */

public class BACPreferenceDeleteProcessor extends BACDeleteProcessor {

	private static final Logger logger = LogR.getLogger(BACPreferenceDeleteProcessor.class.getName());

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<ConflictElement> getConflictElements(FederationActionRequest actionRequest,
			List<Map<String, String>> importData) throws WTException {
		logger.info("BACPreferenceDeleteProcessor : getConflictElements - start");
		List<ConflictElement> conflictElements = new ArrayList<ConflictElement>();
		try {
			// Wrapping the found references in a WTHashSet drops duplicates. The conflict checks
			// then see each object once.
			WTSet foundObjects = new WTHashSet(findObjects(actionRequest, importData).values());
			WTSet wtSetOfPersistable = new WTHashSet();
			wtSetOfPersistable.addAll(foundObjects.persistableCollection());
			StringBuffer messageStringBuffer = new StringBuffer();
			// Definitions are checked first, then categories, then clients. Each check appends its
			// own lines, so the combined message keeps that order.
			messageStringBuffer.append(getConflictMessagesForDefinitions(wtSetOfPersistable));
			messageStringBuffer.append(getConflictMessagesForCategories(wtSetOfPersistable));
			messageStringBuffer.append(getConflictMessageasForClients(wtSetOfPersistable));
			String messageString = messageStringBuffer.toString();
			if (logger.isDebugEnabled()) {
				logger.debug(messageString);
			}
			ResolutionType[] allowedResolutions = null;
			IXApplicationContext appContext = IXApplicationContext
					.toIXApplicationContext((String) MethodContext.getContext().get("BAC_CONTEXT"));
			// The allowed resolutions depend on the BAC sub-context. Synchronized mode offers only
			// FORCE. Selective mode lets the user choose between SKIP and FORCE.
			if (IXApplicationContext.BAC.equals(appContext)) {
				if (IXApplicationContext.SYNCHRONIZED.equals(appContext.getSubContext())) {
					allowedResolutions = new ResolutionType[] { DeleteResolution.FORCE };
				} else if (IXApplicationContext.SELECTIVEMODE.equals(appContext.getSubContext())) {
					allowedResolutions = new ResolutionType[] { DeleteResolution.SKIP, DeleteResolution.FORCE };
				}
			}
			// A single conflict element covers all preference conflicts of the request. It is
			// created only when at least one message was produced. FORCE is the default
			// resolution. Outside a BAC synchronized or selective context, allowedResolutions
			// stays null.
			if (!messageString.equals("")) {
				conflictElements.add(new ConflictElement(DeleteConflictType.UNABLE_TO_DELETE_PREFERENCE,
						allowedResolutions, DeleteResolution.FORCE,
						new LocaleIndependentMessage(messageStringBuffer.toString()),
						MethodContext.getContext().get("RECEIVED_DELIVERY")));
			}
		} catch (WTException e) {
			logger.error("Error ocuured while Deleting the objects:", e);
			throw e;
		}
		logger.info("BACPreferenceDeleteProcessor : getConflictElements - end");
		return conflictElements;
	}

	/**
	 * This method gets conflict messages, generates conflict messages for clients if any and sets them in the
	 * DELETE_CACHE
	 *
	 * @param foundObjects
	 *            set of objects to be checked for conflicts
	 * @return conflict message for the input set of objects
	 * @throws WTException
	 *             in case of any failure
	 */
	@SuppressWarnings("rawtypes")
	private String getConflictMessageasForClients(WTSet foundObjects) throws WTException {
		logger.info("BACPreferenceDeleteProcessor : getConflictMessageasForClients - start");
		Iterator fObjsIterator;
		WTCollection subCollection = foundObjects.subCollection(PreferenceClient.class);
		if (subCollection == null || subCollection.isEmpty()) {
			return "";
		} else {
			WTCollection definitions = foundObjects.subCollection(PreferenceDefinition.class);
			WTCollection instances = foundObjects.subCollection(PreferenceInstance.class);
			// The resolution already recorded for this delivery decides whether conflicts are
			// still reported. It is null until one has been chosen.
			ResolutionType defaultResolution = ConflictServerHelper.getResolution(
					MethodContext.getContext().get("RECEIVED_DELIVERY"),
					DeleteConflictType.UNABLE_TO_DELETE_PREFERENCE);
			StringBuffer messageStringBuffer = new StringBuffer();
			fObjsIterator = subCollection.persistableIterator();
			while (fObjsIterator.hasNext()) {
				StringBuffer conflictBuffer = new StringBuffer();
				PreferenceClient prefClient = (PreferenceClient) fObjsIterator.next();
				// The cache identity is built from the object and its simple class name. It must
				// match the identity used when the object is deleted, so that conflict and outcome
				// land on the same cache entry.
				String cacheIdentifier = BACIXBHelper.getIdentityFromObject(prefClient, getObjSelector(prefClient));
				String prefClientName = prefClient.getLocalizedName() != null
						? prefClient.getLocalizedName().toString() : prefClient.getName();
				QueryResult resultChildClients = PersistenceHelper.manager.navigate(prefClient, "childPreferenceClient",
						ParentPreferenceClientChildPreferenceClient.class);
				WTSet wtSetChildClients = new WTHashSet(resultChildClients);
				// A client conflicts only when it has children that are not themselves in this
				// delete request. Children being deleted alongside it do not block it. The check
				// is also suppressed once a resolution other than RETRY has been chosen.
				if (wtSetChildClients.size() != 0 && (!subCollection.containsAll(wtSetChildClients))
						&& ((defaultResolution == null || (defaultResolution != null
								&& defaultResolution.equals(DeleteResolution.RETRY))))) {
					WTMessage message = new WTMessage(BACResource.class.getName(),
							"UNABLE_TO_DELETE_CLIENT_CHILDREN_EXIST", new Object[] { prefClientName });
					messageStringBuffer.append(message.getLocalizedMessage() + "\n");
					conflictBuffer.append(message.getLocalizedMessage() + "<BR>");
				}
				QueryResult resultInstances = PersistenceHelper.manager.navigate(prefClient, "preferenceInstance",
						PreferenceClientInstance.class, true);
				WTHashSet wtSetInstances = new WTHashSet(resultInstances);
				// Only linked instances outside the requested instance set raise a conflict.
				// Instances being deleted in the same request are tolerated, because delete()
				// removes them before clients.
				if (wtSetInstances.size() != 0 && (!instances.containsAll(wtSetInstances))
						&& ((defaultResolution == null || (defaultResolution != null
								&& defaultResolution.equals(DeleteResolution.RETRY))))) {
					WTMessage message = new WTMessage(BACResource.class.getName(),
							"UNABLE_TO_DELETE_CLIENT_INSTANCES_EXIST", new Object[] { prefClientName });
					messageStringBuffer.append(message.getLocalizedMessage() + "\n");
					conflictBuffer.append(message.getLocalizedMessage() + "<BR>");
				}
				QueryResult resultClientDefinitions = PersistenceHelper.manager.navigate(prefClient, "definition",
						PreferenceClientDefinition.class, false);
				WTSet wtSetClientDefinitions = new WTHashSet(resultClientDefinitions);
				if (wtSetClientDefinitions.size() != 0) {
					// Client-definition link objects are collected here; their definitions are
					// compared, not the links.
					Iterator definitionIterator = wtSetClientDefinitions.persistableIterator();
					WTArrayList defs = new WTArrayList();
					while (definitionIterator.hasNext()) {
						PreferenceClientDefinition definition = (PreferenceClientDefinition) definitionIterator.next();
						defs.add(definition.getDefinition());
					}
					// Every definition linked to the client must be in the request, or a conflict
					// is reported. The link objects are unwrapped to their definitions so they can
					// be compared with the requested definition set.
					if ((!definitions.containsAll(defs)) && ((defaultResolution == null || (defaultResolution != null
							&& defaultResolution.equals(DeleteResolution.RETRY))))) {
						WTMessage message = new WTMessage(BACResource.class.getName(),
								"UNABLE_TO_DELETE_CLIENT_DEFINITIONS_EXIST",
								new Object[] { prefClientName });
						messageStringBuffer.append(message.getLocalizedMessage() + "\n");
						conflictBuffer.append(message.getLocalizedMessage() + "<BR>");
					}
				}
				// The delete cache is updated only for clients that actually had a conflict.
				if (!conflictBuffer.toString().equals("")) {
					BACIXBHelper.setObjectTypeInDeleteCache(cacheIdentifier, getObjType());
					BACIXBHelper.setConflictInDeleteCache(cacheIdentifier, conflictBuffer.toString());
					BACIXBHelper.setStatusInDeleteCache(cacheIdentifier,
							new WTMessage(ixbResource.class.getName(), "331", null)
									.getLocalizedMessage(SessionHelper.getLocale()));
				}
			}
			logger.info("BACPreferenceDeleteProcessor : getConflictMessageasForClients - end");
			return messageStringBuffer.toString();
		}
	}

	/**
	 * This method getes conflict messagees, generates conflict messages for categories if any and sets them in the
	 * DELETE_CACHE.
	 *
	 * @param foundObjects
	 *            set of objects to be checked for conflicts
	 * @return conflict message for the input set of objects
	 * @throws WTException
	 *             in case of any failure
	 */
	@SuppressWarnings("rawtypes")
	private String getConflictMessagesForCategories(WTSet foundObjects) throws WTException {
		logger.info("BACPreferenceDeleteProcessor : getConflictMessagesForCategories - start");
		Iterator fObjsIterator;
		WTCollection subCollection = foundObjects.subCollection(PreferenceCategory.class);
		if (subCollection == null || subCollection.isEmpty()) {
			return "";
		} else {
			WTCollection definitions = foundObjects.subCollection(PreferenceDefinition.class);
			ResolutionType defaultResolution = ConflictServerHelper.getResolution(
					MethodContext.getContext().get("RECEIVED_DELIVERY"),
					DeleteConflictType.UNABLE_TO_DELETE_PREFERENCE);
			StringBuffer messageStringBuffer = new StringBuffer();
			fObjsIterator = subCollection.persistableIterator();
			while (fObjsIterator.hasNext()) {
				StringBuffer conflictBuffer = new StringBuffer();
				PreferenceCategory prefCategory = (PreferenceCategory) fObjsIterator.next();
				String cacheIdentifier = BACIXBHelper.getIdentityFromObject(prefCategory,
						getObjSelector(prefCategory));
				String prefCategoryName = prefCategory.getLocalizedName() != null
						? prefCategory.getLocalizedName().toString() : prefCategory.getName();
				// The extra true argument is passed to navigate here, unlike the client child
				// navigation, which uses the three-argument form.
				QueryResult resultChildCategories = PersistenceHelper.manager.navigate(prefCategory,
						"childPreferenceCategory", ParentPreferenceCategoryChildPreferenceCategory.class, true);
				WTSet wtSetChildCategories = new WTHashSet(resultChildCategories);
				if (wtSetChildCategories.size() != 0 && (!subCollection.containsAll(wtSetChildCategories))
						&& ((defaultResolution == null || (defaultResolution != null
								&& defaultResolution.equals(DeleteResolution.RETRY))))) {
					WTMessage message = new WTMessage(BACResource.class.getName(),
							"UNABLE_TO_DELETE_CATEGORY_CHILDREN_EXIST", new Object[] { prefCategoryName });
					messageStringBuffer.append(message.getLocalizedMessage() + "\n");
					conflictBuffer.append(message.getLocalizedMessage() + "<BR>");
				}
				QueryResult resultCategoryDefinitions = PersistenceHelper.manager.navigate(prefCategory, "definition",
						PreferenceCategoryDefinition.class, false);
				WTSet wtSetDefinitions = new WTHashSet(resultCategoryDefinitions);
				if (wtSetDefinitions.size() != 0) {
					Iterator definitionIterator = wtSetDefinitions.persistableIterator();
					WTArrayList defs = new WTArrayList();
					while (definitionIterator.hasNext()) {
						PreferenceCategoryDefinition definition = (PreferenceCategoryDefinition) definitionIterator
								.next();
						defs.add(definition.getDefinition());
					}
					// Same rule as for clients: a category conflicts when any linked definition is
					// not also being deleted.
					if (!definitions.containsAll(defs)) {
						if ((defaultResolution == null
								|| (defaultResolution != null && defaultResolution.equals(DeleteResolution.RETRY)))) {
							WTMessage message = new WTMessage(BACResource.class.getName(),
									"UNABLE_TO_DELETE_CATEGORY_DEFINITION_EXIST",
									new Object[] { prefCategoryName });
							messageStringBuffer.append(message.getLocalizedMessage() + "\n");
							conflictBuffer.append(message.getLocalizedMessage() + "<BR>");
						}
					}
				}
				if (!conflictBuffer.toString().equals("")) {
					BACIXBHelper.setObjectTypeInDeleteCache(cacheIdentifier, getObjType());
					BACIXBHelper.setConflictInDeleteCache(cacheIdentifier, conflictBuffer.toString());
					BACIXBHelper.setStatusInDeleteCache(cacheIdentifier,
							new WTMessage(ixbResource.class.getName(), "331", null)
									.getLocalizedMessage(SessionHelper.getLocale()));
				}
			}
			logger.info("BACPreferenceDeleteProcessor : getConflictMessagesForCategories - start");
			return messageStringBuffer.toString();
		}
	}

	/**
	 * This method gets conflict information for the input set of objects. Returns conflict information if any.
	 *
	 * @param foundObjects
	 *            set of objects to be checked for conflicts
	 * @return conflict message for the input set of objects
	 * @throws WTException
	 *             in case of any failure
	 */
	@SuppressWarnings("rawtypes")
	private String getConflictMessagesForDefinitions(WTSet foundObjects) throws WTException {
		logger.info("BACPreferenceDeleteProcessor : getConflictMessagesForDefinitions - start");
		WTCollection subCollection = foundObjects.subCollection(PreferenceDefinition.class);
		if (subCollection == null || subCollection.isEmpty()) {
			return "";
		} else {
			WTCollection instances = foundObjects.subCollection(PreferenceInstance.class);
			Iterator definitionIterator = subCollection.persistableIterator();
			StringBuffer messageStringBuffer = new StringBuffer();
			while (definitionIterator.hasNext()) {
				PreferenceDefinition definiton = (PreferenceDefinition) definitionIterator.next();
				String cacheIdentifier = BACIXBHelper.getIdentityFromObject(definiton, getObjSelector(definiton));
				QueryResult resultInstances = PersistenceHelper.manager.navigate(definiton, "thePreferenceInstance",
						ThePreferenceDefinitionThePreferenceInstance.class, true);
				WTSet wtSetInstances = new WTHashSet(resultInstances);
				// A definition conflicts only when some of its instances are outside the requested
				// instance set.
				if (wtSetInstances.size() != 0 && (!instances.containsAll(wtSetInstances))) {
					ResolutionType defaultResolution = ConflictServerHelper.getResolution(
							MethodContext.getContext().get("RECEIVED_DELIVERY"),
							DeleteConflictType.UNABLE_TO_DELETE_PREFERENCE);
					// This skips the definition, with no message and no cache entry, whenever a
					// resolution is already recorded and it is not RETRY. A message is built only
					// when no resolution exists yet or the resolution is RETRY.
					if (defaultResolution != null
							&& (defaultResolution == null
									|| !defaultResolution.equals(DeleteResolution.RETRY))) {
						continue;
					}
					String name = definiton.getLocalizedName() != null ? definiton.getLocalizedName().toString()
							: definiton.getName();
					WTMessage message = new WTMessage(BACResource.class.getName(),
							"UNABLE_TO_DELETE_DEFINITION_INSTANCE_EXIST", new Object[] { name });
					messageStringBuffer.append(message.getLocalizedMessage() + "\n");
					BACIXBHelper.setObjectTypeInDeleteCache(cacheIdentifier, getObjType());
					BACIXBHelper.setConflictInDeleteCache(cacheIdentifier, message.getLocalizedMessage());
					BACIXBHelper.setStatusInDeleteCache(cacheIdentifier,
							new WTMessage(ixbResource.class.getName(), "331", null)
									.getLocalizedMessage(SessionHelper.getLocale()));
				}
			}
			logger.info("BACPreferenceDeleteProcessor : getConflictMessagesForDefinitions - start");
			return messageStringBuffer.toString();
		}
	}

	/**
	 * This method finds the objects for the delete using the input list of identity parameters and returns Map with
	 * key as identity of the object and value as <code>ObjectReference</code> of the object.
	 *
	 * @param identityParams
	 *            to find the object using the enterprise container supplied identification parameters
	 * @return A Map with key - a String representing the identity of the object and value as the
	 *         <code>ObjectReference</code> of the found object.
	 * @throws WTException
	 *             in case of any failure
	 */
	@Override
	protected Map<Object, WTReference> findByIdentityParams(List<Map<String, String>> identityParams)
			throws WTException {
		logger.info("BACPreferenceDeleteProcessor:findByIdentityParams - Start");
		// Parameters are grouped by the class name carried in each localId. Each preference type
		// can then be looked up with one batched query per type. Order within a group follows
		// input order.
		Map<String, List<Map<String, String>>> clsNameParamsMap = new HashMap<String, List<Map<String, String>>>();
		Iterator params = identityParams.iterator();
		while (params.hasNext()) {
			Map<String, String> paramMap = (Map<String, String>) params.next();
			String localId = paramMap.get("localId");
			ObjectIdentifier objId = ObjectIdentifier.newObjectIdentifier(localId);
			String classname = objId.getClassname();
			List<Map<String, String>> objsIdentityParams = clsNameParamsMap.get(classname);
			if (objsIdentityParams == null) {
				objsIdentityParams = new ArrayList<Map<String, String>>();
				clsNameParamsMap.put(classname, objsIdentityParams);
			}
			objsIdentityParams.add(paramMap);
		}
		// Keys of the returned map are object identifier strings. delete() later parses them back
		// to recover the class name.
		Map<Object, WTReference> foundObjs = findObjects(clsNameParamsMap);
		if (logger.isTraceEnabled()) {
			logger.info("Objects to be deleted (found by identity parameters : " + foundObjs.keySet());
		}
		logger.info("BACPreferenceDeleteProcessor:findByIdentityParams - End");
		return foundObjs;
	}

	/**
	 * This method finds the user defined objects using the passed map whose key is class name and value is list of
	 * identity params.This method expects all the identity parameters to of same type.
	 *
	 * @param clsNameNIdentityParamsMap
	 *            A map whose keys are class name and values are list of object's identity parameters.
	 *
	 * @return A Map with key - a String representing the identity of the object and value as the
	 *         <code>ObjectReference</code> of the found object.
	 *
	 * @throws WTException
	 *             in case of any failure
	 */
	private Map<Object, WTReference> findObjects(Map<String, List<Map<String, String>>> clsNameNIdentityParamsMap)
			throws WTException {
		logger.info("BACPreferenceDeleteProcessor:findObjects - Start");
		Map<Object, WTReference> foundObjs = new HashMap<Object, WTReference>();
		for (Map.Entry<String, List<Map<String, String>>> entry : clsNameNIdentityParamsMap.entrySet()) {
			String cls = entry.getKey();
			switch (cls) {
				case "wt.preference.PreferenceCategory" :
					foundObjs.putAll(findCategories(entry.getValue()));
					break;
				case "wt.preference.PreferenceDefinition" :
					foundObjs.putAll(findDefinitions(entry.getValue()));
					break;
				case "wt.preference.PreferenceClient" :
					foundObjs.putAll(findClients(entry.getValue()));
					break;
				case "wt.preference.PreferenceInstance" :
					foundObjs.putAll(findInstances(entry.getValue()));
					break;
				case "wt.preference.MultiValuedPreferenceInstance" :
					foundObjs.putAll(findMVInstances(entry.getValue()));
					break;
				case "wt.preference.PreferenceClientDefinition" :
					foundObjs.putAll(findClientDefinitionLinks(entry.getValue()));
					break;
				case "wt.preference.PreferenceCategoryDefinition" :
					foundObjs.putAll(findCategoryDefinitions(entry.getValue()));
					break;
				// Class names not listed here contribute nothing, so such parameters are silently
				// ignored.
				default:
					break;
			}
		}
		// Every found object gets its search mechanism and object type recorded in the delete
		// cache before any delete runs. Duplicates are collapsed by the set.
		Iterator itr = new WTHashSet(foundObjs.values()).persistableIterator();
		while (itr.hasNext()) {
			Persistable per = (Persistable) itr.next();
			String identity = BACIXBHelper.getIdentityFromObject(per, getObjSelector(per));
			String type = getObjType();
			WTMessage message = new WTMessage(ixbResource.class.getName(), "330", null);
			BACIXBHelper.setsearchMechanismInDeleteCache(identity, message.getLocalizedMessage());
			BACIXBHelper.setObjectTypeInDeleteCache(identity, type);
		}
		logger.info("BACPreferenceDeleteProcessor:findObjects - End");
		return foundObjs;

	}

	/**
	 * This method finds the PreferenceCategoryDefinition using the input list of identity parameters and returns map of
	 * found objects as identity and <code>ObjectReference</code> of the object.
	 *
	 * @param categoryDefinitions
	 *            list of <code>Map</code> representing the input identity parameters to find the
	 *            PreferenceCategoryDefinition object.
	 *
	 * @return A map whose key is identity of the <code>PreferenceCategoryDefinition</code> and value is the
	 *         <code>ObjectReference</code> of the <code>PreferenceCategoryDefinition</code>
	 *
	 * @throws WTException
	 *             in case of any failure
	 */
	private Map<Object, WTReference> findCategoryDefinitions(List<Map<String, String>> categoryDefinitions)
			throws WTException {
		logger.info("BACPreferenceDeleteProcessor:findCategoryDefinitions - Start");
		Map<Object, WTReference> prefCateDefs = new HashMap<Object, WTReference>();
		List<String> defNames = new ArrayList<String>();
		List<String> catgNames = new ArrayList<String>();
		// defNames and catgNames are filled in step, so index i in both lists refers to the same
		// input parameter map.
		for (Map<String, String> eachIdnParam : categoryDefinitions) {
			defNames.add(eachIdnParam.get("definitionName"));
			catgNames.add(eachIdnParam.get("categoryName"));
		}
		Map<String, PreferenceCategory> nameCatgMap = getCategoryNameObjectPair(catgNames);
		Map<String, PreferenceDefinition> nameDefMap = getDefinitionNameObjectPair(defNames);
		int bindingParamSize = categoryDefinitions.size();
		QuerySpec querySpec = new QuerySpec(PreferenceCategoryDefinition.class);
		boolean isOrNeeded = false;
		// Pairs whose category or definition name did not resolve are left out. isOrNeeded keeps
		// OR only between groups, never before the first one.
		for (int index = 0; index < bindingParamSize; index++) {
			PreferenceCategory category = nameCatgMap.get(catgNames.get(index));
			PreferenceDefinition definition = nameDefMap.get(defNames.get(index));
			if (category != null && definition != null) {
				if (isOrNeeded == true) {
					querySpec.appendOr();
				}
				long categoryId = category.getPersistInfo().getObjectIdentifier().getId();
				long definitionId = definition.getPersistInfo().getObjectIdentifier().getId();
				querySpec.appendWhere(
						new SearchCondition(PreferenceCategoryDefinition.class, "roleBObjectRef" + ".key.id", "=",
								categoryId),
						new int[] {});
				querySpec.appendAnd();
				querySpec.appendWhere(
						new SearchCondition(PreferenceCategoryDefinition.class, "roleAObjectRef" + ".key.id", "=",
								definitionId),
						new int[] {});
				isOrNeeded = true;
			}
		}
		QueryResult result = null;
		// The query runs only if at least one condition was added. When no pair resolved, the
		// method returns an empty map instead of querying without a filter.
		if (querySpec.getBindParameterCount() > 0) {
			result = PersistenceHelper.manager.find(querySpec);
		}
		if (result != null) {
			while (result.hasMoreElements()) {
				PreferenceCategoryDefinition prefCateDef = (PreferenceCategoryDefinition) result.nextElement();
				prefCateDefs.put(prefCateDef.getPersistInfo().getObjectIdentifier().toString(),
						ObjectReference.newObjectReference(prefCateDef));
			}
		}
		logger.info("BACPreferenceDeleteProcessor:findCategoryDefinitions - End");
		return prefCateDefs;
	}

	/**
	 * This utility method returns the map of name of object and object for the input list of
	 * <code>PreferenceDefinition</code> names.
	 *
	 * @param defNames
	 *            Name of the <code>PreferenceDefinition</code> to retirve.
	 * @return map whose key is the name of the <code>PreferenceDefinition</code> and value is the
	 *         <code>PreferenceDefinition</code>.
	 *
	 * @throws WTException
	 *             in case of any failures.
	 */
	private Map<String, PreferenceDefinition> getDefinitionNameObjectPair(List<String> defNames) throws WTException {
		Map<String, PreferenceDefinition> definitionMap = new HashMap<String, PreferenceDefinition>();
		List<PreferenceDefinition> serviceResults = new ArrayList<PreferenceDefinition>();
		// The service fills serviceResults. Names that match nothing simply produce no entry, so
		// map lookups for them return null.
		PreferenceHelper.service.getPreferenceDefinitions(serviceResults, defNames, true);
		for (PreferenceDefinition def : serviceResults) {
			definitionMap.put(def.getName(), def);
		}
		return definitionMap;
	}

	/**
	 * This utility method returns the map of name of object and object for the input list of
	 * <code>PreferenceCategory</code> names.
	 *
	 * @param catgNames
	 *            Name of the <code>PreferenceCategory</code> to retrieve.
	 *
	 * @return map whose key is the name of the <code>PreferenceCategory</code> and value is the
	 *         <code>PreferenceCategory</code>.
	 *
	 * @throws WTException
	 *             in case of any failures.
	 */
	private Map<String, PreferenceCategory> getCategoryNameObjectPair(List<String> catgNames) throws WTException {
		Map<String, PreferenceCategory> catMap = new HashMap<String, PreferenceCategory>();
		List<PreferenceCategory> serviceResults = new ArrayList<PreferenceCategory>();
		PreferenceHelper.service.getPreferenceCategories(serviceResults, catgNames, false);
		// Map keys are raw names. If two results share a name, the later one wins.
		for (PreferenceCategory cat : serviceResults) {
			catMap.put(cat.getName(), cat);
		}

		for (PreferenceCategory cat : serviceResults) {
			catMap.put(cat.getName(), cat);
		}
		return catMap;
	}

	/**
	 * This utility method returns the map of name of object and object for the input list of
	 * <code>PreferenceClient</code> names.
	 *
	 * @param clientNames
	 *            Name of the <code>PreferenceClient</code> to retrieve.
	 *
	 * @return map whose key is the name of the <code>PreferenceClient</code> and value is the
	 *         <code>PreferenceClient</code>.
	 *
	 * @throws WTException
	 *             in case of any failures.
	 */
	private Map<String, PreferenceClient> getClientNameObjectPair(List<String> clientNames) throws WTException {
		Map<String, PreferenceClient> clientMap = new HashMap<String, PreferenceClient>();
		List<PreferenceClient> serviceResults = new ArrayList<PreferenceClient>();
		PreferenceHelper.service.getPreferenceClients(serviceResults, clientNames, false);
		for (PreferenceClient client : serviceResults) {
			clientMap.put(client.getName(), client);
		}
		return clientMap;
	}

	/**
	 * This method finds the objects of type PreferenceClientDefinition from the input list of identity parameters.
	 *
	 * @param definitions
	 *            list of identity parameters for the PreferenceClientDefinition
	 *
	 * @return A map whose key is the identity of the object and value is <code>ObjectReference</code>.
	 *
	 * @throws WTException
	 *             in case of any failures
	 */
	private Map<Object, WTReference> findClientDefinitionLinks(List<Map<String, String>> definitions)
			throws WTException {
		logger.info("BACPreferenceDeleteProcessor:findClientDefinitionLinks - Start");
		Map<Object, WTReference> prefDefnClientMap = new HashMap<Object, WTReference>();
		List<String> defNames = new ArrayList<String>();
		List<String> clntNames = new ArrayList<String>();
		for (Map<String, String> eachIdnParam : definitions) {
			defNames.add(eachIdnParam.get("definitionName"));
			clntNames.add(eachIdnParam.get("clientName"));
		}
		Map<String, PreferenceClient> nameClntMap = getClientNameObjectPair(clntNames);
		Map<String, PreferenceDefinition> nameDefMap = getDefinitionNameObjectPair(defNames);
		int bindingParamSize = definitions.size();
		QuerySpec querySpec = new QuerySpec(PreferenceClientDefinition.class);
		boolean isOrNeeded = false;
		// Names are index-aligned as in the category variant. Entries whose client or definition
		// cannot be found are dropped from the query.
		for (int index = 0; index < bindingParamSize; index++) {
			PreferenceClient client = nameClntMap.get(clntNames.get(index));
			PreferenceDefinition definition = nameDefMap.get(defNames.get(index));
			if (client != null && definition != null) {
				if (isOrNeeded == true) {
					querySpec.appendOr();
				}
				long clientId = client.getPersistInfo().getObjectIdentifier().getId();
				long definitionId = definition.getPersistInfo().getObjectIdentifier().getId();
				querySpec.appendWhere(
						new SearchCondition(PreferenceClientDefinition.class, "roleAObjectRef" + ".key.id", "=",
								clientId),
						new int[] {});
				querySpec.appendAnd();
				querySpec.appendWhere(
						new SearchCondition(PreferenceClientDefinition.class, "roleBObjectRef" + ".key.id", "=",
								definitionId),
						new int[] {});
				isOrNeeded = true;
			}
		}
		QueryResult result = null;
		// With no resolved pair there are no bind parameters, and the result stays empty.
		if (querySpec.getBindParameterCount() > 0) {
			result = PersistenceHelper.manager.find(querySpec);
		}
		if (result != null) {
			while (result.hasMoreElements()) {
				PreferenceClientDefinition clntDef = (PreferenceClientDefinition) result.nextElement();
				prefDefnClientMap.put(clntDef.getPersistInfo().getObjectIdentifier().toString(),
						ObjectReference.newObjectReference(clntDef));
			}
		}
		logger.info("BACPreferenceDeleteProcessor:findClientDefinitionLinks - End");
		return prefDefnClientMap;
	}

	/**
	 * this method finds the <code>MultiValuedPreferenceInstance</code> based on the input identity parameters.
	 *
	 * @param multiValueObjs
	 *            list of identity parameters for the <code>MultiValuedPreferenceInstance</code> object.
	 *
	 * @return map whose key is the identity of the object and value is <code>ObjectReference</code>.
	 *
	 * @throws WTException
	 *             in case of any failures.
	 */
	private Map<Object, WTReference> findMVInstances(List<Map<String, String>> multiValueObjs) throws WTException {
		logger.info("BACPreferenceDeleteProcessor:findMVInstances - Start");
		Map<Object, WTReference> multiValues = new HashMap<Object, WTReference>();
		QuerySpec querySpec = new QuerySpec(MultiValuedPreferenceInstance.class);
		boolean isOrNeeded = false;
		// Each parameter map is resolved on its own through findInstances. This finds the owning
		// preference instance, whose id then qualifies the value row.
		for (Map<String, String> eachIdnParam : multiValueObjs) {
			List<Map<String, String>> mvInstance = new ArrayList<Map<String, String>>();
			mvInstance.add(eachIdnParam);
			Map<Object, WTReference> prefInstRefsMap = findInstances(mvInstance);
			// Parameters whose owning instance cannot be found are skipped and add nothing to the
			// query.
			if (prefInstRefsMap == null || prefInstRefsMap.size() == 0) {
				continue;
			}
			// Only the first instance returned is used for this parameter map.
			WTReference prefInstRef = prefInstRefsMap.values().iterator().next();
			long preferenceInstanceId = prefInstRef.getObject().getPersistInfo().getObjectIdentifier().getId();
			String value = eachIdnParam.get("valueKey");
			if (isOrNeeded == true) {
				querySpec.appendOr();
			}
			querySpec.appendWhere(new SearchCondition(MultiValuedPreferenceInstance.class,
					"thePreferenceInstanceReference" + ".key.id", "=", preferenceInstanceId),
					new int[] {});
			querySpec.appendAnd();
			// The value row is matched by its valueKey as given in the parameters.
			querySpec.appendWhere(
					new SearchCondition(MultiValuedPreferenceInstance.class, "valueKey", "=", value),
					new int[] { 0 });
			isOrNeeded = true;
		}
		QueryResult result = null;
		// No condition added means no query and an empty result.
		if (querySpec.getBindParameterCount() > 0) {
			result = PersistenceHelper.manager.find(querySpec);
		}
		if (result != null) {
			while (result.hasMoreElements()) {
				MultiValuedPreferenceInstance multiValue = (MultiValuedPreferenceInstance) result.nextElement();
				multiValues.put(multiValue.getPersistInfo().getObjectIdentifier().toString(),
						ObjectReference.newObjectReference(multiValue));
			}
		}
		logger.info("BACPreferenceDeleteProcessor:findMVInstances - End");
		return multiValues;
	}

	/**
	 * This method finds the <code>PreferenceInstance</code> whose identity parameters are in the input list.
	 *
	 * @param prefInstances
	 *            Identity parameters of the <code>PreferenceInstance</code> to retrieve
	 *
	 * @return map whose key is the identity of the object and value is <code>ObjectReference</code>
	 *
	 * @throws WTException
	 *             in case of any failures
	 */
	private Map<Object, WTReference> findInstances(List<Map<String, String>> prefInstances) throws WTException {
		logger.info("BACPreferenceDeleteProcessor:findMVInstances - Start");
		Map<Object, WTReference> instances = new HashMap<Object, WTReference>();
		QuerySpec querySpec = new QuerySpec(PreferenceInstance.class);
		boolean isOrNeeded = false;
		// Each parameter map becomes one parenthesized group: client AND definition AND scope. The
		// groups are joined by OR, so a row matches if it fits any one group.
		for (Map<String, String> eachIdnParam : prefInstances) {
			String clientName = eachIdnParam.get("clientName");
			PreferenceClient client = PreferenceHelper.service.getPreferenceClient(clientName);
			// An unknown client or definition name skips the whole entry rather than widening the
			// query.
			if (client == null) {
				continue;
			}
			long clientId = client.getPersistInfo().getObjectIdentifier().getId();
			SearchCondition clientCondition = new SearchCondition(PreferenceInstance.class,
					"clientReference" + ".key.id", "=", clientId);
			String definitionName = eachIdnParam.get("definitionName");
			PreferenceDefinition definition = PreferenceHelper.service
					.getPreferenceDefinition(definitionName);
			if (definition == null) {
				continue;
			}
			Long definitionId = definition.getPersistInfo().getObjectIdentifier().getId();
			SearchCondition definitionCondition = new SearchCondition(PreferenceInstance.class,
					"thePreferenceDefinitionReference" + ".key.id", "=", definitionId);
			String userName = eachIdnParam.get("userName");
			String userEmail = eachIdnParam.get("userEmail");
			String userUfid = eachIdnParam.get("userUfid");
			String containerPath = eachIdnParam.get("containerPath");
			SearchCondition userCondition = null;
			SearchCondition containerCondition = null;
			SearchCondition objToObjWTContainerSC = null;
			SearchCondition objToObjWTUserSC = null;
			// User scope applies only when name, email and UFID are all present. Otherwise a
			// container path is tried, and failing that the entry is treated as site level. User
			// takes precedence over container.
			if (userName != null && userEmail != null && userUfid != null) {
				WTUser user = new WTUser();
				user.setEmailid(userEmail);
				user.setName(userName);
				user.setUfid(userUfid);
				List<WTUser> wtUserList = new ArrayList<WTUser>();
				wtUserList.add(user);
				// Only the UFID is used to resolve the user. Name and email are set on the WTUser
				// but are not used in the lookup.
				WTList wtUserImageList = new WTArrayList(getPersistableUsers(wtUserList));
				// A user that cannot be resolved skips the entry.
				if (wtUserImageList == null || wtUserImageList.size() == 0) {
					continue;
				}
				ObjectReference objRef = (ObjectReference) wtUserImageList.get(0);
				long principalId = objRef.getObject().getPersistInfo().getObjectIdentifier().getId();
				userCondition = new SearchCondition(PreferenceInstance.class, "theWTUserReference" + ".key.id", "=",
						principalId);
			} else if (containerPath != null) {
				WTContainerRef container = null;
				// A path lookup that fails or finds nothing skips the entry instead of failing the
				// whole search.
				try {
					container = WTContainerHelper.service.getByPath(containerPath);
				} catch (WTException e) {
					continue;
				}
				if (container == null) {
					continue;
				}
				long containerId = container.getReferencedContainer().getPersistInfo().getObjectIdentifier().getId();
				containerCondition = new SearchCondition(PreferenceInstance.class,
						"theWTContainerReference" + ".key.id", "=", containerId);
			} else {
				// Site level instance: neither container nor user is set
				objToObjWTContainerSC = new SearchCondition(PreferenceInstance.class,
						"theWTContainerReference" + ".key.id", "=", new Long(0));
				objToObjWTUserSC = new SearchCondition(PreferenceInstance.class,
						"theWTUserReference" + ".key.id", "=", new Long(0));
			}
			if (isOrNeeded) {
				querySpec.appendOr();
			}
			isOrNeeded = true;
			// The parentheses keep each entry's AND terms together. Without them, OR would bind to
			// single conditions and match unrelated rows.
			querySpec.appendOpenParen();
			querySpec.appendWhere(clientCondition, new int[] {});
			querySpec.appendAnd();
			querySpec.appendWhere(definitionCondition, new int[] {});
			querySpec.appendAnd();
			if (userCondition != null) {
				querySpec.appendWhere(userCondition, new int[] {});
			} else if (containerCondition != null) {
				querySpec.appendWhere(containerCondition, new int[] {});
			} else {
				querySpec.appendWhere(objToObjWTContainerSC, new int[] {});
				querySpec.appendAnd();
				querySpec.appendWhere(objToObjWTUserSC, new int[] {});
			}
			querySpec.appendCloseParen();
		}
		QueryResult result = null;
		// The query runs only when at least one entry resolved.
		if (querySpec.getBindParameterCount() > 0) {
			result = PersistenceHelper.manager.find((StatementSpec) querySpec);
		}

		if (result != null) {
			while (result.hasMoreElements()) {
				PreferenceInstance instance = (PreferenceInstance) result.nextElement();
				instances.put(instance.getPersistInfo().getObjectIdentifier().toString(),
						ObjectReference.newObjectReference(instance));
			}
		}
		logger.info("BACPreferenceDeleteProcessor:findMVInstances - End");
		return instances;
	}

	/**
	 * This method returns a map containing the preference clients who match the input identity parameters
	 *
	 * @param clients
	 *            list of maps containing the identity parameters of <code>PreferenceClient</code>
	 *
	 * @return A map whose key is the identity of the object and value is it <code>ObjectReference</code>.
	 *
	 * @throws WTException
	 *             in case of any failures
	 */
	private Map<Object, WTReference> findClients(List<Map<String, String>> clients) throws WTException {
		logger.info("BACPreferenceDeleteProcessor:findClients - Start");
		Map<Object, WTReference> prefClients = new HashMap<Object, WTReference>();
		List<String> clntNameList = new ArrayList<String>();
		for (Map<String, String> eachIdnParam : clients) {
			clntNameList.add(eachIdnParam.get("clientName"));
		}
		List<PreferenceClient> prefClntList = new ArrayList<PreferenceClient>();
		// Null entries returned by the helper are skipped below.
		PreferenceIxbHelper.getPreferenceClients(prefClntList, clntNameList, false);
		for (PreferenceClient prefClnt : prefClntList) {
			if (prefClnt == null) {
				continue;
			}
			prefClients.put(prefClnt.getPersistInfo().getObjectIdentifier().toString(),
					ObjectReference.newObjectReference(prefClnt));
		}
		logger.info("BACPreferenceDeleteProcessor:findClients - End");
		return prefClients;
	}

	/**
	 * This method finds the <code>PreferenceDefinition</code> objects based on the input list of identity parameters
	 *
	 * @param definitions
	 *            list of maps containing the identity parameters of <code>PreferenceDefinition</code>
	 *
	 * @return A map whose key is the identity of the object and value is it <code>ObjectReference</code>.
	 *
	 * @throws WTException
	 *             in case of any failures
	 */
	private Map<Object, WTReference> findDefinitions(List<Map<String, String>> definitions) throws WTException {
		logger.info("BACPreferenceDeleteProcessor:findDefinitions - Start");
		Map<Object, WTReference> prefDefs = new HashMap<Object, WTReference>();
		List<String> defNameList = new ArrayList<String>();
		for (Map<String, String> eachIdnParam : definitions) {
			defNameList.add(eachIdnParam.get("definitionName"));
		}
		List<PreferenceDefinition> prefDefList = new ArrayList<PreferenceDefinition>();
		// Unlike the client and category lookups, no null check is made on the returned
		// definitions.
		PreferenceHelper.service.getPreferenceDefinitions(prefDefList, defNameList, true);
		for (PreferenceDefinition prefDef : prefDefList) {
			prefDefs.put(prefDef.getPersistInfo().getObjectIdentifier().toString(),
					ObjectReference.newObjectReference(prefDef));
		}
		logger.info("BACPreferenceDeleteProcessor:findDefinitions - End");
		return prefDefs;
	}

	/**
	 * This method finds the <code>PreferenceCategory</code> objects based on the input list of identity parameters
	 *
	 * @param categories
	 *            list of maps containing the identity parameters of <code>PreferenceCategory</code>
	 *
	 * @return A map whose key is the identity of the object and value is it <code>ObjectReference</code>.
	 *
	 * @throws WTException
	 *             in case of any failures
	 */
	private Map<Object, WTReference> findCategories(List<Map<String, String>> categories) throws WTException {
		logger.info("BACPreferenceDeleteProcessor:findCategories - Start");
		Map<Object, WTReference> prefCats = new HashMap<Object, WTReference>();
		List<String> catgNameList = new ArrayList<String>();
		for (Map<String, String> eachIdnParam : categories) {
			catgNameList.add(eachIdnParam.get("categoryName"));
		}
		List<PreferenceCategory> prefCateList = new ArrayList<PreferenceCategory>();
		PreferenceIxbHelper.getPreferenceCategories(prefCateList, catgNameList, false);
		for (PreferenceCategory prfCat : prefCateList) {
			if (prfCat == null) {
				continue;
			}
			prefCats.put(prfCat.getPersistInfo().getObjectIdentifier().toString(),
					ObjectReference.newObjectReference(prfCat));
		}
		logger.info("BACPreferenceDeleteProcessor:findCategories - End");
		return prefCats;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getObjType() {
		// Every object handled here is recorded in the delete cache under the preference
		// collection category.
		return CollectionCategory.PREFERENCE.toString();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getObjSelector() {
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String getObjSelector(Object objType) {
		// The simple class name, for example "PreferenceClient", serves as the selector in cache
		// identities.
		return objType.getClass().getSimpleName();
	}

	/**
	 * This method deletes the preference objects found for the input identity parameters.
	 *
	 * @param deleteObjects
	 *            list of maps containing the identity parameters of the objects to be deleted
	 *
	 * @throws WTException
	 *             in case of any failures
	 */
	@Override
	public void delete(FederationActionRequest actRequest, List<Map<String, String>> deleteObjects) throws WTException {
		logger.info("BACPreferenceDeleteProcessor:delete - Start");
		Map<Object, WTReference> foundObjects = findObjects(actRequest, deleteObjects);
		logger.info("The following objects are found for deletion" + foundObjects.keySet());
		Set<Map.Entry<Object, WTReference>> entries = foundObjects.entrySet();
		Map<String, List<Object>> objsToBeDeleteMap = new HashMap<String, List<Object>>();
		for (Map.Entry<Object, WTReference> entry : entries) {
			// Keys are the identifier strings produced by the find methods. The class name is
			// parsed back from them to group the objects for deletion.
			ObjectIdentifier objId = ObjectIdentifier.newObjectIdentifier((String) entry.getKey());
			String clsName = objId.getClassname();
			Persistable per = ((WTReference) entry.getValue()).getObject();
			List<Object> objList = objsToBeDeleteMap.get(clsName);
			if (objList == null) {
				objList = new ArrayList<Object>();
				objsToBeDeleteMap.put(clsName, objList);
			}
			objList.add(per);
		}
		// Any of these lists may be null when the request held no object of that type; each delete
		// step returns early on null. Client-definition and category-definition links that were
		// found are deleted before definitions, categories and clients.
		List<Persistable> instances = (List) objsToBeDeleteMap.get(PreferenceInstance.class.getName());
		List<Persistable> clientDefinitionLinks = (List) objsToBeDeleteMap
				.get(PreferenceClientDefinition.class.getName());
		List<Persistable> categoryDefinitionLinks = (List) objsToBeDeleteMap
				.get(PreferenceCategoryDefinition.class.getName());
		List<Persistable> multiValuedInstances = (List) objsToBeDeleteMap
				.get(MultiValuedPreferenceInstance.class.getName());
		List<Persistable> definitions = (List) objsToBeDeleteMap.get(PreferenceDefinition.class.getName());
		List<Persistable> categories = (List) objsToBeDeleteMap.get(PreferenceCategory.class.getName());
		List<Persistable> clients = (List) objsToBeDeleteMap.get(PreferenceClient.class.getName());

		// Deleting Instances
		deleteInstances(instances);
		if (multiValuedInstances != null && multiValuedInstances.size() > 0) {
			// Multi-valued instances are deleted in one batch and then marked successful
			// individually. There is no conflict check for them.
			PersistenceHelper.manager.delete(new WTHashSet(multiValuedInstances));
			Iterator cmItr = multiValuedInstances.iterator();
			while (cmItr.hasNext()) {
				Persistable per = (Persistable) cmItr.next();
				String identity = BACIXBHelper.getIdentityFromObject(per, getObjSelector(per));
				String status = new WTMessage(ixbResource.class.getName(), "327", null).getLocalizedMessage();
				BACIXBHelper.setStatusInDeleteCache(identity, status);
				BACIXBHelper.setImportSummaryInDeleteCache(identity, "DELETE_SUCCESSFUL");
				BACIXBHelper.setObjectTypeInDeleteCache(identity, getObjType());
			}
		}

		// Deleting client-definition and category-definition links
		WTHashSet links = new WTHashSet();
		if (clientDefinitionLinks != null) {
			links.addAll(clientDefinitionLinks);
		}
		if (categoryDefinitionLinks != null) {
			links.addAll(categoryDefinitionLinks);
		}
		if (!links.isEmpty()) {
			PersistenceHelper.manager.delete(links);
		}

		// Deleting Definitions
		deleteDefinitions(definitions);

		// Deleting Categories
		deleteCategories(categories);

		// Deleting Clients
		deleteClients(clients);
		logger.info("The  objects deleted successfuly.");
		logger.info("BACPreferenceDeleteProcessor:delete - End");
	}

	/**
	 * This method deletes the the input list of <code>PreferenceClient</code>.
	 *
	 * @param clientList
	 *            list of clients to be deleted
	 *
	 * @throws WTException
	 *             in case of any failues
	 */
	@SuppressWarnings("rawtypes")
	private void deleteClients(List<Persistable> clientList) throws WTException {
		logger.info("BACPreferenceDeleteProcessor:deleteClients - start");
		if (clientList == null || clientList.size() == 0) {
			return;
		}
		Iterator fObjsIterator;
		boolean wTExecute = false;
		ResolutionType defaultResolution = ConflictServerHelper.getResolution(
				MethodContext.getContext().get("RECEIVED_DELIVERY"),
				DeleteConflictType.UNABLE_TO_DELETE_PREFERENCE);
		ArrayList<PreferenceClient> preferenceClientNames = new ArrayList<PreferenceClient>();
		for (Persistable clientObj : clientList) {
			PreferenceClient preferenceClient = (PreferenceClient) clientObj;
			preferenceClientNames.add(preferenceClient);
		}
		ArrayList<PreferenceClient> orderByPrefClients = PreferenceUtilityForExpImp
				.prefClientsListOrderByParent(preferenceClientNames);
		// Children are deleted before their parents
		Collections.reverse(orderByPrefClients);
		fObjsIterator = orderByPrefClients.iterator();
		while (fObjsIterator.hasNext()) {
			// Per-object state is reset so a conflict on one object does not carry over to the
			// next.
			wTExecute = false;
			StringBuffer messageStringBuffer = new StringBuffer();

			PreferenceClient prefClient = (PreferenceClient) fObjsIterator.next();
			String prefClientName = prefClient.getLocalizedName() != null
					? prefClient.getLocalizedName().toString() : prefClient.getName();
			QueryResult resultChildClients = PersistenceHelper.manager.navigate(prefClient, "childPreferenceClient",
					ParentPreferenceClientChildPreferenceClient.class);
			WTSet wtSetChildClients = new WTHashSet(resultChildClients);
			// Unlike the conflict preview, any existing child counts here. Children deleted
			// earlier in this call are already gone and so do not count.
			if (wtSetChildClients.size() != 0) {
				wTExecute = true;
				WTMessage message = new WTMessage(BACResource.class.getName(),
						"UNABLE_TO_DELETE_CLIENT_CHILDREN_EXIST", new Object[] { prefClientName });
				messageStringBuffer.append(message.getLocalizedMessage() + "<BR>");
				// With no resolution or RETRY, the first conflict aborts the whole delete with an
				// exception. Objects handled earlier in this loop, and in earlier delete steps,
				// have already been deleted by then.
				if ((defaultResolution == null
						|| (defaultResolution != null && defaultResolution.equals(DeleteResolution.RETRY)))) {
					throw new WTException(message);
				}
			}
			QueryResult resultInstances = PersistenceHelper.manager.navigate(prefClient, "preferenceInstance",
					PreferenceClientInstance.class, true);
			WTHashSet instances = new WTHashSet(resultInstances);
			if (instances.size() != 0) {
				wTExecute = true;
				WTMessage message = new WTMessage(BACResource.class.getName(),
						"UNABLE_TO_DELETE_CLIENT_INSTANCES_EXIST", new Object[] { prefClientName });
				messageStringBuffer.append(message.getLocalizedMessage() + "<BR>");
				if ((defaultResolution == null
						|| (defaultResolution != null && defaultResolution.equals(DeleteResolution.RETRY)))) {
					throw new WTException(message);
				}
			}
			QueryResult resultClientDefinitions = PersistenceHelper.manager.navigate(prefClient, "definition",
					PreferenceClientDefinition.class, false);
			WTSet wtSetClientDefinitions = new WTHashSet(resultClientDefinitions);
			if (wtSetClientDefinitions.size() != 0) {
				wTExecute = true;
				WTMessage message = new WTMessage(BACResource.class.getName(),
						"UNABLE_TO_DELETE_CLIENT_DEFINITIONS_EXIST", new Object[] { prefClientName });
				messageStringBuffer.append(message.getLocalizedMessage() + "<BR>");
				if ((defaultResolution == null
						|| (defaultResolution != null && defaultResolution.equals(DeleteResolution.RETRY)))) {
					throw new WTException(message);
				}
			}
			// With a conflict this honours SKIP or FORCE. Without one the client is simply
			// deleted.
			deleteAndSetInfoOnDeleteCache(wTExecute, prefClientName, prefClient.getName(), defaultResolution,
					messageStringBuffer.toString(), prefClient);
		}
		logger.info("BACPreferenceDeleteProcessor:deleteClients - end");
	}

	/**
	 * This method deletes the input list of <code>PreferenceCategory</code>. The input list is traversed to from
	 * children to parents and this order is used for the delete.
	 *
	 * @param categoryList
	 *            list of category objects to be deleted
	 *
	 * @throws WTException
	 *             in case of any failures
	 */
	@SuppressWarnings("rawtypes")
	private void deleteCategories(List<Persistable> categoryList) throws WTException {
		logger.info("BACPreferenceDeleteProcessor:deleteCategories - start");
		if (categoryList == null || categoryList.size() == 0) {
			return;
		}
		boolean wTExecute = false;
		ResolutionType defaultResolution = ConflictServerHelper.getResolution(
				MethodContext.getContext().get("RECEIVED_DELIVERY"),
				DeleteConflictType.UNABLE_TO_DELETE_PREFERENCE);
		ArrayList<PreferenceCategory> prefcatNames = new ArrayList<PreferenceCategory>();
		Iterator fObjsIterator = categoryList.iterator();
		while (fObjsIterator.hasNext()) {
			PreferenceCategory preferenceCatgory = (PreferenceCategory) fObjsIterator.next();
			prefcatNames.add(preferenceCatgory);
		}
		ArrayList<PreferenceCategory> orderByPrefCat = PreferenceIxbHelper.prefCategoriesListOrderByParent(prefcatNames);
		// Reversing the parent-first order puts children before their parents. A child is then
		// gone before its parent's child-category check runs. A parent whose children are all in
		// this request therefore meets no "children exist" conflict.
		Collections.reverse(orderByPrefCat);
		fObjsIterator = orderByPrefCat.iterator();
		while (fObjsIterator.hasNext()) {
			wTExecute = false;
			PreferenceCategory prefCategory = (PreferenceCategory) fObjsIterator.next();
			StringBuffer messageStringBuffer = new StringBuffer();

			String prefCategoryName = prefCategory.getLocalizedName() != null
					? prefCategory.getLocalizedName().toString() : prefCategory.getName();
			QueryResult resultChildCategories = PersistenceHelper.manager.navigate(prefCategory,
					"childPreferenceCategory", ParentPreferenceCategoryChildPreferenceCategory.class, true);
			WTSet wtSetChildCategories = new WTHashSet(resultChildCategories);
			// Any remaining child category counts as a conflict at this point.
			if (wtSetChildCategories.size() != 0) {
				wTExecute = true;
				WTMessage message = new WTMessage(BACResource.class.getName(),
						"UNABLE_TO_DELETE_CATEGORY_CHILDREN_EXIST", new Object[] { prefCategoryName });
				messageStringBuffer.append(message.getLocalizedMessage() + "<BR>");
				if ((defaultResolution == null
						|| (defaultResolution != null && defaultResolution.equals(DeleteResolution.RETRY)))) {
					throw new WTException(message);
				}
			}
			QueryResult resultCategoryDefinitions = PersistenceHelper.manager.navigate(prefCategory, "definition",
					PreferenceCategoryDefinition.class, false);
			WTSet wtSetDefinitions = new WTHashSet(resultCategoryDefinitions);
			if (wtSetDefinitions.size() != 0) {
				wTExecute = true;
				WTMessage message = new WTMessage(BACResource.class.getName(),
						"UNABLE_TO_DELETE_CATEGORY_DEFINITION_EXIST", new Object[] { prefCategoryName });
				messageStringBuffer.append(message.getLocalizedMessage() + "<BR>");
				if ((defaultResolution == null
						|| (defaultResolution != null && defaultResolution.equals(DeleteResolution.RETRY)))) {
					throw new WTException(message);
				}
			}
			deleteAndSetInfoOnDeleteCache(wTExecute, prefCategoryName, prefCategory.getName(), defaultResolution,
					messageStringBuffer.toString(), prefCategory);
		}
		logger.info("BACPreferenceDeleteProcessor:deleteCategories - end");
	}

	/**
	 * This method deletes the input list of <code>PreferenceDefinition</code>.
	 *
	 * @param definitions
	 *            list of <code>PreferenceDefinition</code> to be deleted.
	 *
	 * @throws WTException
	 *             in case of any failure
	 */
	@SuppressWarnings("rawtypes")
	private void deleteDefinitions(List<Persistable> definitions) throws WTException {
		logger.info("BACPreferenceDeleteProcessor:deleteDefinitions - start");
		if (definitions == null || definitions.size() == 0) {
			return;
		}
		boolean wTExecute = false;
		ResolutionType defaultResolution = ConflictServerHelper.getResolution(
				MethodContext.getContext().get("RECEIVED_DELIVERY"),
				DeleteConflictType.UNABLE_TO_DELETE_PREFERENCE);

		Iterator fObjsIterator = definitions.iterator();
		while (fObjsIterator.hasNext()) {
			PreferenceDefinition prefDefinition = (PreferenceDefinition) fObjsIterator.next();
			StringBuffer messageStringBuffer = new StringBuffer();
			wTExecute = false;
			String prefDefName = prefDefinition.getLocalizedName() != null
					? prefDefinition.getLocalizedName().toString() : prefDefinition.getName();
			QueryResult result = PersistenceHelper.manager.navigate(prefDefinition, "thePreferenceInstance",
					ThePreferenceDefinitionThePreferenceInstance.class, true);
			WTSet wtSetInstances = new WTHashSet(result);

			// Instances deleted earlier in delete() no longer appear in this navigation.
			if (wtSetInstances.size() != 0) {
				wTExecute = true;
				WTMessage message = new WTMessage(BACResource.class.getName(),
						"UNABLE_TO_DELETE_DEFINITION_INSTANCE_EXIST", new Object[] { prefDefName });
				messageStringBuffer.append(message.getLocalizedMessage() + "<BR>");
				if ((defaultResolution == null
						|| (defaultResolution != null) && defaultResolution.equals(DeleteResolution.RETRY))) {
					throw new WTException(message);
				}
			}
			deleteAndSetInfoOnDeleteCache(wTExecute, prefDefName, prefDefinition.getName(), defaultResolution,
					messageStringBuffer.toString(), prefDefinition);
		}
		logger.info("BACPreferenceDeleteProcessor:deleteDefinitions - end");
	}

	/**
	 * Deletes the object according to the conflict state and resolution and records the outcome in the delete cache.
	 *
	 * @param wTExecute
	 *            whether a conflict was found for the object
	 * @param localeSpecificPrefName
	 *            the localized name of the object
	 * @param prefName
	 *            the name of the object
	 * @param defaultResolution
	 *            the resolution selected for the conflict
	 * @param conflictInfo
	 *            the conflict message
	 * @param deletableObj
	 *            the object to be deleted
	 *
	 * @throws WTException
	 *             in case of any failures
	 */
	private void deleteAndSetInfoOnDeleteCache(boolean wTExecute, String localeSpecificPrefName, String prefName,
			EnumeratedType defaultResolution, String conflictInfo, Object deletableObj) throws WTException {
		logger.info("BACPreferenceDeleteProcessor:deleteAndSetInfoOnDeleteCache - start");
		String cachIdentity = BACIXBHelper.getIdentityFromObject(deletableObj, getObjSelector(deletableObj));
		// When wTExecute is true, defaultResolution is never null here. Each caller throws first
		// when the resolution is null or RETRY. A conflicting object whose resolution is neither
		// SKIP nor FORCE matches none of these branches. It is not deleted and gets no
		// delete-cache entry.
		if (wTExecute && defaultResolution.equals(DeleteResolution.SKIP)) {
			String conflictStatus = WTMessage.getLocalizedMessage(ixbResource.class.getName(), "332", null);
			String errMgs = conflictStatus.toString();
			String status = errMgs;
			BACIXBHelper.setObjectTypeInDeleteCache(cachIdentity, getObjType());
			BACIXBHelper.setStatusInDeleteCache(cachIdentity, status);
			BACIXBHelper.setConflictInDeleteCache(cachIdentity, conflictInfo.toString());
			BACIXBHelper.setImportSummaryInDeleteCache(cachIdentity, "DELETE_SKIPPED_DUE_TO_CONFLICT");
			if (logger.isDebugEnabled()) {
				logger.debug("Delete skipped for object with following identity: " + cachIdentity);
			}
		} else if (wTExecute && defaultResolution.equals(DeleteResolution.FORCE)) {
			// FORCE deletes despite the conflict and records both the conflict text and a forced
			// status.
			deleteObject(deletableObj, prefName);
			String status = WTMessage.getLocalizedMessage(BACResource.class.getName(), "BAC_FORCED_DELETE", null)
					.toString();
			BACIXBHelper.setObjectTypeInDeleteCache(cachIdentity, getObjType());
			BACIXBHelper.setStatusInDeleteCache(cachIdentity, status);
			BACIXBHelper.setConflictInDeleteCache(cachIdentity, conflictInfo.toString());
			BACIXBHelper.setImportSummaryInDeleteCache(cachIdentity, "DELETE_SUCCESSFUL_WITH_CONFLICT");
			if (logger.isDebugEnabled()) {
				logger.debug("Object with following identity deleted with Force_delete resolution: " + cachIdentity);
			}
		} else if (!wTExecute) {
			// No conflict: plain delete, recorded as successful with no conflict text.
			deleteObject(deletableObj, prefName);
			WTMessage messages = new WTMessage(ixbResource.class.getName(), "327", null);
			String ctUpdated = messages.getLocalizedMessage();
			String status = ctUpdated;
			BACIXBHelper.setObjectTypeInDeleteCache(cachIdentity, getObjType());
			BACIXBHelper.setStatusInDeleteCache(cachIdentity, status);
			BACIXBHelper.setImportSummaryInDeleteCache(cachIdentity, "DELETE_SUCCESSFUL");
			if (logger.isDebugEnabled()) {
				logger.debug("Object with following identity delete from system : " + cachIdentity);
			}
		}
		logger.info("BACPreferenceDeleteProcessor:deleteAndSetInfoOnDeleteCache - end");
	}

	private void deleteObject(Object deletableObj, String prefName) throws WTException {
		logger.info("BACPreferenceDeleteProcessor:deleteObject - start");
		String className = deletableObj.getClass().getSimpleName();
		// Deletion goes through the preference service by name, chosen by simple class name. Any
		// other type is a no-op.
		switch (className) {
			case "PreferenceDefinition" :
				PreferenceHelper.service.deletePreferenceDefinition(prefName);
				break;
			case "PreferenceCategory" :
				PreferenceHelper.service.deletePreferenceCategory(prefName);
				break;
			case "PreferenceClient" :
				PreferenceHelper.service.deletePreferenceClient(prefName);
				break;
			default:
				break;
		}
		logger.info("BACPreferenceDeleteProcessor:deleteObject - end");
	}

	/**
	 * This method deletes the instances in the input <code>List</code>.
	 *
	 * @param serverInstances
	 *            list of instances to be deleted.
	 *
	 * @throws WTException
	 *             in case of any failures
	 */
	private void deleteInstances(List<Persistable> serverInstances) throws WTException {
		logger.info("BACPreferenceDeleteProcessor:deleteInstances - start");
		if (serverInstances == null || serverInstances.size() == 0) {
			return;
		}
		// Instances are deleted through the helper before their cache entries are written. If the
		// helper throws, no entry is marked successful.
		PreferenceIxbHelper.deleteInstances(serverInstances);
		Iterator itr = serverInstances.iterator();
		while (itr.hasNext()) {
			PreferenceInstance instance = (PreferenceInstance) itr.next();
			String identity = BACIXBHelper.getIdentityFromObject(instance, getObjSelector(instance));
			String status = new WTMessage(ixbResource.class.getName(), "327", null).getLocalizedMessage();
			BACIXBHelper.setStatusInDeleteCache(identity, status);
			BACIXBHelper.setObjectTypeInDeleteCache(identity, getObjType());
			BACIXBHelper.setImportSummaryInDeleteCache(identity, "DELETE_SUCCESSFUL");
		}
		logger.info("BACPreferenceDeleteProcessor:deleteInstances - end");
	}

	/**
	 * This utility function finds <code>WTUser</code> using the input UFIDs
	 *
	 * @param participants
	 *            participants whose UFIDs needs to be retrieved
	 *
	 * @return Collection of <code>WTUser</code> for the input UFIDs
	 *
	 * @throws WTException
	 *             in case of any failures.
	 */
	private WTCollection getPersistableUsers(List<WTUser> participants) throws WTException {
		// An empty participant list yields an empty collection without any lookup.
		if (participants.isEmpty()) {
			return new WTHashSet(1);
		}
		List<String> ufids = new ArrayList();
		Iterator participantIterator = participants.iterator();

		while (participantIterator.hasNext()) {
			WTUser participant = (WTUser) participantIterator.next();
			String ufid = participant.getUfid();
			// Participants without a UFID are dropped and cannot be resolved.
			if (ufid != null) {
				ufids.add(ufid);
			}
		}
		return getUsers(ufids);
	}

	/**
	 * This utility function finds <code>WTUser</code> using the input UFIDs
	 *
	 * @param ufids
	 *            list of ufids to retrieve the <code>WTUser</code>
	 *
	 * @return Collection of <code>WTUser</code> for the input UFIDs
	 *
	 * @throws WTException
	 *             in case of any failures
	 */
	private WTCollection getUsers(List<String> ufids) throws QueryException, WTException {
		WTCollection col = new WTHashSet();
		Iterator ufidIterator = ufids.iterator();
		while (ufidIterator.hasNext()) {
			String ufid = (String) ufidIterator.next();
			Ufid ufidObject = IxbHndHelper.getUfidOfUfidXmlImage(ufid);
			// An unreadable UFID is logged and skipped, so the result can hold fewer users than
			// were requested.
			if (ufidObject == null) {
				logger.error("User not with UFID " + ufid);
			} else {
				String objectId = ufidObject.getObjectId();
				if (logger.isDebugEnabled()) {
					logger.debug("User information from ufid " + objectId);
				}
				// The UFID's object id is used as the distinguished name for the principal lookup.
				col.add(OrganizationServicesHelper.manager.getPrincipalByDN(objectId));
			}
		}
		return col;
	}
}
