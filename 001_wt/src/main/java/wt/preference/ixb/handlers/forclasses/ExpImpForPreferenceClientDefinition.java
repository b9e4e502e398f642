/*
 * Imports and exports the link between a preference client (role A, tag "defines") and a
 * preference definition (role B, tag "definedBy"). On export, exportAttributes writes both
 * endpoints' names and local ids into the link element. On import, getRoleAObject and
 * getRoleBObject first resolve endpoints through IxbHndHelper.getEndOftheLink and then fall back
 * to preference helpers for elements still unresolved. createLinkObject builds each link and
 * persistLinkObject stores the pairs. For BAC imports, checkConflicts reports missing endpoints as
 * conflicts instead of running the parent class's checks.
 */
package wt.preference.ixb.handlers.forclasses;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import wt.facade.ixb.IxbElement;
import wt.fc.Persistable;
import wt.fc.collections.WTList;
import wt.ixb.bac.BACIXBHelper;
import wt.ixb.bac.BACIXHandlerIfc;
import wt.ixb.conflictFramework.conflictResolution.IXBConflictType;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.ExpImpForLinkObject;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.imp.IXBImpConflict;
import wt.log4j.LogR;
import wt.preference.PreferenceClient;
import wt.preference.PreferenceClientDefinition;
import wt.preference.PreferenceDefinition;
import wt.preference.PreferenceHelper;
import wt.preference.PreferenceIxbHelper;
import wt.util.WTException;

/**
 * The root tag here must match the string returned by getRootTag and by
 * getSelectorForIdentityDelegate, because all three name the same XML element.
 */
@ExportableType(
	    handlerType = "Class",
	    className = PreferenceClientDefinition.class,
	    rootTag = "LinkPreferenceClientDefinition",
	    generateCode = false,
	    superClass = ExpImpForLinkObject.class
	)
public class ExpImpForPreferenceClientDefinition
	extends wt.preference.ixb.handlers.forclasses._ExpImpForPreferenceClientDefinition implements BACIXHandlerIfc
{

	/**
	 * Shared by every method, which logs at info level on entry and exit and logs resolved objects
	 * at trace level.
	 */
	protected static final Logger log = LogR.getLogger(ExpImpForPreferenceClientDefinition.class
			.getName());
	
	protected Class getLinkClass()
	{
		return PreferenceClientDefinition.class;
	}


	/**
	 * The role tags are the prefixes of the element paths that exportAttributes writes, such as
	 * "defines/clientName" and "definedBy/name", and that the import side reads back.
	 */
	protected String getLinkRoleATag()
	{
		return "defines";
	}

	protected String getLinkRoleBTag()
	{
		return "definedBy";
	}

	@Override
	protected ExpImpForLinkObject.LinkStoreOwnershipType getLinkStoreOwnershipType()
	{
		return null;
	}

	/**
	 * Returns a map keyed by the link element; an element whose client is found by neither route
	 * has no value, and callers treat that as a missing endpoint.
	 */
	protected Map<IxbElement, Persistable> getRoleAObject(List<IxbElement> elements,
			Importer importer) throws WTException
	{
		log.info("ExpImpForPreferenceClientDefinition:getRoleAObject - Start");
		Map<IxbElement, Persistable> roleAObjectsMap = IxbHndHelper.getEndOftheLink(elements,
				importer, this.getLinkRoleATag(), false, null);
		List<IxbElement> unResolvedElements = new ArrayList<IxbElement>();

		// Use framework to resolve the M-1 partner.
		for (IxbElement ixbElement : elements)
		{
			// A get returning null covers both an element absent from the framework's map and one
			// mapped to null.
			if (roleAObjectsMap.get(ixbElement) == null)
			{
				// Framework could not resolve some object.
				unResolvedElements.add(ixbElement);
			}
		}		
		
		// For unResolvedElements use PreferenceIxbHelper to get PreferenceClient
		if (unResolvedElements != null && unResolvedElements.size() > 0)
		{			
			List<IxbHndHelper.ElementObjectPair> preferenceClientPairs = new ArrayList<IxbHndHelper.ElementObjectPair>(PreferenceIxbHelper.getPreferenceClients(
			        unResolvedElements, importer));
			
			for (Iterator iterator = preferenceClientPairs.iterator(); iterator.hasNext();)
			{
				IxbHndHelper.ElementObjectPair preferenceClientPair = (IxbHndHelper.ElementObjectPair) iterator.next();
				
				// Only found clients are added, so an element the helper also cannot resolve stays
				// without a value.
				if (preferenceClientPair.object != null)
				{
					roleAObjectsMap.put(preferenceClientPair.element,
							(Persistable) preferenceClientPair.object);
				}
			}
		}
		
		if (log.isTraceEnabled())
		{
			log.trace("RoleAObjects found : " + roleAObjectsMap.values());
		}
		log.info("ExpImpForPreferenceClientDefinition:getRoleAObject - End");
		return roleAObjectsMap;
	}

	/**
	 * Resolves preference definitions the same way as getRoleAObject, but the fallback looks
	 * definitions up by the "definedBy/name" value of each unresolved element.
	 */
	protected Map<IxbElement, Persistable> getRoleBObject(List<IxbElement> elements,
			Importer importer) throws WTException
	{
		log.info("ExpImpForPreferenceClientDefinition:getRoleBObject - Start");
		Map<IxbElement, Persistable> roleBObjectsMap = IxbHndHelper.getEndOftheLink(elements,
				importer, this.getLinkRoleBTag(), false, null);
		List<IxbElement> unResolvedElements = new ArrayList<IxbElement>();
		Collection<String> unResolvedPreferenceDefinitions = new ArrayList<String>();

		for (IxbElement ixbElement : elements)
		{
			if (roleBObjectsMap.get(ixbElement) == null)
			{
				// Framework could not resolve some object.
				unResolvedElements.add(ixbElement);
				// Names are added in step with unResolvedElements, so index i in both lists refers
				// to the same element.
				unResolvedPreferenceDefinitions.add(ixbElement.getValue("definedBy/name"));
			}
		}
		
		if (log.isDebugEnabled())
		{
			log.debug("RoleAObject (PreferenceDefinition) not found by Link handler framework : "
					+ unResolvedPreferenceDefinitions);
		}
		
		if (unResolvedPreferenceDefinitions != null && unResolvedPreferenceDefinitions.size() > 0)
		{
				List<PreferenceDefinition> preferenceDefinitionList = new ArrayList<PreferenceDefinition>();
				// The loop below pairs position i of the filled list with position i of
				// unResolvedElements, so the mapping relies on the list following the order of the
				// names passed in. Example: names [a, b] with only a existing gives [defA, null],
				// so only the first element is mapped.
				PreferenceHelper.service.getPreferenceDefinitions(preferenceDefinitionList, unResolvedPreferenceDefinitions);

				int pdSize = preferenceDefinitionList.size();
				for(int i=0;i<pdSize;i++)
				{
					if(preferenceDefinitionList.get(i) != null)
					{
						roleBObjectsMap.put(unResolvedElements.get(i),preferenceDefinitionList.get(i));
					}
				}
				
				if (log.isTraceEnabled())
				{
					log.trace("RoleAObjects found : " + roleBObjectsMap.values());
				}
		}
		
		log.info("ExpImpForPreferenceClientDefinition:getRoleBObject - End");
		return roleBObjectsMap;
	}

	protected String getRootTag()
	{		
		return "LinkPreferenceClientDefinition";
	}

	protected void logMissingEndpointsError(Persistable roleAObject, Persistable roleBObject)
			throws WTException
	{		
		// The casts assume role A holds a PreferenceClient and role B a PreferenceDefinition, as
		// the two role resolvers produce.
		String preferenceClientName = roleAObject == null ? null : ((PreferenceClient)roleAObject).getName();
		String preferenceDefinitionName = roleBObject == null ? null : ((PreferenceDefinition)roleBObject).getName();
		
		// Nothing is thrown here; the link is only logged as not created. Either endpoint may be
		// null, in which case its name is logged as null.
		log.error("Link cannot be created as Preference Client " + preferenceClientName + " or Preference definition "+ preferenceDefinitionName + " does not exist");
	}

	/**
	 * BAC imports get their own conflict check; every other import uses the inherited link-object
	 * checks.
	 */
	@Override
	public void checkConflicts(List<IxbElement> elements, Importer importer) throws WTException {
		
		if (BACIXBHelper.isBAC(importer)) {
			checkConflictsForBAC(elements, importer);
		}
		else {
			super.checkConflicts(elements, importer);
		}
	}

	/**
	 * Only links not already present in the target are checked, and each missing endpoint raises
	 * its own conflict, so a link missing both a client and a definition yields two conflicts.
	 */
	private void checkConflictsForBAC(List<IxbElement> elements, Importer importer) throws WTException {
	    log.info("ExpImpForPreferenceClientDefinition:checkConflictsForBAC - Start");
		
		// Find objects if any
		List<IxbHndHelper.ElementObjectPair> preferenceClientDefinitions = findAmongExistingObjectsInternal(elements, importer);
		List<IxbElement> unresolvedElements = new ArrayList<>();
		
		for (IxbHndHelper.ElementObjectPair elementObjectPair : preferenceClientDefinitions) {
			if (elementObjectPair.object == null) {
				unresolvedElements.add(elementObjectPair.element);
			}
		}
		
		// Get objects of A/B endpoints of unresolved objects so missing endpoints can be reported as conflicts
		Map<IxbElement, Persistable> preferenceClients = getRoleAObject(unresolvedElements, importer);
		Map<IxbElement, Persistable> preferenceDefinitions = getRoleBObject(unresolvedElements, importer);
		
		for (IxbElement linkElement : unresolvedElements) {
			if (null == preferenceClients.get(linkElement)) {
				// The link's identity is registered in the import cache with its object type
				// before the conflict is added, and the same identity is passed to the conflict.
				String linkElementIdentity = setObjectInfoInImportCache(linkElement);
				String preferenceClientName = linkElement.getValue("defines/clientName"); 
	            // The client name read from the element is both the message parameter and the
	            // conflicting value, so the conflict names the client that could not be found.
	            IXBImpConflict preferenceClientDoesNotExistConflict = new IXBImpConflict("wt.ixb.publicforhandlers.imp.IXBImpConflictRB", "PREFERENCE_CLIENT_DOES_NOT_EXIST", new Object[] { preferenceClientName }, "parentName", preferenceClientName, linkElementIdentity, true);
		        importer.generalConflictSet.addConflict(IXBConflictType.PREFERENCE_CLIENT_DOES_NOT_EXIST, preferenceClientDoesNotExistConflict, linkElement, importer, null);
			}

			if (null == preferenceDefinitions.get(linkElement)) {
				String linkElementIdentity = setObjectInfoInImportCache(linkElement);
				String preferenceDefinitionName = linkElement.getValue("definedBy/name"); 
	            IXBImpConflict preferenceDefinitionDoesNotExistConflict = new IXBImpConflict("wt.ixb.publicforhandlers.imp.IXBImpConflictRB", "PREFERENCE_DEFINITION_DOES_NOT_EXIST", new Object[] { preferenceDefinitionName }, "parentName", preferenceDefinitionName, linkElementIdentity, true);
		        importer.generalConflictSet.addConflict(IXBConflictType.PREFERENCE_DEFINITION_DOES_NOT_EXIST, preferenceDefinitionDoesNotExistConflict, linkElement, importer, null);
			}
		}
		log.info("ExpImpForPreferenceClientDefinition:checkConflictsForBAC - End");
	}
	
	/**
	 * Identity is built with the selector "LinkPreferenceClientDefinition", and the cache entry is
	 * typed "PreferenceClientDefinitionLink" from getObjectType.
	 */
	private String setObjectInfoInImportCache(IxbElement linkElement) throws WTException {
		String linkElementIdentity = BACIXBHelper.getIdentityFromElement(linkElement, getSelectorForIdentityDelegate());
		
		//Setting the objectType in the ImportCache Map
		BACIXBHelper.setObjectTypeInImportCache(linkElementIdentity, getObjectType());
		return linkElementIdentity;
	}

	public List<IxbHndHelper.ElementObjectPair> updateObjectsAttributes(List<IxbHndHelper.ElementObjectPair> objects, Importer ixbImportSource) throws WTException
	{
		return null;
	}
	
	public WTList updateObjects(List<IxbHndHelper.ElementObjectPair> objects, Importer importer) throws WTException
	{
		return null;
	}

	/**
	 * The endpoint casts rely on the objects resolved by getRoleAObject and getRoleBObject; only
	 * the link object is built here, and the caller gets it back.
	 */
	@Override
    protected Object createLinkObject(IxbElement linkElement, Importer importer, Persistable preferenceClient, Persistable preferenceDefinition) throws WTException
	{
		log.info("ExpImpForPreferenceClientDefinition:createLinkObject - Start");
		
		PreferenceClientDefinition preferenceClientDefinition
		= PreferenceClientDefinition.newPreferenceClientDefinition((PreferenceClient) preferenceClient, (PreferenceDefinition)preferenceDefinition);
	
		log.info("ExpImpForPreferenceClientDefinition:createLinkObject - End");
		return preferenceClientDefinition;
	}

	@Override
	protected List<IxbHndHelper.ElementObjectPair> persistLinkObject(
			List<IxbHndHelper.ElementObjectPair> linkPairs, Importer importer)
			throws WTException
	{
		log.info("ExpImpForPreferenceClientDefinition:persistLinkObject - Start");
			
			// Creating the links is handed to the preference helper as one batch, and the element
			// and object pairs it returns are passed on unchanged as the result.
			List<IxbHndHelper.ElementObjectPair> links = PreferenceIxbHelper
					.createPreferenceClientDefinitionLinks(linkPairs);

			for (IxbHndHelper.ElementObjectPair link : links)
			{
				if (log.isTraceEnabled())
				{
					log.trace("PreferenceClientDefinition link created : " + link.object);
				}
			}
			log.info("ExpImpForPreferenceClientDefinition:persistLinkObject - End");
			return links;
	}	
	
	/**
	 * Writes each endpoint name twice: once at the top level ("name", "clientName") and once under
	 * the role paths that the import side reads.
	 */
	@Override
    protected void exportAttributes(Object preferenceClientDefinitionLink,
            IxbElement linkElement, Exporter ixbExportDestination) throws WTException {
		log.info("ExpImpForPreferenceClientDefinition:exportAttributes - Start");
			
			PreferenceClientDefinition preferenceClientDefinition = (PreferenceClientDefinition) preferenceClientDefinitionLink;
			// setBACInfo returns the element to use, and all later values are added to that
			// returned element rather than the one passed in.
			linkElement = PreferenceIxbHelper.setBACInfo(linkElement, preferenceClientDefinition,
					ixbExportDestination);

			PreferenceDefinition preferenceDefinition = preferenceClientDefinition.getDefinition();
			PreferenceClient preferenceClient = preferenceClientDefinition.getClient();

			String preferenceDefinitionName = preferenceDefinition.getName();
			String preferenceClientName = preferenceClient.getName();

			linkElement.addValue("name", preferenceDefinitionName);
			linkElement.addValue("clientName", preferenceClientName);

			// The import fallback in getRoleBObject and the BAC conflict check both read this
			// path.
			linkElement.addValue("definedBy/name", preferenceDefinitionName);
			// A local id is the endpoint's class name, a colon and its object id; a definition of
			// class wt.preference.PreferenceDefinition with id 12345 gives
			// "wt.preference.PreferenceDefinition:12345".
			linkElement.addValue(
					"definedBy/localId",
					preferenceDefinition.getClass().getName()
							+ ":"
							+ preferenceDefinition.getPersistInfo().getObjectIdentifier()
									.getId());

			// checkConflictsForBAC reads this path to name a missing client in its conflict.
			linkElement.addValue("defines/clientName", preferenceClientName);

			linkElement.addValue("defines/localId", preferenceClient.getClass().getName()
					+ ":" + preferenceClient.getPersistInfo().getObjectIdentifier().getId());
			
			log.info("ExpImpForPreferenceClientDefinition:exportAttributes - End");
	}

	/**
	 * setObjectInfoInImportCache uses this type when it registers a link identity in the import
	 * cache.
	 */
	@Override
	public String getObjectType() throws WTException
	{
		return "PreferenceClientDefinitionLink";
	}

	@Override
	public String getSelectorForIdentityDelegate() throws WTException
	{
		return "LinkPreferenceClientDefinition";
	}
}
