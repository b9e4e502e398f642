package wt.preference.bac;

import com.ptc.windchill.bac.BACCollectionSvrHelper;
import com.ptc.windchill.bac.specfile.jaxb.WTUser;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.inf.container.WTContainerHelper;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.log4j.LogR;
import wt.org.OrganizationServicesHelper;
import wt.org.WTPrincipal;
import wt.preference.MultiValuedPreferenceInstance;
import wt.preference.PreferenceCategory;
import wt.preference.PreferenceCategoryDefinition;
import wt.preference.PreferenceClient;
import wt.preference.PreferenceClientDefinition;
import wt.preference.PreferenceDefinition;
import wt.preference.PreferenceInstance;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.ufid.Ufid;
import wt.util.WTException;

/**
 * Exposes  Collection utility methods for Preference Objects
 *
 */
public class PreferenceCollectionHelper {

	private static Logger logger = LogR.getLogger(PreferenceCollectionHelper.class.getName());
	static final String NAME = "name";
	static final String EMAIL = "email";
	static final String UFID = "ufid";


	/**
	 * Add link and A object to collection if link is related to Preference Definition
	 * @param ids ids of the secondary object
	 * @param toReturn Collection to get related objects
	 * @param linkClass Link class
	 * @param roleAClass Class of A Role (left side)
	 *  
	 * @throws WTException 
	 * @throws QueryException 
	 */
	static void collectLinkAndRoleA(long[] ids, WTCollection toReturn, Class linkClass, Class roleAClass) throws QueryException, WTException {

		// Return if no role B exists
		if(ids.length == 0) {
			logger.warn("No Role B objects sent for link collection ");
			return ;
		}
		QuerySpec qs = new QuerySpec();
		int linkIndex = qs.addClassList(linkClass, false);
		qs.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", linkIndex, false);
		qs.appendSelectAttribute("roleAObjectRef.key.id", linkIndex, false);
		qs.appendWhere(new SearchCondition(linkClass, "roleBObjectRef.key.id", ids , false), new int[] { linkIndex });
		if(logger.isDebugEnabled()) {
			logger.debug("Secondary object Preference Category query " + qs);
		}

		QueryResult result = PersistenceServerHelper.manager.query(qs);
		while(result.hasMoreElements()) {
			Object[] all = (Object[])result.nextElement();
			// Each row yields two identifiers: the link from column 0 and the role object from
			// column 1. Ids come back as BigDecimal from the raw attribute select.
			toReturn.add(ObjectIdentifier.newObjectIdentifier(linkClass, ((BigDecimal)all[0]).longValue()));
			toReturn.add(ObjectIdentifier.newObjectIdentifier(roleAClass, ((BigDecimal)all[1]).longValue()));
		}
	}

	/**
	 * Add link and B object to collection if link is related to Preference Definition
	 * @param ids ids of the secondary object
	 * @param toReturn Collection to get related objects
	 * @param linkClass Link class
	 * @param roleBClass Class of B role class
	 *  
	 * @throws WTException 
	 * @throws QueryException 
	 */
	static void collectLinkAndRoleB(long[] ids, WTCollection toReturn, Class linkClass, Class roleBClass) throws QueryException, WTException {

		// Return if no role A exists
		if(ids.length == 0) {
			logger.warn("No Role A objects sent for link collection ");
			return ;
		}
		QuerySpec qs = new QuerySpec();
		int linkIndex = qs.addClassList(linkClass, false);
		qs.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", linkIndex, false);
		qs.appendSelectAttribute("roleBObjectRef.key.id", linkIndex, false);
		qs.appendWhere(new SearchCondition(linkClass, "roleAObjectRef.key.id", ids, false),
				new int[] { linkIndex });
		if (logger.isDebugEnabled()) {
			logger.debug("Secondary object Preference Category query " + qs);
		}

		QueryResult result = PersistenceServerHelper.manager.query(qs);
		while(result.hasMoreElements()) {
			Object[] all = (Object[])result.nextElement();
			toReturn.add(ObjectIdentifier.newObjectIdentifier(linkClass, ((BigDecimal)all[0]).longValue()));
			toReturn.add(ObjectIdentifier.newObjectIdentifier(roleBClass, ((BigDecimal)all[1]).longValue()));
		}
	}

	/**
	 * Fetch Oids directly from secondary objects to include in the bucket
	 * @param qs
	 * @param clazz
	 * @return
	 * @throws WTException
	 */
	static  WTCollection getOidCollectionFromQuery(QuerySpec qs,Class clazz) throws WTException {
		if(logger.isDebugEnabled())
			logger.debug("getOidCollectionFromQuery for " + clazz.getName() + " is " + qs);		
		WTCollection toReturn = new WTHashSet();	
		QueryResult result = PersistenceServerHelper.manager.query(qs);
		while(result.hasMoreElements()) {
			Object[] all = (Object[])result.nextElement();
			// Only column 0 is read, so the query must select the object id as its first
			// attribute.
			toReturn.add(ObjectIdentifier.newObjectIdentifier(clazz,((BigDecimal)all[0]).longValue()));
		}
		return toReturn;			
	}


	/** Method to find right PreferenceDefinitionInstance related to the persistbale
	 *  
	 * @param resultSet Oids of whose secondary objects are needed
	 * @return Final collection encapsulated with all related objects
	 * @throws QueryException
	 * @throws WTException
	 */
	static WTCollection getSecondaryRelatedObjectsForDefintionInstance(WTCollection resultSet) throws QueryException, WTException {

		// A null input gives an empty set rather than an exception. An empty, non-null input still
		// passes through the definition helper, which returns early.
		if(resultSet != null) {

			// Get definition related secondary objects
			WTCollection toReturn = getSecondaryRelatedObjectsForDefinition(resultSet);

			// Get PreferenceDefinition instance related objects
			WTCollection allPublishableInstances = resultSet.subCollection(PreferenceInstance.class);

			// Add the MultiValued instances of the found preference instances
			collectMultiValuePreferenceInstances(toReturn, allPublishableInstances);			
			return toReturn;	
		}
		// No result send an empty set
		return new WTHashSet();
	}


	/** Get Preference Category link and categories related to Preference Definition
	 *
	 * @param resultSet - Collection with modified preferences
	 * @return WTCollection - Collection of Category links related to preferences
	 * @throws QueryException
	 * @throws WTException
	 */
	static WTCollection getSecondaryRelatedObjectsForDefinition(WTCollection resultSet) throws QueryException, WTException {

		WTCollection toReturn = new WTHashSet(resultSet.size());
		if(logger.isDebugEnabled()) {
			logger.debug("getSecondaryRelatedObjects starts " + resultSet);
		}

		// Get PreferenceDefinition related objects
		WTCollection allPublishableDefinitions = resultSet.subCollection(PreferenceDefinition.class);


		if(allPublishableDefinitions == null || allPublishableDefinitions.isEmpty() ) {
			logger.warn("No Preferencedefinition found for secondary collection");
			return toReturn;
		}

		// The id array drives both link queries below. The definitions themselves are not added to
		// toReturn here.
		long[] ids = allPublishableDefinitions.toIdArray();

		/* 
		 *  Find Categories and links for definitions				
		 */
		collectLinkAndRoleB(ids,toReturn,PreferenceCategoryDefinition.class,PreferenceCategory.class);
		// Parents are collected only for categories found by this call, together with anything of
		// that class toReturn already held.
		WTCollection  categoroyCollection =  toReturn.subCollection(PreferenceCategory.class);
		
		
		if(logger.isTraceEnabled())	{
			logger.trace("Fetch parent categories for " + categoroyCollection);
		}
		
		if(categoroyCollection != null && !categoroyCollection.isEmpty()) {
			// Get Linked objects
			Collection parentCategories = PreferenceCollectionHelper.collectParentCategories(categoroyCollection);

			// Add its parents to the bucket
			toReturn.addAll(parentCategories);	    			
		}

		/* 
		 *  Find Clients and links for definitions				
		 */
		collectLinkAndRoleA(ids,toReturn,PreferenceClientDefinition.class,PreferenceClient.class);

		// get subcollection for PreferenceClient
		WTCollection  clientCollection =  toReturn.subCollection(PreferenceClient.class);

		if(logger.isTraceEnabled()) {
			logger.trace("Fetch parent clients for " + clientCollection);
		}

		if(clientCollection != null && !clientCollection.isEmpty()) {
			// Get Linked objects
			Collection parentClients = PreferenceCollectionHelper.collectParentClients(clientCollection);
			// Add its parents to the bucket
			toReturn.addAll(parentClients);    			
		}
		if(logger.isDebugEnabled()) {
			logger.debug("Secondary related objects for Definitions "+ toReturn);
		}
		return toReturn;
	}

	/** Method to fetch  all MultiValued Preferences based on related PreferenceInstance
	 *  
	 * @param toReturn - result Collection
	 * @param allPublishableInstances -  preference instances
	 * @throws QueryException
	 * @throws WTException
	 */
	static void collectMultiValuePreferenceInstances(WTCollection toReturn,
			WTCollection allPublishableInstances) throws QueryException, WTException {

		// Get related MultiValue instances
		if(allPublishableInstances != null &&  !allPublishableInstances.isEmpty()) {

			long[] ids = allPublishableInstances.toIdArray();
			QuerySpec qs = new QuerySpec();

			int mvp = qs.addClassList(MultiValuedPreferenceInstance.class, false);
			qs.appendSelectAttribute( "thePersistInfo.theObjectIdentifier.id", mvp, false );
			qs.appendWhere(new SearchCondition(MultiValuedPreferenceInstance.class,
					"thePreferenceInstanceReference.key.id" ,ids,false),new int[]{mvp});

			// Encapsulate in bucket

			toReturn.addAll(getOidCollectionFromQuery(qs,MultiValuedPreferenceInstance.class));
		} else {
			logger.warn("No PreferenceInstances found for secondary collection");
		}
	}

	/**  Utility to collect PreferenceInstance given definitions
	 *  
	 * @param definitionCollection
	 * @throws QueryException
	 * @throws WTException
	 */
	static WTCollection getPreferenceInstanceByDefinitions(WTCollection definitionCollection)
	throws QueryException, WTException{

		WTCollection toReturn = new WTHashSet();	    		
		// No empty check is done here, so callers should pass at least one definition.
		long[] ids = definitionCollection.toIdArray();
		QuerySpec qs = new QuerySpec();	
		int idx = qs.addClassList(PreferenceInstance.class, false);
		qs.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", idx, false);
		qs.appendWhere(new SearchCondition(PreferenceInstance.class,
				"thePreferenceDefinitionReference.key.id" ,ids,false),new int[]{idx});                            

		toReturn.addAll(getOidCollectionFromQuery(qs, PreferenceInstance.class));	              
		return toReturn;
	}

	/** Get All OIDS without any filter
	 * 
	 * @param clazz
	 * @return
	 * @throws QueryException
	 * @throws WTException
	 */
	static WTCollection collectWithoutFilter(Class clazz) throws QueryException, WTException {
		QuerySpec qs = new QuerySpec();
		int idx = qs.addClassList(clazz, false);
		qs.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", idx, false);
		return getOidCollectionFromQuery(qs, clazz);
	}

	/** Utility method to append containers for instance type and query update
	 * 
	 * @param containers
	 * @param users
	 * @param instanceQuerySpec
	 * @param idx
	 * @throws WTException
	 * @throws QueryException
	 */
	static void appendInstanceTypeFilter(WTHashSet containers, WTCollection users,
			QuerySpec instanceQuerySpec, int idx) throws WTException, QueryException {
		// Container filtering
		if(containers != null && !containers.isEmpty()) {
			// Each container condition is joined with OR to the one before it, so a caller
			// appending further conditions after this method adds them with the usual QuerySpec
			// precedence. Users are filtered only when no containers are given, never together
			// with containers.
			boolean isOrganizationAdded = containers.contains(WTContainerHelper.getExchangeRef());
			long[] containerArray = containers.toIdArray();
			boolean previousInstance = false;
			if(isOrganizationAdded) {

				// Organization-level instances are selected by instanceType 2 as an Integer here.
				// The delete-record variants compare the same value as the string "2".
				instanceQuerySpec.appendWhere(new SearchCondition(PreferenceInstance.class,"instanceType","=",
						2),new int[]{idx});
				previousInstance = true;
			}
			// containerArray holds the exchange container's id as well, so the exchange container
			// is matched both through instanceType and through its own reference.
			if(containerArray.length > 0) {
				if(previousInstance)
					instanceQuerySpec.appendOr();
				instanceQuerySpec.appendWhere(new SearchCondition(PreferenceInstance.class,
						"theWTContainerReference.key.id",containerArray,false),new int[]{idx});            			
			}
		} else if(users != null && !users.isEmpty()){
			// User filtering
			long[] userArray = users.toIdArray();
			instanceQuerySpec.appendWhere(new SearchCondition(PreferenceInstance.class,
					"theWTUserReference.key.id",userArray,false),new int[]{idx});            			
		}

	}

	/** Find persistable users from information
	 * 
	 * @param userArray
	 * @return
	 * @throws WTException 
	 */
	static WTCollection getPersistableUsers(List<WTUser> userArray) throws WTException {

		// Treat the case when someone passed in no user to filter
		if(userArray.isEmpty()) {
			return new WTHashSet(1);
		}
		
		
		List<String> userNames = new ArrayList<String>();
		List<String> emails = new ArrayList<String>();
		List<String> preUfids = new ArrayList<String>();
		
		// Null fields are dropped per user, so a user with only an email contributes to the email
		// list alone.
		for(WTUser wtUser:userArray) {
			String name = wtUser.getName();
			if(name != null)
				userNames.add(name);
			String emailId = wtUser.getEmailid();
			if(emailId != null)
				emails.add(emailId);
			String ufid = wtUser.getUfid();
			if(ufid != null)
				preUfids.add(ufid);
		}
		
		return getPersistableUsers(userNames,emails,preUfids);		
	}
	
	/**
	 * Get Oid collection from user Ids and emails
	 * @param userNames
	 * @param emails
	 * @param ufids
	 * @return
	 * @throws QueryException
	 * @throws WTException
	 */
	static WTCollection getPersistableUsers(List<String> userNames,	List<String> emails,List<String> ufids) throws QueryException, WTException {

		WTCollection userCollection = new WTHashSet();

		QuerySpec userQuerySpec = new QuerySpec();
		int usrIdx = userQuerySpec.addClassList(wt.org.WTUser.class, false);
		userQuerySpec.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", usrIdx, false);
		boolean insertOr = false;
		// Names and emails are ORed, so a user matching either is returned. Each list's items are
		// matched as an in-list.
		if(userNames.size() > 0 ) {
			userQuerySpec.appendWhere(new SearchCondition(wt.org.WTUser.class,"name",userNames.toArray(new String[userNames.size()]),false),new int[]{usrIdx});
			insertOr = true;
		}

		if(emails.size() > 0) {
			if(insertOr)
				userQuerySpec.appendOr();
			userQuerySpec.appendWhere(new SearchCondition(wt.org.WTUser.class,"eMail",emails.toArray(new String[emails.size()]),false),new int[]{usrIdx});
		}
		
		// Each UFID is resolved on its own to a principal by its object id, which is used as a DN.
		// Those principals are added directly, not through the name/email query.
		if(ufids.size() > 0) {
			// Resolve each UFID to its principal
			for(String ufid:ufids) {
				    String uidString = ufid;

					Ufid parentUfid = IxbHndHelper.getUfidOfUfidXmlImage(uidString);

					// A UFID that does not parse is logged and skipped, so one bad entry does not
					// stop the others from resolving.
					if (parentUfid == null) {
						logger.error("User not with UFID " + uidString);
						continue;
					}

					String objectId = parentUfid.getObjectId();
					if(logger.isDebugEnabled()) {
						logger.debug("User information from ufid " + objectId);
					}

					WTPrincipal wtPrincipal = OrganizationServicesHelper.manager.getPrincipalByDN(objectId);
					userCollection.add(wtPrincipal);	
			}			
		}

		// The user query runs only when a name or email was given, as it would otherwise have no condition.
		// UFID-only input therefore brings back only the resolved principals.
		if(userNames.size() > 0 || emails.size() > 0)
			userCollection.addAll(getOidCollectionFromQuery(userQuerySpec, wt.org.WTUser.class));
		if(logger.isDebugEnabled()) {
			logger.debug("Users from database "+  userCollection);
		}
		return userCollection;
	}


	/** This method fetches all parent clients of the supplied clients
	 * 
	 * @param collOfObject
	 * @return Collection
	 */
	public static Collection collectParentClients(WTCollection collOfObject) throws WTException {
		if(collOfObject == null) {
			throw new IllegalArgumentException("Client collection should not be null for collecting its parents");
		}
		WTCollection dest = new WTHashSet(collOfObject.size());
		// Every ancestor up to the root is added. The set keeps a shared parent of two clients
		// only once. A cycle in parent references would make this loop endless.
		for (Iterator it = collOfObject.persistableIterator(); it.hasNext();) {
			PreferenceClient source = (PreferenceClient)it.next();
			PreferenceClient parent = source.getParentPreferenceClient();
			while (parent != null) {
				dest.add(parent);
				parent = parent.getParentPreferenceClient();
			}
		}
		return dest;
	}

	/** This method fetches all parent categories of the supplied categories
	 * 
	 * @param collOfObject
	 * @return Collection
	 */
	public static Collection collectParentCategories(WTCollection collOfObject) throws WTException {
		if(collOfObject == null) {
			// The message names clients, but this check guards the category collection.
			throw new IllegalArgumentException("Client collection should not be null for collecting its parents");
		}
		WTCollection dest = new WTHashSet(collOfObject.size());
		// As with clients, the whole ancestor chain of each category is added, and shared
		// ancestors appear once.
		for (Iterator it = collOfObject.persistableIterator(); it.hasNext();) {
			PreferenceCategory source = (PreferenceCategory)it.next();
			PreferenceCategory parent = source.getParentPreferenceCategory();
			while (parent != null) {
				dest.add(parent);
				parent = parent.getParentPreferenceCategory();
			}
		}
		return dest;
	}

	/** find deleted category
	 * 
	 * @param definitionNames - Definition names
	 * @param resultSet   -  result Collection 
	 * @param userRole - User role to filter
	 */
	static void collectDeletedCategoryAndLinks(Set<String> definitionNames, WTCollection resultSet,
			PreferenceCollectionSpec userRole) throws WTException {

		// Without names the method logs an error and adds nothing to resultSet.
		if(definitionNames.isEmpty()) {
			logger.error(" collectDeletedCategoryAndLinks invoked without definition names");
			return ;
		}
		QuerySpec deleteQuerySpec = new QuerySpec();
		int idx = deleteQuerySpec.addClassList(PCategoryLinkDeleteRecord.class, false);
		deleteQuerySpec.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", idx, false);
		deleteQuerySpec.appendSelectAttribute("categoryName", idx, false);
		
		
		deleteQuerySpec.appendWhere(new SearchCondition(PCategoryLinkDeleteRecord.class,
			"definitionName",definitionNames.toArray(new String[definitionNames.size()])
		,false,false),new int[]{idx});    			
		
		if(userRole.isCategorySpec()) {
			deleteQuerySpec.appendAnd();
			List categoryNames = userRole.getCategoryNames();
			deleteQuerySpec.appendWhere(new SearchCondition(PCategoryLinkDeleteRecord.class,
					"categoryName",
					(String[])categoryNames.toArray(new String[categoryNames.size()]),false,false),new int[]{idx});	
		}

        if(userRole.isExcludeInstance()) {
        }
        
		if(logger.isDebugEnabled()) {
			logger.debug("Query for collecting category link deletes " + deleteQuerySpec);
		}
        
		Set<String> categoryNames = new HashSet<String>();
		QueryResult result = PersistenceServerHelper.manager.query(deleteQuerySpec);    	
		while(result.hasMoreElements()) {
			Object[] all = (Object[])result.nextElement();
			long oid = ((BigDecimal)all[0]).longValue();
			ObjectIdentifier pDeleteCategory = ObjectIdentifier.newObjectIdentifier(PCategoryLinkDeleteRecord.class,oid);
			// Category names of matched link records feed the second query, so category delete
			// records are collected only for categories whose links were deleted.
			categoryNames.add(all[1].toString());
			resultSet.add(pDeleteCategory);    			
		}
		
		// An empty name set skips the second query, which avoids an empty in-list condition.
		if(categoryNames.size() > 0) {
			if(logger.isDebugEnabled()) {
				logger.debug("Categories from deleted links " + categoryNames);
			}
			// Besides the deleted links, also collect the deleted categories of those links
			logger.debug("Collecting deleted categories if any");
			// Add categories to be removed
			QuerySpec deleteCategorySpec = new QuerySpec();
			idx = deleteCategorySpec.addClassList(PCategoryDeleteRecord.class, false);
			deleteCategorySpec.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", idx, false);
			deleteCategorySpec.appendWhere(new SearchCondition(PCategoryDeleteRecord.class,"categoryName",
				categoryNames.toArray(new String[categoryNames.size()]),false,false),new int[]{idx});    			
			WTCollection categoryNamesObjects = getOidCollectionFromQuery(deleteCategorySpec, PCategoryDeleteRecord.class);
			if(logger.isTraceEnabled()) {			
				logger.trace("Deleted categories " + categoryNamesObjects);
			}
			resultSet.addAll(categoryNamesObjects);
		}
		
	}

	/** find deleted client
	 * 
	 * @param definitionNames - Set of definition names
	 * @param resultSet -  Oid collection to which entries has to be fetched
	 * @param userRole - User constraints
	 */
	static void collectDeletedClientAndLinks(Set<String> definitionNames, WTCollection resultSet,
			PreferenceCollectionSpec userRole) throws WTException {

		if(definitionNames.isEmpty()) {
			logger.error(" collectDeletedClientAndLinks invoked without client names ");
			return ;
		}
		QuerySpec deleteQuerySpec = new QuerySpec();
		int idx = deleteQuerySpec.addClassList(PClientLinkDeleteRecord.class, false);
		deleteQuerySpec.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", idx, false);
		deleteQuerySpec.appendSelectAttribute("clientName", idx, false);
		
		deleteQuerySpec.appendWhere(new SearchCondition(PClientLinkDeleteRecord.class,
			"definitionName",definitionNames.toArray(new String[definitionNames.size()])
		,false,false),new int[]{idx});    			
		
		if(userRole.isClientSpec()) {
			deleteQuerySpec.appendAnd();
			List clientNames = userRole.getClientNames();
			deleteQuerySpec.appendWhere(new SearchCondition(PClientLinkDeleteRecord.class,
					"clientName",
					(String[])clientNames.toArray(new String[clientNames.size()]),false,false),new int[]{idx});	
		}

		if(logger.isDebugEnabled()) {
			logger.debug("Query for collecting client link deletes " + deleteQuerySpec);
		}

		Set<String> clientNames = new HashSet<String>();
		QueryResult result = PersistenceServerHelper.manager.query(deleteQuerySpec);    	
		while(result.hasMoreElements()) {
			Object[] all = (Object[])result.nextElement();
			long oid = ((BigDecimal)all[0]).longValue();
			ObjectIdentifier pDeleteClient = ObjectIdentifier.newObjectIdentifier(PClientLinkDeleteRecord.class,oid);
			clientNames.add(all[1].toString());
			resultSet.add(pDeleteClient);
			
			if(clientNames.size() > 0) {
				if(logger.isDebugEnabled()) {
					logger.debug("Categories from deleted links " + clientNames);
				}
				// Besides the deleted links, also collect the deleted clients of those links
				logger.debug("Collecting deleted clients if any");
				// Add clients to be removed
				QuerySpec deleteClientSpec = new QuerySpec();
				idx = deleteClientSpec.addClassList(PClientDeleteRecord.class, false);
				deleteClientSpec.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", idx, false);
				deleteClientSpec.appendWhere(new SearchCondition(PClientDeleteRecord.class,"clientName",
					clientNames.toArray(new String[clientNames.size()]),false,false),new int[]{idx});    			
				WTCollection clientNamesObjects = getOidCollectionFromQuery(deleteClientSpec, PClientDeleteRecord.class);
				if(logger.isTraceEnabled()) {			
					logger.trace("Deleted Clients " + clientNamesObjects);
				}
				resultSet.addAll(clientNamesObjects);
			}
		}				
	}
	
	
	/** Collect deleted definitions 
	 * @param definitionNames  - list of definition names to filter
	 * @param oidCollection - result Oid collection to add
	 * @param catSpec - Specification as per categories
	 * @throws QueryException
	 * @throws WTException
	 */
	static  Set<String>  collectDeletedDefinitions(Set<String> definitionNames, WTCollection oidCollection,
			PreferenceCollectionSpec catSpec) throws QueryException, WTException {


		// The returned set of names is filled only when the instance join was made. Otherwise it
		// is empty even when definitions match.
		if(definitionNames.isEmpty()) {
			logger.error(" collectDeletedDefinitions invoked without definition names");
			return new HashSet<String>(1);
		}
		
		Set<String> deleteDefinitionNames = new HashSet<String>();

		// Look for deleted definitions
		QuerySpec deleteQuerySpec = new QuerySpec();
		int dDefIdx = deleteQuerySpec.addClassList(PDefinitionDeleteRecord.class, false);
		deleteQuerySpec.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", dDefIdx, false);
		boolean classJoined = false;
		boolean instanceClassJoined = false;

		// Add criteria if user or container spec is on
		if(catSpec != null && (catSpec.isContainerSpec() || catSpec.isRawUserSpec())) {
			instanceClassJoined = true;

			int pDIdx = deleteQuerySpec.addClassList(PInstanceDeleteRecord.class, false);
			deleteQuerySpec.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", pDIdx, false);
			deleteQuerySpec.appendSelectAttribute("definitionName", pDIdx, false);
			
            // This join equates definition names across both delete-record tables. Every result
            // row then carries a PInstanceDeleteRecord id and name in columns 1 and 2. The read
            // loop relies on that layout whenever instanceClassJoined is true.
            deleteQuerySpec.appendWhere(new SearchCondition(PDefinitionDeleteRecord.class,"definitionName", 
        			PInstanceDeleteRecord.class, "definitionName"),new int[]{dDefIdx,pDIdx});
            classJoined = true;
			List users = catSpec.getRawUsers();
			WTHashSet containers = catSpec.getContainers();

			// Users take precedence here: containers are ignored when both are set.
			// collectDeletedInstances applies both instead, ANDed together.
			if(!users.isEmpty()) {
				// Scan for instances
				deleteQuerySpec.appendAnd();
				addUserConditionToDeleteInstance(deleteQuerySpec,pDIdx,users);
			} else if(!containers.isEmpty()) {
				deleteQuerySpec.appendAnd();
				// Scan for instances
				addContainersToDeleteInstance(deleteQuerySpec,pDIdx,containers);				
			}


		}

		// And with delete definitions
		if(classJoined) {
			deleteQuerySpec.appendAnd();			
		}

		deleteQuerySpec.appendWhere(new SearchCondition(PDefinitionDeleteRecord.class,"definitionName",
				definitionNames.toArray(new String[definitionNames.size()]),false,false),new int[]{dDefIdx});    			


		
		QueryResult result = PersistenceServerHelper.manager.query(deleteQuerySpec);    	

		while(result.hasMoreElements()) {
			Object[] all = (Object[])result.nextElement();
			// Add definitions
			long deleteDefinition = ((BigDecimal)all[0]).longValue();
			oidCollection.add(ObjectIdentifier.newObjectIdentifier(PDefinitionDeleteRecord.class, deleteDefinition));
			// Columns 1 and 2 exist only when PInstanceDeleteRecord was added to the class list.
			// Reading them otherwise would fail.
			if(instanceClassJoined) {
				long oid = ((BigDecimal)all[1]).longValue();
				// Add Instances
				oidCollection.add(ObjectIdentifier.newObjectIdentifier(PInstanceDeleteRecord.class, oid));
				deleteDefinitionNames.add(all[2].toString());
			}
		}

		if(logger.isTraceEnabled()) {
			logger.trace("Deleted objects "+ oidCollection);
		}
		
		return deleteDefinitionNames;
	}

	/** To fech deleted definition names returned as string.
	 * 
	 * @param definitionNames - name of deleted definition
	 * @return list of structure with deleted definitions
	 * @throws QueryException
	 * @throws WTException
	 */
	static Map<String,ObjectIdentifier> collectDeletedDefinitions(Set<String> definitionNames) throws QueryException, WTException {
		return collectDeletedDefinitions(definitionNames, false);
	}
	
	/** To fech deleted definition names returned as string.
	 * 
	 * @param definitionNames - name of deleted definition
	 * @param filter - when true, all deleted definitions are fetched without a name condition
	 * @return list of structure with deleted definitions
	 * @throws QueryException
	 * @throws WTException
	 */
	static Map<String,ObjectIdentifier> collectDeletedDefinitions(Set<String> definitionNames, boolean filter)
			throws QueryException, WTException {

		// With filter true the name set is ignored and all deleted definitions are returned.
		// Duplicate names keep the last identifier read.
		if(!filter && definitionNames.isEmpty()) {
			logger.error(" collectDeletedDefinitions invoked without definition names");
			return Collections.emptyMap();
		}
		Map<String,ObjectIdentifier> deleteDefinitionNames = new HashMap<String,ObjectIdentifier>();

		// Look for deleted definitions
		QuerySpec deleteQuerySpec = new QuerySpec();

		int dDefIdx = deleteQuerySpec.addClassList(PDefinitionDeleteRecord.class, false);
		deleteQuerySpec.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", dDefIdx, false);
		deleteQuerySpec.appendSelectAttribute("definitionName", dDefIdx, false);

		if(!filter) {                
			deleteQuerySpec.appendWhere(new SearchCondition(PDefinitionDeleteRecord.class,"definitionName",
					definitionNames.toArray(new String[definitionNames.size()]),false,false)
					,new int[]{dDefIdx});
		}

		QueryResult result = PersistenceServerHelper.manager.query(deleteQuerySpec);    	

		while(result.hasMoreElements()) {
			Object[] all = (Object[])result.nextElement();
			// Add definitions
			long deleteDefinition = ((BigDecimal)all[0]).longValue();
			ObjectIdentifier definitionOid = ObjectIdentifier.newObjectIdentifier(PDefinitionDeleteRecord.class,deleteDefinition);			
			// Keyed by definition name, so several delete records with one name leave only one
			// identifier.
			deleteDefinitionNames.put(all[1].toString(),definitionOid);
		}
		if(logger.isDebugEnabled()) {
			logger.debug(" deleted definition names " + deleteDefinitionNames);    			
		}

		return deleteDefinitionNames;

	}

	/** Fetch all Definitions linked to deleted categories
	 * 
	 * @param deleted categories
	 * @return list of definitions
	 */
	static List<String> getDefinitionsForCategories(List<String> deletedCategories) throws WTException {
		List<String> toReturn = new ArrayList<String>();

		QuerySpec qs = new QuerySpec();
		int pdefIdx = qs.addClassList(PreferenceDefinition.class, false);
		int linkIdx = qs.addClassList(PreferenceCategoryDefinition.class, false);
		int catIdx = qs.addClassList(PreferenceCategory.class ,false);

		qs.appendSelectAttribute("name", pdefIdx, false);

		// Join category and link 
		applyJoinCategoryDefinition(qs, pdefIdx, linkIdx,catIdx);        		


		// This completes the AND left open by applyJoinCategoryDefinition. It must stay the next
		// condition appended.
		qs.appendWhere(new SearchCondition(PreferenceCategory.class,"name",deletedCategories.toArray(new String[deletedCategories.size()]),false,false),new int[]{catIdx});       		

		if(logger.isDebugEnabled()) {
			logger.debug("getDefinitionsForCategories query " + qs);
		}

		QueryResult result = PersistenceServerHelper.manager.query(qs);
		while(result.hasMoreElements()) {
			Object[] all = (Object[])result.nextElement();
			// Add definitions
			toReturn.add(all[0].toString());
		}
		if(logger.isDebugEnabled()) {
			logger.debug("getDefinitionsForCategories result " + toReturn);
		}

		return toReturn;

	}

	/** Add join for category and obnjects to be returned
	 * 
	 * @param query  - query spec
	 * @param pdefIdx - definition index
	 * @param linkIdx - link index
	 * @param catIdx - category index
	 * @throws QueryException
	 */
	static void applyJoinCategoryDefinition(QuerySpec query, int pdefIdx,int linkIdx, int catIdx) throws QueryException {
		// The two joins link a definition to its category through the link's A and B role ids. A
		// trailing AND is left open, so every caller must append a condition right after this call
		// or the query is malformed.
		query.appendWhere(new SearchCondition(PreferenceDefinition.class,"thePersistInfo.theObjectIdentifier.id", PreferenceCategoryDefinition.class,"roleAObjectRef.key.id")
		,new int[]{pdefIdx,linkIdx});
		query.appendAnd();
		query.appendWhere(new SearchCondition(PreferenceCategory.class,"thePersistInfo.theObjectIdentifier.id", PreferenceCategoryDefinition.class,"roleBObjectRef.key.id"),new int[]{catIdx,linkIdx});        		
		query.appendAnd();
	}


	/** Collect  and add deleted instances to objectset
	 * 
	 * @param deletedDefinitions - deleted definitions
	 * @param resultSet - oid where results has to be added
	 * @param modifiedPreferenceSpec - Collection specification based on role etc
	 * @param deleteDefinitionNames  - return the deleted definition names
	 * @return  - return filter has been applied
	 * @throws QueryException
	 * @throws WTException
	 */

	static boolean collectDeletedInstances(Set<String> deletedDefinitions, WTCollection resultSet,
			PreferenceCollectionSpec modifiedPreferenceSpec,Set<String> deleteDefinitionNames) throws QueryException, WTException {

		if(deletedDefinitions.isEmpty()) {
			logger.error(" collectDeletedInstances invoked without definition names ");
			return false;
		}
		QuerySpec deleteQuerySpec = new QuerySpec();
		int pIdx = deleteQuerySpec.addClassList(PInstanceDeleteRecord.class, false);
		deleteQuerySpec.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", pIdx, false);
		deleteQuerySpec.appendSelectAttribute("definitionName", pIdx, false);
		// Append all definition names
		deleteQuerySpec.appendWhere(new SearchCondition(PInstanceDeleteRecord.class,"definitionName",
				deletedDefinitions.toArray(new String[deletedDefinitions.size()]),false,false),new int[]{pIdx});    			

		boolean filter = false;
		// When a user or container filter applies, the method returns true and records the
		// definition names of matched rows. Without one, all instances of the given definitions
		// match and no names are recorded.
		if(modifiedPreferenceSpec.isRawUserSpec() || modifiedPreferenceSpec.isContainerSpec()) {
			List users = modifiedPreferenceSpec.getRawUsers();
			WTHashSet containers = modifiedPreferenceSpec.getContainers();

			// Set filter
			filter = true;
			// Unlike collectDeletedDefinitions, users and containers are both applied here, each
			// ANDed to the definition-name condition.
			if(!users.isEmpty()) {
				// AND previous definition condition
				deleteQuerySpec.appendAnd();
				// Scan for instances
				addUserConditionToDeleteInstance(deleteQuerySpec, pIdx, users);
			} 
			// The container group begins with its own OR chain, so ANDing it after the user
			// group's ORs relies on QuerySpec grouping appended conditions.
			if(!containers.isEmpty()){
				// AND previous definition condition
				deleteQuerySpec.appendAnd();
				// Scan for instances
				addContainersToDeleteInstance(deleteQuerySpec,pIdx,containers);
			}


		}
		// The exclusion conditions use the negating form of the in-list condition, so rows whose
		// instanceType or visibility is among the listed values are dropped. Those values are
		// compared as strings.
		if(modifiedPreferenceSpec.isExcludeInstance()) {
			// AND operator added only when applicable
			if(modifiedPreferenceSpec.isFilteronInstanceType()) {
				// Exclude those
				String[] excludeInstanceTypes = new String[modifiedPreferenceSpec.getInstanceType().size()];
				int i = 0;
				for(Iterator<Integer> instanceItr = modifiedPreferenceSpec.getInstanceType().iterator(); instanceItr.hasNext();) {
					Integer instanceIdentifier = instanceItr.next();
					excludeInstanceTypes[i] = String.valueOf(instanceIdentifier);
					++i;					
				}           			
				deleteQuerySpec.appendAnd();
				deleteQuerySpec.appendWhere(new SearchCondition(PInstanceDeleteRecord.class,"instanceType", excludeInstanceTypes,true,true),new int[]{pIdx});        			
			}
			if(modifiedPreferenceSpec.isFilterOnVisibility()) {
				// Exclude those
				String[] visibilities = new String[modifiedPreferenceSpec.getVisibility().size()];
				int i=0;
				for(Iterator<Integer> visibilityItr = modifiedPreferenceSpec.getVisibility().iterator(); visibilityItr.hasNext();) {
					Integer visibility = visibilityItr.next();
					visibilities[i] = String.valueOf(visibility);
					++i;
				}    			
				deleteQuerySpec.appendAnd();
				deleteQuerySpec.appendWhere(new SearchCondition(PInstanceDeleteRecord.class,"visibility",
						visibilities,true,true),new int[]{pIdx});        			
			}
		}
		if(logger.isDebugEnabled()) {
			logger.debug("collectDeletedInstances query " + deleteQuerySpec);
		}
		QueryResult result = PersistenceHelper.manager.find(deleteQuerySpec);

		while(result.hasMoreElements()) {
			Object[] all = (Object[])result.nextElement();
			long oid = ((BigDecimal)all[0]).longValue();
			resultSet.add(ObjectIdentifier.newObjectIdentifier(PInstanceDeleteRecord.class,oid));
			if(filter) {
				deleteDefinitionNames.add(all[1].toString());  
			} 
		}
		
		if(logger.isDebugEnabled()) {
			logger.debug("Deleted names found " + deleteDefinitionNames);
		}

		return filter;
	}

	/** Add user condition for delete Instances
	 *  
	 * @param deleteQuerySpec  - queryspec
	 * @param pIdx  - index
	 * @param users  - users and ufid
	 * @throws QueryException
	 */
	static void addUserConditionToDeleteInstance(QuerySpec deleteQuerySpec,
			int pIdx, List<WTUser> users) throws QueryException {

		Map<String,List<String>>  userInformation = new HashMap<String,List<String>>();
		populateUserInformation(userInformation, users);

		// Name, email and UFID conditions are ORed, so a record matching any one identifying field
		// qualifies. The caller's preceding AND then binds to the first of them under QuerySpec
		// grouping.
		List<String> userNames = userInformation.get(NAME);
		boolean previousConditionUsed = false;
		if(userNames != null && !userNames.isEmpty()) {
			deleteQuerySpec.appendWhere(new SearchCondition(PInstanceDeleteRecord.class,"userName",userNames.toArray(new String[userNames.size()]),false,false),new int[]{pIdx});
			previousConditionUsed = true;
		}

		List<String> userEmails = userInformation.get(EMAIL);

		if(userEmails != null &&  !userEmails.isEmpty()) {
			SearchCondition emailConditon = new SearchCondition(PInstanceDeleteRecord.class,"userEmail",userEmails.toArray(new String[userEmails.size()]),false,false);
			// Earlier condition and insert OR
			if(previousConditionUsed) {
				deleteQuerySpec.appendOr();				
			}
			deleteQuerySpec.appendWhere(emailConditon,new int[]{pIdx});
			previousConditionUsed = true;
		}

		List<String> userUfid = userInformation.get(UFID);
		if(userUfid != null && !userUfid.isEmpty()) {
			SearchCondition emailConditon = new SearchCondition(PInstanceDeleteRecord.class,"userUfid",userUfid.toArray(new String[userUfid.size()]),false,false);
			// Add conditon with OR
			if(previousConditionUsed) {
				deleteQuerySpec.appendOr();				
			}
			deleteQuerySpec.appendWhere(emailConditon,new int[]{pIdx});    				
			previousConditionUsed = true;
		} 
	}

	/** Add user to mvp
	 * 
	 * @param deleteQuerySpec
	 * @param pIdx
	 * @param users
	 * @throws QueryException
	 */
	static void addUserConditionToDeleteMVPInstance(QuerySpec deleteQuerySpec,
			int pIdx, List<WTUser> users) throws QueryException {

		Map<String,List<String>>  userInformation = new HashMap<String,List<String>>();
		populateUserInformation(userInformation, users);

		List<String> userNames = userInformation.get(NAME);
		boolean previousConditionUsed = false;
		if(userNames != null && !userNames.isEmpty()) {
			deleteQuerySpec.appendWhere(new SearchCondition(MVPInstanceDeleteRecord.class,"userName",
					userNames.toArray(new String[userNames.size()]),false,false),new int[]{pIdx});
			previousConditionUsed = true;
		}

		List<String> userEmails = userInformation.get(EMAIL);

		if(userEmails != null &&  !userEmails.isEmpty()) {
			SearchCondition emailConditon = new SearchCondition(MVPInstanceDeleteRecord.class,"userEmail",
					userEmails.toArray(new String[userEmails.size()]),false,false);
			// Earlier condition and insert OR
			if(previousConditionUsed) {
				deleteQuerySpec.appendOr();				
			}
			deleteQuerySpec.appendWhere(emailConditon,new int[]{pIdx});
			previousConditionUsed = true;
		}

		List<String> userUfid = userInformation.get(UFID);
		if(userUfid != null && !userUfid.isEmpty()) {
			SearchCondition emailConditon = new SearchCondition(MVPInstanceDeleteRecord.class,"userUfid",
					userUfid.toArray(new String[userUfid.size()]),false,false);
			// Add conditon with OR
			if(previousConditionUsed) {
				deleteQuerySpec.appendOr();				
			}
			deleteQuerySpec.appendWhere(emailConditon,new int[]{pIdx});    				
			previousConditionUsed = true;
		}

	}

	/** Populate user information
	 * 
	 * @param userInformation -  Map to populate
	 * @param users - user information from wtuser
	 */
	static void populateUserInformation(Map<String, List<String>> userInformation, List<WTUser> users) {
		// Map keys are created only when at least one user has that field, so readers must treat a
		// missing key as an empty list.
		for(WTUser user:users) {
			if(user.getName() != null) {
				if(userInformation.containsKey(NAME)) {
					userInformation.get(NAME).add(user.getName());
				} else {
					List<String> userList = new ArrayList<String>();
					userList.add(user.getName());
					userInformation.put(NAME, userList);
				}
			}
			if(user.getEmailid() != null) {
				if(userInformation.containsKey(EMAIL)) {
					userInformation.get(EMAIL).add(user.getEmailid());
				} else {
					List<String> userEmailList = new ArrayList<String>();
					userEmailList.add(user.getEmailid());
					userInformation.put(EMAIL, userEmailList);
				}    				
			}
			if(user.getUfid() != null) {
				if(userInformation.containsKey(UFID)) {
					userInformation.get(UFID).add(user.getUfid());
				} else {
					List<String> ufidList = new ArrayList<String>();
					ufidList.add(user.getUfid());
					userInformation.put(UFID, ufidList);    						
				}    				
			}
		}
	}

	/** Add Containers to collection
	 * 
	 * @param deleteQuerySpec
	 * @param pIdx
	 * @param containers
	 * @throws WTException
	 * @throws QueryException
	 */
	static void addContainersToDeleteInstance(QuerySpec deleteQuerySpec, int pIdx, WTHashSet containers)
	throws WTException, QueryException {

		// The exchange container stands for the organization level. It is matched by instanceType
		// 2 rather than by path, and then ORed with the path condition. The caller supplies the
		// surrounding AND, so the whole group should stay together as one condition.
		boolean isOrganizationAdded = containers.contains(WTContainerHelper.getExchangeRef());
		boolean previousconditionUsed = false;
		if(isOrganizationAdded) {

			deleteQuerySpec.appendWhere(new SearchCondition(PInstanceDeleteRecord.class,"instanceType","=",
					String.valueOf(2)),new int[]{pIdx});
			previousconditionUsed = true;

		}
		
		
		// An empty path list leaves only the organization condition. With neither, nothing is
		// appended after the caller's AND.
		List<String> containerPaths = BACCollectionSvrHelper.getContainerPaths(containers);
		
		if(!containerPaths.isEmpty()) {
			if(previousconditionUsed)
				deleteQuerySpec.appendOr();
			deleteQuerySpec.appendWhere(new SearchCondition(PInstanceDeleteRecord.class,"containerPath",
					containerPaths.toArray(new String[containerPaths.size()]),false,false),new int[]{pIdx});            			
		}
	}

	/** Add Containers to collection
	 * 
	 * @param deleteQuerySpec
	 * @param pIdx
	 * @param containers
	 * @throws WTException
	 * @throws QueryException
	 */
	static void addContainersToDeleteMVPInstance(QuerySpec deleteQuerySpec,
			int pIdx, WTHashSet containers)	throws WTException, QueryException {

		boolean isOrganizationAdded = containers.contains(WTContainerHelper.getExchangeRef());
		boolean previousconditionUsed = false;
		if(isOrganizationAdded) {

			deleteQuerySpec.appendWhere(new SearchCondition(MVPInstanceDeleteRecord.class,"instanceType","=",
					String.valueOf(2)),new int[]{pIdx});
			previousconditionUsed = true;

		}
		
		List<String> containerPaths = BACCollectionSvrHelper.getContainerPaths(containers);
		if(!containerPaths.isEmpty()) {
			
			if(previousconditionUsed)
				deleteQuerySpec.appendOr();
			deleteQuerySpec.appendWhere(new SearchCondition(MVPInstanceDeleteRecord.class,"containerPath",
					containerPaths.toArray(new String[containerPaths.size()]),false,false),new int[]{pIdx});            			
		}

	}

	/**
	 * @param names
	 * @return Names of Definition with its case sensitive values
	 * @throws WTException 
	 */
	static Set<String>  getDefinitions(Set<String> names) throws WTException {
		return getDefinitions(names,false);
	}
	
	/**
	 * @param names
	 * @param filter - when true, all definition names are fetched
	 * @return Names of Definition with its case sensitive values
	 * @throws WTException 
	 */
	static Set<String>  getDefinitions(Set<String> names,boolean filter) throws WTException {

		// Do a quick return
		Set<String> deleteDefinitionNames = new HashSet<String>();

		// With filter true all definition names are returned and the names argument may be null.
		if(!filter && (names == null || names.isEmpty())) {
			logger.error("Preference definition name query called without names");
			return deleteDefinitionNames;
		}

		QuerySpec qs = new QuerySpec();
		int idx = qs.addClassList(PreferenceDefinition.class, false);
		qs.appendSelectAttribute("name", idx, false);

		if(!filter) {
			// The returned names are the stored spellings. That is how the input names can be
			// resolved to the case used in the database.
			qs.appendWhere(new SearchCondition(PreferenceDefinition.class,"name",names.toArray(new String[names.size()]),false,false),new int[]{idx});
		}

		QueryResult result = PersistenceHelper.manager.find(qs);
		while(result.hasMoreElements()) {
			Object[] all = (Object[])result.nextElement();
			deleteDefinitionNames.add(all[0].toString());
		}
		if(logger.isDebugEnabled()) {
			logger.debug(" Result getDefinitions " + deleteDefinitionNames);
		}
		return deleteDefinitionNames;
	}

	/**  Collect Mulit Valued preferences from Delete records
	 * 
	 * @param definitionNames
	 * @param resultSet
	 * @param userSpec
	 * @param removedDefintionNames   - removed defintion names
	 * @return filter has been applied
	 * @throws WTException
	 */
	static boolean collectDeletedMultiValuedInstances(Set<String> definitionNames,
			WTCollection resultSet, PreferenceCollectionSpec userSpec,Set<String> removedDefintionNames) throws WTException {

		if(definitionNames.isEmpty()) {
			logger.error(" collectDeletedMultiValuedInstances invoked without names");

			return false;
		}
		QuerySpec multiDeleteQuerySpec = new QuerySpec();
		int pDelIdx = multiDeleteQuerySpec.addClassList(MVPInstanceDeleteRecord.class, false);
		multiDeleteQuerySpec.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", pDelIdx, false);
		multiDeleteQuerySpec.appendSelectAttribute("definitionName", pDelIdx, false);
		multiDeleteQuerySpec.appendWhere(
				new SearchCondition(MVPInstanceDeleteRecord.class,
						"definitionName",
						definitionNames.toArray(new String[definitionNames.size()]),false),new int[]{pDelIdx});

		boolean filter = false;
		// Cover the case for user and container
		if(userSpec.isRawUserSpec() || userSpec.isContainerSpec()) {
			List users = userSpec.getRawUsers();
			WTHashSet containers = userSpec.getContainers();
			filter = true;
			// As in collectDeletedInstances, users and containers are each ANDed in, not chosen
			// between.
			if(!users.isEmpty()) {
				multiDeleteQuerySpec.appendAnd();
				// Scan for instances
				addUserConditionToDeleteMVPInstance(multiDeleteQuerySpec,pDelIdx,users);
			}
			if(!containers.isEmpty()) {
				multiDeleteQuerySpec.appendAnd();				
				addContainersToDeleteMVPInstance(multiDeleteQuerySpec,pDelIdx,containers);
			}
		} 
		QueryResult result = PersistenceHelper.manager.find(multiDeleteQuerySpec);

		while(result.hasMoreElements()) {
			Object[] all = (Object[])result.nextElement();
			long oid = ((BigDecimal)all[0]).longValue();
			resultSet.add(ObjectIdentifier.newObjectIdentifier(MVPInstanceDeleteRecord.class,oid));
			if(filter) {
				removedDefintionNames.add(all[1].toString());
			} 
		}    			
		if(logger.isTraceEnabled()) {
			logger.trace("Deleted Multi valued instances " +removedDefintionNames);
		}
		return filter;
	}

	/**
	 * The appended condition is the negating in-list form, so listed instance types are excluded.
	 * An AND is always added first, so the query must already hold a condition.
	 */
	static void appendInstanceTypeFilterCondition(QuerySpec qs,	int ppiIdx,PreferenceCollectionSpec catSpec)throws WTException {

		Integer[] instanceTypeArray = catSpec.getInstanceType().toArray(new Integer[0]);

		//creating an "AND".
		qs.appendAnd();
		qs.appendWhere(new SearchCondition(PreferenceInstance.class,"instanceType", instanceTypeArray,true), new int[]{ppiIdx});

	}

	/**
	 * Listed visibilities are excluded from matching definitions. This needs a preceding condition
	 * for the leading AND.
	 */
	static void appendvisibilityFilterCondition(QuerySpec qs,	int pdIdx,PreferenceCollectionSpec catSpec) throws WTException {

		Integer[] visibilityArray = catSpec.getVisibility().toArray(new Integer[0]);

		//creating an "AND".
		qs.appendAnd();
		qs.appendWhere(new SearchCondition(PreferenceDefinition.class,"visibility", visibilityArray,true), new int[]{pdIdx});
	}
}
