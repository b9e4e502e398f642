/*
 * Moves project activities through the XML export and import framework. On export, exportObject
 * builds a document rooted at Activity, and exportActivity fills it with local ids, owner,
 * subscriptions, node attributes, one resourceAssignee per assignment, duration, variables and
 * risk data. On import, createObject builds an unsaved activity in its plan with its owner and
 * node attributes. storeObject takes that object and saves it together with its template in a
 * transaction. It then attaches the imported resource assignments, records id mappings, applies
 * variables, duration and subscriptions, and assigns the owner at 100 when no resource is linked.
 */
package wt.projmgmt.ix;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import wt.facade.ixb.IxbDocument;
import wt.facade.ixb.IxbElement;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.ixb.handlers.forattributes.ExpImpForLocalIdAttr;
import wt.ixb.handlers.netmarkets.NMHandler;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforapps.IxbHelper;
import wt.ixb.publicforhandlers.LogHelper;
import wt.org.WTUser;
import wt.pom.Transaction;
import wt.projmgmt.ProjMgmtHelper;
import wt.projmgmt.definer.ProjDefinerServerHelper;
import wt.projmgmt.execution.ProjectActivity;
import wt.projmgmt.resource.PersonResource;
import wt.projmgmt.resource.ProjResourceHelper;
import wt.projmgmt.resource.ProjectResource;
import wt.projmgmt.resource.ResourceAssignmentLink;
import wt.projmgmt.resource.TimeResource;
import wt.util.WTException;
import wt.util.WTProperties;

/**
 * Registers this handler for the Activity root tag, the same tag that exportObject writes and
 * createObject checks.
 */
@ExportableType(handlerType = "Class", className = ProjectActivity.class, generateCode = false, superClass = ExecObjIxHandler.class, rootTag = "Activity")
public class ProjectActivityIxHandler extends _ProjectActivityIxHandler {

	/**
	 * Console tracing switch, read once at class load from the local property
	 * wt.projmgmt.ix.verbose, with a default of false.
	 */
	private static final boolean VERBOSE;
    private static final String RESOURCE = "wt.projmgmt.ix.ProjMgmtIxResource";
    
  static
  {
    try
    {
      VERBOSE = WTProperties.getLocalProperties().getProperty("wt.projmgmt.ix.verbose", false);
    }
    catch (Throwable ex)
    {
      System.err.println("Error initializing " + DeliverableIxHandler.class.getName());

      ex.printStackTrace(System.err);
      // Rethrowing as ExceptionInInitializerError makes class initialization fail, so later uses
      // of the class raise NoClassDefFoundError instead of running with VERBOSE unset.
      throw new ExceptionInInitializerError(ex);
    }

  }

	/**
	 * Exports one activity as its own document, passing rule type 0 down to the node-attribute
	 * export; any exception, including a failed cast of obj, is handed to LogHelper.devExc
	 * together with the object's text.
	 */
	public void exportObject(Object obj, Exporter exporter)
			throws WTException {

		try {
			ProjectActivity activity = (ProjectActivity) obj;


			IxbDocument doc = IxbHelper
					.newIxbDocument();
			IxbElement activityEle = doc.createRootElement("Activity");
			exportActivity(activity, activityEle, exporter, 0);

			// Reached only after exportActivity returns, so if an exception interrupts the fill,
			// the document is not stored.
			exporter.storeDocument(doc);

		} catch (Exception ex) {
			LogHelper.devExc(ex,
					"exportObject: could not export object = <" + obj + ">");
		}
	}

	/**
	 * The activity's local id is written on element itself, and the plan's local id goes inside a
	 * new projectPlanId child; applyRuleType is used only by the node-attribute export.
	 */
	public void exportActivity(ProjectActivity activity, IxbElement element,
			Exporter exporter, int applyRuleType) throws WTException {

		if (VERBOSE)
			System.out.println("=> exportActivity: " + activity.getName() + ", id = " + getOid(activity));


		ExpImpForLocalIdAttr id = new ExpImpForLocalIdAttr();
		id.exportAttribute(activity, element, exporter);

		IxbElement eProjectPlanId = element
				.addElement(ProjMgmtConstants.PROJECT_PLAN_ID);
		id.exportAttribute(activity.getPlan(),
				eProjectPlanId, exporter);

		ProjMgmtIxUtils.exportOwner(activity, element, exporter);
		ProjMgmtIxUtils.exportSubscriptions(activity, element, exporter);

		ProjMgmtIxUtils.exportProjectNodeAttributes(activity,
				element.addElement(ProjMgmtConstants.ACTIVITY_INFO), exporter, applyRuleType);

		exportAssignees(activity, element, exporter);


		ProjMgmtIxUtils.exportDuration(activity, element, exporter);

		ProjMgmtIxUtils.exportProjectVariables(activity, element, exporter);

		ProjMgmtIxUtils.exportRiskValue(activity, element, exporter);

		ProjMgmtIxUtils.exportRiskDescription(activity, element, exporter);

		if (VERBOSE)
			System.out.println("   exportActivity - OUT");

	}

	/**
	 * Writes one resourceAssignee child for each assignment link of this activity in its plan,
	 * each holding the resource's local id. Only a TimeResource also gets maxPercentAvailable,
	 * filled from its maximum utilization, so on import every other resource falls back to 100.
	 */
	public void exportAssignees(ProjectActivity activity, IxbElement element,
			Exporter exporter) throws WTException {

		if (VERBOSE)
			System.out.println("=> exportAssignees: " + activity.getName());

		QueryResult allAssigns = ProjResourceHelper.service
				.getResourceAssignments(activity.getPlan(), activity, null);

		ExpImpForLocalIdAttr id = new ExpImpForLocalIdAttr();

		if (VERBOSE)
			System.out.println("   # assignments = " + allAssigns.size());


		while (allAssigns.hasMoreElements()) {
			ResourceAssignmentLink link = (ResourceAssignmentLink) allAssigns
					.nextElement();

			IxbElement ass = element
					.addElement(ProjMgmtConstants.RESOURCE_ASSIGNEE);

			ProjectResource res = link.getResource();

			id.exportAttribute(res, ass, exporter);

			if (res instanceof TimeResource)
				ass.addValue(ProjMgmtConstants.MAX_PERCENT_AVAILABLE,
						((TimeResource) res).getMaxPercentUtilization());
		}

		if (VERBOSE)
			System.out.println("   exportAssignees - OUT");
	}

	/**
	 * Builds the activity in memory without saving it. The tag must be Activity, the plan comes
	 * from getProjectPlan, and then the owner and the activityInfo attributes are applied. Each
	 * helper's return value replaces activity, so every later step works on the returned object.
	 */
	@Override
	public Object createObject(IxbElement ixbElement, Importer importer)
			throws WTException {


		if (VERBOSE)
			System.out.println("=> ProjectActivityIXHandler.createObject");


		ProjMgmtIxUtils.checkTag(ixbElement, ProjMgmtConstants.PROJECT_ACTIVITY);

		ProjectActivity activity = ProjectActivity.newProjectActivity(ProjMgmtIxUtils .getProjectPlan(ixbElement, importer));

		activity = (ProjectActivity) ProjMgmtIxUtils.setOwner( activity, ixbElement, importer);

		activity = (ProjectActivity) ProjMgmtIxUtils .importProjectNodeAttributes(
				activity, ixbElement.getElement("activityInfo"), importer);


		if (VERBOSE)
			System.out.println("   createObject - OUT: " + activity.getName());

		return activity;
	}

	public Object storeObject(Object obj, IxbElement ixbElement,
			Importer importer) throws WTException {

		if (VERBOSE)
			System.out.println("=> ProjectActivityIXHandler.storeObject");


		ProjectActivity activity = (ProjectActivity) obj;

		activity.getEventConfiguration().isStartComputed();

	    // Template creation and the first save share one transaction. tx is set to null only after
	    // commit, so the finally block rolls back whenever either call throws, and the exception
	    // still propagates.
	    Transaction tx = new Transaction();

	    try {

	      tx.start();

	      ProjDefinerServerHelper.service.createProjectActivityTemplate(activity.getPlan(), activity);

	      activity = (ProjectActivity) PersistenceHelper.manager.save(activity);



	      tx.commit();
	      tx = null;
	    }
	    finally {

	      if (tx != null)
	      {
	        tx.rollback();
	      }
	    }

		// Assignments are attached only after the save, so each link refers to the saved activity.
		// The pairs are split into two parallel vectors with the same index order, which
		// addResources relies on.
		Vector assignees = getAssignees(ixbElement, importer);

		int count = assignees.size();

		Vector resources = new Vector(count);
		Vector units = new Vector(count);

		for (int i = 0; i < count; i++) {
			resources.add(((AssigneeCommitPair) assignees.get(i)).getAssignee());
			units.add(((AssigneeCommitPair) assignees.get(i)).getUnit());
		}

		activity = addResources(activity, resources, units);

		// ele holds the exported local id. When it is present, the old id is mapped to the new OID
		// in the import handler and in generalContext. The context key is the plan OID, a colon
		// and the activity's numeric id, so plan P and id 42 give the key P:42.
		IxbElement ele = ixbElement.getElement(ProjMgmtConstants.OBJECT_ID)
				.getElement(ProjMgmtConstants.LOCAL_ID);

		if (ele != null) {
			((NMHandler) importer.getApplicationImportHandler()).setObjectIdentifier(
					ele.getValue(),getOid(activity).toString());

			
			importer.generalContext.put(
		    		getOid(activity.getPlan()) + ":" + Integer.toString(activity.getId() ), 
		    		getOid(activity));
			
			// The old id is collected only when a list has already been placed under
			// oldProjectNodeList.
			List<String> oldNodeNumbersList = (List) importer.generalContext.get(ProjMgmtConstants.EXPORTED_PROJECT_NODES_LIST);
			if(oldNodeNumbersList != null)
				oldNodeNumbersList.add(ele.getValue());
		}

			activity = (ProjectActivity) ProjMgmtIxUtils.importProjectVariables(activity, 
					ixbElement, importer);

			activity = (ProjectActivity) ProjMgmtIxUtils.importDuration(activity, ixbElement, importer);

			IxbElement subscrEle;
			// Subscriptions are optional; the extra save runs only when a subscriptionPolicy
			// element exists.
			if ((subscrEle = ixbElement.getElement(ProjMgmtConstants.SUBSCRINFO)) != null) {
				activity = (ProjectActivity) ProjMgmtIxUtils.importSubscriptions(activity, subscrEle, importer);

				activity = (ProjectActivity) PersistenceHelper.manager.save(activity);
			}

		if (VERBOSE){
			System.out.println("   storeObject: " + activity.getName() + ", id = " + getOid(activity));
		}
		
		// Activities without resources get the owner assigned at 100%
		if(ProjResourceHelper.service.getActivityResources(activity).size() == 0)
		{
			// Reached only when no resource is linked after the imported assignments, so the
			// owner's person resource in the plan is linked with a pinned total of 100.
			PersonResource resource = ProjResourceHelper.service.getPersonResource(activity.getPlan(), (WTUser)activity.getOwnership().getOwner().getPrincipal());
			Vector actRes = new Vector();
			actRes.add(resource);
			Vector pinnedTotalResources = new Vector();
			pinnedTotalResources.add(new Integer(100));
			activity = 	wt.projmgmt.ix.ProjectActivityIxHandler.addResources(activity, actRes, pinnedTotalResources);
		}

		// ele can be null here when no localId was present, and it is passed on as is.
		if (ProjMgmtHelper.service.isSaveAsNewProject()) {
			ProjMgmtIxUtils.contributeToCopySummaryEvent(ele, activity);
		}
		return activity;
	}

  /**
   * Pairs one resolved resource with the percentage to pin on its assignment link; getAssignees
   * creates the pairs and storeObject splits them apart.
   */
  private class AssigneeCommitPair
  {
    private ProjectResource assignee;
    private Integer maxUnit;

    AssigneeCommitPair(ProjectResource resource, Integer maxUnit)
    {
      this.assignee = resource;
      this.maxUnit = maxUnit;
    }

    public Integer getUnit()
    {
      return this.maxUnit;
    }

    public ProjectResource getAssignee()
    {
      return this.assignee;
    }
  }
  
	/**
	 * Resolves each resourceAssignee child through its ObjectID element. A resource that resolves
	 * to null is skipped, and every resource that is found is refreshed through PersistenceHelper
	 * before use. A missing maxPercentAvailable becomes 100, so an assignee exported without it is
	 * pinned at full.
	 */
	public Vector getAssignees(IxbElement parent, Importer importer)
			throws WTException {

		if (VERBOSE)
			System.out.println("=> ProjectActivityIXHandler.getAssignees");


		Vector vt = new Vector();
		Enumeration en = parent.getElements(ProjMgmtConstants.RESOURCE_ASSIGNEE);

		while (en.hasMoreElements()) {

			IxbElement resourceAssigneeEle = (IxbElement) en.nextElement();
			IxbElement objectEle = resourceAssigneeEle.getElement(ProjMgmtConstants.OBJECT_ID);

			ProjectResource o = (ProjectResource) ProjMgmtIxUtils.getObjFromObjectIDElement(objectEle, importer);

			if (o == null) {

				if (VERBOSE)
					System.out.println("   null resource in getAssignees");

				continue;
			}

			ProjectResource res = (ProjectResource) PersistenceHelper.manager.refresh(o);

			Integer maxPercentAvailable = resourceAssigneeEle.getIntValue(ProjMgmtConstants.MAX_PERCENT_AVAILABLE);

			if (maxPercentAvailable == null) {
				maxPercentAvailable = new Integer(100);
			}

			vt.add(new AssigneeCommitPair(res, maxPercentAvailable));
		}

		if (VERBOSE)
			System.out.println("   getAssignees: " + vt.size());


		return vt;
	}

    /**
     * Creates and saves one ResourceAssignmentLink per index, pairing resources[i] with units[i]
     * as its total resources. units must hold an Integer at every index below resources.size().
     * With an empty resources vector nothing is saved, and the same activity object is always
     * returned.
     */
    public static ProjectActivity addResources(ProjectActivity wrappedObj,
            Vector resources, Vector units)
                    throws WTException
            {
        int resourceCount = resources.size();

        for (int i = 0; i < resourceCount; i++)
        {
            ProjectResource resource = (ProjectResource) resources.elementAt(i);

            Integer pinnedTotalResource = (Integer) units.elementAt(i);

            ResourceAssignmentLink resourceAssignmentLink = ResourceAssignmentLink.newResourceAssignmentLink(wrappedObj, resource);

            resourceAssignmentLink.setTotalResources(pinnedTotalResource);

            PersistenceHelper.manager.save(resourceAssignmentLink);
        }
        return wrappedObj;
            }

}
