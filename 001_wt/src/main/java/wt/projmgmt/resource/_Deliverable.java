/*
 * Holds the attributes of a deliverable: schedule dates and durations, progress, work and cost
 * figures, health, risk and status values, and references to a plan, a container, an ownership
 * record, an indexer set and a resource. Most fields have plain accessors. A few setters first
 * call a package-visible validate method, which checks the stored string length against an
 * introspected upper limit or checks the referenced class, and throws a veto before the field
 * changes. State is saved and loaded in two ways: a versioned stream with a fixed field order, and
 * named columns through the persistent store interfaces.
 */
package wt.projmgmt.resource;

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
import wt.fc.Item;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.WTStringMap;
import wt.fc.WTStringSet;
import wt.index.IndexerSet;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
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
import wt.projmgmt.admin.ProjectState;
import wt.projmgmt.execution.ExecutionConfiguration;
import wt.projmgmt.execution.ExecutionObject;
import wt.projmgmt.execution.ProjectPlan;
import wt.type.TypeManaged;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;
import wt.workflow.definer.TimeToElapse;
import wt.workflow.forum.SubjectOfForum;

/**
 * Instances must also be Deliverable objects, because readExternal casts this to Deliverable and
 * CLASSNAME names Deliverable. Introspection, display names and the conceptual class name
 * therefore all describe Deliverable rather than this abstract class.
 */
public abstract class _Deliverable extends Item
  implements ExecutionObject, SubjectOfActionItem,
             SubjectOfForum, TypeManaged, Externalizable
{
    /**
     * Stays at 1. Whether a stream's field layout can be read is decided by
     * EXTERNALIZATION_VERSION_UID, which writeExternal writes ahead of the field data.
     */
    static final long serialVersionUID = 1L;

    static final String RESOURCE = "wt.projmgmt.resource.resourceResource";

    /**
     * Used as the key for WTIntrospector lookups, as the class part of PropertyDisplayName in veto
     * messages and as the class named in InvalidClassException.
     */
    static final String CLASSNAME = Deliverable.class.getName();

    /**
     * Names the property both in the introspection descriptor lookup and in the
     * PropertyChangeEvent carried by a veto.
     */
    public static final String ATTR_VALUE_MAP = "attrValueMap";

    /**
     * Static cache of the length limit, so all instances share it; -1 means it has not been loaded
     * yet, and attrValueMapValidate fills it on first use.
     */
    static int ATTR_VALUE_MAP_UPPER_LIMIT = -1;

    WTStringMap attrValueMap;

    public WTStringMap getAttrValueMap()
    {
        return attrValueMap;
    }

    public void setAttrValueMap(WTStringMap attrValueMap)
        throws WTPropertyVetoException
    {
        // Validation runs before the assignment, so a rejected map leaves the previous value in
        // place and the veto event can report both the old and the proposed map.
        attrValueMapValidate(attrValueMap);
        this.attrValueMap = attrValueMap;
    }

    /**
     * Loads the limit from the class metadata if needed, then measures the map's toString form,
     * which is the same string writeExternal(PersistentStoreIfc) stores in the attrValueMap
     * column. The message argument is the smaller of the limit and DB_MAX_SQL_STRING_SIZE /
     * DB_MAX_BYTES_PER_CHAR. For example, with a limit of 4000 and a quotient of 1333, the message
     * reports 1333.
     */
    void attrValueMapValidate(WTStringMap attrValueMap)
        throws WTPropertyVetoException
    {
        // Any value below 1 triggers a load, not just the initial -1. A positive cached limit
        // skips introspection on later calls, but a descriptor that yields 0 would be looked up
        // again on every call.
        if(ATTR_VALUE_MAP_UPPER_LIMIT < 1)
        {
            try
            {
                // Reads the "UpperLimit" value from Deliverable's descriptor for this property and
                // unboxes it as an Integer. Only WTIntrospectionException is caught here; any
                // other exception propagates to the setter's caller.
                ATTR_VALUE_MAP_UPPER_LIMIT = ((Integer) WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor(ATTR_VALUE_MAP).getValue("UpperLimit")).intValue();
            }
            catch(WTIntrospectionException e)
            {
                // fall back to a limit of 4000 characters
                ATTR_VALUE_MAP_UPPER_LIMIT = '\u0FA0';
            }
        }
        // A null map is always accepted. Otherwise the length check decides, and a failure raises
        // message key "20" from the introspection resource with the property's display name and
        // the effective limit.
        if(attrValueMap != null && !PersistenceHelper.checkStoredLength(attrValueMap.toString(), ATTR_VALUE_MAP_UPPER_LIMIT, true))
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20", new Object[] {
                new PropertyDisplayName(CLASSNAME, ATTR_VALUE_MAP), String.valueOf(Math.min(ATTR_VALUE_MAP_UPPER_LIMIT, PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR))
            }, new PropertyChangeEvent(this, ATTR_VALUE_MAP, this.attrValueMap, attrValueMap));
    }

    public static final String DEADLINE = "deadline";

    Timestamp deadline;

    public Timestamp getDeadline()
    {
        return deadline;
    }

    /**
     * No validation is done, so any timestamp, including null, is stored as given.
     */
    public void setDeadline(Timestamp deadline)
    {
        this.deadline = deadline;
    }

    public static final String DESCRIPTION = "description";

    static int DESCRIPTION_UPPER_LIMIT = -1;

    String description;

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public static final String DURATION = "duration";

    TimeToElapse duration;

    public TimeToElapse getDuration()
    {
        return duration;
    }

    public void setDuration(TimeToElapse duration)
    {
        this.duration = duration;
    }

    public static final String END_TIME = "endTime";

    Timestamp endTime;

    public Timestamp getEndTime()
    {
        return endTime;
    }

    public void setEndTime(Timestamp endTime)
    {
        this.endTime = endTime;
    }

    public static final String EVENT_LIST = "eventList";

    static int EVENT_LIST_UPPER_LIMIT = -1;

    WTStringSet eventList;

    public WTStringSet getEventList()
    {
        return eventList;
    }

    public void setEventList(WTStringSet eventList)
        throws WTPropertyVetoException
    {
        // Same order as in setAttrValueMap: the check comes first, so a too-long set never
        // replaces the current one.
        eventListValidate(eventList);
        this.eventList = eventList;
    }

    void eventListValidate(WTStringSet eventList)
        throws WTPropertyVetoException
    {
        // Follows the same lazy-load pattern as attrValueMapValidate; on an introspection failure
        // the fallback limit is 4000.
        if(EVENT_LIST_UPPER_LIMIT < 1)
        {
            try
            {
                EVENT_LIST_UPPER_LIMIT = ((Integer) WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor(EVENT_LIST).getValue("UpperLimit")).intValue();
            }
            catch(WTIntrospectionException e)
            {
                EVENT_LIST_UPPER_LIMIT = 4000;
            }
        }
        // Measures the toString form of the set, which is the string stored in the eventList
        // column; a null set passes.
        if(eventList != null && !PersistenceHelper.checkStoredLength(eventList.toString(), EVENT_LIST_UPPER_LIMIT, true))
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20", new Object[] {
                new PropertyDisplayName(CLASSNAME, EVENT_LIST), String.valueOf(Math.min(EVENT_LIST_UPPER_LIMIT, PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR))
            }, new PropertyChangeEvent(this, EVENT_LIST, this.eventList, eventList));
    }

    public static final String EXECUTION_STATE = "executionState";

    ProjectState executionState;

    public ProjectState getExecutionState()
    {
        return executionState;
    }

    public void setExecutionState(ProjectState executionState)
    {
        this.executionState = executionState;
    }

    public static final String NAME = "name";

    static int NAME_UPPER_LIMIT = -1;

    String name;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public static final String PROJECT_DELIVERABLE = "projectDeliverable";

    /**
     * Defaults to false; both read paths overwrite it from the stored boolean.
     */
    boolean projectDeliverable;

    public boolean isProjectDeliverable()
    {
        return projectDeliverable;
    }

    public void setProjectDeliverable(boolean projectDeliverable)
    {
        this.projectDeliverable = projectDeliverable;
    }

    public static final String RESOURCE_REF = "resourceRef";

    ObjectReference resourceRef;

    public ObjectReference getResourceRef()
    {
        return resourceRef;
    }

    public void setResourceRef(ObjectReference resourceRef)
        throws WTPropertyVetoException
    {
        // resourceRefValidate has an empty body, so this setter accepts any reference, including
        // null.
        resourceRefValidate(resourceRef);
        this.resourceRef = resourceRef;
    }

    void resourceRefValidate(ObjectReference resourceRef)
        throws WTPropertyVetoException
    {
    }

    public static final String START_TIME = "startTime";

    Timestamp startTime;

    public Timestamp getStartTime()
    {
        return startTime;
    }

    public void setStartTime(Timestamp startTime)
    {
        this.startTime = startTime;
    }

    public static final String TARGET_CONFIGURATION = "targetConfiguration";

    static int TARGET_CONFIGURATION_UPPER_LIMIT = -1;

    String targetConfiguration;

    public String getTargetConfiguration()
    {
        return targetConfiguration;
    }

    public void setTargetConfiguration(String targetConfiguration)
        throws WTPropertyVetoException
    {
        // The validator runs first; a null configuration string passes, and a non-null one is
        // measured directly, since toString of a String is the string itself.
        targetConfigurationValidate(targetConfiguration);
        this.targetConfiguration = targetConfiguration;
    }

    void targetConfigurationValidate(String targetConfiguration)
        throws WTPropertyVetoException
    {
        // Same lazy limit load as the other validators, with 4000 as the fallback when
        // introspection fails.
        if(TARGET_CONFIGURATION_UPPER_LIMIT < 1)
        {
            try
            {
                TARGET_CONFIGURATION_UPPER_LIMIT = ((Integer) WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor(TARGET_CONFIGURATION).getValue("UpperLimit")).intValue();
            }
            catch(WTIntrospectionException e)
            {
                TARGET_CONFIGURATION_UPPER_LIMIT = 4000;
            }
        }
        if(targetConfiguration != null && !PersistenceHelper.checkStoredLength(targetConfiguration.toString(), TARGET_CONFIGURATION_UPPER_LIMIT, true))
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20", new Object[] {
                new PropertyDisplayName(CLASSNAME, TARGET_CONFIGURATION), String.valueOf(Math.min(TARGET_CONFIGURATION_UPPER_LIMIT, PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR))
            }, new PropertyChangeEvent(this, TARGET_CONFIGURATION, this.targetConfiguration, targetConfiguration));
    }

    public static final String PLAN = "plan";

    public static final String PLAN_REFERENCE = "planReference";

    ObjectReference planReference;

    /**
     * Resolves the plan through the reference on every call; returns null only when no reference
     * is held. The cast depends on the held reference's class, which planReferenceValidate checks
     * only on the setter path, not on the read paths.
     */
    public ProjectPlan getPlan()
    {
        if(planReference != null)
            return (ProjectPlan) planReference.getObject();
        else
            return null;
    }

    public ObjectReference getPlanReference()
    {
        return planReference;
    }

    /**
     * A null plan becomes a null reference, which planReferenceValidate rejects, so setPlan(null)
     * throws a veto instead of clearing the field.
     */
    public void setPlan(ProjectPlan plan)
        throws WTPropertyVetoException, WTException
    {
        setPlanReference(plan != null ? ObjectReference.newObjectReference(plan) : null);
    }

    public void setPlanReference(ObjectReference planReference)
        throws WTPropertyVetoException
    {
        planReferenceValidate(planReference);
        this.planReference = planReference;
    }

    /**
     * Applies two rules in order. A null reference, or one with no referenced class, raises key
     * "22" (value required). A referenced class not assignable to ProjectPlan raises key "35",
     * naming ObjectReference. In both events the current value is passed as both the old and the
     * new value.
     */
    void planReferenceValidate(ObjectReference planReference)
        throws WTPropertyVetoException
    {
        if(planReference == null || planReference.getReferencedClass() == null)
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "22", new Object[] {
                new PropertyDisplayName(CLASSNAME, PLAN_REFERENCE)
            }, new PropertyChangeEvent(this, PLAN_REFERENCE, this.planReference, this.planReference));
        // Reaching this test means the reference and its class are already non-null, so only the
        // type check matters here.
        if(planReference != null && planReference.getReferencedClass() != null && !ProjectPlan.class.isAssignableFrom(planReference.getReferencedClass()))
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "35", new Object[] {
                new PropertyDisplayName(CLASSNAME, PLAN_REFERENCE), "ObjectReference"
            }, new PropertyChangeEvent(this, PLAN_REFERENCE, this.planReference, this.planReference));
        else
            return;
    }

    TimeToElapse afterDeadline;

    public TimeToElapse getAfterDeadline()
    {
        return afterDeadline;
    }

    public void setAfterDeadline(TimeToElapse afterDeadline)
    {
        this.afterDeadline = afterDeadline;
    }

    TimeToElapse beforeDeadline;

    public TimeToElapse getBeforeDeadline()
    {
        return beforeDeadline;
    }

    public void setBeforeDeadline(TimeToElapse beforeDeadline)
    {
        this.beforeDeadline = beforeDeadline;
    }

    ExecutionConfiguration configuration;

    public ExecutionConfiguration getConfiguration()
    {
        return configuration;
    }

    public void setConfiguration(ExecutionConfiguration configuration)
    {
        this.configuration = configuration;
    }

    Currency currentWorkCost;

    public Currency getCurrentWorkCost()
    {
        return currentWorkCost;
    }

    public void setCurrentWorkCost(Currency currentWorkCost)
    {
        this.currentWorkCost = currentWorkCost;
    }

    /**
     * Starts as true on a new object; both read paths replace it with the stored value.
     */
    boolean enabled = true;

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    Timestamp estimatedFinishDate;

    public Timestamp getEstimatedFinishDate()
    {
        return estimatedFinishDate;
    }

    public void setEstimatedFinishDate(Timestamp estimatedFinishDate)
    {
        this.estimatedFinishDate = estimatedFinishDate;
    }

    ProjectHealthStatus healthStatus;

    public ProjectHealthStatus getHealthStatus()
    {
        return healthStatus;
    }

    public void setHealthStatus(ProjectHealthStatus healthStatus)
    {
        this.healthStatus = healthStatus;
    }

    Timestamp inheritedDeadline;

    public Timestamp getInheritedDeadline()
    {
        return inheritedDeadline;
    }

    public void setInheritedDeadline(Timestamp inheritedDeadline)
    {
        this.inheritedDeadline = inheritedDeadline;
    }

    /**
     * No range check is applied, so values below 0 or above 100 are stored unchanged.
     */
    int percentComplete = 0;

    public int getPercentComplete()
    {
        return percentComplete;
    }

    public void setPercentComplete(int percentComplete)
    {
        this.percentComplete = percentComplete;
    }

    Work performedWork;

    public Work getPerformedWork()
    {
        return performedWork;
    }

    public void setPerformedWork(Work performedWork)
    {
        this.performedWork = performedWork;
    }

    /**
     * Starts as the default category. readExternal(PersistentRetrieveIfc) reassigns it only when
     * the projectCategory column is non-null, so a null column keeps this default.
     */
    ProjectCategory projectCategory = ProjectCategory.getProjectCategoryDefault();

    public ProjectCategory getProjectCategory()
    {
        return projectCategory;
    }

    public void setProjectCategory(ProjectCategory projectCategory)
    {
        this.projectCategory = projectCategory;
    }

    static int RISK_DESCRIPTION_UPPER_LIMIT = -1;

    String riskDescription;

    public String getRiskDescription()
    {
        return riskDescription;
    }

    public void setRiskDescription(String riskDescription)
    {
        this.riskDescription = riskDescription;
    }

    ProjectRiskValue riskValue;

    public ProjectRiskValue getRiskValue()
    {
        return riskValue;
    }

    public void setRiskValue(ProjectRiskValue riskValue)
    {
        this.riskValue = riskValue;
    }

    static int STATUS_DESCRIPTION_UPPER_LIMIT = -1;

    String statusDescription;

    public String getStatusDescription()
    {
        return statusDescription;
    }

    public void setStatusDescription(String statusDescription)
    {
        this.statusDescription = statusDescription;
    }

    Work totalWork;

    public Work getTotalWork()
    {
        return totalWork;
    }

    public void setTotalWork(Work totalWork)
    {
        this.totalWork = totalWork;
    }

    Currency totalWorkCost;

    public Currency getTotalWorkCost()
    {
        return totalWorkCost;
    }

    public void setTotalWorkCost(Currency totalWorkCost)
    {
        this.totalWorkCost = totalWorkCost;
    }

    static int EVENT_SET_UPPER_LIMIT = -1;

    WTStringSet eventSet;

    public WTStringSet getEventSet()
    {
        return eventSet;
    }

    public void setEventSet(WTStringSet eventSet)
    {
        this.eventSet = eventSet;
    }

    /**
     * Any NullPointerException is turned into null, whether it comes from a missing container
     * reference or from inside getName.
     */
    public String getContainerName()
    {
        try
        {
            return getContainerReference().getName();
        }
        catch(NullPointerException e)
        {
            return null;
        }
    }

    WTContainerRef containerReference;

    public WTContainer getContainer()
    {
        // Resolves the container through the reference on each call; returns null when no
        // reference is held.
        return containerReference != null ? (WTContainer) containerReference.getObject() : null;
    }

    public WTContainerRef getContainerReference()
    {
        return containerReference;
    }

    public void setContainer(WTContainer container)
        throws WTPropertyVetoException, WTException
    {
        // A null container produces a null reference, which containerReferenceValidate rejects, so
        // this setter cannot clear the container.
        setContainerReference(container != null ? WTContainerRef.newWTContainerRef(container) : null);
    }

    public void setContainerReference(WTContainerRef containerReference)
        throws WTPropertyVetoException
    {
        containerReferenceValidate(containerReference);
        this.containerReference = containerReference;
    }

    /**
     * Same two checks as planReferenceValidate: a missing reference or referenced class gives key
     * "22", and a class not assignable to WTContainer gives key "35", naming WTContainerRef.
     */
    void containerReferenceValidate(WTContainerRef containerReference)
        throws WTPropertyVetoException
    {
        if(containerReference == null || containerReference.getReferencedClass() == null)
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "22", new Object[] {
                new PropertyDisplayName(CLASSNAME, "containerReference")
            }, new PropertyChangeEvent(this, "containerReference", this.containerReference, this.containerReference));
        if(containerReference != null && containerReference.getReferencedClass() != null && !WTContainer.class.isAssignableFrom(containerReference.getReferencedClass()))
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "35", new Object[] {
                new PropertyDisplayName(CLASSNAME, "containerReference"), "WTContainerRef"
            }, new PropertyChangeEvent(this, "containerReference", this.containerReference, this.containerReference));
        else
            return;
    }

    Ownership ownership;

    public Ownership getOwnership()
    {
        return ownership;
    }

    public void setOwnership(Ownership ownership)
    {
        this.ownership = ownership;
    }

    static int INDEXER_SET_UPPER_LIMIT = -1;

    IndexerSet indexerSet;

    public IndexerSet getIndexerSet()
    {
        return indexerSet;
    }

    public void setIndexerSet(IndexerSet indexerSet)
    {
        this.indexerSet = indexerSet;
    }

    /**
     * Returns CLASSNAME unless a subclass overrides this method, so getClassInfo and getType look
     * up Deliverable's metadata even for more derived objects.
     */
    public String getConceptualClassname()
    {
        return CLASSNAME;
    }

    public ClassInfo getClassInfo()
        throws WTIntrospectionException
    {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    /**
     * Returns the introspected display name. If introspection fails, it falls back to
     * WTStringUtilities.tail applied to the class name with '.', so the caller still gets a string
     * rather than an exception.
     */
    public String getType()
    {
        try
        {
            return getClassInfo().getDisplayName();
        }
        catch(WTIntrospectionException e)
        {
            return WTStringUtilities.tail(getConceptualClassname(), '.');
        }
    }

    /**
     * Written first in the stream and compared by readVersion. If the field order in writeExternal
     * changes, this value and the matching readVersion method must change with it, or old streams
     * will be misread.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 1351535000081065449L;

    /**
     * Stream layout: the version long, then Item's state, then this class's fields in alphabetical
     * order. Booleans and percentComplete use primitive writes, and enumerated fields are written
     * as their string values. readVersion1351535000081065449L must read the fields in exactly this
     * order and with the same kinds of calls.
     */
    public void writeExternal(ObjectOutput output)
        throws IOException
    {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(afterDeadline);
        output.writeObject(attrValueMap);
        output.writeObject(beforeDeadline);
        output.writeObject(configuration);
        output.writeObject(containerReference);
        output.writeObject(currentWorkCost);
        output.writeObject(deadline);
        output.writeObject(description);
        output.writeObject(duration);
        output.writeBoolean(enabled);
        output.writeObject(endTime);
        output.writeObject(estimatedFinishDate);
        output.writeObject(eventList);
        output.writeObject(eventSet);
        // Each enumerated field is written as its getStringValue result, or null when unset; on
        // reading, the string is turned back into a value through EnumeratedTypeUtil.
        output.writeObject(executionState != null ? executionState.getStringValue() : null);
        output.writeObject(healthStatus != null ? healthStatus.getStringValue() : null);
        output.writeObject(indexerSet);
        output.writeObject(inheritedDeadline);
        output.writeObject(name);
        output.writeObject(ownership);
        output.writeInt(percentComplete);
        output.writeObject(performedWork);
        output.writeObject(planReference);
        output.writeObject(projectCategory != null ? projectCategory.getStringValue() : null);
        output.writeBoolean(projectDeliverable);
        output.writeObject(resourceRef);
        output.writeObject(riskDescription);
        output.writeObject(riskValue != null ? riskValue.getStringValue() : null);
        output.writeObject(startTime);
        output.writeObject(statusDescription);
        output.writeObject(targetConfiguration);
        output.writeObject(totalWork);
        output.writeObject(totalWorkCost);
    }

    /**
     * Calls Item's writeExternal directly, writing only the superclass state and none of this
     * class's fields or its version long.
     */
    protected void super_writeExternal_Deliverable(ObjectOutput output)
        throws IOException
    {
        super.writeExternal(output);
    }

    /**
     * Reads the version long first. Passing false for both disableVersioning and strictlyExternal
     * means the current-version reader also restores Item's state.
     */
    public void readExternal(ObjectInput input)
        throws IOException, ClassNotFoundException
    {
        long localExternalizationVersionUID = input.readLong();
        readVersion((Deliverable) this, input, localExternalizationVersionUID, false, false);
    }

    /**
     * Calls Item's readExternal directly, restoring only superclass state without reading a
     * version long or this class's fields.
     */
    protected void super_readExternal_Deliverable(ObjectInput input)
        throws IOException, ClassNotFoundException
    {
        super.readExternal(input);
    }

    /**
     * Writes Item's columns first, then one named column per field. Null numeric wrappers are
     * stored as 0 or 0.0, so a round trip turns them into non-null values. For example, a null
     * afterDeadline is saved as 0 and comes back as new TimeToElapse(0).
     */
    public void writeExternal(PersistentStoreIfc store)
        throws SQLException, DatastoreException
    {
        super.writeExternal(store);
        store.setLong("afterDeadline", afterDeadline != null ? afterDeadline.longValue() : 0L);
        store.setString("attrValueMap", attrValueMap != null ? attrValueMap.toString() : null);
        store.setLong("beforeDeadline", beforeDeadline != null ? beforeDeadline.longValue() : 0L);
        store.setLong("configuration", configuration != null ? configuration.longValue() : 0L);
        // Reference fields go through store.writeObject with their declared class rather than a
        // scalar column setter.
        store.writeObject("containerReference", containerReference, WTContainerRef.class, true);
        store.setDouble("currentWorkCost", currentWorkCost != null ? currentWorkCost.doubleValue() : 0.0D);
        store.setTimestamp("deadline", deadline);
        store.setString("description", description);
        store.setLong("duration", duration != null ? duration.longValue() : 0L);
        store.setBoolean("enabled", enabled);
        store.setTimestamp("endTime", endTime);
        store.setTimestamp("estimatedFinishDate", estimatedFinishDate);
        store.setString("eventList", eventList != null ? eventList.toString() : null);
        store.setString("eventSet", eventSet != null ? eventSet.toString() : null);
        // Enumerated columns take the value's toString form, whereas the stream path uses
        // getStringValue.
        store.setString("executionState", executionState != null ? executionState.toString() : null);
        store.setString("healthStatus", healthStatus != null ? healthStatus.toString() : null);
        store.setString("indexerSet", indexerSet != null ? indexerSet.toString() : null);
        store.setTimestamp("inheritedDeadline", inheritedDeadline);
        store.setString("name", name);
        store.writeObject("ownership", ownership, Ownership.class, true);
        store.setInt("percentComplete", percentComplete);
        store.setDouble("performedWork", performedWork != null ? performedWork.doubleValue() : 0.0D);
        store.writeObject("planReference", planReference, ObjectReference.class, true);
        store.setString("projectCategory", projectCategory != null ? projectCategory.toString() : null);
        store.setBoolean("projectDeliverable", projectDeliverable);
        store.writeObject("resourceRef", resourceRef, ObjectReference.class, true);
        store.setString("riskDescription", riskDescription);
        store.setString("riskValue", riskValue != null ? riskValue.toString() : null);
        store.setTimestamp("startTime", startTime);
        store.setString("statusDescription", statusDescription);
        store.setString("targetConfiguration", targetConfiguration);
        store.setDouble("totalWork", totalWork != null ? totalWork.doubleValue() : 0.0D);
        store.setDouble("totalWorkCost", totalWorkCost != null ? totalWorkCost.doubleValue() : 0.0D);
    }

    /**
     * Reads Item's columns first, then each field from its named column. Numeric wrapper fields
     * are always rebuilt as new objects, so they are never left null. Enumerated columns are
     * assigned only when the column holds a non-null string; otherwise the field keeps its
     * existing value.
     */
    public void readExternal(PersistentRetrieveIfc store)
        throws SQLException, DatastoreException
    {
        super.readExternal(store);
        afterDeadline = new TimeToElapse(store.getLong("afterDeadline"));
        attrValueMap = new WTStringMap(store.getString("attrValueMap"));
        beforeDeadline = new TimeToElapse(store.getLong("beforeDeadline"));
        configuration = new ExecutionConfiguration(store.getLong("configuration"));
        // Passes the current field value along with the column name and class to store.readObject,
        // and casts the result back to the field type.
        containerReference = (WTContainerRef) store.readObject("containerReference", containerReference, WTContainerRef.class, true);
        currentWorkCost = new Currency(store.getDouble("currentWorkCost"));
        deadline = store.getTimestamp("deadline");
        description = store.getString("description");
        duration = new TimeToElapse(store.getLong("duration"));
        enabled = store.getBoolean("enabled");
        endTime = store.getTimestamp("endTime");
        estimatedFinishDate = store.getTimestamp("estimatedFinishDate");
        eventList = new WTStringSet(store.getString("eventList"));
        eventSet = new WTStringSet(store.getString("eventSet"));
        // tempStr is reused for each enumerated column below.
        String tempStr = store.getString("executionState");
        if(tempStr != null)
        {
            // First tries the constrained-enum lookup for this runtime class and property name. If
            // that returns null, it falls back to ProjectState.toProjectState on the same string.
            executionState =  (ProjectState) ClassInfo.getConstrainedEnum(this.getClass(), EXECUTION_STATE, tempStr);
            if(executionState == null)
                executionState = ProjectState.toProjectState(tempStr);
        }
        tempStr = store.getString("healthStatus");
        if(tempStr != null)
        {
            // Same two-step lookup for health status, using the literal property name
            // "healthStatus".
            healthStatus =  (ProjectHealthStatus) ClassInfo.getConstrainedEnum(this.getClass(), "healthStatus", tempStr);
            if(healthStatus == null)
                healthStatus = ProjectHealthStatus.toProjectHealthStatus(tempStr);
        }
        indexerSet = new IndexerSet(store.getString("indexerSet"));
        inheritedDeadline = store.getTimestamp("inheritedDeadline");
        name = store.getString("name");
        ownership = (Ownership) store.readObject("ownership", ownership, Ownership.class, true);
        percentComplete = store.getInt("percentComplete");
        performedWork = new Work(store.getDouble("performedWork"));
        planReference = (ObjectReference) store.readObject("planReference", planReference, ObjectReference.class, true);
        tempStr = store.getString("projectCategory");
        if(tempStr != null)
        {
            // The default category set at construction is replaced only here, when the stored
            // string is non-null.
            projectCategory =  (ProjectCategory) ClassInfo.getConstrainedEnum(this.getClass(), "projectCategory", tempStr);
            if(projectCategory == null)
                projectCategory = ProjectCategory.toProjectCategory(tempStr);
        }
        projectDeliverable = store.getBoolean("projectDeliverable");
        resourceRef = (ObjectReference) store.readObject("resourceRef", resourceRef, ObjectReference.class, true);
        riskDescription = store.getString("riskDescription");
        tempStr = store.getString("riskValue");
        if(tempStr != null)
        {
            riskValue =  (ProjectRiskValue) ClassInfo.getConstrainedEnum(this.getClass(), "riskValue", tempStr);
            if(riskValue == null)
                riskValue = ProjectRiskValue.toProjectRiskValue(tempStr);
        }
        startTime = store.getTimestamp("startTime");
        statusDescription = store.getString("statusDescription");
        targetConfiguration = store.getString("targetConfiguration");
        totalWork = new Work(store.getDouble("totalWork"));
        totalWorkCost = new Currency(store.getDouble("totalWorkCost"));
    }

    /**
     * Reads the layout written by writeExternal(ObjectOutput), after the version long has been
     * consumed. strictlyExternal true skips Item's state. Each enumerated field's string is first
     * resolved through EnumeratedTypeUtil, and on WTInvalidParameterException through the type's
     * own converter. It always returns true once every field is read.
     */
    boolean readVersion1351535000081065449L(ObjectInput input, long localExternalizationVersionUID, boolean strictlyExternal)
        throws IOException, ClassNotFoundException
    {
        if(!strictlyExternal)
            super.readExternal(input);
        afterDeadline = (TimeToElapse) input.readObject();
        attrValueMap = (WTStringMap) input.readObject();
        beforeDeadline = (TimeToElapse) input.readObject();
        configuration = (ExecutionConfiguration) input.readObject();
        containerReference = (WTContainerRef) input.readObject();
        currentWorkCost = (Currency) input.readObject();
        deadline = (Timestamp) input.readObject();
        description = (String) input.readObject();
        duration = (TimeToElapse) input.readObject();
        // Primitive reads must stay at the same positions as writeBoolean and writeInt in
        // writeExternal; using readObject here would break the stream alignment.
        enabled = input.readBoolean();
        endTime = (Timestamp) input.readObject();
        estimatedFinishDate = (Timestamp) input.readObject();
        eventList = (WTStringSet) input.readObject();
        eventSet = (WTStringSet) input.readObject();
        String tempStr1 = (String) input.readObject();
        try
        {
            // Resolved from the string written by getStringValue; if EnumeratedTypeUtil rejects
            // it, ProjectState.toProjectState is tried next.
            executionState = (ProjectState) EnumeratedTypeUtil.toEnumeratedType(tempStr1);
        }
        catch(WTInvalidParameterException e2)
        {
            executionState = ProjectState.toProjectState(tempStr1);
        }
        tempStr1 = (String) input.readObject();
        try
        {
            healthStatus = (ProjectHealthStatus) EnumeratedTypeUtil.toEnumeratedType(tempStr1);
        }
        catch(WTInvalidParameterException e2)
        {
            healthStatus = ProjectHealthStatus.toProjectHealthStatus(tempStr1);
        }
        indexerSet = (IndexerSet) input.readObject();
        inheritedDeadline = (Timestamp) input.readObject();
        name = (String) input.readObject();
        ownership = (Ownership) input.readObject();
        percentComplete = input.readInt();
        performedWork = (Work) input.readObject();
        planReference = (ObjectReference) input.readObject();
        tempStr1 = (String) input.readObject();
        try
        {
            projectCategory = (ProjectCategory) EnumeratedTypeUtil.toEnumeratedType(tempStr1);
        }
        catch(WTInvalidParameterException e2)
        {
            projectCategory = ProjectCategory.toProjectCategory(tempStr1);
        }
        projectDeliverable = input.readBoolean();
        resourceRef = (ObjectReference) input.readObject();
        riskDescription = (String) input.readObject();
        tempStr1 = (String) input.readObject();
        try
        {
            riskValue = (ProjectRiskValue) EnumeratedTypeUtil.toEnumeratedType(tempStr1);
        }
        catch(WTInvalidParameterException e2)
        {
            riskValue = ProjectRiskValue.toProjectRiskValue(tempStr1);
        }
        startTime = (Timestamp) input.readObject();
        statusDescription = (String) input.readObject();
        targetConfiguration = (String) input.readObject();
        totalWork = (Work) input.readObject();
        totalWorkCost = (Currency) input.readObject();
        // The current-version path always reports true back through readVersion.
        return true;
    }

    // Reads the current stream layout directly; any other version goes through readOldVersion.
    protected boolean readVersion(Deliverable localEvolvable, ObjectInput input, long localExternalizationVersionUID, boolean disableVersioning, boolean strictlyExternal)
        throws IOException, ClassNotFoundException
    {
        // The current version is read in place and returns the reader's result; no rewrite request
        // is made on this path.
        if(localExternalizationVersionUID == EXTERNALIZATION_VERSION_UID)
            return readVersion1351535000081065449L(input, localExternalizationVersionUID, strictlyExternal);
        if(localExternalizationVersionUID == EXTERNALIZATION_VERSION_UID)
            return ((Deliverable) this).readVersion1351535000081065449L(input, localExternalizationVersionUID, strictlyExternal);
        // As written in this class, readOldVersion always throws, so the lines after this call are
        // reached only when readOldVersion returns normally.
        boolean rewriteOfEvolvedBlobbedObjectRequired = readOldVersion(input, localExternalizationVersionUID, disableVersioning, strictlyExternal);
        // For persisted blob input (PDSObjectInput), the object is flagged through EvolvableHelper
        // so the stored blob can be rewritten in the current layout.
        if(input instanceof PDSObjectInput)
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        return rewriteOfEvolvedBlobbedObjectRequired;
    }

    /**
     * Delegates to Item's readVersion with the same arguments, applying the superclass's version
     * handling instead of this class's.
     */
    protected boolean super_readVersion_Deliverable(_Deliverable localEvolvable, ObjectInput input, long localExternalizationVersionUID, boolean disableVersioning, boolean strictlyExternal)
        throws IOException, ClassNotFoundException
    {
        return super.readVersion(localEvolvable, input, localExternalizationVersionUID, disableVersioning, strictlyExternal);
    }

    /**
     * Rejects every version other than the current one. For example, a stream version of 5
     * produces the message "...externalizationVersionUID=5 local class
     * externalizationVersionUID=1351535000081065449".
     */
    boolean readOldVersion(ObjectInput input, long localExternalizationVersionUID, boolean disableVersioning, boolean strictlyExternal)
        throws IOException, ClassNotFoundException
    {
        throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + localExternalizationVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }

}
