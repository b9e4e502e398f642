/*
 * Exports workflow processes to IXB elements and imports them back as lightweight LWWfProcess
 * records. On export, prepareForExport collects each process's business object into
 * controlBranchIdToLCM and registers readable creators as embedded objects. exportWfProcess then
 * writes the business-object details, scalar fields, creator and local id into the element. On
 * import, prepareForImport resolves each element's business object into processToPBOMap by local
 * id and drops elements without one. checkConflicts pairs elements with stored processes by
 * ProcessKey to check creators, and importAttribute fills a fresh LWWfProcess from the element;
 * reset clears both maps between runs.
 */
package wt.workflow.handlers.forclasses;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.facade.ixb.IxbElement;
import wt.facade.ixb.profile.ProfilePoint;
import wt.fc.PersistentReference;
import wt.fc.ReferenceFactory;
import wt.fc.WTReference;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.ixb.handlers.forattributes.ExpImpForLocalIdAttr;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.ExpImpOfObjectRefIfc;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.LogHelper;
import wt.lifecycle.LifeCycleLWHelper;
import wt.lifecycle.LifeCycleManaged;
import wt.org.WTPrincipalReference;
import wt.org.ixb.handlers.forattributes.ExpImpForWTPrincipalReferenceAttr;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.VersionReference;
import wt.workflow.engine.LWWfProcess;
import wt.workflow.engine.WfProcess;
import wt.workflow.engine.WfProcessReference;
import wt.workflow.engine.WfState;

@ExportableType(handlerType = "Class", className = wt.workflow.engine.WfProcess.class, rootTag = "LWWfProcess")
public class ExpImpForWfProcess extends _ExpImpForWfProcess implements ExpImpOfObjectRefIfc, WorkflowHndConstants {

    /**
     * Filled by prepareForExport and handed to WorkflowIXHelper.exportPBODetails in
     * exportWfProcess, so it holds the batch's business objects only when prepare runs before
     * attribute export; keys are branch ids for iterated objects and object ids for the rest.
     */
    private Map<Long, LifeCycleManaged> controlBranchIdToLCM = new HashMap<Long, LifeCycleManaged>();

    /**
     * The element and importer are not read; the result is an empty LWWfProcess that
     * importAttribute fills afterwards.
     */
    private LWWfProcess createLWWfProcess(IxbElement pElement, Importer pImporter) throws WTException {
		try (ProfilePoint pp = ProfilePoint.profileActivity("ProfActivity_ExpImpForWfProcess_createLWWfProcess")) {
			if (LogHelper.isDevLogEnabled()) LogHelper.devLog("ExpImpForWfProcess.createLWWfProcess => IN ");
			LWWfProcess lWProcess = new LWWfProcess();
			if (LogHelper.isDevLogEnabled()) LogHelper.devLog("ExpImpForWfProcess.createLWWfProcess => OUT ");
			return lWProcess;
		}
	}

    // PURE HANDLER METHOD
    @Override
  	public Object createObject(IxbElement pElement, Importer pImporter) throws WTException {
    	try (ProfilePoint pp = ProfilePoint.profileActivity("ProfActivity_ExpImpForWfProcess_createObject")) {
      	return createLWWfProcess(pElement, pImporter);
    	}
    }

    // PURE HANDLER METHOD
    @Override
    public void exportAttribute(Object pObject, IxbElement pElement, Exporter pExporter) throws WTException {
    	try (ProfilePoint pp = ProfilePoint.profileActivity("ProfActivity_ExpImpForWfProcess_exportAttribute")) {
    		// Superclass attributes are written first, then the process-specific values are added
    		// to the same element.
    		super.exportAttribute(pObject, pElement, pExporter);
      	exportWfProcess((WfProcess) pObject, pElement, pExporter);
    	}
    }

    // INTENTIONALLY IMPLEMENTED AS EMPTY METHOD
    // FROM ExpImpOfObjectRefIfc
    public void exportObjectRef(Object pObjectRef, IxbElement pElement, Exporter pExporter) throws WTException {
    }

    private void exportWfProcess(WfProcess wfProcess, IxbElement pElement, Exporter pExporter) throws WTException {
    	try (ProfilePoint pp = ProfilePoint.profileActivity("ProfActivity_ExpImpForWfProcess_exportWfProcess")) {
    		if (LogHelper.isDevLogEnabled()) LogHelper.devLog("ExpImpForWfProcess.exportWfProcess => IN " + wfProcess.getName());
      	// The business-object details are looked up against the map built in prepareForExport for
      	// this batch.
      	WorkflowIXHelper.exportPBODetails(wfProcess.getBusinessObjReference(), pElement, pExporter, controlBranchIdToLCM);

      	pElement.addValue("description", wfProcess.getDescription());
  	    pElement.addValue("name", wfProcess.getName());
  	    // The state is stored as its string form, which importAttribute turns back into a state
  	    // with WfState.toWfState.
  	    pElement.addValue("ProcessState", wfProcess.getState().toString());
  	    pElement.addValue("ProcessKey", wfProcess.getKey());
  	    // Times are written as epoch milliseconds and only when set; import rebuilds a Timestamp
  	    // only when the StartTime or EndTime element exists, so a missing time stays unset.
  	    if (wfProcess.getStartTime() != null) pElement.addValue("StartTime", wfProcess.getStartTime().getTime());
  	    if (wfProcess.getEndTime() != null) pElement.addValue("EndTime", wfProcess.getEndTime().getTime());

  	    // The creator is nested under ProcessCreator; importAttribute and checkConflicts both read
  	    // it back from ProcessCreator/WTPrincipalReference.
  	    IxbElement eltCreator = pElement.addElement("ProcessCreator");
  	    {
  	      IxbHndHelper.exportAttribute(ExpImpForWTPrincipalReferenceAttr.class, wfProcess.getCreator(), eltCreator, pExporter);
  	    }

  	    // The local id written here is read back on import as ObjectID/localId, the key used by
  	    // prepareForImport and importAttribute.
  	    IxbHndHelper.exportAttribute(ExpImpForLocalIdAttr.class, wfProcess, pElement, pExporter);
  	    if (LogHelper.isDevLogEnabled()) LogHelper.devLog("ExpImpForWfProcess.exportWfProcess => OUT ");
    	}
    }

    // PURE CHECK-CONFLICTS METHOD
    @Override
  	public List<IxbHndHelper.ElementObjectPair> findAmongExistingObjectsInternal(List<IxbElement> pElements, Importer pImporter) throws WTException {
    	try (ProfilePoint pp = ProfilePoint.profileActivity("ProfActivity_ExpImpForWfProcess_findAmongExistingObjectsInternal")) {
    		if (LogHelper.isDevLogEnabled()) LogHelper.devLog("ExpImpForWfProcess.findAmongExistingObjects => IN, elements=" + pElements.size());
		    List<IxbHndHelper.ElementObjectPair> resultList = new ArrayList<IxbHndHelper.ElementObjectPair>();
		
		    // Keys are gathered into one array so stored processes are fetched with a single
		    // service call rather than one per element.
		    long[] processKeyList = new long[pElements.size()];
		    int index = 0;
		
		    for (IxbElement element : pElements) {
		      // Long.parseLong throws NumberFormatException when ProcessKey is missing or not
		      // numeric.
		      processKeyList[index++] = Long.parseLong(element.getValue("ProcessKey"));
		    }
		    // The lookup is limited to the repository last known to the importer and returns a map
		    // from process key to stored process.
		    Map<Long, LWWfProcess> longLwWfProcessMap = LifeCycleLWHelper.service.getLWWfProcesses(processKeyList, WorkflowIXHelper.getLastKnownRepositoryIdA2A2(pImporter));
		
		    for (IxbElement element : pElements) {
		      long processKey = Long.parseLong(element.getValue("ProcessKey"));
		      if (LogHelper.isDevLogEnabled()) LogHelper.devLog("ExpImpForWfProcess.findAmongExistingObjects => processKey " + processKey +", objectFound " + longLwWfProcessMap.get(processKey));
		      // Every element gets a pair, with a null object when no stored process has its key,
		      // so output order and size match the input; keys 5 and 7 with only 7 stored give
		      // (e5, null) and (e7, process7).
		      IxbHndHelper.ElementObjectPair elementObjectPair = new IxbHndHelper.ElementObjectPair(element, longLwWfProcessMap.get(processKey));
		      resultList.add(elementObjectPair);
		    }

	      if (LogHelper.isDevLogEnabled()) LogHelper.devLog("ExpImpForWfProcess.findAmongExistingObjects => OUT ");
      	return resultList;
      }
  	}

    // PURE IMPORT METHODS
    public Object findObjectFromXML(IxbElement pElement, Importer pImporter) throws WTException {
    	return null;
    }

    public boolean objectExistPriorImport(IxbElement pElement, Importer pImporter) throws WTException {
       return false;
    }

    @Override
    public int getImportPriority() throws WTException { 
    	// Priority value the import framework uses to order this handler among others.
    	return 91;
    }
    
    public String getObjectClassName() {
    	return WfProcess.class.getName();
    }

    @Override
  	public void prepareForExport(WTCollection pColObjects, Exporter pExporter) throws WTException {
    	try (ProfilePoint pp = ProfilePoint.profileActivity("ProfActivity_ExpImpForWfProcess_prepareForExport")) {
	      // Only WfProcess entries are examined here; the full collection is still passed to the
	      // superclass at the end.
	      WTCollection lwWPColl = pColObjects.subCollection(WfProcess.class);
	      
	      if (LogHelper.isDevLogEnabled()) LogHelper.devLog("ExpImpForWfProcess.prepareForExport => IN, objects = " + pColObjects.size() + ", processes = " + lwWPColl.size());
	      
	      // Local variables for segregate the references
	      WTCollection iteRefColl = new WTArrayList(lwWPColl.size(), 2);
	      // Iterated business objects go to one collection so they can be keyed by branch id, the
	      // rest to another keyed by object id.
	      WTCollection nonIteRefColl = new WTArrayList();
	      ReferenceFactory factory = new ReferenceFactory();
	      WTKeyedMap processToCreatorMap = new WTKeyedHashMap();
	      
	      for (Object objProcess : lwWPColl.toArray()) { 
	    	  // Loop#1: Register business reference for controlled branches & create process to creator map to find more embedded 
	    	  // objects in this collection
          WTReference procToRef = null;
          WfProcess process = null;
          if (objProcess instanceof WfProcess) {
        	  process = (WfProcess) objProcess;
        	  procToRef = process.getBusinessObjectReference(factory);
          } else if (objProcess instanceof WfProcessReference) {
        	  // A process reference is resolved to its process so its business object is read the
        	  // same way as for a process.
        	  process = (WfProcess) (((WfProcessReference)objProcess)).getObject();
        	  procToRef = process.getBusinessObjectReference(factory);
          }

	    	  if (process != null && process.getCreator() != null) {
	    		  // The creator is embedded only if it can be read; otherwise a message is logged
	    		  // and the creator is left out of the embedded export.
	    		  if (AccessControlHelper.manager.hasAccess(process.getCreator(), AccessPermission.READ)) {
		    		  WTArrayList creatorList = new WTArrayList();
		    		  creatorList.add(process.getCreator());
		    		  // Each process maps to a one-element list holding its creator.
		    		  processToCreatorMap.put(process, creatorList);
		    	  } else LogHelper.devLog("No read permission on creator " + process.getCreator());
	    	  }

        // The split uses the referenced class, so no business object has to be loaded to choose a
        // collection.
        if (Iterated.class.isAssignableFrom(procToRef.getReferencedClass())) {
          iteRefColl.add(procToRef);
        } else {
          nonIteRefColl.add(procToRef);
        }
      }

      // Recreates the map if the field is null before entries are added.
      if (controlBranchIdToLCM == null) controlBranchIdToLCM = new HashMap<Long, LifeCycleManaged>();

      // persistableCollection yields the objects behind the references; each Iterated one is keyed
      // by branch identifier, so iterations of one branch share an entry and a later one replaces
      // an earlier one.
      for (Object obj : iteRefColl.persistableCollection()) {
        if (obj instanceof Iterated) {
        	controlBranchIdToLCM.put(((Iterated) obj).getBranchIdentifier(), (LifeCycleManaged) obj);
        }
      }

      // Non-iterated business objects are cast to LifeCycleManaged and keyed by their persistent
      // object id.
      for (LifeCycleManaged obj : (Collection<LifeCycleManaged>) (Collection) nonIteRefColl.persistableCollection()) {
    	  controlBranchIdToLCM.put((obj.getPersistInfo().getObjectIdentifier().getId()), obj);
      }

      // First export all the resolved objects and principal found in this loop
      IxbHndHelper.registerEmbeddedObjects(pExporter, processToCreatorMap);
      
      super.prepareForExport(pColObjects, pExporter);
      if (LogHelper.isDevLogEnabled()) LogHelper.devLog("ExpImpForWfProcess.prepareForExport => OUT");
    }
  }

    /**
     * Maps each element's ObjectID/localId to its resolved business object reference, or to null
     * when none was found; filled by prepareForImport and read by importAttribute.
     */
    private Map<String, WTReference> processToPBOMap = new HashMap<String, WTReference>();

    @Override
  	public void prepareForImport(List<IxbElement> pElements, Importer pImporter) throws WTException {
    	try (ProfilePoint pp = ProfilePoint.profileActivity("ProfActivity_ExpImpForWfProcess_prepareForImport")) {
	      if (LogHelper.isDevLogEnabled()) LogHelper.devLog("ExpImpForWfProcess.prepareForImport => IN, element = " + pElements.size());

	      if (processToPBOMap == null) processToPBOMap = new HashMap<String, WTReference>();
	      
	      List<IxbElement> pElementsToRemove = new ArrayList<>();
	    	// Business objects for the whole batch are resolved in one call and looked up per
	    	// element below.
	    	Map<IxbElement, WTReference> elementVsElementFoundPBOMap = WorkflowIXHelper.getPBOFromXML(pElements, pImporter);
	    	
	      for(IxbElement ixbE : pElements) {
	      	WTReference pbo = elementVsElementFoundPBOMap.get(ixbE);

	      	String powerSideId = ixbE.getValue("ObjectID/localId");
	      	// A reference with no key counts as not found: the local id is added to the importer's
	      	// ignored objects and the element is queued for removal.
	      	if (pbo == null || pbo.getKey() == null) {
	      		if (LogHelper.isDevLogEnabled()) LogHelper.devLog("ExpImpForWfProcess.prepareForImport => PBO not found for WfProcess with localId = " + powerSideId);
	      		pImporter.getIgnoredObjects().add(powerSideId);
	      		pElementsToRemove.add(ixbE);
	      		pbo = null;
	      	}
	      	// Unresolved ids are still stored, with null, so importAttribute finds the key and
	      	// does not try importAttributePBO for them.
	      	processToPBOMap.put(powerSideId, pbo);
	      }
	      // Removal waits until after the loop because removing from pElements during its for-each
	      // iteration would throw ConcurrentModificationException.
	      pElements.removeAll(pElementsToRemove);
	      // The superclass sees only elements whose business object was found.
	      super.prepareForImport(pElements, pImporter);
	      if (LogHelper.isDevLogEnabled()) LogHelper.devLog("ExpImpForWfProcess.prepareForImport => OUT, element = " + pElements.size());
    	}
    }

    // Clears the cached lookup maps.
    @Override
    public void reset() throws WTException {
      // The maps are instance fields kept across calls, so clearing them here stops one run's
      // entries from carrying into the next.
      if (controlBranchIdToLCM != null) controlBranchIdToLCM.clear();
      if (processToPBOMap != null) processToPBOMap.clear();
      super.reset();
    }

    // PURE HANDLER METHOD
    @Override
  	public Object importAttribute(Object pObject, IxbElement pElement, Importer pImporter) throws WTException {
    	try (ProfilePoint pp = ProfilePoint.profileActivity("ProfActivity_ExpImpForWfProcess_importAttribute")) {
	      if (LogHelper.isDevLogEnabled()) LogHelper.devLog("ExpImpForWfProcess.importAttribute => IN ");
	      LWWfProcess workflow = (LWWfProcess) pObject;
	
	      try {
	      	// The creator is read from the path that exportWfProcess writes.
	      	IxbElement eltCreator = pElement.getElement("ProcessCreator").getElement("WTPrincipalReference");
	        {
	        	Object objCreator = IxbHndHelper.importAttribute(ExpImpForWTPrincipalReferenceAttr.class, null, eltCreator, pImporter);            
	          // The creator is set only when the import yields a WTPrincipalReference; any other
	          // result leaves it unset.
	          if (objCreator instanceof WTPrincipalReference) workflow.setCreator((WTPrincipalReference)objCreator);
	        }
	
	        workflow.setDescription(pElement.getValue("description"));

	        // Assegnare il repository di provenienza del cartone di dati.
	        workflow.setRepositoryId(WorkflowIXHelper.getLastKnownRepositoryIdA2A2(pImporter));

	        workflow.setName(pElement.getValue("name"));
	
	        String powerSideId = pElement.getValue("ObjectID/localId");
	        // Elements with no entry from prepareForImport resolve their business object from the
	        // XML directly.
	        if (!processToPBOMap.containsKey(powerSideId)) {
	        	if (LogHelper.isDevLogEnabled()) LogHelper.devLog("ExpImpForWfProcess.importAttribute => Map doesnot contains PBO for " + powerSideId);
	        	WorkflowIXHelper.importAttributePBO(pElement, pImporter, workflow);
	        } else {
	        	WTReference foundPBO = processToPBOMap.get(powerSideId);
	        	// Both reference kinds are stored as a reference string; anything else, including
	        	// the null kept for unresolved ids, leaves the business reference unset and is
	        	// only logged.
	        	if (foundPBO instanceof PersistentReference) {
	            workflow.setBusinessObjReference(new ReferenceFactory().getReferenceString(foundPBO));
	          } else if (foundPBO instanceof VersionReference) {
	            // A version reference is stored as "VR:" followed by the class name and the branch
	            // id, separated by colons.
	            workflow.setBusinessObjReference(new ReferenceFactory().getReferenceString(foundPBO));
	          } else if (LogHelper.isDevLogEnabled()) LogHelper.devLog("ExpImpForWfProcess.importAttribute => No business reference set to process " + foundPBO);
	          if (LogHelper.isDevLogEnabled()) LogHelper.devLog("ExpImpForWfProcess.importAttribute => PBO Reference set " + workflow.getBusinessObjReference());
	        }

	        workflow.setProcessKey(Long.parseLong(pElement.getValue("ProcessKey")));
	        // The state string written on export is parsed back into a WfState.
	        workflow.setState(WfState.toWfState(pElement.getValue("ProcessState")));
	        if (pElement.getElement("StartTime") != null)
	          workflow.setStartTime(new java.sql.Timestamp(Long.parseLong(pElement.getValue("StartTime"))));
	        if (pElement.getElement("EndTime") != null)
	          workflow.setEndTime(new java.sql.Timestamp(Long.parseLong(pElement.getValue("EndTime"))));
	
	        if (LogHelper.isDevLogEnabled()) LogHelper.devLog("ExpImpForWfProcess.importAttribute => OUT ");
	        return workflow;
	      } catch (WTPropertyVetoException wtpve) {
	        throw new WTException(wtpve);
	      }
	    }
    }

    @Override
  	public void checkConflicts(List<IxbElement> pElements, Importer pImporter) throws WTException {
    	try(ProfilePoint pp = ProfilePoint.profileActivity("ProfActivity_ExpImpForWfProcess_checkConflicts")) {
	      if (LogHelper.isDevLogEnabled()) LogHelper.devLog("ExpImpForWfProcess.checkConflicts => IN, " + pElements.size());

	      // Create Pair of process element with found process
	      List<IxbHndHelper.ElementObjectPair> processFoundList = findAmongExistingObjectsInternal(pElements, pImporter);

	      List<IxbHndHelper.ElementObjectPair> creatorPairList = new ArrayList<IxbHndHelper.ElementObjectPair>();
	      for (IxbHndHelper.ElementObjectPair creatorPair : processFoundList) {
	        // For an element with no stored process the principal stays null, so the creator check
	        // gets no existing creator for it.
	        LWWfProcess wfProcess = (LWWfProcess) creatorPair.object;
          WTPrincipalReference principalReference = null;
	        if (wfProcess != null) {
	          principalReference = wfProcess.getCreator();
	          if (LogHelper.isDevLogEnabled()) LogHelper.devLog("ExpImpForWfProcess.checkConflicts => Existing creator found, " + principalReference);
	        }
	        // This list runs parallel to processFoundList, in the same order: the creator element
	        // from the XML paired with the stored creator.
	        creatorPairList.add(new IxbHndHelper.ElementObjectPair(creatorPair.element.getElement("ProcessCreator").getElement("WTPrincipalReference"), principalReference));
	      }
	      // Both lists and the shared principalResolutions are handed to one batch check of the
	      // creators.
	      ExpImpForWTPrincipalReferenceAttr.checkConflictForAttributeBatch(processFoundList, pImporter, this, creatorPairList, WorkflowIXHelper.principalResolutions);
			if (LogHelper.isDevLogEnabled()) LogHelper.devLog("ExpImpForWfProcess.checkConflicts => OUT");
    	}
    }
}
