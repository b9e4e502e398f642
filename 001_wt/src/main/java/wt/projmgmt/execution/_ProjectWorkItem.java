/*
 * Holds the project-management state of a workflow work item: planned, overtime, total and
 * performed work, costs, deadlines, health, risk and category enumerations, and container, domain
 * and plan references, on top of the inherited WorkItem data. Most members are plain accessors
 * over package-visible fields, but the container-reference and inherited-domain setters run a
 * validation hook before assigning. State leaves and returns through two channels: an
 * ObjectOutput/ObjectInput stream that begins with a version number and is dispatched through
 * readVersion, and a PersistentStoreIfc/PersistentRetrieveIfc pair that keys each field by a named
 * column. Both channels handle the superclass first, and the stream writer and the versioned
 * reader must list fields in the same order.
 */
package wt.projmgmt.execution;

import java.beans.PropertyChangeEvent;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.Timestamp;

import wt.admin.AdminDomainRef;
import wt.fc.EnumeratedTypeUtil;
import wt.fc.ObjectReference;
import wt.index.IndexerSet;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.projmgmt.admin.ProjectCategory;
import wt.projmgmt.admin.ProjectHealthStatus;
import wt.projmgmt.admin.ProjectRiskValue;
import wt.projmgmt.resource.Currency;
import wt.projmgmt.resource.Work;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.util.WTStringUtilities;
import wt.workflow.definer.TimeToElapse;

public abstract class _ProjectWorkItem extends wt.workflow.work.WorkItem implements wt.projmgmt.execution.ExecutionObject, wt.admin.DomainAdministered, wt.projmgmt.resource.ResourceHolder, java.io.Externalizable
{
	static final long serialVersionUID = 1;
	static final String RESOURCE = "wt.projmgmt.execution.executionResource";
	/**
	 * Names the concrete ProjectWorkItem class, not this abstract base; getConceptualClassname
	 * returns it, so introspection lookups, veto messages and the version-mismatch message all
	 * refer to ProjectWorkItem.
	 */
	static final String CLASSNAME = ProjectWorkItem.class.getName();
	/**
	 * Property-name constants; the same strings are the column keys used by the persistent store
	 * methods further down.
	 */
	public static final String STANDARD_WORK = "standardWork";
	Work standardWork;
	public static final String TOTAL_STANDARD_WORK = "totalStandardWork";
	Work totalStandardWork;
	public static final String OVERTIME_WORK = "overtimeWork";
	Work overtimeWork;
	public static final String TOTAL_OVERTIME_WORK = "totalOvertimeWork";
	Work totalOvertimeWork;
	public static final String REASSIGNED = "reassigned";
	public static final String DESCRIPTION = "description";
	public static final String PLAN = "plan";
	public static final String PLAN_REFERENCE = "planReference";
	/**
	 * Kept as a reference rather than the plan itself; getPlan resolves it through getObject on
	 * every call.
	 */
	ObjectReference planReference;
	TimeToElapse afterDeadline;
	TimeToElapse beforeDeadline;
	ExecutionConfiguration configuration;
	Currency currentWorkCost;
	/**
	 * enabled starts true, percentComplete starts at 0 and projectCategory starts at the
	 * configured default, so a new instance has these values before any read.
	 */
	boolean enabled = true;
	Timestamp estimatedFinishDate;
	ProjectHealthStatus healthStatus;
	Timestamp inheritedDeadline;
	int percentComplete = 0;
	Work performedWork;
	ProjectCategory projectCategory = ProjectCategory.getProjectCategoryDefault();
	static int RISK_DESCRIPTION_UPPER_LIMIT = -1;
	String riskDescription;
	ProjectRiskValue riskValue;
	static int STATUS_DESCRIPTION_UPPER_LIMIT = -1;
	String statusDescription;
	Work totalWork;
	Currency totalWorkCost;
	WTContainerRef containerReference;
	static int INDEXER_SET_UPPER_LIMIT = -1;
	IndexerSet indexerSet;
	boolean inheritedDomain;
	AdminDomainRef domainRef;

	public Work getStandardWork()
	{
		return standardWork;
	}

	public void setStandardWork(Work work)
	{
		standardWork = work;
	}

	public Work getTotalStandardWork()
	{
		return totalStandardWork;
	}

	public void setTotalStandardWork(Work work)
	{
		totalStandardWork = work;
	}

	public Work getOvertimeWork()
	{
		return overtimeWork;
	}

	public void setOvertimeWork(Work work)
	{
		overtimeWork = work;
	}

	public Work getTotalOvertimeWork()
	{
		return totalOvertimeWork;
	}

	public void setTotalOvertimeWork(Work work)
	{
		totalOvertimeWork = work;
	}

	/**
	 * A WTPropertyVetoException from the superclass is absorbed, so the configuration flag is
	 * still updated when the superclass vetoes the change. configuration must be set beforehand,
	 * or the final call throws NullPointerException.
	 */
	@Override
	public void setReassigned(boolean reassigned)
	{
		try
		{
			super.setReassigned(reassigned);
		}
		catch (WTPropertyVetoException wtve)
		{
			;
		}
		configuration.setReassigned(reassigned);
	}

	/**
	 * Turns the superclass's checked veto into an unchecked WTRuntimeException, so callers of this
	 * override need not declare WTPropertyVetoException.
	 */
	@Override
	public void setDescription(String description)
	{
		try
		{
			super.setDescription(description);
		}
		catch (WTPropertyVetoException wtpve)
		{
			throw new WTRuntimeException(wtpve);
		}
	}

	@Override
	public ProjectPlan getPlan()
	{
		// Returns null when no reference is set; otherwise the referenced object is resolved and
		// cast to ProjectPlan.
		return planReference != null ? (ProjectPlan) planReference.getObject() : null;
	}

	public ObjectReference getPlanReference()
	{
		return planReference;
	}

	public void setPlan(ProjectPlan plan)
			throws WTException
	{
		// A non-null plan is wrapped in a new ObjectReference; a null plan clears the reference.
		setPlanReference(plan == null ? null : ObjectReference.newObjectReference(plan));
	}

	public void setPlanReference(ObjectReference ref)
	{
		planReference = ref;
	}

	@Override
	public TimeToElapse getAfterDeadline()
	{
		return afterDeadline;
	}

	@Override
	public void setAfterDeadline(TimeToElapse timetoelapse)
	{
		afterDeadline = timetoelapse;
	}

	@Override
	public TimeToElapse getBeforeDeadline()
	{
		return beforeDeadline;
	}

	@Override
	public void setBeforeDeadline(TimeToElapse timetoelapse)
	{
		beforeDeadline = timetoelapse;
	}

	/**
	 * Provides runtime configuration possibilities for {@link ProjectWorkItem}.
	 *
	 */
	@Override
	public ExecutionConfiguration getConfiguration()
	{
		return configuration;
	}

	/**
	 * Provides runtime configuration possibilities for {@link ProjectWorkItem}.
	 *
	 */
	@Override
	public void setConfiguration(ExecutionConfiguration excon)
	{
		configuration = excon;
	}

	@Override
	public Currency getCurrentWorkCost()
	{
		return currentWorkCost;
	}

	@Override
	public void setCurrentWorkCost(Currency currency)
	{
		currentWorkCost = currency;
	}

	@Override
	public boolean isEnabled()
	{
		return enabled;
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	@Override
	public Timestamp getEstimatedFinishDate()
	{
		return estimatedFinishDate;
	}

	@Override
	public void setEstimatedFinishDate(Timestamp timestamp)
	{
		estimatedFinishDate = timestamp;
	}

	@Override
	public ProjectHealthStatus getHealthStatus()
	{
		return healthStatus;
	}

	@Override
	public void setHealthStatus(ProjectHealthStatus projecthealthstatus)
	{
		healthStatus = projecthealthstatus;
	}

	@Override
	public Timestamp getInheritedDeadline()
	{
		return inheritedDeadline;
	}

	@Override
	public void setInheritedDeadline(Timestamp timestamp)
	{
		inheritedDeadline = timestamp;
	}

	@Override
	public int getPercentComplete()
	{
		return percentComplete;
	}

	@Override
	public void setPercentComplete(int i)
	{
		percentComplete = i;
	}

	@Override
	public Work getPerformedWork()
	{
		return performedWork;
	}

	@Override
	public void setPerformedWork(Work work)
	{
		performedWork = work;
	}

	@Override
	public ProjectCategory getProjectCategory()
	{
		return projectCategory;
	}

	@Override
	public void setProjectCategory(ProjectCategory projectcategory)
	{
		projectCategory = projectcategory;
	}

	@Override
	public String getRiskDescription()
	{
		return riskDescription;
	}

	@Override
	public void setRiskDescription(String s)
	{
		riskDescription = s;
	}

	@Override
	public ProjectRiskValue getRiskValue()
	{
		return riskValue;
	}

	@Override
	public void setRiskValue(ProjectRiskValue projectriskvalue)
	{
		riskValue = projectriskvalue;
	}

	@Override
	public String getStatusDescription()
	{
		return statusDescription;
	}

	@Override
	public void setStatusDescription(String s)
	{
		statusDescription = s;
	}

	@Override
	public Work getTotalWork()
	{
		return totalWork;
	}

	@Override
	public void setTotalWork(Work work)
	{
		totalWork = work;
	}

	@Override
	public Currency getTotalWorkCost()
	{
		return totalWorkCost;
	}

	@Override
	public void setTotalWorkCost(Currency currency)
	{
		totalWorkCost = currency;
	}

	/**
	 * Redundant method for getContainerReference().getName().
	 *
	 */
	@Override
	public String getContainerName()
	{
		// Stays null when no container reference is set. Only a NullPointerException is caught, so
		// any other failure from getName reaches the caller.
		String name = null;
		try
		{
			name = getContainerReference().getName();
		}
		catch (NullPointerException npe)
		{
			;
			// no container reference set
		}
		return name;
	}

	@Override
	public WTContainer getContainer()
	{
		// Resolves the container through the reference on every call, and returns null when there
		// is none.
		return containerReference != null ? (WTContainer) containerReference.getObject() : null;
	}

	@Override
	public WTContainerRef getContainerReference()
	{
		return containerReference;
	}

	public void setContainer(WTContainer container)
			throws WTPropertyVetoException, WTException
	{
		// A null container is passed on as a null reference, which containerReferenceValidate
		// rejects with a veto, so this setter cannot clear the container.
		setContainerReference(container == null ? null : WTContainerRef.newWTContainerRef(container));
	}

	@Override
	public void setContainerReference(WTContainerRef ref)
			throws WTPropertyVetoException
	{
		// Validation runs before the assignment, so a rejected reference leaves the previous one
		// in place.
		containerReferenceValidate(ref);
		containerReference = ref;
	}

	/**
	 * Rejects a null reference, or one with no referenced class, with message key 22. It rejects a
	 * reference whose class is not WTContainer or a subtype with key 35. Either veto carries a
	 * PropertyChangeEvent whose old and new values are both the current field. Example: a
	 * reference to a non-container class passes the first test, fails isAssignableFrom and raises
	 * the key 35 veto.
	 */
	void containerReferenceValidate(WTContainerRef ref)
			throws wt.util.WTPropertyVetoException
	{
		if (ref == null || ref.getReferencedClass() == null)
		{
			throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", "22", new java.lang.Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, "containerReference") }, new PropertyChangeEvent(this, "containerReference", containerReference, containerReference));
		}
		// By this point the reference and its class are known to be non-null, so the outcome rests
		// on the assignability test alone.
		if (ref == null || ref.getReferencedClass() == null || WTContainer.class.isAssignableFrom(ref.getReferencedClass()))
		{
			return;
		}
		throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", "35", new java.lang.Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, "containerReference"), "WTContainerRef" }, new PropertyChangeEvent(this, "containerReference", containerReference, containerReference));
	}

	public IndexerSet getIndexerSet()
	{
		return indexerSet;
	}

	public void setIndexerSet(wt.index.IndexerSet indexerset)
	{
		indexerSet = indexerset;
	}

	@Override
	public boolean isInheritedDomain()
	{
		return inheritedDomain;
	}

	@Override
	public void setInheritedDomain(boolean flag)
			throws WTPropertyVetoException
	{
		// The hook runs before the assignment; its body is empty, so every flag value is accepted.
		inheritedDomainValidate(flag);
		inheritedDomain = flag;
	}

	void inheritedDomainValidate(boolean flag)
			throws wt.util.WTPropertyVetoException
	{
	}

	@Override
	public AdminDomainRef getDomainRef()
	{
		return domainRef;
	}

	@Override
	public void setDomainRef(AdminDomainRef adr)
	{
		domainRef = adr;
	}

	@Override
	public String getConceptualClassname()
	{
		return CLASSNAME;
	}

	/**
	 * Get the WTIntrospector.ClassInfo for this object's conceptual class.
	 *
	 */
	@Override
	public ClassInfo getClassInfo()
			throws WTIntrospectionException
	{
		// The lookup is keyed by the conceptual class name, so a subclass that keeps
		// getConceptualClassname shares ProjectWorkItem's class info.
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}

	/**
	 * Display name of the class, or the short class name if introspection fails.
	 *
	 */
	@Override
	public String getType()
	{
		// Starts as an empty string, but both paths overwrite it before the return.
		String type = "";
		try
		{
			type = getClassInfo().getDisplayName();
		}
		catch (WTIntrospectionException wie)
		{
			// Falls back to the text after the last dot, e.g.
			// "wt.projmgmt.execution.ProjectWorkItem" becomes "ProjectWorkItem".
			type = WTStringUtilities.tail(getConceptualClassname(), '.');
		}
		return type;
	}

	/**
	 * Written at the head of every externalized stream; readVersion compares the first long it
	 * reads against this value to pick a reader.
	 */
	public static final long EXTERNALIZATION_VERSION_UID = 3304210126754362339L;

	@Override
	public void writeExternal(ObjectOutput output)
			throws IOException
	{
		// The version goes out before the superclass data, so readExternal can read it first and
		// then choose how to read everything else.
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		// Fields follow in alphabetical order; readVersion3304210126754362339L must read them in
		// exactly this order and with the matching primitive or object calls.
		output.writeObject(afterDeadline);
		output.writeObject(beforeDeadline);
		output.writeObject(configuration);
		output.writeObject(containerReference);
		output.writeObject(currentWorkCost);
		output.writeObject(domainRef);
		output.writeBoolean(enabled);
		output.writeObject(estimatedFinishDate);
		// Enumerated values go out as their string value, or null, and are turned back into
		// enumerations on read.
		output.writeObject(healthStatus == null ? null : healthStatus.getStringValue());
		output.writeObject(indexerSet);
		output.writeObject(inheritedDeadline);
		output.writeBoolean(inheritedDomain);
		output.writeObject(overtimeWork);
		output.writeInt(percentComplete);
		output.writeObject(performedWork);
		output.writeObject(planReference);
		output.writeObject(projectCategory == null ? null : projectCategory.getStringValue());
		output.writeObject(riskDescription);
		output.writeObject(riskValue == null ? null : riskValue.getStringValue());
		output.writeObject(standardWork);
		output.writeObject(statusDescription);
		output.writeObject(totalOvertimeWork);
		output.writeObject(totalStandardWork);
		output.writeObject(totalWork);
		output.writeObject(totalWorkCost);
	}

	/**
	 * Lets a subclass write only the WorkItem state through this class, without this class's own
	 * fields.
	 */
	protected void super_writeExternal_ProjectWorkItem(ObjectOutput output)
			throws IOException
	{
		super.writeExternal(output);
	}

	@Override
	public void readExternal(ObjectInput input)
			throws IOException, ClassNotFoundException
	{
		// Reads the version, then delegates with passPDS and skipSuper false, so the superclass
		// state is read from the stream as well.
		long version = input.readLong();
		readVersion((ProjectWorkItem) this, input, version, false, false);
	}

	/**
	 * Lets a subclass read only the WorkItem state through this class.
	 */
	protected void super_readExternal_ProjectWorkItem(ObjectInput input)
			throws IOException, ClassNotFoundException
	{
		super.readExternal(input);
	}

	@Override
	public void writeExternal(PersistentStoreIfc pstore)
			throws java.sql.SQLException, wt.pom.DatastoreException
	{
		// Superclass columns are written first. Numeric wrapper fields that are null are stored as
		// 0, so they come back as objects holding 0, not null. Example: a null overtimeWork is
		// written as 0.0 and read back as new Work(0.0).
		super.writeExternal(pstore);
		pstore.setLong("afterDeadline", afterDeadline == null ? 0 : afterDeadline.longValue());
		pstore.setLong("beforeDeadline", beforeDeadline == null ? 0 : beforeDeadline.longValue());
		pstore.setLong("configuration", configuration == null ? 0 : configuration.longValue());
		// Reference fields are stored through writeObject with their declared reference class
		// rather than as a single scalar column.
		pstore.writeObject("containerReference", containerReference, WTContainerRef.class, true);
		pstore.setDouble("currentWorkCost", currentWorkCost == null ? 0 : currentWorkCost.doubleValue());
		pstore.writeObject("domainRef", domainRef, AdminDomainRef.class, true);
		pstore.setBoolean("enabled", enabled);
		pstore.setTimestamp("estimatedFinishDate", estimatedFinishDate);
		// Enumerations are stored through toString() here, while the stream writer uses
		// getStringValue().
		pstore.setString("healthStatus", healthStatus == null ? null : healthStatus.toString());
		// Stored as its string form; readExternal rebuilds it with new IndexerSet(String).
		pstore.setString("indexerSet", indexerSet == null ? null : indexerSet.toString());
		pstore.setTimestamp("inheritedDeadline", inheritedDeadline);
		pstore.setBoolean("inheritedDomain", inheritedDomain);
		pstore.setDouble("overtimeWork", overtimeWork == null ? 0 : overtimeWork.doubleValue());
		pstore.setInt("percentComplete", percentComplete);
		pstore.setDouble("performedWork", performedWork == null ? 0 : performedWork.doubleValue());
		pstore.writeObject("planReference", planReference, ObjectReference.class, true);
		pstore.setString("projectCategory", projectCategory == null ? null : projectCategory.toString());
		pstore.setString("riskDescription", riskDescription);
		pstore.setString("riskValue", riskValue == null ? null : riskValue.toString());
		pstore.setDouble("standardWork", standardWork == null ? 0 : standardWork.doubleValue());
		pstore.setString("statusDescription", statusDescription);
		pstore.setDouble("totalOvertimeWork", totalOvertimeWork == null ? 0 : totalOvertimeWork.doubleValue());
		pstore.setDouble("totalStandardWork", totalStandardWork == null ? 0 : totalStandardWork.doubleValue());
		pstore.setDouble("totalWork", totalWork == null ? 0 : totalWork.doubleValue());
		pstore.setDouble("totalWorkCost", totalWorkCost == null ? 0 : totalWorkCost.doubleValue());
	}

	@Override
	public void readExternal(PersistentRetrieveIfc pstore)
			throws java.sql.SQLException, wt.pom.DatastoreException
	{
		super.readExternal(pstore);
		afterDeadline = new TimeToElapse(pstore.getLong("afterDeadline"));
		beforeDeadline = new TimeToElapse(pstore.getLong("beforeDeadline"));
		// configuration is rebuilt from its stored long, so it is never null after this read; an
		// instance that had a null configuration when stored comes back holding the value for 0.
		configuration = new ExecutionConfiguration(pstore.getLong("configuration"));
		containerReference = (WTContainerRef) pstore.readObject("containerReference", containerReference, WTContainerRef.class, true);
		currentWorkCost = new Currency(pstore.getDouble("currentWorkCost"));
		domainRef = (AdminDomainRef) pstore.readObject("domainRef", domainRef, AdminDomainRef.class, true);
		enabled = pstore.getBoolean("enabled");
		estimatedFinishDate = pstore.getTimestamp("estimatedFinishDate");
		{
			// Parse the attribute
			String attrHealthStatus = pstore.getString("healthStatus");
			// A null column leaves healthStatus unchanged. Otherwise the constrained enumeration
			// registered for the runtime class is tried first, and the type's own converter is
			// used when that lookup returns null.
			if (attrHealthStatus != null)
			{
				healthStatus = (ProjectHealthStatus) ClassInfo.getConstrainedEnum(this.getClass(), "healthStatus", attrHealthStatus);

				if (healthStatus == null)
				{
					healthStatus = ProjectHealthStatus.toProjectHealthStatus(attrHealthStatus);
				}
			}
		}
		// An IndexerSet is built even when the column is null, so indexerSet is never null after
		// this read.
		indexerSet = new IndexerSet(pstore.getString("indexerSet"));
		inheritedDeadline = pstore.getTimestamp("inheritedDeadline");
		inheritedDomain = pstore.getBoolean("inheritedDomain");
		overtimeWork = new Work(pstore.getDouble("overtimeWork"));
		percentComplete = pstore.getInt("percentComplete");
		performedWork = new Work(pstore.getDouble("performedWork"));
		planReference = (ObjectReference) pstore.readObject("planReference", planReference, ObjectReference.class, true);
		{
			// Parse the attribute
			String attrProjectCategory = pstore.getString("projectCategory");
			// A null column keeps the current projectCategory, which on a new instance is the
			// default from the field initializer.
			if (attrProjectCategory != null)
			{
				projectCategory = (ProjectCategory) ClassInfo.getConstrainedEnum(this.getClass(), "projectCategory", attrProjectCategory);

				if (projectCategory == null)
				{
					projectCategory = ProjectCategory.toProjectCategory(attrProjectCategory);
				}
			}
		}
		riskDescription = pstore.getString("riskDescription");
		{
			// Parse the attribute
			String attrRiskValue = pstore.getString("riskValue");
			// Same two-step parse as for healthStatus; a null column keeps the current riskValue.
			if (attrRiskValue != null)
			{
				riskValue = (ProjectRiskValue) ClassInfo.getConstrainedEnum(this.getClass(), "riskValue", attrRiskValue);

				if (riskValue == null)
				{
					riskValue = ProjectRiskValue.toProjectRiskValue(attrRiskValue);
				}
			}
		}
		standardWork = new Work(pstore.getDouble("standardWork"));
		statusDescription = pstore.getString("statusDescription");
		totalOvertimeWork = new Work(pstore.getDouble("totalOvertimeWork"));
		totalStandardWork = new Work(pstore.getDouble("totalStandardWork"));
		totalWork = new Work(pstore.getDouble("totalWork"));
		totalWorkCost = new Currency(pstore.getDouble("totalWorkCost"));
	}

	/**
	 * Reads the current stream layout in the same order writeExternal(ObjectOutput) wrote it.
	 * skipSuper true skips the WorkItem state, for a caller that has already read it. It always
	 * returns true once every field is read.
	 */
	boolean readVersion3304210126754362339L(ObjectInput input, long version, boolean skipSuper)
			throws IOException, ClassNotFoundException
	{
		if (!skipSuper) super.readExternal(input);
		afterDeadline = (TimeToElapse) input.readObject();
		beforeDeadline = (TimeToElapse) input.readObject();
		configuration = (ExecutionConfiguration) input.readObject();
		containerReference = (WTContainerRef) input.readObject();
		currentWorkCost = (Currency) input.readObject();
		domainRef = (AdminDomainRef) input.readObject();
		enabled = input.readBoolean();
		estimatedFinishDate = (Timestamp) input.readObject();
		{
			// Parse the attribute
			String attrHealthStatus = (String) input.readObject();				
			try
			{
				// The generic EnumeratedTypeUtil lookup is tried first; if it rejects the string
				// with WTInvalidParameterException, the health-status converter is tried on the
				// same string.
				healthStatus = (ProjectHealthStatus) EnumeratedTypeUtil.toEnumeratedType(attrHealthStatus);
			}
			catch (WTInvalidParameterException wtex)
			{
				healthStatus = ProjectHealthStatus.toProjectHealthStatus(attrHealthStatus);
			}
		}
		indexerSet = (IndexerSet) input.readObject();
		inheritedDeadline = (Timestamp) input.readObject();
		inheritedDomain = input.readBoolean();
		overtimeWork = (Work) input.readObject();
		percentComplete = input.readInt();
		performedWork = (Work) input.readObject();
		planReference = (ObjectReference) input.readObject();
		{
			// Parse the attribute
			String attrProjectCategory = (String) input.readObject();				
			try
			{
				// Same fallback as health status, using the category converter.
				projectCategory = (ProjectCategory) EnumeratedTypeUtil.toEnumeratedType(attrProjectCategory);
			}
			catch (WTInvalidParameterException wtex)
			{
				projectCategory = ProjectCategory.toProjectCategory(attrProjectCategory);
			}
		}
		riskDescription = (String) input.readObject();
		{
			// Parse the attribute
			String attrRiskValue = (String) input.readObject();				
			try
			{
				// Same fallback as health status, using the risk-value converter.
				riskValue = (ProjectRiskValue) EnumeratedTypeUtil.toEnumeratedType(attrRiskValue);
			}
			catch (WTInvalidParameterException wtex)
			{
				riskValue = ProjectRiskValue.toProjectRiskValue(attrRiskValue);
			}
		}
		standardWork = (Work) input.readObject();
		statusDescription = (String) input.readObject();
		totalOvertimeWork = (Work) input.readObject();
		totalStandardWork = (Work) input.readObject();
		totalWork = (Work) input.readObject();
		totalWorkCost = (Currency) input.readObject();
		return true;
	}

	/**
	 * A stream whose version equals EXTERNALIZATION_VERSION_UID is read with the current-layout
	 * reader. Any other version goes to readOldVersion, which in this class throws
	 * InvalidClassException.
	 */
	protected boolean readVersion(ProjectWorkItem thisObj, ObjectInput input, long version, boolean passPDS, boolean skipSuper)
			throws IOException, ClassNotFoundException
	{
		if ((version == EXTERNALIZATION_VERSION_UID))
		{
			return readVersion3304210126754362339L(input, version, skipSuper);
		}
		else if ((version == EXTERNALIZATION_VERSION_UID))
		{
			return ((ProjectWorkItem) this).readVersion3304210126754362339L(input, version, skipSuper );
		}
		else
		{
			boolean skipOldRead = readOldVersion(input, version, passPDS, skipSuper);
			if (input instanceof PDSObjectInput)
			{
				// Reached only if readOldVersion returns normally; for a PDSObjectInput source it
				// asks EvolvableHelper to rewrite the stored blob after an older layout has been
				// read.
				wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
			}
			return skipOldRead;
		}
	}

	/**
	 * Lets a subclass reach WorkItem's version dispatch through this class.
	 */
	protected boolean super_readVersion_ProjectWorkItem(_ProjectWorkItem thisObj, ObjectInput input, long version, boolean passPDS, boolean skipSuper)
			throws IOException, ClassNotFoundException
	{
		return super.readVersion(thisObj, input, version, passPDS , skipSuper );
	}

	boolean readOldVersion(ObjectInput input, long version, boolean passPDS, boolean skipSuper)
			throws IOException, ClassNotFoundException
	{
// Reports both version numbers, e.g. a stream version of 1 yields "...stream classdesc
// externalizationVersionUID=1 local class externalizationVersionUID=3304210126754362339".
throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
	}
}
