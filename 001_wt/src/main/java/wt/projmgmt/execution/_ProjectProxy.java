/*
 * Holds the state of a project proxy, a workflow activity that also acts as a project node and a
 * workflow requester. It keeps a validated plan reference, deadlines, work and cost amounts,
 * health, risk and category enumerations, ownership, an indexer set and a performer container
 * reference. Almost every setter is a plain assignment; only the plan reference is checked. The
 * state is saved in two ways: a versioned Java externalization stream, and a persistent store
 * keyed by column names. Each reader must take fields in exactly the order its matching writer
 * puts them.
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
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;
import wt.workflow.definer.TimeToElapse;
import wt.workflow.engine.WfActivity;
import wt.workflow.engine.WfContainerReference;
import wt.workflow.engine.WfRequester;

/**
 * ProjectProxy entity.
 */
abstract public class _ProjectProxy extends WfActivity
	implements ProjectNode, WfRequester, Externalizable
{
	static final long serialVersionUID = 1;
	static final String RESOURCE = "wt.projmgmt.execution.executionResource";
	/**
	 * Uses the concrete ProjectProxy name rather than this abstract class, so introspection
	 * lookups, getType and veto messages all report the conceptual class.
	 */
	static final String CLASSNAME = ProjectProxy.class.getName();

	/**
	 * Saved by both persistence paths; the setter takes any reference, null included, without
	 * checks.
	 */
	ObjectReference inConnectorRef;

	public wt.fc.ObjectReference getInConnectorRef(){ 
		return inConnectorRef;
	}

	public void setInConnectorRef(wt.fc.ObjectReference parent){
		this.inConnectorRef = parent;
	}

	/**
	 * Plain int that defaults to 0 and is saved as an int in both formats.
	 */
	int id;

	public int getId(){
		return id;
	}

	public void setId(int id){
		this.id = id;
	}

	/**
	 * Resolves the plan through the stored reference and returns null when no reference is set.
	 */
	public wt.projmgmt.execution.ProjectPlan getPlan(){
		return planReference != null?(wt.projmgmt.execution.ProjectPlan)planReference.getObject():null;
	}

	public wt.fc.ObjectReference getPlanReference(){
		return planReference;
	}

	public void setPlan(wt.projmgmt.execution.ProjectPlan plan)
			throws wt.util.WTPropertyVetoException, WTException
	{
		// Wraps the plan in a new reference; a null plan becomes a null reference, which
		// planReferenceValidate then vetoes, so the plan cannot be cleared this way.
		setPlanReference(plan == null?null:wt.fc.ObjectReference.newObjectReference(plan));
	}

	public void setPlanReference(wt.fc.ObjectReference planReference)
			throws wt.util.WTPropertyVetoException
	{
		// Validation runs before the assignment, so a vetoed value leaves the current reference
		// unchanged.
		planReferenceValidate(planReference);
		this.planReference = planReference;
	}

	/**
	 * Applies two checks in turn, each reported as a WTPropertyVetoException whose event carries
	 * the current reference as both old and new value. The first check uses message key "22" and
	 * the second uses key "35".
	 */
	void planReferenceValidate(wt.fc.ObjectReference newPlanReference)
			throws wt.util.WTPropertyVetoException
	{
		// a missing or not fully persisted reference is rejected
		if ((newPlanReference == null) || (newPlanReference.getReferencedClass() == null))
		{
			throw new WTPropertyVetoException("wt.introspection.introspectionResource",
					"22",
					new Object[]{new PropertyDisplayName(CLASSNAME,"planReference")},
					new PropertyChangeEvent(this, "planReference",
					planReference, planReference));
		}
		// The referenced class must be ProjectPlan or a subtype; a reference whose class is, say,
		// WfActivity fails here with key "35".
		if ((newPlanReference != null) && (newPlanReference.getReferencedClass() != null)
				&& !wt.projmgmt.execution.ProjectPlan.class.isAssignableFrom(newPlanReference.getReferencedClass()))
		{
			throw new WTPropertyVetoException("wt.introspection.introspectionResource",
					"35",
					new Object[]{new PropertyDisplayName(CLASSNAME,"planReference"),"ObjectReference"},
					new PropertyChangeEvent(this, "planReference", planReference,
					planReference));
		}

	}

	/**
	 * Only setPlanReference validates this field; both readExternal paths assign it directly from
	 * the stream or store.
	 */
	ObjectReference planReference;

	public TimeToElapse getAfterDeadline(){
		return afterDeadline;
	}

	public void setAfterDeadline(TimeToElapse afterDeadline){
		this.afterDeadline = afterDeadline;
	}

	TimeToElapse afterDeadline;

	public TimeToElapse getBeforeDeadline(){
		return beforeDeadline;
	}

	public void setBeforeDeadline(TimeToElapse beforeDeadline){
		this.beforeDeadline = beforeDeadline;
	}

	TimeToElapse beforeDeadline;

	public wt.projmgmt.execution.ExecutionConfiguration getConfiguration(){
		return configuration;
	}

	public void setConfiguration(wt.projmgmt.execution.ExecutionConfiguration configuration)
	{
		this.configuration = configuration;
	}

	wt.projmgmt.execution.ExecutionConfiguration configuration;

	public wt.projmgmt.resource.Currency getCurrentWorkCost(){
		return currentWorkCost;
	}

	public void setCurrentWorkCost(wt.projmgmt.resource.Currency currentWorkCost){
		this.currentWorkCost = currentWorkCost;
	}

	wt.projmgmt.resource.Currency currentWorkCost;

	public boolean isEnabled(){
		return enabled;
	}

	public void setEnabled(boolean enabled){
		this.enabled = enabled;
	}

	/**
	 * New objects start enabled; both read paths overwrite this flag.
	 */
	boolean enabled = true;

	public java.sql.Timestamp getEstimatedFinishDate(){
		return estimatedFinishDate;
	}

	public void setEstimatedFinishDate(java.sql.Timestamp estimatedFinishDate){
		this.estimatedFinishDate = estimatedFinishDate;
	}

	java.sql.Timestamp estimatedFinishDate;

	public wt.projmgmt.admin.ProjectHealthStatus getHealthStatus(){
		return healthStatus;
	}

	public void setHealthStatus(wt.projmgmt.admin.ProjectHealthStatus healthStatus){
		this.healthStatus = healthStatus;
	}

	wt.projmgmt.admin.ProjectHealthStatus healthStatus;

	public java.sql.Timestamp getInheritedDeadline(){
		return inheritedDeadline;
	}

	public void setInheritedDeadline(java.sql.Timestamp inheritedDeadline){
		this.inheritedDeadline = inheritedDeadline;
	}

	java.sql.Timestamp inheritedDeadline;

	public int getPercentComplete(){
		return percentComplete;
	}

	public void setPercentComplete(int percentComplete){
		this.percentComplete = percentComplete;
	}

	/**
	 * Starts at 0; the setter applies no range check.
	 */
	int percentComplete = 0;

	public wt.projmgmt.resource.Work getPerformedWork(){
		return performedWork;
	}

	public void setPerformedWork(wt.projmgmt.resource.Work performedWork){
		this.performedWork = performedWork;
	}

	wt.projmgmt.resource.Work performedWork;

	public wt.projmgmt.admin.ProjectCategory getProjectCategory(){
		return projectCategory;
	}

	public void setProjectCategory(wt.projmgmt.admin.ProjectCategory projectCategory){
		this.projectCategory = projectCategory;
	}

	/**
	 * Starts at the default category; a store read with a null column leaves this default in
	 * place.
	 */
	wt.projmgmt.admin.ProjectCategory projectCategory =
		wt.projmgmt.admin.ProjectCategory.getProjectCategoryDefault();

	public String getRiskDescription(){
		return riskDescription;
	}

	public void setRiskDescription(String riskDescription){
		this.riskDescription = riskDescription;
	}
	static int RISK_DESCRIPTION_UPPER_LIMIT = -1;
	String riskDescription;

	public wt.projmgmt.admin.ProjectRiskValue getRiskValue(){
		return riskValue;
	}

	public void setRiskValue(wt.projmgmt.admin.ProjectRiskValue riskValue){
		this.riskValue = riskValue;
	}

	wt.projmgmt.admin.ProjectRiskValue riskValue;

	public String getStatusDescription(){
		return statusDescription;
	}

	public void setStatusDescription(String statusDescription){
		this.statusDescription = statusDescription;
	}
	static int STATUS_DESCRIPTION_UPPER_LIMIT = -1;
	String statusDescription;

	public wt.projmgmt.resource.Work getTotalWork(){
		return totalWork;
	}

	public void setTotalWork(wt.projmgmt.resource.Work totalWork){
		this.totalWork = totalWork;
	}

	wt.projmgmt.resource.Work totalWork;

	public wt.projmgmt.resource.Currency getTotalWorkCost(){
		return totalWorkCost;
	}

	public void setTotalWorkCost(wt.projmgmt.resource.Currency totalWorkCost){
		this.totalWorkCost = totalWorkCost;
	}

	wt.projmgmt.resource.Currency totalWorkCost;
	Ownership ownership;

	public Ownership getOwnership(){
		return ownership;
	}

	public void setOwnership(Ownership ownership){
		this.ownership = ownership;
	}
	public IndexerSet getIndexerSet(){
		return indexerSet;
	}

	public void setIndexerSet(IndexerSet indexerSet){
		this.indexerSet = indexerSet;
	}
	static int INDEXER_SET_UPPER_LIMIT = -1;
	IndexerSet indexerSet;
	/**
	 * Stored with a false flag in the persistent store, while the other references in this class
	 * pass true.
	 */
	WfContainerReference performerRef;

	public wt.workflow.engine.WfContainerReference getPerformerRef(){
		return performerRef;
	}

	public void setPerformerRef(wt.workflow.engine.WfContainerReference ref){
		performerRef = ref;
	}

	/**
	 * Returns the ProjectProxy name, which getClassInfo and getType use for their lookups.
	 */
	public String getConceptualClassname(){
		return CLASSNAME;
	}

	public wt.introspection.ClassInfo getClassInfo()
		throws WTIntrospectionException
	{
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}

	/**
	 * Returns the introspected display name; if introspection throws, it falls back to
	 * WTStringUtilities.tail of the class name on '.'.
	 */
	public String getType(){
		try
		{
			return getClassInfo().getDisplayName();
		}
		catch (WTIntrospectionException localWTIntrospectionException)
		{
		}
		return WTStringUtilities.tail(getConceptualClassname(),'.');
	}

	/**
	 * Written first on every stream. readVersion compares it to choose the reader, so any change
	 * to the stream field list needs a new value and a reader for the old one.
	 */
	public static final long EXTERNALIZATION_VERSION_UID = -6700201454855743784L;

	/**
	 * Writes the version and the data of this object to the specified stream.
	 * @param output - output stream to receive data, usually an ObjectOutput
	 */
	public void writeExternal(ObjectOutput output)
			throws IOException
	{
	    // The version goes ahead of the superclass data, so the reader can choose a layout before
	    // it consumes anything else.
	    output.writeLong(EXTERNALIZATION_VERSION_UID);
		// Superclass state comes first, then this class's fields in alphabetical order;
		// readVersion_6700201454855743784L reads them in this same order.
		super.writeExternal(output);
		output.writeObject(afterDeadline);
		output.writeObject(beforeDeadline);
		output.writeObject(configuration);
		output.writeObject(currentWorkCost);
		output.writeBoolean(enabled);
		output.writeObject(estimatedFinishDate);
		// Enumerated values go out as their string value, with null kept as null; the reader turns
		// them back through EnumeratedTypeUtil.
		output.writeObject(healthStatus == null?null:healthStatus.getStringValue());
		output.writeInt(id);
		output.writeObject(inConnectorRef);
		output.writeObject(indexerSet);
		output.writeObject(inheritedDeadline);
		output.writeObject(ownership);
		output.writeInt(percentComplete);
		output.writeObject(performedWork);
		output.writeObject(performerRef);
		output.writeObject(planReference);
		output.writeObject(projectCategory == null?null:projectCategory.getStringValue());
		output.writeObject(riskDescription);
		output.writeObject(riskValue == null?null:riskValue.getStringValue());
		output.writeObject(statusDescription);
		output.writeObject(totalWork);
		output.writeObject(totalWorkCost);
	}

	/**
	 * Runs only WfActivity's stream writing and skips this class's fields.
	 */
	protected void super_writeExternal_ProjectProxy(ObjectOutput output)
			throws IOException
	{
		super.writeExternal(output);
	}

	/**
	 * Reads the version and the data of this object from the specified stream.
	 * @param input - input stream to read data from, usually an ObjectInput
	 */
	public void readExternal(ObjectInput input)
			throws IOException, ClassNotFoundException
	{
															// The version is read before anything else. Passing
															// false for both superRead and localCall makes the
															// current-version reader also read the superclass
															// state.
															long version = input.readLong();
	         readVersion( (ProjectProxy) this, input, version, false, false);
	}

	protected void super_readExternal_ProjectProxy(ObjectInput input)
			throws IOException, ClassNotFoundException
	{
		super.readExternal(input);
	}

	/**
	 * Writes the object to the specified store.
	 * @param pstore - store to write the data to.
	 * @exception SQLException
	 * @exception DatastoreException
	 */
	public void writeExternal(PersistentStoreIfc pstore)
			throws SQLException, DatastoreException
	{
		// The store format has no version header; each value is bound to a named column after the
		// superclass columns.
		super.writeExternal(pstore);
		// A null time becomes 0 here, and the reader wraps that 0 in a new TimeToElapse, so null
		// does not survive a store round trip. The same holds for configuration, the Currency
		// amounts and the Work amounts.
		pstore.setLong("afterDeadline",afterDeadline == null?0:afterDeadline.longValue());
		pstore.setLong("beforeDeadline",beforeDeadline == null?0:beforeDeadline.longValue());
		pstore.setLong("configuration",configuration == null?0:configuration.longValue());
		pstore.setDouble("currentWorkCost",currentWorkCost == null?0:currentWorkCost.doubleValue());
		pstore.setBoolean("enabled",enabled);
		pstore.setTimestamp("estimatedFinishDate",estimatedFinishDate);
		// Enumerations go to the store through toString, while the stream writer uses
		// getStringValue.
		pstore.setString("healthStatus",healthStatus == null?null:healthStatus.toString());
		pstore.setInt("id",id);
		// References are handed to the store together with their declared class and a flag.
		pstore.writeObject("inConnectorRef",inConnectorRef,ObjectReference.class,true);
		// The indexer set is stored as its string form, and null stays null.
		pstore.setString("indexerSet",indexerSet == null?null:indexerSet.toString());
		pstore.setTimestamp("inheritedDeadline",inheritedDeadline);
		pstore.writeObject("ownership",ownership,Ownership.class,true);
		pstore.setInt("percentComplete",percentComplete);
		pstore.setDouble("performedWork",performedWork == null?0:performedWork.doubleValue());
		pstore.writeObject("performerRef",performerRef,WfContainerReference.class,false);
		pstore.writeObject("planReference",planReference,ObjectReference.class,true);
		pstore.setString("projectCategory",projectCategory == null?null:projectCategory.toString());
		pstore.setString("riskDescription",riskDescription);
		pstore.setString("riskValue",riskValue == null?null:riskValue.toString());
		pstore.setString("statusDescription",statusDescription);
		pstore.setDouble("totalWork",totalWork == null?0:totalWork.doubleValue());
		pstore.setDouble("totalWorkCost",totalWorkCost == null?0:totalWorkCost.doubleValue());
	}

	/**
	 * Reads the object from the specified store.
	 * @param pstore - store to read the data from.
	 * @exception SQLException
	 * @exception DatastoreException
	 */
	public void readExternal(PersistentRetrieveIfc pstore)
			throws SQLException, DatastoreException
	{
		// Superclass columns are read first, then this class's columns.
		super.readExternal(pstore);
		afterDeadline = new TimeToElapse(pstore.getLong("afterDeadline"));
		beforeDeadline = new TimeToElapse(pstore.getLong("beforeDeadline"));
		configuration = new ExecutionConfiguration(pstore.getLong("configuration"));
		currentWorkCost = new Currency(pstore.getDouble("currentWorkCost"));
		enabled = pstore.getBoolean("enabled");
		estimatedFinishDate = pstore.getTimestamp("estimatedFinishDate");
		String strHealthStatus = pstore.getString("healthStatus");
		// A null column skips the assignment, so health status and risk value keep their current
		// values and a fresh object keeps null.
		if (strHealthStatus != null){
			Class thisClass = getClass();
			// First asks ClassInfo for a constrained enumeration value declared for this property;
			// when that yields null, it falls back to the enumeration type's own lookup.
			healthStatus = (ProjectHealthStatus) ClassInfo.getConstrainedEnum(thisClass, "healthStatus", strHealthStatus);
			if (healthStatus == null){
				healthStatus = ProjectHealthStatus.toProjectHealthStatus(strHealthStatus);
			}
		}
		id = pstore.getInt("id");
		inConnectorRef = ((ObjectReference)pstore.readObject("inConnectorRef",inConnectorRef,ObjectReference.class,true));
		// A new IndexerSet is built from the column string even when that string is null.
		indexerSet = new IndexerSet(pstore.getString("indexerSet"));
		inheritedDeadline = pstore.getTimestamp("inheritedDeadline");
		ownership = ((Ownership)pstore.readObject("ownership",ownership,Ownership.class,true));
		percentComplete = pstore.getInt("percentComplete");
		performedWork = new Work(pstore.getDouble("performedWork"));
		performerRef = ((WfContainerReference)pstore.readObject("performerRef",performerRef,WfContainerReference.class,false));
		planReference = ((ObjectReference)pstore.readObject("planReference",planReference,ObjectReference.class,true));
		String strProjectCategory = pstore.getString("projectCategory");
		if (strProjectCategory != null){
			Class thisClass = getClass();
			projectCategory = (ProjectCategory) ClassInfo.getConstrainedEnum(thisClass, "projectCategory", strProjectCategory);
			if (projectCategory == null){
				projectCategory = ProjectCategory.toProjectCategory(strProjectCategory);
			}
		}
		riskDescription = pstore.getString("riskDescription");
		String strRiskValue = pstore.getString("riskValue");
		if (strRiskValue != null){
			Class thisClass = getClass();
			riskValue = (ProjectRiskValue) ClassInfo.getConstrainedEnum(thisClass, "riskValue", strRiskValue);
			if (riskValue == null){
				riskValue = ProjectRiskValue.toProjectRiskValue(strRiskValue);
			}
		}
		statusDescription = pstore.getString("statusDescription");
		totalWork = new Work(pstore.getDouble("totalWork"));
		totalWorkCost = new Currency(pstore.getDouble("totalWorkCost"));
	}

	/**
	 * Reads the stream layout for the current version. When superRead is true, the caller has
	 * already consumed the superclass state, so that step is skipped here.
	 */
	boolean readVersion_6700201454855743784L(ObjectInput input, long version, boolean superRead)
			throws IOException, ClassNotFoundException
	{
		if (!superRead)
			super.readExternal(input);
		afterDeadline = (TimeToElapse)input.readObject();
		beforeDeadline = (TimeToElapse)input.readObject();
		configuration = (ExecutionConfiguration)input.readObject();
		currentWorkCost = (Currency)input.readObject();
		enabled = input.readBoolean();
		estimatedFinishDate = (Timestamp)input.readObject();
		String strHealthStatus = (String)input.readObject();
		try{
			// Tries the generic enumerated-type lookup first; on WTInvalidParameterException it
			// falls back to the ProjectHealthStatus lookup. The same pattern follows for category
			// and risk value.
			healthStatus= (ProjectHealthStatus) EnumeratedTypeUtil.toEnumeratedType(strHealthStatus);
		}
		catch(WTInvalidParameterException e){
			healthStatus = ProjectHealthStatus.toProjectHealthStatus(strHealthStatus);
		}
		id = input.readInt();
		inConnectorRef = (ObjectReference)input.readObject();
		indexerSet = (IndexerSet)input.readObject();
		inheritedDeadline = (Timestamp)input.readObject();
		ownership = (Ownership)input.readObject();
		percentComplete = input.readInt();
		performedWork = (Work)input.readObject();
		performerRef = (WfContainerReference)input.readObject();
		planReference = (ObjectReference)input.readObject();
		String strProjectCategory = (String)input.readObject();
		try{
			projectCategory= (ProjectCategory) EnumeratedTypeUtil.toEnumeratedType(strProjectCategory);
		}
		catch(WTInvalidParameterException e){
			projectCategory = ProjectCategory.toProjectCategory(strProjectCategory);
		}
		riskDescription = (String)input.readObject();
		String strRiskValue = (String)input.readObject();
		try{
			riskValue= (ProjectRiskValue) EnumeratedTypeUtil.toEnumeratedType(strRiskValue);
		}
		catch(WTInvalidParameterException e){
			riskValue = ProjectRiskValue.toProjectRiskValue(strRiskValue);
		}
		statusDescription = (String)input.readObject();
		totalWork = (Work)input.readObject();
		totalWorkCost = (Currency)input.readObject();
		// True tells readVersion that the data was read at the current layout.
		return true;
	}

	/**
	 * localCall is passed on as the superRead argument of the version reader; from readExternal
	 * both are false.
	 */
	protected boolean readVersion(ProjectProxy thisObject, ObjectInput input, long version,
			boolean superRead, boolean localCall)
			throws IOException, ClassNotFoundException
	{
		// Keeps the result of readOldVersion for any stream whose version differs from the current
		// one.
		boolean upgraded = true;
		//
		// The version of this class is the latest.
		//
		if(version == EXTERNALIZATION_VERSION_UID)
			return readVersion_6700201454855743784L(input, version, localCall);
		else
		if(version == EXTERNALIZATION_VERSION_UID)
			return ((ProjectProxy) this).readVersion_6700201454855743784L(input, version, localCall);
		//
		// Check for older versions.
		//
		upgraded = readOldVersion(
			input, version, superRead, localCall);

		// For persistent-store input, a blob read at an older layout is flagged so that it gets
		// written again at the current layout.
		if (input instanceof PDSObjectInput)
			EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();

		return upgraded;
	}

	/**
	 * Hands version reading straight to WfActivity's readVersion.
	 */
	protected boolean super_readVersion_ProjectProxy(_ProjectProxy thisObject, ObjectInput input, long version, boolean superRead,
			boolean localCall)
			throws IOException, ClassNotFoundException
	{
		return super.readVersion(thisObject, input, version, superRead, localCall);
	}

	boolean readOldVersion(ObjectInput input, long version, boolean superRead, boolean localCall)
			throws IOException, ClassNotFoundException
	{
		// The message reports both the stream's version and the local EXTERNALIZATION_VERSION_UID,
		// so a mismatch shows which layout the stream carried.
		throw new InvalidClassException(CLASSNAME,
				"Local class not compatible: stream classdesc externalizationVersionUID=" +
				version + " local class externalizationVersionUID="
					+ EXTERNALIZATION_VERSION_UID);
	}

}
