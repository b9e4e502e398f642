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
import wt.ownership.Ownership;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.projmgmt.admin.ProjectCategory;
import wt.projmgmt.admin.ProjectHealthStatus;
import wt.projmgmt.admin.ProjectRiskValue;
import wt.projmgmt.resource.Currency;
import wt.projmgmt.resource.Work;
import wt.type.TypeManaged;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;
import wt.workflow.definer.TimeToElapse;
import wt.workflow.engine.WfBlock;
import wt.workflow.engine.WfContainerReference;
import wt.workflow.engine.WfRequester;
import wt.workflow.forum.SubjectOfForum;

/**
 * This class contains all the information about a single summary activity in a Project Plan.
 * The information contains the TimeToElapse objects used to define the after and before
 * deadline for a summary activity as well as Currency objects to capture the current
 * and total work costs.
 */

public abstract class _SummaryActivity extends WfBlock
implements ProjectNode, WfRequester, SubjectOfForum, TypeManaged, Externalizable  {

    static final long serialVersionUID = 1;

    static final String RESOURCE = "wt.projmgmt.execution.executionResource";

    /**
     * Holds the concrete subclass name, so introspection lookups, veto messages and version errors
     * name SummaryActivity rather than this abstract class.
     */
    static final String CLASSNAME = SummaryActivity.class.getName();

    /**
     * The connector's reference information.
     * 
     */
    ObjectReference inConnectorRef;

    /**
     * Gets the "inConnectorRef" attribute of this object.
     * This is the ObjectReference to the connector used to enable a WfBlock object.
     * @return the ObjectReference object
     */
    @Override
    public ObjectReference getInConnectorRef() {
        return this.inConnectorRef;
    }

    /**
     * Sets the "inConnectorRef" attribute of this object.
     */
    @Override
    public void setInConnectorRef (ObjectReference inProcessConnInfo) {
        this.inConnectorRef = inProcessConnInfo;
    }


    /**
     * The object's identifier.
     * 
     */
    int id;

    /**
     * Gets the "id" attribute of this object.
     * @return the int object
     */
    @Override
    public int getId() {
        return this.id;
    }

    /**
     * Sets the "id" attribute of this object.
     */
    @Override
    public void setId (int id) {
        this.id = id;
    }


    /**
     * This is the ObjectReference to the ProjectPlan object which this is part of.
     * 
     */
    ObjectReference planReference;

    /**
     * Gets the ProjectPlan which is referenced by this object.
     * @return the ProjectPlan, or null if there is no plan reference
     */
    @Override
    public ProjectPlan getPlan() {
        // A missing reference yields null; otherwise the plan is obtained through the reference.
        return (planReference != null) ? (ProjectPlan)planReference.getObject() : null;
    }

    /**
     * Gets the ObjectReference associated with the ProjectPlan object.
     * @return the ObjectReference to the ProjectPlan
     */
    @Override
    public ObjectReference getPlanReference() {
        return this.planReference;
    }

    /**
     * Sets the ProjectPlan referenced by this object by creating a new
     * ObjectReference for it; a null plan clears the reference.
     * @see #setPlanReference
     */
    @Override
    public void setPlan(ProjectPlan plan) throws WTPropertyVetoException, WTException {
        // The plan is wrapped in a fresh ObjectReference and routed through the same validation as
        // setPlanReference.
        setPlanReference((plan==null)?null:ObjectReference.newObjectReference(plan));
    }

    /**
     * Sets the ObjectReference to the ProjectPlan referenced by this object.
     * @param ref the ObjectReference to the ProjectPlan
     * @see #getPlanReference
     */
    @Override
    public void setPlanReference(ObjectReference ref) throws WTPropertyVetoException {
        // Validation runs before the assignment, so a rejected reference leaves the current
        // planReference unchanged.
        planReferenceValidate(ref);
        this.planReference = ref;
    }

    void planReferenceValidate(ObjectReference ref)
              throws WTPropertyVetoException {
        // A reference is refused when it is null or names no referenced class. The event carries
        // the current value as both old and new value, since no change took place.
        if (ref==null || ref.getReferencedClass()== null) {
            throw new WTPropertyVetoException(
                    "wt.introspection.introspectionResource",
                    "22",
                    new Object [] {new PropertyDisplayName(CLASSNAME,
                    "planReference")},
                    new PropertyChangeEvent(this, "planReference",
                    planReference, planReference));
        }

        // A reference to any class other than ProjectPlan or a subclass of it is refused with a
        // separate message key.
        if (ref!=null && ref.getReferencedClass()!=null &&
                !(wt.projmgmt.execution.ProjectPlan.class.isAssignableFrom
                (ref.getReferencedClass()))) {
            throw new WTPropertyVetoException(
                    "wt.introspection.introspectionResource",
                    "35",
                    new Object [] {new PropertyDisplayName(CLASSNAME,
                    "planReference"), "ObjectReference"},
                    new PropertyChangeEvent(this, "planReference",
                    planReference, planReference));
        }
    }


    /**
     * This is the Time which is allowed to elapse between the start event
     * of this object and the end event. If the end event happens after this
     * elapsed time has expired, then the connector will generate after-deadline
     * event. If the end event happens before this elapsed time has expired,
     * then the connector will generate before-deadline event. This object represents
     * the after-deadline.
     * 
     */
    TimeToElapse afterDeadline;

    /**
     * Gets the "afterDeadline" attribute of this object.
     * @return the TimeToElapse object
     */
    @Override
    public TimeToElapse getAfterDeadline() {
        return this.afterDeadline;
    }

    /**
     * Sets the "afterDeadline" attribute of this object.
     */
    @Override
    public void setAfterDeadline (TimeToElapse afterDeadline) {
        this.afterDeadline = afterDeadline;
    }


    /**
     * This is the Time which is allowed to elapse between the start event
     * of this object and the end event. If the end event happens after this
     * elapsed time has expired, then the connector will generate after-deadline
     * event. If the end event happens before this elapsed time has expired,
     * then the connector will generate before-deadline event. This object represents
     * the before-deadline.
     * 
     */
    TimeToElapse beforeDeadline;

    /**
     * Gets the "beforeDeadline" attribute of this object.
     * @return the TimeToElapse object
     */
    @Override
    public TimeToElapse getBeforeDeadline() {
        return this.beforeDeadline;
    }

    /**
     * Sets the "beforeDeadline" attribute of this object.
     */
    @Override
    public void setBeforeDeadline (TimeToElapse beforeDeadline) {
        this.beforeDeadline = beforeDeadline;
    }


    /**
     * The configuration contains various different settings that control how time to elapse calculations are performed.
     * 
     */
    ExecutionConfiguration configuration;

    /**
     * Gets the "configuration" attribute of this object.
     * @return the ExecutionConfiguration object
     */
    @Override
    public ExecutionConfiguration getConfiguration() {
        return this.configuration;
    }

    /**
     * Sets the "configuration" attribute of this object.
     */
    @Override
    public void setConfiguration (ExecutionConfiguration configuration) {
        this.configuration = configuration;
    }


    /**
     * Current Work Cost represents the rated cost of the amount of work
     * performed on the project task so far.
     * 
     */
    Currency currentWorkCost;

    /**
     * Gets the "currentWorkCost" attribute of this object.
     * @return the Currency object
     */
    @Override
    public Currency getCurrentWorkCost() {
        return this.currentWorkCost;
    }

    /**
     * Sets the "currentWorkCost" attribute of this object.
     */
    @Override
    public void setCurrentWorkCost (Currency currentWorkCost) {
        this.currentWorkCost = currentWorkCost;
    }


    /**
     * This flag indicates whether or not the summary activity is enabled.
     * 
     */
    boolean enabled = true;

    /**
     * Gets the "enabled" attribute of this object.
     * @return the boolean object
     */
    @Override
    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Sets the "enabled" attribute of this object.
     */
    @Override
    public void setEnabled (boolean enabled) {
        this.enabled = enabled;
    }


    /**
     * Estimated Finish Date represents the date on which the work tasks are
     * currently expected to be completed.
     * 
     * @see wt.projmgmt.execution.SummaryActivity#inheritedDeadline
     * 
     */
    Timestamp estimatedFinishDate;

    /**
     * Gets the "estimatedFinishDate" attribute of this object.
     * @return the Timestamp object
     */
    @Override
    public Timestamp getEstimatedFinishDate() {
        return this.estimatedFinishDate;
    }

    /**
     * Sets the "estimatedFinishDate" attribute of this object.
     */
    @Override
    public void setEstimatedFinishDate (Timestamp estimatedFinishDate) {
        this.estimatedFinishDate = estimatedFinishDate;
    }


    /**
     * This attribute is used to hold a value which designates a level of health for a
     * particular project's current status.
     * 
     */
    ProjectHealthStatus healthStatus;

    /**
     * Gets the health status of the object.
     * @return a enumeration specified by ProjectHealthStatus
     */
    @Override
    public ProjectHealthStatus getHealthStatus() {
        return healthStatus;
    }

    /**
     * Sets the health status of the object.
     * @param healthStatus the health status value
     */
    @Override
    public void setHealthStatus(ProjectHealthStatus healthStatus) {
        this.healthStatus = healthStatus;
    }


    /**
     * The deadline of this object.
     * 
     * @see wt.projmgmt.execution.SummaryActivity#estimatedFinishDate
     * 
     */
    Timestamp inheritedDeadline;

    /**
     * Gets the "inheritedDeadline" attribute of this object.
     * @return the Timestamp object
     */
    @Override
    public Timestamp getInheritedDeadline() {
        return this.inheritedDeadline;
    }

    /**
     * Sets the "inheritedDeadline" attribute of this object.
     */
    @Override
    public void setInheritedDeadline (Timestamp inheritedDeadline) {
        this.inheritedDeadline = inheritedDeadline;
    }


    /**
     * This value is the assumed percentage of completion of the work.
     * 
     */
    int percentComplete = 0;

    /**
     * Gets the "percentComplete" attribute of this object.
     * Note: percentComplete can be negative value, zero and positive value greater than 100.
     * @return the int object
     */
    @Override
    public int getPercentComplete() {
        return this.percentComplete;
    }

    /**
     * Sets the "percentComplete" attribute of this object.
     */
    @Override
    public void setPercentComplete (int percentComplete) {
        this.percentComplete = percentComplete;
    }


    /**
     * The amount of work performed.
     * 
     */
    Work performedWork;

    /**
     * Gets the "performedWork" attribute of this object.
     * @return the Work object
     */
    @Override
    public Work getPerformedWork() {
        return this.performedWork;
    }

    /**
     * Sets the "performedWork" attribute of this object.
     */
    @Override
    public void setPerformedWork (Work performedWork) {
        this.performedWork = performedWork;
    }


    /**
     * This attribute is used to store a category level associated with this project.
     * 
     */
    
    ProjectCategory projectCategory = ProjectCategory.getProjectCategoryDefault();

    /**
     * Gets the project category of the project.
     * @return the project category
     */
    @Override
    public ProjectCategory getProjectCategory() {
        return projectCategory;
    }

    /**
     * Sets the project category for this object.
     * @param projectCategory a project category
     */
    @Override
    public void setProjectCategory(ProjectCategory projectCategory) {
        this.projectCategory = projectCategory;
    }


    static int RISK_DESCRIPTION_UPPER_LIMIT = -1;

    /**
     * This attribute is used to store a description of a risk associated with this project.
     * 
     */
    String riskDescription;

    /**
     * Gets the "riskDescription" attribute of this object.
     * @return the String object
     */
    @Override
    public String getRiskDescription() {
        return this.riskDescription;
    }

    /**
     * Sets the "riskDescription" attribute of this object.
     */
    @Override
    public void setRiskDescription (String riskDescription) {
        this.riskDescription = riskDescription;
    }


    /**
     * This attribute is used to hold a value which designates a level of risk related to a
     * particular project.
     * 
     */
    ProjectRiskValue riskValue;

    /**
     * Gets the "riskValue" attribute of this object.
     * @return the ProjectRiskValue object
     */
    @Override
    public ProjectRiskValue getRiskValue() {
        return this.riskValue;
    }

    /**
     * Sets the "riskValue" attribute of this object.
     */
    @Override
    public void setRiskValue (ProjectRiskValue riskValue) {
        this.riskValue = riskValue;
    }


    static int STATUS_DESCRIPTION_UPPER_LIMIT = -1;

    /**
     * Description of the current status.
     * 
     */
    String statusDescription;

    /**
     * Gets the "statusDescription" attribute of this object.
     * @return the String object
     */
    @Override
    public String getStatusDescription() {
        return this.statusDescription;
    }

    /**
     * Sets the "statusDescription" attribute of this object.
     */
    @Override
    public void setStatusDescription (String statusDescription) {
        this.statusDescription = statusDescription;
    }


    /**
     * This attribute is used to hold the total value of work to be performed.
     * 
     */
    Work totalWork;

    /**
     * Gets the "totalWork" attribute of this object.
     * @return the Work object
     */
    @Override
    public Work getTotalWork() {
        return this.totalWork;
    }

    /**
     * Sets the "totalWork" attribute of this object.
     */
    @Override
    public void setTotalWork (Work totalWork) {
        this.totalWork = totalWork;
    }


    /**
     * The total cost of all the work required for an activity.
     */
    Currency totalWorkCost;

    /**
     * Gets the "totalWorkCost" attribute of this object.
     * @return the Currency object
     */
    @Override
    public Currency getTotalWorkCost() {
        return this.totalWorkCost;
    }

    /**
     * Sets the "totalWorkCost" attribute of this object.
     */
    @Override
    public void setTotalWorkCost (Currency totalWorkCost) {
        this.totalWorkCost = totalWorkCost;
    }


    /**
     * The ownership information of this object.
     * 
     */
    Ownership ownership;

    /**
     * Gets the "ownership" attribute of this object.
     * @return the Ownership object
     */
    @Override
    public Ownership getOwnership() {
        return this.ownership;
    }

    /**
     * Sets the "ownership" attribute of this object.
     */
    @Override
    public void setOwnership (Ownership ownership) {
        this.ownership = ownership;
    }


    static int INDEXER_SET_UPPER_LIMIT = -1;

    /**
     * Object containing references to search indexing structures
     * 
     */
    IndexerSet indexerSet;

    /**
     * Gets the "indexerSet" attribute of this object.
     * @return the IndexerSet object
     */
    public IndexerSet getIndexerSet() {
        return this.indexerSet;
    }

    /**
     * Sets the "indexerSet" attribute of this object.
     */
    public void setIndexerSet (IndexerSet indexerSet) {
        this.indexerSet = indexerSet;
    }


    /**
     * This is a reference to the parent process for the WfRequester.
     * 
     */
    WfContainerReference parentProcessRef;

    /**
     * Gets the parent process WfContainer for the requester.  For example,
     * if this WfRequester is a WfActivity, the parent process is the WfProcess
     * that the WfActivity belongs to.
     * @return the WfContainerReference.
     */
    @Override
    public WfContainerReference getParentProcessRef() {
        return this.parentProcessRef;
    }

    /**
     * Sets the "parentProcessRef" attribute of this object.
     */
    @Override
    public void setParentProcessRef (WfContainerReference parentProcessRef) {
        this.parentProcessRef = parentProcessRef;
    }


    WfContainerReference performerRef;

    /**
     * Gets the "performerRef" attribute of this object.
     * 
     */

    @Override
    public WfContainerReference getPerformerRef() {
        return performerRef;
    }

    /**
     * Sets the "performerRef" attribute of this object.
     * 
     */

    @Override
    public void setPerformerRef(WfContainerReference ref) {
        performerRef = ref;
    }

    @Override
    public String getConceptualClassname() {
        return CLASSNAME;
    }

    @Override
    public ClassInfo getClassInfo() throws WTIntrospectionException {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    /**
     * Returns the display name of this object based on its type.  The
     * display name is obtained by returning the result of calling
     * {@link ClassInfo#getDisplayName()} on the instance's ClassInfo
     * object.  If a WTIntrospectionException is thrown while
     * attempting to retrieve the class's ClassInfo, the last portion
     * of its fully-qualified conceptual class name (i.e, the result
     * of calling {@link wt.util.WTStringUtilities#tail
     * WTStringUtilities.tail([classname], '.')}) is returned instead.
     * @see wt.util.WTStringUtilities#tail
     */
    @Override
    public String getType()
    {
        try {
            return getClassInfo().getDisplayName();
        } catch (WTIntrospectionException e) {
        	// For the name wt.projmgmt.execution.SummaryActivity this fallback yields
        	// "SummaryActivity".
        	return WTStringUtilities.tail(getConceptualClassname(), '.');
        }
    }

    //==== START Externalizable BLOCK ====//

    public static final long EXTERNALIZATION_VERSION_UID = -5027187295184605648L;
    @Override
    public void writeExternal(ObjectOutput output)
        throws IOException {

        // write out current version
        long version = EXTERNALIZATION_VERSION_UID;
        // The version leads the stream so readExternal can pick a reader. The parent's data
        // follows, then this class's fields in alphabetical order.
        // readVersion_5027187295184605648L reads them back in exactly this order and with the same
        // read and write kinds. Adding, removing or reordering a field needs a matching change
        // there and a new EXTERNALIZATION_VERSION_UID, or existing blobs will be misread.
        output.writeLong(version);
        super.writeExternal(output);
        output.writeObject(afterDeadline);
        output.writeObject(beforeDeadline);
        output.writeObject(configuration);
        output.writeObject(currentWorkCost);
        output.writeBoolean(enabled);
        output.writeObject(estimatedFinishDate);
        // Enumerations go out as their string value, with null for an unset one, and are turned
        // back into enumerated types on read.
        output.writeObject((healthStatus==null) ? null : healthStatus.getStringValue());
        output.writeInt(id);
        output.writeObject(inConnectorRef);
        output.writeObject(indexerSet);
        output.writeObject(inheritedDeadline);
        output.writeObject(ownership);
        output.writeObject(parentProcessRef);
        output.writeInt(percentComplete);
        output.writeObject(performedWork);
        output.writeObject(performerRef);
        output.writeObject(planReference);
        output.writeObject((projectCategory==null) ? null : projectCategory.getStringValue());
        output.writeObject(riskDescription);
        output.writeObject((riskValue==null) ? null : riskValue.getStringValue());
        output.writeObject(statusDescription);
        output.writeObject(totalWork);
        output.writeObject(totalWorkCost);
    }

    // Gives subclasses access to the parent's externalization, bypassing this class.
    protected void super_writeExternal_SummaryActivity(ObjectOutput output)
        throws IOException {
        super.writeExternal(output);
    }

    @Override
    public void readExternal(ObjectInput input)
            throws IOException, ClassNotFoundException {

        long version = input.readLong();
        // The version must be read before anything else, mirroring writeExternal. superHasRead is
        // false, so the chosen reader also reads the parent's data.
        readVersion((SummaryActivity)this, input, version, false, false);
    }

    protected void super_readExternal_SummaryActivity(ObjectInput input)
            throws IOException, ClassNotFoundException {
        // This is the counterpart of super_writeExternal_SummaryActivity and reads only WfBlock's
        // part of the stream.
        super.readExternal(input);
    }
    @Override
    public void writeExternal(PersistentStoreIfc output)
            throws SQLException, DatastoreException {
        super.writeExternal(output);
        // For the datastore, TimeToElapse, ExecutionConfiguration, Currency and Work are stored as
        // plain numbers, and a null value becomes 0. readExternal builds a new object from that
        // number, so a null field comes back as an object holding 0, not as null.
        output.setLong("afterDeadline", afterDeadline == null ? 0 : afterDeadline.longValue());
        output.setLong("beforeDeadline", beforeDeadline == null ? 0 : beforeDeadline.longValue());
        output.setLong("configuration", configuration == null ? 0 : configuration.longValue());
        output.setDouble("currentWorkCost", currentWorkCost == null ? 0 : currentWorkCost.doubleValue());
        output.setBoolean("enabled", enabled);
        output.setTimestamp("estimatedFinishDate", estimatedFinishDate);
        // The datastore stores enumerations with toString, while the blob form uses
        // getStringValue. readExternal turns the stored string back into the enumeration.
        output.setString("healthStatus", healthStatus==null ? null : healthStatus.toString());
        output.setInt("id", id);
        // The final flag differs per reference: true for inConnectorRef, ownership and
        // planReference, and false for parentProcessRef and performerRef. readExternal passes the
        // same flag for each column.
        output.writeObject("inConnectorRef", inConnectorRef, ObjectReference.class, true);
        output.setString("indexerSet", indexerSet==null ? null : indexerSet.toString());
        output.setTimestamp("inheritedDeadline", inheritedDeadline);
        output.writeObject("ownership", ownership, Ownership.class, true);
        output.writeObject("parentProcessRef", parentProcessRef, WfContainerReference.class, false);
        output.setInt("percentComplete", percentComplete);
        output.setDouble("performedWork", performedWork == null ? 0 : performedWork.doubleValue());
        output.writeObject("performerRef", performerRef, WfContainerReference.class, false);
        output.writeObject("planReference", planReference, ObjectReference.class, true);
        output.setString("projectCategory", projectCategory==null ? null : projectCategory.toString());
        output.setString("riskDescription", riskDescription);
        output.setString("riskValue", riskValue==null ? null : riskValue.toString());
        output.setString("statusDescription", statusDescription);
        output.setDouble("totalWork", totalWork == null ? 0 : totalWork.doubleValue());
        output.setDouble("totalWorkCost", totalWorkCost == null ? 0 : totalWorkCost.doubleValue());
    }
    @Override
    public void readExternal(PersistentRetrieveIfc input)
            throws SQLException, DatastoreException {
        super.readExternal(input);
        // Each numeric column always yields a new wrapper object, even when 0 was stored for a
        // null value.
        afterDeadline = new TimeToElapse(input.getLong("afterDeadline"));
        beforeDeadline = new TimeToElapse(input.getLong("beforeDeadline"));
        configuration = new ExecutionConfiguration(input.getLong("configuration"));
        currentWorkCost = new Currency(input.getDouble("currentWorkCost"));
        enabled = input.getBoolean("enabled");
        estimatedFinishDate = input.getTimestamp("estimatedFinishDate");
        String internal_healthStatus = input.getString("healthStatus");
        // A null column leaves healthStatus at its current value instead of clearing it.
        if ( internal_healthStatus != null ) {
            // The value constrained for this class and attribute is tried first. The general
            // lookup by string is used only when that returns null.
            healthStatus = (ProjectHealthStatus)ClassInfo
                    .getConstrainedEnum(this.getClass(),"healthStatus",internal_healthStatus);
            if (healthStatus == null) {
                    healthStatus = ProjectHealthStatus.toProjectHealthStatus(internal_healthStatus);
            }
        }
        id = input.getInt("id");
        // The current field value is passed in, along with the same class and flag used when
        // storing this column.
        inConnectorRef = (ObjectReference)input.readObject("inConnectorRef", inConnectorRef,
                ObjectReference.class, true);
        // The IndexerSet is rebuilt from the string that writeExternal stored with toString.
        indexerSet = new IndexerSet(input.getString("indexerSet"));
        inheritedDeadline = input.getTimestamp("inheritedDeadline");
        ownership = (Ownership)input.readObject("ownership", ownership, Ownership.class, true);
        parentProcessRef = (WfContainerReference)input.readObject("parentProcessRef", parentProcessRef,
                WfContainerReference.class, false);
        percentComplete = input.getInt("percentComplete");
        performedWork = new Work(input.getDouble("performedWork"));
        performerRef = (WfContainerReference)input.readObject("performerRef", performerRef,
                WfContainerReference.class, false);
        planReference = (ObjectReference)input.readObject("planReference", planReference,
                ObjectReference.class, true);
        String internal_projectCategory = input.getString("projectCategory");
        // When the column is null, projectCategory keeps its current value, which on a new
        // instance is ProjectCategory.getProjectCategoryDefault().
        if ( internal_projectCategory != null ) {
            projectCategory = (ProjectCategory)ClassInfo
                    .getConstrainedEnum(this.getClass(),"projectCategory",internal_projectCategory);
            if (projectCategory == null) {
                    projectCategory = ProjectCategory.toProjectCategory(internal_projectCategory);
            }
        }
        riskDescription = input.getString("riskDescription");
        String internal_riskValue = input.getString("riskValue");
        // This uses the same two-step lookup as healthStatus; a null column leaves riskValue
        // unchanged.
        if ( internal_riskValue != null ) {
            riskValue = (ProjectRiskValue)ClassInfo
                    .getConstrainedEnum(this.getClass(),"riskValue",internal_riskValue);
            if (riskValue == null) {
                    riskValue = ProjectRiskValue.toProjectRiskValue(internal_riskValue);
            }
        }
        statusDescription = input.getString("statusDescription");
        totalWork = new Work(input.getDouble("totalWork"));
        totalWorkCost = new Currency(input.getDouble("totalWorkCost"));
    }

    /**
     * The method name carries the version number it reads, so each stream layout has its own
     * reader.
     */
    boolean readVersion_5027187295184605648L(ObjectInput input, long version, boolean superHasRead)
            throws IOException, ClassNotFoundException {

        // When a caller has already read the parent's part, reading it again would consume bytes
        // that belong to this class's fields.
        if (!superHasRead)
            super.readExternal(input);
        // Reads must follow the exact order and kinds used by writeExternal(ObjectOutput); for
        // example, id and percentComplete were written with writeInt and must be read with
        // readInt.
        afterDeadline = (TimeToElapse)input.readObject();
        beforeDeadline = (TimeToElapse)input.readObject();
        configuration = (ExecutionConfiguration)input.readObject();
        currentWorkCost = (Currency)input.readObject();
        enabled = input.readBoolean();
        estimatedFinishDate = (Timestamp)input.readObject();
        String internal_healthStatus = (String)input.readObject();
        try {
            // The string written by writeExternal is first resolved as a general enumerated type.
            // If that is rejected with WTInvalidParameterException, the ProjectHealthStatus lookup
            // is used instead.
            healthStatus = (ProjectHealthStatus)EnumeratedTypeUtil.toEnumeratedType(internal_healthStatus);
        } catch (WTInvalidParameterException _ex) {
            healthStatus = ProjectHealthStatus.toProjectHealthStatus(internal_healthStatus);
        }
        id = input.readInt();
        inConnectorRef = (ObjectReference)input.readObject();
        indexerSet = (IndexerSet)input.readObject();
        inheritedDeadline = (Timestamp)input.readObject();
        ownership = (Ownership)input.readObject();
        parentProcessRef = (WfContainerReference)input.readObject();
        percentComplete = input.readInt();
        performedWork = (Work)input.readObject();
        performerRef = (WfContainerReference)input.readObject();
        planReference = (ObjectReference)input.readObject();
        String internal_projectCategory = (String)input.readObject();
        try {
           // This uses the same fallback as healthStatus, ending at
           // ProjectCategory.toProjectCategory.
           projectCategory = (ProjectCategory)EnumeratedTypeUtil.toEnumeratedType(internal_projectCategory);
        } catch (WTInvalidParameterException _ex) {
           projectCategory = ProjectCategory.toProjectCategory(internal_projectCategory);
        }
        riskDescription = (String)input.readObject();
        String internal_riskValue = (String)input.readObject();
        try {
            // This uses the same fallback as healthStatus, ending at
            // ProjectRiskValue.toProjectRiskValue.
            riskValue = (ProjectRiskValue)EnumeratedTypeUtil.toEnumeratedType(internal_riskValue);
        } catch (WTInvalidParameterException _ex) {
            riskValue = ProjectRiskValue.toProjectRiskValue(internal_riskValue);
        }
        statusDescription = (String)input.readObject();
        totalWork = (Work)input.readObject();
        totalWorkCost = (Currency)input.readObject();
        return true;
    }

    protected boolean readVersion(SummaryActivity thisObject, ObjectInput input, long version , boolean atBottom
    		, boolean superHasRead)
        throws IOException, ClassNotFoundException {

        byte levelsAbove = 1;

        // Only the current layout has a reader; any other version goes to readOldVersion.
        if (version == EXTERNALIZATION_VERSION_UID)
            return readVersion_5027187295184605648L(input, version, superHasRead);
        if (version == EXTERNALIZATION_VERSION_UID)
            return ((SummaryActivity)this).readVersion_5027187295184605648L(input, version, superHasRead);

        boolean result = readOldVersion(input, version, atBottom, superHasRead);

        // Reached only when readOldVersion returns, since the version in this class always throws.
        // A blob read from the datastore in an older layout is then flagged to be rewritten in the
        // current one.
        if (input instanceof PDSObjectInput)
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();

        return result;
    }

    protected boolean super_readVersion_SummaryActivity(_SummaryActivity thisObject, ObjectInput input,
            long version, boolean atBottom, boolean superHasRead)
        throws IOException, ClassNotFoundException {
        // Lets subclasses dispatch straight to WfBlock's version handling, bypassing this class.
        return super.readVersion(thisObject, input, version, atBottom, superHasRead);
    }

    boolean readOldVersion(ObjectInput input, long version,  boolean atBottom, boolean superHasRead)
        throws IOException, ClassNotFoundException {

        String requiredClassVersion =
            "Local class not compatible: stream classdesc externalizationVersionUID=" +
            version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID;
        // Any stream version other than EXTERNALIZATION_VERSION_UID ends here with
        // InvalidClassException naming both versions.
        throw new InvalidClassException(CLASSNAME, requiredClassVersion);
    }


    //==== END Externalizable BLOCK ====//

}
