/*
 * Writes a principal reference attribute as a WTPrincipalReference child element during export,
 * and on import checks such elements for conflicts and turns them back into principal references.
 * Export reads the principal with access enforcement switched off, classifies it as organization,
 * group, role principal or user, and writes either its identity data or "(Secured information)"
 * placeholders when the exporter may not read it. Import runs a conflict pass first, which keeps
 * per-thread conflict type and resolution state while conflicts are added, then an import pass
 * that resolves each element through getPrincipalReference. That lookup tries internal groups and
 * roles, external groups and the ufid, then searches by name and type, and that search can create
 * missing organizations, groups or users.
 */
package wt.org.ixb.handlers.forattributes;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessControlServerHelper;
import wt.access.AccessPermission;
import wt.access.NotAuthorizedException;
import wt.access.ixb.handlers.forattributes.ExpImpForAdHocAclEntrySetAttr;
import wt.facade.ixb.IxbElement;
import wt.inf.container.DirectoryHelperSvr;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.OrgContainer;
import wt.inf.container.PrincipalSpec;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.inf.team.ContainerTeam;
import wt.inf.team.ContainerTeamHelper;
import wt.inf.team.ContainerTeamManaged;
import wt.ixb.bac.BACIXBHelper;
import wt.ixb.conflictFramework.conflictResolution.IXBConflictType;
import wt.ixb.handlers.netmarkets.ProjectIXUtils;
import wt.ixb.logging.IxLoggingIfc;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforapps.contextData.ExportContextData;
import wt.ixb.publicforapps.contextData.IXApplicationContext;
import wt.ixb.publicforhandlers.CommonAttributeConflictChecker;
import wt.ixb.publicforhandlers.ElementImporter;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.IxbHndHelper.ElementObjectPair;
import wt.ixb.publicforhandlers.LogHelper;
import wt.ixb.publicforhandlers.imp.IXBImpConflict;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.org.AmbiguousPrincipalException;
import wt.org.DirectoryContextProvider;
import wt.org.OrganizationServicesHelper;
import wt.org.PrincipalStatus;
import wt.org.PrincipalsIXHelper;
import wt.org.WTGroup;
import wt.org.WTOrganization;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.WTRolePrincipal;
import wt.org.WTUser;
import wt.org.orgResource;
import wt.pom.Transaction;
import wt.preference.PreferenceHelper;
import wt.session.SessionServerHelper;
import wt.ufid.FederatableServerHelper;
import wt.ufid.Repository;
import wt.ufid.Ufid;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;

/**
 * This class is the main exporter of WTPrincipalReference attributes
 * 
 */

@ExportableType(handlerType = "Attribute", className = wt.org.WTPrincipalReference.class, generateCode = false)
public class ExpImpForWTPrincipalReferenceAttr extends _ExpImpForWTPrincipalReferenceAttr implements CommonAttributeConflictChecker {

    /**
     * Key under which addConflict stores the reference element in the map held in slot 0 of the
     * conflict parameter array, so conflict handling can find the element that caused the
     * conflict.
     */
    public static final String              PRINCIPAL_REF_ELEMENT = "PRINCIPAL_REF_ELEMENT";
    /**
     * Conflict type of the conflict being added on the current thread; set in addConflict, removed
     * after every element of the conflict pass and read through getConflictType.
     */
    private static final ThreadLocal<IXBConflictType>     PRINCIPAL_REF_CONFLICT_TYPE  = new ThreadLocal<>();
    /**
     * Overridden conflict resolutions for the conflict pass running on the current thread; set
     * only when a caller supplies them, removed when the pass ends and read through
     * getOverriddenResolutions.
     */
    private static final ThreadLocal<ConflictResolutions> PRINCIPAL_REF_CONFLICT_RESOLUTIONS = new ThreadLocal<>();
    
    /**
     * Importer context key for a Boolean that switches creation of missing principals on or off;
     * when the key is absent creation is allowed, and importAttribute removes the key every time
     * it finishes.
     */
    public static final String PRINCIPAL_REF_CREATE_IF_NEEDED = "PRINCIPAL_REF_CREATE_IF_NEEDED";
    /**
     * Text of a WTPrincipalReferenceResolution element that makes importAttribute return the
     * CLEAR_ATTRIBUTE action instead of a principal reference.
     */
    public static final String CLEAR_ATTRIBUTE = "CLEAR_ATTRIBUTE";
    /**
     * Text of a WTPrincipalReferenceResolution element that makes importAttribute return the
     * SKIP_ATTRIBUTE_IMPORT action, so no lookup is done for the attribute.
     */
    public static final String SKIP_ATTRIBUTE_IMPORT = "SKIP_ATTRIBUTE_IMPORT";
    
    /**
     * Group type written for role principals on export and recognized on import by
     * findMatchingInternalGroupOrRolePrincipal, which then resolves the group name as a role.
     */
    public static final String DYNAMIC_ROLE = "DynamicRole";
    
    /**
     * Admin group names of a container team and of an organization container; export treats a
     * group bearing one of these names as internal even when the container reports no internal
     * group code for it.
     */
    private static String ADMIN_ROLE_FOR_CONTAINER_TEAM;
    private static String ADMIN_ROLE_FOR_ORG_CONTAINER;
    
    static {
    	// Resolved once when the class loads; a failure is wrapped in ExceptionInInitializerError,
    	// so the class cannot be used at all if the admin roles cannot be read.
    	try {
			ADMIN_ROLE_FOR_CONTAINER_TEAM = WTContainerHelper.getAdminRole(ContainerTeam.class).toString();
			ADMIN_ROLE_FOR_ORG_CONTAINER = WTContainerHelper.getAdminRole(OrgContainer.class).toString();
		} catch (WTException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

    private static final Logger HANDLER_LOGGER = LogR.getLogger("wt.ixb.handlers");
    private static final Logger logger = LogR.getLogger(ExpImpForWTPrincipalReferenceAttr.class.getName());
    private static final IxLoggingIfc IxLogger = LogHelper.getLogger(ExpImpForWTPrincipalReferenceAttr.class);

    static
    {
        // Debug output on the shared handler logger switches this class's own logger to debug as
        // well, so enabling one logger is enough.
        if (HANDLER_LOGGER.isDebugEnabled())
        {
            logger.setLevel(Level.DEBUG);
        }
    }

    /**
     * Resource bundle names passed to the exceptions raised here; the second one holds the
     * messages specific to principal reference import.
     */
    private static final String IXB_RESOURCE = "wt.ixb.publicforhandlers.ixbResource";
    private static final String ORG_IXB_RESOURCE = "wt.org.ixb.handlers.forattributes.ExpImpForWTPrincipalRefResource";
    private static final String ADMIN_RESOURCE = "wt.admin.adminResource";

    /**
     * Identity key of the cache entry in the current transaction's local map that stores internal
     * group searches; only its reference identity matters.
     */
    private static final Object PRINCIPAL_SPEC_SEARCH = new Object();

    /**
     * Default Constructor.
     */
    public ExpImpForWTPrincipalReferenceAttr()
    {
    }
    
    
    /**
     * Exports the given WTPrincipalReference as a child element of the parent element.
     * 
     * @param objVal - the principal reference to export
     * @param parentElem - the parent storage element
     * @param ixbExp - the exporter
     * @throws WTException
     */
    @Override
    public void exportAttribute(Object objVal, IxbElement parentElem, Exporter ixbExp) throws WTException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ExpImpForWTPrincipalReferenceAttr.exportAttribute started...");
        }

        // Null values and values of any other type are skipped without writing an element or
        // raising an error.
        if ((objVal == null) || (!(objVal instanceof WTPrincipalReference)))
        {
            return;
        }

        WTPrincipalReference principalReference = (WTPrincipalReference)objVal;

        IxbElement childElement = null;
        // special case for ALL and OWNER WTPrincipalReference object
        if (principalReference.equals(WTPrincipalReference.OWNER) || principalReference.equals(WTPrincipalReference.ALL))
        {
        	// ALL and OWNER are pseudo principals without a ufid, so only their name is written;
        	// unlike every other branch the element is also registered with the exporter as a
        	// common attribute, and the method returns before any access check.
        	childElement = exportAttributeForALLorOWNER(principalReference.getPrincipal(), parentElem, childElement, ixbExp);
        	ixbExp.addCommonAttribute(this.getClass().getName(), childElement);
        	return;
        }

        boolean isSupportedType = false;
        WTPrincipal principal = null;
        boolean isInternal = false;

        // Access enforcement is switched off so the reference can be inflated and its internal
        // flag read even when the session user cannot read the principal; the finally block
        // restores the previous setting whatever happens inside.
        boolean accessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
        try
        {
            // A reference that is not yet inflated is copied into a new reference and inflated, so
            // getPrincipal below returns the full principal object.
            if ((principalReference != null) && (!principalReference.isInflated()))
            {
                // re-create and fully inflate the principal reference
                principalReference = WTPrincipalReference.newWTPrincipalReference(principalReference);
                principalReference.inflate();
            }

            principal = principalReference.getPrincipal();

            if (principal instanceof wt.org.WTGroup)
            {
                WTGroup group = (WTGroup)principal;
                String groupName = group.getName();

                isInternal = ((WTGroup)principal).isInternal();

                // A null code means the group is not one of the container's standard internal
                // groups.
                String internalGroupCode = wt.inf.container.WTContainerHelper.service.getInternalGroupType(group);

                // special case for type of admin group for ProjectTeam and OrgContainer
                if ( (internalGroupCode == null) &&
                     (ADMIN_ROLE_FOR_CONTAINER_TEAM .equalsIgnoreCase(groupName) || ADMIN_ROLE_FOR_ORG_CONTAINER.equals(groupName)) )
                {
                    // Example: a group with no internal group code whose name matches the
                    // container team admin role ignoring case, or the org container admin role
                    // exactly, is exported as internal, and exportAttributeForGroup then writes
                    // its group type as "ALL".
                    isInternal = true;
                }
            }
            else if (principal instanceof WTUser)
            {
                isInternal = ((WTUser)principal).isInternal();
            }

        }
        finally
        {
            SessionServerHelper.manager.setAccessEnforced(accessEnforced);
        }

        // A reference whose principal cannot be resolved writes nothing and returns quietly; only
        // a readable principal of an unknown kind raises an error.
        if (principal != null)
        {
            // The readability check runs with enforcement restored and uses the exporter's rules;
            // readable principals are written with their full identity data.
            if (IxbHndHelper.hasAccess(principalReference, ixbExp))
            {
                // supported types: Organization, Group, RolePrincipal and User.
                if (principal instanceof WTOrganization)
                {
                    isSupportedType = true;
                    childElement = exportAttributeForWTOrganization(principal, parentElem, childElement, ixbExp);
                }
                else if (principal instanceof WTGroup)
                {
                    isSupportedType = true;
                    childElement = exportAttributeForGroup(principal, parentElem, childElement, ixbExp, isInternal);
                }
                else if (principal instanceof WTRolePrincipal)
                {
                    isSupportedType = true;
                    childElement = exportAttributeForRolePrincipal(principal, parentElem, childElement, ixbExp);
                }
                else if (principal instanceof WTUser)
                {
                    isSupportedType = true;
                    childElement = exportAttributeForUser(principal, parentElem, childElement, ixbExp, isInternal);
                }
            }
            else
            {
                // Unreadable principal: in a BAC export without READ permission the failed access
                // is logged and NotAuthorizedException stops the export; otherwise the element is
                // written with "(Secured information)" placeholders, which the import side detects
                // through principalIsSecured and reports as a secured-information conflict.
                boolean isBAC = IXApplicationContext.BAC.equals(((ExportContextData) ixbExp.getContextData()).getIXApplicationContext());
                if (isBAC && !AccessControlHelper.manager.hasAccess(principal, AccessPermission.READ))
                {
                    AccessControlServerHelper.manager.logNotAuthorized(principalReference.getPrincipal(), principal, AccessPermission.READ);
                    throw new NotAuthorizedException(null, "wt.access.accessResource", "19", null);
                }

                exportAttributeForNoAccessToPrincipal(principal, parentElem, childElement, ixbExp, isInternal);
                isSupportedType = true;
            }
        }
        else
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("exportAttribute(): principal is null, attribute is skipped and is not exported for element: " + parentElem.getTag());
            }
            return;
        }

        // Stays false only when the principal is readable but is none of organization, group, role
        // principal or user.
        if (!isSupportedType)
        {
            throw new WTException("Unsupported export type: " + objVal.getClass().getName());
        }

    }


    
    
    /**
     * Entry point to check conflicts for WTPrincipalReference attribute during import. This method checks for conflicts during pre-import and is
     * called before any of 'importAttribute' implementations are executed
     * 
     * @param ixbElemAE - XML element containing WTPrincipalReference attribute information
     * @param ixbImp - The IX importer
     * @throws WTException
     */
	public void checkConflictForAttribute(IxbElement ixbElemAE, Importer ixbImp) throws WTException
    {
        // Wraps the WTPrincipalReference child in a one-item list and passes that same list as
        // both the element list and the object list, so the checked element and the reference
        // element are identical; a missing child gives a null element and the invalid-parameter
        // error in the common check.
        List<IxbHndHelper.ElementObjectPair> addConflictList = new ArrayList<ElementObjectPair>(1);
        addConflictList.add(new ElementObjectPair(ixbElemAE.getElement(WTPrincipalReference.class.getSimpleName()), null));
        commonCheckConflictForAttributeBatch(addConflictList, ixbImp, addConflictList, null, null);
    }


    @Deprecated
    public void checkConflictForAttribute(Object aePrincipalRef, IxbElement ixbElemAE, Importer ixbImp) throws WTException
    {
        // Deprecated single check that always throws UnsupportedOperationException; the list based
        // methods are the working entry points.
        throw new UnsupportedOperationException();
    }


    
    
    /**
     * Check for conflict for every element in the list. The Conflicts captured are added to the ConflictSet of the importer
     *
     * @param addConflictList A list of ElementObjectPair objects containing the XML element and the object that will be created for it The object is
     *        modified in this function
     * @param ixbImp The IX importer
     * @throws WTException
     * @deprecated
     */
    @Override
    @Deprecated
    public void checkConflictForAttributeBatch(List<IxbHndHelper.ElementObjectPair> addConflictList, Importer ixbImp, ElementImporter caller) throws WTException
    {
        // Deprecated batch check that always throws UnsupportedOperationException; callers use the
        // static overloads that also take the object list.
        throw new UnsupportedOperationException();
    }



    /**
     * Check for conflicts for every element in the list. The Conflicts captured are added to the ConflictSet of the importer
     *
     * @param addConflictList A list of ElementObjectPair objects containing the XML element and the object that will be created for it The object is
     *        modified in this function
     * @param ixbImp The IX importer
     * @param objectList The list of primary BUSINESS objects that are being imported by a class handler
     * @throws WTException
     */
    public static void checkConflictForAttributeBatch(List<IxbHndHelper.ElementObjectPair> addConflictList, Importer ixbImp, ElementImporter caller, List<IxbHndHelper.ElementObjectPair> objectList) throws WTException
    {
        // Delegates with no overridden resolutions, so conflict types are recorded unchanged.
        checkConflictForAttributeBatch(addConflictList, ixbImp, caller, objectList, null);
    }

    public static void checkConflictForAttributeBatch(List<IxbHndHelper.ElementObjectPair> addConflictList, Importer ixbImp, ElementImporter caller, List<IxbHndHelper.ElementObjectPair> objectList, ConflictResolutions overriddenConflictResolutions) throws WTException
     {
        if (HANDLER_LOGGER.isInfoEnabled())
        {
            HANDLER_LOGGER.info("checkConflictForAttributeBatch() start: class=" + ExpImpForWTPrincipalReferenceAttr.class.getName());
        }

        try
        {
            // The handler instance registered with the importer is fetched instead of using this
            // class directly, so a subclass registered there runs its own
            // commonCheckConflictForAttributeBatch; any exception is logged before being rethrown
            // unchanged.
            ExpImpForWTPrincipalReferenceAttr aeh = (ExpImpForWTPrincipalReferenceAttr)ixbImp.attributeExporterImporterManager.getAttributeExporterImporter(ExpImpForWTPrincipalReferenceAttr.class);

            if (HANDLER_LOGGER.isDebugEnabled())
            {
                HANDLER_LOGGER.debug("checkConflictForAttributeBatch() calling: " + aeh);
            }
            aeh.commonCheckConflictForAttributeBatch(addConflictList, ixbImp, objectList, overriddenConflictResolutions, caller);
        }
        catch (Exception e)
        {
            IxLogger.logException(e);
            throw e;
        }
        
        HANDLER_LOGGER.info("checkConflictForAttributeBatch() end");
    }

    /**
     * Walks both lists by the same index, so objectList must be at least as long as
     * addConflictList and aligned with it: entry i of addConflictList supplies the element the
     * conflict is attached to, entry i of objectList supplies the reference element and receives
     * the result. Afterwards each objPair.object holds a resolved WTPrincipalReference or the
     * IXBConflictType that was recorded, except for ALL and OWNER, which leave it unchanged.
     */
    protected void commonCheckConflictForAttributeBatch(List<IxbHndHelper.ElementObjectPair> addConflictList, Importer ixbImp, List<IxbHndHelper.ElementObjectPair> objectList, ConflictResolutions overriddenConflictResolutions, ElementImporter caller) throws WTException
    {
        try
        {
            // Create the context
            if (overriddenConflictResolutions != null)
            {
                // Stored per thread so resolution code reached from addConflict can read them
                // through getOverriddenResolutions; the outer finally removes them even when an
                // element throws, so they never reach a later pass on the same thread.
                PRINCIPAL_REF_CONFLICT_RESOLUTIONS.set(overriddenConflictResolutions);
            }

            for (int i=0 ; i<addConflictList.size() ; i++)
            {
                ElementObjectPair addConflictPair = addConflictList.get(i);
                ElementObjectPair objPair = objectList.get(i);

                try
                {
                    // The map in slot 0 stays empty unless addConflict fills it, and it travels
                    // with the conflict into the importer's conflict set.
                    Object[] addConflictParams = new Object[1]; // used only for storing PRINCIPAL_REF_ELEMENT
                    addConflictParams[0] = new HashMap();

                    IxbElement elementToCheck = addConflictPair.element;
                    IxbElement referenceElem = objPair.element;


                    // A missing reference element stops the whole pass with an invalid-parameter
                    // error naming the WTPrincipalReference IxbElement, not just this element.
                    if (referenceElem == null)
                    {
                        throw new WTInvalidParameterException((Throwable) null, ADMIN_RESOURCE, "19", new Object[] { WTPrincipalReference.class.getSimpleName() + " IxbElement" });
                    }

                    // The caller's display ID for the element becomes the current object ID used
                    // in conflict messages; without a caller the ID left from before is used,
                    // which after the first element is the "" set in the finally block.
                    if (caller != null)
                    {
                        ixbImp.generalConflictSet.setCurrentObjectID(caller.getObjectDisplayID(elementToCheck, ixbImp));
                    }

                    String groupName = referenceElem.getValue("groupName");
                    String groupType = referenceElem.getValue("groupType");
                    String name      = referenceElem.getValue("name");
                    String ufid      = referenceElem.getValue("ufid");
                    String backup      = referenceElem.getAttribute("name");

                    Collection<String> params = new ArrayList<String>();
                    params.add(ufid);
                    params.add(groupName);
                    params.add(groupType);
                    params.add(name);

                    // Any of the four values equal to the export placeholder means the exporter
                    // could not read the principal, so no lookup is attempted and a
                    // secured-information conflict is recorded instead.
                    boolean isSecuredInfo = principalIsSecured(params);

                    if (isSecuredInfo)
                    {
                        String resKey;
                        Object[] addRegularConflictParams;
                        // Light preview uses the ATTRIBUTE_ message keys and leaves out the
                        // current object ID; full preview puts the object ID first. Every conflict
                        // below follows this pattern.
                        if (ixbImp.isLightPreview())
                        {
                            resKey = "ATTRIBUTE_PARTICIPANT_EXPORTED_AS_SECURED";
                            addRegularConflictParams = new Object[] { "(Secured information)"};
                        }
                        else
                        {
                            resKey = "PARTICIPANT_EXPORTED_AS_SECURED";
                            addRegularConflictParams = new Object[] { ixbImp.generalConflictSet.getCurrentObjectID(), "(Secured information)"};
                        }
                        
                        addConflict(IXBConflictType.PRINCIPAL_REF_SECURED_INFO_CONFLICT, resKey, addRegularConflictParams, ixbImp, elementToCheck, referenceElem, addConflictParams, overriddenConflictResolutions);
                        objPair.object = IXBConflictType.PRINCIPAL_REF_SECURED_INFO_CONFLICT;
                    }
                    else
                    {
                        WTPrincipalReference currentPrincipalRef = null;
                        boolean initialFlag = false;

                        // Lookup runs with enforcement off so a principal that exists but is not
                        // readable is found and reported as secured instead of as missing;
                        // creation is off and it is not an import action, so the check never
                        // creates or updates principals.
                        boolean accessEnforced = SessionServerHelper.manager.setAccessEnforced(initialFlag);
                        try
                        {
                            currentPrincipalRef = getPrincipalReference(referenceElem, ixbImp, false, false);
                        }
                        finally
                        {
                            SessionServerHelper.manager.setAccessEnforced(accessEnforced);
                        }

                        if (currentPrincipalRef == null)
                        {
                            // getPrincipalReference returns null if it cannot find the object.
                            // Different conflicts returned based on context, for example, user not found that may have not been replicated if importing
                            // into replication context.
                            IXApplicationContext ixApplicationContext = ixbImp.getContextData().getIXApplicationContext();
                            // The subcontext is needed to tell context replication apart; a null
                            // application context gives a null subcontext instead of failing.
                            IXApplicationContext subContext = ixApplicationContext != null ? ixApplicationContext.getSubContext() : null;
                            String classType = referenceElem.getAttribute("classType");
                            // The name attribute stands in when the name value is missing or
                            // empty, and getConflictParamName falls back further to the group name
                            // and then the ufid.
                            String bestName = (name == null || name.isEmpty()) ? backup : name;
                            String conflicter = getConflictParamName(bestName, groupName, ufid);
                            Object[] addRegularConflictParams;
                            if (ixbImp.isLightPreview())
                            {
                                addRegularConflictParams = new Object[] { conflicter };
                            }
                            else
                            {
                                addRegularConflictParams = new Object[] { ixbImp.generalConflictSet.getCurrentObjectID(), conflicter};
                            }
                            
                            // In context replication a user whose name is still free is reported
                            // with the "may be replicated" conflict rather than plain not found,
                            // because the user may simply not have been replicated yet; every
                            // other miss gets the not-found conflict.
                            if (WTUser.class.getName().equals(classType) && IXApplicationContext.PDM_CONTEXT_REPLICATION.equals(subContext) && PrincipalsIXHelper.isUserNameAvailable(bestName))
                            {
                                String resKey;
                                if (ixbImp.isLightPreview())
                                {
                                    resKey = "ATTRIBUTE_USER_NOT_FOUND_MAY_BE_REPLICATED";
                                }
                                else
                                {
                                    resKey = "USER_NOT_FOUND_MAY_BE_REPLICATED";
                                }

                                // store a PRINCIPAL_REF_ELEMENT ->IxbElement in the addConflictParams map to indicate the conflict type PRINCIPAL_REF_USER_NOT_FOUND_MAY_BE_REPLICATED
                                addConflict(IXBConflictType.PRINCIPAL_REF_USER_NOT_FOUND_MAY_BE_REPLICATED, resKey, addRegularConflictParams, ixbImp, elementToCheck, referenceElem, addConflictParams, overriddenConflictResolutions);
                                objPair.object = IXBConflictType.PRINCIPAL_REF_USER_NOT_FOUND_MAY_BE_REPLICATED;
                            }
                            else
                            {
                                String resKey;
                                if (ixbImp.isLightPreview())
                                {
                                    resKey = "ATTRIBUTE_PARTICIPANT_NOT_FOUND";
                                }
                                else
                                {
                                    resKey = "PARTICIPANT_NOT_FOUND";
                                }

                                // store a PRINCIPAL_REF_ELEMENT ->IxbElement in the addConflictParams map to indicate the conflict type PRINCIPAL_REF_PARTICIPANT_NOT_FOUND
                                addConflict(IXBConflictType.PRINCIPAL_REF_PARTICIPANT_NOT_FOUND, resKey, addRegularConflictParams, ixbImp, elementToCheck, referenceElem, addConflictParams, overriddenConflictResolutions);
                                objPair.object = IXBConflictType.PRINCIPAL_REF_PARTICIPANT_NOT_FOUND;
                            }

                            // Moves on to the next element; the finally block still clears the
                            // conflict type and resets the current object ID.
                            continue;
                        }

                        // ALL and OWNER need neither a conflict nor an access check, and
                        // objPair.object keeps whatever value it had before.
                        if (currentPrincipalRef.equals(WTPrincipalReference.ALL) || currentPrincipalRef.equals(WTPrincipalReference.OWNER))
                        {
                            continue;
                        }
                        else if (!hasAccess(currentPrincipalRef, AccessPermission.READ))
                        {
                            // the principal was found but is not readable, so it is reported as secured
                            String resKey;
                            Object[] addRegularConflictParams;
                            // The principal exists but cannot be read: the message keys are the
                            // not-found ones while the recorded conflict type is the
                            // secured-information one.
                            String bestName = (name==null || name.isEmpty()) ? backup : name;
                            String conflicter = getConflictParamName(bestName, groupName, ufid);
                            
                            if (ixbImp.isLightPreview())
                            {
                                resKey = "ATTRIBUTE_PARTICIPANT_NOT_FOUND";
                                addRegularConflictParams = new Object[] { conflicter };
                            }
                            else
                            {
                                resKey = "PARTICIPANT_NOT_FOUND";
                                addRegularConflictParams = new Object[] { ixbImp.generalConflictSet.getCurrentObjectID(), conflicter};
                            }

                            addConflict(IXBConflictType.PRINCIPAL_REF_SECURED_INFO_CONFLICT, resKey, addRegularConflictParams, ixbImp, elementToCheck, referenceElem, addConflictParams, overriddenConflictResolutions);
                            objPair.object = IXBConflictType.PRINCIPAL_REF_SECURED_INFO_CONFLICT;
                        }
                        else if (objPair.object == null)
                        {
                            // Nothing stored for this object yet, so the found reference becomes
                            // the result.
                            objPair.object = currentPrincipalRef;
                        }
                        else
                        {
                            // special handling for EXISTING_OBJECT ixb-context during import,
                            // where the object already exists in Windchill.

                            WTPrincipalReference existingPrincipalRef = (WTPrincipalReference)objPair.object;
                            // Example: in the IMPORT_EXPORT_MANAGEMENT context an existing object
                            // references principal A while the file names principal B, so a
                            // conflict carrying the object ID, A's name and B's name is recorded.
                            // In any other context, or when A equals B, the found reference simply
                            // replaces the stored one.
                            if (IXApplicationContext.IMPORT_EXPORT_MANAGEMENT.equals(ixbImp.getContextData().getIXApplicationContext()) && !currentPrincipalRef.equals(existingPrincipalRef))
                            {
                                Object[] addRegularConflictParams = new Object[] { ixbImp.generalConflictSet.getCurrentObjectID()
                                                                                 , existingPrincipalRef.getName()
                                                                                 , currentPrincipalRef.getName()};
                                addConflict(IXBConflictType.PRINCIPAL_REF_EXISTING_OBJECT_ATTRIBUTE_CONFLICT, "EXISTING_OBJECT_PARTICIPANT_CONFLICT", addRegularConflictParams, ixbImp, elementToCheck, referenceElem, addConflictParams, overriddenConflictResolutions);
                                objPair.object = IXBConflictType.PRINCIPAL_REF_EXISTING_OBJECT_ATTRIBUTE_CONFLICT;
                            }
                            else
                            {
                                objPair.object = currentPrincipalRef;
                            }
                        }
                    }
                }
                finally
                {
                    // Cleared after each element so a conflict type set for one element never
                    // leaks into the next, and the current object ID goes back to "".
                    PRINCIPAL_REF_CONFLICT_TYPE.remove();
                    ixbImp.generalConflictSet.setCurrentObjectID("");
                }
            }
        }
        finally
        {
            // Removed here rather than per element because the resolutions apply to the whole
            // list.
            PRINCIPAL_REF_CONFLICT_RESOLUTIONS.remove();
        }
    }

    private void addConflict(IXBConflictType conflictType, String resKey, Object[] addRegularConflictParams, Importer ixbImp, IxbElement elementToCheck, IxbElement referenceElem, Object[] addConflictParams, ConflictResolutions overriddenConflictResolutions) throws WTException
    {
        // figure out a conflict-ID
        String currentObjID = ixbImp.generalConflictSet.getCurrentObjectID();
        
        // indicate that you want to add a conflict with the conflictType 
        ((Map) addConflictParams[0]).put(PRINCIPAL_REF_ELEMENT, referenceElem);
        // Order matters: the reference element is put in the parameter map and the conflict type
        // set on the thread before the conflict is added, so code run by the conflict set can read
        // both through PRINCIPAL_REF_ELEMENT and getConflictType.
        PRINCIPAL_REF_CONFLICT_TYPE.set(conflictType);
        
        // The conflict is tagged with the tag of the reference element's parent, that is, the
        // attribute the principal reference belongs to, plus the current object ID.
        IXBImpConflict conflict = new IXBImpConflict("wt.ixb.publicforhandlers.imp.IXBImpConflictRB", resKey, addRegularConflictParams, referenceElem.getParent().getTag(), null, currentObjID, true);

        //store the conflict on the generalConflictSet
        IXBConflictType type = ConflictResolutionsHelper.convertConflictType(conflictType, overriddenConflictResolutions);
        // The recorded type may differ from the requested one when the overridden resolutions map
        // it to another conflict type.
        ixbImp.generalConflictSet.addConflict(type, conflict, elementToCheck, ixbImp, addConflictParams);
    }


    /**
     * Entry point for import
     *
     * @param importList A list of ElementObjectPair objects containing the representing element and the inflated business object
     * @param ixbImp The IXB Importer implementation with contextual data. No conflict handling will take place in this method
     * @throws WTException
     */
	public void importAttributeBatch(List<IxbHndHelper.ElementObjectPair> importList, Importer ixbImp) throws WTException 
    {
    	try {
	        if (importList != null) {
		        // The creation flag is read once before the loop and defaults to true when the
		        // context holds no value.
		        boolean  createIfNeeded = true;
		        Boolean createIfNeededValue = (Boolean)ixbImp.generalContext.get(PRINCIPAL_REF_CREATE_IF_NEEDED);
		        if(createIfNeededValue != null) {
		        	createIfNeeded = createIfNeededValue.booleanValue();
		        }
		        
	            for (ElementObjectPair pair : importList)
	            {
	                // Sets the importer's current object ID from the element so messages raised
	                // during the lookup name it.
	                ixbImp.setCurrentObjId(pair.element);
	                // importAttribute removes the key in its finally block, so when creation is
	                // off FALSE is put back before every element. Example: with FALSE in the
	                // context and three pairs, all three calls still see FALSE; with the default
	                // true nothing is put and each call defaults to true.
	                if (!createIfNeeded) {
	                	ixbImp.generalContext.put(PRINCIPAL_REF_CREATE_IF_NEEDED, Boolean.FALSE);
	                }
	                // The returned value replaces the pair's object and may be a reference, null,
	                // or a WTPrincipalReferenceAction telling the caller to clear or skip the
	                // attribute.
	                pair.object = importAttribute(pair.object, pair.element, ixbImp);
	            }
	        }
    	} finally {
    		// Removed again in case the list was null or empty, so the flag never carries over to
    		// later attributes.
    		ixbImp.removeKeyFromContext(PRINCIPAL_REF_CREATE_IF_NEEDED);
    	}
    }

    /**
     * Entry point for single import event
     *
     * @param attributeObject the object that is currently being worked on or null if the class handler is not inflating it yet.
     * @param importXMLElement the XML element of the attribute
     * @param ixbImp the importer
     * @throws WTException
     */
    @Override
	public Object importAttribute(Object attributeObject, IxbElement importXMLElement, Importer ixbImp) throws WTException 
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ExpImpForWTPrincipalReferenceAttr.importAttribute started...");
        }

        // Creation of missing principals is allowed unless the importer context says otherwise.
        boolean  createIfNeeded = true;
        
    	WTPrincipalReference principalReference = null;
    	try {
	        Boolean createIfNeededValue = (Boolean)ixbImp.generalContext.get(PRINCIPAL_REF_CREATE_IF_NEEDED);
	        if(createIfNeededValue != null)
	        {
	        	createIfNeeded = createIfNeededValue.booleanValue();
	        }
	        
	        // check for resolution to see if has to skip the attribute import
	    	IxbElement principalResolutionElem = importXMLElement.getElement("WTPrincipalReferenceResolution");
	    	// A resolution chosen during conflict handling short-circuits the lookup: the returned
	    	// action, not a reference, tells the caller to clear or skip the attribute. The
	    	// finally block still removes the creation flag on these early returns.
	    	if (principalResolutionElem != null)
	        {
	            String prinRefResolution = principalResolutionElem.getValue();
	            if (CLEAR_ATTRIBUTE.equals(prinRefResolution))
	            {
	                return WTPrincipalReferenceAction.CLEAR_ATTRIBUTE;
	            }
	            if (SKIP_ATTRIBUTE_IMPORT.equals(prinRefResolution))
	            {
	                return WTPrincipalReferenceAction.SKIP_ATTRIBUTE_IMPORT;
	            }
	        }
	
	        String groupName = importXMLElement.getValue("groupName");
	        String groupType = importXMLElement.getValue("groupType");
	        String name      = importXMLElement.getValue("name");
	        String ufid      = importXMLElement.getValue("ufid");
	        
	        Collection<String> params = new ArrayList<String>();
	        params.add(ufid);
	        params.add(groupName);
	        params.add(groupType);
	        params.add(name);
	        
	        // Placeholder values cannot identify a principal, so the element resolves to null
	        // without searching.
	        boolean isSecuredInfo = principalIsSecured(params);
	        
	        if (!isSecuredInfo)
	        {
	            // Marked as an import action, which in context replication lets an existing
	            // replicated user be updated with the file's name, full name, surname and email.
	            principalReference = getPrincipalReference(importXMLElement, ixbImp, createIfNeeded, true);
	        }
	        
	        // A null result is logged with the element's XML and the application context only when
	        // debug is on; the caller gets null either way.
	        if (principalReference == null && logger.isDebugEnabled())
	        {
	            logger.debug("returning a null princRef for fileXML:"+importXMLElement.store(""));
	            final IXApplicationContext ctx = ixbImp.getContextData().getIXApplicationContext();
	            logger.debug("Application Context associated with null princRef: " + ctx);
	        }
    	} finally {
    		// Removing the key here means each call consumes the flag; importAttributeBatch puts
    		// it back for every element.
    		ixbImp.removeKeyFromContext(PRINCIPAL_REF_CREATE_IF_NEEDED);
    	}

        return principalReference;
    }


    /**
     * Method located in this class as convenience for other handlers. Searches for the principal object identified by the iXB element and imports.
     *
     * @param ixbElem the IXB element representing this attribute
     * @param ixbImp the importer
     * @param createIfNeeded if true, then if the principal is not found, it will be created (as an organization for example)
     *
     * @return the principal reference as loaded by import or looked up from persistence
     */
    public static WTPrincipalReference getPrincipalReference(IxbElement ixbElem, Importer ixbImp, boolean createIfNeeded, boolean isImportAction) throws WTException
    {
        // The parent tag later decides whether identity search is allowed, for example not under
        // an AccessControlRule element outside BAC.
        String parentTag              = ixbElem.getParent().getTag();
        
        String classType              = ixbElem.getAttribute("classType");
        
        String isInternal             = ixbElem.getAttribute("isInternal");
        String groupName              = ixbElem.getValue("groupName");
        String groupType              = ixbElem.getValue("groupType");
        String name                   = ixbElem.getValue("name");
        String ufid                   = ixbElem.getValue("ufid");
        String backup                 = ixbElem.getAttribute("name");
        String userEmail              = ixbElem.getAttribute("userEmail");
        String fullName               = ixbElem.getAttribute("fullName");
        String surname                = ixbElem.getAttribute("surname");
        String disabled               = ixbElem.getAttribute("disabled");
        String principalStatus        = ixbElem.getAttribute("principalStatus");
        
        IXApplicationContext context = ixbImp.getContextData().getIXApplicationContext();
        // The container comes from the method context; only elements that look like groups fall
        // back to the importer's container, since only group lookups use it.
        WTContainerRef containerRef  = (WTContainerRef)MethodContext.getContext().get(OrganizationServicesHelper.IXB_CONTAINER_REFERENCE);
        // Example: classType of WTGroup, or a non-empty groupName or groupType, marks the element
        // as a group for this fallback.
        boolean isExternalGroup      = (classType != null && classType.equals(WTGroup.class.getName()) || (groupName != null && !groupName.isEmpty()) || (groupType != null && !groupType.isEmpty())) ? true : false;
        if (containerRef == null && isExternalGroup)
        {
            containerRef  = IxbHndHelper.getContainerRefFromImporter(ixbElem, ixbImp);
        }

        // The name attribute stands in when the name value is missing or empty; newName is used
        // for every name-based lookup below.
        String newName = (name == null || name.isEmpty()) ? backup : name;

        // Example: isInternal "false", no ufid and the name "ALL" returns WTPrincipalReference.ALL
        // before any lookup; "OWNER" returns OWNER; any other name goes on to the lookups below.
        if ((ufid == null || ufid.trim().isEmpty()) && newName != null && !newName.trim().isEmpty() && isInternal.equals(Boolean.FALSE.toString()))
        {
            if ("OWNER".equals(newName))
            {
                return WTPrincipalReference.OWNER;
            }
            else if ("ALL".equals(newName))
            {
                return WTPrincipalReference.ALL;
            }
        }

        WTPrincipal principal = null;
        boolean isInternalElement = (isInternal != null && isInternal.equals(Boolean.TRUE.toString()));
        // Internal groups and role principals are resolved only by group name and type inside the
        // container; a miss returns null at once, without trying the ufid or a name search.
        if (isInternalElement && groupName != null)
        {
            principal = findMatchingInternalGroupOrRolePrincipal(groupName, groupType, containerRef);
            return (principal != null) ? WTPrincipalReference.newWTPrincipalReference(principal) : null;
        }
        else if (isInternal != null && isInternal.equals(Boolean.FALSE.toString()) && groupName != null && groupType != null)
        {
            // External groups that carry both group name and type are resolved only by
            // findMatchingExternalGroup, again with no fallback on a miss.
            WTGroup group = findMatchingExternalGroup(groupName, groupType, containerRef);
            return (group != null) ? WTPrincipalReference.newWTPrincipalReference(group) : null;
        }
        else if ((disabled == null || disabled.trim().isEmpty() || disabled.equals(Boolean.FALSE.toString())) && (ufid != null && !ufid.trim().isEmpty()))
        {
            // check if UFID contains a corresponding organization/group/user in the BUSINESS database, based on the OID
            Ufid p1 = getUfidOfUfidStr(ufid);
            // The ufid path runs only for principals not marked disabled; an unparsable ufid
            // yields null and leaves the decision to the identity search.
            if (p1 != null && p1.getObjectId() != null)
            {
                // When the object ID starts with a group, organization or user class name and
                // disabled is absent, disabled is set to "true"; that makes organization and group
                // searches return null and limits the user search to BAC and replication contexts.
                String objectId =  p1.getObjectId();

                if (!(objectId.startsWith(WTGroup.class.getName())        ||
                      objectId.startsWith(WTOrganization.class.getName()) ||
                      objectId.startsWith(WTUser.class.getName())) || (disabled != null && !disabled.trim().isEmpty()))
                {
                    // Reached when the object ID has none of those class prefixes, or when
                    // disabled is present, which here can only be "false": a DN under pending
                    // users marks the element as an internal pending user for the user search, and
                    // a DN served by a configured LDAP service is looked up directly.
                    if (objectId.toLowerCase().contains("ou=pendingusers"))
                    {
                        // check if this is pending user.
                        isInternal = Boolean.TRUE.toString();
                        principalStatus = PrincipalStatus.PENDING.toString();
                    }
                    else
                    {
                        if (OrganizationServicesHelper.ldapManager.getServiceForDn(objectId) != null)
                        {
                            principal = ProjectIXUtils.getPrincipalByDN(objectId);
                        }
                    }
                }
                else if (disabled == null || disabled.trim().isEmpty())
                {
                    // special case, if UFID contains disabled principal (user/group/organization),
                    // then we take this principal as an value associating with UFID
                    disabled = Boolean.TRUE.toString();
                }
            }
        }

        // Identity search is considered only when nothing was found so far; shouldSearchByIdentity
        // decides from the context and the parent tag.
        boolean searchByIdentity = principal == null && shouldSearchByIdentity(ixbImp, principal, parentTag);
        
        // A missing or blank classType skips the search, so the method returns null.
        if (searchByIdentity && classType != null && !classType.trim().isEmpty())
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("Searching Principal based on identity");
            }
            
            // Find or Create an Org
            if (classType.equals(wt.org.WTOrganization.class.getName()))
            {
                // Find or create a matching org
                principal = findOrCreateMatchingOrganization(newName, disabled, createIfNeeded);
            }
            
            // Find or Create an External Group
            else if (classType.equals(wt.org.WTGroup.class.getName()))
            {
                // Find or create a matching group
                principal = findOrCreateMatchingExternalGroup(newName, containerRef, disabled, createIfNeeded);
            }
            
            // Find or Create a User
            else if (classType.equals(wt.org.WTUser.class.getName()))
            {
                // Find or create a matching user
                principal = findOrCreateMatchingUser(newName, fullName, surname, userEmail, principalStatus, isInternal, disabled, createIfNeeded, context, isImportAction);
            }
            
            // No match found.
            else
            {
                // A classType that is not organization, group or user is an unknown attribute
                // value; the error names the current object, the classType attribute and its
                // value.
                Object[] params = new Object[] { ixbImp.generalConflictSet.getCurrentObjectID(), "classType", classType, "WTPrincipalReference" };
                WTException e = new WTException(IXB_RESOURCE,"UNKNOWN_ATTRIBUTE_EXCEPTION", params);
                IxLogger.logException(e);
                throw e;
            }
        }

        // A found principal is wrapped in a new reference; otherwise the caller gets null and
        // reports the principal as not found.
        return (principal != null) ? WTPrincipalReference.newWTPrincipalReference(principal) : null;
    }


    /**
     * Importer context key under which the BAC principal search preference is cached for the rest
     * of the import.
     */
    private static final String IDENTITY_BASED_PRINCIPAL_SEARCH = "IDENTITY_BASED_PRINCIPAL_SEARCH";
    
    /**
     * Identity search is off for principals under an AccessControlRule or ad hoc ACL entry element
     * and off in any BAC import, where only the preference can turn it back on. Example: a BAC
     * import with the preference true searches even under AccessControlRule; a non-BAC import
     * under an ad hoc ACL entry never searches.
     */
    private static boolean shouldSearchByIdentity(Importer ixbImp, WTPrincipal principal, String parentTag) throws WTException
    {
      final boolean isBACcontext = BACIXBHelper.isBAC(ixbImp);

      boolean isAccessControlPrincipalIncoming = parentTag.equals("AccessControlRule");
      boolean isAdHoclPrincipalIncoming = parentTag.equals(ExpImpForAdHocAclEntrySetAttr.ADHOC_ACL_ENTRY_NAME);
      boolean searchByIdentity = (!isAccessControlPrincipalIncoming && !isAdHoclPrincipalIncoming) && !isBACcontext;

      if (isBACcontext) {
        searchByIdentity = searchByIdentity || getBACPreference(ixbImp);
      }

      return searchByIdentity;
  }
    
    /**
     * Preference path read through PreferenceHelper for BAC imports.
     */
    private static final String BAC_PREFERENCE_NAME = "/com/ptc/windchill/bac/PrincipalSearch";
    
    private static Boolean getBACPreference(Importer ixbImp) throws WTException
    {
        Boolean showConfirmPrefValue = (Boolean)ixbImp.generalContext.get(IDENTITY_BASED_PRINCIPAL_SEARCH);
        // Read from the preference service only on the first call per importer and cached in its
        // context; a missing value is an error carrying the preference's localized display name.
        if (showConfirmPrefValue == null)
        {
            // value has not been cached. Fetch it and cache it
            showConfirmPrefValue = (Boolean)PreferenceHelper.service.getValue(BAC_PREFERENCE_NAME, "WINDCHILL");
            if (showConfirmPrefValue == null)
            {
            	String errorMsgParams = WTMessage.getLocalizedMessage(ExpImpForWTPrincipalRefResource.class.getName(), "BAC_PRINCIPAL_SEARCH_DISPLAY", null);
                throw new WTException(ORG_IXB_RESOURCE, "UNABLE_TO_FETCH_PREFERENCE_FOR_IDENTITY_BASED_PRINCIPAL_SEARCH", new Object[] { errorMsgParams });
            }
            ixbImp.generalContext.put(IDENTITY_BASED_PRINCIPAL_SEARCH, showConfirmPrefValue);
        }
        if (logger.isDebugEnabled())
        {
            logger.debug("BAC Preference for Principal search by identity : " + showConfirmPrefValue);
        }
        return showConfirmPrefValue;
    }
    
    /**
     * Helper that creates the WTPrincipalReference element with the attributes common to all principal types.
     *
     * @param principal The principal object
     * @param parentElem The parent Ixb Element
     * @param attrElem The attribute element
     * @param ixbExp The exporter handler
     * @param isInternal whether the principal is an internal or external principal
     *
     * @return the created attribute element
     */


    private IxbElement exportAttributeForPrincipal(WTPrincipal principal, IxbElement parentElem, IxbElement attrElem, Exporter ixbExp, boolean isInternal) throws WTException
    {
        // create the attribute element
        attrElem = parentElem.addElement("WTPrincipalReference");

        // create the handler specific attributes
        attrElem.addAttribute("isInternal", Boolean.toString(isInternal));

        // External principals carry classType and, unless disabled, their ufid, so a disabled
        // principal is later matched by name alone; internal principals get only the isInternal
        // attribute here and rely on the fields the callers add.
        if (!isInternal)
        {
            if (!principal.isDisabled())
            {
                attrElem.addValue("ufid", IxbHndHelper.getUfidOfObject(principal));
            }
            attrElem.addAttribute("classType", principal.getClass().getName());
        }

        return attrElem;
    }


    private IxbElement exportAttributeForGroup(WTPrincipal principal, IxbElement parentElem, IxbElement attrElem, Exporter ixbExp, boolean isInternal) throws WTException
    {
        WTGroup group = (WTGroup)principal;
        String groupName     = group.getName();
        
        // check if WTGroup is standard
        String internalGrpCode = wt.inf.container.WTContainerHelper.service.getInternalGroupType(group);

        // special case for type of admin group for ProjectTeam and OrgContainer
        internalGrpCode = (internalGrpCode == null && (ADMIN_ROLE_FOR_CONTAINER_TEAM .equalsIgnoreCase(groupName) || ADMIN_ROLE_FOR_ORG_CONTAINER.equals(groupName) )) ? "ALL" : internalGrpCode;
        
        // Example: an admin-role group with no internal group code gets the group type "ALL"
        // instead of null.
        attrElem = exportAttributeForPrincipal(principal, parentElem, attrElem, ixbExp, isInternal);

        // Internal groups are exported by group name and type for the internal lookup on import;
        // external groups by name, with disabled written only when true.
        if (isInternal)
        {
            attrElem.addValue("groupName", groupName);
            attrElem.addValue("groupType", internalGrpCode);
        }
        else
        {
            attrElem.addValue("name", principal.getName());
            if (principal.isDisabled())
            { 
                attrElem.addAttribute("disabled", Boolean.toString(principal.isDisabled()));
            }
        }

        return attrElem;
    }

    private IxbElement exportAttributeForRolePrincipal(WTPrincipal principal, IxbElement parentElem, IxbElement attrElem, Exporter ixbExp) throws WTException
    {
        // the role of a WTRolePrincipal is exported as an internal group of type DynamicRole
        WTRolePrincipal wTRolePrincipal = (WTRolePrincipal)principal;
        // The role's string form becomes the group name and DYNAMIC_ROLE the group type, and the
        // internal flag is forced true so import takes the internal group path and resolves a role
        // principal.
        String groupName = wTRolePrincipal.getRole().toString();
        String groupType = DYNAMIC_ROLE;
        
        attrElem = exportAttributeForPrincipal(wTRolePrincipal, parentElem, attrElem, ixbExp, true);
        attrElem.addValue("groupName", groupName);
        attrElem.addValue("groupType", groupType);
        
        return attrElem;
    }

    private IxbElement exportAttributeForWTOrganization(WTPrincipal principal, IxbElement parentElem, IxbElement attrElem, Exporter ixbExp) throws WTException
    {
        // Organizations are always exported as external, so they carry classType and, unless
        // disabled, a ufid.
        attrElem = exportAttributeForPrincipal(principal, parentElem, attrElem, ixbExp, false);

        attrElem.addValue("name", principal.getName());
        if (principal.isDisabled())
        {
            attrElem.addAttribute("disabled", Boolean.toString(principal.isDisabled()));
        }

        return attrElem;
    }

    protected IxbElement exportAttributeForUser(WTPrincipal principal, IxbElement parentElem, IxbElement attrElem, Exporter ixbExp, boolean isInternal) throws WTException
    {
        attrElem = exportAttributeForPrincipal(principal, parentElem, attrElem, ixbExp, isInternal);

        // Null names are written as empty strings, so the attributes are always present.
        String fullName = ((WTUser)principal).getFullName() != null ? ((WTUser)principal).getFullName() : "";
        String lastName = ((WTUser)principal).getLast() != null ? ((WTUser)principal).getLast() : "";
        attrElem.addAttribute("fullName", fullName);
        attrElem.addAttribute("surname", lastName);
        // The email is always written outside context replication; in context replication it
        // depends on a preference.
        if (shouldExportEmail(ixbExp))
        {
            attrElem.addAttribute("userEmail", ((WTUser)principal).getEMail());
        }
        
        if (principal.isDisabled())
        {
            attrElem.addAttribute("disabled", Boolean.toString(principal.isDisabled()));
        }

        attrElem.addValue("name", principal.getName());
        // Internal users also get classType, which exportAttributeForPrincipal writes only for
        // external principals; without it import could not search for them by identity. Their
        // status, such as pending or replicated, is written when known.
        if (isInternal)
        {
            attrElem.addAttribute("classType", principal.getClass().getName());
            PrincipalStatus status = ((WTUser)principal).getStatus();
            if (status != null)
            {
                attrElem.addAttribute("principalStatus", status.toString());
            }
        }

        return attrElem;
    }

    /**
     * Only in context replication is the email preference consulted; its value is cached in the
     * exporter context so the preference is read once per export.
     */
    private static boolean shouldExportEmail(Exporter ixbExp) throws WTException {
        IXApplicationContext context = ((ExportContextData) ixbExp.getContextData()).getIXApplicationContext();
        IXApplicationContext subContext = context == null ? null : context.getSubContext();
        if (IXApplicationContext.PDM_CONTEXT_REPLICATION.equals(subContext)) {
            if (logger.isTraceEnabled()) {
                logger.trace("shouldExportEmail: Checking the email preference value as this is context replication.");
            }
            final String stateKey = "/wt/org/ixb/ixIncludeEmail";
            Object state = ixbExp.generalContext.get(stateKey);
            if (state != null) {
                if (logger.isTraceEnabled()) {
                    logger.trace("shouldExportEmail: Returning saved email preference value from exporter context: " + (Boolean) state);
                }
                return (Boolean) state;
            } else {
                // Read from the preference manager on first use and stored under the key so later
                // users in the same export reuse it.
                Boolean preferenceValue = new Boolean(PrincipalsIXHelper.isIncludeEmailPrefEnabled());
                ixbExp.generalContext.put(stateKey, preferenceValue);
                if (logger.isTraceEnabled()) {
                    logger.trace("shouldExportEmail: Returning email preference value read in from the preference manager: " + preferenceValue);
                }
                return preferenceValue;
            }
        } else {
            if (logger.isTraceEnabled()) {
                logger.trace("shouldExportEmail: Returning true as this is not context replication.");
            }
            return true;
        }
    }
    
    // special case for ALL and OWNER
    private IxbElement exportAttributeForALLorOWNER(WTPrincipal principal, IxbElement parentElem, IxbElement attrElem, Exporter ixbExp) throws WTException
    {
        // Minimal element for ALL and OWNER: isInternal false and the name, without ufid, which is
        // exactly what the early return in getPrincipalReference expects.
        attrElem = parentElem.addElement("WTPrincipalReference");
        attrElem.addAttribute("isInternal", Boolean.toString(false));
        attrElem.addValue("name", principal.getName());
        return attrElem;
    }

    private IxbElement exportAttributeForNoAccessToPrincipal(WTPrincipal principal, IxbElement parentElem, IxbElement attrElem, Exporter ixbExp, boolean isInternal) throws WTException
    {
        // Placeholders replace every identifying value: the ufid for external principals, group
        // name and type for internal groups, and the name for other internal principals.
        attrElem = parentElem.addElement("WTPrincipalReference");
        attrElem.addAttribute("isInternal", Boolean.toString(isInternal));

        if (!isInternal)
        {
            attrElem.addValue("ufid", "(Secured information)");
        }
        else
        {
            if (principal instanceof wt.org.WTGroup)
            {
                attrElem.addValue("groupName", "(Secured information)");
                attrElem.addValue("groupType", "(Secured information)");
            }
            else
            {
                attrElem.addValue("name", "(Secured information)");
            }
        }

        return attrElem;

    }


    /**
     * True when any value equals the export placeholder; null entries simply compare false, so
     * absent values never count as secured.
     */
    private static boolean principalIsSecured(Collection<String> params)
    {
        for (String param : params)
        {
            if ("(Secured information)".equals(param))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Helper method that find or Creates a matching WTUser for the given input.
     *
     * @throws WTException
     */

    private static WTUser findOrCreateMatchingUser(String newName, String fullName, String surname, String email, String principalStatus, String isInternal, 
    		                                         String disabled, boolean createIfNeeded, IXApplicationContext context, boolean isImportAction) throws WTException
    {
        WTUser user = null;

        if (logger.isDebugEnabled())
        {
            logger.debug("In findOrCreateMatchingUser with: userName <" + newName + ">, fullName <" + fullName + ">, surname <" + surname + ">, email <" + email + ">, principalStatus <" + (principalStatus != null ? principalStatus.toString() : "null") + ">, internal <" + isInternal + ">, disabled <" + disabled + ">, createIfNeeded <" + createIfNeeded + ">, ixAppContext <" + (context != null ? context.toString() : "null") + ">, isImportAction <" + isImportAction);
        }
        
        // Proceeds in a BAC context or replication subcontext whatever disabled says, and
        // elsewhere only when disabled is not "true". Example: disabled "true" in a plain import
        // skips straight to returning null.
        if (((context != null) && (IXApplicationContext.PDM_CONTEXT_REPLICATION.equals(context.getSubContext()) || IXApplicationContext.BAC.equals(context))) || (disabled == null || disabled.trim().isEmpty() || !disabled.equals(Boolean.TRUE.toString())))
        {
            // An internal user must state its status, otherwise import fails with a message
            // listing the accepted pending and replicated statuses.
            if (isInternal.equals(Boolean.TRUE.toString()) && (principalStatus == null || principalStatus.trim().isEmpty()))
            {
                String validStatusStr = PrincipalStatus.PENDING + "," + PrincipalStatus.REPLICATED;
                Object[] params = new Object[] { "isInternal", "principalStatus", validStatusStr};
                WTException e = new WTException(ORG_IXB_RESOURCE, "MISSING_REQUIRED_ATTRIBUTE", params);
                IxLogger.logException(e);
                throw e;
            }
            
            if ((context != null) && (IXApplicationContext.BAC.equals(context) || IXApplicationContext.PDM_CONTEXT_REPLICATION.equals(context.getSubContext())))
            {
            	// In BAC and replication contexts an existing user is only looked up by name,
            	// email, names, status and flags, never created; an empty status string is passed
            	// as null.
            	user = PrincipalsIXHelper.findUserForImport(null, newName, email, fullName, surname, (((principalStatus != null) && !principalStatus.trim().isEmpty()) ? PrincipalStatus.toPrincipalStatus(principalStatus) : null), Boolean.valueOf(isInternal), Boolean.valueOf(disabled));
                
                // In BAC context the found user is never updated, even during import.
                if (IXApplicationContext.BAC.equals(context))
                { 
                	// in BAC context the found user is not updated
                	isImportAction = false;
                }
                // In context replication an import action brings the found user's name, full name,
                // surname and email in line with the file.
                if (isImportAction)
                {
					user = PrincipalsIXHelper.updateReplicatedUserIfRequired(user, newName, fullName, surname, email);
                }
                if (logger.isDebugEnabled() && user != null)
                {
                    logger.debug("Matching User found : " + user.toString());
                }
            }
            else if (createIfNeeded)
            {
                // If email not provided and the user is a pending user then no user is returned
                // else just create the pending user
                if ((email == null || email.trim().isEmpty()) && PrincipalStatus.PENDING.toString().equals(principalStatus))
                {
                    // A pending user without email cannot be created or matched, so the reason is
                    // logged as an error and null returned.
                    StringBuilder logMsg = new StringBuilder();
                    logMsg.append("\nImport will not process the principal reference element with (")
                          .append("name")
                          .append(" = ")
                          .append(newName)
                          .append("), because it is marked as a pending user ")
                          .append("but does not specify a value for the attribute <")
                          .append("userEmail")
                          .append(">. The value provided for the ")
                          .append("attribute <")
                          .append("name")
                          .append("> is not used in this import scenario and will be ignored. ")
                          .append("\nFor your reference, the current application context for import is <")
                          .append(context != null ? context.toString() : "null")
                          .append(">");

                    IxLogger.error(logMsg.toString());
                    return null;
                }
                // Outside BAC and replication users are matched by email only; a name differing
                // from the email is reported as ignored.
                if(newName != null && !newName.trim().isEmpty() && !newName.equals(email)) 
                {
                	StringBuilder logMsg = new StringBuilder();
                    logMsg.append("\nFor the principal reference element with (")
                    		.append("name")
		                    .append(" = ")
		                    .append(newName)
		                    .append(")")
		                    .append(" and (")
		                    .append("userEmail")
		                    .append(" = ")
		                    .append(email)
		                    .append("), the value provided for the ")
		                    .append("attribute <")
		                    .append("name")
		                    .append("> is not used in this import scenario and will be ignored. ")
		                    .append("Only the value specified for attribute <")
		                    .append("userEmail")
		                    .append("> will be used in this case. ")
		                    .append("\nFor your reference, the current application context for import is <")
		                    .append(context != null ? context.toString() : "null")
		                    .append(">");
		
					IxLogger.warn(logMsg.toString());
				}
                // Non-pending users are resolved by email only and never created here.
                if (!PrincipalStatus.PENDING.toString().equals(principalStatus))
                {
                    // Resolve by email
                    if (logger.isDebugEnabled())
                    {
                        logger.debug("Source user is not a pending user. Checking among all users by email.");
                    }
                    user = OrganizationServicesHelper.manager.resolveUserByEmail(email);
                }
                else
                {
                    // Call createPendingUsers to create a user. If there is an existing user with
                    // the given email then a PendingUser is not created but an existing user is found and returned
                    if (logger.isDebugEnabled())
                    {
                        logger.debug("Source user is a pending user. Create one if an existing user is not found");
                    }
                    // createPendingUser returns an existing user with that email when there is
                    // one, otherwise a new pending user; the first entry is taken and an empty
                    // list leaves null.
                    ArrayList users = OrganizationServicesHelper.manager.createPendingUser(email);
                    if (users.size() > 0)
                    {
                        user = (WTUser) users.get(0);
                    }
                }
            }
            if (logger.isDebugEnabled())
            {
                logger.debug("Returning result <" + (user != null ? user.toString() : "null") + ">");
            }
        } else {
            if (logger.isDebugEnabled())
            {
                logger.debug("Disabled user and not PDM_CONTEXT_REPLICATION context. Returning null");
            }
        }
        
        return user;
    }

    private static WTGroup findOrCreateMatchingExternalGroup(String newName, WTContainerRef containerRef, String disabled, boolean createIfNeeded) throws WTException
    {
        // No name or no container means no group can be found or created.
        if (newName == null || newName.trim().isEmpty() || containerRef == null)
        {
            return null;
        }
        WTGroup wCGroup = null;
        
        if (logger.isDebugEnabled())
        {
            logger.debug("In findOrCreateMatchingGroup with: name <" + newName + ">, containerRef <" + (containerRef != null ? containerRef.getName() : "null") + ">, disabled <" + disabled + ">, createIfNeeded <" + createIfNeeded + ">");
        }
        
        // A group marked disabled is never matched or created.
        if (disabled != null && !disabled.trim().isEmpty() && disabled.equals(Boolean.TRUE.toString()))
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("Disabled group. Returning null");
            }
            return null;
        }
       
        WTContainer container = (WTContainer)containerRef.getObject();
        // An exchange or organization container is used as is; any other container is replaced by
        // its own parent container for the lookup and for any group created.
        WTContainer orgContainer = null;

        // if container is exchange container(site external group) or org container (orgExternal group), use it. For other types
        // of container, use the container of that container for principal lookup and as the container into which the created org
        // group will belong to.
        orgContainer = (container instanceof ExchangeContainer || container instanceof OrgContainer) ? container: (WTContainer)container.getContainer();
        DirectoryContextProvider[] dirContexts = null;
        // Only an organization container gets a directory lookup by name, using its public
        // directory contexts.
        if (orgContainer instanceof OrgContainer)
        {
            PrincipalSpec principalSpec = new PrincipalSpec();
            try
            {
                principalSpec.setContainerReference(WTContainerRef.newWTContainerRef(orgContainer));
                // Lookup flags are set to false on the spec before the container's public contexts
                // are fetched.
                principalSpec.setPerformLookup(false);
                principalSpec.setIncludeAllServices(false);
            }
            catch (WTPropertyVetoException e)
            {
                throw new WTRuntimeException(e);
            }
            
            dirContexts = WTContainerHelper.service.getPublicContextProviders(principalSpec);
            
            // to make sure that we do not search for internal groups during searching org-external group, we set the internalGroupsSearchCriteria as null
            for (DirectoryContextProvider dirContext : dirContexts)
            {
                // Internal group search criteria are cleared so the name search cannot match an
                // internal group of the container.
                dirContext.setInternalGroupsSearchCriteria(null);
            }
            
            // Only the first public context is searched here.
            wCGroup = OrganizationServicesHelper.manager.getGroup(newName, dirContexts[0]);
            if(wCGroup != null && logger.isDebugEnabled() && wCGroup != null)
            {
                logger.debug("Matching Group found : " + wCGroup.toString());
            }
        }
        if (wCGroup == null)
        {
            // if group not found as a site external group, search in the site context for the group.
            DirectoryContextProvider providers = OrganizationServicesHelper.manager.newDirectoryContextProvider((String[])null, (String[])null);
            // Fallback: a directory-wide search by name, using a provider built without
            // restrictions.
            Enumeration groups = OrganizationServicesHelper.manager.getGroups(newName, providers);
            if (groups != null && groups.hasMoreElements())
            {
                wCGroup =(wt.org.WTGroup)groups.nextElement();
    
                // if more than one show exception
                if (groups.hasMoreElements())
                {
                    // More than one group with the name is an ambiguity error, since the right one
                    // cannot be chosen.
                    throw new AmbiguousPrincipalException(null, orgResource.class.getName(), "18", new Object[] {newName});
                }
                if(logger.isDebugEnabled() && wCGroup != null)
                {
                    logger.debug("Matching Group found in site context: " + wCGroup.toString());
                }
            }
        }


        // if no matching org group is found and createIfNeeded is true create a new matching org group and return
        if (wCGroup == null && createIfNeeded && orgContainer instanceof OrgContainer)
        {
            // Creation needs the organization container's directory contexts, so nothing is
            // created for exchange containers or without contexts.
            if (dirContexts != null && dirContexts.length > 0)
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug("No match found. Creating a new org group");
                }
                // The new group is placed in the first directory context and saved in the
                // organization container.
                wCGroup = DirectoryHelperSvr.save(WTGroup.newWTGroup(newName, dirContexts[0]), orgContainer);
            }
        }
        if (logger.isDebugEnabled())
        {
            logger.debug("Returning result <" + (wCGroup != null ? wCGroup.toString() : "null") + ">");
        }
        return wCGroup;
    }

    /**
     * Helper method that finds or creates a matching WTOrganization for the given input.
     *
     * @throws WTException
     */

    private static WTOrganization findOrCreateMatchingOrganization(String newName, String disabled, boolean createIfNeeded) throws WTException
    {
        // No name means no organization can be found or created.
        if (newName == null || newName.trim().isEmpty())
        {
            return null;
        }
        
        // A disabled organization is never matched or created; the debug text says group but this
        // is the organization path.
        if (disabled != null && !disabled.trim().isEmpty() && disabled.equals(Boolean.TRUE.toString()))
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("Disabled group. Returning null");
            }
            return null;
        }
        
        WTOrganization matchingOrg = null;
        
        // The exchange container's context provider is used both for the name query and for any
        // organization created.
        final DirectoryContextProvider exchangeRefCtxProvider = WTContainerHelper.service.getExchangeContainer().getContextProvider();

        Enumeration e = OrganizationServicesHelper.manager.queryPrincipals(WTOrganization.class, "name='" + newName + "'", exchangeRefCtxProvider);

        // The first match is taken; further matches are ignored.
        if (e.hasMoreElements())
        {
            matchingOrg = (WTOrganization)e.nextElement();
            if (logger.isDebugEnabled() && matchingOrg != null )
            {
                logger.debug("Matching Org found : " + matchingOrg.toString());
            }
        }
        
        if (matchingOrg == null && createIfNeeded)
        {

            if (logger.isDebugEnabled())
            {
                logger.debug("No match found. Creating a new organization");
            }
            
            matchingOrg = WTOrganization.newWTOrganization(newName, exchangeRefCtxProvider);
            // Created only when no match exists and creation is allowed.
            matchingOrg = (WTOrganization) OrganizationServicesHelper.manager.createPrincipal(matchingOrg);
        }

        if (logger.isDebugEnabled())
        {
            logger.debug("Returning result <" + (matchingOrg != null ? matchingOrg.toString() : "null") + ">");
        }

        return matchingOrg;
    }

    /**
     * Helper method that finds a matching internal group or role principal object
     *
     * @throws WTException
     */

    private static WTPrincipal findMatchingInternalGroupOrRolePrincipal(String newName, String groupType, WTContainerRef ref) throws WTException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("--> Enter findMatchingInternalGroupOrRolePrincipal  groupName: " + newName + "  groupType: " + groupType + "  containerRef: " + (ref != null ? ref.toString() : "null"));
        }
        
        // Without a name or container the lookup returns null.
        if ((newName == null || newName.trim().isEmpty()) || ref == null)
        {
            return null;
        }
        
        WTPrincipal principal = null;

        // groupType picks the search: null, "((null))" or "orgs" look for a container team group;
        // DYNAMIC_ROLE for a role principal, only when a role with that name exists; the two
        // profile group types for enabled or disabled profile groups; anything else for internal
        // groups of that set.
        WTContainer container = ref.getReferencedContainer();

        if (groupType == null || groupType.equals("((null))") || groupType.equals("orgs"))
        {
            // this is for the WTPrincipalReference case where you reference directly a project team member
            if (groupType != null && groupType.equals("((null))"))
            {
                // "((null))" stands for a direct project team member reference and is passed on as
                // a null group type.
                groupType = null;
            }
            
            // Containers that are not team managed have no team group, so the result stays null.
            if (container instanceof ContainerTeamManaged)
            {
                ContainerTeamManaged teamManagedContainer = (ContainerTeamManaged)container;
                principal = ContainerTeamHelper.service.findContainerTeamGroup(teamManagedContainer, groupType, newName);
            }
            return principal;
        }
        else if (groupType.equals(DYNAMIC_ROLE))
        {
            // if role name was invalid, it should be captured at Preimport stage, so we need not log any error.
            if(OrganizationServicesHelper.manager.getRoleForName(newName, ref) != null)
            principal = OrganizationServicesHelper.manager.getRolePrincipal(newName, ref, true, null);
            else
                principal = null;
        }
        else if (groupType.equalsIgnoreCase(WTContainerHelper.PROFILE_GROUPS))
        {
            // The profile group map holds enabled groups under TRUE; names must match exactly,
            // case included.
            for(Enumeration<WTGroup> i=((Enumeration)WTContainerHelper.service.getProfileGroups(container).get(Boolean.TRUE)); i!=null && i.hasMoreElements(); )
            {
                WTGroup group = (WTGroup)i.nextElement();
                if (newName.equals(group.getName()))
                {
                    principal = group;
                    break;
                }
            }
        }
        else if (groupType.equalsIgnoreCase(WTContainerHelper.DISABLED_PROFILE_GROUPS))
        {
            // Disabled profile groups come from the FALSE entry of the same map, matched by exact
            // name.
            for(Enumeration<WTGroup> i=((Enumeration)WTContainerHelper.service.getProfileGroups(container).get(Boolean.FALSE)); i!=null && i.hasMoreElements(); )
            {
                WTGroup group = (WTGroup)i.nextElement();
                if (newName.equals(group.getName()))
                {
                    principal = group;
                    break;
                }
            }
        }
        else 
        {
            // Internal groups of the container are searched by group set, using a spec limited to
            // groups.
            PrincipalSpec principalSpec = new PrincipalSpec(ref,WTGroup.class);
            
            final String groupSet;
            
            // in case of group types like "LIBRARY CREATOR" "PRODUCT CREATOR" "PROGRAM CREATOR" "PROJECT CREATOR",
            // search as CREATORS_NODE_NAME.
            if ( groupType.equalsIgnoreCase(WTContainerHelper.LIBRARY_CREATOR_NAME) ||
                 groupType.equalsIgnoreCase(WTContainerHelper.PRODUCT_CREATOR_NAME) ||
                 groupType.equalsIgnoreCase(WTContainerHelper.PROJECT_CREATOR_NAME) ||
                 groupType.equalsIgnoreCase("PROGRAM CREATOR"))
            {
                // All creator group types share one search node, so for example "LIBRARY CREATOR"
                // and "PRODUCT CREATOR" search the same group set.
                groupSet = WTContainerHelper.CREATORS_NODE_NAME;
            }
            else
            {
                groupSet = groupType;
            }

            try
            {
                principalSpec.setInternalGroupSet(groupSet);
            }
            catch (WTPropertyVetoException e)
            {
                throw new WTException(e);
            }

            // Search results are cached in the local map of the current transaction, keyed by PrincipalSpec,
            // so the same internal group search is not repeated within a transaction.
            WTPrincipal[] groups = null;
            // Searches are cached in the current transaction's local map, keyed by PrincipalSpec,
            // so the same group set is not searched twice in one transaction.
            Transaction t = Transaction.getCurrentTransaction();
            
            boolean foundInCachedMap = false;
            // initialize cachedSearch with an empty map.
            Map cachedSearch = new HashMap();
            // Without a transaction, or before the first search in it, an empty map is used and
            // nothing is found in it.
            if (t != null && t.getLocalMap().containsKey(PRINCIPAL_SPEC_SEARCH))
            {
                cachedSearch = (Map)t.getLocalMap().get(PRINCIPAL_SPEC_SEARCH);
            }
            
            // loop through each cache entry, check if it matches the current entry.
            if (!cachedSearch.isEmpty())
            {
                if(logger.isDebugEnabled())
                    logger.debug("--> cachedSearch.size(): " + cachedSearch.size() + "  PrincipalSpec: " + principalSpec.toString());
                Iterator ps = cachedSearch.keySet().iterator();
                
                while (ps.hasNext())
                {
                    PrincipalSpec ips = (PrincipalSpec)ps.next();

                    if(logger.isDebugEnabled())
                        logger.debug("-->  Comparing to " + ips.toString());
                    
                    // Cache entries are matched with PrincipalSpec.equals by scanning the keys, so
                    // two separately built specs for the same container and set hit the same
                    // entry.
                    if (principalSpec.equals(ips))
                    {
                        foundInCachedMap = true;
                        groups = (WTPrincipal[])cachedSearch.get(ips);
                        break;
                    }
                    
                }
            }

            // if the entry has not already been searched for 
            // search and add an entry into the map.
            if(!foundInCachedMap)
            {
                groups = WTContainerHelper.service.getInternalGroups(principalSpec, null);

                // Results are stored only when a transaction exists; outside a transaction every
                // call searches again.
                if (t != null)
                {
                    cachedSearch.put(principalSpec, groups);
                    t.getLocalMap().put(PRINCIPAL_SPEC_SEARCH, cachedSearch);
                }
            }
            
            if(logger.isDebugEnabled())
                logger.debug("-->  foundInCache: " + foundInCachedMap + "  groupName: " + newName);
            // Group names here match ignoring case, unlike the profile group branches; null
            // entries are skipped and the first match wins.
            for (int i = 0; i < groups.length; i++)
            {
                if (groups[i] != null)
                {
                    if (newName.equalsIgnoreCase(groups[i].getName()))
                    {
                        principal = groups[i];
                        break;
                    }
                }
            }
        }
        
        if (logger.isDebugEnabled())
        {
            logger.debug("--> Exit findMatchingInternalGroupOrRolePrincipal  result: " + ((principal == null)? "null" : principal.getName()));
        }
        
        return principal;
    }

    private static WTGroup findMatchingExternalGroup(String newName, String groupType, WTContainerRef containerRef) throws WTException
    {
        // Only the "siteExternal" and "orgExternal" types are handled; anything else, or a missing
        // name or container, returns null.
        if ((newName == null || newName.trim().isEmpty()) || (groupType == null || groupType.trim().isEmpty()) || (!groupType.equals("siteExternal") && !groupType.equals("orgExternal")) || (containerRef == null))
        {
            return null;
        }

        if (logger.isDebugEnabled())
        {
            logger.debug("In findMatchingExternalGroupForProfile with: groupName <" + newName + ">, groupType <" + groupType + ">, containerRef <" + (containerRef != null ? containerRef.getName() : "null") + ">");
        }

        WTGroup group = null;

        PrincipalSpec spec = new PrincipalSpec();
        try
        {
            // Lookup is off, all services are included and the directory search scope is not
            // restricted.
            spec.setPerformLookup(false);
            spec.setPrincipalClass(WTGroup.class);
            spec.setIncludeAllServices(true);
            spec.setRestrictedDirectorySearchScope(false);
            String className = containerRef.getKey().getClassname();
            // Site external groups are searched in the exchange container; organization external
            // groups in the given organization container, or in the parent of a team managed
            // container.
            if (groupType.equals("siteExternal"))
            {
                spec.setContainerReference(WTContainerHelper.getExchangeRef());
            }
            else if (groupType.equals("orgExternal"))
            {
                if (className.equals(wt.inf.container.OrgContainer.class.getName()))
                {
                    spec.setContainerReference(containerRef);
                }
                else
                {
                    WTContainer container = containerRef.getReferencedContainer();
                    
                    if (container instanceof ContainerTeamManaged)
                    {
                        spec.setContainerReference(((WTContainer)container).getContainerReference());
                    }
                }
            }

        }
        catch (WTPropertyVetoException e)
        {
            e.printStackTrace();
        }

        // Use contextProvider defined in principal spec
        DirectoryContextProvider[] dirContexts = WTContainerHelper.service.getPublicContextProviders(spec);
        
        // Each public context is searched in turn with internal group criteria cleared; the first
        // context that returns a match ends the loop.
        for (int i = 0; i < dirContexts.length; i++)
        {
            dirContexts[i].setInternalGroupsSearchCriteria(null);
            dirContexts[i].setUserDefinedPrincipalsSearchCriteria(spec);
            // Exact name query built from the group name.
            String query = "(name='" + newName + "')";
            Enumeration entries = OrganizationServicesHelper.manager.queryPrincipals(spec.getPrincipalClass(), query, dirContexts);
            if (entries.hasMoreElements())
            {
                group = (WTGroup)entries.nextElement();
                break;
            }
        }

        if (logger.isDebugEnabled())
        {
            logger.debug("Returning result <" + (group != null ? group.toString() : "null") + ">");
        }

        return group;
    }

    /**
     * Helper method to get a string to be used as an ID when we have to generate a Conflict
     */
    private String getConflictParamName(String name, String group, String ufidStr) throws WTException
    {
        //Based on how the parameter string is structured in the conflicts file, show the name if it is not blank, else show the group. Else show the ufid 
        if (name != null && ! name.isEmpty())
        {
            // Example: an empty name with group "Designers" returns "Designers"; with both empty
            // the ufid's object ID is used.
            return name;
        }
        if (group != null && ! group.isEmpty())
        {
            return group;
        }
        // Falls back to the object ID parsed from the ufid.
        Ufid p = getUfidOfUfidStr(ufidStr);
        return p.getObjectId();
    }


    private static Ufid getUfidOfUfidStr(String ufidStr) throws WTException
    {
        try
        {   
            // ufidStr is expected as OID|guid|name
            int pos1 = ufidStr.indexOf('|');
            // The ufid must hold two '|' separators with the first not at position 0; the value is
            // split into OID, guid and repository name.
            LogHelper.assertValue(pos1 > 0);
            int pos2 = ufidStr.indexOf('|', pos1+1);
            LogHelper.assertValue(pos2 > 0);
            // Example: "A|B|C" gives pos1 1 and pos2 3, so oid "A", guid "B" and name "C".
            String oid  = ufidStr.substring(0, pos1);
            String guid = ufidStr.substring(pos1+1, pos2);
            String name = ufidStr.substring(pos2+1);

            String importPrefix = IxbHndHelper.getReposGuidPrefixForImport();
            // A non-empty import prefix replaces the same number of leading guid characters.
            // Example: prefix "XY" and guid "ab12" become "XY12"; a guid shorter than the prefix
            // throws and the result is null.
            if (importPrefix.length() > 0)
            {
                guid = importPrefix + guid.substring(importPrefix.length());
            }

            Repository repository = getRepositoryOfString(guid, name);
            
            return new Ufid(oid, repository);
        }
        catch (Exception ex)
        {
            // Any exception while parsing is logged and turned into null, so callers treat a bad
            // ufid as no ufid.
            IxLogger.logException(ex);
            // suppress any exception and return null;
            return null;
        }

    }

    private static Repository getRepositoryOfString(String guidStr, String name) throws WTException
    {
        try
        {
            Repository repository = null;

            // A known repository with this guid is reused; otherwise a new repository object is
            // built from guid and name.
            repository = FederatableServerHelper.getRepository(guidStr);
            if (repository == null)
            {
                repository = Repository.newRepository(guidStr, name);
            }

            return repository;

        }
        catch (Exception ex)
        {
            // Failures are logged and give null, which makes getUfidOfUfidStr build the Ufid with
            // a null repository.
            IxLogger.logException(ex);
            // suppress any exception and return null;
            return null;
        }

    }

    /**
     * The importer argument is not used; the value belongs to the current thread and is null
     * outside a conflict pass that was given overridden resolutions.
     */
    public static ConflictResolutions getOverriddenResolutions(Importer ixbImp)
    {
        return PRINCIPAL_REF_CONFLICT_RESOLUTIONS.get();
    }

    /**
     * The importer argument is not used; the value is set only while addConflict runs on the
     * current thread and is null otherwise.
     */
    public static IXBConflictType getConflictType(Importer ixbImp)
    {
        return PRINCIPAL_REF_CONFLICT_TYPE.get();
    }

    /**
     * Sets pair.object to the found reference or null and returns the reason: placeholders in the
     * file, principal found, found but not readable, or not found.
     */
    public static FindPrincipalReferenceStatus getPrincipalReferenceFromXML(ElementObjectPair pair, Importer ixbImp) throws WTException
    {
        IxbElement principalElem = pair.element;
        
        //  We set our object to some value, but something else can be set too.  We will
        //  also return a FindPrincipalReferenceStatus to indicate why we have this value.
        
        String groupName = principalElem.getValue("groupName");
        String groupType = principalElem.getValue("groupType");
        String name      = principalElem.getValue("name");
        String ufid      = principalElem.getValue("ufid");
        
        Collection<String> params = new ArrayList<String>();
        params.add(ufid);
        params.add(groupName);
        params.add(groupType);
        params.add(name);

        // Placeholders mean the file cannot identify a principal, so no lookup is made.
        if (principalIsSecured(params))
        {
            pair.object = null;
            return FindPrincipalReferenceStatus.SECURED_INFO_IN_XML;
        }

        // Lookup never creates principals and is not an import action; access enforcement is left
        // as the caller set it.
        WTPrincipalReference currentPrincipalRef =  (WTPrincipalReference) getPrincipalReference(principalElem, ixbImp, false, false);

        if (currentPrincipalRef != null)
        {
            // A found principal counts as found only when the current session can read it;
            // otherwise it is reported as secured on import.
            if (hasAccess(currentPrincipalRef, AccessPermission.READ))
            {
                pair.object = currentPrincipalRef;
                return FindPrincipalReferenceStatus.PRINCIPAL_FOUND;
            }
            else
            {
                pair.object = null;
                return FindPrincipalReferenceStatus.SECURED_INFO_ON_IMPORT;
            }
        }

        pair.object = null;
        return FindPrincipalReferenceStatus.PRINCIPAL_NOT_FOUND;
    }

    /**
     * Wraps the access check so subclasses share one entry point; used by the conflict pass and by
     * getPrincipalReferenceFromXML with READ permission.
     */
    protected static boolean hasAccess(Object obj, AccessPermission accPerm) throws WTException {
        return AccessControlHelper.manager.hasAccess(obj, accPerm);
    }
}
