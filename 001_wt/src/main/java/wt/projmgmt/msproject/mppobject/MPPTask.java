package wt.projmgmt.msproject.mppobject;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.inf.team.ContainerTeamManagedState;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.ownership.OwnershipHelper;
import wt.pom.Transaction;
import wt.projmgmt.ProjMgmtServerHelper;
import wt.projmgmt.admin.Project2;
import wt.projmgmt.admin.ProjectCategory;
import wt.projmgmt.admin.ProjectHealthStatus;
import wt.projmgmt.admin.ProjectState;
import wt.projmgmt.definer.ProjDefinerServerHelper;
import wt.projmgmt.definer.ProjectLinkType;
import wt.projmgmt.execution.ExecutionConfiguration;
import wt.projmgmt.execution.ExecutionObject;
import wt.projmgmt.execution.Milestone;
import wt.projmgmt.execution.ProjExecHelper;
import wt.projmgmt.execution.ProjectActivity;
import wt.projmgmt.execution.ProjectNode;
import wt.projmgmt.execution.ProjectPlan;
import wt.projmgmt.execution.ProjectProxy;
import wt.projmgmt.execution.SummaryActivity;
import wt.projmgmt.monitor.ProjMonitorHelper;
import wt.projmgmt.monitor.ProjMonitorServerHelper;
import wt.projmgmt.monitor.ProjectEventType;
import wt.projmgmt.monitor.ProjectNotification;
import wt.projmgmt.msproject.Constants;
import wt.projmgmt.msproject.ImportMode;
import wt.projmgmt.msproject.Utils;
import wt.projmgmt.resource.Currency;
import wt.projmgmt.resource.Deliverable;
import wt.projmgmt.resource.DeliverableHolder;
import wt.projmgmt.resource.DeliverableLink;
import wt.projmgmt.resource.PersonResource;
import wt.projmgmt.resource.ProjResourceHelper;
import wt.projmgmt.resource.ProjectResource;
import wt.projmgmt.resource.ResourceAssignmentLink;
import wt.projmgmt.resource.Work;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.workflow.definer.TimeToElapse;
import wt.workflow.engine.WfConnector;
import wt.workflow.engine.WfExecutionObject;
import wt.workflow.engine.WfNode;
import wt.workflow.notebook.Notebook;
import wt.workflow.notebook.NotebookHelper;

/**
 * An MPPTask wraps all the data and persistence behavior of a MS Project 
 * task and associates it to a WT Project2 activity.
 *
 */
public class MPPTask extends MPPExecutionObject {
	private static final String RESOURCE = "wt.projmgmt.msproject.msprojectResource";

	/**
	 * Returns the generic name of this task type.
	 */
	protected final String getGenericName(){
		if(isMilestone()) return "Milestone";
		else if(isSummary()) return "Summary";
		else if(isSubProject()) return "Subproject";
		else return "Activity";
	}
	
	/**
	 * Returns the Name element for an Activity or Summary.
	 */
	protected final String getNameElement(){ return "Name"; }
	
	/**
	 * Indicates whether this Activity is a container.
	 */
	public final boolean isContainer(){
		return isSummary() || isSubProject(); 
	}
		
	/**
	 * Indicates whether this activity is a Summary Activity. Only Summary
	 * Activities are containers and have WBS columns.
	 */
	public final boolean isSummary(){
		return Utils.parseXSDBoolean(get("Summary")) && !isSubProject();
	}
	
	/**
	 * Indicates whether this activity is a Milestone.
	 */
	public final boolean isMilestone(){
        // if DROPMILESTONERESOURCE is set, only limit to MS project 
        // milestone tag.
        
        if (Constants.DROPMILESTONERESOURCE) {
            return Utils.parseXSDBoolean( get("Milestone")) && 
                                          !isSummary() &&
                                          !isSubProject();
        } else {
            return Utils.parseXSDBoolean( get("Milestone")) &&
                                          !isSummary() &&
                                          !isHasAssignments() &&
                                          !isSubProject();
        }
	}
	
    public final boolean isSubProject(){
        boolean isSub = Utils.parseXSDBoolean( get("IsSubproject"));
        String PTCrelClassName = get("PTC.CLASS");
 
        return ProjectProxy.class.getName().equals(PTCrelClassName) ||
               isSub;
    }

	/**
	 * Indicates whether this activity is a regular activity. Regular 
	 * activities are always leaves in the WBS hierarchy.
	 */
	public final boolean isActivity(){
		return !isSummary() && !isMilestone() && !isSubProject();
	}

	/**
	 * Returns the Managers for this Task, which are equivalent to those at the Plan level.
	 * This info is not available in MS Project, but is required by the WT Project Management 
	 * Model.
	 */
	private static Vector managers = null;
	/**
	 * Manager list is read from the first plan that reaches this and cached in a static, so every
	 * later task in the JVM gets the same list, even one from another plan.
	 */
	private Vector getManagers(ExecutionObject owObj) throws WTException{
		if(managers == null){
			managers = new Vector();
			Enumeration owManagers = owObj.getPlan().getManagers();
			while(owManagers.hasMoreElements()){
				WTPrincipal wtp = (WTPrincipal)owManagers.nextElement();
				if(Constants.VERBOSE) System.out.println("   getManagers adding manager: "+ wtp.getName());
				managers.addElement(wtp);				
			}
		}
		return managers;
	}
	// Resource assigned to this Task
	private final Collection resources = new LinkedList();
	
	// Cached data from misc field
	private Collection Notebooks;
	private ExecutionConfiguration executionConfiguration;
	private TimeToElapse beforeDeadline;
	private TimeToElapse afterDeadline;
	
	private Collection deliverables;
	
	// Cached rollup data
	private Timestamp rolledUpEstFinish;
	private Work rolledUpTotalWork;
	private Work rolledUpPerformedWork;
	private Currency rolledUpTotalCost;
	private Currency rolledUpCurrentCost;
		
	private MPPExecutionObject parent;
	
	/*****************************************************************
	 * Resource assignment
	 *****************************************************************/
	
	/**
	 * Assigns a MPPResource to this MPPTask.
	 */
	public void assignResource(MPPResource res){
		resources.add(res);
	}
	
	/**
	 * Indicates whether any MPPResources have been assigned to this MPPTask.
	 * Unless DROPMILESTONERESOURCE is set, a Task with assignments is not
	 * treated as a Milestone.
	 */
	public final boolean isHasAssignments(){
		return !resources.isEmpty();
	}

	/**
	 * Gets the Resources assigned to this MPPTask.
	 */
	public final Collection getResources(){
		return Collections.unmodifiableCollection(resources);
	}
	

	/**
	 * Gets the Notebooks that should be associated with this MPPTask, as
	 * listed in the misc field.
	 */
	public final Collection getNotebooks(){
		// parseMiscFields can return before reaching parseNotebooks (for example when PTC.MISC is
		// absent), so the second check makes sure the result is never null.
		if(Notebooks == null) parseMiscFields();
		if(Notebooks == null) Notebooks = new LinkedList();
		return Notebooks;
	}
	
	private final void parseNotebooks(String notebookUids){
		Notebooks = new LinkedList();
		// An empty or null UID list leaves an empty, non-null notebook cache, so parseNotebooks
		// never runs twice for the same task.
		if(notebookUids != null && notebookUids.length()==0) return;
		if(notebookUids==null) return;
		
		// Each ':'-separated token is parsed on its own; a malformed or missing UID is logged and
		// skipped, and the rest are still loaded.
		StringTokenizer tok = new StringTokenizer(notebookUids, ":");
		while(tok.hasMoreElements()){
			String notebookUid = (String)tok.nextElement();
			try{
				long uid = Long.parseLong(notebookUid);
				Notebook nb = (Notebook)Utils.getPersistable(uid, Notebook.class);
				if(nb!=null){
					if(Constants.SAVE_VERBOSE) System.out.println("    add Notebook to cache: "+nb.getName()+" ["+uid+"]");
					Notebooks.add(nb);
				} else if(Constants.SAVE_VERBOSE) System.out.println("    Notebook no longer exists:  ["+uid+"]");
			}catch(NumberFormatException nfe){
				if(Constants.WARNING_VERBOSE || Constants.SAVE_VERBOSE) System.out.println("  malformed Notebook UID: "+notebookUid);
			} catch(WTException wte){
				if(Constants.WARNING_VERBOSE || Constants.SAVE_VERBOSE) System.out.println("  error retrieving Notebook from database: ["+notebookUid+"]: "+wte);
			}
		}
	}
	
	/*****************************************************************
    * Misc fields
    *****************************************************************/

    /**
	 * Gets the execution configuration information for the corresponding WT Project object.
	 */
    public final ExecutionConfiguration getExecutionConfiguration(){
		// A null configuration also triggers a reparse. When the misc field has no valid
		// configuration, every call parses again and resets the deadlines to their defaults.
		if(executionConfiguration == null) parseMiscFields();
		return executionConfiguration;
	}
	
	/**
	 * Deadlines are reset to the defaults before any parsing, so a missing or malformed misc field
	 * still leaves non-null before/after values. The execution configuration stays null unless its
	 * token parses.
	 */
	private final void parseMiscFields(){
		beforeDeadline = new TimeToElapse(0L);
		afterDeadline = new TimeToElapse(0L);
		beforeDeadline.setTimeToElapse(Constants.DEFAULT_TIME_TO_DEADLINE);
		afterDeadline.setTimeToElapse(Constants.DEFAULT_TIME_PAST_DEADLINE);
		
		String misc = get("PTC.MISC");
		if(misc == null) return;
		if(Constants.VERBOSE) System.out.println("=> parseMiscFields: misc String: "+misc);
	
		// The PTC.MISC layout is "uid:uid:...-config|before|after": notebook UIDs before the first
		// '-', three '|'-separated settings after it. With no '-' the whole string is read as
		// notebook UIDs.
		int index = misc.indexOf("-");
		if(index==-1){
			if(Constants.VERBOSE) System.out.println("  No separator, passing to parseNotebooks");
			parseNotebooks(misc);
			return;
		}
		parseNotebooks(misc.substring(0, index));
		
		// A trailing '-' with nothing after it is treated as an incomplete settings part; the
		// notebooks before it are still kept.
		if(misc.length() <= index+1){
			if(Constants.WARNING_VERBOSE) System.out.println("   parseMiscFields: Size of misc string incorrect");
			return;
		}
		
		String settings = misc.substring(index+1);
		
		StringTokenizer tok = new StringTokenizer(settings, "|");
		Vector miscVect = new Vector();
		while(tok.hasMoreElements()) miscVect.addElement(tok.nextElement());
		
		// All three settings must be present; with fewer or more tokens none of them is applied
		// and the deadlines keep their defaults.
		if(miscVect.size() != 3){
			if(Constants.WARNING_VERBOSE) System.out.println("   parseMiscFields: Incorrect Vector Size");
			return;
		}
		
		try{
			executionConfiguration = new ExecutionConfiguration(Long.parseLong((String)miscVect.get(0)));
		}catch(NumberFormatException nfe){
			if(Constants.WARNING_VERBOSE) System.out.println("  malformed ExecutionConfiguration: "+misc);
		}		
		
		try{
			beforeDeadline.setTimeToElapse(Integer.parseInt((String)miscVect.get(1)));
		}catch(NumberFormatException nfe){
			if(Constants.WARNING_VERBOSE) System.out.println("  malformed beforeDeadline: "+beforeDeadline);
		}
		
		try{
			afterDeadline.setTimeToElapse(Integer.parseInt((String)miscVect.get(2)));
		}catch(NumberFormatException nfe){
			if(Constants.WARNING_VERBOSE) System.out.println("  malformed afterDeadline: "+afterDeadline);
		}		
	}
	
	/*****************************************************************
    * Deadlines
    *****************************************************************/
	
	/**
	 * Returns the time amount to set before this Deadline.
	 */
	public final TimeToElapse getBeforeDeadline(){
		if(beforeDeadline == null) parseMiscFields();
		return beforeDeadline;
	}

	/**
	 * Returns the time amount to set past this Deadline.
	 */
	public final TimeToElapse getAfterDeadline(){
		if(afterDeadline == null) parseMiscFields();
		return afterDeadline;
	}
	
    /*****************************************************************
    * Deliverables
    *****************************************************************/
	
	public final Collection getDeliverables(){
		if (deliverables == null) parseDelis();
		return deliverables;
	}
	
	/**
	 * Builds the cache once; the result is never null. A missing PTC.DELIVERABLES field gives an
	 * empty list.
	 */
	private final void parseDelis(){
		deliverables = new LinkedList();
		String delis = get("PTC.DELIVERABLES");
		if(delis == null) return;
		StringTokenizer tok = new StringTokenizer(delis, ":");
		while(tok.hasMoreElements()){
			String delUid = (String)tok.nextElement();
			try{
				long uid = Long.parseLong(delUid);
				Deliverable deli = (Deliverable)Utils.getPersistable(uid, Deliverable.class);
				if(deli!=null){
					// ensure deliverable belongs to this plan
					if(PersistenceHelper.isEquivalent(getProjectPlan(), deli.getPlan())){
						if(Constants.SAVE_VERBOSE) System.out.println("    add deliverable to cache: "+deli.getName()+" ["+uid+"]");
						deliverables.add(deli);
					} else if(Constants.SAVE_VERBOSE) System.out.println("    deliverable belongs to different plan:  ["+uid+"]");
				}else if(Constants.SAVE_VERBOSE) System.out.println("    deliverable no longer exists:  ["+uid+"]");
			}catch(NumberFormatException nfe){
				if(Constants.WARNING_VERBOSE || Constants.SAVE_VERBOSE) System.out.println("  malformed deliverable UID: "+delUid);
			} catch(WTException wte){
				if(Constants.WARNING_VERBOSE || Constants.SAVE_VERBOSE) System.out.println("  error retrieving deliverable from database: ["+delUid+"]: "+wte);
			}
		}
	}
	
	/**
	 * Indicates whether this Task is associated with a Deliverable.
	 */
	public final boolean hasDeliverables(){
		return getDeliverables().size() > 0;
	}
		
	/*****************************************************************
    * Roll-up data
    *****************************************************************/
	
	public final Timestamp getRolledUpEstFinish(){
		if(isRollUpRequired()) rollUpData();
		return rolledUpEstFinish;
	}
		
	public final Work getRolledUpTotalWork(){
		if(isRollUpRequired()) rollUpData();
		return rolledUpTotalWork;
	}
	
	public final Work getRolledUpPerformedWork(){
		if(isRollUpRequired()) rollUpData();
		return rolledUpPerformedWork;
	}
	
	public final int getRolledUpPercentComplete(){
		if(isRollUpRequired()) rollUpData();
		if(rolledUpTotalWork==null ||rolledUpPerformedWork==null) return 0;
		
		double total = rolledUpTotalWork.doubleValue();
		if(total == 0.0) return 0;
		
		// Truncates toward zero: 2.5 performed of 3.0 total gives 83. Zero or missing total work
		// gives 0, so there is no division by zero.
		double p = rolledUpPerformedWork.doubleValue()/total*100.0;
		// Guards the int cast: performed work far above total work could produce a percentage that
		// does not fit in an int.
		if(p > ((double)Integer.MAX_VALUE)) throw new WTRuntimeException(RESOURCE, "18", null);
		else return (int)Math.floor(p);
	}
	
	public final Currency getRolledUpTotalCost(){
		if(isRollUpRequired()) rollUpData();
		return rolledUpTotalCost;
	}
	
	public final Currency getRolledUpCurrentCost(){
		if(isRollUpRequired()) rollUpData();
		return rolledUpCurrentCost;
	}
	
    /**
     * Milestones and plain activities roll up from their own deliverables. Summaries and
     * subprojects fall through to the superclass roll-up over children.
     */
    protected final void doDataRollUp() throws WTException{        
        if(isMilestone() || isActivity()) {
            // For Milestone and activity we take the value from deliverable;
            rolledUpEstFinish = getAlignedTimeToStart();            
            Iterator iter = getDeliverables().iterator();
            // Health starts at the best status and drops to the worst deliverable health, but only
            // for milestones; activities report the best status.
            ProjectHealthStatus bestHealth = Constants.BEST_STATUS;
            double totalWork = 0.0;
            double performedWork = 0.0;
            double totalCost = 0.0;
            double currentCost = 0.0;
            
            // sum values for milestones
            while(iter.hasNext()){
                Deliverable del = (Deliverable)iter.next();
                if(isMilestone()){
                    ProjectHealthStatus health = del.getHealthStatus();
                    if(ProjectHealthStatus.betterThan(bestHealth,health))
                        bestHealth = health;
                }
                
                // keep the latest Est Finish
                Timestamp ef = del.getEstimatedFinishDate();
                if(ef != null){
                    if(ProjMonitorHelper.afterTime(ef, rolledUpEstFinish)) rolledUpEstFinish = ef;
                }

                // Activities collect only the finish date. Their work and cost roll-ups stay at
                // zero.
                if(isMilestone()){
                    // only include deliverables with known progress and positive total work
                    if(del.getPercentComplete() >= 0 && del.getTotalWork().doubleValue() > 0.0){
                        totalWork += del.getTotalWork().doubleValue();
                        performedWork += del.getPerformedWork().doubleValue();
                    }
                    totalCost += del.getTotalWorkCost().doubleValue();
                    currentCost += del.getCurrentWorkCost().doubleValue();
                }
            }
            
            rolledUpTotalWork = new Work(totalWork);
            rolledUpPerformedWork = new Work(performedWork);
            rolledUpTotalCost = new Currency(totalCost);
            rolledUpCurrentCost = new Currency(currentCost);
            setRolledUpHealthStatus(bestHealth);
        }
		else super.doDataRollUp();
	}

	/**
	 * Returns true if this zero duration activity starts at the End of Day:
	 * its computed Start equals the Finish of one of its predecessors, or
	 * equals the Start of its parent and the parent starts at the End of Day.
	 */
	public final boolean isStartAtEndOfDay(){
		String start = get("Start");
		if(start == null) return false;
		if(!isStartComputed()) return false;
		TimeToElapse duration = getDuration();
		long durationInMillis = (duration==null)?-1:duration.getTimeToElapse();
		// A missing duration is mapped to -1 so that it counts as non-zero and returns false.
		if(durationInMillis != 0) return false;	// if this is not a 0 duration activity 
		
		MPPExecutionObject parent = getParent();
		// When the start matches the parent's start, the answer is inherited recursively up the
		// parent chain. This expects getParent to be set.
		if(start.equals(parent.get("Start"))) return parent.isStartAtEndOfDay();
		Iterator preds = getPredecessors().keySet().iterator();
		while(preds.hasNext()){
			// Only predecessors that finish exactly at this start count; a predecessor that is not
			// found in the plan is skipped.
			MPPExecutionObject pred = getPredecessor((Long)preds.next());
			if(pred != null && start.equals(pred.get("Finish"))) return true;
		}
		return false;
	}
	
	/**
	 * A summary activity, subproject summary, or Activity can always be rolled up automatically
	 */
	public final boolean isRollUpFinishDate(){
		if(isSummary() || isSubProject() || isActivity()) return true;
		else{
			// A milestone rolls up its finish only when it has no explicit finish or the explicit
			// finish already equals the rolled-up value.
			Timestamp finish = getAlignedEstimatedFinishDate();
			if(finish == null) return true;
			else return finish.equals(getRolledUpEstFinish());
		}
	}

	/**
	 * Summary activities and subproject summaries are always automated.
	 */
	public final boolean isRollUpStatus(){
		if(isSummary() || isSubProject()) return true;
		else return super.isRollUpStatus();
	}

	public final boolean isRollUpPercentComplete(){
		if(isSummary() || isSubProject()) return true;
		else{
			Long prog = getPercentWorkComplete();
			if(prog == null) return true;
			// Rolls up only when the stated percent equals the rolled-up one, so an edited value
			// in the file is kept.
			return prog.intValue() == getRolledUpPercentComplete();
		}
	}

	public final boolean isRollUpWork(){
		if(isSummary() || isSubProject()) return true;
		else{
			Work tw = getWork();
			Work pw = getActualWork();
			if(tw==null || pw==null) return true;
			else return tw.equals(getRolledUpTotalWork()) && pw.equals(getRolledUpPerformedWork());
		}
	}

	public final boolean isRollUpCost(){
		if(isSummary() || isSubProject()) return true;
		else{
			Currency tc = getCost();
			Currency pc = getActualCost();
			if(tc==null || pc==null) return true;
			else return tc.equals(getRolledUpTotalCost()) && pc.equals(getRolledUpCurrentCost());
		}
	}

	/*****************************************************************
     * Miscellaneous methods
     *****************************************************************/

	/**
	 * Returns the Category for the ExecutionObject associated with
	 * this MPPTask. The category for the task will default to the 
	 * category of the parent plan.
	 */
	public final ProjectCategory getCategory() {
		String catUid = get("Category");
		// With no Category of its own, the task inherits the plan's category UID; that may still
		// be null.
		if(catUid==null){
			MPPPlan parent = getPlan();
			if(parent != null) catUid = parent.get("Category");
		}
		return Utils.getProjectCategory(catUid);
	}

	/**
	 * A Task is owned by the principal mapped to the person Resource named by
	 * the "Contact" element or, without a contact, to its single person
	 * Resource assignment. If no such principal is found, the user conducting
	 * the import is the owner when there is no contact, otherwise the default
	 * owner is used.
	 */
	public WTPrincipal getOwner() throws WTException {
		// Owner resolution: the named Contact resource; otherwise the single person resource;
		// otherwise the import user when there is no contact, or the default owner when the
		// contact is not found.
		WTPrincipal owner = null;
        String contact = get("Contact");
        get("PTC.OWNER_EMAIL");  
        
        PersonResource pr;
		if(contact == null) pr = getOnlyPersonResource();
		else pr = getPersonResource(contact);
		if(pr != null){
			WTPrincipalReference prr = pr.getPrincipalRef();
			if(prr != null) owner = prr.getPrincipal();
		}
		if(owner == null){
			if(contact==null)  owner = SessionHelper.getPrincipal();
			else owner = super.getOwner();
		}
		return owner;
		}
	
	public final boolean isOwnable(){
        return true;
    }

	/**
	 * A summary activity gets its status based on a roll up of its children.
	 */
	public final ProjectHealthStatus getHealthStatus(){
		if(isSummary()) return getRolledUpHealthStatus();
		else return super.getHealthStatus();
	}

	/**
	 * Returns the parent of this MPPObject in the object hierarchy.
	 */
	public final MPPExecutionObject getParent(){ return parent;}

	/**
	 * Sets the Summary parent to this object in the object hierarchy.
	 */
	public final void setParent(MPPExecutionObject mppEO){
		// A null parent is refused, because containment links and the end-of-day check both read
		// the parent.
		if(mppEO == null) throw new WTRuntimeException(RESOURCE, "19", null);
		if(Constants.BUILDER_VERBOSE) System.out.println("    setting parent of "+this+" to "+mppEO);
		parent = mppEO;
		// Registers the link in both directions. Calling this again adds this task to the new
		// parent without removing it from the old one.
		mppEO.addChild(this);
	}

	/**
	 * Returns the depth of the Activity in the project hierarchy, or 1
	 * if the outline level is missing or malformed.
	 */
	public final int getOutlineLevel(){
		String level = get("OutlineLevel");
		if(level==null) return 1;
		try{
			// Parsed as a double, so "2.0" gives 2; any fraction is truncated.
			return (int)Double.parseDouble(level);
		}catch(NumberFormatException nfe){}
		return 1;
	}
	
	private final Map preds = new HashMap();
	
	public Map getPredecessors(){ return Collections.unmodifiableMap(preds);}
	public boolean isPredecessor(long uid){ return preds.containsKey(new Long(uid));}
	public void addPredecessor(Long predUid, ProjectLinkType linkType){
		if(Constants.BUILDER_VERBOSE) System.out.println("  Add predecessor: "+ predUid+ " ["+linkType+"]");
		// A repeated predecessor UID replaces the earlier link type; it does not add a second
		// link.
		preds.put(predUid, linkType);
	}
	public void addAllPredecessors(Map newPreds){ 
		if(Constants.BUILDER_VERBOSE){
			System.out.println("    add predecessors: ");
			if(newPreds != null){
	            java.util.Set predSet = newPreds.entrySet();
	            Iterator it = predSet.iterator();
	            while (it.hasNext()) {
	                Map.Entry me = (Map.Entry)it.next();
	                System.out.println("      "+me.getKey()+" ["+me.getValue()+"]");
	            }
			}
		}
		preds.putAll(newPreds);
	}
	public void clearPredecessors(){ 
		if(Constants.BUILDER_VERBOSE) System.out.println("    clear predecessors");
		preds.clear();
	}
	private MPPTask getPredecessor(long uid){ return getPlan().getTask(uid); }
	
    /*****************************************************************
     * Persist methods
     *****************************************************************/
	
	/**
	 * Gets the ProjectNode that corresponds to the associated ProjectActivity,
	 * SummaryActivity or Milestone.
	 */
	public final ProjectNode getProjectNode() throws WTException{
		return (ProjectNode)getPersistable();
	}
	
	protected Persistable createPersistable() throws WTException {
		WfExecutionObject owObj = null;
		
		ProjectPlan owPlan = getProjectPlan();
        if ( owPlan == null) {
            if ( Constants.SAVE_VERBOSE || Constants.WARNING_VERBOSE) {
                System.out.println("WARNING: plan is null in MPPTask.createPersistable");
            }
        }
        
		// The order matters: summary is checked before milestone and subproject before a plain
		// activity. isMilestone also excludes summaries and subprojects.
		if(isSummary()) owObj = createSummaryActivity(owPlan);
        else if(isMilestone()) owObj = createMilestone(owPlan);
		else if(isSubProject()) owObj = createProjectProxy(owPlan);
		else owObj = createProjectActivity(owPlan);  
		return owObj;  
	}

	public Persistable updatePersistable(Persistable owObj) throws WTException, WTPropertyVetoException {
		// update the attributes of the owObj
		ProjectNode owNode = (ProjectNode)super.updatePersistable(owObj);
		owNode = updateProjectNode(owNode);
		
		// save the ProjectNode for subsequent operations using its OID
		owNode = (ProjectNode)PersistenceHelper.manager.save(owNode);
		
		// update the parent-child links
		owNode = updateContainmentLinks(owNode);
		owNode = updatePredecessors(owNode);	
		
		// update ExecutionObject data
		ExecutionObject exObj = (ExecutionObject)owNode;

		// In APPEND mode deliverables are not attached, because refreshPersistable returns null
		// there and a new object is always created.
		if(!ImportMode.APPEND.equals(getImportInfo().getImportMode())) {
			exObj = updateDeliverables(exObj);
		}
	
		exObj = updateNotebooks(exObj);
		exObj = updateBeforeAfterDeadline(exObj);
		exObj = updateExecutionConfiguration(exObj);
		
		// An activity with no resource assignments gets its owner assigned as a resource at full
		// max utilization.
		if(exObj instanceof ProjectActivity && !isHasAssignments()){
			exObj = addOwnerResource((ProjectActivity)exObj);
		}
		
		return exObj; 
	}
	
	protected boolean isValidPersistable(Persistable obj) throws WTException{
		return super.isValidPersistable(obj) && obj instanceof ProjectNode;
	}

	protected Persistable refreshPersistable() throws WTException{
		// if APPEND mode, then do not verify whether the object has changed
		// in the DB, just create a new object
		if(ImportMode.APPEND.equals(getImportInfo().getImportMode())) return null; 
		else return super.refreshPersistable();	// go ahead do the refresh
	}
	
	/**
	 * Creates a ProjectActivityTemplate corresponding to this Activity.
	 */
	private final ProjectActivity createProjectActivity(ProjectPlan plan) throws WTException {
		if(Constants.SAVE_VERBOSE) System.out.println("  create activity: "+getName()+" ["+"ID="+getID()+"]");
		ProjectActivity pa = ProjectActivity.newProjectActivity(plan);
		pa.setName(getName());
		pa = ProjDefinerServerHelper.service.createProjectActivityTemplate(plan, pa);
		return pa;
	}
	
	/**
	 * Creates a SummaryActivityTemplate corresponding to this Activity.
	 */
	private final SummaryActivity createSummaryActivity(ProjectPlan plan) throws WTException {
		if(Constants.SAVE_VERBOSE) System.out.println("  create summary activity: "+getName()+" ["+"ID="+getID()+"]");
		SummaryActivity sa = SummaryActivity.newSummaryActivity(plan);
		sa.setName(getName());
		sa = ProjDefinerServerHelper.service.createSummaryActivityTemplate(plan, sa);
		return sa;
	}

	/**
	 * Creates a MPPTask for a Milestone.
	 */
	private final Milestone createMilestone(ProjectPlan plan) throws WTException {
		if(Constants.SAVE_VERBOSE) System.out.println("  create milestone: "+getName()+" ["+"ID="+getID()+"]");
		Milestone milestone = Milestone.newMilestone(plan);
		milestone.setName(getName());
		return ProjDefinerServerHelper.service.createMilestoneTemplate(plan, milestone);
	}
	
    /**
     * Creates a ProjectProxy for the subproject plan given by the PTC.PROJECT field.
     */
    private final ProjectProxy createProjectProxy(ProjectPlan plan) throws WTException{
        if(Constants.SAVE_VERBOSE) System.out.println("  create subproject: "+getName()+" ["+"ID="+getID()+"]");
        ProjectProxy spo = ProjectProxy.newProjectProxy(plan);
        spo.setName(getName());
        
        String subOidStr = get( "PTC.PROJECT");
        long subOid = -1;
        
        try {
            if(subOidStr != null)
                subOid = Long.parseLong(subOidStr);
        } catch(NumberFormatException nfe) {
            if(Constants.WARNING_VERBOSE) System.out.println("   Problem parsing subOidStr: " +subOidStr);
        }
        
        ProjectPlan pl = null;
        try {
            if(subOid != -1) {
                pl = (ProjectPlan)PersistenceHelper.manager.refresh(
                        new ObjectIdentifier(ProjectPlan.class, subOid));
            }        
        } catch ( ObjectNoLongerExistsException one) {
                if(Constants.WARNING_VERBOSE) System.out.println("   SubProject " + subOid + " No longer exists");
        }
                
        spo = ProjExecHelper.service.addProjectProxy(plan, spo, pl);
        return spo;        
    }

	// Object modification
	
	/**
	 * Sets the Primary Business Object fields of the ProjectNode.
	 */
	protected final ProjectNode updateProjectNode(ProjectNode projNode) throws WTException{
		// Set the ID, shifted by the ID offset of the plan
		int id = getID() + getPlan().getIdOffset();
		if(Constants.SAVE_VERBOSE)printUpdate("ID", new Integer(id));
		projNode.setId(id);	
		
		// set configuration to send deadline alerts
		ExecutionConfiguration config = projNode.getConfiguration();
		config.setNotifyManagerOfEvent(ProjectEventType.DEADLINE, true);
		config.setNotifyOwnerOfEvent(ProjectEventType.DEADLINE, true);
		
		return projNode;
	}
	
	// Object linking
	
	/**
	 * Adds this node to its parent Summary Activity, if it has one.
	 */
	public final ProjectNode updateContainmentLinks(ProjectNode projNode) throws WTException{
		// Tasks directly under the plan need no link; any parent other than a summary or the plan
		// is only logged.
		Persistable parentObj = getParent().getPersistable();
		
		if(parentObj instanceof SummaryActivity){
			SummaryActivity sa = (SummaryActivity)parentObj;
			if(Constants.SAVE_VERBOSE) System.out.println("    add "+ getName() +" to summary "+sa.getName());
			projNode = addToSummary(sa, projNode);
		}
		else if(!(parentObj instanceof ProjectPlan)){
			if(Constants.WARNING_VERBOSE || Constants.SAVE_VERBOSE) System.out.println("    parent of "+ getName() +" is invalid: "+ parentObj);
		}
		return projNode;
	}
	
	/**
	 * Adds Predecessor dependency links to the WT Project objects according
	 * to all the predecessors of the MPPTask.
	 */
	public final ProjectNode updatePredecessors(ProjectNode projNode) throws WTException{
		MPPTask pred = null;
		Iterator preds = getPredecessors().entrySet().iterator();
		while(preds.hasNext()){
			Map.Entry me = (Map.Entry)preds.next();
			pred = getPredecessor((Long)me.getKey());
			if(pred != null){
				if(Constants.SAVE_VERBOSE) System.out.println("    add PredecessorLink: "+pred+" ("+me.getValue().toString()+")");
				projNode = addPred(projNode, (ProjectNode)pred.getPersistable(), (ProjectLinkType)me.getValue());
			} else {
				if(Constants.WARNING_VERBOSE || Constants.SAVE_VERBOSE) System.out.println("    could not find predecessor with UID = "+me.getKey());
			}
		}
		return projNode;
	}
	
    public final ExecutionObject updateNotebooks(ExecutionObject exObj) throws WTException{
        Iterator nbs = getNotebooks().iterator();
        while(nbs.hasNext()){
            Notebook nb = (Notebook)nbs.next();
            if(Constants.SAVE_VERBOSE) System.out.println("    add Notebook: "+nb.getName());
            NotebookHelper.service.addNotebook(nb, exObj, true);
        }
        exObj = (ExecutionObject)PersistenceHelper.manager.save(exObj);
        return exObj;
    }
	
    /**
	 * Sets the time before the deadline and the time past the deadline at which alerts are
	 * sent out.
	 */
	public final ExecutionObject updateBeforeAfterDeadline(ExecutionObject exObj) throws WTException{
		// These fields are only set once parseMiscFields has run, normally through
		// getExecutionConfiguration earlier in updatePersistable.
		if (beforeDeadline != null){
			if(Constants.SAVE_VERBOSE) System.out.println("   setting before deadline: "+ beforeDeadline);
			exObj = ProjMonitorHelper.service.changeTimeToDeadline(exObj, beforeDeadline);
		}
		if (afterDeadline != null){
			if(Constants.SAVE_VERBOSE) System.out.println("   setting after deadline: "+afterDeadline);
			exObj = ProjMonitorHelper.service.changeTimePastDeadline(exObj, afterDeadline);
		}
		return exObj;
	}
	
	/**
	 * Sets the ExecutionConfiguration for this ExecutionObject.
	 */
	public final ExecutionObject updateExecutionConfiguration(ExecutionObject exObj) throws WTException{
		ExecutionConfiguration config = getExecutionConfiguration();
		// Without a configuration from the misc field, only deadline alerts are enabled, and only
		// milestones stay in the timeline.
		if(config == null) {
			config = new ExecutionConfiguration();
			config.setNotifyManagerOfEvent(ProjectEventType.DEADLINE, true);
			config.setNotifyOwnerOfEvent(ProjectEventType.DEADLINE, true);
			if(!(exObj instanceof Milestone)) config.setInTimeline(false);
		}
		if(Constants.SAVE_VERBOSE) System.out.println("    isInTimeline: "+config.isInTimeline());
		exObj.getConfiguration().setInTimeline(config.isInTimeline());
		ProjectEventType[] projEventTypes = ProjectEventType.getProjectEventTypeSet();
		for(int i=0; i<projEventTypes.length;i++){
			exObj.getConfiguration().setNotifyManagerOfEvent(projEventTypes[i], config.isNotifyManagerOfEvent(projEventTypes[i]));
			exObj.getConfiguration().setNotifyOwnerOfEvent(projEventTypes[i], config.isNotifyOwnerOfEvent(projEventTypes[i]));
		}
		if(Constants.SAVE_VERBOSE){
			System.out.println("    isNotifyManagerObjectCompletes: "+config.isNotifyManagerObjectCompletes());
			System.out.println("    isNotifyManagerStatusTurnsRed: "+config.isNotifyManagerStatusTurnsRed());
		}
		exObj.getConfiguration().setNotifyManagerObjectCompletes(config.isNotifyManagerObjectCompletes());
		exObj.getConfiguration().setNotifyManagerStatusTurnsRed(config.isNotifyManagerStatusTurnsRed());
		
       
       // save before creating the default subscriptions
       exObj = (ExecutionObject)PersistenceHelper.manager.save(exObj);
      ExecutionObject newExObj = ProjectNotification.createDefaultSubscriptions(exObj);
      if(Constants.SAVE_VERBOSE) System.out.println("   updateExecutionConfiguration out: "+newExObj.getConfiguration().longValue());
       return(newExObj);
    }
	
	/**
	 * Sets the Deliverables associated with this Task.
	 */
	public final ExecutionObject updateDeliverables(ExecutionObject exObj) throws WTException{
		Timestamp estFinish = exObj.getEstimatedFinishDate();
		Iterator dels = getDeliverables().iterator();
		while(dels.hasNext()){
			Deliverable deli = (Deliverable)dels.next();
			if(Constants.SAVE_VERBOSE) System.out.println("    add deliverable: "+deli.getName());
			
			Timestamp delFinish = deli.getEstimatedFinishDate();
			exObj = addDeliverable(exObj, deli);
			
			// An activity pushes its own finish date and health onto each deliverable; other types
			// keep the deliverable's own finish.
			if(isActivity()) delFinish = estFinish;
			if(Constants.SAVE_VERBOSE) System.out.println("    set deli est finish to:  "+delFinish);
			// The deliverable is refreshed because addDeliverable may have saved it, which would
			// make this copy stale.
			deli = (Deliverable)PersistenceHelper.manager.refresh(deli, false, true);
			deli.setEstimatedFinishDate(delFinish);
			if(isActivity()) deli.setHealthStatus(exObj.getHealthStatus());
			deli = (Deliverable)PersistenceHelper.manager.save(deli);
		}
		if(Constants.SAVE_VERBOSE){
			System.out.println("    set exObj est finish to: "+estFinish);
			System.out.println("    set exObj roll-up finish to: "+ isRollUpFinishDate());
		}
		exObj.setEstimatedFinishDate(estFinish);
		exObj.getConfiguration().setRollUpFinishDate(isRollUpFinishDate());
		exObj = (ExecutionObject)PersistenceHelper.manager.save(exObj);
		return exObj;
	}
	
	/**
	 * Adds the specified Deliverable to the specified ExecutionObject.
	 */
	public ExecutionObject addDeliverable(ExecutionObject exObj, Deliverable deli) throws WTException{
		if(Constants.VERBOSE) System.out.println("=> addDeliverable: "+exObj.getName()+", deliverable = "+deli.getName());
		
		ProjectPlan plan = exObj.getPlan();
		
		// When deliverable linking is enabled, an activity uses the service link; every other case
		// builds the link by hand inside one transaction.
		if(exObj instanceof ProjectActivity && plan.getConfiguration().isLinkDeliverables()) {
			exObj = ProjExecHelper.service.linkDeliverable((ProjectActivity)exObj, deli);
		} else {
			Transaction transaction = new Transaction();
			try {
				transaction.start();
		
				ExecutionObject eo = (ExecutionObject) ProjMgmtServerHelper.lock(exObj);
				eo.getConfiguration().setHasDeliverables(true);
				eo = (ExecutionObject)PersistenceHelper.manager.save(eo);
				if (eo instanceof ProjectActivity) 
					deli.setProjectDeliverable(false);
					
				// what was the old state
				ProjectState oldState = deli.getExecutionState();
				ProjectState destState = eo.getExecutionState();
				// A project deliverable follows the plan's state instead of the holder's.
				if(deli.isProjectDeliverable()) destState = plan.getExecutionState(); // if set to project deliverable, the state of deliverable 
																																			// should be set to project state
				if (oldState.equals(ProjectState.DEFINED)){
					if(Constants.VERBOSE) System.out.println("   updating deliverable state");
					if(!destState.equals(ProjectState.DEFINED) && deli.getStartTime()==null){
						WTUser owner = (WTUser)OwnershipHelper.getOwner(deli);
						deli.setStartTime(Utils.alignTime(new Timestamp(System.currentTimeMillis()), owner, false));
					}
					deli.setExecutionState(destState);
				}
				
				deli = (Deliverable)PersistenceHelper.manager.save(deli);
				// Create the DelLink
				if (eo instanceof DeliverableHolder){
					DeliverableLink lnk = DeliverableLink.newDeliverableLink((DeliverableHolder)eo, deli);
					lnk = (DeliverableLink)PersistenceHelper.manager.save(lnk);
				}
				
				if(Constants.VERBOSE) System.out.println("   allow state change = "+deli.getPlan().getConfiguration().isAllowStateChange()+
						", new state = "+destState+", old state = "+oldState);
			
				if(!deli.getPlan().getConfiguration().isAllowStateChange()){
					if(Constants.VERBOSE) System.out.println("   creating deliverable default subscriptions");
					Project2 proj = plan.getProject();
					if (proj != null){
						if(proj.getCtmState().equals(ContainerTeamManagedState.RUNNING)) {

							deli = (Deliverable)ProjectNotification.createDefaultSubscriptions(deli);
						}
					}
				} else {
					if (destState.equals(ProjectState.RUNNING) && oldState.equals(ProjectState.DEFINED)){
						if(Constants.VERBOSE) System.out.println("   updating deliverable subscriptions, queuing deadline");
						deli = (Deliverable)ProjectNotification.createDefaultSubscriptions(deli);
						ProjMonitorServerHelper.service.queueDeadline(deli);
						ProjMgmtServerHelper.service.processProjMgmtEvent(ProjectEventType.STATE_CHANGE, deli, ProjectState.DEFINED);
					}
				}
				transaction.commit();
				// Clearing the reference after commit stops the finally block from rolling back;
				// any exception before this point rolls the whole change back.
				transaction = null;
				exObj = eo;
				if(Constants.VERBOSE) System.out.println("   addDeliverable - OUT");
			} finally {
		         if (transaction != null) transaction.rollback();
		     } 
		}
		
		return exObj;
	}
	
	/*****************************************************************
	 * Static methods
	 *****************************************************************/
	
	/**
	 * Adds a dependency link between two nodes in the WT Project Process structure.
	 * @param succ Successor ProjectNode.
	 * @param pred Predecessor ProjectNode.
	 * @param lt The type of dependency link.
	 * @return The refreshed successor ProjectNode.
	 */
	private static ProjectNode addPred(ProjectNode succ, ProjectNode pred, ProjectLinkType lt) throws WTException{		
		Persistable connOrNode = succ;
		
		// Get the connector
		WfConnector inConn = succ.getInConnector();
		// The link targets the successor's in-connector when it has one, otherwise the node
		// itself.
		if(inConn != null) connOrNode = inConn;
		
		// refresh the node after all its attributes have been assigned
		WfNode succNode = (WfNode)PersistenceHelper.manager.refresh(connOrNode);
		
		// then create the dependency link
		ProjDefinerServerHelper.service.createLink(pred, succNode, lt);		
		
		// now manage the FinalizingLinks (WT dependence arcs to the terminus node)
		ProjDefinerServerHelper.service.deleteFinalLink(pred, succNode);
		
		// When both nodes are in the same process, delete the initial link
		// of the successor node.
		boolean deletedInit = false;
		// When both nodes are in the same process, the successor's initial link is removed, and a
		// connector that lost it is reset to count just this one predecessor.
		if ( pred.getParentProcessRef().equals( succNode.getParentProcessRef()) &&
			  (ProjDefinerServerHelper.service.deleteInitialLink(succNode) != null))
			deletedInit = true;

		if(inConn != null){
			inConn = (WfConnector)PersistenceHelper.manager.refresh(inConn);
			if ( deletedInit)
				inConn.setNumberPredecessors(1);
			else
				inConn.setNumberPredecessors(inConn.getNumberPredecessors() + 1);
			inConn = (WfConnector)PersistenceHelper.manager.save(inConn);
		}

		return (ProjectNode)PersistenceHelper.manager.refresh(succ);
	}
	
	/**
	 * Adds a Task to a Summary Task.
	 */
	private static ProjectNode addToSummary(SummaryActivity sum, ProjectNode proj) throws WTException{
		// The node is removed from its current container before it is added, so a node is never
		// held in two containers.
		proj = ProjDefinerServerHelper.service.removeNode(proj);
		return ProjDefinerServerHelper.service.addNode(proj, sum);
	}
	
	/**
	 * Adds the Owner as a Resource in this WT Project.
	 */
	private final ProjectActivity addOwnerResource(ProjectActivity pa) throws WTException{
		WTPrincipal owner = OwnershipHelper.getOwner(pa);
		if(!(owner instanceof WTUser)) return pa;
		else{
			PersonResource pr = ProjResourceHelper.service.getPersonResource(getProjectPlan(), (WTUser)owner);
			int maxAlloc = pr.getMaxPercentUtilization();
			if(Constants.SAVE_VERBOSE) printMsg("add owner as resource ["+pr+", "+maxAlloc+"]");
			ResourceAssignmentLink rl = ResourceAssignmentLink.newResourceAssignmentLink(pa, pr);
			rl.setTotalResources(maxAlloc);
			rl = (ResourceAssignmentLink)PersistenceHelper.manager.save(rl);
			return pa;
		}
	}
	
	/**
	 * Finds an assigned PersonResource by name.
	 * @param name Name of the person.
	 */
	private final PersonResource getPersonResource(String name) throws WTException{
		if(name == null) return null;
		PersonResource pr = null;
		Collection c = getResources();
		if(c != null){
			Iterator itr = c.iterator();
			// Stops at the first person resource whose name matches.
			while(itr.hasNext() && pr==null){
				MPPResource mppR = (MPPResource)itr.next();
				ProjectResource pRes = mppR.getProjectResource();
				if(pRes instanceof PersonResource && name.equals(pRes.getName())) 
					pr = (PersonResource)pRes;
			}
		}
		return pr;
		}
	
	private final PersonResource getOnlyPersonResource() throws WTException{
		PersonResource pr = null;
		Collection c = getResources();
		if(c != null){
			Iterator itr = c.iterator();
			while(itr.hasNext()){
				MPPResource mppR = (MPPResource)itr.next();
				ProjectResource pRes = mppR.getProjectResource();
				if(pRes instanceof PersonResource){
					// A second person resource makes the owner ambiguous, so null is returned
					// instead of picking one.
					if(pr != null) return null;
					else pr = (PersonResource)pRes;
				}			
			}			
		}
		
		return pr;
	}
	
	protected void printImpl(){
		super.printImpl();
		System.out.println("Predecessors ----------");
		Utils.printMap(preds);
		System.out.println("Parent: "+ getParent());
	}
}
