package wt.ownership.ixb.handlers.forattributes;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.facade.ixb.IxbElement;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.ixb.conflictFramework.conflictResolution.IXBConflictType;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforapps.contextData.IXFidelity;
import wt.ixb.publicforhandlers.ElementImporter;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.imp.IXBImpConflict;
import wt.log4j.LogR;
import wt.org.WTPrincipalReference;
import wt.org.ixb.handlers.forattributes.ConflictResolutions;
import wt.org.ixb.handlers.forattributes.ExpImpForWTPrincipalReferenceAttr;
import wt.org.ixb.handlers.forattributes.FindPrincipalReferenceStatus;
import wt.org.ixb.handlers.forattributes.WTPrincipalReferenceAction;
import wt.ownership.Ownable;
import wt.ownership.Ownership;
import wt.ownership.OwnershipHelper;
import wt.session.SessionHelper;
import wt.util.WTException;

/**
 * An implementation of Export/Import for the wt.ownership.Ownership attribute of an Ownable object.
 */
@ExportableType(handlerType = "Attribute", className = Ownable.class, generateCode = false)
public class ExpImpForOwnershipAttr extends _ExpImpForOwnershipAttr {
    
    private static final Logger logger = LogR.getLogger(ExpImpForOwnershipAttr.class.getName());
    private static final String className = ExpImpForOwnershipAttr.class.getName();
    private static final String IXB_EXCEPTION_RESOURCE = "wt.ixb.publicforhandlers.ixbResource";


    /**
     * At LOW fidelity nothing is written, not even the ownership element, so a later import leaves
     * the owner unchanged. Otherwise an ownership element is always written, and ownerRef is added
     * only when the owner reference has a key. On import, an ownership element without ownerRef
     * releases ownership of a persisted, owned object.
     */
    public void exportAttribute(Object o, IxbElement thisElement, Exporter pec) throws WTException 
    {
        if(logger.isInfoEnabled())
            logger.info( "exportAttribute() start: class=" + className );
        
        if(logger.isDebugEnabled())
            logger.debug("Fidelity is " + pec.getContextData().getIXFidelity());
        
        // If the fidelity is low, we don't want to export the principalRef, or a reference to the object that owns it
        // exclude this aspect of the attribute from the file
        if(IXFidelity.LOW.equals(pec.getContextData().getIXFidelity())) {
            return;
        }
        
        // Throws ClassCastException if o is not Ownable.
        Ownable ownable = (Ownable)o;
        wt.fc.ObjectReference orp =  OwnershipHelper.getOwnerReference( ownable );
        IxbElement ownershipElement = thisElement.addElement( "ownership" );
        
        if (orp != null && orp.getKey() != null)
        {
            IxbElement principalrefElement = ownershipElement.addElement( "ownerRef" );
            IxbHndHelper.exportAttribute( ExpImpForWTPrincipalReferenceAttr.class, orp, principalrefElement, pec );
        }
    }

    /**
     * A single object is wrapped as a one-item batch with no object finder, so conflicts are
     * reported under whatever current object ID the conflict set already holds.
     */
    public void checkConflictForAttribute(Object o, IxbElement thisElement, Importer ic) throws WTException 
    {
        IxbElement ownershipElement = thisElement.getElement( "ownership" );

        if ( ownershipElement == null )
            return;
        
        List<IxbHndHelper.ElementObjectPair> al = new ArrayList<IxbHndHelper.ElementObjectPair>(1);
        al.add( new IxbHndHelper.ElementObjectPair(thisElement, o) );
        checkConflictForAttributeBatch( al, ic, null, null);
    }

    public void checkConflictForAttributeBatch(List<IxbHndHelper.ElementObjectPair> objects, wt.ixb.publicforapps.Importer ic, ElementImporter objectFinder) throws WTException
    {
    	checkConflictForAttributeBatch(objects, ic, objectFinder, null);
    }

    /**
     * Elements with an ownerRef are passed to ExpImpForWTPrincipalReferenceAttr, then checked for
     * a change of owner. Elements with an ownership element but no ownerRef only matter for a
     * persisted, owned Ownable. There, a user who is neither owner nor holder of ADMINISTRATIVE
     * access gets NOT_AUTHORIZED; anyone else gets an existing-object attribute conflict.
     */
    public static void checkConflictForAttributeBatch(List<IxbHndHelper.ElementObjectPair> objects, wt.ixb.publicforapps.Importer ic, ElementImporter objectFinder, ConflictResolutions resolutions) throws WTException
    {
        if(logger.isInfoEnabled())
        {
            logger.info( "checkConflictForAttributeBatch() start: class=" + className);
        }
        
        // The session principal is fetched once and compared against every object's owner.
        WTPrincipalReference ownerPRUT = getCurrentPrincipalReference();
        
        // Populate three lists, one for delegating the principal to ExpImpForWTPrincipalReferenceAttr,
        // one for keeping track of the elementObjectPair used to derive the principalReferencePair at the same 
        // index, and one for keeping track of the old ownerRef (or null if the current object doesn't exist) at the same index.
        int objectsSize = objects.size();
        List<IxbHndHelper.ElementObjectPair> pairsToDelegate = new ArrayList<IxbHndHelper.ElementObjectPair>( objectsSize );
        List<IxbHndHelper.ElementObjectPair> originalObjects = new ArrayList<IxbHndHelper.ElementObjectPair>( objectsSize );
        List<WTPrincipalReference> originalOwnerRef = new ArrayList<WTPrincipalReference>( objectsSize );
        
        for ( int i = 0;i < objectsSize;i++ )
        {
            IxbHndHelper.ElementObjectPair pair = objects.get( i );
            IxbElement el = pair.element;
            Object importedObject = pair.object;
            IxbElement ownershipElement = el.getElement( "ownership" );

            if ( ownershipElement == null )
            {
                continue;
            }

            IxbElement orpEl = ownershipElement.getElement( "ownerRef" );

            if ( orpEl != null )
            {
                WTPrincipalReference orp = null;

                // In the case where the object exists, queue it up to use ExpImpForWTPrincipalReferenceAttr 
                if ( importedObject instanceof Ownable )
                {
                    Ownable ownable = (Ownable)importedObject;
                    orp =  OwnershipHelper.getOwnerReference(ownable);
                }

                // If the object is null (doesn't exist), or if the object is an Ownable, we will delegate
                // WTPrincipalReference handling to ExpImpForWTPrincipalReferenceAttr
                if ( ( importedObject != null ) && !( importedObject instanceof Ownable ) )
                {
                    continue;
                }

                // These three adds must stay together so one index refers to the same object in
                // all three lists; originalOwnerRef holds null for an object that does not exist
                // yet.
                originalOwnerRef.add( orp );
                originalObjects.add( pair );

                // May be null if ownerRef has no WTPrincipalReference child; it is passed on
                // unchanged.
                IxbElement pr = orpEl.getElement("WTPrincipalReference");
                WTPrincipalReference og = null;

                if (orp != null)
                    og = orp;

                IxbHndHelper.ElementObjectPair tempPair = new IxbHndHelper.ElementObjectPair(pr, og);

                pairsToDelegate.add(tempPair);

                continue;
            }

            // We want to throw a not_authorized exception only when the object exists,
            // it is an ownable and it is owned and the ownerRef attribute is missing
            if ( ( importedObject == null ) || !( importedObject instanceof Ownable ))
            {
                continue;
            }
            
            Ownable ownable = (Ownable)importedObject;

            // We want to throw a not_authorized exception only when the object exists,
            // it is an ownable and it is owned and the ownerRef attribute is missing
            if(!PersistenceHelper.isPersistent(importedObject) || !OwnershipHelper.isOwned( ownable ) )
            {
                continue;
            }
            
            if(objectFinder != null)
            {
                ic.generalConflictSet.setCurrentObjectID(objectFinder.getObjectDisplayID(el, ic));
            }
            String id = ic.generalConflictSet.getCurrentObjectID();
            WTPrincipalReference currentOwnerPR =  OwnershipHelper.getOwnerReference( ownable );
            boolean hasAdminAccess = hasAccess( importedObject, wt.access.AccessPermission.ADMINISTRATIVE );
            
            // Only a user who is neither owner nor administrator is refused; the owner or an
            // administrator gets a conflict instead.
            if ( !hasAdminAccess && !ownerPRUT.equals(currentOwnerPR))
            {
                Object[] args1 = new Object[] { id };
                ic.generalConflictSet.addConflict( IXBConflictType.NOT_AUTHORIZED, new IXBImpConflict("wt.ixb.publicforhandlers.imp.IXBImpConflictRB", "NOT_AUTHORIZED_TO_MODIFY_OWNERSHIP", args1, "ownership", null, id, false), el, ic, null );
            } 
            else 
            {
                Object[] args1 = new Object[] { ic.generalConflictSet.getCurrentObjectID(), currentOwnerPR.getName(), null };
                IXBImpConflict conflict = new IXBImpConflict("wt.ixb.publicforhandlers.imp.IXBImpConflictRB", "EXISTING_OBJECT_PARTICIPANT_CONFLICT", args1, null, null, id, true);
                ic.generalConflictSet.addConflict( IXBConflictType.EXISTING_OBJECT_ATTRIBUTE_CONFLICT, conflict, el, ic, null );
            }
        }
        
        // If no object had an ownerRef element, there is nothing left to check.
        if(pairsToDelegate.size() == 0) {
            logger.debug("There were no objects passed in that contained a WTPrincipalReference element for ownerRef, so no checks for conflicts need to be done.");
            return;
        }
        
        // otherwise, run the lists through ExpImpForWTPrincipalReferenceAttr
        ExpImpForWTPrincipalReferenceAttr.checkConflictForAttributeBatch(originalObjects, ic, objectFinder, pairsToDelegate, resolutions);

        // lastly for each ownerRef object that results from the principalReference,
        // if its the same as the original object's ownerRef (given by our lists index),
        // nothing is checked, else make sure the current user has the rights to change
        // the ownerRef attribute
        for (int i = 0; i < pairsToDelegate.size(); i++)
        {
            // Index i refers to the same object in pairsToDelegate, originalObjects and
            // originalOwnerRef.
            Object obj = pairsToDelegate.get(i).object;
            IxbElement elem = originalObjects.get(i).element;
            if(objectFinder != null)
            {
                ic.generalConflictSet.setCurrentObjectID(objectFinder.getObjectDisplayID(elem, ic));
            }
            if (obj instanceof WTPrincipalReference) {
                WTPrincipalReference newPR = (WTPrincipalReference) obj;
                if (newPR != null) {
                    // Only check these if the new Ownership is not equal to the old ownership
                    if (!newPR.equals(originalOwnerRef.get(i))) {
                        Ownable ownable = (Ownable)originalObjects.get(i).object;
                        String id = ic.generalConflictSet.getCurrentObjectID();

                        // New objects (null) and non-persisted objects are not checked; a changed
                        // owner is refused only for a persisted object the user neither
                        // administers nor owns.
                        if(ownable != null && PersistenceHelper.isPersistent(ownable) && !hasAccess( ownable, wt.access.AccessPermission.ADMINISTRATIVE ) && !ownerPRUT.equals( OwnershipHelper.getOwnerReference(ownable)))
                        {
                            Object[] args1 = new Object[] { id };
                            ic.generalConflictSet.addConflict( IXBConflictType.NOT_AUTHORIZED, new IXBImpConflict("wt.ixb.publicforhandlers.imp.IXBImpConflictRB", "NOT_AUTHORIZED_TO_MODIFY_OWNERSHIP", args1, "ownerRef", null, id, false), elem, ic, null );
                        }
                    }
                }
            }
        }
        logger.info("checkConflictForAttributeBatch() end");
    }
    
    /**
     * A missing ownership element leaves the object untouched. An empty one releases ownership of
     * a persisted, owned object. An ownerRef that resolves to nothing throws
     * PARTICIPANT_NOT_FOUND_EXCEPTION.
     */
    public Object importAttribute(Object persistentObject, IxbElement thisElement, Importer ic) throws WTException 
    {
        if(logger.isInfoEnabled())
            logger.info( "importAttribute() start: class=" + className );
        
        Ownable ownable = (Ownable)persistentObject;
        IxbElement ocEl = thisElement.getElement( "ownership" );
        
        // If no ownership attribute present, just return
        if(ocEl == null) {
            logger.debug("No ownership element specified in the import file.");
            return ownable;
        }

        if(logger.isDebugEnabled()) {
            logger.debug( "The xml being imported is, " + ocEl.store( "" ) );
        }
        boolean isPersistent = wt.fc.PersistenceHelper.isPersistent(ownable);
        IxbElement orpEl = ocEl.getElement( "ownerRef" );
        
        // Assuming we have an ownership element, but its ownerRef is empty,
        // only then set the ownership to null (if it exists and is persisted)
        if(orpEl == null)
        {
            if(isPersistent && OwnershipHelper.isOwned(ownable)) {
                // The returned Ownable replaces the local one, because the service returns the
                // object to continue with.
                ownable = releaseOwnership(ownable, false);
                logger.debug("Cleared the ownership from the persisted and owned object since the ownership element exists but is empty.");
            }
            logger.info( "importAttribute() end" );
            return ownable;
        }
        
        // Principals are never created here (see getPrincipalReference), so an unknown owner gives
        // null.
        Object ownerReference = getPrincipalReference( ownable, orpEl, ic );
        if(ownerReference == null)
        {
            logger.error( "The ownership element is not empty, but the imported principalRef is null. The xml being imported is,\n " + orpEl.store( "" ) );
            Object[] args1 = new Object[] {ic.generalConflictSet.getCurrentObjectID(), "ownerRef" };
            throw new WTException( IXB_EXCEPTION_RESOURCE, "PARTICIPANT_NOT_FOUND_EXCEPTION", args1);
        }
        
        if(ownerReference instanceof WTPrincipalReference) {
            WTPrincipalReference pref = (WTPrincipalReference) ownerReference;
            wt.org.WTPrincipal owner = pref.getPrincipal();
            
            // if exists and is persistent - we have to do a remove first and then an assign
            if(isPersistent)
            {
                // The service calls pass checkAccess false; the owner and administrator check is
                // done in checkConflictForAttributeBatch.
                if(!OwnershipHelper.isOwned( ownable ))
                {
                    ownable = assignOwnership(ownable, pref, false);
                    logger.debug("The imported ownership was set to the persisted and non-owned object.");
                }
                else if(!OwnershipHelper.isOwnedBy(ownable, owner))
                {
                    // Ownership is released before the new owner is assigned; nothing changes when
                    // the object already belongs to the imported principal.
                    ownable = assignOwnership(releaseOwnership(ownable, false), pref, false);
                    logger.debug("Replaced the existing ownership with the one imported.");
                }
            }
            else 
            {
                // A non-persisted object only has its owner set in memory.
                OwnershipHelper.setOwner(ownable, owner);
                logger.debug("The imported ownership was set to non-persisted object.");
            }
        }
        // In the case where the ownerRef element exists, but it is actually an indication that the
        // ownership should be nulled, then null the ownership, if the object is a persisted object
        else if(ownerReference instanceof WTPrincipalReferenceAction) {
            WTPrincipalReferenceAction action = (WTPrincipalReferenceAction) ownerReference;
            // Any action other than CLEAR_ATTRIBUTE leaves ownership as it is.
            if(action == WTPrincipalReferenceAction.CLEAR_ATTRIBUTE && isPersistent && OwnershipHelper.isOwned(ownable)) {
                ownable = releaseOwnership(ownable, false);
                logger.debug("Cleared the ownership from the persisted and owned object since the WTPrincipalReferenceAction was CLEAR_ATTRIBUTE.");
            }
        }
        
        
        
        if(logger.isInfoEnabled())
            logger.info( "importAttribute() end" );
        
        return ownable;
    }
    
    public void importAttributeBatch(List<IxbHndHelper.ElementObjectPair> objects, wt.ixb.publicforapps.Importer ic) throws WTException 
    {
        if(logger.isInfoEnabled())
            logger.info( "importAttributeBatch() start: class=" + className );
        
        if(objects == null)
            return;
        
        for(IxbHndHelper.ElementObjectPair singlePair : objects)
        {
            // Each element becomes the current object before its import. The returned Ownable
            // replaces the pair's object, because assign and release may return a different
            // instance.
            ic.setCurrentObjId(singlePair.element);
            singlePair.object = importAttribute( singlePair.object, singlePair.element, ic);
        }
        
        if(logger.isInfoEnabled())
            logger.info("importAttributeBatch end");
    }

    /**
     * Only delta exports below LOW fidelity are handled. Each delta Ownable's owner reference is
     * registered as an embedded object so it is exported with that Ownable. Unresolved references,
     * missing ownership and owners without a referenced class are skipped.
     */
    public void prepareAttributeForExport(WTCollection dependenciesToExport, Exporter pec) throws WTException {
        
        if(pec.getDeltaManager()==null || IXFidelity.LOW.equals(pec.getContextData().getIXFidelity())) 
        {
            return;
        }
        
        WTKeyedMap embeddeds = new WTKeyedHashMap();
        WTCollection deltaOwnables = pec.getDeltaObjectsToBeExported().subCollection(Ownable.class);
        for(Iterator i = deltaOwnables.referenceIterator(); i.hasNext();)
        {
            ObjectReference objRef = (ObjectReference)i.next();
            Ownable ownable = (Ownable)objRef.getObject();
            if(ownable==null) {
                continue;
            }
            Ownership ownership = ownable.getOwnership();
            if(ownership==null) {
                continue;
            }
            WTPrincipalReference owner = ownership.getOwner();
            if(owner==null || owner.getReferencedClass()==null) {
                continue;
            }
            // Entries are keyed by the Ownable's reference; each list receives at most one owner
            // per Ownable in this loop.
            WTArrayList listForOwnable = (WTArrayList)embeddeds.get(objRef);
            if(listForOwnable==null) {
                embeddeds.put(objRef, listForOwnable = new WTArrayList());
            }
            listForOwnable.add(owner);
        }
        if(!embeddeds.isEmpty()) {
            IxbHndHelper.registerEmbeddedObjects(pec, embeddeds);
        }
    }
    
    /**
     * Reads the owner principal reference from an ownership element.
     * @param elementObject contains XML element for ownership; its object
     * is set to the principal reference that was found
     * @param ic importer context
     * @return status of the principal lookup
     */
    public static FindPrincipalReferenceStatus 
        getOwnerFromXML( IxbHndHelper.ElementObjectPair elementObject, Importer ic )
            throws WTException
    {
        // The element given here is the ownership element itself, not the object element that
        // contains it.
        IxbElement thisElement = elementObject.element; 
        IxbElement orpEl = thisElement.getElement( "ownerRef" );
                
        if(orpEl == null) 
        {
            elementObject.object = null;
            // A missing ownerRef is reported as PRINCIPAL_NOT_SPECIFIED, with the pair's object
            // set to null.
            return FindPrincipalReferenceStatus.PRINCIPAL_NOT_SPECIFIED;
        }

        IxbElement pr = orpEl.getElement( "WTPrincipalReference" );
        // A temporary pair receives the lookup result, which is then copied back to the caller's
        // pair.
        IxbHndHelper.ElementObjectPair less = new IxbHndHelper.ElementObjectPair(pr, null);
        FindPrincipalReferenceStatus result = 
            ExpImpForWTPrincipalReferenceAttr.getPrincipalReferenceFromXML( less, ic );
        elementObject.object = less.object;
        return result;
    }
    
    /**
     * Obtain a WTPrincipalReference object from the XML passed in.
     * @param ownable - The persisted WTObject that owns the WTPrincipalReference object
     * @param orpEl -  The XML representation of the ownerRef element
     * @param ic - The importer
     * @return Object - The imported principal reference or action
     * @throws WTException
     */
    protected Object getPrincipalReference( Object ownable, IxbElement orpEl, Importer ic )
        throws WTException
    {
        IxbElement pr = orpEl.getElement( "WTPrincipalReference" );
        // This flag controls whether the principal will be created if it doesn't exist on imports;
        // an owner must already exist, therefore this flag is set to false
        ic.generalContext.put("PRINCIPAL_REF_CREATE_IF_NEEDED", Boolean.FALSE);
        return IxbHndHelper.importAttribute( ExpImpForWTPrincipalReferenceAttr.class, ownable, pr, ic );
    }

    /**
     * Protected so subclasses can replace the service call.
     */
    protected Ownable assignOwnership(Ownable ownable, WTPrincipalReference ref, boolean checkAccess) throws WTException 
    {
    	return OwnershipHelper.service.assignOwnership(ownable, ref, checkAccess);
    }
    
    protected Ownable releaseOwnership(Ownable ownable, boolean checkAccess) throws WTException 
    {
    	return OwnershipHelper.service.releaseOwnership(ownable, checkAccess);
    }
    
    /**
     * Protected so subclasses can supply a different principal than the session one.
     */
    protected static WTPrincipalReference getCurrentPrincipalReference() throws WTException 
    {
    	return SessionHelper.manager.getPrincipalReference();
    }
    
    protected static boolean hasAccess( Object persistable, wt.access.AccessPermission accessPermission ) throws WTException 
    {
    	return AccessControlHelper.manager.hasAccess(persistable, accessPermission);
    }
}
