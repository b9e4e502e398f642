/*
 * Holds the stored state of a project-plan milestone: a workflow activity extended with deadlines,
 * work and cost figures, health, risk and category values, a plan reference and an in-connector
 * reference, all exposed through plain getters and setters. Only the plan reference is checked on
 * assignment; setPlan wraps the plan in a reference, and setPlanReference runs
 * planReferenceValidate before storing it. State travels two ways. The ObjectOutput/ObjectInput
 * pair streams a version number, the superclass data and then every field in a fixed order, while
 * the PersistentStoreIfc pair maps each field to a named column. Stream reads go through
 * readVersion, which picks a reader by version number and rejects unknown versions.
 */
package wt.projmgmt.execution;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.sql.Timestamp;

import wt.fc.EnumeratedTypeUtil;
import wt.fc.EvolvableHelper;
import wt.fc.ObjectReference;
import wt.index.IndexerSet;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.meeting.actionitem.SubjectOfActionItem;
import wt.ownership.Ownership;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.projmgmt.admin.ProjectCategory;
import wt.projmgmt.admin.ProjectHealthStatus;
import wt.projmgmt.admin.ProjectRiskValue;
import wt.projmgmt.resource.Currency;
import wt.projmgmt.resource.DeliverableHolder;
import wt.projmgmt.resource.Work;
import wt.type.TypeManaged;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;
import wt.workflow.definer.TimeToElapse;
import wt.workflow.engine.WfActivity;
import wt.workflow.forum.SubjectOfForum;

/**
 * Abstract base carrying the milestone fields; CLASSNAME names the concrete Milestone subclass, so
 * introspection lookups and veto messages refer to Milestone rather than to this class.
 */
public abstract class _Milestone extends WfActivity
       implements ProjectNode, DeliverableHolder, SubjectOfActionItem, SubjectOfForum, TypeManaged, Externalizable
{

  static final long serialVersionUID = 1L;
  static final String RESOURCE = "wt.projmgmt.execution.executionResource";
  /**
   * Resolved from the subclass, so getConceptualClassname, getClassInfo and the property names in
   * veto messages all use Milestone's name.
   */
  static final String CLASSNAME = Milestone.class.getName();

  /**
   * Returns this Milestone's in connector, or <code>null</code>
   * if this Milestone has no such associated connector.
   *
   * @see #setInConnectorRef
   **/
  public ObjectReference getInConnectorRef() {
    return inConnectorRef;
  }

  /**
   * Sets this Milestone's in connector, or <code>null</code>
   * if this Milestone has no such associated connector.
   *
   * @param newInConnector
   * @see #getInConnectorRef
   **/
  public void setInConnectorRef(ObjectReference newInConnector) {
    inConnectorRef = newInConnector;
  }

  ObjectReference inConnectorRef;

  /**
   * Gets this Milestone's id.
   **/
  public int getId() {
    return id;
  }

  /**
   * Sets this Milestone's id.
   **/
  public void setId(int id) {
    this.id = id;
  }

  int id;

  /**
   * Returns the plan that this Milestone belongs to, or
   * <code>null</code> if this Milestone does not belong to a plan
   * @see #setPlan
   * @see #getPlanReference
   **/
  public ProjectPlan getPlan() {
    // Resolves the referenced object on each call instead of caching it; a null reference yields
    // null without any lookup.
    return planReference != null ? (ProjectPlan)planReference.getObject() : null;
  }

  /**
   * Returns the plan reference for this Milestone.
   * @see #getPlan
   * @see #setPlanReference
   **/
  public ObjectReference getPlanReference() {
    return planReference;
  }

  /**
   * Sets the plan that this Milestone belongs to, or
   * <code>null</code> if this Milestone will not belong to
   * any plan.
   * @param newPlan
   * @exception WTException
   * @exception WTPropertyVetoException
   * @see #getPlan
   * @see #getPlanReference
   **/
  public void setPlan(ProjectPlan newPlan)
      throws WTPropertyVetoException, WTException
  {
    // A null plan becomes a null reference, which planReferenceValidate then rejects, so this call
    // vetoes instead of clearing the plan.
    setPlanReference(newPlan == null ? null : ObjectReference.newObjectReference(newPlan));
  }

  /**
   * Sets the plan reference for this Milestone.
   * @param newPlanReference
   * @see #getPlanReference
   * @see #getPlan
   * @see #setPlan
   **/
  public void setPlanReference(ObjectReference newPlanReference)
      throws WTPropertyVetoException
  {
    // Validation runs before assignment, so a rejected reference leaves the previous planReference
    // in place.
    planReferenceValidate(newPlanReference);
    planReference = newPlanReference;
  }

  /**
   * Validates a plan reference. Throws a <code>WTPropertyVetoException</code>
   * if the reference is missing or does not refer to a ProjectPlan.
   *
   * @param ref
   * @exception WTPropertyVetoException
   **/
  void planReferenceValidate(ObjectReference ref)
      throws WTPropertyVetoException
  {
    // A missing reference, or one whose referenced class is null, fails here with the
    // introspection resource's key 22; the event carries the current value as both old and new
    // value, because the rejected one is never recorded.
    if ((ref == null) || (ref.getReferencedClass() == null))
      throw new WTPropertyVetoException("wt.introspection.introspectionResource",
                                        "22",
                                        new Object[]
                                        {
                                          new PropertyDisplayName(CLASSNAME,"planReference")
                                        },
                                        new PropertyChangeEvent(this,"planReference",planReference,planReference));
    // Only a reference whose class is ProjectPlan or a subclass passes; anything else fails with
    // key 35, whose arguments are the property display name and the ObjectReference type.
    if ((ref != null) && (ref.getReferencedClass() != null))
      if (!ProjectPlan.class.isAssignableFrom(ref.getReferencedClass()))
        throw new WTPropertyVetoException("wt.introspection.introspectionResource",
                                          "35",
                                          new Object[]
                                          {
                                            new PropertyDisplayName(CLASSNAME,"planReference"),
                                            "ObjectReference"
                                          },
                                          new PropertyChangeEvent(this,"planReference",planReference,planReference));
  }

  /**
   * Checked only when set through setPlanReference; both readExternal paths assign this field
   * directly, without validation.
   */
  ObjectReference planReference;

  /**
   * Gets this Milestone's after deadline
   *@see getBeforeDeadline()
   **/
  public TimeToElapse getAfterDeadline() {
    return afterDeadline;
  }

  /**
   * Sets this Milestone's after deadline
   *@see setBeforeDeadline()
   **/
  public void setAfterDeadline(TimeToElapse afterDeadline) {
    this.afterDeadline = afterDeadline;
  }

  TimeToElapse afterDeadline;

  /**
   * Gets this Milestone's before deadline
   *@see getAfterDeadline()
   **/
  public TimeToElapse getBeforeDeadline() {
    return beforeDeadline;
  }

  /**
   * Sets this Milestone's before deadline
   *@see setAfterDeadline()
   **/
  public void setBeforeDeadline(TimeToElapse beforeDeadline) {
    this.beforeDeadline = beforeDeadline;
  }

  TimeToElapse beforeDeadline;

  /**
   * Gets this Milestone's execution configuration.
   **/
  public ExecutionConfiguration getConfiguration() {
    return configuration;
  }

  /**
   * Sets this Milestone's execution configuration.
   **/
  public void setConfiguration(ExecutionConfiguration configuration) {
    this.configuration = configuration;
  }

  ExecutionConfiguration configuration;

  /**
   * Gets this Milestone's currentWorkCost.
   **/
  public Currency getCurrentWorkCost() {
    return currentWorkCost;
  }

  /**
   * Sets this Milestone's currentWorkCost.
   **/
  public void setCurrentWorkCost(Currency currentWorkCost) {
    this.currentWorkCost = currentWorkCost;
  }

  Currency currentWorkCost;
  /**
   * Gets this Milestone's enabled flag.
   **/
  public boolean isEnabled() {
    return enabled;
  }

  /**
   * Sets this Milestone's enabled flag.
   **/
  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  /**
   * New milestones start enabled; both readExternal paths overwrite this with the stored flag.
   */
  boolean enabled = true;

  /**
   * Gets this Milestone's estimatedFinishDate.
   **/
  public Timestamp getEstimatedFinishDate() {
    return estimatedFinishDate;
  }

  /**
   * Sets this Milestone's estimatedFinishDate.
   **/
  public void setEstimatedFinishDate(Timestamp estimatedFinishDate) {
    this.estimatedFinishDate = estimatedFinishDate;
  }

  Timestamp estimatedFinishDate;

  /**
   * Gets this Milestone's healthStatus.
   **/
  public ProjectHealthStatus getHealthStatus() {
    return healthStatus;
  }

  /**
   * Sets this Milestone's healthStatus.
   **/
  public void setHealthStatus(ProjectHealthStatus healthStatus) {
    this.healthStatus = healthStatus;
  }

  ProjectHealthStatus healthStatus;
  /**
   * Gets this Milestone's inherited deadline time.
   **/
  public Timestamp getInheritedDeadline() {
    return inheritedDeadline;
  }

  /**
   * Sets this Milestone's inherited deadline time.
   **/
  public void setInheritedDeadline(Timestamp inheritedDeadline) {
    this.inheritedDeadline = inheritedDeadline;
  }

  Timestamp inheritedDeadline;

  /**
   * Gets this Milestone's percent complete.
   **/
  public int getPercentComplete() {
    return percentComplete;
  }

  /**
   * Sets this Milestone's percent complete.
   **/
  public void setPercentComplete(int percentComplete) {
    // No range is enforced here or on read; any int, including negatives or values over 100, is
    // kept and persisted as given.
    this.percentComplete = percentComplete;
  }

  /**
   * The completion of this Milestone, expressed as a percentage.
   **/
  int percentComplete = 0;

  /**
   * Gets this Milestone's performedWork.
   **/
  public Work getPerformedWork() {
    return performedWork;
  }

  /**
   * Sets this Milestone's performedWork.
   **/
  public void setPerformedWork(Work performedWork) {
    this.performedWork = performedWork;
  }

  Work performedWork;
  /**
   * Gets this Milestone's projectCategory.
   **/
  public ProjectCategory getProjectCategory() {
    return projectCategory;
  }

  /**
   * Sets this Milestone's projectCategory.
   **/
  public void setProjectCategory(ProjectCategory projectCategory) {
    this.projectCategory = projectCategory;
  }

  /**
   * Starts at the category default; the readers replace it only when a stored category string is
   * present.
   */
  ProjectCategory projectCategory = ProjectCategory.getProjectCategoryDefault();

  static int RISK_DESCRIPTION_UPPER_LIMIT = -1;

  /**
   * Gets this Milestone's riskDescription.
   **/
  public String getRiskDescription() {
    return riskDescription;
  }

  /**
   * Sets this Milestone's riskDescription.
   **/
  public void setRiskDescription(String riskDescription) {
    this.riskDescription = riskDescription;
  }

  String riskDescription;
  /**
   * Gets this Milestone's riskValue.
   **/
  public ProjectRiskValue getRiskValue() {
    return riskValue;
  }

  /**
   * Sets this Milestone's riskValue.
   **/
  public void setRiskValue(ProjectRiskValue riskValue) {
    this.riskValue = riskValue;
  }

  ProjectRiskValue riskValue;

  static int STATUS_DESCRIPTION_UPPER_LIMIT = -1;

  /**
   * Gets this Milestone's statusDescription.
   **/
  public String getStatusDescription() {
    return statusDescription;
  }

  /**
   * Sets this Milestone's statusDescription.
   **/
  public void setStatusDescription(String statusDescription) {
    this.statusDescription = statusDescription;
  }

  String statusDescription;

  /**
   * Gets this Milestone's totalWork.
   **/
  public Work getTotalWork() {
    return totalWork;
  }

  /**
   * Sets this Milestone's totalWork.
   **/
  public void setTotalWork(Work totalWork) {
    this.totalWork = totalWork;
  }

  Work totalWork;

  /**
   * Gets this Milestone's totalWorkCost.
   **/
  public Currency getTotalWorkCost() {
    return totalWorkCost;
  }

  /**
   * Sets this Milestone's totalWorkCost.
   **/
  public void setTotalWorkCost(Currency totalWorkCost) {
    this.totalWorkCost = totalWorkCost;
  }

  Currency totalWorkCost;
   /**
   * Gets this Milestone's ownership.
   **/
  public Ownership getOwnership() {
    return ownership;
  }

  /**
   * Sets this Milestone's ownership.
   **/
  public void setOwnership(Ownership ownership) {
    this.ownership = ownership;
  }

  Ownership ownership;

  static int INDEXER_SET_UPPER_LIMIT = -1;

  /**
   * Gets this Milestone's indexerSet.
   **/
  public IndexerSet getIndexerSet() {
    return indexerSet;
  }

  /**
   * Sets this Milestone's indexerSet.
   **/
  public void setIndexerSet(IndexerSet indexerSet) {
    this.indexerSet = indexerSet;
  }

  IndexerSet indexerSet;

  /**
   * Gets the conceptual name of this class, which is the
   * fully qualified name of Milestone.
   **/
  public String getConceptualClassname() {
    // Returns the subclass name held in CLASSNAME, which getClassInfo uses as its introspection
    // key.
    return CLASSNAME;
  }

  /**
   * Gets the Introspection information for a TypeManaged instance.
   * Introspection information includes information on field
   * sizes, display names, and methods, among other information.
   **/
  public ClassInfo getClassInfo() throws WTIntrospectionException {
    return WTIntrospector.getClassInfo(getConceptualClassname());
  }

  /**
   * Gets a user-friendly type display.
   * @return an internationalized type display.
   * @see #getConceptualClassname
   **/
  public String getType() {
    try
    {
      // Prefers the localized display name from introspection. If introspection fails, it falls
      // back to WTStringUtilities.tail of the conceptual class name on '.', so this call does not
      // propagate the introspection exception.
      return getClassInfo().getDisplayName();
    }
    catch(WTIntrospectionException wtie)
    {
      return WTStringUtilities.tail(getConceptualClassname(), '.');
    }
  }

  public void writeExternal(ObjectOutput output)
      throws IOException
  {
    // The version number goes first so that readExternal can choose the matching reader before
    // consuming any other data.
    final long sid = EXTERNALIZATION_VERSION_UID;
    output.writeLong(sid);
    // Superclass data precedes this class's fields, which follow in alphabetical order;
    // readVersion5103032756600255469L reads them back in exactly this order, so any change here
    // must be mirrored there.
    super.writeExternal(output);
    output.writeObject(afterDeadline);
    output.writeObject(beforeDeadline);
    output.writeObject(configuration);
    output.writeObject(currentWorkCost);
    output.writeBoolean(enabled);
    output.writeObject(estimatedFinishDate);
    // Enumerated values are streamed as their string values, with null for an unset value, and are
    // rebuilt from the string on read.
    output.writeObject(healthStatus == null ? null : healthStatus.getStringValue());
    output.writeInt(id);
    output.writeObject(inConnectorRef);
    output.writeObject(indexerSet);
    output.writeObject(inheritedDeadline);
    output.writeObject(ownership);
    output.writeInt(percentComplete);
    output.writeObject(performedWork);
    output.writeObject(planReference);
    output.writeObject(projectCategory == null ? null : projectCategory.getStringValue());
    output.writeObject(riskDescription);
    output.writeObject(riskValue == null ? null : riskValue.getStringValue());
    output.writeObject(statusDescription);
    output.writeObject(totalWork);
    output.writeObject(totalWorkCost);
  }

  /**
   * Lets subclass code write only the WfActivity portion, bypassing this class's field layout.
   */
  protected void super_writeExternal_Milestone(ObjectOutput output)
      throws IOException
  {
    super.writeExternal(output);
  }


    public void readExternal(ObjectInput input)
                   throws IOException, ClassNotFoundException{
        // Reads the version number that writeExternal wrote first and passes it to readVersion
        // with sameClass and skipSuperClass false, so the superclass data is read as well.
        long sid = input.readLong();
        readVersion((Milestone)this, input, sid, false, false);
    }

  protected void super_readExternal_Milestone(ObjectInput input)
      throws IOException, ClassNotFoundException
  {
    super.readExternal(input);
  }

  public void writeExternal(PersistentStoreIfc output)
      throws SQLException, DatastoreException
  {
    // Each field goes to a column of the same name. A null deadline, configuration, cost or work
    // value is stored as 0, so after readExternal it returns as an object built from 0 rather than
    // as null.
    super.writeExternal(output);
    output.setLong("afterDeadline", afterDeadline == null ? 0 : afterDeadline.longValue());
    output.setLong("beforeDeadline", beforeDeadline == null ? 0 : beforeDeadline.longValue());
    output.setLong("configuration", configuration == null ? 0 : configuration.longValue());
    output.setDouble("currentWorkCost",currentWorkCost == null?0 : currentWorkCost.doubleValue());
    output.setBoolean("enabled", enabled);
    output.setTimestamp("estimatedFinishDate",estimatedFinishDate);
    // Enumerated values are stored here through toString, while the stream form uses
    // getStringValue.
    output.setString("healthStatus",healthStatus == null ? null : healthStatus.toString());
    output.setInt("id", id);
    output.writeObject("inConnectorRef", inConnectorRef, ObjectReference.class, true);
    output.setString("indexerSet",indexerSet == null ? null : indexerSet.toString());
    output.setTimestamp("inheritedDeadline", inheritedDeadline);
    output.writeObject("ownership", ownership, Ownership.class, true);
    output.setInt("percentComplete", percentComplete);
    output.setDouble("performedWork",performedWork == null ? 0.0 : performedWork.doubleValue());
    output.writeObject("planReference", planReference, ObjectReference.class, true);
    output.setString("projectCategory",projectCategory == null ? null : projectCategory.toString());
    output.setString("riskDescription", riskDescription);
    output.setString("riskValue",riskValue == null ? null : riskValue.toString());
    output.setString("statusDescription", statusDescription);
    output.setDouble("totalWork",totalWork == null ? 0.0 : totalWork.doubleValue());
    output.setDouble("totalWorkCost",totalWorkCost == null ? 0.0 : totalWorkCost.doubleValue());
  }

  public void readExternal(PersistentRetrieveIfc input)
      throws SQLException, DatastoreException
  {
    super.readExternal(input);
    // These wrappers are always rebuilt, even from a stored 0, so the fields are not null after a
    // persistent read.
    afterDeadline = new TimeToElapse(input.getLong("afterDeadline"));
    beforeDeadline = new TimeToElapse(input.getLong("beforeDeadline"));
    configuration = new ExecutionConfiguration(input.getLong("configuration"));
    currentWorkCost = new Currency(input.getDouble("currentWorkCost"));
    enabled = input.getBoolean("enabled");
    estimatedFinishDate = input.getTimestamp("estimatedFinishDate");
    String healthStatusTemp = input.getString("healthStatus");
    // A null column leaves healthStatus as it was. Otherwise the constrained enumeration
    // registered for this class and property is tried first, and toProjectHealthStatus is used
    // when that lookup returns null.
    if (healthStatusTemp != null){
        healthStatus = (ProjectHealthStatus) wt.introspection.ClassInfo.
        getConstrainedEnum(getClass(), "healthStatus", healthStatusTemp);
        if (healthStatus == null){
            healthStatus = ProjectHealthStatus.toProjectHealthStatus(healthStatusTemp);
        }
    }
    id = input.getInt("id");
    inConnectorRef = (ObjectReference) input.readObject("inConnectorRef", inConnectorRef, ObjectReference.class, true);
    // indexerSet is always rebuilt from the string column, including when that string is null.
    indexerSet = new IndexerSet(input.getString("indexerSet"));
    inheritedDeadline = input.getTimestamp("inheritedDeadline");
    ownership = (Ownership) input.readObject("ownership", ownership, Ownership.class, true);
    percentComplete = input.getInt("percentComplete");
    performedWork = new Work(input.getDouble("performedWork"));
    planReference = (ObjectReference) input.readObject("planReference", planReference, ObjectReference.class, true);
    String projectCategoryTemp = input.getString("projectCategory");
    // Same lookup order as healthStatus; a null column keeps the current value, which for a new
    // object is the category default.
    if (projectCategoryTemp != null){
        projectCategory = (ProjectCategory) wt.introspection.ClassInfo.
            getConstrainedEnum(getClass(), "projectCategory", projectCategoryTemp);
        if (projectCategory == null){
          projectCategory = ProjectCategory.toProjectCategory(projectCategoryTemp);
        }
    }
    riskDescription = input.getString("riskDescription");
    String riskValueTemp = input.getString("riskValue");
    // Same two-step lookup; a null column leaves riskValue unchanged.
    if (riskValueTemp != null){
        riskValue = (ProjectRiskValue) wt.introspection.ClassInfo.
            getConstrainedEnum(getClass(), "riskValue", riskValueTemp);
        if (riskValue == null){
          riskValue = ProjectRiskValue.toProjectRiskValue(riskValueTemp);
        }
    }
    statusDescription = input.getString("statusDescription");
    totalWork = new Work(input.getDouble("totalWork"));
    totalWorkCost = new Currency(input.getDouble("totalWorkCost"));
  }

    /**
     * Reads the layout written by writeExternal, field for field. isExtVer receives readVersion's
     * skipSuperClass, and when it is true no superclass data is read, so the stream must then
     * start directly at afterDeadline. A stream in any other order fails in the casts below.
     */
    boolean readVersion5103032756600255469L(ObjectInput input, long sid, boolean isExtVer)
                   throws IOException, ClassNotFoundException{
            if(!isExtVer)
            {
                super.readExternal(input);
            }
            afterDeadline = (TimeToElapse) input.readObject();
            beforeDeadline = (TimeToElapse) input.readObject();
            configuration = (ExecutionConfiguration) input.readObject();
            currentWorkCost = (Currency)input.readObject();
            enabled = input.readBoolean();
            estimatedFinishDate = (Timestamp)input.readObject();
            String healthStatusTemp = (String)input.readObject();
             try{
                // The string is first resolved through EnumeratedTypeUtil; if that rejects it with
                // WTInvalidParameterException, the type's own toProjectHealthStatus lookup is used
                // instead.
                healthStatus = (ProjectHealthStatus) EnumeratedTypeUtil.toEnumeratedType(healthStatusTemp);
            }
            catch(WTInvalidParameterException e){
                healthStatus = ProjectHealthStatus.toProjectHealthStatus(healthStatusTemp);
            }
            id = input.readInt();
            inConnectorRef = (ObjectReference) input.readObject();
            indexerSet = (IndexerSet)input.readObject();
            inheritedDeadline = (Timestamp)input.readObject();
            ownership = (Ownership) input.readObject();
            percentComplete = input.readInt();
            performedWork = (Work)input.readObject();
            planReference = (ObjectReference) input.readObject();
            String projectCategoryTemp = (String)input.readObject();
             try{
                // Same two-step resolution as healthStatus, falling back to toProjectCategory.
                projectCategory = (ProjectCategory) EnumeratedTypeUtil.toEnumeratedType(projectCategoryTemp);
            }
            catch(WTInvalidParameterException e){
                projectCategory = ProjectCategory.toProjectCategory(projectCategoryTemp);
            }
            riskDescription = (String)input.readObject();
            String riskValueTemp = (String)input.readObject();
             try{
                // Same two-step resolution, falling back to toProjectRiskValue.
                riskValue = (ProjectRiskValue) EnumeratedTypeUtil.toEnumeratedType(riskValueTemp);
            }
            catch(WTInvalidParameterException e){
                riskValue = ProjectRiskValue.toProjectRiskValue(riskValueTemp);
            }
            statusDescription = (String)input.readObject();
            totalWork = (Work)input.readObject();
            totalWorkCost = (Currency)input.readObject();
            return true;
    }

    protected boolean readVersion(Milestone this_object, ObjectInput input,
                    long sid, boolean sameClass, boolean skipSuperClass)
                    throws IOException, ClassNotFoundException{
            // A stream written by this class's writeExternal matches here and is read with the
            // current layout.
            if(sid == EXTERNALIZATION_VERSION_UID)
            {
                return readVersion5103032756600255469L(input, sid, skipSuperClass);
            }
            if(sid == 5103032756600255469l)
            {
                return ((Milestone)this).readVersion5103032756600255469L(input, sid, skipSuperClass);
            }
            // Any other version goes to readOldVersion, which in this class throws
            // InvalidClassException; the rewrite request below is reached only if readOldVersion
            // returns normally.
            boolean success = readOldVersion(input, sid, sameClass, skipSuperClass);
            // evolved blobbed objects are rewritten in the current format
            if(input instanceof PDSObjectInput)
            {
                EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            }
            return success;
    }

  /**
   * Gives subclasses access to WfActivity's version dispatch, bypassing this class's
   * field-by-field reader.
   */
  protected boolean super_readVersion_Milestone(_Milestone this_object, ObjectInput input,
                    long sid, boolean sameClass, boolean skipSuperClass)
      throws IOException, ClassNotFoundException
  {
    return super.readVersion(this_object, input, sid, sameClass, skipSuperClass);
  }

  boolean readOldVersion(ObjectInput input, long sid,
                         boolean sameClass, boolean skipSuperClass)
      throws IOException, ClassNotFoundException
  {
    // The message shows both numbers. For example, a stream version of 1 reports "stream classdesc
    // externalizationVersionUID=1 local class externalizationVersionUID=5103032756600255469",
    // which shows which side differs.
    throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + sid +
                                    " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
  }

  /**
   * Written at the head of every stream by writeExternal and compared in readVersion; after a
   * change to this value, streams written under the old value fall through to readOldVersion and
   * fail.
   */
  public final static long EXTERNALIZATION_VERSION_UID = 5103032756600255469l;
}
