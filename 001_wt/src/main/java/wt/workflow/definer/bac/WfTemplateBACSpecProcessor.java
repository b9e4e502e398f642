package wt.workflow.definer.bac;

import com.ptc.windchill.bac.BACCollectionSpec;
import com.ptc.windchill.bac.BACCollectionSvrHelper;
import com.ptc.windchill.bac.BACExportContext;
import com.ptc.windchill.bac.BACRawCollectionSpec;
import com.ptc.windchill.bac.CollectionCategory;
import com.ptc.windchill.bac.delegates.BACSpecProcessor;
import com.ptc.windchill.bac.specfile.jaxb.BACSpec;
import com.ptc.windchill.bac.specfile.jaxb.WorkflowProcessTemplate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.inf.container.WTContainerHelper;
import wt.log4j.LogR;
import wt.util.WTException;

/**
 * This is an implementation of BACSpecProcessor  interface. The process ,method creates a BACCollection spec based on the ExportContexts for the category of collection category.
 * For the collection category of {CollectionCategory.WFPROCESSTEMPLATE} , param CollectionCategory.WFPROCESSTEMPLATE the BACCollectionSpec and BacRawSpec objects are populated.
 * The RawSpec and CollectionParams are the input for identifying the objects which will be a part of collection.
 */
public class WfTemplateBACSpecProcessor implements BACSpecProcessor {


	private static Logger logger = LogR.getLogger(WfTemplateBACSpecProcessor.class.getName());

	/**
	 * This method examines the specification to obtain the desired Collection metadata.This method constructs all the BACCollectionSpec and BACRawCollectionSpec objects.
	 * @param spec The in-memory representation of the specification file.
	 * @param collectionSpecs Output parameter. A BACCollectionSpec for the
     * workflow process template category is added to it.
     * @param rawCollectionSpecs Output parameter. A BACRawCollectionSpec for the
     * workflow process template category is added to it.
	 */
	 @Override
     public void process(BACSpec spec, ArrayList<BACCollectionSpec> collectionSpecs,ArrayList<BACRawCollectionSpec> rawCollectionSpecs) throws WTException {
    	logger.debug("Workflow Process Template Spec");    	
    	 // Containers from every source below are merged into this one set, so a container named
    	 // by more than one criterion is held once.
    	 WTSet containers = new WTHashSet();    
    	 //all the contextual information from the specFile is stored in below HashMap. The hashMap will be copied into the attributes of BACRawCollectionSpec & bacCollectionSpec.
    	 Map attributes = new HashMap();    	 
    	    	    
         ////Get the global containers  ,for the WfTemplate  collection.
	     WTHashSet globalContainers = BACExportContext.instance().getGlobalContainers();
    	 // A null from getGlobalContainers means no global criterion; the set then starts empty.
    	 if (globalContainers != null) {
    		containers.addAll(globalContainers);    		
    		logger.debug("Following Containers are added to the Workflow specification from GlobalContainer criteria" + containers);
    	 }    	        
    	WorkflowProcessTemplate structure = spec.getWorkflowProcessTemplate();
 		 // obtain all the Workflow names to exported from specification file
    	List workflowNames = structure.getName();
    	 // The "name" attribute is set only when names are given, so an absent or empty name list
    	 // puts no name key into either spec.
    	 if(workflowNames != null && !workflowNames.isEmpty()){
    		 attributes.put("name", workflowNames);
    	 }
    	 
    	 //check in the specification file if the exchange container is requested.If yes the exchange container reference is obtained.
	     if(structure.getExchangeContainer()!= null){	
	    	// Only whether the exchange container element exists matters here; its content is not
	    	// read.
	    	containers.add(WTContainerHelper.getExchangeRef());
	    	logger.debug("Exchange container being added in spec");
   	}
	    ////add the organization containers mentioned in the specification.
	 	List orgList = structure.getOrganization();
 	    
 		// The helper's result is checked for null and empty before use, so an empty or absent
 		// organization list adds nothing.
 		WTHashSet templateContainers = BACCollectionSvrHelper.getWCOrgContainers(orgList);    			
 		if(templateContainers != null && !templateContainers.isEmpty()) {
 			containers.addAll(templateContainers);
 	    } 
 		////add the application containers mentioned in the specification.
 		 List appList = structure.getAppContainer();  	
 		 WTHashSet wcApps = BACCollectionSvrHelper.getWCAppContainers(appList);    			
 			if(wcApps != null && !wcApps.isEmpty()){
 				if(logger.isDebugEnabled()){
 					logger.debug("Following containers are added to the Workflow Process Template spec." + wcApps);
 				}
 				containers.addAll(wcApps);
 	    }	
         
         //construct the BACCollectionSpec and BACRawCollectionSpec
 		 //in this particular case contexual information would be contaniners and attributes obtained.  
         BACCollectionSpec collectionSpec = new BACCollectionSpec(CollectionCategory.WFPROCESSTEMPLATE);
         // Both specs receive the same container set instance, so a later change through one
         // spec's containers is seen by the other.
         collectionSpec.setContainers((WTHashSet) containers);
         // The entries are copied into each spec's own attribute map, but the list stored under
         // "name" is the same object in both.
         collectionSpec.getAttributes().putAll(attributes);	    	
         BACRawCollectionSpec rawSpec = new BACRawCollectionSpec(CollectionCategory.WFPROCESSTEMPLATE);
         rawSpec.setContainers((WTHashSet) containers);
         rawSpec.getAttributes().putAll(attributes);	    	
	    	
	    // Exactly one collection spec and one raw spec are appended on every call; earlier entries
	    // in the output lists are left as they are.
	    collectionSpecs.add(collectionSpec);
	   rawCollectionSpecs.add(rawSpec);
	    	    	
	    	 
     }
	

}
