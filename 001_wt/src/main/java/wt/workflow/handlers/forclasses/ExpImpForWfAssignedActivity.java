/*
 * Moves workflow assigned activities in and out of an export/import element. On export it writes
 * the deadline as epoch milliseconds, description, name, instructions, process key, activity key
 * and local id, from either a WfAssignedActivity or an LWWfAssignedActivity. On import,
 * prepareForImport drops elements whose process key matches no process in the repository.
 * findAmongExistingObjectsInternal then pairs each remaining element with an existing lightweight
 * activity by activity key. Elements left unmatched get a new, empty LWWfAssignedActivity from
 * createObject, which importAttribute fills. The parent tracker is shared state: it is created by
 * prepareForExport and, once present, supplies process keys during export.
 */
package wt.workflow.handlers.forclasses;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import wt.facade.ixb.IxbElement;
import wt.facade.ixb.profile.ProfilePoint;
import wt.fc.collections.WTCollection;
import wt.ixb.handlers.forattributes.ExpImpForLocalIdAttr;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.ExpImpOfObjectRefIfc;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.LogHelper;
import wt.lifecycle.LifeCycleLWHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.workflow.work.LWWfAssignedActivity;
import wt.workflow.work.WfAssignedActivity;

/**
 * The handler is bound to the WfAssignedActivity class but uses the root tag LWWfAssignedActivity,
 * and prepareForImport filters elements on that tag.
 */
@ExportableType(handlerType="Class", className=WfAssignedActivity.class, rootTag="LWWfAssignedActivity")
public class ExpImpForWfAssignedActivity extends _ExpImpForWfAssignedActivity
implements ExpImpOfObjectRefIfc, WorkflowHndConstants
{
  /**
   * Neither the element nor the importer is read here; the activity stays blank until
   * importAttribute sets its fields.
   */
  private LWWfAssignedActivity createLWWfAssignedActivity(IxbElement extractedElement, Importer importer)
      throws WTException {

		try (ProfilePoint profilePoint = ProfilePoint
				.profileAction("ProfAction_ExpImpForWfAssignedActivity_createLWWfAssignedActivity")) {
			if (LogHelper.isDevLogEnabled())
				LogHelper.devLog("ExpImpForWfAssignedActivity.createLWWfAssignedActivity=> IN ");
			final LWWfAssignedActivity lwActivity = new LWWfAssignedActivity();
			if (LogHelper.isDevLogEnabled())
				LogHelper.devLog("ExpImpForWfAssignedActivity.createLWWfAssignedActivity=> OUT ");
			return lwActivity;
		}
  }

	@Override
	public Object createObject(IxbElement extractedElement, Importer importer) throws WTException {
		if (LogHelper.isDevLogEnabled())
			LogHelper.devLog("ExpImpForWfAssignedActivity.createObject=> IN");
		// Import always creates the lightweight type, so the cast in importAttribute holds for
		// objects made here.
		Object obj = createLWWfAssignedActivity(extractedElement, importer);
		if (LogHelper.isDevLogEnabled())
			LogHelper.devLog("ExpImpForWfAssignedActivity.createObject=> OUT " + obj);
		return obj;
	}

	@Override
	public void exportAttributes(Object object, IxbElement extractedElement, Exporter exporter) throws WTException {

		try (ProfilePoint profilePoint = ProfilePoint
				.profileActivity("ProfActivity_ExpImpForWfAssignedActivity_exportAttributes")) {
			if (LogHelper.isDevLogEnabled())
				LogHelper.devLog("ExpImpForWfAssignedActivity.exportAttributes=> IN " + object);
			// Superclass attributes are written first. The two type checks are independent, so an
			// object of neither type gets only the superclass attributes.
			super.exportAttributes(object, extractedElement, exporter);
			if (object instanceof WfAssignedActivity) {
				exportWfAssignedActivity((WfAssignedActivity) object, extractedElement, exporter);
			}
			if (object instanceof LWWfAssignedActivity) {
				exportLWWfAssignedActivity((LWWfAssignedActivity) object, extractedElement, exporter);
			}
			if (LogHelper.isDevLogEnabled())
				LogHelper.devLog("ExpImpForWfAssignedActivity.exportAttributes=> OUT ");
		}
	}
  private void exportLWWfAssignedActivity(LWWfAssignedActivity lwWfActivity, IxbElement extractedElement, Exporter exporter)
      throws WTException {

		try (ProfilePoint profilePoint = ProfilePoint
				.profileAction("ProfAction_ExpImpForWfAssignedActivity_exportLWWfAssignedActivity")) {
			if (LogHelper.isDevLogEnabled())
				LogHelper.devLog("ExpImpForWfAssignedActivity.exportLWWfAssignedActivity=> IN " + lwWfActivity);
			// The deadline is left out when null. Otherwise it is written as a millisecond string,
			// for example a Timestamp at 1500 ms becomes "1500", and importAttribute parses it
			// back with Long.parseLong.
			Timestamp dateVal = lwWfActivity.getDeadline();
			if (dateVal != null)
				extractedElement.addValue("deadline", dateVal.getTime() + "");
			extractedElement.addValue("description", lwWfActivity.getDescription());
			extractedElement.addValue("ActivityName", lwWfActivity.getName());
			extractedElement.addValue("Instruction", lwWfActivity.getInstructions());
			extractedElement.addValue("ProcessKey", lwWfActivity.getProcessKey());
			extractedElement.addValue("ActivityKey", lwWfActivity.getActivityKey());
			IxbHndHelper.exportAttribute(ExpImpForLocalIdAttr.class, lwWfActivity, extractedElement, exporter);
			if (LogHelper.isDevLogEnabled())
				LogHelper.devLog("ExpImpForWfAssignedActivity.exportLWWfAssignedActivity=> OUT ");
		}
  }
  /**
   * Nothing is written for an object reference; the method only logs entry and exit.
   */
  public void exportObjectRef(Object lwObject, IxbElement extractedElement, Exporter exporter) throws WTException {
      if (LogHelper.isDevLogEnabled()) LogHelper.devLog("ExpImpForWfAssignedActivity.exportObjectRef=> IN");
      if (LogHelper.isDevLogEnabled()) LogHelper.devLog("ExpImpForWfAssignedActivity.exportObjectRef=> OUT");
  }
  /**
   * Writes the same value names as the lightweight export, so importAttribute can read elements
   * from either source.
   */
  private void exportWfAssignedActivity(WfAssignedActivity wfActivity, IxbElement extractedElement, Exporter exporter)
	      throws WTException {
	  
		try (ProfilePoint profilePoint = ProfilePoint
				.profileAction("ProfAction_ExpImpForWfAssignedActivity_exportLWWfAssignedActivity")) {
			if (LogHelper.isDevLogEnabled())
				LogHelper.devLog("ExpImpForWfAssignedActivity.exportWfAssignedActivity=> IN " + wfActivity);
			Timestamp dateVal = wfActivity.getDeadline();
			if (dateVal != null)
				extractedElement.addValue("deadline", dateVal.getTime() + "");
			extractedElement.addValue("description", wfActivity.getDescription());
			extractedElement.addValue("ActivityName", wfActivity.getName());
			extractedElement.addValue("Instruction", wfActivity.getInstructions());
			// Once prepareForExport has created the tracer, the process key comes from it. Before
			// that, the key is read from the activity's parent process.
			if(parentTracker == null)
				extractedElement.addValue("ProcessKey", wfActivity.getParentProcess().getKey());
			else
				extractedElement.addValue("ProcessKey", parentTracker.getProcessKey(wfActivity));
			extractedElement.addValue("ActivityKey", wfActivity.getKey());
			IxbHndHelper.exportAttribute(ExpImpForLocalIdAttr.class, wfActivity, extractedElement, exporter);
			if (LogHelper.isDevLogEnabled()) LogHelper.devLog("ExpImpForWfAssignedActivity.exportWfAssignedActivity=> OUT ");
		}
  }
  /**
   * Always returns null, and objectExistPriorImport always returns false. Matching to existing
   * objects happens in findAmongExistingObjectsInternal.
   */
  public Object findObjectFromXML(IxbElement extractedElement, Importer importer) throws WTException {
  if (LogHelper.isDevLogEnabled()) LogHelper.devLog("ExpImpForWfAssignedActivity.findObjectFromXML=> IN");
  if (LogHelper.isDevLogEnabled()) LogHelper.devLog("ExpImpForWfAssignedActivity.findObjectFromXML=> OUT");
  return null;
  }
  public boolean objectExistPriorImport(IxbElement extractedElement, Importer importer) throws WTException {
  if (LogHelper.isDevLogEnabled()) LogHelper.devLog("ExpImpForWfAssignedActivity.objectExistPriorImport=> IN");
  if (LogHelper.isDevLogEnabled()) LogHelper.devLog("ExpImpForWfAssignedActivity.objectExistPriorImport=> OUT");
  return false;
  }
  @Override
  public int getImportPriority() throws WTException {
  return 92;
  }
  @Override
  public List<IxbHndHelper.ElementObjectPair> findAmongExistingObjectsInternal(List<IxbElement> extractedElements, Importer importer) throws WTException {
  List list = new ArrayList();
  // Keys are collected in element order. Every element must carry a numeric ActivityKey, because a
  // missing or non-numeric value makes Long.parseLong throw NumberFormatException and stops the
  // whole batch.
  long[] ActivityKeys = new long[extractedElements.size()];
  if (LogHelper.isDevLogEnabled()) LogHelper.devLog("ExpImpForWfAssignedActivity.findAmongExistingObjects=> IN , elements=" + ActivityKeys.length);
  int arrayIndex = 0;
  for (IxbElement extractedElement : extractedElements) {
  String sActivityKey = extractedElement.getValue("ActivityKey");
  ActivityKeys[arrayIndex++] = Long.parseLong(sActivityKey);
  }
  // All keys are looked up in one service call, scoped to the importer's last known repository id.
  Map existingLWActivityMap = LifeCycleLWHelper.service.getLWWfAssignedActivities(ActivityKeys, WorkflowIXHelper.getLastKnownRepositoryIdA2A2(importer));
  for (IxbElement extractedElement : extractedElements) {
  String sActivityKey = extractedElement.getValue("ActivityKey");
  // The key is boxed to Long for the lookup, so an element finds its activity only if the map is
  // keyed by Long values.
  Long ActivityKeyVal = Long.parseLong(sActivityKey);
  // An element with no existing activity is paired with null. The output list keeps the input
  // order, one pair per element.
  list.add(new IxbHndHelper.ElementObjectPair(extractedElement, existingLWActivityMap.get(ActivityKeyVal)));
  }
  if (LogHelper.isDevLogEnabled()) LogHelper.devLog("ExpImpForWfAssignedActivity.findAmongExistingObjects=> OUT");
  return list;
  }
  @Override
  public Object importAttribute(Object lwWfActivity, IxbElement extractedElement, Importer importer) throws WTException {
	  
		try (ProfilePoint profilePoint = ProfilePoint
				.profileActivity("ProfActivity_ExpImpForWfAssignedActivity_importAttribute")) {
			if (LogHelper.isDevLogEnabled())
				LogHelper.devLog("ExpImpForWfAssignedActivity.importAttribute=> IN ");
			LWWfAssignedActivity activity = (LWWfAssignedActivity) lwWfActivity;
			try {
				IxbElement ixbDate = extractedElement.getElement("deadline");
				// The deadline stays unset when the element is absent or its text is the literal
				// "null".
				if(ixbDate != null && !ixbDate.getValue().equals("null")) {
					long longVal =  Long.parseLong(ixbDate.getValue());
					activity.setDeadline(new Timestamp(longVal));
				}
				activity.setDescription(extractedElement.getValue("description"));
				activity.setName(extractedElement.getValue("ActivityName"));
				activity.setInstructions(extractedElement.getValue("Instruction"));
				// ProcessKey and ActivityKey must be present and numeric. Unlike on export, no
				// null check guards them.
				activity.setProcessKey(Long.parseLong(extractedElement.getValue("ProcessKey")));
				activity.setActivityKey(Long.parseLong(extractedElement.getValue("ActivityKey")));
				// Stamping the activity with the importer's last known repository id keeps it in
				// the same scope that prepareForImport and findAmongExistingObjectsInternal query.
				activity.setRepositoryId(WorkflowIXHelper.getLastKnownRepositoryIdA2A2(importer));
				if (LogHelper.isDevLogEnabled())
					LogHelper.devLog("ExpImpForWfAssignedActivity.importAttribute=> OUT ");
				return activity;

			} catch (WTPropertyVetoException wte) {
				// A property veto from any setter is rethrown as the WTException that this method
				// declares.
				throw new WTException(wte);
			}
		}
  }

  @Override
  public void prepareForImport(List<IxbElement> list, Importer importer)
      throws WTException
    {
  		try (ProfilePoint profilePoint = ProfilePoint
  				.profileActivity("ProfActivity_ExpImpForWfAssignedActivity_prepareForImport")) {
  			if (LogHelper.isDevLogEnabled())
  				LogHelper.devLog("ExpImpForWfAssignedActivity.prepareForImport=> IN, size ="+list.size());
  			List<IxbElement> notExistingElements = new ArrayList();
  			// The array is sized to the whole list, but only elements with the root tag and a
  			// ProcessKey fill slots. The remaining slots keep 0: three elements, one with another
  			// tag, give [k1, k2, 0].
  			long[] processKeys = new long[list.size()];
  			int i = 0;
  			for (IxbElement elem : list) {
  				if (getRootTag().equals(elem.getTag())) {
  					if (elem.getElements("ProcessKey") != null) {
  						final String cs = elem.getValue("ProcessKey");
  						processKeys[i++] = Long.parseLong(cs);
  					}
  				}
  			}
  			// The map is keyed by process key, and a process is looked up once per batch rather
  			// than once per element.
  			Map processMap = LifeCycleLWHelper.service.getLWWfProcesses(processKeys,
  					WorkflowIXHelper.getLastKnownRepositoryIdA2A2(importer));
  			// Skip activities whose parent process is not present in the repository
  			for (final IxbElement elem : list) {
  				if (getRootTag().equals(elem.getTag())) {
  					if (elem.getElements("ProcessKey") != null) {
  						final String cs = elem.getValue("ProcessKey");
  						Object cusTypeObj = processMap
  								.get(Long.parseLong(cs));
  						// A missing process marks the activity for removal. Elements with another
  						// tag, or without a ProcessKey, are never marked and stay in the list.
  						if (cusTypeObj == null) {
  							if (LogHelper.isDevLogEnabled())
  								LogHelper.devLog("ExpImpForWfAssignedActivity.prepareForImport=> Process not found with key "
  										+ cs + ", skipping Activity " + elem.getValue("ObjectID/localId"));
  							notExistingElements.add(elem);
  						}
  					}
  				}
  			}
  			// The caller's list is changed in place before the superclass prepares it, so later
  			// import steps see only activities whose parent process exists.
  			list.removeAll(notExistingElements);
  			super.prepareForImport(list, importer);
  			if (LogHelper.isDevLogEnabled())
  				LogHelper.devLog("ExpImpForWfAssignedActivity.prepareForImport=> OUT, size ="+list.size());
  		}
    }
  
  /**
   * Stays null until the first prepareForExport call. After that it is reused for later batches
   * and only cleared through reset.
   */
  private WfParentProcessTracer parentTracker = null;
  
  @Override
	public void prepareForExport(WTCollection objects, Exporter exporter) {

		try (ProfilePoint profilePoint = ProfilePoint
				.profileActivity("ProfActivity_ExpImpForWfAssignedActivity_prepareForExport")) {
			// The tracer is created lazily and kept, so every export batch is traced by the same
			// instance.
			if (this.parentTracker == null) {
				this.parentTracker = new WfParentProcessTracer();
			}
			try {
				this.parentTracker.traceActvitities(objects); 
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * The tracer object is kept rather than set to null, so the next prepareForExport reuses it.
	 */
	@Override
	public void reset()
			throws WTException {
		// parentTracker exists only after prepareForExport has run; otherwise there is nothing to
		// clear.
		if (this.parentTracker != null)
			this.parentTracker.resetInternal();
	}
}
