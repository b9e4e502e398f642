package wt.workflow.definer.bac;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.identity.IdentityFactory;
import wt.lifecycle.LifeCycleTemplate;
import wt.lifecycle.PhaseLink;
import wt.lifecycle.PhaseTemplate;
import wt.log4j.LogR;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.vc.Mastered;
import wt.vc.VersionControlHelper;
import wt.workflow.definer.ProxyProcessDefinitionLink;
import wt.workflow.definer.WfBlockTemplate;
import wt.workflow.definer.WfContainerTemplate;
import wt.workflow.definer.WfDefinerHelper;
import wt.workflow.definer.WfProcessTemplate;
import wt.workflow.definer.WfProxyTemplate;
import wt.workflow.definer.WfTemplateObjectType;
import wt.workflow.engine.WfProcess;
import wt.workflow.engine.WfState;

/**
 * This helper class provides utility method to support bulk API for finding in use usage for Workflow Templates.
 */
public class WorkflowCollectionHelper {

	 private static Logger logger = LogR.getLogger(WorkflowCollectionHelper.class.getName());
	
	 /**
	 * This method returns a Map. The map contains a template as key & a list of WfProcess's & associated Proxy links which will be affected.
	 * The method finds the running workflows for the templates specified in the list identified by Persistable ID .
	 *   @param templatesList a collection containing all the templates for which the usage informtion to be found.
	 *   @return WTKeyedHashMap will return a map of Templates As Key and value as a list of running WfProcess or proxy links in running processes.
	 *   @throws WTException in case of Error occures during query operation to obtain the processes affected.
	 * @see {@link wt.workflow.definer.bac.WorkflowCollectionHelper.findProcessInProxyLinksMap}
	 **/	
	@SuppressWarnings({ "deprecation", "unchecked" })
	public static WTKeyedHashMap getTemplateUsedInWfProcessesMap(WTCollection templatesList)throws WTException
	{
		// An empty map is returned instead of running a query with an empty id list.
		if(templatesList == null || templatesList.isEmpty()) {
			logger.warn("getTemplateUsedInWfProcessesMap invoked with empty or null collection ");
			//return back a empty map
		   return new WTKeyedHashMap(1);
		}
		 // The ids are matched against the process template key id, so only the running processes
		 // created from these template versions are found.
		 long[] workflowIds = templatesList.toIdArray();
		 //Fire a search Query on classType WfProcess for workflowIds with state Open which are in use and return the workflow process identifier.
		 QuerySpec qs= new QuerySpec();
		 // The false argument means no whole objects are selected; the rows carry only the two ids
		 // added next.
		 final int inTemplate			= qs.addClassList(WfProcess.class,false);
		 final String WFPROCESS_TEMPLATEKEYID= "template.key.id";			
		 qs.appendSelectAttribute(WFPROCESS_TEMPLATEKEYID,inTemplate,false);
		 // Column order matters: oo[0] is the template id and oo[1] is the process id in the loop
		 // below.
		 qs.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id",inTemplate,false);
		 SearchCondition cond = new SearchCondition(WfProcess.class,WFPROCESS_TEMPLATEKEYID,workflowIds,false);
		 qs.appendWhere(cond,new int[] { inTemplate});
		 qs.appendAnd();
		 qs.appendOpenParen();
		 Enumeration e =null;
		 WfState state =null;
		 // The first substate is taken outside the loop so that each later one can be preceded by
		 // OR, which gives "(state = s1 OR state = s2 ...)". This assumes OPEN has at least one
		 // substate.
		 e = WfState.OPEN.getSubstates();
         state = (WfState)e.nextElement();
         cond = new SearchCondition(WfProcess.class,"state","=",state); 
 		 qs.appendWhere(cond,0);
 		 
		 while(e.hasMoreElements()) {
			 qs.appendOr();
             state = (WfState)e.nextElement();
 			 cond = new SearchCondition(WfProcess.class,"state","=",state); 
			 qs.appendWhere(cond,0);
					
		 }
		 // The parentheses keep the OR chain inside the AND with the template condition; without
		 // them the template filter would apply only to the first state.
		 qs.appendCloseParen();
		 if(logger.isDebugEnabled()){
			 logger.debug("getTemplateUsedInWfProcessesMap Where used query "+ qs);
		 }
		 //Now that query is available ,try to execute it against the database
		 WTKeyedHashMap templateProcessMap = new WTKeyedHashMap();
		 QueryResult qr = (QueryResult) PersistenceServerHelper.manager.query(qs);
		if(logger.isDebugEnabled()){
		 logger.debug(" getTemplateUsedInWfProcessesMap number of processes "+qr.size());
		}
		 //iterate through each of the values for the query result set. Make sure that the keys are WTProcess Template  & Object identifiers are of WfProcess.
		 while(qr.hasMoreElements()){	        	
   		 // Numeric columns arrive as BigDecimal, hence the longValue conversions.
   		 Object[] oo = (Object[]) qr.nextElement();
   		 //the value of the template id will be ta oo[0]. Add it to key of map
   		 long inTemplateValue = ((BigDecimal)oo[0]).longValue(); 
   		 ObjectIdentifier templateKeyObjId = ObjectIdentifier.newObjectIdentifier(WfProcessTemplate.class,inTemplateValue);
  		 //the value of the persabcleInfo ID will be stored at oo[1], retrieve it and create a objectidentifier for it
  		 long WfProcessID = ((BigDecimal)oo[1]).longValue();
  		 ObjectIdentifier WfProcesskeyId = ObjectIdentifier.newObjectIdentifier(WfProcess.class,WfProcessID);
   		 // Each template key maps to one list. Processes from the same template are added to that
   		 // list, so the order follows the rows.
   		 ArrayList pList = (ArrayList) templateProcessMap.get(templateKeyObjId);
   		 if(pList == null){
   			  //no entry for this key yet, add an array list
   			  pList = new ArrayList<ObjectIdentifier>();
   			  templateProcessMap.put(templateKeyObjId, pList);
   		    }
   		 //add the wf process identity to the list
   		 pList.add(getProcessIdentity(WfProcesskeyId));
	    	     
	     }
		 
		 if(logger.isTraceEnabled()){
			 logger.trace(" Object in use Running process -- "+templateProcessMap);  
		 }
		 //now find out the proxy links  used in the process templates in the templatesList
		 findProcessInProxyLinksMap(templatesList, templateProcessMap);
		 return templateProcessMap;
	}
	/**
	 * this helper method is used to return display or persistable object identity
	 * param ObjectIdentifier instance which has the persable identifier value.
	 */
	 private static Object getProcessIdentity(ObjectIdentifier processIdentity)throws WTException{
		 // A WfProcess is turned into its display identifier; any other object is returned as it
		 // is.
		 Persistable pp = (Persistable)(ObjectReference.newObjectReference(processIdentity)).getObject();
		 if(pp instanceof wt.workflow.engine.WfProcess){
	           return IdentityFactory.getDisplayIdentifier(pp); 
		 }
		 return pp;
	  }
	

	 /**
		 * This method find whether the templates specified in the collection are used as subworkflow in other process templates.
		 * It finds this by traversing the  Proxy links used in  the process template ,hence find the templates which are used in it.
		 * it returns all the processtemplates which have the links.
		 */
	 @SuppressWarnings({ "unchecked", "deprecation" })
	 private static void findProcessInProxyLinksMap(WTCollection templatesList, WTKeyedHashMap templateProcessMap) 
		 throws WTException {
	 
		  Iterator itr =templatesList.persistableIterator();
		 
		  WfProcessTemplate tmpl;
		  QueryResult rs;
		  Vector vector;
		 
		  while (itr.hasNext())
		  {
			  
			  tmpl = (WfProcessTemplate)itr.next();
			  
			 
			  rs = PersistenceHelper.manager.navigate(tmpl, "proxy", ProxyProcessDefinitionLink.class);
			 
			  vector = rs.getObjectVectorIfc().getVector();
			
			  if(logger.isDebugEnabled()){
				  logger.debug(" Proxy templates used "+vector.size());
			  }
			  
			  if(rs.size() > 0)
			  {
				  // The key here is the template object itself, not an ObjectIdentifier as in the
				  // process loop.
				  templateProcessMap.put(tmpl,(Object)getProxyIdentities(vector));
			  }
		
			  // Only a first version, one with no predecessor, also checks proxy links to its
			  // master. A master entry replaces any earlier entry under the same key.
			  if (!VersionControlHelper.hasPredecessor(tmpl))
			  {
				 
			
			rs = PersistenceHelper.manager.navigate(tmpl.getMaster(), "proxy", ProxyProcessDefinitionLink.class);
			
			vector = rs.getObjectVectorIfc().getVector();
			
			if(logger.isDebugEnabled()){
				logger.debug(" Proxy templates used in masters "+vector.size());
			}
			if(rs.size() > 0)
			{
			templateProcessMap.put(tmpl.getMaster(),(Object)getProxyIdentities(vector));
			
			}

			  }
		}
	
	}
	
	 private static ArrayList getProxyIdentities(Vector vector) {

		  // Elements that are not WfProxyTemplate are skipped, so the list may be shorter than the
		  // vector.
		  ArrayList list = new ArrayList(vector.size());
		 
		  Iterator iterator = vector.iterator();
		  while(iterator.hasNext())
		  {
			  Object obj = iterator.next();
			  if (obj instanceof WfProxyTemplate) {
				  list.add(IdentityFactory.getDisplayIdentifier((WfContainerTemplate)((WfProxyTemplate)obj).
				  				getParentTemplate().getObject()));
			   }
			}
		  if (logger.isTraceEnabled()) {
			  logger.trace(" Proxy templates in use "+list);
		   }
		  return list;
      }
	 
 /**
	 * This helper method finds out the WfPhaseTemplates from the available Lifecycle templates which is used in PhaseWorkflow or GateWorkflow.
	 * @param templatesList
	 * @param templatesProcessesMap
	 * @throws QueryException
	 * @throws WTException
	 */
	@SuppressWarnings({ "deprecation", "unchecked" })
	private static void findProcessInPhaseTemplatesMap(WTCollection templatesList,WTKeyedHashMap templatesProcessesMap) throws QueryException, WTException{

		  
		 
		 // Both the phase workflow and the gate workflow reference ids are matched against the
		 // same id array.
		 long [] ids = templatesList.toIdArray();
		 //Search PhaseTemplate to obtain the phase and gate workflow references
		 //Execute a condition "PhaseTemplate Where 'Where used'"
		 QuerySpec qs= new QuerySpec();
		 int intTemplate			= qs.addClassList(PhaseTemplate.class,false);
		 final String PHASE_TEMPLATE_WORKFLOW = "phaseWorkflowIdReference.key.classname";			
		 final String PHASE_TEMPLATE_WORKFLOWWF = "phaseWorkflowIdReference.key.id";
		 final String GATE_WORKFLOW = "gateWorkflowIdReference.key.classname";			
		 final String GATE_WORKFLOWIDS = "gateWorkflowIdReference.key.id";
		 //Select the Attributes
		 qs.appendSelectAttribute(PHASE_TEMPLATE_WORKFLOW,intTemplate,false);
		 qs.appendSelectAttribute(PHASE_TEMPLATE_WORKFLOWWF,intTemplate,false);
		 qs.appendSelectAttribute(GATE_WORKFLOW,intTemplate,false);
		 qs.appendSelectAttribute(GATE_WORKFLOWIDS,intTemplate,false);
		 // The column order sets the row indexes: 0 and 1 are the phase workflow class and id, 2
		 // and 3 are the gate class and id, and 4 is the phase template id.
		 qs.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id",intTemplate,false);
		 //append a search Condition
		 qs.appendOpenParen();
		 SearchCondition cond = new SearchCondition(PhaseTemplate.class,PHASE_TEMPLATE_WORKFLOWWF,ids,false);
		 qs.appendWhere(cond,new int[] { intTemplate});
		 qs.appendCloseParen();
		 qs.appendOr();
		
		 qs.appendOpenParen();
		 cond = new SearchCondition(PhaseTemplate.class,GATE_WORKFLOWIDS,ids,false); 
		 qs.appendWhere(cond,new int[] { intTemplate});
		 qs.appendCloseParen();
		 
		 if(logger.isDebugEnabled()){
			 logger.debug(" Query for Phase workflow and Gateworkflow usage "+qs);
		 }
		 //Now fire the query against  database
		
		 QueryResult qr =  PersistenceServerHelper.manager.query(qs);
		// iterate through the result  and construct list of life cycle using the thePersistable identifier .
		  while(qr.hasMoreElements()){
	        		
	   		 Object[] oo = (Object[]) qr.nextElement();
	   		 //the value of the persistable Id will be stores at oo[4] , add it to key of templateProcessesMap;
	   		 long phaseTemplateValue = ((BigDecimal)oo[4]).longValue(); 
	   		 ObjectIdentifier phaseTemplatekey = ObjectIdentifier.newObjectIdentifier(PhaseTemplate.class,phaseTemplateValue);
	   		 long phaseTemplateWFValue = ((BigDecimal)oo[1]).longValue();
	   		
	   		 // An id of 0 means the reference is not set, so it is skipped. One phase template can
	   		 // add entries under both its phase workflow and its gate workflow.
	   		 if(phaseTemplateWFValue != 0){
	   			 //the value class type stored at oo[0], 
	   			 ObjectIdentifier phasetemplateKeyId = ObjectIdentifier.newObjectIdentifier(
	   					 (String)oo[0],phaseTemplateWFValue);
	   			 //add it to proper wftemplate key id or wfprocess key id
	   			 appendIdentityList(templatesProcessesMap,phaseTemplatekey, phasetemplateKeyId);
	   		 }
	   	 
	   		 long gateTemplateValue = ((BigDecimal)oo[3]).longValue();
	   		 // This variable is never read.
	   		 Object gatetemplatekey = null;
	   		 
	   		 if(gateTemplateValue != 0){
	   			 //the value class type stored at oo[2], 
	   			 ObjectIdentifier gatetemplateKeyId = ObjectIdentifier.newObjectIdentifier(
	   					 (String)oo[2],gateTemplateValue);
	   			 appendIdentityList(templatesProcessesMap,phaseTemplatekey, gatetemplateKeyId);
	   		 }
	   		
	       }//end of while loop
	}

	 private static void appendIdentityList(WTKeyedHashMap templatesProcessesMap,final ObjectIdentifier phaseTemplatekey, final ObjectIdentifier phasetemplateKeyId) throws WTException{
		 // The map is keyed by the workflow reference; each value lists the phase templates that
		 // use it, formatted as "lifecycle: phase".
		 ArrayList wfList = (ArrayList)templatesProcessesMap.get(phasetemplateKeyId);
		 if(wfList == null){
			  //no entry for this wftemplate identifier yet, add an array list
			  wfList = new ArrayList();
			  templatesProcessesMap.put(phasetemplateKeyId, wfList);
		    }
		  wfList.add(getPhaseTemplateIdentity(phaseTemplatekey));
	  }
	  
	/**
	 * This method uses key as the PhaseTemplate persistable ID  and retrieves its corrosponding LifecycleTemplate display Identifer.
	 * @param pid
	 * @return
	 * @throws WTException
	 */
	 private static Object getPhaseTemplateIdentity(ObjectIdentifier pid) throws WTException{
		 Persistable pp = (Persistable)(ObjectReference.newObjectReference(pid)).getObject();
		 if(pp instanceof wt.lifecycle.PhaseTemplate){
			 PhaseTemplate phaseT = (PhaseTemplate) pp;
			 LifeCycleTemplate lct = getLifeCycleTemplate(phaseT); 
			// combine the life cycle template identity with the phase template identity
	           return IdentityFactory.getDisplayIdentifier(lct)+": "+phaseT.getDisplayIdentifier(); 
		 }
		 //if pp is not a PhaseTemplate, return the object itself
		 return pp;
	  }
	 
	/**
	 *This method finds the Lifecycletemplate associated to the phase template.
	 * @param PhaseTemplate ptemplate
	 * @return LifeCycleTemplate 
	 * @throws WTException
	 */
	 private static LifeCycleTemplate getLifeCycleTemplate(PhaseTemplate ptemplate)throws WTException{
		 // With true, the linked objects themselves are returned, and only the first one is used.
		 QueryResult lctTemplates = (QueryResult) PersistenceServerHelper.manager.expand(ptemplate,
				"template",PhaseLink.class,true);

		if (logger.isTraceEnabled())
				logger.trace("   getLifeCycleTemplate: found " +
		lctTemplates.size() + " LifeCycleTemplate Objects");
			if (!lctTemplates.hasMoreElements()) {
				 return null;
			}
		return (LifeCycleTemplate)lctTemplates.nextElement();
	}
	
	 
	 /**
	  * This method finds the templates which are part of other life cycle template.
	  * @param templatesList
	  * @param nullManagedMasters
	  * @throws WTException
	  */
	 public static WTKeyedHashMap getTemplatesUsedInLifeCyclesMap(WTCollection templatesList,Set<Mastered> nullManagedMasters) throws WTException{
			if(templatesList == null || templatesList.isEmpty())
		    	 return new WTKeyedHashMap(1);
			
			WTKeyedHashMap templatesProcessesMap = new WTKeyedHashMap(templatesList.size());
			
			// This changes the collection the caller passed in, adding the masters to it before
			// the id query.
			templatesList.addAll(nullManagedMasters);
			//first of all find out the list of Lifecycle templates which are involed in associating the workflows and gate workflows
		
			findProcessInPhaseTemplatesMap(templatesList,templatesProcessesMap);
		 if(logger.isDebugEnabled()){
			 logger.debug(" Objects are in use "+templatesProcessesMap);
		 }
			return templatesProcessesMap;
		}

	/**
	 * This helper method is being used to find out whether the process template cabinet is the system cabinet of its container. 
	 */
	public static boolean isInSystemCabinet(WfProcessTemplate wfTemplate) {
		  boolean flag =false;
		  // Cabinets are compared by persistent identity, not by reference.
		  Persistable persistableRef = (Persistable)wfTemplate.getContainer().getSystemCabinet();
		  wt.fc.Persistable sysCabinet = (wt.fc.Persistable)wfTemplate.getCabinetReference().getObject();
		
		  if (PersistenceHelper.isEquivalent(persistableRef,sysCabinet)){
			  flag = true;
		  }
			return flag;
		  
	
	}
	
	 /**
	 * This method finds out the proxy workflows from the current WfTemplate, also traverse all the block templates for the templates available and 
	 * therein find out the proxy templates and sub workflow associated to it.
	 * param WfContainerTemplate findWFDependents.
	 * returns WTCollection of Proxy templates and associated process templates from proxy templates.
	 * @throws WTException 
	 */
	public static WTCollection getWFDependents(WfContainerTemplate tmpl) throws WTException{
		//proxyTemplates will hold the proxies associated to the current template.
		Enumeration proxyTemplates = WfDefinerHelper.service.getStepTemplates(tmpl, WfTemplateObjectType.PROXY_TEMPLATE);
		WTCollection collection = new WTHashSet();
		//find out the sub processes associated to the proxy links from the current context.
		extractProxySubProcess(collection,proxyTemplates);
		// Proxies directly in the template are read first, then each nested block is searched
		// recursively.
		populateBlockProxySubProcess(tmpl,collection);
		return collection;

	}
	/**
	 * This method navigates the current template and populates all the proxy templates and their sub process references to the collection from    all the blocks from the template.
	 * this method is used to nagigate to the donw most block in the template and get the proxy process references.
	 * param Blocktemplate  WfContainerTemplate,
	 * collection populated with proxy templates and tehir sub process refereces.
	 * @throws WTException 
	 */
	private static void populateBlockProxySubProcess(WfContainerTemplate tmpl,WTCollection collection) throws WTException {
		Enumeration blockTemplates = WfDefinerHelper.service.getStepTemplates(tmpl, WfTemplateObjectType.BLOCK_TEMPLATE);
		while(blockTemplates != null && blockTemplates.hasMoreElements()){
			WfBlockTemplate current = (WfBlockTemplate)blockTemplates.nextElement();
			if(logger.isDebugEnabled()){
				logger.debug(" processing block "+current.getName());
			}
			extractProxySubProcess(collection,WfDefinerHelper.service.getStepTemplates(current, WfTemplateObjectType.PROXY_TEMPLATE));
			//call populateBlock proxy subprocess recursively.
			populateBlockProxySubProcess(current,collection);
		}
		
	 }
	
	
	/**
	 * This method takes the Enumeration of proxytemplates ,find the the assoicated process reference,
	 * Also call the WORK flow dependent methods to find the proxy template and corresponding 
	 * equivalent subworkflow in the proxy.
	 * The found objects are added to the given collection.
	 * @throws WTException 
	*/
	private static void extractProxySubProcess(WTCollection collection,Enumeration proxyTemplates) throws WTException{
		while(proxyTemplates != null && proxyTemplates.hasMoreElements()){
			WfProxyTemplate proxy = (WfProxyTemplate)proxyTemplates.nextElement();
			if(logger.isDebugEnabled()){
				logger.debug(" processing proxy "+proxy.getName());
			}
			//obtain the relevant process template from each proxy workflow.
			  
			WfProcessTemplate pr = (WfProcessTemplate) proxy.getDefinition().getProcessTemplate(); 
			//populate the collection with proxy and its sub processes used
			collection.add(proxy);
			// Each proxy's process template is expanded in turn into the same collection. A
			// template already in the collection is not expanded again.
			if (collection.add(pr)) {
			    //recursively collect the dependents for subprocess obtained
				extractProxySubProcess(collection,WfDefinerHelper.service.getStepTemplates(pr, WfTemplateObjectType.PROXY_TEMPLATE));
				populateBlockProxySubProcess(pr,collection);
			}
		}
   }
}
