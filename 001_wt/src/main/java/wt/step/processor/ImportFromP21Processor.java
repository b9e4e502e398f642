package wt.step.processor;

import java.beans.PropertyVetoException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import wt.content.FormatContentHolder;
import wt.doc.WTDocument;
import wt.enterprise.RevisionControlled;
import wt.epm.EPMDocument;
import wt.fc.Identified;
import wt.fc.ObjectToObjectLink;
import wt.fc.Persistable;
import wt.fc.ReferenceFactory;
import wt.folder.Cabinet;
import wt.folder.FolderHelper;
import wt.folder.Foldered;
import wt.org.WTUser;
import wt.session.SessionHelper;
import wt.step.Debug;
import wt.step.Message;
import wt.step.processor.content.ContentHandler;
import wt.step.processor.expressParser.ExpressSchema;
import wt.step.processor.stepParser.ParseException;
import wt.step.processor.stepParser.StepData;
import wt.step.processor.stepParser.StepEntity;
import wt.util.WTException;
import wt.vc.Mastered;
import wt.vc.VersionControlException;
import wt.vc.Versioned;
import wt.vc.baseline.BaselineHelper;
import wt.vc.baseline.Baselineable;
import wt.vc.baseline.ManagedBaseline;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;

/**
 * This main class controls the import of a STEP file into Windchill.
 *  <P>
 *  Broadly, the steps are:
 *   <OL>
 *     <LI>Initialise the ImportFromP21Processor.
 *     <LI>Configure this instance with import specific information.
 *     <LI>Read the STEP file into memory as a StepData
 *     <LI>Import all iteration type entities (the Master goes <I>with</I> the Iteration).
 *     <LI>Create all links via importLinks(StepData).
 * </OL>
 *          
 */
public class ImportFromP21Processor {
    private ExpressSchema _wtSchema;

    //==================================================================================================================
	// State information
    //==================================================================================================================
	
	/*
	 * _entityToInstanceMap - used when creating links. Given a StepEntity (Iteration/Master etc) find the Windchill instance representing this
	 * STEPEntity.
	 */
	private Hashtable /* <StepEntity, Object subclass> */ _entityToInstanceMap;

	/* _importedInstancesRecord - used to record which instances have been imported/created during the import.
	 * Key:   master class string, space, master identity, comma, version id, dot, iteration id.
	 * Value: RevisionControlled object.
	 */
	private Hashtable _importedInstancesRecord;
	
	// Objects imported; element 0 is the warnings Vector
	private Vector mkrObjectList;
	
	// Warnings received during import - filled by WTImportEvent listener
	private Vector mkrWarnings;
	
	private boolean needCheckin;
	private Workable roleA = null;
	
	//==================================================================================================================
	// Utilities etc
    //==================================================================================================================

	private StringBuffer _sharedInstanceIdBuffer = new StringBuffer(); 

    //==================================================================================================================
	// Meta information
    //==================================================================================================================

	// Configuration
	private static final String ITERATION_MASTER =
	    "master";

	private static final String MASTER_NAME =
	    "name";

	private static final String MASTER_NUMBER =
	    "a_number";
	
	// configuration - Windchill id class indirection structures
	
	private static final String ITERATION_INFO =
	    "iteration_info";

	private static final String ITERATION_IDENTIFIER =
	    "identifier";

	private static final String IDENTIFIER_SERIES =
	    "series";

	private static final String SERIES_VALUE =
	    "a_value";

	private static final String VERSION_INFO =
	    "version_info";
	
	private static final String VERSION_IDENTIFIER =
		"identifier";

	private static final String CONTENT_ITEMS =
		"the__content_item";

	private static final String CONTENT_ITEM_FILENAME =
		"file_name";

	private static final String LINK_ROLE_A_OBJECT =
	    "role_a_object";
	
	private static final String LINK_ROLE_B_OBJECT =
	    "role_b_object";
	
	/*
	 * _entityTraverser - used by class methods to traverse the step data structures during the import.
	 */
	private EntityTraverser _entityTraverser;	
	
	/*
	 * _importSchemeForVersions - how imported versions are matched to existing ones.
	 */
	private ImportScheme _importSchemeForVersions;	
	
	private String _importFolder;
	
	/*
	 * _baselineForImports
	 * Baseline to which imported instances are added. null means no baselining.
	 */
	private ManagedBaseline _baselineForImports;
	
	/*
	 * _logImportReasoning - When true this flag generates logs with reasons for various import actions.
	 */
	private boolean _logImportReasoning = true;
	
	private String _importStepFilename;
	
	/*
	 * _uploadFilesFilter - Users CHOICE of files to upload. null value means do NOT filter and just upload ALL files.
	 */
	private String[] _uploadFilesFilter;
	
	
	
	//==================================================================================================================
	// CONSTRUCTION
    //==================================================================================================================
	
	public ImportFromP21Processor(ExpressSchema schema) throws WTException, TransferException {
        // The schema is fixed per processor and is reused by every import run through it.
        _wtSchema = schema;    
    }
	
    /**
     * Imports the indicated STEP file.
     * @param stepFilename
     * @param versionImportScheme
     * @param importFolder
     * @param uploadFilesFilter - The array of filenames that should be uploaded. May be null which says that no filter is used and ALL files may be uploaded.
     * @param baseline just for import
     */ 
    public void importStepFile(String stepFilename, ImportScheme versionImportScheme, String importFolder, String[] uploadFilesFilter, ManagedBaseline baseline) throws WTException, TransferException {
	// This filename is kept so that content files are looked up in its directory by
	// uploadAnyContentFiles.
	_importStepFilename = stepFilename;
	try {
		WTImportService.progressMessage("Loading STEP file: " + stepFilename);
	    importStepData(new StepData(stepFilename), versionImportScheme, importFolder, uploadFilesFilter, baseline);
	} catch (FileNotFoundException e) {
	    throw new TransferException(e);
	} catch (ParseException e) {
	    throw new TransferException("Error parsing the import STEP file", e);
	}
    }

    /**
     * Imports the indicated StepData into Windchill
     * @param data
     * @param versionImportScheme
     * @param importFolder
     * @param uploadFilesFilter - The array of filenames that should be uploaded. May be null which says that no filter is used and ALL files may be uploaded.
     * @param baseline just for import
     */ 
    public void importStepData(StepData data, ImportScheme versionImportScheme, String importFolder, String[] uploadFilesFilter, ManagedBaseline baseline) throws WTException, TransferException {
		
		WTImportService.setImportFolder(importFolder);
	
		_baselineForImports = baseline;

		_importSchemeForVersions = versionImportScheme;
	
		_uploadFilesFilter = uploadFilesFilter;
	
		// reasoning logs only when the property says so
		_logImportReasoning = false;
	
		String mandatoryProperty = MappingUtilities.getMandatoryProperty("wt.step.import.logReasoning");
		// Only the exact lowercase value "true" turns reasoning logs on. Any other value keeps
		// them off.
		if (mandatoryProperty.equals("true")) {
	    	_logImportReasoning = true;
		}
	
		// create a StepEntity traverser
		_entityTraverser = new EntityTraverser(_wtSchema, data);
		// Both maps are rebuilt for each import, so entities from one STEP file never resolve
		// against another.
		_entityToInstanceMap = new Hashtable();
		_importedInstancesRecord = new Hashtable();
		
		// create Vector to return imported objects
		mkrObjectList = new Vector();
		mkrWarnings = new Vector();
		// Element 0 is always the warnings Vector, and imported iterations follow from index 1.
		// The listener below appends to this same Vector, so warnings arrive after it has been
		// placed in the list.
		mkrObjectList.add(mkrWarnings);

		// connect to import to get errors/warning information
		WTImportService.progressMessage("add listener...");

		WTImportEventListener listener = new WTImportEventListener() {
			public void instanceUpdate(WTImportEvent event)
			{
			    String id = null; 
			    try {
			        System.out.println("type=" + event.getEventType() + " ttype=" + event.getTargetType() + " id=" + event.getId());
			    
				   	// Only two event shapes become warnings: type 1 whose id begins with the given
				   	// text, which is stored with the target's reference string, and type 2 with
				   	// target type 5. Any exception here is printed and swallowed, so a bad event
				   	// never stops the import.
				   	if (event.getEventType() == 1 && 
				   		(id = event.getId()).startsWith("The new Version and Iteration ids do not")) {
	
						mkrWarnings.add(id + "\noid=" + new ReferenceFactory().getReferenceString(event.getTargetInstancePersistable()));
				   	} else if (event.getEventType() == 2 && event.getTargetType() == 5) {
	
						mkrWarnings.add(event.getId());
				   	}	   
			   } catch (Exception e) {
			       System.out.println("ignore: " + e);
			   }
			}
			
			public void exceptionThrown(WTImportEvent ev) {
			}
		};
		WTImportService.addListener(listener);
		
		try {
			// Import all the iterations
			WTImportService.progressMessage("Importing instances ...");
			// Iterations must be imported before links. importLinks resolves link ends first through
			// _entityToInstanceMap, which only this pass fills.
			importIterations(data);
		
			// Import all StepLinks
			importLinks(data);
		
			// All done, cleanup
			WTImportService.progressMessage("Import complete");
			// After this the entity map and the imported record are null. Any call that reaches
			// mapEntityToWTInstance or checkForAlreadyImported afterwards would throw
			// NullPointerException. importIterations and importLinks must both run before this line.
			freeResourcesForGarbageCollection();
		} finally {
			WTImportService.removeListener(listener);
		}

    }
    
    
    //----------------------------------------------------------------------------
    // Internal support
    //----------------------------------------------------------------------------
	private void freeResourcesForGarbageCollection() {
		/*
		 * Explicitly nullify any references to help slimline memory usage.
		 */
		_entityToInstanceMap = null;
		_importedInstancesRecord = null;
	}

    /**
     * Iterate all entities of type IterationType, create a new instance
     * and make it persistent.
     */
    private void importIterations(StepData data) throws WTException, TransferException {
	    Enumeration entityTypeCollections = data.getEntityTypeCollections();
	    Enumeration entityTypeNames       = data.getEntityTypeNames();
	    while (entityTypeCollections.hasMoreElements()) {
	    	Vector entityTypeCollection = (Vector) entityTypeCollections.nextElement();
	    	String entityTypeName = (String) entityTypeNames.nextElement();
	    	if (MappingUtilities.isIterationType(entityTypeName)) {
	    		for(int i = 0; i < entityTypeCollection.size(); i++) {
	    			StepEntity stepEntity = (StepEntity)entityTypeCollection.elementAt(i);
	    			// Entities carrying a working_copy value are never imported and never enter
	    			// the entity map. A link that points at one is resolved later only through a
	    			// lookup of existing Windchill data.
	    			if (!stepEntity.hasAttributeValue("working_copy", _wtSchema)) {
    					RevisionControlled instance = importIteration(stepEntity);
    					WTImportService.setInstanceAttributes(instance, stepEntity, _wtSchema, data);
    					// The persisted object, not the pre-persist one, is what gets content, map
    					// entries and the record. Later lookups must see the stored instance.
    					RevisionControlled revisedInstance = (RevisionControlled)WTImportService.makePersistent(instance);
	
    					// If the instance supports content then upload any associated files.
    					uploadAnyContentFiles(revisedInstance, stepEntity);
	
    					// Record the STEP instance and the imported Windchill instance
    					// in the import instance cache
    					recordEntityToInstanceMap(stepEntity, revisedInstance);
    					recordImportedIteration(stepEntity, revisedInstance);
	    			} // end if working copy
	            } // end for each element in type collection
	        } // end if iteration type
	    } // end while
    }

	/**
	 * Upload any external content into this instance - if any.
	 */
	protected void uploadAnyContentFiles(RevisionControlled instance,
			StepEntity stepEntity) throws TransferException {
		if (instance instanceof FormatContentHolder) {
			FormatContentHolder formatHolder = (FormatContentHolder)instance;
			Vector contents = getEntityContentItems(stepEntity);
			if (contents != null && contents.size() > 0) {
				String actualImportDirectory = null;
				if (_importStepFilename != null) {
					// getParent returns null for a bare filename such as "a.stp". The check below
					// then falls back to the working directory ".".
					actualImportDirectory = new File(_importStepFilename).getParent();
				}
				if (actualImportDirectory == null) {
					actualImportDirectory = ".";
				}
				Message.println(this, "Associated documents loaded from directory: " + actualImportDirectory);
				ContentHandler contentHandler = new ContentHandler(new File(actualImportDirectory));
				
				// the document number is passed on to the content upload
				String partno = null;
				// Only EPMDocument and WTDocument supply a number. For any other content holder
				// the upload receives null.
				if (instance instanceof EPMDocument) {
					partno = ((EPMDocument)instance).getNumber();
				}
				if (instance instanceof WTDocument) {
					partno = ((WTDocument)instance).getNumber();
				}
				
				applyContentsUpload(contentHandler, formatHolder, partno, contents);
			}
		}
	}

	/**
	 * Apply the uploads of each content file.
	 * @param number 
	 */
	protected void applyContentsUpload(ContentHandler contentHandler,
			FormatContentHolder holder, String number, Vector contents)
			throws TransferException {
		try {
			contentHandler.uploadContentsTo(holder, number, contents);
		} catch (WTException e) {
			throw new TransferException("Failed whilst uploading contents files", e);
		} catch (IOException e) {
			throw new TransferException("File access error whilst uploading contents files", e);
		} catch (PropertyVetoException e) {
			throw new TransferException("Property access error whilst uploading contents files", e);
		}
	}

	/**
	 * Add the given stepEntity to the HashTable used to lookup the
	 * corresponding Windchill instance that it is mapped to when needed.
	 * @param stepEntity
	 * @param instance
	 */
	private void recordEntityToInstanceMap(StepEntity stepEntity, Object instance) {
		// Hashtable rejects null values. Callers only record objects that were found or created.
		_entityToInstanceMap.put(stepEntity, instance);
	}

	/**
	 * Add the iteration identifier to the HashTable used to check objects
	 * that have already been imported.
	 * @param stepEntity
	 * @param instance
	 */
	private void recordImportedIteration(StepEntity stepEntity, RevisionControlled instance) throws TransferException {
		// The buffer belongs to this processor instance, so imports on other instances do not
		// touch it. It is cleared here and read back through toString() before anything else
		// can touch it. The key has the form master class, space, master identity, comma, version
		// id, dot, iteration id, for example "class X 123,A.1".
		_sharedInstanceIdBuffer.setLength(0);
		try {
			_sharedInstanceIdBuffer.append(instance.getMaster().getClass().toString());
			_sharedInstanceIdBuffer.append(" ");
			_sharedInstanceIdBuffer.append(((Identified)instance.getMaster()).getIdentificationObject().getIdentity());
			_sharedInstanceIdBuffer.append(",");
			_sharedInstanceIdBuffer.append(getEntityVersionId(stepEntity));
			_sharedInstanceIdBuffer.append(".");
			_sharedInstanceIdBuffer.append(getEntityIterationId(stepEntity));
		} catch (VersionControlException e) {
			throw new TransferException(e);
		} catch (WTException e) {
			throw new TransferException(e);
		}
		Message.println(this, "Recording instance with fullId: " + _sharedInstanceIdBuffer);
		_importedInstancesRecord.put(_sharedInstanceIdBuffer.toString(), instance);
		
		// keep the imported instance for the caller
		mkrObjectList.add(instance);

		// Add the imported instance to the imports baseline if baselining is enabled.
		recordInBaseline(instance);
	}

	/**
	 * If imports are being tracked in a baseline then accumulate the object
	 * as we go.
	 * @param instance
	 */
	private void recordInBaseline(Object instance) throws TransferException {
		if(instance instanceof Baselineable) {
			if (_baselineForImports != null) {
				try {
					// addToBaseline returns the updated baseline. It is stored back so the next
					// addition works on the current object.
					_baselineForImports = (ManagedBaseline)BaselineHelper.service.addToBaseline((Baselineable)instance, _baselineForImports);
				} catch (WTException e) {
					throw new TransferException("Failed to add item to Baseline", e);
				}
			}
		} else {
			Debug.println(WTImportService.class, "Attempt to add non-Baselineable to the import baseline (ignored): " + instance);
		}
	}

	private RevisionControlled checkForAlreadyImported(Class windchillClass, String number, String versionIdentifier, String iterationIdentifier) {
		// This builds a key in the same layout as recordImportedIteration, but from the class and
		// the upper-cased number instead of the master's identity object. A hit therefore needs
		// both parts to render the same text. This uses the same per-instance buffer, which must
		// be cleared before use.
		_sharedInstanceIdBuffer.setLength(0);
		_sharedInstanceIdBuffer.append(windchillClass.toString()).append(" ");
		// the number is compared in upper case
		_sharedInstanceIdBuffer.append(number.toUpperCase()).append(",");
		_sharedInstanceIdBuffer.append(versionIdentifier).append(".");
		_sharedInstanceIdBuffer.append(iterationIdentifier);
		RevisionControlled alreadyImported = (RevisionControlled)
			_importedInstancesRecord.get(_sharedInstanceIdBuffer.toString());

		Message.println(this, "Checking for imported instance: " + _sharedInstanceIdBuffer + " (" + (alreadyImported != null) + ")");
		return alreadyImported;
	}
	
	//================================================================================================================
	// Util
	//================================================================================================================
	private String getEntityVersionId(StepEntity stepEntity) throws TransferException {
		return 
			_entityTraverser.
				startFrom(stepEntity).
				gotoEntity(VERSION_INFO).
				gotoEntity(VERSION_IDENTIFIER).
				gotoEntity(IDENTIFIER_SERIES).
				getString(SERIES_VALUE);
	}
	
	/**
	 * The iteration id is null when the entity has no iteration_info. StringBuffer.append then
	 * writes the text "null" into the record key, for example "…,A.null".
	 */
	private String getEntityIterationId(StepEntity stepEntity) throws TransferException {
		_entityTraverser.startFrom(stepEntity);
		if (_entityTraverser.hasEntity(ITERATION_INFO)) {
			return
				_entityTraverser.
					startFrom(stepEntity).
					gotoEntity(ITERATION_INFO).
					gotoEntity(ITERATION_IDENTIFIER).
					gotoEntity(IDENTIFIER_SERIES).
					getString(SERIES_VALUE);
		} else {
			return null;
		}
	}
	
	private Vector getEntityContentItems(StepEntity stepEntity) throws TransferException {
		_entityTraverser.startFrom(stepEntity);
		if (_entityTraverser.hasEntity(CONTENT_ITEMS)) {
			Vector contentData = _entityTraverser.getList(CONTENT_ITEMS);
			Vector filenames = new Vector();
			for (int i = 0; i < contentData.size(); i++) {
				StepEntity contentItem = (StepEntity)contentData.elementAt(i);
				String filename = _entityTraverser.startFrom(contentItem).getString(CONTENT_ITEM_FILENAME);
				// The filter match is exact and case-sensitive. A name listed twice in the entity
				// is uploaded once.
				if (isFilteredIn(filename) && ! filenames.contains(filename)) {
					filenames.addElement(filename);
				}
			}
			return filenames;
		} else {
			return null;
		}
	}

	/**
	 * Returns TRUE if this filename is filtered in by the user's choice of files to upload.
	 * @param filename
	 * @return TRUE for filtered in files, FALSE for filtered out files.
	 */
	private boolean isFilteredIn(String filename) {
		// A null filter means every file passes. An empty array means none passes.
		if (_uploadFilesFilter == null) {
			// Upload ALL files
			return true;
		}
		
		for (int i = 0; i < _uploadFilesFilter.length; i++) {
			if (_uploadFilesFilter[i].equals(filename)) {
				return true;
			}
		}
		
		return false;
	}
	
	//================================================================================================================
	// Import logic
	//================================================================================================================
	private RevisionControlled importIteration(StepEntity stepIteration) throws TransferException {
		String iterationTypeName = stepIteration.getName();
		Message.println(this, "Importing iteration: " + iterationTypeName + ", scheme="
			+ (_importSchemeForVersions == null ? "NULL" : _importSchemeForVersions.toString()));
		
		// gotoEntity leaves the traverser on the master entity. The two getString calls below
		// depend on that position, so they read the master's name and number rather than the
		// iteration's. Moving this line, or calling another traverser method first, would change
		// what they read.
		String masterTypeName = _entityTraverser.startFrom(stepIteration).gotoEntity(ITERATION_MASTER).getEntityType();
		Class windchillIterationClass = null;
		Class windchillMasterClass = null;
		windchillIterationClass = MappingUtilities.getWindchillClassForEntityType(iterationTypeName);
		windchillMasterClass = MappingUtilities.getWindchillClassForEntityType(masterTypeName);

		String masterName = _entityTraverser.getString(MASTER_NAME);
		String masterNumber = _entityTraverser.getString(MASTER_NUMBER);

		Message.println(this, "Master id is: " + masterNumber + " - " + masterName);
		Mastered mastered = WTImportService.findMaster(windchillMasterClass, masterNumber, masterName);

		String versionIdentifier = getEntityVersionId(stepIteration);
		String iterationIdentifier = getEntityIterationId(stepIteration);

		// If the Master Id does not match any existing Master then create a
		// new one (including the first Iteration).
		if (mastered == null) {
			if (_logImportReasoning)
				Message.println(this, "Reason: New Master,Version,Iteration because Master doesn't exist: " + masterName);
			return WTImportService.createNewMasterVersionAndIteration(windchillIterationClass, masterNumber, masterName, versionIdentifier, iterationIdentifier);
		} 
		
		Message.println(this, "Iteration id is: " + versionIdentifier + "." + iterationIdentifier);

		// A repeat of the same master, version and iteration in one file returns the first
		// imported object. No second iteration is created.
		RevisionControlled existingIteration = checkForAlreadyImported(windchillMasterClass, masterNumber, versionIdentifier, iterationIdentifier);
		if (existingIteration != null) {
			if (_logImportReasoning)
				Message.println(this, "Reason: Repeated instance in import. Reusing already imported instance: " + masterNumber + "," + versionIdentifier + "." + iterationIdentifier);
			return existingIteration;
		}

		// Always create a new Version and Iteration
		if (_importSchemeForVersions != null && _importSchemeForVersions.toString().equals(ImportScheme.ALWAYS_NEW.toString())) {
			if (_logImportReasoning)
				Message.println(this, "Reason: New Version,Iteration because VersionImportScheme is ALWAYS_NEW: " + masterName);
			return WTImportService.createNewVersionAndIteration(mastered, masterName, masterNumber, versionIdentifier, iterationIdentifier);
		}

		// If the Version Id does not match any existing Versions of the Master
		// then create a new version and matching iteration.
		// First attempt to match the new version to an existing version.
		Versioned existingVersion = WTImportService.findVersion(mastered, versionIdentifier);
		if (existingVersion == null) {
			// A null scheme, or any scheme other than MATCH_OR_LATEST, takes the else branch and
			// creates a new version, the same as MATCH_OR_NEW.
			if (_importSchemeForVersions != null && _importSchemeForVersions.toString().equals(ImportScheme.MATCH_OR_LATEST.toString())) {
				// Attempt to reuse the existing "Latest" Version.
				existingVersion = WTImportService.findLatestVersion(mastered);
				if (_logImportReasoning) {
					Message.println(this, "Reason: Reusing latest version because VersionImportScheme is MATCH_OR_LATEST and no matching version was found: " + masterName);
				}
			} else {
				if (_logImportReasoning)
					Message.println(this, "Reason: New Version because VersionImportScheme is MATCH_OR_NEW and no matching version was found: " + masterName);
				return WTImportService.createNewVersionAndIteration(mastered, masterName, masterNumber, versionIdentifier, iterationIdentifier);
			}
		} else {
			if (_logImportReasoning)
				Message.println(this, "Reason: Reusing matched Version because VersionImportScheme is MATCH_.. and a matching version was found: " + masterName);
		}

		// Create a new iteration of the found version.
		return WTImportService.createNewIteration(existingVersion, masterName, masterNumber, versionIdentifier, iterationIdentifier);
	}
	
    /**
     * Iterate all entities of type LinkType, create or reuse a link
     * and make it persistent.
     */
    private void importLinks(StepData data) throws WTException, TransferException {
	    Enumeration entityTypeCollections = data.getEntityTypeCollections();
	    Enumeration entityTypeNames       = data.getEntityTypeNames();
	    while (entityTypeCollections.hasMoreElements()) {
	    	Vector entityTypeCollection = (Vector) entityTypeCollections.nextElement();
	    	String entityTypeName = (String) entityTypeNames.nextElement();
	    	if (MappingUtilities.isLinkType(entityTypeName)) {
	    		for(int i = 0; i < entityTypeCollection.size(); i++) {
	    			StepEntity stepLink = (StepEntity)entityTypeCollection.elementAt(i);

						// needCheckin is reset for every link, so a checkin requested by one link
						// never carries over to the next.
						needCheckin = false;
	    					ObjectToObjectLink instance = importLink(stepLink, data);
	    					WTImportService.setInstanceAttributes(instance, stepLink, _wtSchema, data);
						WTImportService.makePersistent(instance);
	
							if (needCheckin) {
								try	{
									if (roleA != null)
									{
										System.out.println("dev: checking in roleA object " + roleA);
										WorkInProgressHelper.service.checkin(roleA, "auto checkin after adding link");
									}
								} catch (Exception e) {
										throw new TransferException("" + e);
								}
							}
	    				} // end for each element in links
	        } // end if links types
	    } // end while link types
    }

	/**
	 * Map a step entity to its corresponding Windchill instance - if it has
	 * been imported.
	 * 
	 * @param stepEntity
	 * @return the Windchill instance, or null if none was found
	 */
	private Persistable mapEntityToWTInstance(StepEntity stepEntity) throws TransferException {
		// Hits found by lookup are cached. Misses are not cached, so an unresolved entity is
		// looked up again each time a link references it.
		Persistable instance = (Persistable)_entityToInstanceMap.get(stepEntity);
		if (instance == null) {
			_entityTraverser.startFrom(stepEntity);
			if (MappingUtilities.isMasterType(stepEntity)) {
				String masterNumber = _entityTraverser.getString(MASTER_NUMBER);
				String masterName = _entityTraverser.getString(MASTER_NAME);
				Mastered mastered = WTImportService.findMaster(MappingUtilities.getWindchillClassForEntityType(stepEntity.getName()), masterNumber, masterName);
				if (mastered != null) {
					recordEntityToInstanceMap(stepEntity, mastered);
				}
				instance = mastered;
			} else if (MappingUtilities.isIterationType(stepEntity)) {
				String versionIdentifier = getEntityVersionId(stepEntity);
				String iterationIdentifier = getEntityIterationId(stepEntity);
				// This repositions the traverser on the master after the two id lookups above
				// moved it. getEntityType below then yields the master type, which is used to pick
				// the Windchill class.
				_entityTraverser.startFrom(stepEntity).gotoEntity(ITERATION_MASTER);
				String masterNumber = _entityTraverser.getString(MASTER_NUMBER);
				String masterName = _entityTraverser.getString(MASTER_NAME);
				RevisionControlled iteration = WTImportService.findIteration(MappingUtilities.getWindchillClassForEntityType(_entityTraverser.getEntityType()), 
						masterNumber, masterName, versionIdentifier, iterationIdentifier);
				if (iteration != null) {
					recordEntityToInstanceMap(stepEntity, iteration);
				}
				instance = iteration;
			} else {
				// Only master and iteration entities can be link ends. Any other type stops the
				// whole link pass.
				throw new TransferException("Unable to map StepEntity to Windchill instance. Entity type:" + stepEntity.getName());
			}
		}
		return instance;
	}

	private ObjectToObjectLink importLink(StepEntity stepLink, StepData stepData) throws TransferException {
		String linkTypeName = stepLink.getName();
		Message.println(this, "Importing link: " + linkTypeName);

		StepEntity roleAStepEntity = _entityTraverser.startFrom(stepLink).getEntity(LINK_ROLE_A_OBJECT);
		StepEntity roleBStepEntity = _entityTraverser.startFrom(stepLink).getEntity(LINK_ROLE_B_OBJECT);

		// Both ends are resolved before either is checked, so a failure on role A still runs the
		// lookup for role B.
		Persistable roleAInstance = mapEntityToWTInstance(roleAStepEntity);
		Persistable roleBInstance = mapEntityToWTInstance(roleBStepEntity);

		if (roleAInstance == null) {
			throw new TransferException("Unable to find one of the ends of an imported link (role A).");
		}
		if (roleBInstance == null) {
			throw new TransferException("Unable to find one of the ends of an imported link (role B).");
		}
		
		Class windchillClass = MappingUtilities.getWindchillClassForEntityType(linkTypeName);
		// This link is only a probe used to search for an identical existing link. It is not
		// returned when a new link is needed.
		ObjectToObjectLink objToObjLink = WTImportService.createNewLink(windchillClass, roleAInstance, roleBInstance);
		WTImportService.setInstanceAttributes(objToObjLink, stepLink, _wtSchema, stepData);

		// reuse an existing link if there is one
		ObjectToObjectLink existingLink = WTImportService.getExistingLink(windchillClass, objToObjLink, roleAInstance, roleBInstance);

		// An existing link is returned as is. The caller then sets attributes on it and persists
		// it again.
		if (existingLink != null)
		{
			System.out.println("dev: reuse link: " + existingLink);
			return existingLink;
		}		else
		{
			// read the folder paths of the roleA object and the personal cabinet
			roleA = null;

			// Any failure while reading the principal, the cabinet or the folder paths is printed
			// and ignored, so link creation continues.
			try
			{
					WTUser currentUser = (WTUser)SessionHelper.manager.getPrincipal();

					Cabinet personalCabinet = FolderHelper.service.getPersonalCabinet(currentUser);
					
					String roleAPath = FolderHelper.getFolder((Foldered)roleAInstance).getFolderPath() + "/";
					// a checked in roleA outside the personal cabinet is checked out for the link and checked in after it
					if (!roleAPath.startsWith(personalCabinet.getFolderPath() + "/") && !WorkInProgressHelper.isCheckedOut((Workable)roleAInstance)) {
						roleA = WorkInProgressHelper.service.checkout((Workable)roleAInstance, WorkInProgressHelper.service.getCheckoutFolder(), null).getWorkingCopy();
						roleAInstance = roleA;
						needCheckin = true;
					}
			} catch (Exception e) {
				System.out.println("dev: exception testing/checking out roleA:" + e);
			}

			// A fresh link is built rather than returning the probe. The probe already had this
			// entity's attributes applied, and the caller applies them to this one.
			ObjectToObjectLink newLink = WTImportService.createNewLink(windchillClass, roleAInstance, roleBInstance);
			System.out.println("dev: new link: " + newLink);

			return newLink;
		}
	}

	/**
	 * Returns all objects created in this import as a Vector:
	 * element 0: Vector of warning messages as String
	 * element 1..: the imported iterations
	 */
	public Vector getImportedInstances()
	{
		// The caller receives the live Vector. Later imports on this processor replace it rather
		// than add to it.
		return mkrObjectList;
	}
}
