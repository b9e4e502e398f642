/*
 * Static helpers shared by the product and project import/export handlers. They convert execution
 * objects, subscription policies, workflow variables, durations, work and cost values between
 * persisted objects and IxbElement trees. They also run jar-file exports and imports into
 * containers, folders and notebooks. Each export method writes tags and units that the matching
 * import method reads back; for example, durations are written in milliseconds and work in days.
 * When subscriptions are imported, an element's own settings are applied over those of the
 * enclosing projectPlan element. Configuration is read once from local properties in the static
 * initializer, and no other mutable state is kept.
 */
package wt.pdmlink;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.io.Reader;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import wt.doc.WTDocument;
import wt.facade.ixb.IxbDocument;
import wt.facade.ixb.IxbElement;
import wt.fc.EnumeratedType;
import wt.fc.EnumeratedTypeUtil;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.ReferenceFactory;
import wt.fc.WTObject;
import wt.folder.Folder;
import wt.folder.SubFolder;
import wt.fv.FvProperties;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.inf.library.WTLibrary;
import wt.inf.team.ContainerTeamHelper;
import wt.inf.team.ContainerTeamManaged;
import wt.ixb.clientAccess.StandardIXBService;
import wt.ixb.handlers.forattributes.ExpImpForContentAttr;
import wt.ixb.handlers.forattributes.ExpImpForDomainFolderAttr;
import wt.ixb.handlers.forattributes.ExpImpForIBAAttr;
import wt.ixb.handlers.forattributes.ExpImpForLifecycleAttr;
import wt.ixb.handlers.forattributes.ExpImpForLocalIdAttr;
import wt.ixb.handlers.forattributes.ExpImpForTeamAttr;
import wt.ixb.handlers.forattributes.ExpImpForUfidAttr;
import wt.ixb.handlers.forattributes.ExpImpForVersionAttr;
import wt.ixb.handlers.forattributes.ExpImpForViewAttr;
import wt.ixb.handlers.forclasses.attr.ExpImpForWTDocAttr;
import wt.ixb.handlers.forclasses.attr.ExpImpForWTDocMasterAttr;
import wt.ixb.handlers.forclasses.attr.ExpImpForWTPartAttr;
import wt.ixb.handlers.forclasses.attr.ExpImpForWTPartMasterAttr;
import wt.ixb.handlers.forclasses.attr.ExpImpForWTPartUsageLinkAttr;
import wt.ixb.handlers.netmarkets.IXServiceClone;
import wt.ixb.handlers.netmarkets.JSPFeedback;
import wt.ixb.handlers.netmarkets.NMHandler;
import wt.ixb.handlers.netmarkets.NMIXLogger;
import wt.ixb.handlers.netmarkets.NMImportProperties;
import wt.ixb.handlers.netmarkets.NMProjectConstants;
import wt.ixb.handlers.netmarkets.ProjectIXUtils;
import wt.ixb.handlers.netmarkets.WfImportOrgUtils;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforapps.IxbHelper;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.org.DirectoryContextProvider;
import wt.org.OrganizationServicesHelper;
import wt.org.WTGroup;
import wt.org.WTPrincipal;
import wt.org.WTUser;
import wt.part.WTPart;
import wt.part.WTPartReferenceLink;
import wt.part.WTPartUsageLink;
import wt.project.Role;
import wt.projmgmt.admin.Project2;
import wt.projmgmt.admin.ProjectCategory;
import wt.projmgmt.admin.ProjectHealthStatus;
import wt.projmgmt.admin.ProjectPhase;
import wt.projmgmt.admin.ProjectRiskValue;
import wt.projmgmt.admin.ProjectState;
import wt.projmgmt.execution.ExecutionConfiguration;
import wt.projmgmt.execution.ExecutionObject;
import wt.projmgmt.execution.ProjExecHelper;
import wt.projmgmt.execution.ProjectNode;
import wt.projmgmt.execution.ProjectPlan;
import wt.projmgmt.monitor.ProjectEventType;
import wt.projmgmt.resource.Currency;
import wt.projmgmt.resource.CurrencyRate;
import wt.projmgmt.resource.Deliverable;
import wt.projmgmt.resource.Work;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTRuntimeException;
import wt.vc.Iterated;
import wt.vc.VersionControlHelper;
import wt.workflow.definer.ProcessDataInfo;
import wt.workflow.definer.ProcessStepTemplateLink;
import wt.workflow.definer.TimeToElapse;
import wt.workflow.definer.WfContainerTemplate;
import wt.workflow.definer.WfDefinerHelper;
import wt.workflow.definer.WfTemplateObject;
import wt.workflow.definer.WfVariableInfo;
import wt.workflow.definer.WfVariableMap;
import wt.workflow.engine.ProcessData;
import wt.workflow.engine.WfEventConfiguration;
import wt.workflow.engine.WfExecutionObject;
import wt.workflow.engine.WfVariable;
import wt.workflow.notebook.NotebookFolder;

/**
 * This is a helper class for use with PDMLink Product import utilities. It includes
 * utility methods that are needed by the PDMLink handlers.
 * 
 * NOTE: don't instantiate this class; the methods are static.
 */
public class ProductIXUtils
{
	final static String USER_KEY = "METHOD_USER_KEY";
	
	/**
	 * Resource bundle whose keys select the messages of the WTExceptions thrown in this class; the
	 * keys are passed as plain strings next to it.
	 */
	private static final String _rb = "wt.ixb.handlers.netmarkets.NMIxResources";
	
	
	private static final String PJL_NULL = "PJL_NULL";
	
	/**
	 * Set in the static initializer from wt.access.key.projmgmt, falling back to "3" when that
	 * property is absent.
	 */
	private static final String PROJ_MGMT_KEY;
	
	/**
	 * Lifecycle template name that the import mapping rules substitute for "Default"; read from
	 * wt.lifecycle.defaultLifeCycle, with "Default No Route" when unset.
	 */
	private static final String DEFAULT_LIFECYCLE;
	
	/**
	 * Shared empty argument array for messages that take no substitution values.
	 */
	private static final Object[] DEF_PARAMS = new Object[0];

	/**
	 * Class tokens tested with isAssignableFrom in setVariableValue to pick the conversion for
	 * enumerated, reference and persistent variable types.
	 */
	private static final Class   ENUM_TYPE_CLASS  = EnumeratedType.class;
	private static final Class   OBJ_REF_CLASS    = ObjectReference.class;
	private static final Class   WT_OBJECT_CLASS  = WTObject.class;

	/**
	 * Encoding assumed when an XML declaration names none; read from
	 * wt.ixb.netmarkets.defaultEncoding, default UTF-8.
	 */
	private static final String DEFAULT_ENCODING;
	/**
	 * Encoding used to read the declaration itself, before the document's own encoding is known;
	 * the default US-ASCII covers the ASCII characters an XML declaration is made of.
	 */
	private static final String HEADER_ENCODING;
	
	private static final NMProjectConstants.ObjectIDInfo   oidInfoTags   = new NMProjectConstants.ObjectIDInfo();
	private static final NMProjectConstants.ProjectMemberInfo memberTags = new NMProjectConstants.ProjectMemberInfo();
	
	/**
	 * From-indexes passed with each SearchCondition in the single-class queries below.
	 */
	private static final int []    DEF_FROM_INDEXES = new int []{0,1};

	private static final Object [] EMPTY_ARRAY      = new Object[0];
	
	/**
	 * Any failure while reading properties is printed and rethrown as ExceptionInInitializerError,
	 * so the class fails to load instead of running with unset final fields.
	 */
	static
	{
		try {
			WTProperties props = WTProperties.getLocalProperties();
			PROJ_MGMT_KEY    = props.getProperty( "wt.access.key.projmgmt", "3" );
			DEFAULT_LIFECYCLE = props.getProperty( "wt.lifecycle.defaultLifeCycle", "Default No Route" );
			
			DEFAULT_ENCODING = props.getProperty( "wt.ixb.netmarkets.defaultEncoding", "UTF-8" );
			HEADER_ENCODING  = props.getProperty( "wt.ixb.netmarkets.headerEncoding", "US-ASCII" );
			
		} catch (Throwable eit) { 	
			System.err.println("Error initializing "+ProductIXUtils.class.getName() );
			eit.printStackTrace(System.err);
			throw new  ExceptionInInitializerError(eit); }
	}

	//-----------------------------------------------------------------
	// ProjectNodeInfo Utilities
	//-----------------------------------------------------------------
	public static ProjectNode importProjectNodeAttributes(ProjectNode node,
	                                                      IxbElement e, 
	                                                      Importer importer) 
	throws WTException
	{
		// The node element must be activityInfo. Its executionInfo child carries the shared
		// execution attributes and is imported first, so the id and enabled flag set below
		// override whatever that step set.
		checkTag(e,"activityInfo");
		ProjectNode pnode = (ProjectNode)ProductIXUtils.importExecObjectAttributes(node,
		                                           e.getElement("executionInfo"), importer);
		String nodeNumber = e.getValue("nodeNumber");
		// nodeNumber is optional; when present it must be a decimal integer, or Integer.parseInt
		// throws NumberFormatException.
		if(nodeNumber!=null){
			pnode.setId(Integer.parseInt(nodeNumber));
		}
		// This also overrides an enabled value of false read from executionInfo by
		// importExecObjectAttributes.
		pnode.setEnabled(true); //force enabled for objects on import
		return pnode;
	}
	
	/**
	 * Writes the execution attributes under an executionInfo child, then the nodeNumber value that
	 * importProjectNodeAttributes reads back. A positive nodeNumber argument wins; zero or a
	 * negative value falls back to node.getId(), so passing 0 for a node whose id is 7 writes 7.
	 */
	public static void exportProjectNodeAttributes(ProjectNode node,
	                                               IxbElement e, 
	                                               Exporter exporter,
	                                               int nodeNumber
	                                              )
	throws WTException
	{
		ProductIXUtils.exportExecObjAttributes(node,e.addElement( "executionInfo" ),exporter);
		e.addValue( "nodeNumber" , nodeNumber>0?nodeNumber:node.getId() );

	}
	/**
	 * Writes the object's id image under ObjectReference/localId; getObjFromObjRefElem resolves
	 * that same localId on import.
	 */
	public static void exportReference( Persistable p,
	                                    IxbElement e, 
	                                    Exporter exporter 
	                                    ) 
	throws WTException
	{
	    e.addElement("ObjectReference").addValue("localId",
	              IxbHndHelper.getObjectIdImage( p ));
	}
	
   /**
    * Writes each attribute only when it has a value, so the importer's null checks leave unset
    * fields untouched. Enumerated values (health, risk, category, state) go into attributes of
    * their own child elements, and text goes into value elements. A percentComplete of -1 counts
    * as unset. Deadline offsets and costs are written only when positive, so zero amounts are not
    * exported.
    */
   public static void exportExecObjAttributes(ExecutionObject eo,
                                               IxbElement e, 
                                               Exporter exporter)
	throws WTException
	{
		e.addValue("name", eo.getName());
		
		if(eo.getHealthStatus()!=null){
			e.addElement("healthStatus").addAttribute("status", eo.getHealthStatus().toString());
		}
		if(eo.getStatusDescription()!=null){		
			e.addValue("statusDescription", eo.getStatusDescription());
		}
		if(eo.getRiskValue()!=null){
			e.addElement("riskValue").addAttribute("value",eo.getRiskValue().toString());
		}
		if(eo.getProjectCategory()!=null){
			e.addElement("projectCategory").addAttribute("category",eo.getProjectCategory().toString());
		}		if(eo.getExecutionState()!=null){
			e.addElement("projectState").addAttribute("state",eo.getExecutionState().toString()); 			
		}
		if(eo.getDescription()!=null){
			e.addValue("executionDescription",eo.getDescription());
		}
		if(eo.getPercentComplete()!=-1){
			e.addValue("percentComplete",eo.getPercentComplete());
		}
		if(eo.getRiskDescription()!=null){
			e.addValue("riskDescription",eo.getRiskDescription());
		}
		if(eo.getStartTime()!=null){
		}
		if(eo.getEndTime()!=null){
		}
		
		if(eo instanceof WfExecutionObject && ((WfExecutionObject)eo).getTimeToStart()!=null){
		}
		if(eo.getEstimatedFinishDate()!=null){
		}
		if(eo.getDeadline()!=null){
		}
		if(eo.getInheritedDeadline()!=null){
		}
		// The configuration bit sets are written as longs, and importExecObjectAttributes rebuilds
		// them with the long constructors of ExecutionConfiguration and WfEventConfiguration.
		// getConfiguration() is dereferenced without a null check, so the object must have one.
		e.addValue("projectConfiguration",(eo.getConfiguration().longValue()));
		if(eo instanceof WfExecutionObject){
			e.addValue("workflowConfiguration",((WfExecutionObject)eo).getEventConfiguration().longValue());
		}
		// Offsets go through exportTimeToElapse, so they carry the millisecond unit that
		// getTimeToElapse accepts without conversion.
		if(eo.getBeforeDeadline()!=null && eo.getBeforeDeadline().longValue() > 0){
		  exportTimeToElapse(e,"timeToDeadline",eo.getBeforeDeadline(),exporter);
		}
		if(eo.getAfterDeadline()!=null  && eo.getAfterDeadline().longValue() > 0){
		  exportTimeToElapse(e,"timePastDeadline",eo.getAfterDeadline(),exporter);
		}							if(eo.getTotalWork()!=null){
			exportWork(e,"totalWork",eo.getTotalWork(),exporter);
		}							if(eo.getPerformedWork()!=null){
			exportWork(e,"performedWork",eo.getPerformedWork(),exporter);
		}							if(eo.getTotalWorkCost()!=null && eo.getTotalWorkCost().doubleValue() > 0){
			exportCost(e,"totalWorkCost",eo.getTotalWorkCost(),exporter);
		}							if(eo.getCurrentWorkCost()!=null && eo.getCurrentWorkCost().doubleValue() > 0){
			exportCost(e,"currentWorkCost",eo.getCurrentWorkCost(),exporter);
		}
		if(eo instanceof WfExecutionObject){
			e.addValue("priority",((WfExecutionObject)eo).getPriority());
		}
if(eo instanceof WfExecutionObject){
}
	}
	/**
	 * Takes the duration from the template object this execution object was created from, not from
	 * the execution object itself.
	 */
	public static void exportDuration(WfExecutionObject eo,
	                            IxbElement e,
	                            Exporter exporter) 
	throws WTException
	{
		WfTemplateObject to = (WfTemplateObject) eo.getTemplate().getObject();
		if(to.getDuration()!=null){
			exportTimeToElapse(e,"duration",to.getDuration(),exporter);		
		}
	}
	/**
	 * Durations are always written in milliseconds, so getTimeToElapse returns the stored number
	 * without scaling.
	 */
	public static	void exportTimeToElapse(IxbElement e,
	                                 String tag,
	                                 TimeToElapse t,
	                                 Exporter exporter) 
    throws WTException
	{
		IxbElement v = e.addValue(tag,t.longValue());
		v.addAttribute("unit","millisecond");
	}         
	/**
	 * Work is written in days; getWork also accepts hours and divides those by 24.
	 */
	public static	void exportWork(IxbElement e,
	                         String tag,
	                         Work t,
	                         Exporter exporter) 
    throws WTException
	{
		IxbElement v = e.addValue(tag,t.doubleValue());
		v.addAttribute("unit","day");
	}         
	/**
	 * The locale attribute records the session locale of the exporting context next to the amount.
	 */
	public static	void exportCost(IxbElement e,
	                         String tag,
	                         Currency t,
	                         Exporter exporter) 
    throws WTException
	{
		IxbElement v = e.addValue(tag,t.doubleValue());	
		v.addAttribute("currencyLocale",WTContext.getContext().getLocale().toString());
	}         
	/**
	 * Same as exportCost, with an extra unit attribute that marks the amount as a rate per hour.
	 */
	public static	void exportRate(IxbElement e,
	                         String tag,
	                         CurrencyRate t,
	                         Exporter exporter) 
    throws WTException
	{
		IxbElement v = e.addValue(tag,t.doubleValue());
		v.addAttribute("currencyLocale",WTContext.getContext().getLocale().toString());
		v.addAttribute("unit","hour");
	}         
	/**
	 * Writes one EventSubscription for every ProjectEventType, for both the manager and the owner
	 * policy, so every event type appears with an explicit true or false. The manager policy also
	 * carries the statusRed and onCompletion flags as attributes. importSubscriptions reads this
	 * layout back.
	 */
	public static void exportSubscriptions(ExecutionObject eo,
	                                IxbElement e,
	                                Exporter exporter) 
	throws WTException
	{
		IxbElement epol = e.addElement("subscriptionPolicy");
		IxbElement manager = epol.addElement("ManagerSubscriptionPolicy");
		manager.addAttribute("statusRed",new Boolean(eo.getConfiguration().isNotifyManagerStatusTurnsRed()).toString());
		manager.addAttribute("onCompletion",new Boolean(eo.getConfiguration().isNotifyManagerObjectCompletes()).toString());
		ProjectEventType [] subList = ProjectEventType.getProjectEventTypeSet();
		for(int ix=0;ix<subList.length;ix++){
			IxbElement event= manager.addElement("EventSubscription");
			event.addAttribute("event",subList[ix].toString());
			event.addAttribute("subscribe",new Boolean(eo.getConfiguration().isNotifyManagerOfEvent(subList[ix])).toString());
		}
		IxbElement owner = epol.addElement("OwnerSubscriptionPolicy");
		for(int ix=0;ix<subList.length;ix++){
			IxbElement event= owner.addElement("EventSubscription");
			event.addAttribute("event",subList[ix].toString());
			event.addAttribute("subscribe",new Boolean(eo.getConfiguration().isNotifyOwnerOfEvent(subList[ix])).toString());
		}
	}
	//export variables
	public static	void exportProjectVariables(WfExecutionObject eo,
	                                     IxbElement e,
	                                     Exporter exporter) 
    throws WTException
	{
		// Walks the template's context signature and reads each value from the runtime context
		// variable at the same index, so the two lists are expected to be in the same order.
		// Skipping self still advances the index on both lists alike. When the template is linked
		// as a step, initializeFrom names the parent variable that feeds this one, and each
		// copyInto names a parent variable it is copied into.
		WfVariable [] contextVarList = eo.getContext().getVariableList();
		WfTemplateObject eota = (WfTemplateObject)eo.getTemplate().getObject();
   ProcessStepTemplateLink ladm = 
      WfDefinerHelper.service.
         getProcessStepTemplateLink( eota );
		WfVariableMap vmi = null;
		WfVariableMap vmo = null;
		// A template with no step link has no parent mappings, so only the name, type and value
		// are written.
		if(ladm!=null){
			vmi = ladm.getInputVariableMap();
			vmo = ladm.getOutputVariableMap(); 
		}
		WfVariableInfo [] contextvar = eota.getContextSignature().getVariableList();
		for(int ix=0;ix<contextvar.length;ix++){
			String varName = contextvar[ix].getName();
			if(varName.equals("self")){
				continue;
			}
			IxbElement variable =e.addElement("projectVariable");
			variable.addAttribute("variableType",contextvar[ix].getTypeName());
			variable.addValue("name",varName);
			if(vmi!=null){
				variable.addValue("initializeFrom",vmi.getSource(varName));
			}
			if(vmo!=null){
				String [] destVar = vmo.getDestinations(varName);
				for(int jx=0;jx<destVar.length;jx++){
					variable.addValue("copyInto",destVar[jx]);
				}
			}
			// Values are exported as toString() text; setVariableValue parses them back according
			// to the variable's class.
			Object value = contextVarList[ix].getValueObject();
			if(value!=null){
			     variable.addValue("variableValue",value.toString());
			}
		}
	}

	/**
	 * Throws a WTException whose parameters are the expected tag and the actual tag when the
	 * element has a different tag. Most import helpers call this first so that a misplaced element
	 * stops the import early.
	 */
	public static void checkTag(IxbElement e, String tag) throws WTException
	{
		if(!hasTag(e, tag)){
			Object [] params = {tag, e.getTag()};
			throw new WTException(_rb, "1", params);
		}
	}

	/**
	 * Null-tolerant tag test: a null element gives false instead of an exception.
	 */
	public static boolean hasTag(IxbElement e, String tag) throws WTException
	{
		return e != null && e.getTag().equals(tag);
	}

	/**
	 * A Project2 target container supplies its plan directly; any other container falls back to
	 * the projectPlanId child of e. If neither gives a plan, the import stops with a
	 * WTRuntimeException.
	 */
	public static ProjectPlan getProjectPlan(IxbElement e, Importer importer) throws WTException
	{
		WTContainer cont = importer.getTargetContainerRef().getContainer();
		ProjectPlan plan;
		if(cont != null && cont instanceof Project2){
			plan = getProjectPlan((Project2)cont);
		}else{
			plan = findProjectPlan(e.getElement("projectPlanId"), importer);
		}
		if(plan == null){
			throw new WTRuntimeException("Can't import project management objects outside project context");
		}
		return plan;
	}

	/**
	 * Applies the element's manager and owner policies, either of which may be absent. Callers
	 * should keep the returned object.
	 */
	public static ExecutionObject importSubscriptions(ExecutionObject eo, IxbElement e, Importer importer)
	throws WTException
	{
		checkTag(e, "subscriptionPolicy");
		IxbElement manager = e.getElement("ManagerSubscriptionPolicy");
		if(manager != null){
			eo = importManagerSubscriptions(eo, manager);
		}
		IxbElement owner = e.getElement("OwnerSubscriptionPolicy");
		if(owner != null){
			eo = importOwnerSubscriptions(eo, owner);
		}
		return eo;
	}

	/**
	 * Sets owner notifications from the element's EventSubscription children, then fills in event
	 * types not listed there from the OwnerSubscriptionPolicy of the enclosing projectPlan
	 * element. If the element lists one event type and the plan lists three, the element's choice
	 * is kept for the first and the plan's choices for the other two.
	 */
	private static ExecutionObject importOwnerSubscriptions(ExecutionObject eo, IxbElement e)
	throws WTException
	{
		checkTag(e, "OwnerSubscriptionPolicy");
		Map<ProjectEventType, Boolean> done = new HashMap<ProjectEventType, Boolean>();
		Map<ProjectEventType, Boolean> events = getProjectEventTypes(e);
		for(ProjectEventType type : events.keySet()){
			Boolean subscribe = events.get(type);
			eo.getConfiguration().setNotifyOwnerOfEvent(type, subscribe);
			done.put(type, subscribe);
		}
		// events not set here are taken from the plan-level policy
		IxbElement planElem = findProjectPlanTag(e);
		// With no enclosing projectPlan, no plan policy, or no owner policy inside it, only the
		// element's own settings apply.
		if(planElem == null){
			return eo;
		}
		IxbElement policy = planElem.getElement("subscriptionPolicy");
		if(policy == null){
			return eo;
		}
		IxbElement owner = policy.getElement("OwnerSubscriptionPolicy");
		if(owner == null){
			return eo;
		}
		Map<ProjectEventType, Boolean> planEvents = getProjectEventTypes(owner);
		for(ProjectEventType type : planEvents.keySet()){
			if(done.get(type) == null){
				Boolean subscribe = planEvents.get(type);
				eo.getConfiguration().setNotifyOwnerOfEvent(type, subscribe);
			}
		}
		return eo;
	}

	/**
	 * Applies only the subscription policy of the enclosing projectPlan element, with no
	 * element-level layer. findProjectPlanTag starts at e itself, so e may be the projectPlan
	 * element or any element below it.
	 */
	public static ExecutionObject importProjectPlanLevelSubscriptions(ExecutionObject eo, IxbElement e,
	                                                                  Importer importer)
	throws WTException
	{
		IxbElement planElem = findProjectPlanTag(e);
		if(planElem == null){
			return eo;
		}
		IxbElement policy = planElem.getElement("subscriptionPolicy");
		if(policy == null){
			return eo;
		}
		IxbElement manager = policy.getElement("ManagerSubscriptionPolicy");
		if(manager != null){
			eo = importPlanLevelManagerSubscriptions(eo, manager);
		}
		IxbElement owner = policy.getElement("OwnerSubscriptionPolicy");
		if(owner != null){
			eo = importPlanLevelOwnerSubscriptions(eo, owner);
		}
		return eo;
	}

	/**
	 * Manager flags are only ever switched on here: a false or missing statusRed or onCompletion
	 * leaves the current setting as it is. Event subscriptions, by contrast, are set to whatever
	 * the element says, true or false.
	 */
	private static ExecutionObject importPlanLevelManagerSubscriptions(ExecutionObject eo, IxbElement e)
	throws WTException
	{
		checkTag(e, "ManagerSubscriptionPolicy");
		if(processBooleanStr(e.getAttribute("statusRed"))){
			eo.getConfiguration().setNotifyManagerStatusTurnsRed(true);
		}
		if(processBooleanStr(e.getAttribute("onCompletion"))){
			eo.getConfiguration().setNotifyManagerObjectCompletes(true);
		}
		Map<ProjectEventType, Boolean> events = getProjectEventTypes(e);
		for(ProjectEventType type : events.keySet()){
			Boolean subscribe = events.get(type);
			eo.getConfiguration().setNotifyManagerOfEvent(type, subscribe);
		}
		return eo;
	}

	/**
	 * Sets the owner notification for each listed event type; unlisted types keep their current
	 * setting.
	 */
	private static ExecutionObject importPlanLevelOwnerSubscriptions(ExecutionObject eo, IxbElement e)
	throws WTException
	{
		checkTag(e, "OwnerSubscriptionPolicy");
		Map<ProjectEventType, Boolean> events = getProjectEventTypes(e);
		for(ProjectEventType type : events.keySet()){
			Boolean subscribe = events.get(type);
			eo.getConfiguration().setNotifyOwnerOfEvent(type, subscribe);
		}
		return eo;
	}

	/**
	 * Element-level values win. The done map records which settings the element gave, keyed by
	 * attribute name for the two flags and by ProjectEventType for events. A flag is recorded
	 * whenever its attribute is present, even as false, so a plan-level true cannot override an
	 * explicit false here.
	 */
	private static ExecutionObject importManagerSubscriptions(ExecutionObject eo, IxbElement e)
	throws WTException
	{
		checkTag(e, "ManagerSubscriptionPolicy");
		Map<Object, Object> done = new HashMap<Object, Object>();
		String statusRed = e.getAttribute("statusRed");
		if(processBooleanStr(statusRed)){
			eo.getConfiguration().setNotifyManagerStatusTurnsRed(true);
		}
		if(statusRed != null){
			done.put("statusRed", statusRed);
		}
		String onCompletion = e.getAttribute("onCompletion");
		if(processBooleanStr(onCompletion)){
			eo.getConfiguration().setNotifyManagerObjectCompletes(true);
		}
		if(onCompletion != null){
			done.put("onCompletion", onCompletion);
		}
		Map<ProjectEventType, Boolean> events = getProjectEventTypes(e);
		for(ProjectEventType type : events.keySet()){
			Boolean subscribe = events.get(type);
			eo.getConfiguration().setNotifyManagerOfEvent(type, subscribe);
			done.put(type, subscribe);
		}
		// settings not given here are taken from the plan-level policy
		IxbElement planElem = findProjectPlanTag(e);
		if(planElem == null){
			return eo;
		}
		IxbElement policy = planElem.getElement("subscriptionPolicy");
		if(policy == null){
			return eo;
		}
		IxbElement manager = policy.getElement("ManagerSubscriptionPolicy");
		if(manager == null){
			return eo;
		}
		String planStatusRed = manager.getAttribute("statusRed");
		// A plan-level flag is applied only when it is true and the element did not give that
		// attribute; a plan-level false never clears a setting.
		if(processBooleanStr(planStatusRed) && done.get("statusRed") == null){
			eo.getConfiguration().setNotifyManagerStatusTurnsRed(processBooleanStr(planStatusRed));
		}
		String planOnCompletion = manager.getAttribute("onCompletion");
		if(processBooleanStr(planOnCompletion) && done.get("onCompletion") == null){
			eo.getConfiguration().setNotifyManagerObjectCompletes(processBooleanStr(planOnCompletion));
		}
		// Plan-level events fill in only the types the element left out, with either value.
		Map<ProjectEventType, Boolean> planEvents = getProjectEventTypes(manager);
		for(ProjectEventType type : planEvents.keySet()){
			if(done.get(type) != null){
				continue;
			}
			Boolean subscribe = planEvents.get(type);
			eo.getConfiguration().setNotifyManagerOfEvent(type, subscribe);
		}
		return eo;
	}

	/**
	 * Walks up the parent chain, starting with e itself, to the nearest element tagged
	 * projectPlan; reaching the root without a match gives null.
	 */
	private static IxbElement findProjectPlanTag(IxbElement e) throws WTException
	{
		if(e == null){
			return null;
		}
		if(e.getTag().equals("projectPlan")){
			return e;
		}
		return findProjectPlanTag(e.getParent());
	}

	/**
	 * Maps each event type to its subscribe flag. A subscribe attribute that is missing, or is not
	 * "true" in some letter case, maps to false. When the same event appears twice, the later
	 * child wins because HashMap.put replaces the earlier entry. A null enumeration gives an empty
	 * map.
	 */
	private static Map<ProjectEventType, Boolean> getProjectEventTypes(IxbElement e) throws WTException
	{
		Enumeration subs = e.getElements("EventSubscription");
		Map<ProjectEventType, Boolean> events = new HashMap<ProjectEventType, Boolean>();
		while(subs != null && subs.hasMoreElements()){
			IxbElement sub = (IxbElement)subs.nextElement();
			ProjectEventType type = ProjectEventType.toProjectEventType(sub.getAttribute("event"));
			String subscribe = sub.getAttribute("subscribe");
			events.put(type, new Boolean(processBooleanStr(subscribe)));
		}
		return events;
	}

	/**
	 * Reads the executionInfo element written by exportExecObjAttributes. Each optional field is
	 * applied only when it is present and parsable, so absent fields keep the object's current
	 * values. The exceptions are enabled, which defaults to true, and name, which must be present
	 * for anything other than a project plan.
	 */
	public static ExecutionObject importExecObjectAttributes(ExecutionObject eo, IxbElement e,
	                                                         Importer importer)
	throws WTException
	{
		if(NMImportProperties.VERBOSE) System.out.println("=> importExecObjectAttributes");
		checkTag(e, "executionInfo");
		String enabled = e.getValue("enabled");
		if(enabled != null){
			eo.setEnabled(processBooleanStr(enabled));
		}else{
			eo.setEnabled(true);
		}
		// A project plan takes the name of a Project2 target container, so the plan name in the
		// file is ignored in that case.
		if(eo instanceof ProjectPlan){
			// a project plan carries the name of its project
			WTContainer cont = importer.getTargetContainerRef().getContainer();
			if(cont instanceof Project2 && !eo.getName().equals(cont.getName())){
				eo.setName(cont.getName());
			}
		}else{
			eo.setName(e.getValue("name").trim());
		}
		IxbElement health = e.getElement("healthStatus");
		if(health != null){
			if(NMImportProperties.VERBOSE) System.out.println(getProjectHealthStatus(health).toString());
			eo.setHealthStatus(getProjectHealthStatus(health));
		}
		String statusDescr = e.getValue("statusDescription");
		if(statusDescr != null){
			if(NMImportProperties.VERBOSE) System.out.println("Status description= " + statusDescr);
			eo.setStatusDescription(statusDescr.trim());
		}
		IxbElement risk = e.getElement("riskValue");
		if(risk != null){
			eo.setRiskValue(getProjectRiskValue(risk));
		}
		IxbElement category = e.getElement("projectCategory");
		if(category != null){
			eo.setProjectCategory(getProjectCategory(category));
		}
		IxbElement state = e.getElement("projectState");
		if(state != null){
			eo.setExecutionState(getProjectState(state));
		}
		String descr = e.getValue("executionDescription");
		if(descr != null){
			eo.setDescription(descr.trim());
		}
		if(e.getIntValue("percentComplete") != null){
			eo.setPercentComplete(e.getIntValue("percentComplete").intValue());
		}
		String riskDescr = e.getValue("riskDescription");
		if(riskDescr != null){
			eo.setRiskDescription(riskDescr.trim());
		}
		// A date that is missing or not in the form Timestamp.valueOf accepts gives null from
		// stringToTimeStamp, and the field is left alone.
		Timestamp start = stringToTimeStamp(e.getValue("startDate"));
		if(start != null){
			eo.setStartTime(start);
		}
		Timestamp finish = stringToTimeStamp(e.getValue("finishDate"));
		if(finish != null){
			eo.setEndTime(finish);
		}
		// timeToStart, the workflow event configuration and priority exist only on
		// WfExecutionObject, so they are skipped for other execution objects.
		Timestamp timeToStart = stringToTimeStamp(e.getValue("timeToStart"));
		if(timeToStart != null && eo instanceof WfExecutionObject){
			((WfExecutionObject)eo).setTimeToStart(timeToStart);
		}
		Timestamp estimatedFinish = stringToTimeStamp(e.getValue("estimatedFinish"));
		if(estimatedFinish != null){
			eo.setEstimatedFinishDate(estimatedFinish);
		}
		Timestamp deadline = stringToTimeStamp(e.getValue("deadline"));
		if(deadline != null){
			eo.setDeadline(deadline);
		}
		Timestamp inheritedDeadline = stringToTimeStamp(e.getValue("inheritedDeadline"));
		if(inheritedDeadline != null){
			eo.setInheritedDeadline(inheritedDeadline);
		}
		// Replaces the whole configuration bit set, notification flags included. Subscription
		// changes made before this call are lost, and importSubscriptions called afterwards works
		// on the new configuration.
		Long projectConfig = e.getLongValue("projectConfiguration");
		if(projectConfig != null){
			eo.setConfiguration(new ExecutionConfiguration(projectConfig.longValue()));
		}
		Long workflowConfig = e.getLongValue("workflowConfiguration");
		if(workflowConfig != null && eo instanceof WfExecutionObject){
			((WfExecutionObject)eo).setEventConfiguration(new WfEventConfiguration(workflowConfig.longValue()));
		}
		// getTimeToElapse converts deadline offsets to milliseconds; an unknown unit stops the
		// import with a WTRuntimeException.
		TimeToElapse beforeDeadline = getTimeToElapse(e, "timeToDeadline", importer);
		if(beforeDeadline != null){
			eo.setBeforeDeadline(beforeDeadline);
		}
		TimeToElapse afterDeadline = getTimeToElapse(e, "timePastDeadline", importer);
		if(afterDeadline != null){
			eo.setAfterDeadline(afterDeadline);
		}
		Work totalWork = getWork(e, "totalWork", importer);
		if(totalWork != null){
			eo.setTotalWork(totalWork);
		}
		Work performedWork = getWork(e, "performedWork", importer);
		if(performedWork != null){
			eo.setPerformedWork(performedWork);
		}
		Currency totalCost = getCost(e, "totalWorkCost", importer);
		if(totalCost != null){
			eo.setTotalWorkCost(totalCost);
		}
		Currency currentCost = getCost(e, "currentWorkCost", importer);
		if(currentCost != null){
			eo.setCurrentWorkCost(currentCost);
		}
		if(eo instanceof WfExecutionObject){
			Long priority = e.getLongValue("priority");
			if(priority != null){
				((WfExecutionObject)eo).setPriority(priority);
			}
		}
		if(eo instanceof WfExecutionObject){
		}
		if(NMImportProperties.VERBOSE) System.out.println("   importExecObjectAttributes - OUT: " + eo.getExecutionState());
		return eo;
	}

	//-----------------------------------------------------------------
	// Utilities
	//-----------------------------------------------------------------
	public static TimeToElapse computeDuration( IxbElement exportElement,
	                                            Importer importer ) 
	throws WTException
	{
		// Reads the duration child in any unit getTimeToElapse understands; returns null when
		// there is none.
		return getTimeToElapse(exportElement, "duration", importer);
	}

	/**
	 * Sets the duration through the execution service and keeps the object that service returns,
	 * so callers must go on with the returned object. Without a duration child the object comes
	 * back unchanged.
	 */
	public static ExecutionObject importDuration( ExecutionObject eob,
	                                            IxbElement exportElement,
	                                            Importer importer ) 
	throws WTException
	{
		TimeToElapse dur = computeDuration(exportElement,importer);
		if(dur!=null){
			eob=ProjExecHelper.service.setDuration(eob,dur);
		}
		return eob;
	}
	/**
	 * Converts the element's value to milliseconds according to its unit attribute: millisecond,
	 * second, minute, hour or day. For example, a value of 2 with unit hour becomes 2 × 3,600,000
	 * = 7,200,000 ms. The value must be a whole number because it is parsed with Long.parseLong. A
	 * missing element gives null.
	 */
	public static TimeToElapse getTimeToElapse(IxbElement e,
	                                                 String tag,
	                                                 Importer importer) 
    throws WTException
	{
		IxbElement v = e.getElement(tag);
		if(v==null){
			return null;
		}
		String durat = v.getValue();
		String unit = v.getAttribute("unit");
		long msecDuration = Long.parseLong(durat);
		if(!unit.equals("millisecond")){
			if(unit.equals("second")){
				msecDuration =msecDuration  * 1000l;
			}else if(unit.equals("minute")){
				msecDuration =msecDuration  * 1000l*60l;
			}else if(unit.equals("hour")){
				msecDuration =msecDuration  * 1000l*60l*60l;
			}else if(unit.equals("day")){
				msecDuration =msecDuration  * 1000l*60l*60l*24l;

			}else{
				throw new WTRuntimeException("Unknown time unit: "+unit);
			}
		}
		return new TimeToElapse(msecDuration);		
	}         
	/**
	 * Work is stored in days. A day value is kept as is, an hour value is divided by 24 (12 hours
	 * become 0.5 days), and any other unit raises a WTRuntimeException.
	 */
	public static Work getWork(IxbElement e,
	                            String tag,
	                            Importer importer) 
    throws WTException
	{
		IxbElement v = e.getElement(tag);
		if(v==null){
			return null;
		}
		
		String durat = v.getValue();
		String unit = v.getAttribute("unit");
		double wrkDuration = Double.parseDouble(durat);
		
		if(unit.equals("hour")){
			wrkDuration = wrkDuration / 24.0d;			
		}else if(!unit.equals("day")){
				throw new WTRuntimeException("Unknown time unit: "+unit);
		}
		return new Work(wrkDuration);		
	}         
	/**
	 * Parses the amount as a double; the currencyLocale attribute written by exportCost is not
	 * read.
	 */
	public static Currency getCost(IxbElement e,
	                            String tag,
	                            Importer importer) 
    throws WTException
	{
		IxbElement v = e.getElement(tag);
		if(v==null){
			return null;
		}
		
		String costStr = v.getValue();
		double costD = Double.parseDouble(costStr);
		return new Currency(costD);		
	}         
	/**
	 * Same as getCost, for an hourly rate; the unit and locale attributes are not read.
	 */
	public static CurrencyRate getRate(IxbElement e,
	                            String tag,
	                            Importer importer) 
    throws WTException
	{
		IxbElement v = e.getElement(tag);
		if(v==null){
			return null;
		}
		
		String costStr = v.getValue();
		double costD = Double.parseDouble(costStr);
		return new CurrencyRate(costD);		
	}         

//----------------------------------------------------------------------------
public static PDMLinkProduct importBaseProductInfo(PDMLinkProduct prod, IxbElement pr, Importer importer)
{
    // Returns the product unchanged; the element and importer are not read.
    return prod;
} // end importBaseProductInfo

//****************************************************************************
public static WTLibrary importBaseLibraryInfo( WTLibrary product, IxbElement pr, Importer importer)
{
    // Returns the library unchanged; the element and importer are not read.
    return product;
} // end importBaseLibraryInfo

	/**
	 * Adds variables that the element lists but the template's context signature lacks, and sets
	 * their values in a ProcessData built from that signature. When the template has a parent
	 * template, it also records input and output mappings on the step link. Nothing is saved
	 * unless at least one variable is new; then the execution object and template are saved, and
	 * the link as well if a mapping was added.
	 */
	public static WfExecutionObject importProjectVariables(WfExecutionObject eo, IxbElement e,
	                                                       Importer importer)
	throws WTException
	{
		WfTemplateObject to = (WfTemplateObject)eo.getTemplate().getObject();
		Enumeration vars = e.getElements("projectVariable");
		if(!vars.hasMoreElements()){
			return eo;
		}
		// The step link and its variable maps are fetched only when a parent template exists, and
		// they are used only inside the parent != null branches.
		WfContainerTemplate parent = getParentTemplate(to);
		ProcessDataInfo parentSignature = null;
		ProcessStepTemplateLink link = null;
		WfVariableMap vmi = null;
		WfVariableMap vmo = null;
		if(parent != null){
			link = WfDefinerHelper.service.getProcessStepTemplateLink(to);
			vmi = link.getInputVariableMap();
			vmo = link.getOutputVariableMap();
			parentSignature = parent.getContextSignature();
		}
		ProcessDataInfo signature = to.getContextSignature();
		Vector newVars = new Vector();
		Vector newValues = new Vector();
		boolean linkChanged = false;
		while(vars.hasMoreElements()){
			IxbElement variable = (IxbElement)vars.nextElement();
			String varName = variable.getValue("name");
			// variables already defined by the template are left alone
			if(signature.getVariableInfo(varName) != null){
				continue;
			}
			WfVariableInfo info = WfVariableInfo.newWfVariableInfo();
			info.setName(varName);
			info.setTypeName(variable.getAttribute("variableType"));
			// Each new variable is added to the signature before ProcessData.newProcessData runs,
			// so the data built afterwards holds a variable that setVariableValue can find by
			// name.
			signature.addVariableInfo(info);
			newVars.add(info);
			newValues.add(variable.getValue("variableValue"));
			if(parent != null){
				String source = variable.getValue("initializeFrom");
				if(source != null){
					linkChanged = true;
					// initializeFrom names a variable in the parent's signature whose value
					// initializes the new variable.
					vmi.addPair(parentSignature.getVariableInfo(source), info);
				}
				Enumeration dests = variable.getElements("copyInto");
				while(dests.hasMoreElements()){
					linkChanged = true;
					// Each copyInto child names a parent variable that receives this variable's
					// value.
					vmo.addPair(info, parentSignature.getVariableInfo(((IxbElement)dests.nextElement()).getValue()));
				}
			}
		}
		if(newVars.size() > 0){
			ProcessData data = ProcessData.newProcessData(signature);
			int count = newVars.size();
			for(int ix=0;ix<count;ix++){
				WfVariableInfo info = (WfVariableInfo)newVars.elementAt(ix);
				String value = (String)newValues.elementAt(ix);
				Class varClass = info.getVariableClass();
				setVariableValue(data, info.getName(), varClass, value, importer);
			}
			// save can return a different instance, so the saved object replaces eo and is what
			// the method returns.
			eo = (WfExecutionObject)PersistenceHelper.manager.save(eo);
			PersistenceHelper.manager.save(to);
			if(linkChanged){
				PersistenceHelper.manager.save(link);
			}
		}
		return eo;
	}

	/**
	 * Converts exported text to an object of the variable's class. Primitive types use valueOf,
	 * char takes the first character, and enumerated types go through EnumeratedTypeUtil.
	 * ObjectReference and WTObject classes both resolve the local id through getReference. A null
	 * value stores null. An empty string for a char throws StringIndexOutOfBoundsException, a
	 * malformed number throws NumberFormatException, and any other class raises a
	 * WTRuntimeException.
	 */
	public static void setVariableValue(ProcessData data, String name, Class clazz, String value,
	                                    Importer importer)
	throws WTException
	{
		Object obj = null;
		if(value != null){
			if(clazz.equals(String.class)){
				obj = value;
			}else if(clazz.equals(int.class)){
				obj = Integer.valueOf(value);
			}else if(clazz.equals(double.class)){
				obj = Double.valueOf(value);
			}else if(clazz.equals(boolean.class)){
				obj = Boolean.valueOf(value);
			}else if(clazz.equals(long.class)){
				obj = Long.valueOf(value);
			}else if(clazz.equals(char.class)){
				obj = new Character(value.charAt(0));
			}else if(clazz.equals(byte.class)){
				obj = Byte.valueOf(value);
			}else if(clazz.equals(float.class)){
				obj = Float.valueOf(value);
			}else if(clazz.equals(short.class)){
				obj = Short.valueOf(value);
			}else if(ENUM_TYPE_CLASS.isAssignableFrom(clazz)){
				obj = EnumeratedTypeUtil.toEnumeratedType(value);
			}else if(OBJ_REF_CLASS.isAssignableFrom(clazz)){
				obj = getReference(value, importer);
			}else if(WT_OBJECT_CLASS.isAssignableFrom(clazz)){
				obj = getReference(value, importer);
			}else{
				throw new WTRuntimeException("Class not handled: " + clazz.getName());
			}
		}
		data.getVariable(name).setValueObject(obj);
	}

	/**
	 * Maps an exported local id to an object identifier string through the import handler, which
	 * must be an NMHandler. An unknown id gives null rather than an exception.
	 */
	public static ObjectReference getReference(String localId, Importer importer) throws WTException
	{
		String oid = ((NMHandler)importer.getApplicationImportHandler()).getObjectIdentifier(localId);
		if(oid == null){
			return null;
		}
		return (ObjectReference)new ReferenceFactory().getReference(oid);
	}

	/**
	 * Parses text in the JDBC escape form that Timestamp.valueOf expects, yyyy-mm-dd hh:mm:ss with
	 * optional fractional seconds. Null input and any parse failure both give null, so callers
	 * skip a malformed date without error.
	 */
	public static Timestamp stringToTimeStamp(String s) throws WTException
	{
		if(NMImportProperties.VERBOSE) System.out.println("String passed to String to timestamp was " + s);
		if(s == null){
			return null;
		}
		try {
			return Timestamp.valueOf(s);
		} catch (Throwable t) {
			return null;
		}
	}
		
    /**
     * Resolves an ObjectID element. A localId child is preferred and looked up among the objects
     * of the current import; otherwise an objectid child is resolved as a stored object
     * identifier. With neither child the result is null.
     */
    public static Object getObjFromObjectIDElement(IxbElement e, Importer importer)
    throws WTException
    {
    	if(NMImportProperties.VERBOSE) System.out.println("=> getObjFromObjectIDElement");
        checkTag(e, "ObjectID");
	      IxbElement v;
        
        if ((v = e.getElement("localId")) != null) {
        	if(NMImportProperties.VERBOSE) System.out.println("   getting from localId '"+v.getTag()+"' = "+v.getValue());
            return WfImportOrgUtils.getObjectFromApplication(v, importer);
        } else if ((v = e.getElement("objectid")) != null) {
        	if(NMImportProperties.VERBOSE) System.out.println("   getting from OID '"+v.getTag()+"' = "+v.getValue());
            return WfImportOrgUtils.getObjectFromOID(v.getValue());
        }
        
        if(NMImportProperties.VERBOSE) System.out.println("   getObjFromObjectIDElement - OUT: null");
        return null;
    }

    /**
     * Counterpart of exportReference: only a localId child is recognized, and anything else gives
     * null.
     */
    public static Object getObjFromObjRefElem(IxbElement e, Importer importer) 
    throws WTException
    {
        checkTag(e, "ObjectReference");
        IxbElement v;

        if ((v = e.getElement("localId")) != null) {
            return WfImportOrgUtils.getObjectFromApplication(v, importer);
        }

        return null;
    }

    /**
     * Passes the ObjectID's localId to the import handler's setTmpId; the handler must be an
     * NMHandler. An element without a localId child changes nothing.
     */
    public static void setTmpId(IxbElement e, Importer importer)
    throws WTException
    {
        checkTag(e, "ObjectID");
        IxbElement v;

        if ((v = e.getElement("localId")) != null) {
            ((NMHandler)importer.getApplicationImportHandler()).setTmpId(v.getValue());
        }
    }

    /**
     * A missing element or value attribute gives MEDIUM. Otherwise the attribute text, as written
     * with toString() by exportExecObjAttributes, is converted back by toProjectRiskValue.
     */
    public static ProjectRiskValue getProjectRiskValue(IxbElement rv) throws WTException{
    	if(rv == null ){
    		return ProjectRiskValue.MEDIUM;
    	}
        checkTag(rv,"riskValue");
	    String value = rv.getAttribute("value");
	    if(value==null){
	    	return ProjectRiskValue.MEDIUM;
	    }
	    return ProjectRiskValue.toProjectRiskValue(value);
	}
	
    /**
     * Gives KICKOFF when the element or its phase attribute is absent.
     */
    public static ProjectPhase getProjectPhase(IxbElement rv) throws WTException{
    	if(rv == null ){
    		return ProjectPhase.KICKOFF;
    	}
        checkTag(rv,"projectPhase");
        
	    String value = rv.getAttribute("phase");
	    if(value==null){
	    	return ProjectPhase.KICKOFF;
	    }
	    return ProjectPhase.toProjectPhase(value);
	}

    /**
     * Gives GREEN when the element or its status attribute is absent, matching the text
     * exportExecObjAttributes writes into the status attribute.
     */
    public static ProjectHealthStatus getProjectHealthStatus(IxbElement rv) throws WTException{
    	if(rv == null ){
    		return ProjectHealthStatus.GREEN;
    	}
        checkTag(rv,"healthStatus");
        
	    String value = rv.getAttribute("status");
	    if(value==null){
	    	return ProjectHealthStatus.GREEN;
	    }
	    return ProjectHealthStatus.toProjectHealthStatus(value);
	}

    /**
     * Unlike the other enumerated getters here, a present element without a category attribute is
     * an error rather than a default; only a missing element gives the default category.
     */
    public static ProjectCategory getProjectCategory(IxbElement rv) throws WTException{
    	if(rv == null ){
    		return ProjectCategory.getProjectCategoryDefault();
    	}
        checkTag(rv,"projectCategory");
        
	    String value = rv.getAttribute("category");
	    if(value==null){
	    	throw new WTException(_rb, "14", EMPTY_ARRAY);
	    }
	    return ProjectCategory.toProjectCategory(value);
	}

    /**
     * A missing element or state attribute gives SUSPENDED.
     */
    public static ProjectState getProjectState(IxbElement rv) throws WTException {
    	if (rv == null ) return ProjectState.SUSPENDED;
    	checkTag(rv, "projectState");
    	 
    	String value = rv.getAttribute("state");
    	if ( value == null ) return ProjectState.SUSPENDED;
    	if(NMImportProperties.VERBOSE) System.out.println("   getProjectState: "+value);
    	return ProjectState.toProjectState(value);
    }
    
    /**
     * A null rv gives null. Otherwise the plan id is taken from rv's projectPlanId child, and a
     * WTException is thrown when that child is missing.
     */
    public static ProjectPlan findProjectPlan(IxbElement rv, Importer importer) throws WTException{
    	if(rv == null ) return null;
    	IxbElement tmp = null;
        if(rv.getTag().equals( "projectPlanId" ) ){
        	tmp = rv;
        }
        tmp = rv.getElement( "projectPlanId" );
        if(tmp == null){
            throw new WTException(_rb, "14", null);
        }
        return  (ProjectPlan)getObjFromObjectIDElement(tmp, importer);
    }

    /**
     * Returns true only when the stream starts with an XML declaration and parses into an
     * IxbDocument. Errors found by checkStreamSanity propagate as WTExceptions rather than as
     * false. The stream is closed in the finally block, and closing the PushbackInputStream closes
     * the wrapped stream too, so the caller cannot reuse it.
     */
    public static boolean validateXMLInputStream(InputStream inputStream)
    throws WTException
    {
    	PushbackInputStream okStream = null;
    	try {
    		// checks the sanity of the stream to see if contains an XML.
    		okStream = checkStreamSanity(inputStream);
    		if (okStream != null)
    		{
    			IxbDocument ixbDocument = IxbHelper.newIxbDocument(okStream, true);
    			if (ixbDocument != null)
    			{
    				return true;
    			} else {
    				return false;
    			}
    		}
    		return false;
    	} finally {
    		if (okStream != null)
    		{
    			try {
    				okStream.close();
    				okStream = null;
    			} catch (IOException e) {
    				if(NMImportProperties.VERBOSE) System.out.println("Error closing input stream");
    			}
    		}
    	}
    }

    /**
     * Checks only that "<?xml", "?>" and "version=" occur somewhere in the text, not their order
     * or position. Each missing marker throws a WTException with its own resource key, except that
     * the last two share one.
     */
    public static boolean checkBufferSanity(StringBuffer buffer)
    throws WTException
    {
    	String stringVal = buffer.toString().trim();
    	if (stringVal == null || stringVal.length() == 0)
    	{
    		throw new WTException(_rb, "53", null);
    	}
    	int foundStart = stringVal.indexOf("<?xml");
    	if (foundStart == -1)
    	{
    		throw new WTException(_rb, "54", null);
    	}
    	int foundEnd = stringVal.indexOf("?>");
    	if (foundEnd == -1)
    	{
    		throw new WTException(_rb, "55", null);
    	}
    	foundStart = stringVal.indexOf("version=");
    	if (foundStart == -1)
    	{
    		throw new WTException(_rb, "55", null);
    	}
    	return true;
    }

    /**
     * Reads a first chunk of up to READ_BUFFER_SIZE bytes, checks it with checkBufferSanity, and
     * pushes the bytes back so that the returned stream starts again at the first byte. The
     * pushback buffer has the same size as the read buffer, so everything read fits back. Each
     * byte is widened to a char, which is enough for the ASCII text of an XML declaration.
     */
    public static PushbackInputStream checkStreamSanity(InputStream stream)
    throws WTException
    {
    	try {
    		PushbackInputStream newStream = null;
    		if (stream == null)
    		{
    			throw new WTException(_rb, "57", null);
    		}
    		StringBuffer buffer = new StringBuffer();
    		newStream = new PushbackInputStream(stream, FvProperties.READ_BUFFER_SIZE);
    		byte [] tempBuffer = new byte[FvProperties.READ_BUFFER_SIZE];
    		int readBytes = newStream.read(tempBuffer, 0, tempBuffer.length);
    		if (tempBuffer.length == 0)
    		{
    			throw new WTException(_rb, "58", null);
    		}
    		for (int i = 0; i < readBytes; i++)
    		{
    			buffer.append((char)tempBuffer[i]);
    		}
    		// Check the buffer, if error an exception is thrown.
    		boolean isOk = checkBufferSanity(buffer);
    		if (isOk)
    		{
    			// Unread the buffer so it is back at beginning of stream
    			newStream.unread(tempBuffer, 0, readBytes);
    			return newStream;
    		}
    		return null;
    	} catch (IOException ioException) {
    		throw new WTException(ioException);
    	}
    }

    /**
     * Picks the container: a container object uses a reference to itself, and any other contained
     * object uses the container it lives in. Objects that are not WTContained are rejected. The
     * method then prints a notice and delegates to the three-argument form.
     */
    public static File exportToJarFile(Persistable obj, File f) throws WTException
    {
    	WTContainerRef contRef = null;
    	
    	if( !(obj instanceof WTContained) )
    	{
    	    throw new WTException("Illegal method call.");
    	}
    	
    	
    	// the object is itself a container
    	if(obj instanceof WTContainer)
    	{
    	    contRef = WTContainerRef.newWTContainerRef((WTContainer) obj);
    	}
    	else
    	{   // the object lives in a container
    	    contRef = WTContainerHelper.getContainerRef((WTContained) obj);
    	}
    	
    	System.out.println("CALLING DEPRECATED METHOD, use exportToJarFile (WTContainerRef contRef, Persistable persistObj, File tmpFile) throws WTException instead!");
    	
    	return exportToJarFile(contRef, obj, f);
    }

    /**
     * Dispatches on type to the document, folder or part export, each carried out by
     * ProjectIXUtils. A single part is wrapped in a one-element Vector because the
     * product-structure export takes a list. Any other type raises a WTRuntimeException.
     */
    public static File exportToJarFile(WTContainerRef contRef, Persistable persistObj, File tmpFile) throws WTException{
    	if(persistObj instanceof WTDocument){
    		return exportDocumentToJarFile(contRef,(WTDocument)persistObj,tmpFile);
    	}else if(persistObj instanceof Folder){
    		return exportFolderStructureToJarFile(contRef,(Folder)persistObj,tmpFile);
    	}else if(persistObj instanceof WTPart){
    		Vector vec = new Vector();
    		vec.addElement(persistObj);
    		return exportProductStructureToJarFile(contRef,vec,tmpFile);
    	}
    	throw new WTRuntimeException("Class not handled for export: "+persistObj.getClass().getName());
    }
    public static File exportDocumentToJarFile(WTContainerRef contRef, WTDocument doc, File f) throws WTException{
    	return ProjectIXUtils.exportDocumentToJarFile(contRef, doc, f);
    }
    public static File exportProductStructureToJarFile(WTContainerRef contRef, List parts, File f) throws WTException{
    	return ProjectIXUtils.exportProductStructureToJarFile(contRef, parts, f);    
    }
    public static File exportFolderStructureToJarFile(WTContainerRef contRef, Folder folder, File f) throws WTException{
    	return ProjectIXUtils.exportFolderStructureToJarFile(contRef, folder, f);
    }

    /**
     * Always throws, pointing callers to the overload that takes a container reference.
     */
    public static boolean importFromJarFile(Object obj, String file_name)
    throws WTException
    {
    	throw new WTRuntimeException("use ProductIXUtils.importFromJarFile (WTContainerRef contRef, Object obj, String file_name) throws WTException ");
    }

    /**
     * Only a WTUser who administers the target container may import; groups and non-administrators
     * are refused before any file is touched. The import runs with the site administrator as
     * effective principal. The jar is first copied to a server-side save file, which the chosen
     * importer reads. Whatever the outcome, the finally block deletes that file and restores both
     * the session principal and the effective principal.
     */
    public static boolean importFromJarFile(WTContainerRef contRef, Object obj, String file_name)
    throws WTException
    {
    	File f = null;
    	boolean userIsContainerAdmin = false;
    	
    	FileOutputStream out = null;
    	
    	WTPrincipal oldPrincipal = SessionHelper.getPrincipal();
    	if (!(oldPrincipal instanceof WTUser))
    	{
    	    throw new WTRuntimeException("Groups cannot import objects.");
    	}
    	else if (WTContainerHelper.service.isAdministrator(contRef, oldPrincipal))
    	{
    	    userIsContainerAdmin = true;
    	}

    	if(!userIsContainerAdmin)
    	{
    	    throw new WTException(_rb, "84", DEF_PARAMS);
    	}
    	
    	try
    	{
    	    // container administrators run the import as the site administrator
    	    SessionContext.setEffectivePrincipal(SessionHelper.manager.getAdministrator());

    	    // copy the jar file to be imported into a server-side file
            FileInputStream in = new FileInputStream(file_name);
            f = StandardIXBService.getSaveFileOnServer();
            out = new FileOutputStream(f);
            
            copyStream(in, out);
            in.close();
            out.flush();
            out.close();
    	
    	// The target's type picks the mapping rules: a container gets lifecycle rules, a Folder
    	// gets folder-path rules, and a NotebookFolder gets notebook-path rules.
    	if (obj instanceof WTContainer)
    	{
    		return importFromJarFileToProject(contRef,f);
    	}
    	else if (obj instanceof Folder)
    	{
    		return importFromJarFileToFolder((Folder) obj,f);
    	}
    	else if(obj instanceof NotebookFolder)
    	{
    		return importFromJarFileToNotebook((NotebookFolder)obj,f);
    	}
    	else
    	{
    		throw new WTRuntimeException("Class not handled: "+obj.getClass().getName());
    	}
    	} catch (IOException ex) {
    		throw new WTException(ex);
    	} finally {
    	    
    		if (out != null)
    		{
    			try 
    			{
    				out.close();
    				out = null;
    			} catch (IOException ex) {}
    		}
    	
    		// The server-side copy is removed even when the import fails.
    		if( f != null && f.exists())
    		{
    			f.delete();
    		}
    	
    		// Restores the caller's identity, undoing the switch to the administrator.
    		// oldPrincipal is a WTUser at this point, because anything else was refused before the
    		// try block.
    		if(oldPrincipal != null)
    		{
    		    SessionHelper.manager.setPrincipal(oldPrincipal.getName());
    		    SessionContext.setEffectivePrincipal(oldPrincipal);
    		}
    		
    	}
    }

    /**
     * Same as importFromJarFileToContainer.
     */
    public static boolean importFromJarFileToProject(WTContainerRef contRef, File f) throws WTException
    {
    	return importFromJarFileToContainer(contRef, f);
    }

    /**
     * Imports the jar into the container using the lifecycle mapping rules from
     * generateImportMappingRules(); the result is what IXServiceClone.doImport reports.
     */
    public static boolean importFromJarFileToContainer(WTContainerRef contRef, File f) throws WTException
    {
    	boolean successful = false;
    	if(NMImportProperties.VERBOSE) System.out.println("=> importFromJarFileToContainer: " + contRef.getName());
    	contRef.getContainer();

    	IxbDocument ixbDoc = ProductIXUtils.generateImportMappingRules();
    	successful = new IXServiceClone().doImport(contRef, f, ixbDoc, true) ;
    	if(NMImportProperties.VERBOSE) System.out.println("  importFromJarFileToContainer - OUT: " + successful);

    	return successful;
    }

    /**
     * Imports into the folder's container, with rules that rewrite the folder paths of documents,
     * parts and folder links to this folder's location.
     */
    public static boolean importFromJarFileToFolder(Folder obj, File f) throws WTException
    {
    	IxbDocument ixbDoc = ProductIXUtils.generateFolderMappingRules( obj);
    	return new IXServiceClone().doImport(obj.getContainerReference(),f,ixbDoc, true) ;
    }

    /**
     * Imports into the notebook's container, with a rule that prefixes notebook folder paths with
     * this notebook's path.
     */
    public static boolean importFromJarFileToNotebook(NotebookFolder folder, File f) throws WTException{
    	if(NMImportProperties.VERBOSE) System.out.println("=> importFromJarFileToNotebook");
    	boolean success = false;
    	IxbDocument ixbDoc = ProductIXUtils.generateImportMappingRules(folder);
    	if(NMImportProperties.VERBOSE) System.out.println(ixbDoc.store(IxbHelper.STANDARD_DTD));
    	success = new IXServiceClone().doImport(folder.getContainerReference(),f,ixbDoc, true) ;
    	if(NMImportProperties.VERBOSE) System.out.println("   importFromJarFileToNotebook - OUT: " + success);
    	return success;
    }

    /**
     * Builds a systemSettings document with one COPY_AS rule on /NotebookFolder. The rule maps
     * notebookFolderPath values matching "*" to the folder path followed by "*"; for a notebook at
     * /A/B the new value is "/A/B*".
     */
    private static IxbDocument generateImportMappingRules(NotebookFolder folder) throws WTException{
    	String folderPath = getFolderPath(folder);
    	if(NMImportProperties.VERBOSE) System.out.println("=> generateImportMappingRules: " + folderPath);
    	IxbDocument ixbDoc = IxbHelper.newIxbDocument();
    	ixbDoc.createRootElement("systemSettings");
    	IxbElement mappingRules = ixbDoc.addElement("mappingRules");
    	IxbElement copyAs = mappingRules.addElement("COPY_AS");
    	
    	copyAs.addValue("path", "/NotebookFolder");
    	copyAs.addValue("tag", "notebookFolderPath");
    	copyAs.addValue("value", "*");
    	copyAs.addValue("newValue", folderPath+"*");
    	return ixbDoc;
    }

    /**
     * Adds one COPY_AS rule for each of documents, EPM documents, folder links, parts and
     * createFromRule. Each rule maps folderPath "*" to this folder's location followed by "*"; for
     * example, location /X/Y gives "/X/Y*".
     */
    public static IxbDocument generateFolderMappingRules(Folder obj) throws WTException
    {
    	String folderPath = obj.getLocation();
    	IxbDocument ixbDoc = IxbHelper.newIxbDocument();
    	ixbDoc.createRootElement("systemSettings");
    	
    	IxbElement mappingRules = ixbDoc.addElement("mappingRules");
    	
     	updateFolderPathRules(mappingRules, "/WTDocument","*",folderPath+"*");
     	updateFolderPathRules(mappingRules, "/EPMDocument","*",folderPath+"*");
     	updateFolderPathRules(mappingRules, "/folderLink","*",folderPath+"*");
     	updateFolderPathRules(mappingRules, "/WTPart","*",folderPath+"*");
     	updateFolderPathRules(mappingRules, "/createFromRule","*",folderPath+"*");
    	
    	return ixbDoc;
    }

    /**
     * An empty mappingRules element, so exports apply no rewriting.
     */
    public static IxbDocument generateExportMappingRules() throws WTException
    {
    	IxbDocument ixbDoc = IxbHelper.newIxbDocument();
    	ixbDoc.createRootElement("systemSettings");
    	
    	ixbDoc.addElement("mappingRules");
    	
    	return ixbDoc;
    }

    /**
     * Mapping rules that contain only the lifecycle rules built by updateLifecyclePathRules.
     */
    public static IxbDocument generateImportMappingRules() throws WTException
    {
    	IxbDocument ixbDoc = IxbHelper.newIxbDocument();
    	ixbDoc.createRootElement("systemSettings");
    	
    	IxbElement mappingRules = ixbDoc.addElement("mappingRules");
    	    	
    	updateLifecyclePathRules(mappingRules);
    	return ixbDoc;
    }

    /**
     * For documents, parts and EPM documents, adds a COPY_AS rule that maps lifecycle template
     * name "Default" to DEFAULT_LIFECYCLE. The element passed in must be the mappingRules element.
     */
    private final static void updateLifecyclePathRules(IxbElement e) throws WTException
    {
    	checkTag(e,"mappingRules");
    	String [] paths = new String []
    	                             {
    	   								"/WTDocument/lifecycleInfo",
    	   								"/WTPart/lifecycleInfo",
    	   								"/EPMDocument/lifecycleInfo"

    	};
    	for (int i = 0; i < paths.length; i++)
    	{
    		IxbElement copyAs = e.addElement( "COPY_AS" );
    		copyAs.addValue("path", paths[i]);
    		copyAs.addValue("tag","lifecycleTemplateName");
    		copyAs.addValue("value", "Default");		//oldValue of attribute
    		copyAs.addValue("newValue", DEFAULT_LIFECYCLE); //newValue of attribute
    	}
    }

    /**
     * Adds one COPY_AS rule under the given element path. The rule's tag is always folderPath; the
     * tag argument is written as the old value to match, and the value argument as newValue.
     */
    private final static void updateFolderPathRules(IxbElement mappingRules,
                                                    String path,
                                                    String tag,
                                                    String value)
                                                    throws WTException{
    	checkTag(mappingRules,"mappingRules");
    	IxbElement copyAsElem = mappingRules.addElement( "COPY_AS" );
    	copyAsElem.addValue("path", path);
    	copyAsElem.addValue("tag","folderPath");
    	copyAsElem.addValue("value", tag);		//oldValue of attribute
    	copyAsElem.addValue("newValue", value); //newValue of attribute
    }

    // Export Methods
    public static void exportWTDocument(WTDocument obj, IxbElement e, Exporter exporter)
    throws WTException
    {
    	// The element must already be a WTDocument element. Each exportAttribute call lets one
    	// attribute handler class write its part: local id, ufid, master and document attributes,
    	// folder, version, lifecycle, team and content.
    	checkTag(e, "WTDocument");
    	IxbHndHelper.exportAttribute(ExpImpForLocalIdAttr.class, obj, e, exporter);
    	IxbHndHelper.exportAttribute(ExpImpForUfidAttr.class,    obj, e, exporter);
    	IxbHndHelper.exportAttribute(ExpImpForWTDocMasterAttr.class, obj, e, exporter);
    	IxbHndHelper.exportAttribute(ExpImpForWTDocAttr.class, obj, e, exporter);
    	IxbHndHelper.exportAttribute(ExpImpForDomainFolderAttr.class, obj, e, exporter);
    	IxbHndHelper.exportAttribute(ExpImpForVersionAttr.class, obj, e, exporter);
    	IxbHndHelper.exportAttribute(ExpImpForLifecycleAttr.class, obj, e, exporter);
    	IxbHndHelper.exportAttribute(ExpImpForTeamAttr.class, obj, e, exporter);
    	IxbHndHelper.exportAttribute(ExpImpForContentAttr.class, obj, e, exporter);

    }

    public static void exportWTPart(WTPart obj, IxbElement e, Exporter exporter)
    throws WTException
    {
    	
		// Same sequence as exportWTDocument with the part handler classes, plus the view and IBA
		// attribute handlers.
		checkTag(e, "WTPart");
    	IxbHndHelper.exportAttribute(ExpImpForLocalIdAttr.class, 	obj, 	e, exporter);
    	IxbHndHelper.exportAttribute(ExpImpForUfidAttr.class, 		obj, 	e, exporter);
    	IxbHndHelper.exportAttribute(ExpImpForWTPartMasterAttr.class,obj,	e, exporter);
    	IxbHndHelper.exportAttribute(ExpImpForWTPartAttr.class, 	obj, 	e, exporter);
    	IxbHndHelper.exportAttribute(ExpImpForDomainFolderAttr.class, obj, 	e, exporter);
    	IxbHndHelper.exportAttribute(ExpImpForViewAttr.class, 		obj, 	e, exporter);
    	IxbHndHelper.exportAttribute(ExpImpForVersionAttr.class, 	obj, 	e, exporter);
    	IxbHndHelper.exportAttribute(ExpImpForLifecycleAttr.class, 	obj, 	e, exporter);
    	IxbHndHelper.exportAttribute(ExpImpForTeamAttr.class, 		obj, 	e, exporter);
    	IxbHndHelper.exportAttribute(ExpImpForContentAttr.class, 	obj, 	e, exporter);
    	IxbHndHelper.exportAttribute(ExpImpForIBAAttr.class, 	obj, 	e, exporter);    	
    }

    public static void exportWTPartReferenceLink(WTPartReferenceLink obj, IxbElement e, Exporter exporter)
    throws WTException
    {
		// Writes the link's ufid and the ufids of its two ends under the referencedBy and
		// references paths.
		checkTag(e, "WTPartReferenceLink");
    	IxbHndHelper.exportAttribute(ExpImpForUfidAttr.class,obj, e, exporter);
    	//referencedBy
    	String usedBy = IxbHndHelper.getUfidOfObject(obj.getReferencedBy());
    	//references
    	String uses = IxbHndHelper.getUfidOfObject(obj.getReferences());
    	e.addValue("referencedBy/ObjectReference/ufid", usedBy);
    	e.addValue("references/ObjectReference/ufid", uses);
    }

    public static void exportWTPartUsageLink(WTPartUsageLink obj, IxbElement e, Exporter exporter)
    throws WTException
    {
		// Writes the link's ufid, then the ufids of its usedBy and uses ends, then the remaining
		// usage-link attributes through their handler.
		checkTag(e, "WTPartUsageLink");
    	IxbHndHelper.exportAttribute(ExpImpForUfidAttr.class,obj, e, exporter);
    	//usedBy
    	String usedBy = IxbHndHelper.getUfidOfObject(obj.getUsedBy());
    	//uses
    	String uses = IxbHndHelper.getUfidOfObject(obj.getUses());
    	e.addValue("usedBy/ObjectReference/ufid", usedBy);
    	e.addValue("uses/ObjectReference/ufid", uses);
    	IxbHndHelper.exportAttribute(ExpImpForWTPartUsageLinkAttr.class,obj, e, exporter);
    }

/**
 * Copies until read returns -1, using a READ_BUFFER_SIZE buffer. Neither stream is flushed or
 * closed here, so callers own both. An IOException is wrapped in a WTException.
 */
public static void copyStream( InputStream in, OutputStream out )
	throws WTException {
	try {
		byte buffer[] = new byte[ FvProperties.READ_BUFFER_SIZE ];
		int len = 0;
		while ( ( len = in.read( buffer ) ) != -1 )
			out.write( buffer, 0, len );
	}
	catch ( IOException ioex ) {
		throw new WTException( ioex );
	}
}

/**
 * Records the message twice: in the import handler's log with its severity, and as localized text
 * through NMIXLogger.
 */
public static void postFeedback(Importer importer, String resource, String key, Object params[],
                                 int severity)
           throws WTException
       {
           importer.getApplicationImportHandler().storeLogMessage(resource, key, params, severity);
           NMIXLogger.writeLog((new WTMessage(resource, key, params)).getLocalizedMessage());
       }

/**
 * Sends a message with no parameters to the export feedback channel.
 */
public static void postExportFeedback(String resource, String key)
           throws WTException
       {
           postExportFeedback(resource, key, DEF_PARAMS);
       }

/**
 * Wraps the resource, key and parameters in a WTMessage for JSPFeedback.sendFeedback.
 */
public static void postExportFeedback(String resource, String key, Object params[])
           throws WTException
       {
           JSPFeedback.sendFeedback(new WTMessage(resource, key, params));
       }
	
	/**
	 * Finds the plan whose projectReference key is the project's object identifier. Only the first
	 * match is returned, and null when the project has no plan.
	 */
	public static ProjectPlan getProjectPlan( Project2 p ) throws WTException
	{
	    QuerySpec qs = new QuerySpec (ProjectPlan.class);
	    qs.appendWhere(new SearchCondition (ProjectPlan.class,
	                                        "projectReference.key", 
	                                        "=",
	                                        PersistenceHelper.getObjectIdentifier(p)),
	                                        DEF_FROM_INDEXES);
	    Enumeration a = PersistenceHelper.manager.find(qs);
	    
	    if (!a.hasMoreElements())
	    {
	        return null;
	    }
	    
	    return (ProjectPlan) a.nextElement();
	}

	/**
	 * Returns every plan whose projectReference key is the product's identifier; the result may be
	 * empty.
	 */
	public static QueryResult getPlans( PDMLinkProduct p ) throws WTException
	{
	    QuerySpec qs = new QuerySpec(ProjectPlan.class);
	    qs.appendWhere(new SearchCondition (ProjectPlan.class,
	                                        "projectReference.key", 
	                                        "=", 
	                                        PersistenceHelper.getObjectIdentifier(p)),
	                                        DEF_FROM_INDEXES);
	    
	    return PersistenceHelper.manager.find(qs);
	}

	/**
	 * Same query as the product form, keyed by the library's identifier.
	 */
	public static QueryResult getPlans( WTLibrary p ) throws WTException
	{
	    QuerySpec qs = new QuerySpec(ProjectPlan.class);
	    qs.appendWhere(new SearchCondition (ProjectPlan.class,
	                                        "projectReference.key", 
	                                        "=", 
	                                        PersistenceHelper.getObjectIdentifier(p)),
	                                        DEF_FROM_INDEXES);
	    
	    return PersistenceHelper.manager.find(qs);
	}

	public static QueryResult getDocuments(Project2 proj) throws WTException
	{
		return getObjects(proj, WTDocument.class);
	}

	public static QueryResult getParts(Project2 proj) throws WTException
	{
		return getObjects(proj, WTPart.class);
	}
	
	/**
	 * Finds all objects of the given class whose container is cont.
	 */
	public static QueryResult getObjects(WTContainer cont, Class clazz) throws WTException {
	    QuerySpec searchSpec = new QuerySpec(clazz);
	    searchSpec.appendWhere( WTContainerHelper.getWhereContainerIs( cont ), 0 );
	    return PersistenceHelper.manager.find(searchSpec);
	}

	/**
	 * Looks up a Project2 by container name. With several matches the first row returned is used;
	 * with none the result is null.
	 */
	public static Project2 getProject(String name) throws WTException
	    {
	        QuerySpec qs = new QuerySpec (Project2.class);
	        qs.appendWhere(new SearchCondition (Project2.class,
	                                            "containerInfo.name", 
	                                            "=", 
	                                            name),
	                                            DEF_FROM_INDEXES);
	        Enumeration executions = PersistenceHelper.manager.find( qs );
	    
	        if (!executions.hasMoreElements())
	        {
	            return null;
	        }
	        
	        return (Project2) executions.nextElement();
	    }

	/**
	 * Finds an enabled deliverable of the plan with exactly this name, ignoring disabled ones.
	 * Returns the first match, or null.
	 */
	public static Deliverable getDeliverable(ProjectPlan plan, String name) throws WTException
	    {
	        QuerySpec qs = new QuerySpec (Deliverable.class);
	        qs.appendWhere(new SearchCondition (Deliverable.class,
	                                            "planReference.key", 
	                                            "=", 
	                                            PersistenceHelper.getObjectIdentifier(plan)),
	                                            DEF_FROM_INDEXES);
	        qs.appendAnd();
	        qs.appendWhere(new SearchCondition (Deliverable.class,
	                                            "enabled", "TRUE"), DEF_FROM_INDEXES);
	        qs.appendAnd();
	        qs.appendWhere(new SearchCondition (Deliverable.class,
	                                            "name", 
	                                            "=", 
	                                            name), DEF_FROM_INDEXES);
	        
	        Enumeration deliv = PersistenceHelper.manager.find( qs );
	      
	        if (!deliv.hasMoreElements())
	        {
	            return null;
	        }
	        
	        return (Deliverable) deliv.nextElement();
	    }
	
	    /**
	     * All enabled deliverables of the plan, as the raw query result.
	     */
	    public static Enumeration getDeliverables (ProjectPlan plan) throws WTException
	    {
	        QuerySpec qs = new QuerySpec (Deliverable.class);
	        qs.appendWhere(new SearchCondition (Deliverable.class,
	                                            "planReference.key", 
	                                            "=", 
	                                            PersistenceHelper.getObjectIdentifier(plan)),
	                                            DEF_FROM_INDEXES);
	        qs.appendAnd();
	        qs.appendWhere(new SearchCondition (Deliverable.class,
	                                            "enabled", 
	                                            "TRUE"), 
	                                            DEF_FROM_INDEXES);
	    
	        return PersistenceHelper.manager.find( qs );
	    }
	      
    /**
     * Converts a Role element back to a Role. A roleType of CUSTOM takes the name from the
     * customType value instead. Underscores become spaces, reversing addRoleElem, so roleType A_B
     * becomes Role.toRole("A B"). A missing roleType gives null, and an unknown name is rethrown
     * as a WTException.
     */
    public static Role getRole(IxbElement re) throws WTException {
    	checkTag(re,"Role");
    	Role role = null;
    	String roleName = re.getAttribute("roleType");
    	try {
    		return roleName != null 
    			? Role.toRole(((roleName.trim().equals("CUSTOM")
    				? re.getValue("customType")
    			    : roleName).replace('_', ' ')))
			        : role;
    	} catch (WTInvalidParameterException e) {
    		e.printStackTrace();
    		throw new WTException(e);
    	}
    }
    
    /**
     * Writes the role with spaces replaced by underscores, so a multi-word role is stored as one
     * attribute token; getRole reverses this.
     */
    public static void addRoleElem(IxbElement parent, Role role) 
    throws WTException{
    	String roleString = role.toString().replace(' ', '_');
        IxbElement roleElem = parent.addElement("Role");
        roleElem.addAttribute("roleType", roleString);
    }

   /**
    * getEncoding(f) opens and closes its own stream, so the reader returned here still starts at
    * the first byte of the file. The caller must close the reader.
    */
   public static Reader getReader(File f) throws IOException {
		FileInputStream in = new FileInputStream(f);
		String encoding = getEncoding(f);
		return new InputStreamReader(in, encoding);
	}	

	/**
	 * Finds the encoding named in the declaration at the start of an XML string, after turning the
	 * string into bytes with HEADER_ENCODING.
	 */
	public static String getEncoding(String s) throws IOException {
		return getEncodingFromHeader(getHeader(s));
	}

	public static String getEncoding(File f) throws IOException {
		return getEncodingFromHeader(getHeader(f));
	}

	/**
	 * Returns the text between the first two double quotes after the word encoding. For the header
	 * <?xml version="1.0" encoding="ISO-8859-1"? it returns ISO-8859-1. A null header, no encoding
	 * word, or a missing opening or closing quote all give DEFAULT_ENCODING.
	 */
	private static String getEncodingFromHeader(String header) {
		if (header == null) return DEFAULT_ENCODING;
		
		int e = header.indexOf("encoding");
		if (e == -1) return DEFAULT_ENCODING;
		
		int b = header.indexOf('"', e);
		if (b == -1) return DEFAULT_ENCODING;
		
		int f = header.indexOf('"', b+1);
		if (f == -1) return DEFAULT_ENCODING;
		
		return header.substring(b+1,f);
	}

	/**
	 * Re-encodes the string with HEADER_ENCODING so it can be scanned by the same stream reader
	 * used for files.
	 */
	private static String getHeader(String s) throws IOException {
		byte[] buffer = s.getBytes(HEADER_ENCODING);
		ByteArrayInputStream in = new ByteArrayInputStream(buffer);
		return getHeader(in);
	}

	private static String getHeader(File f) throws IOException {
		FileInputStream in = new FileInputStream(f);
		return getHeader(in);
	}

	/**
	 * Reads characters up to, but not including, the first '>', which ends the XML declaration. If
	 * the stream ends first, the -1 from read is not '>' and the result is null. The input stream
	 * is closed in every case.
	 */
	private static String getHeader(InputStream in) throws IOException {
		try {
			Reader r = new InputStreamReader(in, HEADER_ENCODING);
			StringBuffer s = new StringBuffer();
			int c = r.read();
			while (c != -1 && (char)c != '>') {
				s.append((char)c);
				c = r.read();
			}
			if ((char)c != '>') return null;
	
			return s.toString();
		} finally {
			in.close();
		}
	}

	/**
	 * Builds the absolute path by putting each ancestor's name in front: a folder C under B under
	 * A gives /A/B/C.
	 */
	private static String getFolderPath(NotebookFolder folder) throws WTException{
		String path = "/"+folder.getName();
		
		folder = folder.getParentFolder();
		while(folder!=null){
			path = "/"+folder.getName()+path;
			folder = folder.getParentFolder();
		}
		
		return path;
	}

	/**
	 * Returns the parent container template when the template's parent reference has a key,
	 * otherwise null; importProjectVariables then skips all mapping work.
	 */
	private static WfContainerTemplate getParentTemplate(WfTemplateObject object)
		throws WTException {

           // load the template from the parent reference.
           ObjectReference pRef = object.getParentTemplate();

           if ( pRef != null && pRef.getKey() != null ) {

              // workflow container (generic)
              return (WfContainerTemplate) pRef.getObject();
           }

           return null;
}

    /**
     * Returns null for null input, otherwise the object identifier; obj must be Persistable or the
     * cast fails.
     */
    private ObjectIdentifier getId(Object obj)
    {
        if(obj == null)
			return null;
        
        return PersistenceHelper.getObjectIdentifier((Persistable)obj);
    }

	 /**
	  * Boolean.valueOf is true only for "true" in any letter case, and null or any other text
	  * gives false. The catch turns any failure into false.
	  */
	 private static boolean processBooleanStr( String v )
	  {
	      try
	      {
	        return Boolean.valueOf( v ).booleanValue();
	      }
	      catch ( Throwable t )
	      {
	        return false;
	      }
	  }
	 
	 //used for generic queries
	 public static Iterated getIteratedObject(WTContainerRef contRef, Class clazz, String checkAttribute, String checkValue) throws WTException {
	     // Queries objects of clazz in the container whose checkAttribute equals checkValue. No
	     // match gives null and one match gives that object. More than one raises a
	     // WTRuntimeException, so the attribute must identify objects uniquely within the
	     // container.
	     QuerySpec search = new QuerySpec (clazz);
	     search.appendWhere(VersionControlHelper.getSearchCondition(clazz, true), 0); // Find the latest versions
	     search.appendAnd();
	     search.appendWhere( WTContainerHelper.getWhereContainerIs( contRef ), 0 );		//Find objects only in this container.
	     search.appendAnd();
	     search.appendWhere(new SearchCondition(clazz, checkAttribute, "=", checkValue), 0 );
	     
	     QueryResult qr = PersistenceHelper.manager.find( search );
	     if (qr.size() == 0){
	     	return null;
	     }
	     else if (qr.size() == 1) {
	    	 return (Iterated) qr.nextElement();
	     }
	     else {
	     	throw new WTRuntimeException("Attempted to query on non-unique attributes.");
	     }
   
	}

	 /**
	  * Looks the name up in the container's directory context and returns the first principal
	  * found, or null.
	  */
	 public static WTPrincipal getPrincipalByName(WTContainerRef contRef, String name) throws WTException {
		WTContainer container = contRef.getContainer();
	 	DirectoryContextProvider context = container.getContextProvider();
		Enumeration enumeration = (Enumeration)OrganizationServicesHelper.manager.getPrincipal(name, context);
	  	
	 	if (enumeration.hasMoreElements()) {
	 		return (WTPrincipal) enumeration.nextElement();
	 	}
	 		
	 	return null;
	  }

	  /**
	   * When the container is team managed, tries the container team's accessGroups first; if that
	   * finds nothing, falls back to a directory lookup in the container's context.
	   */
	  public static WTGroup getGroupByName(WTContainerRef contRef, String name) throws WTException {
	  	WTContainer container = contRef.getContainer();
	  	WTGroup g = null;
	  	if(container instanceof ContainerTeamManaged){
	  		ContainerTeamManaged cont = (ContainerTeamManaged)container;
	  		g = ContainerTeamHelper.service.findContainerTeamGroup(cont,"accessGroups", name);	
	  	}
	    if(g==null){ 
		    DirectoryContextProvider context = contRef.getContainer().getContextProvider();
			g = (WTGroup) OrganizationServicesHelper.manager.getGroup(name, context);
	    }
	    return g;
	 }

	  /**
	   * Looks up a user by name in the directory context of the container.
	   */
	  public static WTUser getUserByName(WTContainerRef contRef, String name) throws WTException {
	    DirectoryContextProvider context = contRef.getContainer().getContextProvider();
		return OrganizationServicesHelper.manager.getUser(name, context);
	  }

	  public static WTPrincipal getPrincipalByDN(String dN) throws WTException {
	    return OrganizationServicesHelper.manager.getPrincipalByDN( dN );
	  }

      /**
       * The DN must name a user, since a group's DN would make the cast to WTUser fail.
       */
      public static WTUser getUserByDN(String dN) throws WTException {
        return (WTUser)OrganizationServicesHelper.manager.getPrincipalByDN( dN );
	  }

}
