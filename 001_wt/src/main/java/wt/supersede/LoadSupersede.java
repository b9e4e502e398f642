package wt.supersede;

import com.ptc.core.lwc.server.LoadAttValues;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.iba.value.IBAHolder;
import wt.iba.value.service.LoadValue;
import wt.identity.DisplayIdentification;
import wt.identity.IdentityFactory;
import wt.load.LoadServerHelper;
import wt.method.MethodContext;
import wt.part.WTPartMaster;
import wt.pds.StatementSpec;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionHelper;
import wt.type.TypeManaged;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;
import wt.vc.Mastered;

/**
 * Loader entry points for supersede relationships. A create block runs beginCreateSupersede, then
 * any number of createSuperseded/createSuperseding rows, then endCreateSupersede. An update block
 * runs beginUpdateSupersede, then addSupersede/deleteSupersede rows, then endUpdateSupersede.
 * State between rows lives in the loader cache under the keys below. Every entry point returns
 * true. Failures are reported only through loader messages.
 */
public class LoadSupersede {
	/**
	 * Cache keys shared by the begin, row and end methods of one block. The end methods remove
	 * them so the next block starts empty.
	 */
	private static final String SUPERSEDEGROUP_CACHE_KEY = "SUPERSEDEGROUP_CACHE_KEY:";
	private static final  String SUPERSEDED_COLLECTION_CACHE_KEY  = "SUPERSEDED_COLLECTION_CACHE_KEY:";
	private static final String SUPERSEDING_COLLECTION_CACHE_KEY  = "SUPERSEDING_COLLECTION_CACHE_KEY:";
	private static final String SUPERSEDE_LINKS_ADD_COLLECTION_CACHE_KEY = "SUPERSEDE_LINKS_ADD_COLLECTION_CACHE_KEY:";
	private static final String SUPERSEDE_LINKS_DELETE_COLLECTION_CACHE_KEY = "SUPERSEDE_LINKS_DELETE_COLLECTION_CACHE_KEY:";
	

	/**
	 * Number tokens are read as required and name tokens as optional. A blank value is treated as
	 * absent.
	 */
	private static final String SUPERSEDED_NUMBER = "supersededNumber";//Obligatorio
	private static final String SUPERSEDED_NAME = "supersededName";//Opcional
	private static final String SUPERSEDING_NUMBER = "supersedingNumber";//Obligatorio
	private static final String SUPERSEDING_NAME = "supersedingName";//Opcional

	private static final String RESOURCE = "wt.supersede.supersedeResource";
	
	
	 /**
	   * Create a SupersedeGroup instance.
	   * Following that, link objects will be added to the group by processing records in the input stream.
	   **/
	public static boolean beginCreateSupersede(Hashtable hashtableFromTokens,Hashtable attValuesTable,Vector attValVector){

		//clear vc load load cache values for soft attributes if they are set;
		clearCachedSoftAttributeDirectives();


		try{

			// Both master collections must exist before any createSuperseded/createSuperseding
			// row. Those rows do nothing while either collection is missing.
			initCacheSupersedeCollections();

			SupersedeGroup grp = createSupersedeGroupObject();	

			//cache the group
			cacheSupersedeGroup(grp); 

			//establish the current IBA holder to listen for IBA soft attribute value events
			if (grp instanceof IBAHolder) {
				// Registering the group lets later soft-attribute rows in this block apply values
				// to it before endCreateSupersede persists it.
				LoadValue.establishCurrentIBAHolder(grp);
			}

			//establish the current typemanaged to listen for TypeManaged value events. 
			if (grp instanceof TypeManaged) {
				LoadAttValues.establishCurrentTypeManaged(grp);
			}
		}catch(WTException e){
			// The failure is only logged. The block continues, and with no cached group or
			// collections endCreateSupersede reports SUPERSEDE_RELATION_FAILED.
			e.printStackTrace();
			printLoaderMessage("\nbeginCreateSupersede failed.");

		}

		return true;

	}
	
	 /**
	   * This method only locates the WTPartMaster that will be used as the RoleAObject of a SupersedeLink object.
	   * Link creation/save will occur in the endCreateSupersede method.
	   **/
	public static boolean createSuperseded(Hashtable hashtableFromTokens, Hashtable attValuesTable, Vector attValVector){
		String errorPrefix = "createSuperseded Failed: ";
		try {

			WTCollection supersededCol = getCachedSupersededMasterCollection();
			WTCollection supersedingCol = getCachedSupersedingMasterCollection();

			Mastered supersededMaster = null;

			// A null collection means the block was never begun, or an earlier row removed it
			// because a master was not found. No lookup is done in that case.
			if(supersededCol!=null && supersedingCol!=null)
			{
				String supersededNumber =  getValue(SUPERSEDED_NUMBER,hashtableFromTokens,attValuesTable,true);
				String supersededName =  getValue(SUPERSEDED_NAME,hashtableFromTokens,attValuesTable,false);


				// This value is never read.
				String supersededNameLogVal="";


				if(supersededNumber!=null)
				{
					supersededMaster = getMaster(supersededNumber, supersededName);
					if(supersededMaster == null)
					{
						printLoaderMessage(errorPrefix+WTMessage.getLocalizedMessage(RESOURCE, "LOAD_SUPERSEDED_NOT_FOUND", new Object[]{supersededNumber, supersededName==null ? "" : supersededName}));
					}

				}

			}

			// A null master removes the whole superseded collection. One unresolved row therefore
			// makes endCreateSupersede fail for the entire group, not just skip that row.
			cacheSupersededMasterCollection(supersededMaster);


		} catch (WTPropertyVetoException e) {
			printLoaderMessage(errorPrefix+e.getLocalizedMessage());
			e.printStackTrace();
		}catch (WTException e) {

			printLoaderMessage(errorPrefix+e.getLocalizedMessage());
			e.printStackTrace();

		}

		return true;
	}
	
	 /**
	   * This method only locates the WTPartMaster that will be used as the RoleBObject of a SupersedeLink object.
	   * Link creation/save will occur in the endCreateSupersede method.
	   **/
	public static boolean createSuperseding(Hashtable hashtableFromTokens, Hashtable attValuesTable, Vector attValVector){
		String errorPrefix = "createSuperseding Failed: ";
		try {

			WTCollection supersededCol = getCachedSupersededMasterCollection();
			WTCollection supersedingCol = getCachedSupersedingMasterCollection();

			Mastered supersedingMaster = null;

			// Same guard as createSuperseded. Both collections must still be present.
			if(supersededCol!=null && supersedingCol!=null)
			{
				String supersedingNumber =  getValue(SUPERSEDING_NUMBER,hashtableFromTokens,attValuesTable,true);
				String supersedingName =  getValue(SUPERSEDING_NAME,hashtableFromTokens,attValuesTable,false);


				String supersedingNameLogVal="";


				if(supersedingNumber!=null)
				{
					supersedingMaster = getMaster(supersedingNumber, supersedingName);
					if(supersedingMaster == null)
					{
						printLoaderMessage(errorPrefix+WTMessage.getLocalizedMessage(RESOURCE, "LOAD_SUPERSEDING_NOT_FOUND", new Object[]{supersedingNumber, supersedingName==null ? "" : supersedingName}));
					}

				}

			}
			// As in createSuperseded, a null master removes the superseding collection and
			// invalidates the whole block.
			cacheSupersedingMasterCollection(supersedingMaster);

		} catch (WTPropertyVetoException e) {
			printLoaderMessage(errorPrefix+e.getLocalizedMessage());
			e.printStackTrace();
		}catch (WTException e) {

			printLoaderMessage(errorPrefix+e.getLocalizedMessage());
			e.printStackTrace();

		}

		return true;
	}
	
	 /**
	   * This method creates Supersede link objects from the data collected
	   * in the beginCreateSupersede method and createSuperseded/createSuperseding methods.
	   **/
	public static boolean endCreateSupersede(Hashtable hashtableFromTokens,Hashtable attValuesTable,Vector attValVector){
		String errorPrefix = "endCreateSupersede Failed: ";
	
		try {

			
			WTCollection supersededCol = getCachedSupersededMasterCollection();
			WTCollection supersedingCol = getCachedSupersedingMasterCollection();

			// Both collections must be present and non-empty. A block with no superseding rows, or
			// one where a lookup failed, creates nothing.
			if(isSupersedeCollectionsValid(supersededCol,supersedingCol)){
			
				SupersedeGroup grp = getCachedSupersededGroup();

				if(grp!=null){
					SupersedeGroup superSedeGroup;
					try {
						// Saves one link per superseded/superseding pair. For example, 2
						// superseded and 3 superseding masters give 6 links.
						superSedeGroup = createSupersede(supersededCol, supersedingCol, grp);
						// If attribute-value rows were loaded, the registered TypeManaged object
						// replaces the returned group. It is then marked verified and modified so
						// those values are persisted.
						if(Boolean.TRUE.equals(MethodContext.getContext().get("csvLoadValue key"))){
							superSedeGroup = (SupersedeGroup) LoadAttValues.getCurrentTypeManaged();
							superSedeGroup.getPersistInfo().setVerified(true);
							PersistenceHelper.manager.modify(superSedeGroup);
						}
						// Soft (IBA) attribute values are applied after the links are saved, then
						// the group is saved again.
						if(Boolean.TRUE.equals(MethodContext.getContext().get("csvIBAValue load directive was used"))){
								superSedeGroup = (SupersedeGroup)LoadValue.applySoftAttributes(superSedeGroup);
								superSedeGroup.getPersistInfo().setVerified(true);
								PersistenceHelper.manager.save(superSedeGroup);
						}
					} catch (WTException e) {
						// Rewrapped so the outer handler logs it together with
						// SUPERSEDE_RELATION_FAILED.
						throw new WTException(e);
					}
				}
				else{
					printLoaderMessage(errorPrefix+WTMessage.getLocalizedMessage(RESOURCE, "SUPERSEDE_RELATION_FAILED"));
				}
			}
			else{
				printLoaderMessage(errorPrefix+WTMessage.getLocalizedMessage(RESOURCE, "SUPERSEDE_RELATION_FAILED"));
			}
		
		} catch (WTException e) {
			printLoaderMessage(e.getLocalizedMessage()+"\n"+errorPrefix+WTMessage.getLocalizedMessage(RESOURCE, "SUPERSEDE_RELATION_FAILED"));
			e.printStackTrace();
		}catch(Exception e){
			printLoaderMessage(errorPrefix+e.getMessage());
			e.printStackTrace();
		}finally{
			LoadValue.endIBAContainer();
			clearCachedSoftAttributeDirectives();
			clearCachedSupersedeCollections();
		}


		
		return true;
	}
	
	 /**
	   * This method removes a existing supersede relationship
	   * @param hashtableFromTokens the hashtable of attribute/value pairs
	   **/
	public static boolean removeSupersede(Hashtable hashtableFromTokens,Hashtable attValuesTable,Vector attValVector){
		
		String errorPrefix = "removeSupersede Failed: ";
		
		try {
			String supersededNumber =  getValue(SUPERSEDED_NUMBER,hashtableFromTokens,attValuesTable,true);
			String supersededName =  getValue(SUPERSEDED_NAME,hashtableFromTokens,attValuesTable,false);
			String supersedingNumber =  getValue(SUPERSEDING_NUMBER,hashtableFromTokens,attValuesTable,true);
			String supersedingName =  getValue(SUPERSEDING_NAME,hashtableFromTokens,attValuesTable,false);



			String supersededNameLogVal="";


			// Both numbers are required. Names only narrow the part lookup.
			if(supersededNumber!=null && supersedingNumber!=null)
			{
				Mastered supersededMaster = getMaster(supersededNumber, supersededName);
				Mastered supersedingMaster = getMaster(supersedingNumber, supersedingName);

				// The order is superseded number, superseded name, superseding number, superseding
				// name, matching the resource message placeholders.
				String[] messageArgs = {supersededNumber, supersededName==null ? "" : supersededName, supersedingNumber, supersedingName==null ? "" : supersedingName};

				if(supersededMaster!=null && supersedingMaster!=null)
				{

					//see if supersedeLink can be found							
					SupersedeLink supersedeLink= getSupersedeLink(supersededMaster, supersedingMaster);
					if(supersedeLink!=null)
					{
						// The whole group of the found link is removed, not just this link. Any
						// other links in that group go too.
						SupersedeGroup grp = supersedeLink.getGroup();
						WTCollection removeObjs = new WTArrayList();
						removeObjs.add(grp);
						SupersedeHelper.service.removeSupersede(removeObjs);


					}
					else{
						String rDisplayIdentifier = getDisplayIdentifier( supersededMaster);                                          
						String lDisplayIdentifier = getDisplayIdentifier(supersedingMaster);
						// Display identities replace the first two message arguments only when
						// both could be resolved. Otherwise the raw numbers and names stay.
						if( rDisplayIdentifier!=null && lDisplayIdentifier!=null){
							messageArgs[0] = rDisplayIdentifier;
							messageArgs[1] = lDisplayIdentifier;

						}

						printLoaderMessage(errorPrefix+WTMessage.getLocalizedMessage(RESOURCE, "NO_SUPERSEDE_RELATION_BETWEEN_OBJECTS", messageArgs));
					}
				}
				else{

					printLoaderMessage(errorPrefix+WTMessage.getLocalizedMessage(RESOURCE, "SUPERSEDE_OBJECTS_NOT_FOUND", messageArgs));

				}


			}
			else{

				printLoaderMessage("removeSupersede Failed.");
			}


		} catch (WTException e) {
			printLoaderMessage(errorPrefix+e.getLocalizedMessage());
			e.printStackTrace();
		}catch(Exception e){
			printLoaderMessage(errorPrefix+e.getMessage());
			e.printStackTrace();
		}

		return true;

	}
	
	 /**
	   * Find the SupersedeGroup object associated with the input records, and cache it for subsequent processing (i.e. addSupersede and deleteSupersede).
	   **/
	public static boolean beginUpdateSupersede(Hashtable hashtableFromTokens,Hashtable attValuesTable,Vector attValVector){

		String errorPrefix="beginUpdateSupersede Failed: ";

		try {

			//clear vc load load cache values for soft attributes if they are set;
			clearCachedSoftAttributeDirectives();

			// Fresh empty add and delete sets are stored for this block.
			// addSupersede/deleteSupersede do nothing unless these and the group are cached.
			initCacheUpdateSupersedeCollections();

			String supersededNumber =  getValue(SUPERSEDED_NUMBER,hashtableFromTokens,attValuesTable,true);
			String supersededName =  getValue(SUPERSEDED_NAME,hashtableFromTokens,attValuesTable,false);
			String supersedingNumber =  getValue(SUPERSEDING_NUMBER,hashtableFromTokens,attValuesTable,true);
			String supersedingName =  getValue(SUPERSEDING_NAME,hashtableFromTokens,attValuesTable,false);




			// A null number makes getMaster return null, which leads to the
			// SUPERSEDE_OBJECTS_NOT_FOUND message below.
			Mastered supersededMaster = getMaster(supersededNumber, supersededName);
			Mastered supersedingMaster = getMaster(supersedingNumber, supersedingName);

			String[] messageArgs = {supersededNumber, supersededName==null ? "" : supersededName, supersedingNumber, supersedingName==null ? "" : supersedingName};

			SupersedeGroup supersedeGroup= null;

			if(supersededMaster!=null && supersedingMaster!=null)
			{

				//see if supersedeLink can be found
				supersedeGroup=null;
				SupersedeLink supersedeLink= getSupersedeLink(supersededMaster, supersedingMaster);
				if(supersedeLink!=null)
				{

					
					// The group of the first matching link becomes the target for the following
					// add/delete rows and attribute rows.
					supersedeGroup = supersedeLink.getGroup();
					//establish the current IBA holder to listen for IBA soft attribute value events
					if (supersedeGroup instanceof IBAHolder) {
						LoadValue.establishCurrentIBAHolder(supersedeGroup);
					}

					//establish the current typemanaged to listen for TypeManaged value events. 
					if (supersedeGroup instanceof TypeManaged) {
						LoadAttValues.establishCurrentTypeManaged(supersedeGroup);
					}

				}
				else{
					String rDisplayIdentifier = getDisplayIdentifier( supersededMaster);                                         
					String lDisplayIdentifier = getDisplayIdentifier(supersedingMaster);
					if( rDisplayIdentifier!=null && lDisplayIdentifier!=null){
						messageArgs[0] = rDisplayIdentifier;
						messageArgs[1] = lDisplayIdentifier;	
					}
					printLoaderMessage(errorPrefix+WTMessage.getLocalizedMessage(RESOURCE, "NO_SUPERSEDE_RELATION_BETWEEN_OBJECTS", messageArgs));
				}
			}
			else{

				printLoaderMessage(errorPrefix+WTMessage.getLocalizedMessage(RESOURCE, "SUPERSEDE_OBJECTS_NOT_FOUND", messageArgs));

			}

			//cache the group
			cacheSupersedeGroup(supersedeGroup);


		} catch (WTException e) {
			printLoaderMessage(errorPrefix+e.getLocalizedMessage());
			e.printStackTrace();
		}catch(Exception e){
			printLoaderMessage(errorPrefix+e.getMessage());
			e.printStackTrace();
		}

		return true;
	}
	
	 /**
	   * This method locates the WTPartMasters for Role A and Role B and creates a SupersedeLink object for the cached group.
	   * If both WTPartMasters are found, the SupersedeLink object is cached.
	   * Operation order: This method should only be called after beginUpdateSupersede().
	   * Link save will occur in the endUpdateSupersede method.
	   **/
	public static boolean addSupersede(Hashtable hashtableFromTokens,Hashtable attValuesTable,Vector attValVector){
		String errorPrefix="addSupersede Failed: ";

		try {
			SupersedeGroup supersededGroup  = getCachedSupersededGroup();
			WTCollection supersedeLinksAdd = getCachedSupersedeLinksAddCollection();
			WTCollection supersedeLinksDelete = getCachedSupersedeLinksDeleteCollection();
			
			SupersedeLink newSupersedeLink =null;
			
			// All three cache entries must exist, which is only the case after a successful
			// beginUpdateSupersede.
			if(supersededGroup!=null && supersedeLinksAdd!=null && supersedeLinksDelete!=null){
				
				String supersededNumber =  getValue(SUPERSEDED_NUMBER,hashtableFromTokens,attValuesTable,true);
				String supersededName =  getValue(SUPERSEDED_NAME,hashtableFromTokens,attValuesTable,false);
				String supersedingNumber =  getValue(SUPERSEDING_NUMBER,hashtableFromTokens,attValuesTable,true);
				String supersedingName =  getValue(SUPERSEDING_NAME,hashtableFromTokens,attValuesTable,false);





				Mastered supersededMaster = null;
				Mastered supersedingMaster = null;

				

				if(supersededNumber!=null && supersedingNumber!=null){

					supersededMaster = getMaster(supersededNumber, supersededName);
					supersedingMaster = getMaster(supersedingNumber, supersedingName);

					if(supersededMaster!=null && supersedingMaster!=null){
						// The link is built against the cached group but not saved here. Saving
						// happens in endUpdateSupersede.
						newSupersedeLink  = createSupersedeLink(supersededMaster, supersedingMaster);
						
					}
					else{
						String[] messageArgs = {supersededNumber, supersededName==null ? "" : supersededName, supersedingNumber, supersedingName==null ? "" : supersedingName};
						printLoaderMessage(errorPrefix+WTMessage.getLocalizedMessage(RESOURCE, "SUPERSEDE_OBJECTS_NOT_FOUND", messageArgs));
					}

				}
				
				
			}
			
			// A null link removes the add collection. Later add rows are then ignored, and
			// endUpdateSupersede reports SUPERSEDE_RELATION_FAILED instead of saving or deleting
			// anything.
			cacheSupersedeLinksAddCollection(newSupersedeLink);
			
		} catch (WTException e) {
			printLoaderMessage(errorPrefix+e.getLocalizedMessage());
			e.printStackTrace();
		}catch(Exception e){
			printLoaderMessage(errorPrefix+e.getMessage());
			e.printStackTrace();
		}
		return true;
	}
	

	/**
	   * This method locates the SupersedeLink between the WTPartMasters for Role A and Role B.
	   * If the link is found, it is cached for deletion.
	   * Operation order: This method should only be called after beginUpdateSupersede().
	   * Link deletion will occur in the endUpdateSupersede method.
	   **/
	public static boolean deleteSupersede(Hashtable hashtableFromTokens,Hashtable attValuesTable,Vector attValVector){
		String errorPrefix="deleteSupersede Failed: ";

		try {
			SupersedeGroup supersededGroup  = getCachedSupersededGroup();
			WTCollection supersedeLinksAdd = getCachedSupersedeLinksAddCollection();
			WTCollection supersedeLinksDelete = getCachedSupersedeLinksDeleteCollection();
			
			
			
			if(supersededGroup!=null && supersedeLinksAdd!=null && supersedeLinksDelete!=null){
				
				String supersededNumber =  getValue(SUPERSEDED_NUMBER,hashtableFromTokens,attValuesTable,true);
				String supersededName =  getValue(SUPERSEDED_NAME,hashtableFromTokens,attValuesTable,false);
				String supersedingNumber =  getValue(SUPERSEDING_NUMBER,hashtableFromTokens,attValuesTable,true);
				String supersedingName =  getValue(SUPERSEDING_NAME,hashtableFromTokens,attValuesTable,false);





				Mastered supersededMaster = null;
				Mastered supersedingMaster = null;

				SupersedeLink supersedeLinkToCache = null;

				if(supersededNumber!=null && supersedingNumber!=null)
				{

					supersededMaster = getMaster(supersededNumber, supersededName);
					supersedingMaster = getMaster(supersedingNumber, supersedingName);

					String[] messageArgs = {supersededNumber, supersededName==null ? "" : supersededName, supersedingNumber, supersedingName==null ? "" : supersedingName};

					if(supersededMaster!=null && supersedingMaster!=null){
						
						//query the database for the supersedelink to delete. If not found, look for it in the add collection			
						supersedeLinkToCache= getSupersedeLinkToDelete( supersededMaster,  supersedingMaster);
						if(supersedeLinkToCache==null){
							String rDisplayIdentifier = getDisplayIdentifier( supersededMaster);                                          
							String lDisplayIdentifier = getDisplayIdentifier(supersedingMaster);
							if( rDisplayIdentifier!=null && lDisplayIdentifier!=null){
								messageArgs[0] = rDisplayIdentifier;
								messageArgs[1] = lDisplayIdentifier;

							}
							printLoaderMessage(errorPrefix+WTMessage.getLocalizedMessage(RESOURCE, "NO_SUPERSEDE_RELATION_BETWEEN_OBJECTS", messageArgs));

						}

					}
					else{

						printLoaderMessage(errorPrefix+WTMessage.getLocalizedMessage(RESOURCE, "SUPERSEDE_OBJECTS_NOT_FOUND", messageArgs));

					}

					// A null link removes the delete collection. As with adds, this cancels the
					// whole update block.
					cacheSupersedeLinksDeleteCollection(supersedeLinkToCache);

				}
				else{

					printLoaderMessage("deleteSupersede Failed.");
				}



			}
		} catch (WTException e) {
			printLoaderMessage(errorPrefix+e.getLocalizedMessage());
			e.printStackTrace();
		}catch(Exception e){
			printLoaderMessage(errorPrefix+e.getMessage());
			e.printStackTrace();
		}

		return true;

	}
	
	
	/**
	   * This method creates or deletes Supersede link objects from the data collected
	   * in the beginUpdateSupersede method and addSupersede/deleteSupersede methods.
	   **/
	public static boolean endUpdateSupersede(Hashtable hashtableFromTokens,Hashtable attValuesTable,Vector attValVector){
		String errorPrefix = "endUpdateSupersede Failed: ";
		try {

			
			
			SupersedeGroup grp = getCachedSupersededGroup();
			if(grp!=null){
				// Attribute values loaded in this block are persisted on the group before the
				// links are processed.
				if(Boolean.TRUE.equals(MethodContext.getContext().get("csvLoadValue key"))){
					grp = (SupersedeGroup) LoadAttValues.getCurrentTypeManaged();
					PersistenceHelper.manager.modify(grp);
				}
				if(Boolean.TRUE.equals(MethodContext.getContext().get("csvIBAValue load directive was used"))){
						SupersedeGroup pnm = (SupersedeGroup) LoadValue.applySoftAttributes(grp);
						PersistenceHelper.manager.save(pnm);
				}
				
				WTCollection linksToAdd = getCachedSupersedeLinksAddCollection();
				WTCollection linksToDelete = getCachedSupersedeLinksDeleteCollection();

				// Unlike the create path, empty add and delete sets are accepted. Only a removed
				// (null) set fails the update.
				if(isUpdateOperationValid(linksToAdd,linksToDelete)){

					if(linksToAdd!=null && linksToAdd.size()>0){
						// The same checks as on create. Any self link or any pair already linked
						// under a different link aborts the save of all new links.
						validateObjectNotSupersedingItself(linksToAdd);
						validateUniqueness(linksToAdd);
						//Save the new links
						PersistenceHelper.manager.save(linksToAdd);
					}


					// Deletes run after adds, so a link added and deleted in the same block ends
					// up removed.
					if(linksToDelete!=null && linksToDelete.size()>0){

						// The cast holds because initCacheUpdateSupersedeCollections stores a
						// WTHashSet.
						PersistenceHelper.manager.delete((WTSet)linksToDelete);

					}
				}
				else{
					printLoaderMessage(errorPrefix+WTMessage.getLocalizedMessage(RESOURCE, "SUPERSEDE_RELATION_FAILED"));
				}

			}	
			else{
				printLoaderMessage(errorPrefix+WTMessage.getLocalizedMessage(RESOURCE, "SUPERSEDE_RELATION_FAILED"));
			}

		} catch (WTException e) {
			printLoaderMessage(e.getLocalizedMessage()+"\n"+errorPrefix+WTMessage.getLocalizedMessage(RESOURCE, "SUPERSEDE_RELATION_FAILED"));
			e.printStackTrace();
		}catch(Exception e){
			printLoaderMessage(errorPrefix+e.getMessage());
			e.printStackTrace();
		}finally{
			LoadValue.endIBAContainer();
			clearCachedSoftAttributeDirectives();
			clearCachedUpdateSupersedeCollections();
		}



		return true;
	}



	/**
	   * Returns the display identity for the object
	   * @param mstr object 
	   * @return the display identity of the object, or null if it cannot be determined
	   **/
	private static String getDisplayIdentifier(Mastered mstr){

		// Returns null when the identity cannot be resolved. Callers then keep the raw numbers in
		// their messages.
		String ret = null; 
		try {
			ret = ((DisplayIdentification)mstr).getDisplayIdentifier().getLocalizedMessage(SessionHelper.getLocale());
		}catch (WTException e) {
		}
		return ret;
	}

	
	/**
	   * Validates the 2 inpt collactions to make sure they are ok to use in an udpate operation
	   * @param the two collections of link objects
	   * @return boolean indicats if the input collections of link object can be used in an update operation
	   **/
	private static boolean isUpdateOperationValid(WTCollection linksAdd,WTCollection linksDelete){
		boolean valid = false;
		
		if(linksAdd!=null && linksDelete!=null){
			valid = true;
		}
		
		
		return valid;
	}
	
	
	/**
	   * Creates a SupersedeLink object.
	   * @param superseded Mastered object will be used for Role A of the SupersedeLink object.
	   * @param superseding Mastered object will be used for Role B of the SupersedeLink object.
	   * @return the newly created SupersedeLink object.
	   **/
	  private static SupersedeLink createSupersedeLink(Mastered superseded, Mastered superseding) throws WTException, WTPropertyVetoException{
		  
		 // Requires a cached group. The link belongs to the group set up by beginUpdateSupersede.
		 return SupersedeLink.newSupersedeLink(superseded, superseding,getCachedSupersededGroup());
		  
	  }
	

		/**
		   * Looks up the supersede link between the input Mastered objects, first in the database
		   * and then in the cached collection of links to be added.
		   * @param superseded Mastered object used for Role A of the SupersedeLink object.
		   * @param superseding Mastered object used for Role B of the SupersedeLink object.
		   * @return the supersede link, or null if none is found.
		   **/
		  private static SupersedeLink getSupersedeLinkToDelete(Mastered superseded, Mastered superseding) throws WTException{
				SupersedeLink link = null;
				
				//see if supersedeLink can be found							
				link= getSupersedeLink(superseded, superseding);
						
				// In-memory links are not persisted yet, so the database query cannot see them.
				if(link==null){//search the in-memory WTCollection of link objects to be added 
					link = searchLinkInCachedAddCollection(superseded, superseding);
				}
				
				return link;
				
		  }
		
		
		/**
		   * Searches the cached collection of links to be added for a link between the input Mastered objects.
		   * @param superseded Mastered object used for Role A of the SupersedeLink object.
		   * @param superseding Mastered object used for Role B of the SupersedeLink object.
		   * @return the matching supersede link, or null if none is found.
		   **/
		private static SupersedeLink searchLinkInCachedAddCollection(Mastered superseded, Mastered superseding) throws WTException{
			SupersedeLink supersedeLink = null;
			SupersedeLink supersedeLinkInList = null;
			
			WTCollection links = getCachedSupersedeLinksAddCollection();
			
			
			if(links!=null && links.size()>0){
				Iterator supersedelinks = links.persistableIterator();

				while(supersedelinks.hasNext()){
					supersedeLinkInList = (SupersedeLink)supersedelinks.next();
				
				
					// Matches on role objects by equals, in order: A superseded, B superseding. A
					// reversed pair does not match.
					if(supersedeLinkInList!=null &&
					   	supersedeLinkInList.getRoleAObject().equals(superseded) &&
					   	supersedeLinkInList.getRoleBObject().equals(superseding)){
							supersedeLink = supersedeLinkInList;
							break;
					}
					
				}
			}
			
			
			return supersedeLink;
		}
	  
	
	private static void printLoaderMessage(String msg){


		LoadServerHelper.printMessage(msg);


	}

	
	/**
	   * Create a SupersedeGroup instance.
	   **/
	protected static SupersedeGroup createSupersedeGroupObject(){

		return 	new SupersedeGroup();	 	


	}
	
	
	
	  /**
	   * Creates a and saves a SupersedeGroup object.  As a result of creating 
	   * the SupersedeGroup object, links between each superseded object and
	   * each superseding object will be created.  If each side in the arrays contains only one Mastered object,
	   * then a single link will be created.
	   * @param superseded Mastered Set will be used on Role A of the SupersedeLink..
	   * @param superseding Mastered Set will be used on Role B of the SupersedeLink.
	   * @param grp The SupersedeGroup instance that will be used
	   * @return the SupersedeGroup object associated with the saved links.
	   * @exception WTException
	   **/
	  private static SupersedeGroup createSupersede(WTCollection superseded, WTCollection superseding,SupersedeGroup grp) throws WTException
	    { 
		  // Empty or missing sides are rejected before any link is built.
		  if (superseded == null || superseding ==null ||
				  superseded.size()<1 || superseding.size()<1) {
				  throw new WTException(RESOURCE, "INVALID_SUPERSEDE_ROLES", new Object[0]);
			  }


		    WTSet links = createSupersedeLinksForGroup(grp,superseded, superseding);


			validateObjectNotSupersedingItself(links);
		       // validate and save uniqueness of links
		    validateUniqueness(links);
		    PersistenceHelper.manager.save(links);
			// return the SupersedeGroup which should be associated with the links
			SupersedeGroup grpInstance = ((SupersedeLink)links.persistableIterator().next()).getGroup();
			
			grpInstance.setSuperseded(superseded);
			
			grpInstance.setSuperseding(superseding);
			
			return grpInstance;
		
	    }
	  
	
	 /**
	   * This method is for Internal use.
	   * It has no authorization checks.
	   * Creates a WTSet of SupersedeLink objects based on input
	   * collections of Mastered objects for the specified SupersedeGroup.
	   * Each object on one side will be linked to
	   * each object on the other side.  This method will NOT persist the
	   * links to database.
	   * @param grp SupersedeGroup to which the created links belong.
	   * @param superseded batches of Mastered objects on one side of the Supersede processes
	   * @param superseding batches Mastered objects on the other side of the Supersede processes
	   * @return WTSet of created SupersedeLink objects
	   * @exception WTException
	   */
	  private static WTSet createSupersedeLinksForGroup(SupersedeGroup grp,
		                                                      WTCollection superseded,
		                                                      WTCollection superseding)
		                                                      throws WTException {
		    Hashtable links = null;
		    Hashtable orderBySuperseded = null;
		    Hashtable orderBySuperseding = null;
		    Mastered persistableOnOneSide = null;
		    Mastered persistableOnOtherSide = null;
		    WTSet linksWTS = new WTHashSet();


		    // Cross product of both sides. The collections are hash sets, so a master listed twice
		    // on one side yields its links only once.
		    for(Iterator i = superseded.persistableIterator();i.hasNext();) {
		      persistableOnOneSide = (Mastered)i.next();
		      for(Iterator j = superseding.persistableIterator();j.hasNext();) {
		        persistableOnOtherSide = (Mastered)j.next();
		        SupersedeLink link = SupersedeLink.newSupersedeLink(persistableOnOneSide,persistableOnOtherSide,grp);
		        
				linksWTS.add(link);
		      }
		    }
		    return linksWTS;
		  }
	  
		
		
	
	/**
	 * Looks up a WTPartMaster by number, further restricted by name when a name is given. When
	 * several rows match, only the first returned is used. Returns null when the number is null or
	 * nothing matches.
	 */
	protected static  Mastered getMaster(String number,String name) throws WTException, WTPropertyVetoException{
		Mastered master = null;

		if(number!=null){
			QuerySpec qs = new QuerySpec();
			int idx = qs.appendClassList(WTPartMaster.class, true);
			
			qs.appendWhere(new SearchCondition(WTPartMaster.class, "number", "=", number,false), new int[] {idx});
			
			if(name!=null){
				qs.appendAnd();
				qs.appendWhere(new SearchCondition(WTPartMaster.class, "name", "=", name,false), new int[] {idx});
				
			}
			
			qs.setQuerySet(false);

			QueryResult qr = PersistenceHelper.manager.find((StatementSpec) qs);

			if(qr.hasMoreElements()){
				Object o = qr.nextElement();
				if(o instanceof WTPartMaster){
					master = (WTPartMaster)o;
				}
			}

		}
		
		return master;
	}
	
		
	/**
	   * Search for an existing link between two Mastered objects.
	   * @param superseded object used on this role of the link
	   * @param superseding object used on this role of the link
	   * @return existing link, if one can be found; null otherwise
	   **/
	private static SupersedeLink getSupersedeLink(Mastered superseded, Mastered superseding)throws WTException{
				        // Matches on the persisted ids of both roles, so both masters must already
				        // be saved. The direction matters: A is superseded, B is superseding.
				        SupersedeLink link = null;
				        QuerySpec qsClassLevel = new QuerySpec();
				        int idx = qsClassLevel.appendClassList(SupersedeLink.class, true);
				        qsClassLevel.appendWhere(
				                  new SearchCondition( SupersedeLink.class,
				                                       "roleAObjectRef.key.id",
				                                       "=",
				                                       superseded.getPersistInfo().getObjectIdentifier().getId()), new int[] {idx});
				        qsClassLevel.appendAnd();
				        qsClassLevel.appendWhere(
				                  new SearchCondition( SupersedeLink.class,
				                                       "roleBObjectRef.key.id",
				                                       "=",
				                                       superseding.getPersistInfo().getObjectIdentifier().getId()), new int[] {idx});
				        
				        
				        
				        try {
							qsClassLevel.setQuerySet(false);
						} catch (WTPropertyVetoException e) {
							throw new WTException(e);
						}
		

				        QueryResult qr = PersistenceHelper.manager.find((StatementSpec) qsClassLevel);
				        if (qr.hasMoreElements()) {
				          //only the first link found is used
				          link = (SupersedeLink)qr.nextElement();
				        }
				        return link;
		

	  }
	  
	  /**
	   * Both collections must be non-null and contain at least one master.
	   */
	  private static boolean isSupersedeCollectionsValid(WTCollection col1,WTCollection col2){
		  boolean valid = false;
		  if(col1!=null && col1.size()>0 && col2!=null && col2.size()>0){
			  valid = true;
		  }
			  
		  
		  return valid;
	  }
	  
	  
		/**
		 * Removes the flags that mark attribute-value rows as used, so the end methods only
		 * persist attributes loaded in the current block.
		 */
		private static void clearCachedSoftAttributeDirectives(){
			
			 MethodContext mc = MethodContext.getContext();
			 mc.remove("csvIBAValue load directive was used");
			 mc.remove("csvLoadValue key");
		}
		
		private static void initCacheSupersedeCollections() throws WTException{
			LoadServerHelper.setCacheValue(SUPERSEDED_COLLECTION_CACHE_KEY,new WTHashSet());
			LoadServerHelper.setCacheValue(SUPERSEDING_COLLECTION_CACHE_KEY,new WTHashSet());
		}
		
		private static void clearCachedSupersedeCollections(){
			
			try {
				LoadServerHelper.removeCacheValue(SUPERSEDEGROUP_CACHE_KEY);
				LoadServerHelper.removeCacheValue(SUPERSEDED_COLLECTION_CACHE_KEY);
				LoadServerHelper.removeCacheValue(SUPERSEDING_COLLECTION_CACHE_KEY);
				LoadServerHelper.removeCacheValue(SUPERSEDEGROUP_CACHE_KEY);
			} catch (WTException e) {
				e.printStackTrace();
			}
						
		}
		
		private static void initCacheUpdateSupersedeCollections() throws WTException{
			LoadServerHelper.setCacheValue(SUPERSEDE_LINKS_ADD_COLLECTION_CACHE_KEY,new WTHashSet());
			LoadServerHelper.setCacheValue(SUPERSEDE_LINKS_DELETE_COLLECTION_CACHE_KEY,new WTHashSet());
		}
		
		private static void clearCachedUpdateSupersedeCollections(){
			
			try {
				LoadServerHelper.removeCacheValue(SUPERSEDE_LINKS_ADD_COLLECTION_CACHE_KEY);
				LoadServerHelper.removeCacheValue(SUPERSEDE_LINKS_DELETE_COLLECTION_CACHE_KEY);
				LoadServerHelper.removeCacheValue(SUPERSEDEGROUP_CACHE_KEY);
			} catch (WTException e) {
				e.printStackTrace();
			}
						
		}
		
		
		/**
		   * Caches the SupersedeGroup object for use in add/delete option.
		   * @param grp SupersedeGroup object.
		 * @throws WTException 
		   **/
		  protected static void cacheSupersedeGroup(SupersedeGroup grp) throws WTException{
		           
			  if(grp==null)
				  LoadServerHelper.removeCacheValue(SUPERSEDEGROUP_CACHE_KEY);
			  else
				  LoadServerHelper.setCacheValue(SUPERSEDEGROUP_CACHE_KEY,grp);
			  
		  }
		  
		   /**
		   * Gets a cached SupersedeGroup object..</P>
		   * @return SupersedeGroup
		   *
		   **/

		   protected static SupersedeGroup getCachedSupersededGroup() throws WTException {

		      	  return (SupersedeGroup) LoadServerHelper.getCacheValue(SUPERSEDEGROUP_CACHE_KEY);

		   }
		   
		   /**
		   * Add the Mastered object to the collection that contains the Mastered object thta will be used as the RoleA object in the SupersedeLink.
		   * @param master Mastered object.
		   * @throws WTException
		   **/
		   protected static void cacheSupersededMasterCollection(Mastered master) throws WTException {
			   
			   
			   // Removing the collection, rather than skipping the row, is what makes a single
			   // unresolved master cancel the create block.
			   if(master==null){
				   LoadServerHelper.removeCacheValue(SUPERSEDED_COLLECTION_CACHE_KEY);  
			   }else{
				   //get the collection from the cache
				   WTCollection c = getCachedSupersededMasterCollection();
				   // When the collection was already removed, later masters are dropped as well.
				   // The block stays cancelled.
				   if(c!=null){
					   c.add(master);
					   LoadServerHelper.setCacheValue(SUPERSEDED_COLLECTION_CACHE_KEY,c);
				   }
				   
			   }
			
		   }
		   
		   /**
		   * Gets the collection of Mastered objects.</P>
		   * @return cached collection of Mastered objects
		   * @throws WTException 
		   **/
		   protected static WTCollection getCachedSupersededMasterCollection() throws WTException{

			   return (WTCollection) LoadServerHelper.getCacheValue(SUPERSEDED_COLLECTION_CACHE_KEY);

		   }
		   
		   /**
		   * Add the Mastered object to the collection that contains the Mastered object thta will be used as the RoleB object in the SupersedeLink.
		   * @param master Mastered object.
		   * @throws WTException
		   **/
		   protected static void cacheSupersedingMasterCollection(Mastered master) throws WTException {


			   if(master==null){
				   LoadServerHelper.removeCacheValue(SUPERSEDING_COLLECTION_CACHE_KEY); 
			   }else{
				   //get the collection from the cache
				   WTCollection c = getCachedSupersedingMasterCollection();
				   if(c!=null){
					   c.add(master);
					   LoadServerHelper.setCacheValue(SUPERSEDING_COLLECTION_CACHE_KEY, c);
				   }
			   }

		   }
		   
		   /**
		   * Gets the collection of Mastered objects.</P>
		   * @return cached collection of Mastered objects
		   * @throws WTException 
		   **/
		   protected static WTCollection getCachedSupersedingMasterCollection() throws WTException{

			   return (WTCollection) LoadServerHelper.getCacheValue(SUPERSEDING_COLLECTION_CACHE_KEY);

		   }
		   
		   
		   /**
		   * Add the SupersedeLink object to the collaction of adds to process.
		   * @param link to add to the repository.
		   * @throws WTException
		   **/
		   protected static void cacheSupersedeLinksAddCollection(SupersedeLink link) throws WTException {


			   if(link==null){
				   LoadServerHelper.removeCacheValue(SUPERSEDE_LINKS_ADD_COLLECTION_CACHE_KEY); 
			   }else{
				   //get the collection from the cache
				   WTCollection c = getCachedSupersedeLinksAddCollection();
				   if(c!=null){
					   c.add(link);
					   LoadServerHelper.setCacheValue(SUPERSEDE_LINKS_ADD_COLLECTION_CACHE_KEY, c);
				   }
			   }

		   }
		   
		   /**
		   * Gets the collection of SupersedeLink objects.</P>
		   * @return cached collection of SupersedeLink objects
		   * @throws WTException 
		   **/
		   protected static WTCollection getCachedSupersedeLinksAddCollection() throws WTException{

			   return (WTCollection) LoadServerHelper.getCacheValue(SUPERSEDE_LINKS_ADD_COLLECTION_CACHE_KEY);

		   }
		   
		   
		   /**
		   * Add the SupersedeLink object to the collaction of deletes to process.
		   * @param link to delte from the repository.
		   * @throws WTException
		   **/
		   protected static void cacheSupersedeLinksDeleteCollection(SupersedeLink link) throws WTException {


			   if(link==null){
				   LoadServerHelper.removeCacheValue(SUPERSEDE_LINKS_DELETE_COLLECTION_CACHE_KEY); 
			   }else{
				   //get the collection from the cache
				   WTCollection c = getCachedSupersedeLinksDeleteCollection();
				   if(c!=null){
					   c.add(link);
					   LoadServerHelper.setCacheValue(SUPERSEDE_LINKS_DELETE_COLLECTION_CACHE_KEY, c);
				   }
			   }

		   }
		   
		   /**
		   * Gets the collection of SupersedeLink objects.</P>
		   * @return cached collection of SupersedeLink objects
		   * @throws WTException 
		   **/
		   protected static WTCollection getCachedSupersedeLinksDeleteCollection() throws WTException{

			   return (WTCollection) LoadServerHelper.getCacheValue(SUPERSEDE_LINKS_DELETE_COLLECTION_CACHE_KEY);

		   }

		   protected static String getValue(String token, Hashtable attsTable, Hashtable attValTable, boolean required)  throws WTException {

			   // A required flag maps to 0 and an optional one to 1 when read through
			   // LoadServerHelper.getValue. The result is trimmed, and an empty string becomes
			   // null.
			   String value = LoadServerHelper.getValue(token, attsTable, attValTable, required ? 0 : 1);
			   if(value!=null){
				   value = value.trim();
				   if(value.equals("")) value = null;
			   }



			   return value;


		   }
		   
		   
		    /**
			   * Validate whether links between Mastered objects are unique with
			   * respect to each other in the input collection.  If one or more
			   * links between identical objects exist, then an exception is thrown.
			   * @param links list of links to be checked for uniqueness
			   * @exception WTException
			   **/
			  private static void validateUniqueness(WTCollection links) throws WTException {
				  
				  for(Iterator i = links.persistableIterator();
				      i.hasNext(); ) {
				    SupersedeLink link = (SupersedeLink)i.next();
				                 Mastered superseded =
				                                         (Mastered)link.getRoleAObject();
				                 Mastered superseding =
				                                         (Mastered)link.getRoleBObject();
				    SupersedeLink linkFromDb =
				                    getSupersedeLink(superseded, superseding);
				    // A database link that equals the one being checked is accepted. Only a
				    // different existing link for the same pair counts as a duplicate.
				    if (linkFromDb != null && !linkFromDb.equals(link)) {
				        Object[] args = {IdentityFactory.getDisplayIdentity(superseded),
				                                             IdentityFactory.getDisplayIdentity(superseding)};
				        throw new WTException(RESOURCE, "SUPERSEDE_LINK_NOT_UNIQUE", args);
				    }
				    
				  }
				}
			  
			  /**
			   * Verify that no part supersedes itself.
			   * @param links WTCollection
			   **/
			  private static void validateObjectNotSupersedingItself(WTCollection links) throws WTException {
			    for (Iterator i = links.persistableIterator();i.hasNext();){
			    	SupersedeLink plink = (SupersedeLink)i.next();
			    	Object roleAObject = plink.getRoleAObject();
			    	Object roleBObject = plink.getRoleBObject();
			      // A part superseding itself throws, and the whole set is left unsaved.
			      if(roleAObject.equals(roleBObject)){
			         Object[] objs = {IdentityFactory.getDisplayIdentity(plink.getRoleAObject())};
			         throw new WTException(RESOURCE, "CANNOT_SUPERSEDE_OBJECT_BY_ITSELF", objs);
			      }
			    }
			  }
	  

}
