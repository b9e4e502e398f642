/*
 * Models a project activity as a workflow assigned activity that also carries project data: a plan
 * reference, deadlines, an execution configuration, work and cost amounts, health, risk and status
 * values, ownership and an indexer set. Most properties are plain fields behind getters and
 * setters; only the plan reference is checked before it is stored. State moves through two paths.
 * The stream path writes a version tag, then the superclass state, then the fields in a fixed
 * order, and readVersion must read them back in that same order. The datastore path writes and
 * reads named columns, and enumerated values are stored as strings and turned back into constants
 * on read.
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
import wt.projmgmt.resource.ResourceHolder;
import wt.projmgmt.resource.Work;
import wt.type.TypeManaged;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;
import wt.workflow.definer.TimeToElapse;
import wt.workflow.forum.SubjectOfForum;
import wt.workflow.work.WfAssignedActivity;

/**
 * A solid realization of a project activity as a
 * <code>WfAssignedActivity</code>.
 * 
 */
public abstract class _ProjectActivity extends WfAssignedActivity implements DeliverableHolder, ProjectNode, ResourceHolder, SubjectOfActionItem, SubjectOfForum, TypeManaged, Externalizable {
    /**
     * Standard Java serialization id. Because the class is Externalizable, stream compatibility is
     * checked against EXTERNALIZATION_VERSION_UID instead.
     */
    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.projmgmt.execution.executionResource";
    /**
     * Holds the name of the concrete ProjectActivity class, not this abstract base. Introspection
     * and the messages built below therefore describe the concrete type.
     */
    static final String CLASSNAME = ProjectActivity.class.getName();
    /**
     * Object reference written and read on both the stream path and the datastore path. No check
     * is made when it is set.
     */
    ObjectReference inConnectorRef;

    public ObjectReference getInConnectorRef() {
        return inConnectorRef;
    }

    /**
     * Set the value for property inConnectorRef.
     * 
     * @param inConnectorRef
     *            The new property value.
     */
    public void setInConnectorRef(ObjectReference inConnectorRef) {
        this.inConnectorRef = inConnectorRef;
    }

    int id;

    /**
     * Returns the value for property id.
     * 
     * @return The property value.
     * @see #setId
     */
    public int getId() {
        return id;
    }

    /**
     * Set the value for property id.
     * 
     * @param id
     *            The new property value.
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * Reference to the owning ProjectPlan. setPlanReference is the only setter that validates, so
     * any value stored through it is non-null and points at a ProjectPlan class.
     */
    ObjectReference planReference;
    TimeToElapse afterDeadline;
    TimeToElapse beforeDeadline;
    /**
     * Stored in the datastore as a long via longValue() and rebuilt with new
     * ExecutionConfiguration(long) on read.
     */
    ExecutionConfiguration configuration;
    /**
     * Stored as a double column. A null value is written as 0.0 and read back as a Currency of
     * 0.0, not as null.
     */
    Currency currentWorkCost;

    /**
     * Get the server-managed ProjectPlan object that defines this activity.
     * 
     * @return The ProjectPlan object.
     */
    public ProjectPlan getPlan() {
        // Resolves the reference on each call and returns null while no plan reference is set.
        return (planReference != null) ? (ProjectPlan) planReference.getObject() : null;
    }

    /**
     * Get the server-managed ProjectPlan object that defines this activity.
     * 
     * @return The ProjectPlan object reference.
     */
    public ObjectReference getPlanReference() {
        return planReference;
    }

    /**
     * Set the ProjectPlan object.
     * 
     * @param plan
     *            A server managed object that defines this activity.
     * @exception WTException
     */
    public void setPlan(ProjectPlan plan) throws WTPropertyVetoException, WTException {
        // Wraps the plan in a new reference before validation. A null plan becomes a null
        // reference, which planReferenceValidate rejects, so this method cannot clear the plan.
        setPlanReference((plan == null) ? null : ObjectReference.newObjectReference(plan));
    }

    /**
     * Set the ProjectPlan object.
     * 
     * @param planRef
     *            A server managed object reference that defines this activity.
     * @exception WTPropertyVetoException
     */
    public void setPlanReference(ObjectReference planRef) throws WTPropertyVetoException {
        // Validation runs first, so a vetoed reference leaves the old planReference in place.
        planReferenceValidate(planRef);
        planReference = planRef;
    }

    /**
     * Applies two checks in order and throws WTPropertyVetoException for the first that fails.
     * Each event carries the current planReference as both its old and new value.
     */
    void planReferenceValidate(ObjectReference planRef) throws WTPropertyVetoException {
        // First check: the reference is null, or it names no referenced class.
        if ((planRef == null) || (planRef.getReferencedClass() == null)) {
            throw new WTPropertyVetoException(
                    "wt.introspection.introspectionResource", 
                    "22", 
                    new Object[] {
                        new PropertyDisplayName(CLASSNAME, "planReference")
                    }, 
                    new PropertyChangeEvent(this, "planReference", planReference, planReference));
        }

        // Second check: the referenced class is not ProjectPlan or a subclass of it. For example,
        // a reference to some other persistable type passes the first check and is rejected here
        // with a message naming the expected ObjectReference type.
        if ((planRef == null) || (planRef.getReferencedClass() == null) || !ProjectPlan.class.isAssignableFrom(planRef
                .getReferencedClass())) {
            throw new WTPropertyVetoException(
                    "wt.introspection.introspectionResource", 
                    "35", 
                    new Object[] {
                            new PropertyDisplayName(CLASSNAME, "planReference"), 
                            "ObjectReference"
                    }, 
                    new PropertyChangeEvent(this, "planReference", planReference, planReference));
        }
    }   

    /**
     * Get the deadline timeToElapse for activities executed after the
     * deadline.
     */
    public TimeToElapse getAfterDeadline() {
        return afterDeadline;
    }

    /**
     * Set the deadline timeToElapse for activities executed after the
     * deadline.
     */
    public void setAfterDeadline(TimeToElapse afterDeadline) {
        this.afterDeadline = afterDeadline;
    }

    /**
     * Get the deadline timeToElapse for activities executed before the
     * deadline.
     */
    public TimeToElapse getBeforeDeadline() {
        return beforeDeadline;
    }

    /**
     * Set the deadline timeToElapse for activities executed before the
     * deadline.
     */
    public void setBeforeDeadline(TimeToElapse beforeDeadline) {
        this.beforeDeadline = beforeDeadline;
    }

    /**
     * Get the configuration parameters for the execution the project, not the
     * project configuration.
     */
    public ExecutionConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * Set the execution parameters for the execution of the project, not the
     * project configuration.
     */
    public void setConfiguration(ExecutionConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * Get the current cost of work performed on this project so far.
     * 
     * @return the wt.projmgmt.resource.Currency value.
     */
    public Currency getCurrentWorkCost() {
        return currentWorkCost;
    }

    /**
     * Set the current cost of work performed on this project so far.
     * 
     * @param cost
     *            the wt.projmgmt.resource.Currency value.
     */
    public void setCurrentWorkCost(Currency cost) {
        currentWorkCost = cost;
    }

    /**
     * New instances start enabled. The datastore read path overwrites this with the stored column.
     */
    boolean enabled = true;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean f) {
        enabled = f;
    }

    Timestamp estimatedFinishDate;

    public Timestamp getEstimatedFinishDate() {
        return estimatedFinishDate;
    }

    public void setEstimatedFinishDate(Timestamp estimatedFinishDate) {
        this.estimatedFinishDate = estimatedFinishDate;
    }

    ProjectHealthStatus healthStatus;

    public ProjectHealthStatus getHealthStatus() {
        return healthStatus;
    }

    public void setHealthStatus(ProjectHealthStatus healthStatus) {
        this.healthStatus = healthStatus;
    }

    Timestamp inheritedDeadline;

    public Timestamp getInheritedDeadline() {
        return inheritedDeadline;
    }

    public void setInheritedDeadline(Timestamp inheritedDeadline) {
        this.inheritedDeadline = inheritedDeadline;
    }

    /**
     * Kept as a plain int. Nothing in this class limits the range.
     */
    int percentComplete = 0;

    public int getPercentComplete() {
        return percentComplete;
    }

    public void setPercentComplete(int percentComplete) {
        this.percentComplete = percentComplete;
    }

    Work performedWork;

    public Work getPerformedWork() {
        return performedWork;
    }

    public void setPerformedWork(Work performedWork) {
        this.performedWork = performedWork;
    }

    /**
     * A new instance starts with the default category. On a datastore read, a null column leaves
     * this value unchanged.
     */
    ProjectCategory projectCategory = ProjectCategory.getProjectCategoryDefault();

    /**
     * Get the type of project (Initiating/Planning/...) this activity specifies.
     * 
     * @return ProjectCategory
     * @see #setProjectCategory
     */
    public ProjectCategory getProjectCategory() {
        return projectCategory;
    }

    /**
     * Set the type of project (Initiating/Planning/...) this activity specifies.
     * 
     * @param projectCategory
     *            the project type
     */
    public void setProjectCategory(ProjectCategory projectCategory) {
        this.projectCategory = projectCategory;
    }

    static int RISK_DESCRIPTION_UPPER_LIMIT = -1;
    String riskDescription;

    public String getRiskDescription() {
        return riskDescription;
    }

    public void setRiskDescription(String riskDescription) {
        this.riskDescription = riskDescription;
    }

    ProjectRiskValue riskValue;

    public ProjectRiskValue getRiskValue() {
        return riskValue;
    }

    public void setRiskValue(ProjectRiskValue riskValue) {
        this.riskValue = riskValue;
    }

    static int STATUS_DESCRIPTION_UPPER_LIMIT = -1;
    String statusDescription;

    public String getStatusDescription() {
        return statusDescription;
    }

    public void setStatusDescription(String statusDescription) {
        this.statusDescription = statusDescription;
    }

    Work totalWork;

    public Work getTotalWork() {
        return totalWork;
    }

    public void setTotalWork(Work totalWork) {
        this.totalWork = totalWork;
    }

    Currency totalWorkCost;

    public Currency getTotalWorkCost() {
        return totalWorkCost;
    }

    public void setTotalWorkCost(Currency totalWorkCost) {
        this.totalWorkCost = totalWorkCost;
    }

    Ownership ownership;

    public Ownership getOwnership() {
        return ownership;
    }

    public void setOwnership(Ownership ownership) {
        this.ownership = ownership;
    }

    static int INDEXER_SET_UPPER_LIMIT = -1;
    IndexerSet indexerSet;

    public IndexerSet getIndexerSet() {
        return this.indexerSet;
    }

    public void setIndexerSet(IndexerSet indexerSet) {
        this.indexerSet = indexerSet;
    }

    /**
     * Returns the concrete ProjectActivity name even when called on this abstract base.
     */
    public String getConceptualClassname() {
        return CLASSNAME;
    }

    /**
     * getClassInfo. Get the class information for this instance.
     * 
     * @return ClassInfo
     * @exception WTIntrospectionException
     *                when class information cannot be obtained.
     */
    public ClassInfo getClassInfo() throws WTIntrospectionException {
        // Looks up introspection data by the conceptual class name, not by getClass().
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    /**
     * Return a human-readable type name for an instance.
     */
    public String getType() {
        // Prefers the localized display name from introspection.
        try {
            return getClassInfo().getDisplayName();
        } catch (WTIntrospectionException e) {
            // If introspection fails, falls back to a name derived from the class name with
            // WTStringUtilities.tail on '.', so a type string is still returned.
            return WTStringUtilities.tail(getConceptualClassname(), '.');
        }
    }

    /**
     * Written first on every stream and compared in readVersion to pick the reader. Changing the
     * field order in writeExternal requires a new value and a matching reader.
     */
    public static final long EXTERNALIZATION_VERSION_UID = -3838171420565220054L;

    /**
     * Field order here defines the stream layout. readVersion_3838171420565220054L reads the same
     * values in exactly this order.
     */
    public void writeExternal(ObjectOutput output) throws IOException {
        // The tag must come before the superclass data because readExternal reads it first to
        // choose how to decode the rest.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(afterDeadline);
        output.writeObject(beforeDeadline);
        output.writeObject(configuration);
        output.writeObject(currentWorkCost);
        output.writeBoolean(enabled);
        output.writeObject(estimatedFinishDate);
        // Enumerated values are written as their string form, or null if unset, and turned back
        // into constants on read.
        output.writeObject((healthStatus == null) ? null : healthStatus.getStringValue());
        output.writeInt(id);
        output.writeObject(inConnectorRef);
        output.writeObject(indexerSet);
        output.writeObject(inheritedDeadline);
        output.writeObject(ownership);
        output.writeInt(percentComplete);
        output.writeObject(performedWork);
        output.writeObject(planReference);
        output.writeObject((projectCategory == null) ? null : projectCategory.getStringValue());
        output.writeObject(riskDescription);
        output.writeObject((riskValue == null) ? null : riskValue.getStringValue());
        output.writeObject(statusDescription);
        output.writeObject(totalWork);
        output.writeObject(totalWorkCost);
    }

    /**
     * Lets a subclass write only the inherited workflow state and skip this class's fields.
     */
    protected void super_writeExternal_ProjectActivity(ObjectOutput output) throws IOException {
        super.writeExternal(output);
    }

    /**
     * Reads the version tag and hands the rest of the stream to readVersion as a non-nested read,
     * so the superclass state is read as well.
     */
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long serId = input.readLong();
        readVersion((ProjectActivity) this, input, serId, false, false);
    }

    /**
     * Lets a subclass read only the inherited workflow state through this class.
     */
    protected void super_readExternal_ProjectActivity(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
    }

    /**
     * Maps each field to a named column after the superclass columns. Each null value-type field
     * is stored as 0 or 0.0, and each enumerated field as toString() or null.
     */
    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        // A null deadline becomes 0, and readExternal rebuilds it as a TimeToElapse of 0. A null
        // deadline therefore reads back as a non-null zero value.
        output.setLong("afterDeadline", (afterDeadline == null) ? 0 : afterDeadline.longValue());
        output.setLong("beforeDeadline", (beforeDeadline == null) ? 0 : beforeDeadline.longValue());
        output.setLong("configuration", (configuration == null) ? 0 : configuration.longValue());
        output.setDouble("currentWorkCost", (currentWorkCost == null) ? 0.0 : currentWorkCost.doubleValue());
        output.setBoolean("enabled", enabled);
        output.setTimestamp("estimatedFinishDate", estimatedFinishDate);
        output.setString("healthStatus", (healthStatus == null) ? null : healthStatus.toString());
        output.setInt("id", id);
        // References and ownership are handed to the store as typed objects, not as scalar
        // columns.
        output.writeObject("inConnectorRef", inConnectorRef, ObjectReference.class, true);
        output.setString("indexerSet", (indexerSet == null) ? null : indexerSet.toString());
        output.setTimestamp("inheritedDeadline", inheritedDeadline);
        output.writeObject("ownership", ownership, Ownership.class, true);
        output.setInt("percentComplete", percentComplete);
        output.setDouble("performedWork", (performedWork == null) ? 0.0 : performedWork.doubleValue());
        output.writeObject("planReference", planReference, ObjectReference.class, true);
        output.setString("projectCategory", (projectCategory == null) ? null : projectCategory.toString());
        output.setString("riskDescription", riskDescription);
        output.setString("riskValue", (riskValue == null) ? null : riskValue.toString());
        output.setString("statusDescription", statusDescription);
        output.setDouble("totalWork", (totalWork == null) ? 0.0 : totalWork.doubleValue());
        output.setDouble("totalWorkCost", (totalWorkCost == null) ? 0.0 : totalWorkCost.doubleValue());
    }

    /**
     * Reads the columns written by writeExternal(PersistentStoreIfc). Value-type fields are always
     * rebuilt as new objects, so after a round trip they are never null even if they were null
     * when written.
     */
    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        // For example, a stored 0 gives new TimeToElapse(0), not null.
        afterDeadline = new TimeToElapse(input.getLong("afterDeadline"));
        beforeDeadline = new TimeToElapse(input.getLong("beforeDeadline"));
        configuration = new ExecutionConfiguration(input.getLong("configuration"));
        currentWorkCost = new Currency(input.getDouble("currentWorkCost"));
        enabled = input.getBoolean("enabled");
        estimatedFinishDate = input.getTimestamp("estimatedFinishDate");
        // Converts the stored string back to a constant. If the column is null, the field keeps
        // its current value.
        String healthStatusString = input.getString("healthStatus");
        if (healthStatusString != null) {
            // Tries the constraint registered for this class and property first.
            healthStatus = (ProjectHealthStatus) ClassInfo.getConstrainedEnum(this.getClass(), 
                                                                              "healthStatus", 
                                                                              healthStatusString);
            // If no constrained value matches, falls back to the type's own lookup by string.
            if (healthStatus == null) {
                healthStatus = ProjectHealthStatus.toProjectHealthStatus(healthStatusString);
            }
        }
        id = input.getInt("id");
        inConnectorRef = (ObjectReference) input.readObject("inConnectorRef", inConnectorRef, ObjectReference.class, true);
        // Built from the stored string even when the column is null.
        indexerSet = new IndexerSet(input.getString("indexerSet"));
        inheritedDeadline = input.getTimestamp("inheritedDeadline");
        ownership = (Ownership) input.readObject("ownership", ownership, Ownership.class, true);
        percentComplete = input.getInt("percentComplete");
        performedWork = new Work(input.getDouble("performedWork"));
        planReference = (ObjectReference) input.readObject("planReference", planReference, ObjectReference.class, true);
        // Uses the same string-to-constant lookup as healthStatus. A null column leaves the
        // category at its current value, such as the default set by the field initializer.
        String projectCategoryString = input.getString("projectCategory");
        if ((projectCategoryString != null)) {
            projectCategory = (ProjectCategory) ClassInfo.getConstrainedEnum(this.getClass(), 
                                                                             "projectCategory", 
                                                                             projectCategoryString);
            if (projectCategory == null) {
                projectCategory = ProjectCategory.toProjectCategory(projectCategoryString);
            }
        }
        riskDescription = input.getString("riskDescription");
        String riskValueString = input.getString("riskValue");
        if (riskValueString != null) {
            riskValue = (ProjectRiskValue) ClassInfo.getConstrainedEnum(this.getClass(), 
                                                                        "riskValue", 
                                                                        riskValueString);
            if (riskValue == null) {
                riskValue = ProjectRiskValue.toProjectRiskValue(riskValueString);
            }
        }
        statusDescription = input.getString("statusDescription");
        totalWork = new Work(input.getDouble("totalWork"));
        totalWorkCost = new Currency(input.getDouble("totalWorkCost"));
    }

    /**
     * Reader for the current stream layout. It mirrors writeExternal(ObjectOutput) field by field
     * and returns true when done.
     */
    boolean readVersion_3838171420565220054L(ObjectInput input, long localVersionId, boolean nested) throws IOException, ClassNotFoundException {
        // On a nested read the caller has already consumed the superclass state, so it must not be
        // read again here or the stream would fall out of step.
        if (!nested) {
            super.readExternal(input);
        }
        // Each cast must match the type written at the same position. A mismatch throws
        // ClassCastException.
        afterDeadline = (TimeToElapse) input.readObject();
        beforeDeadline = (TimeToElapse) input.readObject();
        configuration = (ExecutionConfiguration) input.readObject();
        currentWorkCost = (Currency) input.readObject();
        enabled = input.readBoolean();
        estimatedFinishDate = (Timestamp) input.readObject();
        // Enumerated strings are decoded through EnumeratedTypeUtil first.
        final String healthStatusString = (String) input.readObject();
        try {
            healthStatus = (ProjectHealthStatus) EnumeratedTypeUtil.toEnumeratedType(healthStatusString);
        } catch (WTInvalidParameterException whatEver) {
            // If EnumeratedTypeUtil rejects the string with WTInvalidParameterException, the
            // type's own toProjectHealthStatus lookup is used.
            healthStatus = ProjectHealthStatus.toProjectHealthStatus(healthStatusString);
        }
        id = input.readInt();
        inConnectorRef = (ObjectReference) input.readObject();
        indexerSet = (IndexerSet) input.readObject();
        inheritedDeadline = (Timestamp) input.readObject();
        ownership = (Ownership) input.readObject();
        percentComplete = input.readInt();
        performedWork = (Work) input.readObject();
        planReference = (ObjectReference) input.readObject();
        final String projectCategoryString = (String) input.readObject();
        try {
            projectCategory = (ProjectCategory) EnumeratedTypeUtil.toEnumeratedType(projectCategoryString);
        } catch (WTInvalidParameterException whatEver) {
            projectCategory = ProjectCategory.toProjectCategory(projectCategoryString);
        }
        riskDescription = (String) input.readObject();
        final String riskValueString = (String) input.readObject();
        try {
            riskValue = (ProjectRiskValue) EnumeratedTypeUtil.toEnumeratedType(riskValueString);
        } catch (WTInvalidParameterException whatEver) {
            riskValue = ProjectRiskValue.toProjectRiskValue(riskValueString);
        }
        statusDescription = (String) input.readObject();
        totalWork = (Work) input.readObject();
        totalWorkCost = (Currency) input.readObject();
        // Returns true to the caller that dispatched on the version tag.
        return true;
    }

    /**
     * Chooses a reader by the stream's version tag. A matching tag uses the current-layout reader,
     * passing superInLastRead as the nested flag.
     */
    protected boolean readVersion(ProjectActivity in, ObjectInput input, long serialVersionUID, boolean rootObject, boolean superInLastRead) throws IOException, ClassNotFoundException {
        if (serialVersionUID == _ProjectActivity.EXTERNALIZATION_VERSION_UID) {
            return readVersion_3838171420565220054L(input, serialVersionUID, superInLastRead);
        } else if (serialVersionUID == EXTERNALIZATION_VERSION_UID) {
            return this.readVersion_3838171420565220054L(input, serialVersionUID, superInLastRead);
        }
        // Any other tag goes to readOldVersion.
        boolean inLastRead = readOldVersion(input, serialVersionUID, rootObject, superInLastRead);
        // an evolved blob read from the datastore has to be written back in the current format
        if (input instanceof PDSObjectInput) {
            // Reached only if readOldVersion returns normally; a PDSObjectInput source then has
            // the rewrite requested.
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }
        return inLastRead;
    }

    /**
     * Gives subclasses access to the superclass version dispatch.
     */
    protected boolean super_readVersion_ProjectActivity(_ProjectActivity in, ObjectInput input, long serialVersionUID, boolean rootObject, boolean superInLastRead) throws IOException, ClassNotFoundException {
        return super.readVersion(in, input, serialVersionUID, rootObject, superInLastRead);
    }

    /**
     * Handles tags that match no known layout. Here it always throws InvalidClassException, so
     * unknown stream versions are not read.
     */
    boolean readOldVersion(ObjectInput input, long serialVersionUID, boolean rootObject, boolean superInLastRead) throws IOException, ClassNotFoundException {
        // The message reports both the stream's tag and the local tag.
        throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + serialVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }
}
