/*
 * Exports and imports PreferenceDefinition objects through the import/export framework. Export
 * writes the name, BAC info, visibility, first found category, display texts, default value,
 * handler and the optional client fields into the element, and import reads the same values back
 * onto a new or an existing in-memory definition. New and updated definitions are each persisted
 * in one batch call, and the persisted objects are paired again with their elements by position.
 * When the importer is in BAC mode, existing objects are matched first by id and then by name,
 * conflicts are raised for name clashes and for targets changed after export, the import report
 * cache is filled, and the exported modify stamps are written back onto the stored rows.
 */
package wt.preference.ixb.handlers.forclasses;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import wt.access.NotAuthorizedException;
import wt.clients.ixb.ixbResource;
import wt.facade.ixb.IxbElement;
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
import wt.ixb.publicforhandlers.IxbHndHelper.ElementObjectPair;
import wt.ixb.publicforhandlers.imp.IXBImpConflict;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.pom.Transaction;
import wt.preference.AbstractPreference;
import wt.preference.PreferenceCategory;
import wt.preference.PreferenceDefinition;
import wt.preference.PreferenceHelper;
import wt.preference.PreferenceIxbHelper;
import wt.preference.PreferenceUtilityForExpImp;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;

/**
 * This handler class reads the IXBElement of type PreferenceDefinition, creates inmemory PreferenceDefinition object and stores it to the
 * database.
 * 
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
@ExportableType(handlerType = "Class", className = PreferenceDefinition.class, rootTag = "PreferenceDefinition", generateCode = true, superClass = ClassExporterImporterTemplate.class)
public class ExpImpForPreferenceDefinition extends _ExpImpForPreferenceDefinition implements BACIXHandlerIfc {
    // Same text as the map key under which findAmongExistingObjectsInternalForBAC stores the pairs
    // matched by id.
    private static final String FOUNDBYID = "FOUNDBYID";
    // Same text as the map key for the combined list of pairs matched by name and by id.
    private static final String ALLOBJECTS = "ALLOBJECTS";
    // Same text as the map key for the pairs looked up by name, whose object is null when nothing
    // matched.
    private static final String FOUNDBYBUSINESSID = "FOUNDBYBUSINESSID";
    private static final String RESOURCE = "wt.preference.preferenceResource";
    // Separator placed between a resource name and a key when display name and descriptions are
    // rebuilt on import.
    private static final String COLON = ":";
    private static final String CLASSNAME = ExpImpForPreferenceDefinition.class.getName();
    // Written in place of null description and default values, so export always emits these
    // children and import can read them without a null check.
    private static final String EMPTYSTRING = "";

    /**
     * Server-side logger for this class.
     **/
    private static Logger logger = LogR.getLogger(CLASSNAME);

    // Entry point for export; obj must be a PreferenceDefinition, otherwise the cast throws
    // ClassCastException.
    @Override
    public void exportAttributes(Object obj, IxbElement element, Exporter exporter) throws WTException {
        exportPreferenceDefinition((PreferenceDefinition) obj, element, exporter);
    }

    /**
     * This method exports the attributes of the PreferenceDefinition Object.
     * 
     * @param definition
     * @param element
     * @param exporter
     * @throws WTException
     */
    private void exportPreferenceDefinition(PreferenceDefinition definition, IxbElement element, Exporter exporter) throws WTException {
        logger.trace("In ExpImpForPreferenceDefinition/exportPreferenceDefinition......Exporting Preference Definition ");

        // Only the name goes onto the original element; every later value goes onto the element
        // returned by setBACInfo.
        element.addValue("name", definition.getName());

        IxbElement newElement = PreferenceIxbHelper.setBACInfo(element, definition, exporter);

        // Converts the stored integer visibility to the text form that
        // getPreferenceDefinitionVisibilityValue turns back into an integer on import.
        newElement.addValue("visibility", PreferenceUtilityForExpImp.getPreferenceDefinitionVisibility(definition.getVisibility().intValue()));

        // Get associated preferenceCategory
        Collection oldPreferenceCategories = new HashSet();
        // Looks for categories of the DISPLAY kind for this definition name first.
        Collection preferenceCategories = PreferenceHelper.service.getPreferenceCategories(oldPreferenceCategories, definition.getName(), "DISPLAY");

        if (preferenceCategories.isEmpty()) {
            logger.error("No DISPLAY category found for definition: " + definition.getName());
            // Falls back to DOWNLOAD categories only when no DISPLAY category exists; the error
            // log is written even though the fallback may still succeed.
            preferenceCategories = PreferenceHelper.service.getPreferenceCategories(preferenceCategories, definition.getName(), "DOWNLOAD");
        }
        if (!preferenceCategories.isEmpty()) {
            // Only the first category the iterator yields is exported, even when several are
            // found.
            PreferenceCategory preferenceCategory = (PreferenceCategory) preferenceCategories.iterator().next();
            newElement.addValue("categoryName", preferenceCategory.getName());
        } else {
            logger.error("No DISPLAY or DOWNLOAD category found for definition: " + definition.getName());
            // An empty categoryName is written when neither lookup found anything, so the value is
            // always present.
            newElement.addValue("categoryName", "");
        }
        newElement.addValue("displayName", definition.getDisplayName());
        newElement.addValue("description", definition.getShortDescription() == null ? EMPTYSTRING : definition.getShortDescription());
        newElement.addValue("fullDescription", definition.getFullDescription() == null ? EMPTYSTRING : definition.getFullDescription());
        newElement.addValue("defaultValue", definition.getDefaultValue() == null ? EMPTYSTRING : definition.getDefaultValue());
        newElement.addValue("handler", definition.getHandler());
        // The optional values below are written only when non-null; import treats an absent child
        // as null.
        if (definition.getDefaultComment() != null) {
            newElement.addValue("defaultComments", definition.getDefaultComment());
        }
        if (definition.getClientOverridable() != null) {
            newElement.addValue("clientOverride", definition.getClientOverridable().booleanValue());
        }
        if (definition.getClientDelegate() != null) {
            newElement.addValue("clientDelegate", definition.getClientDelegate());
        }
        if (definition.getClientData() != null) {
            newElement.addValue("clientData", definition.getClientData());
        }
    }

    // Passes null so a fresh definition is built; it is not persisted here but in storeObjects.
    @Override
    public Object createObject(IxbElement element, Importer importer) throws WTException {
        return readIXBElementAndCreateInmemoryObject(element, importer, null);
    }

    // Rebuilds each existing object from its element, persists all of them in one call, and pairs
    // each returned object with the element at the same index; this relies on the returned list
    // keeping the input order.
    @Override
    public WTList updateObjects(List<IxbHndHelper.ElementObjectPair> elementObjectList, Importer importer) throws WTException {
        List<PreferenceDefinition> pdList = new ArrayList<>();

        List<IxbHndHelper.ElementObjectPair> list2 = new ArrayList<>();

        for (IxbHndHelper.ElementObjectPair elementObjPair : elementObjectList) {
            IxbElement element = elementObjPair.element;
            PreferenceDefinition pd = readIXBElementAndCreateInmemoryObject(element, importer, (PreferenceDefinition) elementObjPair.object);
            pdList.add(pd);
            logger.info(pd.getDisplayName() + "Object is updated.");

            // In BAC mode, records message key 325 and UPDATE_SUCCESSFUL for this element in the
            // import cache.
            if (BACIXBHelper.isBAC(importer)) {
                String success = new WTMessage(ixbResource.class.getName(), "325", null).
                        getLocalizedMessage();
                populateStatusObjTypeInImportReport(element, success, "UPDATE_SUCCESSFUL");
            }
        }
        WTList updatedObjects = PreferenceHelper.createOrUpdatePreferenceDefinition(pdList);

        Iterator persitableIterator = updatedObjects.persistableListIterator();
        int i = 0;
        while (persitableIterator.hasNext()) {
            Object refreshObject = persitableIterator.next();
            IxbHndHelper.ElementObjectPair elementObjPair = new IxbHndHelper.ElementObjectPair(((IxbHndHelper.ElementObjectPair) elementObjectList.get(i)).element, 
                    refreshObject);
            list2.add(elementObjPair);
            i++;
        }

        // Runs only after persisting, so the exported modify stamps overwrite the ones set by the
        // store.
        if (BACIXBHelper.isBAC(importer)) {
            updateModifyTimeStamp(list2, importer);
        }
        return updatedObjects;
    }

    // For each pair, reloads the stored definition, parses the exported BACInfo/modifyStamp with
    // Timestamp.valueOf, and writes all stamps in one modify call inside its own transaction. A
    // null list gives zero iterations. A stamp not in yyyy-mm-dd hh:mm:ss[.fffffffff] form makes
    // valueOf throw IllegalArgumentException.
    private void updateModifyTimeStamp(List list, Importer importer) throws WTException {
        int i = 0;
        if (list != null) {
            i = list.size();
        }

        Map attMap = new HashMap();
        WTSet modifyObjs = new WTHashSet();

        for (int j = 0; j < i; j++) {
            IxbHndHelper.ElementObjectPair epo = (IxbHndHelper.ElementObjectPair) list.get(j);
            IxbElement ele = epo.element;
            PreferenceDefinition pd = (PreferenceDefinition) epo.object;
            // Reloads the definition before its stamp is changed, so the modify call works on the
            // freshly stored state.
            PersistenceHelper.manager.refresh(pd);
            String bin = ele.getElement("BACInfo/modifyStamp").getValue();
            Timestamp timestamp = Timestamp.valueOf(bin);
            pd.getPersistInfo().setModifyStamp(timestamp);
            attMap.put(pd, timestamp);
            modifyObjs.add(pd);
        }

        Transaction transaction = new Transaction();
        try {
            transaction.start();
            // Passes the object set together with the object-to-timestamp map.
            PersistenceServerHelper.modify(modifyObjs, attMap);
            transaction.commit();
            // Clearing the reference after commit makes the finally block roll back only when
            // start, modify or commit threw.
            transaction = null;
        } finally {
            if (transaction != null) {
                transaction.rollback();
            }
        }
    }

    @Override
    public int getImportPriority() throws WTException {
        return 50;
    }

    /**
     * This method does the following :
     * <ul>
     * <li>Reads the IXBElement.
     * <li>Creates inmemory PreferenceDefinition object.
     * </ul>
     * 
     * @param element
     * @param importer
     * @param definitionObj existing definition to update, or null to create a new one
     * @return inmemory Object
     * @throws WTException
     */
    private static PreferenceDefinition readIXBElementAndCreateInmemoryObject(IxbElement element, Importer importer, PreferenceDefinition definitionObj) throws WTException {
        logger.info("Reading the IXBElement.");
        // Children read without a null check must be present: getElement can return null, as the
        // optional-child checks below show, and calling getValue on it would throw
        // NullPointerException.
        String name = element.getElement("name").getValue();
        String displayName = element.getElement("displayName").getValue();
        // The display name is split into a resource name and a key, which are joined again below
        // with COLON.
        String displayNameResource = AbstractPreference.resourceName(displayName);
        String displayNameKey = AbstractPreference.resourceKey(displayName);

        String description = element.getElement("description").getValue();
        String descriptionResource = AbstractPreference.resourceName(description);
        String descriptionKey = AbstractPreference.resourceKey(description);

        String fullDescription = element.getElement("fullDescription").getValue();
        String fullDescriptionResource = AbstractPreference.resourceName(fullDescription);
        String fullDescriptionKey = AbstractPreference.resourceKey(fullDescription);
        String catVisiblity = element.getElement("visibility").getValue();

        // Reverses the export conversion, turning the visibility text back into its integer value.
        int visibility = PreferenceUtilityForExpImp.getPreferenceDefinitionVisibilityValue(catVisiblity);

        String handler = element.getElement("handler").getValue();
        String defaultValue = element.getElement("defaultValue").getValue();
        // Optional children stay null when absent from the element.
        String clientOverridable = null;
        if (element.getElement("clientOverride") != null) {
            clientOverridable = element.getElement("clientOverride").getValue();
        }
        String clientDelegate = null;
        if (element.getElement("clientDelegate") != null) {
            clientDelegate = element.getElement("clientDelegate").getValue();
        }
        String clientData = null;
        if (element.getElement("clientData") != null) {
            clientData = element.getElement("clientData").getValue();
        }
        String defaultComment = null;
        if (element.getElement("defaultComments") != null) {
            defaultComment = element.getElement("defaultComments").getValue();
        }

        // Now perform Authorization check on definition
        if (!PreferenceHelper.isValidUser()) {
            throw new NotAuthorizedException(null, "wt.preference.preferenceResource", "NOT_AUTHORIZED_EXCEPTION", null);
        }
        // Resource and key pairs are validated before the definition is touched, so a failure
        // leaves an existing object unchanged.
        PreferenceIxbHelper.validateNameResource(displayNameResource, displayNameKey);
        PreferenceIxbHelper.validateDescriptionResource(descriptionResource, descriptionKey);
        PreferenceIxbHelper.validateDescriptionResource(fullDescriptionResource, fullDescriptionKey);

        try {
            PreferenceDefinition definition = definitionObj;
            // A new definition gets the name from the element; an existing definition keeps its
            // stored name.
            if (definitionObj == null) {
                definition = new PreferenceDefinition();
                definition.setName(name);
            }

            // Rebuilds the display name: resource R with key K gives "R:K", only R gives "R", only
            // K gives "K". When both are empty it gives ":", so a display name is always set.
            if (displayNameResource != null && displayNameResource.length() > 0) {
                if (displayNameKey != null && displayNameKey.length() > 0) {
                    definition.setDisplayName(displayNameResource + COLON + displayNameKey);
                } else {
                    definition.setDisplayName(displayNameResource);
                }
            } else if (displayNameKey != null && displayNameKey.length() > 0) {
                definition.setDisplayName(displayNameKey);
            } else {
                definition.setDisplayName(COLON);
            }

            // Unlike the display name, when both parts are empty the setter is not called, so an
            // updated object keeps its previous short description.
            if (descriptionResource != null && descriptionResource.length() > 0) {
                if (descriptionKey != null && descriptionKey.length() > 0) {
                    definition.setShortDescription(descriptionResource + COLON + descriptionKey);
                } else {
                    definition.setShortDescription(descriptionResource);
                }
            } else if (descriptionKey != null && descriptionKey.length() > 0) {
                definition.setShortDescription(descriptionKey);
            }

            // Follows the same rule as the short description: empty parts leave the existing full
            // description unchanged.
            if (fullDescriptionResource != null && fullDescriptionResource.length() > 0) {
                if (fullDescriptionKey != null && fullDescriptionKey.length() > 0) {
                    definition.setFullDescription(fullDescriptionResource + COLON + fullDescriptionKey);
                } else {
                    definition.setFullDescription(fullDescriptionResource);
                }
            } else if (fullDescriptionKey != null && fullDescriptionKey.length() > 0) {
                definition.setFullDescription(fullDescriptionKey);
            }
            definition.setVisibility(visibility);
            definition.setHandler(handler);
            definition.setDefaultValue(defaultValue);
            // Boolean.valueOf(null) is false, so a missing clientOverride imports as false; only
            // "true", in any case, gives true.
            definition.setClientOverridable(Boolean.valueOf(clientOverridable));
            // Client delegate and data are set even when null, which clears earlier values on an
            // updated object.
            definition.setClientDelegate(clientDelegate);
            definition.setClientData(clientData);
            // An empty or missing default comment leaves any existing comment in place.
            if (defaultComment != null && defaultComment.length() > 0) {
                definition.setDefaultComment(defaultComment);
            }
            logger.info("InMemory object created for PreferenceDefinition.");
            return definition;
        } catch (WTPropertyVetoException wte) {
            throw new WTException(wte);
        }
    }
    
    // In BAC mode, returns the combined list of pairs matched by name and by id, without the
    // conflict-mode shortcut; otherwise the template's lookup is used.
    @Override
    protected List<ElementObjectPair> findAmongExistingObjectsInternal(List<IxbElement> elements, Importer importer)
            throws WTException {
        if (BACIXBHelper.isBAC(importer)) {
            Map<String, List<ElementObjectPair>> map = findAmongExistingObjectsInternalForBAC(elements, importer,
                    false);
            return (List) map.get("ALLOBJECTS");
        }
        return super.findAmongExistingObjectsInternal(elements, importer);
    }

    // Turns off access enforcement during the lookup and restores the earlier setting in finally.
    // Elements are matched by id first, and findAdminObjects collects the unmatched ones into
    // unfoundElements. When checkConflict is true and the importer is neither tracked nor
    // independent, those elements are paired with null and no name search is done; otherwise they
    // are searched by name.
    private Map<String, List<ElementObjectPair>> findAmongExistingObjectsInternalForBAC(List<IxbElement> elements,
            Importer importer, boolean checkConflict) throws WTException {
        Map<String, List<ElementObjectPair>> retval = new HashMap();
        List<IxbElement> unfoundElements = new ArrayList();

        List<ElementObjectPair> allObjects = new ArrayList();

        List<ElementObjectPair> foundBId = new ArrayList();
        
        boolean accessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
        try{
	        List<ElementObjectPair> foundById = IxbHndHelper.findAdminObjects(elements, importer,
	                unfoundElements, this);
	        retval.put("FOUNDBYID", foundById);
	        if (checkConflict) {
	            if ((!BACIXBHelper.isTracked(importer)) && (!BACIXBHelper.isIndependent(importer))) {
	                for (int i = 0; i < unfoundElements.size(); i++) {
	                    ElementObjectPair epop = new ElementObjectPair((IxbElement) unfoundElements.get(i), null);
	
	                    foundBId.add(epop);
	                }
	
	            } else {
	                foundBId.addAll(findObjectByBusinessIdentity(unfoundElements, importer));
	            }
	
	        } else {
	            foundBId.addAll(findObjectByBusinessIdentity(unfoundElements, importer));
	        }
	
	        retval.put("FOUNDBYBUSINESSID", foundBId);
	        // The map holds a reference to allObjects, so filling the list after the put still
	        // shows up under ALLOBJECTS; pairs found by name come before pairs found by id.
	        retval.put("ALLOBJECTS", allObjects);
	        allObjects.addAll(foundBId);
	        allObjects.addAll(foundById);
        }finally{
        	SessionServerHelper.manager.setAccessEnforced(accessEnforced);
        }        
        return retval;
    }
    
    // Returns one pair per element, in element order, with a null object where no definition has
    // that name; null or empty input gives an empty list. All names are resolved in a single
    // getPreferenceDefinitions query.
    private Collection<ElementObjectPair> findObjectByBusinessIdentity(List<IxbElement> elements, Importer importer)
            throws WTException {
        List<ElementObjectPair> resultList = new ArrayList();
        if ((elements == null) || (elements.isEmpty()))
            return resultList;

        List<String> uniqueValColl = new ArrayList();

        if (elements != null) {
            for (IxbElement element : elements) {
                String name = element.getElement("name").getValue();
                uniqueValColl.add(name);
            }

            List<PreferenceDefinition> pdList = new ArrayList();
            PreferenceHelper.service.getPreferenceDefinitions(pdList, uniqueValColl);
            if (!pdList.isEmpty()) {
                Map pdMap = new HashMap();
                for (PreferenceDefinition pd : pdList) {
                    // If the query returns two definitions with the same name, the later one
                    // replaces the earlier in the map.
                    pdMap.put(pd.getName(), pd);

                    logger.info("PreferenceDefinition found by business identity " + pd.getName());
                }
                for (IxbElement element : elements) {
                    PreferenceDefinition pd = (PreferenceDefinition) pdMap.get(element.getElement("name").getValue());
                    ElementObjectPair epop = new ElementObjectPair(element, pd);
                    resultList.add(epop);
                    // In BAC mode, a matched element gets the search-mechanism message key 330 in
                    // the import report cache.
                    if ((pd != null) && (BACIXBHelper.isBAC(importer))) {
                        String searchMech = new WTMessage(ixbResource.class.getName(), "330", null).getLocalizedMessage();
                        IxbHndHelper.populateSearchMechObjTypeInImportReportCache(element, searchMech, this);
                    }

                }

            } else {
                // No definition matched any name, so every element is paired with null.
                for (IxbElement element : elements) {
                    ElementObjectPair epop = new ElementObjectPair(element, null);
                    resultList.add(epop);
                }
            }
        }
        return resultList;
    }

    @Override
    public void checkConflicts(List<IxbElement> elements, Importer importer) throws WTException {
        if (BACIXBHelper.isBAC(importer)) {
            checkConflictsForBAC(elements, importer);
            return;
        }
        super.checkConflicts(elements, importer);
    }
    
    // Derives the element's identity using the PreferenceDefinition selector, records the object
    // type "Preference" under it, and returns the identity for use in conflicts.
    private String setObjectTypeInImportCache(IxbElement element)
            throws WTException {
        String selector = getSelectorForIdentityDelegate();
        String identity = BACIXBHelper.getIdentityFromElement(element, selector);
        String objType = getObjectType();

        BACIXBHelper.setObjectTypeInImportCache(identity, objType);

        return identity;
    }
    
    // Re-runs the lookup with checkConflict true. A definition found by id is checked for a newer
    // target modify stamp. A definition found by name raises a same-name conflict. While an
    // element is checked it is put in the method context mapped to TRUE, and it is removed
    // afterward.
    private void checkConflictsForBAC(List<IxbElement> elements, Importer importer)
            throws WTException {
        String identity = null;
        Map<String, List<ElementObjectPair>> map = findAmongExistingObjectsInternalForBAC(
                elements, importer, true);

        List<ElementObjectPair> allObjects = (List) map.get("ALLOBJECTS");
        List<ElementObjectPair> foundObjById = (List) map.get("FOUNDBYID");

        for (ElementObjectPair epo : allObjects) {
            IxbElement ele = epo.element;
            identity = setObjectTypeInImportCache(ele);
            PreferenceDefinition pd = (PreferenceDefinition) epo.object;
            if (pd != null) {
                MethodContext.getContext().put(ele, Boolean.TRUE);
                // Only pairs matched by id get the modify-stamp check; ALLOBJECTS holds the same
                // pair instances as FOUNDBYID, so contains finds them.
                if (foundObjById.contains(epo)) {
                    checkConflictForModifyStamp(ele, pd, importer, identity);
                }
            }
            MethodContext.getContext().remove(ele);
        }

        // Elements matched by id are removed here so that a synchronized import searches only the
        // rest by name.
        List<IxbElement> remainingElements = new ArrayList(elements);
        for (int i = 0; i < foundObjById.size(); i++) {
            ElementObjectPair epo = (ElementObjectPair) foundObjById.get(i);
            remainingElements.remove(epo.element);
        }

        List<ElementObjectPair> result = null;
        if (!BACIXBHelper.isSynchronized(importer)) {
            // When the importer is neither tracked nor independent, these pairs all carry null
            // objects, so no same-name conflict is raised on this path.
            result = (List) map.get("FOUNDBYBUSINESSID");
        } else {
            result = (List) findObjectByBusinessIdentity(remainingElements, importer);
        }
        for (ElementObjectPair epo : result) {
            PreferenceDefinition pd = (PreferenceDefinition) epo.object;
            if (pd != null) {
                String name = pd.getName();
                IxbElement ele = epo.element;
                identity = setObjectTypeInImportCache(ele);
                MethodContext.getContext().put(ele, Boolean.TRUE);
                importer.generalConflictSet.addConflict(
                        IXBConflictType.PREFERENCE_DEFINITION_WITH_SAME_NAME_ALREADY_EXISTS, new IXBImpConflict(
                                "wt.ixb.publicforhandlers.imp.IXBImpConflictRB",
                                "PREFERENCE_DEFINITION_WITH_SAME_NAME_ALREADY_EXISTS", new Object[] { name }, "name",
                                name, identity, true), ele, importer, null);
                
                MethodContext.getContext().remove(ele);
            }
        }
    }

    private void checkConflictForModifyStamp(IxbElement element, PreferenceDefinition pd, Importer importer, String identity) 
            throws WTException {
        String bin = element.getElement("BACInfo/modifyStamp").getValue();
        Timestamp timestamp = Timestamp.valueOf(bin);
        // Raises a conflict only when the target's stamp is strictly later than the exported one;
        // for example, a target stamp one second after the exported stamp conflicts, while an
        // equal stamp does not.
        if (pd.getPersistInfo().getModifyStamp().after(timestamp)) {
            IXBImpConflict conflict = new IXBImpConflict(
                    "wt.ixb.publicforhandlers.imp.IXBImpConflictRB",
                    "PREFERENCE_DEFINITION_ON_TARGET_HAS_BEEN_UPDATED", 
                    new Object[] { pd.getName() }, "name",
                    pd.getName(), identity, true);

            importer.generalConflictSet.addConflict(
                    IXBConflictType.OBJECT_ON_TARGET_HAS_BEEN_UPDATED, conflict, element, importer, null);
        }
    }
    
    // Collects elements and definitions in parallel, persists the definitions in one call, then
    // clears the caller's list and refills it with each element paired, by position, with its
    // persisted object. The list returned is the same instance that was passed in.
    public List<ElementObjectPair> storeObjects(List<ElementObjectPair> list, Importer importer) throws WTException {
        List<IxbElement> elements = new ArrayList();
        int size = list == null ? 0 : list.size();
        List<PreferenceDefinition> pdList = new ArrayList();
        for (int i = 0; i < size; i++) {
            IxbHndHelper.ElementObjectPair elementObjPair = (IxbHndHelper.ElementObjectPair) list.get(i);

            PreferenceDefinition pd = (PreferenceDefinition) elementObjPair.object;
            elements.add(elementObjPair.element);
            pdList.add(pd);

            // In BAC mode, records message key 324 and CREATE_SUCCESSFUL for each element in the
            // import cache.
            if (BACIXBHelper.isBAC(importer)) {
                String success = new WTMessage(ixbResource.class.getName(), "324", null).
                        getLocalizedMessage();
                populateStatusObjTypeInImportReport(elementObjPair.element, success, "CREATE_SUCCESSFUL");
            }
        }

        WTList result = PreferenceHelper.createOrUpdatePreferenceDefinition(pdList);
        list.clear();
        int idx = 0;
        for (Iterator localIterator = result.persistableListIterator(); localIterator.hasNext();) {
            Object obj = localIterator.next();
            list.add(new IxbHndHelper.ElementObjectPair((IxbElement) elements.get(idx++), obj));
        }
        if (BACIXBHelper.isBAC(importer)) {
            updateModifyTimeStamp(list, importer);
        }
        logger.info("THe object are stored successfully.");
        return list;
    }
    
    // Object type recorded in the import cache under each element's identity.
    public String getObjectType() throws WTException {
        return "Preference";
    }

    // Selector passed to BACIXBHelper.getIdentityFromElement to derive an element's identity.
    public String getSelectorForIdentityDelegate() throws WTException {
        return "PreferenceDefinition";
    }
    
    // Records the status message, the object type and the summary status under the element's
    // identity in the import cache.
    private void populateStatusObjTypeInImportReport(IxbElement element, String message, String statusType)
            throws WTException {
        String selector = getSelectorForIdentityDelegate();
        String objType = getObjectType();

        String identity = BACIXBHelper.getIdentityFromElement(element, selector);

        BACIXBHelper.setImportStatusInImportCache(identity, message);
        BACIXBHelper.setObjectTypeInImportCache(identity, objType);
        BACIXBHelper.setImportSummaryInImportCache(identity, statusType);
    }
}
