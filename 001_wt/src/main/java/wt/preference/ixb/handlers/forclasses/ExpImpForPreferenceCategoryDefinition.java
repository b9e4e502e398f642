/*
 * Imports and exports the link between a preference definition and a preference category. On
 * export it writes each end's name and local id and the category role into the link element. On
 * import it resolves the definition (role A) and the category (role B) for each element, builds or
 * updates links carrying the element's role type, and stores them through PreferenceIxbHelper.
 * When the importer is a BAC import, its own conflict check replaces the inherited one. That check
 * flags existing links whose stored modify stamp is newer than the element's, and links whose
 * definition or category cannot be found. After storing, it writes each element's exported modify
 * stamp onto the link.
 */
package wt.preference.ixb.handlers.forclasses;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.facade.ixb.IxbElement;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceServerHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTList;
import wt.fc.collections.WTSet;
import wt.ixb.bac.BACIXBHelper;
import wt.ixb.bac.BACIXHandlerIfc;
import wt.ixb.conflictFramework.conflictResolution.IXBConflictType;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.ExpImpForLinkObject;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.IxbHndHelper.ElementObjectPair;
import wt.ixb.publicforhandlers.imp.IXBImpConflict;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.pom.Transaction;
import wt.preference.PreferenceCategory;
import wt.preference.PreferenceCategoryDefinition;
import wt.preference.PreferenceCategoryRoleType;
import wt.preference.PreferenceClient;
import wt.preference.PreferenceDefinition;
import wt.preference.PreferenceHelper;
import wt.preference.PreferenceIxbHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * Role A is always cast to PreferenceDefinition and role B to PreferenceCategory. The root tag
 * here must match getRootTag and getSelectorForIdentityDelegate.
 */
@ExportableType(handlerType = "Class", className = PreferenceCategoryDefinition.class, rootTag = "LinkPreferenceCategoryDefinition", generateCode= false, superClass = ExpImpForLinkObject.class )
public class ExpImpForPreferenceCategoryDefinition extends _ExpImpForPreferenceCategoryDefinition implements BACIXHandlerIfc
{
    protected static final Logger logger = LogR.getLogger(ExpImpForPreferenceCategoryDefinition.class.getName());

    @Override
    protected Class getLinkClass()
    {
        return PreferenceCategoryDefinition.class;
    }

    @Override
    protected String getLinkRoleATag()
    {
        // Element paths for role A start with this tag, as in "categorizes/name" written by
        // exportAttributes and read by getRoleAObject.
        return "categorizes";
    }

    @Override
    protected String getLinkRoleBTag()
    {
        // Element paths for role B start with this tag; checkConflictsForBAC reads
        // "categorizedBy/name" for its missing-category message.
        return "categorizedBy";
    }

    @Override
    protected LinkStoreOwnershipType getLinkStoreOwnershipType()
    {
        return null;
    }

    @Override
    protected String getRootTag()
    {
        return "LinkPreferenceCategoryDefinition";
    }

    /**
     * Resolves the definition for each element in two passes: first through the importer's
     * link-end lookup, then by path through the preference service. An element whose definition is
     * found nowhere maps to null, which callers treat as missing.
     */
    @Override
    protected Map<IxbElement, Persistable> getRoleAObject(List<IxbElement> elementList, Importer importer) throws WTException
    {
        Map<IxbElement, Persistable> rolePairMap = null;
        rolePairMap = IxbHndHelper.getEndOftheLink(elementList, importer, this.getLinkRoleATag(), false, null);
        if (rolePairMap != null)
        {
            Set<IxbElement> e = rolePairMap.keySet();
            if (e != null && !e.isEmpty())
            {
                // Removes the already resolved elements from the caller's list, so only unresolved
                // ones reach the by-path lookup below.
                elementList.removeAll(e);
            }
        }
        else
        {
            rolePairMap = new HashMap<IxbElement, Persistable>();
        }
        for(IxbElement curEl : elementList)
        {
            // The path comes from "categorizes/name"; a null from the service is stored as is,
            // leaving the element present in the map with a null value.
            if(rolePairMap.get(curEl) == null)
            {
                String preferenceDefinitionPath = curEl.getValue("categorizes/name");
                rolePairMap.put(curEl, PreferenceHelper.service.getPreferenceDefinition(preferenceDefinitionPath));
            }
        }
        return rolePairMap;
    }

    /**
     * Same first pass as getRoleAObject, then resolves the remaining elements' categories in one
     * bulk call.
     */
    @Override
    protected Map<IxbElement, Persistable> getRoleBObject(List<IxbElement> elementList, Importer importer) throws WTException
    {
        Map<IxbElement, Persistable> rolePairMap = null;
        rolePairMap = IxbHndHelper.getEndOftheLink(elementList, importer, this.getLinkRoleBTag(), false, null);
        if (rolePairMap != null)
        {
            Set<IxbElement> e = rolePairMap.keySet();
            if (e != null && !e.isEmpty())
            {
                elementList.removeAll(e);
            }
        }
        else
        {
            rolePairMap = new HashMap<IxbElement, Persistable>();
        }
        List<ElementObjectPair> eleObjPairList = new ArrayList<ElementObjectPair>(PreferenceIxbHelper.getPreferenceCategories(elementList, importer));
        for(ElementObjectPair eleObjPair : eleObjPairList)
        {
            // Pairs with no category are not put in the map, so get returns null for them, the
            // same as a missing definition in getRoleAObject.
            if(eleObjPair.object != null)
            {
                rolePairMap.put(eleObjPair.element, (Persistable)eleObjPair.object);
            }
        }
        return rolePairMap;
    }

    @Override
    protected void exportAttributes(Object linkObject, IxbElement linkElement, Exporter exporter) throws WTException
    {
        PreferenceCategoryDefinition preferenceCategoryDefinition = ((PreferenceCategoryDefinition)linkObject);
        // The helper's return value replaces linkElement, so every value below is added to the
        // element it returns.
        linkElement = PreferenceIxbHelper.setBACInfo(linkElement, preferenceCategoryDefinition, exporter);
        PreferenceDefinition preferenceDefinition = preferenceCategoryDefinition.getDefinition();
        PreferenceCategory category = preferenceCategoryDefinition.getCategory();
        String definitionName = preferenceDefinition.getName();
        String categoryName = category.getName();
        // "name" carries the definition name and is also the name shown in the modify-stamp
        // conflict; the category name is written twice, once as categoryName and once under the
        // role B path.
        linkElement.addValue("name", definitionName);
        linkElement.addValue("categoryName", categoryName);
        linkElement.addValue("categorizedBy/name", categoryName);
        // Local ids are the string form of each end's object identifier.
        linkElement.addValue("categorizedBy/localId", category.getPersistInfo().getObjectIdentifier().toString());
        linkElement.addValue("categorizes/name", definitionName);
        linkElement.addValue("categorizes/localId", preferenceDefinition.getPersistInfo().getObjectIdentifier().toString());
        // The role is written as its toString form, and createLinkObject, updateObjects and
        // findAmongMultipleLinksBetweenSameRole all read it back in that form.
        linkElement.addValue("categoryRole", preferenceCategoryDefinition.getCategoryRoleType().toString());
        if (logger.isInfoEnabled())
        {
            logger.info("PreferenceCategoryDefinition exported successfully for Object." + linkObject.toString());
        }
    }

    @Override
    protected void logMissingEndpointsError(Persistable roleA, Persistable roleB) throws WTException
    {
        // roleA is cast to PreferenceDefinition and roleB to PreferenceCategory; a missing role
        // is logged with a null name.
        String category = roleB == null ? null : ((PreferenceCategory) roleB).getName();
        String definition = roleA == null ? null : ((PreferenceDefinition) roleA).getName();
        logger.error("Link cannot be created as Preference Category " + category + " or Preference definition " + definition + " does not exist");
    }
    
    @Override
    public void checkConflicts(List<IxbElement> elements, Importer importer) throws WTException
    {
        // For a BAC import the inherited check is skipped entirely, not extended.
        if(BACIXBHelper.isBAC(importer)){
            checkConflictsForBAC(elements, importer);
        }else{
            super.checkConflicts(elements, importer);
        }
    }

    private void checkConflictsForBAC(List<IxbElement> elements, Importer importer) throws WTException
    {
        // Each element is paired with the link already on the target, or with null when there is
        // none.
        List<ElementObjectPair> eleObjList =  findAmongExistingObjectsInternal(elements,importer);
        List<IxbElement> nonExistentPrefDefnCateLink = new ArrayList<IxbElement>();
        for(ElementObjectPair eleObjPair : eleObjList)
        {
            if(eleObjPair.object == null){
                nonExistentPrefDefnCateLink.add(eleObjPair.element);
            }else{
                //object is there
                MethodContext.getContext().put(eleObjPair.element, Boolean.TRUE);
                checkConflictForModifyStamp(eleObjPair.element, (PreferenceCategoryDefinition)eleObjPair.object, importer);
            }

            MethodContext.getContext().remove(eleObjPair.element);
        }

        // Only links not found on the target are checked for missing endpoints. Each role lookup
        // takes its own copy of the list, since both change the list they are given.
        Map<IxbElement, Persistable> rolAObjMap = this.getRoleAObject(new ArrayList<IxbElement>(nonExistentPrefDefnCateLink), importer);
        Map<IxbElement, Persistable> rolBObjMap = this.getRoleBObject(new ArrayList<IxbElement>(nonExistentPrefDefnCateLink), importer);
        //for each element find out if both end points are present
        //if not add a conflict to the general conflict set
        for(IxbElement curLinkEle : nonExistentPrefDefnCateLink)
        {
            if(rolBObjMap.get(curLinkEle) == null)
            {
                //get the identity from element
                String identity = setObjectInfoInImportCache(curLinkEle);
                //get the name attribute from LinkpreferenceCategoryDefinition selector
                String parentName = curLinkEle.getValue("categorizedBy/name");
                // The category name from the element is both the message argument and the
                // conflict's "parentName" value.
                IXBImpConflict ixbImpConflict = new IXBImpConflict("wt.ixb.publicforhandlers.imp.IXBImpConflictRB", "PREFERENCE_CATEGORY_DOES_NOT_EXIST",
                        new Object[] { parentName }, "parentName", parentName, identity, true);
                importer.generalConflictSet.addConflict(IXBConflictType.PREFERENCE_CATEGORY_DOES_NOT_EXIST, ixbImpConflict, curLinkEle,
                        importer, null);
            }
            if(rolAObjMap.get(curLinkEle) == null)
            {
                //get the identity from element
                String identity = setObjectInfoInImportCache(curLinkEle);
                //get the name attribute from LinkpreferenceCategoryDefinition selector
                String parentName = curLinkEle.getValue("categorizes/name");
                IXBImpConflict ixbImpConflict = new IXBImpConflict("wt.ixb.publicforhandlers.imp.IXBImpConflictRB", "PREFERENCE_DEFINITION_DOES_NOT_EXIST",
                        new Object[] { parentName }, "parentName", parentName, identity, true);
                importer.generalConflictSet.addConflict(IXBConflictType.PREFERENCE_DEFINITION_DOES_NOT_EXIST, ixbImpConflict, curLinkEle,
                        importer, null);
            }
        }
    }

    /**
     * Builds the element's identity with the "LinkPreferenceCategoryDefinition" selector and
     * records "PreferenceCategoryDefinition" as its type in the import cache. Each conflict raised
     * in this class is keyed by the identity it returns.
     */
    private String setObjectInfoInImportCache(IxbElement ixbElement)
            throws WTException
    {
        String identity  = BACIXBHelper.getIdentityFromElement(ixbElement, getSelectorForIdentityDelegate());
        BACIXBHelper.setObjectTypeInImportCache(identity, getObjectType());
        return identity;
    }

    @Override
    protected Object createLinkObject(IxbElement element, Importer importer, Persistable roleA, Persistable roleB) throws WTException
    {
        PreferenceCategoryDefinition linkObject = PreferenceCategoryDefinition.newPreferenceCategoryDefinition( (PreferenceDefinition) roleA, (PreferenceCategory) roleB);
        // The role type comes from the element's "categoryRole" string; a vetoed value is rethrown
        // as WTException, so no link is returned.
        PreferenceCategoryRoleType pcro = PreferenceCategoryRoleType.toPreferenceCategoryRoleType(element.getValue("categoryRole"));
        try
        {
            linkObject.setCategoryRoleType(pcro);
        }
        catch (WTPropertyVetoException e)
        {
            throw new WTException(e);
        }
        return linkObject;
    }

    @Override
    protected List<ElementObjectPair> persistLinkObject(List<ElementObjectPair> linkObjectElementPairList, Importer importer) throws WTException
    {
        WTList persistedPrefrenceCategDefnList = null;
        // The helper's returned list is matched to the input by position. The i-th stored object
        // replaces the object in the i-th pair, so both lists must keep the same order and the
        // returned list must not be longer than the input.
        persistedPrefrenceCategDefnList = PreferenceIxbHelper.createOrUpdatePreferenceCategoryDefinition(linkObjectElementPairList);
        Iterator<Persistable> preferenceCategDefnItr = persistedPrefrenceCategDefnList.persistableListIterator();
        int index = 0;
        while (preferenceCategDefnItr.hasNext())
        {
            linkObjectElementPairList.get(index++).object = preferenceCategDefnItr.next();
        }
        
        // Stamps are written only after storing, because updateModifyTimeStamp modifies the stored
        // objects now held in the pairs.
        if(BACIXBHelper.isBAC(importer)){
            updateModifyTimeStamp(linkObjectElementPairList, importer);
        }

        if (logger.isInfoEnabled())
        {
            logger.info("PreferenceCategoryDefinition links created successfully.");
        }
        return linkObjectElementPairList;
    }
    
    /**
     * Sets each existing link's role type from its element, stores the links, then for a BAC
     * import writes the exported modify stamps.
     */
    @Override
    public WTList updateObjects(List<ElementObjectPair> linkObjectElementPairList, Importer importer) throws WTException
    {
        List<ElementObjectPair> linkObjectWithTimeStamp = new ArrayList<>();
        for(ElementObjectPair eleObj: linkObjectElementPairList)
        {
            IxbElement linkObjectElement = eleObj.element;
            PreferenceCategoryDefinition preferenceCategoryDefinition = (PreferenceCategoryDefinition)eleObj.object;
            PreferenceCategoryRoleType pcro = PreferenceCategoryRoleType.toPreferenceCategoryRoleType(linkObjectElement.getValue("categoryRole"));
            try
            {
                preferenceCategoryDefinition.setCategoryRoleType(pcro);
            }
            catch (WTPropertyVetoException e)
            {
                e.printStackTrace();
                throw new WTException(e);
            }
        }
        WTList persistedPrefrenceCategDefnList = null;
        persistedPrefrenceCategDefnList = PreferenceIxbHelper.createOrUpdatePreferenceCategoryDefinition(linkObjectElementPairList);
        Iterator<Persistable> preferenceCategDefnItr = persistedPrefrenceCategDefnList.persistableListIterator();
        int index = 0;
        // Fresh pairs are built from the stored objects, again by position, so the input pairs
        // keep their original objects.
        while (preferenceCategDefnItr.hasNext())
        {
            IxbElement element = linkObjectElementPairList.get(index++).element;
            PreferenceCategoryDefinition preferenceCategDefn = (PreferenceCategoryDefinition)preferenceCategDefnItr.next();
            linkObjectWithTimeStamp.add(new ElementObjectPair(element, preferenceCategDefn));
        }
        
        if(BACIXBHelper.isBAC(importer)){
            updateModifyTimeStamp(linkObjectWithTimeStamp, importer);
        }
        
        if (logger.isInfoEnabled())
        {
            logger.info("PreferenceCategoryDefinition links updated successfully.");
        }
        return persistedPrefrenceCategDefnList;
    }
    
    /**
     * Sets each link's modify stamp to the one exported in its element and writes all of them in
     * one modify call. A null list counts as zero pairs, so an empty set is passed to that call.
     */
    private void updateModifyTimeStamp(List<ElementObjectPair> eleObjList, Importer importer) throws WTException
    {
        int noOfObjects = eleObjList == null ? 0 : eleObjList.size();
        Map modifyDateHashMap = new HashMap();
        WTSet linkObjectToModifySet = new WTHashSet();
        for(int i=0;i<noOfObjects;i++){
            ElementObjectPair eleObject = eleObjList.get(i);
            IxbElement linkObjectElement = eleObject.element;
            PreferenceCategoryDefinition prefCatDef = (PreferenceCategoryDefinition)eleObject.object;
            // Timestamp.valueOf needs the JDBC form "yyyy-mm-dd hh:mm:ss[.fffffffff]"; any other
            // text throws IllegalArgumentException before anything is written.
            Timestamp modifyTimeStampForLinkObject = Timestamp.valueOf(linkObjectElement.getElement("BACInfo/modifyStamp").getValue());
            prefCatDef.getPersistInfo().setModifyStamp(modifyTimeStampForLinkObject);
                // The map gives the modify call each object's own stamp, besides the in-memory
                // value set on the line above.
                modifyDateHashMap.put(prefCatDef, modifyTimeStampForLinkObject);
                linkObjectToModifySet.add(prefCatDef);
        }
        Transaction tx = new Transaction();
        try
        {
            tx.start();
            PersistenceServerHelper.modify(linkObjectToModifySet, modifyDateHashMap);
            tx.commit();
            // Clearing tx after a commit means the finally block rolls back only when start,
            // modify or commit threw.
            tx = null;
        }
        finally
        {
            if(tx != null){
                tx.rollback();
            }
        }
    }

    /**
     * Raises a conflict only when the target link was changed after the export. The test is
     * strict: an element stamp of 10:00 against a system stamp of 10:05 conflicts, while equal
     * stamps do not.
     */
    private void checkConflictForModifyStamp(IxbElement eleToImport, PreferenceCategoryDefinition objOnSystem, Importer importer)
            throws WTException
    {
        String identity;
        Timestamp dateOnElement = Timestamp.valueOf(eleToImport.getElement("BACInfo/modifyStamp").getValue());
        Timestamp dateOnSystem = objOnSystem.getPersistInfo().getModifyStamp();
        if(dateOnSystem.after(dateOnElement)){
            identity  = setObjectInfoInImportCache(eleToImport);
            // The message and conflict value both use the element's "name", the definition name
            // written on export.
            IXBImpConflict ixbImpConflict = new IXBImpConflict("wt.ixb.publicforhandlers.imp.IXBImpConflictRB", "PREFERENCE_CATEGORY_DEFINITION_LINK_ON_TARGET_HAS_BEEN_UPDATED",
                    new Object[] { eleToImport.getValue("name") }, "name", eleToImport.getValue("name"), identity, true);
            importer.generalConflictSet.addConflict(IXBConflictType.OBJECT_ON_TARGET_HAS_BEEN_UPDATED, ixbImpConflict, eleToImport, importer, null);
        }
    }

    @Override
    public String getObjectType() throws WTException
    {
        return "PreferenceCategoryDefinition";
    }

    @Override
    public String getSelectorForIdentityDelegate() throws WTException
    {
        return "LinkPreferenceCategoryDefinition";
    }

    /**
     * When the lookup found several links for the same pair of ends, it keeps the first one whose
     * role type string equals the element's "categoryRole". For example, with stored links in
     * roles X and Y and an element whose role is Y, the Y link replaces the list. If none match,
     * the object stays the list. The same map is changed in place and returned.
     */
    @Override
    protected Map<IxbElement, ElementObjectPair> findAmongMultipleLinksBetweenSameRole(Map<IxbElement, ElementObjectPair> roleBMap,
            Importer importer) throws WTException
    {
        for (Map.Entry<IxbElement, ElementObjectPair> eleObjPair : roleBMap.entrySet())
        {
            ElementObjectPair elemPand = eleObjPair.getValue();
            if (elemPand.object != null && elemPand.object instanceof WTArrayList)
            {
                WTArrayList linkList = (WTArrayList) elemPand.object;
                IxbElement element = elemPand.element;
                for (Iterator<ObjectReference> elementLinkitr = linkList.iterator(); elementLinkitr.hasNext();)
                {
                    ObjectReference eleLink = (ObjectReference) elementLinkitr.next();
                    PreferenceCategoryDefinition linkObj = (PreferenceCategoryDefinition) eleLink.getObject();
                    boolean foundObj = linkObj.getCategoryRoleType().toString().equals(element.getValue("categoryRole"));
                    if (foundObj)
                    {
                        elemPand.object = linkObj;
                        break;
                    }
                }
            }
        }
        return roleBMap;
    }
}
