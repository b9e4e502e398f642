package wt.part;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.Timestamp;

import wt.access.AclEntrySet;
import wt.access.SecurityLabels;
import wt.admin.AdminDomainRef;
import wt.admin.DomainAdministered;
import wt.change2.Changeable2;
import wt.configuration.Configuration;
import wt.configuration.SerialNumberedConfiguredInstanceVersion;
import wt.facade.persistedcollection.PersistedCollectable;
import wt.fc.EvolvableHelper;
import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.fc.WTStringSet;
import wt.fc.adminlock.AdministrativeLock;
import wt.iba.value.AttributeContainer;
import wt.index.Indexable;
import wt.index.IndexerSet;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.lifecycle.IteratedLifeCycleManaged;
import wt.lifecycle.LifeCycleState;
import wt.lifecycle.LifeCycleTemplateReference;
import wt.lifecycle.State;
import wt.maturity.Promotable;
import wt.notify.Notifiable;
import wt.org.OrganizationOwned;
import wt.org.WTOrganization;
import wt.org.WTPrincipalReference;
import wt.org.electronicIdentity.ElectronicallySignable;
import wt.pds.PDSObjectInput;
import wt.pds.PDSObjectOutput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.team.TeamReference;
import wt.team.TeamTemplateReference;
import wt.type.TypeDefinitionReference;
import wt.type.Typed;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;
import wt.vc.ControlBranch;
import wt.vc.IterationIdentifier;
import wt.vc.IterationInfo;
import wt.vc.Mastered;
import wt.vc.VersionIdentifier;
import wt.vc.VersionInfo;
import wt.vc.VersionReference;
import wt.vc.Versioned;
import wt.vc.sessioniteration.SessionEditedIteration;
import wt.viewmarkup.Viewable;
import wt.workflow.forum.IteratedSubjectOfForum;
import wt.workflow.notebook.IteratedSubjectOfNotebook;

/**
 * Abstract state holder; readExternal and readVersion cast this to WTProductInstance2, so an
 * instance of any other subclass fails with ClassCastException when it is read back from a stream.
 */
public abstract class _WTProductInstance2 extends WTObject
	implements SerialNumberedConfiguredInstanceVersion,
	Changeable2, Indexable,
	IteratedLifeCycleManaged, Notifiable,
	SessionEditedIteration,
	ElectronicallySignable,
	Versioned,
	Typed,
	WTContained,
	Viewable,
	OrganizationOwned,
	Promotable,
	DomainAdministered,
	IteratedSubjectOfNotebook,
	IteratedSubjectOfForum,
	PersistedCollectable,
	WTProductInstance2TypeInterface,
	Externalizable {
	static final long serialVersionUID = 1;
	static final String RESOURCE = "wt.part.partResource";
	/**
	* The name of this class.
	**/
	static final String CLASSNAME  = WTProductInstance2.class.getName();


	/**
	 * Property paths in which each '>' step matches a getter used by this class, for example
	 * master>instanceOf>number follows getMaster(), then getInstanceOf(), then getNumber(), which
	 * is the chain that getProductNumber walks.
	 */
	public static final String PRODUCT_NUMBER = "master>instanceOf>number";

	public static final String PRODUCT_NAME = "master>instanceOf>name";

	public static final String PRODUCT_DEFAULT_UNIT = "master>instanceOf>defaultUnit";

	/**
	 * Matches getConfigurationName: configuration, then getAdHocStringIdentifier on the product
	 * configuration.
	 */
	public static final String CONFIGURATION_NAME = "configuration>adHocStringIdentifier";

	public static final String ORGANIZATION_REFERENCE = "master>instanceOf>organizationReference";

	public static final String ORGANIZATION = "master>instanceOf>organization";

	/**
	* Use getMfgCageCode() and setMfgCageCode() to access this value.
	**/
	public static final String MFG_CAGE_CODE = "master>mfgCageCode";


	/**
	 * Once set through setMasterReference it cannot be null or unresolved, but it starts null and
	 * the stream and store readers assign it directly without validation.
	 */
	ObjectReference masterReference;

	/**
	 * Unlike the master and container references, this one may be cleared: its validator accepts
	 * null.
	 */
	VersionReference configurationReference;

	/**
	 * The three timestamps go through empty validate hooks, so any value, including null, is
	 * accepted; the store writes them with setTimestamp rather than writeObject.
	 */
	Timestamp plannedIncorporation;

	Timestamp incorporated;

	Timestamp unIncorporated;
	/**
	 * This field is serialized in a non-<code>PDSObjectOutput</code>.
	**/
	ControlBranch controlBranch;

	/**
	 * Source for the creator, modifier, note, iteration identifier, branch id and latest flag
	 * getters below; setIterationInfo rejects null.
	 */
	IterationInfo iterationInfo;

	/**
	 * Casts the master to WTProductInstanceMaster and its instanceOf to WTPartMaster; a null
	 * master or null instanceOf raises NullPointerException, which is caught and returned as null,
	 * while a master of another class raises ClassCastException, which is not caught.
	 */
	public String getProductNumber()
	{
		try {
			return((WTPartMaster)((WTProductInstanceMaster)getMaster()).getInstanceOf()).getNumber();
		}
		catch (NullPointerException np)
		{
			return(null);
		}
	}

	/**
	 * Same walk as getProductNumber, ending at the part master's name.
	 */
	public String getProductName()
	{
		try {
			return((WTPartMaster)((WTProductInstanceMaster)getMaster()).getInstanceOf()).getName();
		}
		catch (NullPointerException np)
		{
			return(null);
		}
	}

	/**
	 * Same walk, ending at the part master's default unit; null when the master or its instanceOf
	 * is missing.
	 */
	public QuantityUnit getProductDefaultUnit()
	{
		try
		{
			return((WTPartMaster)((WTProductInstanceMaster)getMaster()).getInstanceOf()).getDefaultUnit();
		}
		catch (NullPointerException np)
		{
			return(null);
		}
	}

	/**
	 * Needs the configuration to be a WTProductConfiguration; returns null when no configuration
	 * is set.
	 */
	public String getConfigurationName()
	{
		try {
			return(((WTProductConfiguration)getConfiguration()).getAdHocStringIdentifier());
		}
		catch (NullPointerException np)
		{
			return(null);
		}
	}

	/**
	 * Writes the name into the referenced configuration object rather than into a field here, so a
	 * configuration must be set: with none, the NullPointerException propagates to the caller.
	 */
	public void setConfigurationName(String name) throws WTPropertyVetoException
	{
		((WTProductConfiguration)getConfiguration()).setAdHocStringIdentifier(name);
	}

	/**
	 * Taken from the part master reached through instanceOf, whereas getOrganization just below
	 * asks the product instance master directly, so the two can come from different objects.
	 */
	@Override()
	public WTPrincipalReference getOrganizationReference()
	{
		try {
			return((WTPartMaster)((WTProductInstanceMaster)getMaster()).getInstanceOf()).getOrganizationReference();
		}
		catch (NullPointerException np)
		{
			return(null);
		}
	}

	/**
	 * Delegates to the product instance master; null when no master is set.
	 */
	@Override()
	public WTOrganization getOrganization()
	{
		try {
			return(((WTProductInstanceMaster)getMaster()).getOrganization());
		}
		catch (NullPointerException np)
		{
			return(null);
		}
	}

	/**
	 * Read from the master, not from a field of this object.
	 */
	public WTPrincipalReference getMfgCageCode()
	{
		try {
			return(((WTProductInstanceMaster)getMaster()).getMfgCageCode());
		}
		catch (NullPointerException np)
		{
			return(null);
		}
	}

	/**
	 * Changes the master object; this instance keeps no copy, so a master must already be set or
	 * the call throws NullPointerException.
	 */
	public void setMfgCageCode(WTPrincipalReference manufactureCode) throws WTPropertyVetoException
	{
		((WTProductInstanceMaster)getMaster()).setMfgCageCode(manufactureCode);
	}

	/**
	 * Resolves the referenced object through getObject each time it is called; null only when no
	 * reference is held.
	 */
	@Override()
	public Mastered getMaster()
	{
		if(masterReference != null)
			return((Mastered)masterReference.getObject());
		else
			return(null);
	}

	@Override()
	public ObjectReference getMasterReference()
	{
		return(masterReference);
	}

	/**
	 * A null master becomes a null reference, which masterReferenceValidate vetoes, so a master
	 * can be replaced but never cleared this way; a master that is not a WTProductInstanceMaster
	 * fails the cast.
	 */
	@Override()
	public void setMaster(Mastered master) throws WTPropertyVetoException, wt.util.WTException
	{
		setMasterReference((master == null) ? null : ObjectReference.newObjectReference((WTProductInstanceMaster) master));
	}

	/**
	 * Validation runs before assignment, so a vetoed reference leaves the previous value in place.
	 */
	@Override()
	public void setMasterReference(ObjectReference masterReference) throws WTPropertyVetoException
	{
		masterReferenceValidate(masterReference);
		this.masterReference = masterReference;
	}

	/**
	 * First rejects a null reference or one whose referenced class is null, then rejects a class
	 * not assignable to Mastered; both vetoes report the current field as the old and the new
	 * value of the event.
	 */
	void masterReferenceValidate(ObjectReference object) throws WTPropertyVetoException
	{
		if((object == null) || (object.getReferencedClass() == null))
			throw new WTPropertyVetoException("wt.introspection.introspectionResource", "22", new Object[] { new PropertyDisplayName(CLASSNAME, "masterReference")}, new PropertyChangeEvent(this, "masterReference", this.masterReference, this.masterReference));

		if(object != null && object.getReferencedClass() != null)
		{
			Class objClass = object.getReferencedClass();
			if(!Mastered.class.isAssignableFrom(objClass))
				throw new WTPropertyVetoException("wt.introspection.introspectionResource", "35", new Object[] { new PropertyDisplayName(CLASSNAME, "masterReference"), "ObjectReference"}, new PropertyChangeEvent(this, "masterReference", this.masterReference, this.masterReference));

		}
	}

	/**
	 * Resolves the version reference on each call; null when none is held.
	 */
	public Configuration getConfiguration()
	{
		if(this.configurationReference != null)
			return((Configuration)this.configurationReference.getObject());
		else
			return(null);
	}

	public VersionReference getConfigurationReference()
	{
		return(this.configurationReference);
	}

	/**
	 * Null clears the reference; otherwise the argument must be a WTProductConfiguration or the
	 * cast throws.
	 */
	public void setConfiguration(Configuration configuration) throws WTPropertyVetoException, wt.util.WTException
	{
		setConfigurationReference((configuration == null) ? null : VersionReference.newVersionReference((WTProductConfiguration) configuration));
	}

	public void setConfigurationReference(VersionReference configurationReference) throws WTPropertyVetoException
	{
		configurationReferenceValidate(configurationReference);
		this.configurationReference = configurationReference;
	}

	/**
	 * Accepts null and accepts a reference whose referenced class is null; only a known class that
	 * is not a Configuration is vetoed.
	 */
	void configurationReferenceValidate(VersionReference object) throws WTPropertyVetoException
	{
		if(object != null && object.getReferencedClass() != null)
		{
			Class objClass = object.getReferencedClass();
			if(!Configuration.class.isAssignableFrom(objClass))
				throw new WTPropertyVetoException("wt.introspection.introspectionResource", "35", new Object[] { new PropertyDisplayName(CLASSNAME, "configurationReference"), "VersionReference"}, new PropertyChangeEvent(this, "configurationReference", this.configurationReference, this.configurationReference));

		}
	}

	public Timestamp getPlannedIncorporation()
	{
		return(this.plannedIncorporation);
	}

	public void setPlannedIncorporation(Timestamp plannedIncorporation) throws WTPropertyVetoException
	{
		plannedIncorporationValidate(plannedIncorporation);
		this.plannedIncorporation = plannedIncorporation;
	}

	/**
	 * Empty hook, like the other empty validators in this class: the setter calls it before
	 * assigning, so a check added here runs before the field changes.
	 */
	void plannedIncorporationValidate(Timestamp plannedIncorporation) throws WTPropertyVetoException
	{

	}

	public Timestamp getIncorporated()
	{
		return(this.incorporated);
	}

	public void setIncorporated(Timestamp incorporated) throws WTPropertyVetoException
	{
		incorporatedValidate(incorporated);
		this.incorporated = incorporated;
	}

	void incorporatedValidate(Timestamp incorporated) throws WTPropertyVetoException
	{

	}

	public Timestamp getUnIncorporated()
	{
		return(this.unIncorporated);
	}

	public void setUnIncorporated(Timestamp unIncorporated) throws WTPropertyVetoException
	{
		unIncorporatedValidate(unIncorporated);
		this.unIncorporated = unIncorporated;
	}

	void unIncorporatedValidate(Timestamp unIncorporated) throws WTPropertyVetoException
	{

	}

	/**
	 * Serial number lives on the master; null when no master is set.
	 */
	public String getSerialNumber()
	{
		try {
			return(((WTProductInstanceMaster)getMaster()).getSerialNumber());
		}
		catch (NullPointerException np)
		{
			return null;
		}
	}

	/**
	 * Writes through to the master; requires one to be set.
	 */
	public void setSerialNumber(String serialNumber) throws WTPropertyVetoException
	{
		((WTProductInstanceMaster)getMaster()).setSerialNumber(serialNumber);
	}

	/**
	 * Lot number also lives on the master; null when none is set.
	 */
	public String getLotNumber()
	{
		try {
			return(((WTProductInstanceMaster)getMaster()).getLotNumber());
		}
		catch (NullPointerException np)
		{
			return null;
		}
	}

	/**
	 * Writes through to the master, with the same precondition as setSerialNumber.
	 */
	public void setLotNumber(String lotNumber) throws WTPropertyVetoException
	{
		((WTProductInstanceMaster)getMaster()).setLotNumber(lotNumber);
	}

	/**
	 * Carried only in non-persistent-store streams; the store read and write never touch it.
	 */
	@Override()
	public ControlBranch getControlBranch()
	{
		return(controlBranch);
	}

	@Override()
	public void setControlBranch(ControlBranch controlBranch) throws WTPropertyVetoException
	{
		controlBranchValidate(controlBranch);
		this.controlBranch = controlBranch;
	}

	void controlBranchValidate(ControlBranch controlBranch) throws WTPropertyVetoException
	{

	}

	@Override()
	public IterationInfo getIterationInfo()
	{
		return(iterationInfo);
	}

	@Override()
	public void setIterationInfo(IterationInfo iterationInfo) throws WTPropertyVetoException
	{
		iterationInfoValidate(iterationInfo);
		this.iterationInfo = iterationInfo;
	}

	/**
	 * Rejects null; unlike the reference validators, the event's new value is the rejected
	 * argument.
	 */
	void iterationInfoValidate(IterationInfo iterationInfo) throws WTPropertyVetoException
	{
		if(iterationInfo == null)
			throw new WTPropertyVetoException("wt.fc.fcResource", "22", new Object[] { new PropertyDisplayName(CLASSNAME, "iterationInfo")}, new PropertyChangeEvent(this, "iterationInfo", this.iterationInfo, iterationInfo));

	}

	/**
	 * Null when no iteration info is held.
	 */
	@Override()
	public String getIterationNote()
	{
		try {
			return(getIterationInfo().getNote());
		} catch (NullPointerException np) {
			return null;
		}
	}

	/**
	 * getCreator already returns null without iteration info; calling getEMail on that null is
	 * caught here and also yields null.
	 */
	@Override()
	public String getCreatorEMail()
	{
		try {
			return(getCreator().getEMail());
		} catch (NullPointerException np) {
			return null;
		}
	}

	@Override()
	public String getCreatorName()
	{
		try {
			return(getCreator().getName());
		} catch (NullPointerException np) {
			return null;
		}
	}

	@Override()
	public String getCreatorFullName()
	{
		try {
			return(getCreator().getFullName());
		} catch (NullPointerException np) {
			return null;
		}
	}

	/**
	 * Null when no iteration info is held.
	 */
	@Override()
	public WTPrincipalReference getModifier()
	{
		try {
			return(getIterationInfo().getModifier());
		} catch (NullPointerException np) {
			return null;
		}
	}

	/**
	 * A null iteration info or a null modifier both end in the caught exception and a null result.
	 */
	@Override()
	public String getModifierEMail()
	{
		try {
			return(getIterationInfo().getModifier().getEMail());
		} catch (NullPointerException np) {
			return null;
		}
	}

	@Override()
	public String getModifierName()
	{
		try {
			return(getIterationInfo().getModifier().getName());
		} catch (NullPointerException np) {
			return null;
		}
	}

	@Override()
	public String getModifierFullName()
	{
		try {
			return(getIterationInfo().getModifier().getFullName());
		} catch (NullPointerException np) {
			return null;
		}
	}

	/**
	 * Null when no iteration info is held.
	 */
	@Override()
	public IterationIdentifier getIterationIdentifier()
	{
		try {
			return(getIterationInfo().getIdentifier());
		} catch (NullPointerException np ) {
			return null;
		}
	}

	/**
	 * Returns 0 when no iteration info is held.
	 */
	@Override()
	public long getBranchIdentifier()
	{
		try {
			return(getIterationInfo().getBranchId());
		} catch (NullPointerException np) {
			return 0l;
		}
	}

	/**
	 * Returns false when no iteration info is held.
	 */
	@Override()
	public boolean isLatestIteration()
	{
		try {
			return(getIterationInfo().isLatest());
		} catch (NullPointerException np) {
			return false;
		}
	}

	@Override()
	public WTPrincipalReference getCreator()
	{
		try {
			return(getIterationInfo().getCreator());
		} catch (NullPointerException np) {
			return null;
		}
	}

	/**
	 * The four change flags default to false, have no-op validators, and are written and read in
	 * alphabetical order with the other fields.
	 */
	boolean hasPendingChange = false;

	@Override()
	public boolean isHasPendingChange()
	{
		return(this.hasPendingChange);
	}

	public void setHasPendingChange(boolean hasPendingChange) throws WTPropertyVetoException
	{
		hasPendingChangeValidate(hasPendingChange);
		this.hasPendingChange = hasPendingChange;
	}

	void hasPendingChangeValidate(boolean hasPendingChange) throws WTPropertyVetoException
	{

	}

	boolean hasResultingChange = false;

	public boolean isHasResultingChange()
	{
		return(this.hasResultingChange);
	}

	public void setHasResultingChange(boolean hasResultingChange) throws WTPropertyVetoException
	{
		hasResultingChangeValidate(hasResultingChange);
		this.hasResultingChange = hasResultingChange;
	}

	void hasResultingChangeValidate(boolean hasResultingChange) throws WTPropertyVetoException
	{

	}

	boolean hasVariance = false;

	public boolean isHasVariance()
	{
		return(this.hasVariance);
	}

	public void setHasVariance(boolean hasVariance) throws WTPropertyVetoException
	{
		hasVarianceValidate(hasVariance);
		this.hasVariance = hasVariance;
	}

	void hasVarianceValidate(boolean hasVariance) throws WTPropertyVetoException
	{

	}

	boolean hasHangingChange = false;

	public boolean isHasHangingChange()
	{
		return(this.hasHangingChange);
	}

	public void setHasHangingChange(boolean hasHangingChange) throws WTPropertyVetoException
	{
		hasHangingChangeValidate(hasHangingChange);
		this.hasHangingChange = hasHangingChange;
	}

	void hasHangingChangeValidate(boolean hasHangingChange) throws WTPropertyVetoException
	{

	}

	/**
	 * Rejects null through versionInfoValidate; getVersionIdentifier reads through it.
	 */
	VersionInfo versionInfo;
	/**
	 * The structure to track the object's version (iteration) information
	**/

	@Override()
	public VersionInfo getVersionInfo()
	{
		return(versionInfo);
	}

	@Override()
	public void setVersionInfo(VersionInfo versionInfo) throws WTPropertyVetoException
	{
		versionInfoValidate(versionInfo);
		this.versionInfo = versionInfo;
	}

	/**
	 * Vetoes null using the same resource and event shape as iterationInfoValidate.
	 */
	void versionInfoValidate(VersionInfo versionInfo) throws WTPropertyVetoException
	{
		if(versionInfo == null)
			throw new WTPropertyVetoException("wt.fc.fcResource", "22", new Object[] { new PropertyDisplayName(CLASSNAME, "versionInfo")}, new PropertyChangeEvent(this, "versionInfo", this.versionInfo, versionInfo));

	}

	/**
	 * Null when no version info is held.
	 */
	@Override()
	public VersionIdentifier getVersionIdentifier()
	{
		try {
			return(getVersionInfo().getIdentifier());
		} catch (NullPointerException np) {
			return null;
		}
	}

	static int INDEXER_SET_UPPER_LIMIT = -1;
	/**
	 * The store keeps it as its toString form, and the store reader rebuilds it with new
	 * IndexerSet(String).
	 */
	IndexerSet indexerSet;
	/**
	 * A Set of the Indexer objects, each identifying a unique state of the object with
	 *  respect to the Indexer process.
	**/

	public IndexerSet getIndexerSet()
	{
		return(indexerSet);
	}

	public void setIndexerSet(IndexerSet indexerSet)
	{
		this.indexerSet = indexerSet;
	}

	/**
	 * Source for the life cycle getters below; setState rejects null.
	 */
	LifeCycleState state;
	/**
	 * The life cycle state associated with the object.
	**/

	public LifeCycleState getState()
	{
		return(state);
	}

	public void setState(LifeCycleState state) throws WTPropertyVetoException
	{
		stateValidate(state);
		this.state = state;
	}

	/**
	 * Vetoes null; the event carries the current state and the rejected null.
	 */
	void stateValidate(LifeCycleState state) throws WTPropertyVetoException
	{
		if(state == null)
			throw new WTPropertyVetoException("wt.fc.fcResource", "22", new Object[] { new PropertyDisplayName(CLASSNAME, "state")}, new PropertyChangeEvent(this, "state", this.state, state));

	}

	/**
	 * Walks state, then life cycle id, then name; null if the state or its id is missing.
	 */
	public String getLifeCycleName()
	{
		try {
			return(getState().getLifeCycleId().getName());
		} catch (NullPointerException np) {
			return null;
		}
	}

	public State getLifeCycleState()
	{
		try {
			return(getState().getState());
		} catch (NullPointerException np) {
			return null;
		}
	}

	/**
	 * False when no state is held.
	 */
	public boolean isLifeCycleAtGate()
	{
		try {
			return(getState().isAtGate());
		} catch (NullPointerException np) {
			return false;
		}
	}

	/**
	 * Returns the life cycle id from the state; null when no state is held.
	 */
	public LifeCycleTemplateReference getLifeCycleTemplate()
	{
		try
		{
			return(getState().getLifeCycleId());
		}
		catch (NullPointerException np)
		{
			return(null);
		}
	}

	/**
	 * False when the state or its life cycle id is missing.
	 */
	public boolean isLifeCycleBasic()
	{
		try {
			return(getState().getLifeCycleId().isBasic());
		} catch (NullPointerException np) {
			return false;
		}
	}

	/**
	 * Plain field with no validation; the store keeps it inline under the two names "entrySet" and
	 * "blob$entrySet".
	 */
	AclEntrySet entrySet;

	public AclEntrySet getEntrySet()
	{
		return(entrySet);
	}

	public void setEntrySet(AclEntrySet entrySet)
	{
		this.entrySet = entrySet;
	}

	/**
	 * Written to and read from the store with the false flag, unlike most references here, which
	 * use true.
	 */
	AdministrativeLock administrativeLock;
	/**
	 * The variable used to manage the locked status of the object.
	**/

	public AdministrativeLock getAdministrativeLock()
	{
		return(administrativeLock);
	}

	public void setAdministrativeLock(AdministrativeLock administrativeLock) throws WTPropertyVetoException
	{
		administrativeLockValidate(administrativeLock);
		this.administrativeLock = administrativeLock;
	}

	void administrativeLockValidate(AdministrativeLock administrativeLock) throws WTPropertyVetoException
	{

	}

	/**
	 * No validation; the team template name and identity getters below read through it.
	 */
	TeamTemplateReference teamTemplateId;
	/**
	 * The reference to the Team Template that the Team was created from.
	**/

	public TeamTemplateReference getTeamTemplateId()
	{
		return(teamTemplateId);
	}

	public void setTeamTemplateId(TeamTemplateReference teamTemplateId) throws WTPropertyVetoException
	{
		teamTemplateIdValidate(teamTemplateId);
		this.teamTemplateId = teamTemplateId;
	}

	void teamTemplateIdValidate(TeamTemplateReference teamTemplateId) throws WTPropertyVetoException
	{

	}

	/**
	 * No validation; getTeamName and getTeamIdentity read through it.
	 */
	TeamReference teamId;

	public TeamReference getTeamId()
	{
		return(teamId);
	}

	public void setTeamId(TeamReference teamId) throws WTPropertyVetoException
	{
		teamIdValidate(teamId);
		this.teamId = teamId;
	}

	void teamIdValidate(TeamReference teamId) throws WTPropertyVetoException
	{

	}

	/**
	 * Null when no team reference is held.
	 */
	public String getTeamName()
	{
		try {
			return(getTeamId().getName());
		} catch (NullPointerException np) {
			return null;
		}
	}

	public String getTeamIdentity()
	{
		try {
			return(getTeamId().getIdentity());
		} catch (NullPointerException np) {
			return null;
		}
	}

	/**
	 * Null when no team template reference is held.
	 */
	public String getTeamTemplateName()
	{
		try {
			return(getTeamTemplateId().getName());
		} catch (NullPointerException np) {
			return null;
		}
	}

	public String getTeamTemplateIdentity()
	{
		try {
			return(getTeamTemplateId().getIdentity());
		} catch (NullPointerException np) {
			return null;
		}
	}

	static int EVENT_SET_UPPER_LIMIT = -1;
	/**
	 * The store keeps it as its toString form, and the store reader rebuilds it with new
	 * WTStringSet(String).
	 */
	WTStringSet eventSet;
	/**
	 * A Set of the Event objects, each representing a specialized use
	 * of the Notification system.
	**/
	@Override()

	public WTStringSet getEventSet()
	{
		return(eventSet);
	}

	public void setEventSet(WTStringSet eventSet)
	{
		this.eventSet = eventSet;
	}

	/**
	 * Accepts any value, including null; written to the store with the false flag.
	 */
	WTPrincipalReference sessionOwner;
	@Override()

	public WTPrincipalReference getSessionOwner()
	{
		return(sessionOwner);
	}

	@Override()
	public void setSessionOwner(WTPrincipalReference sessionOwner) throws WTPropertyVetoException
	{
		sessionOwnerValidate(sessionOwner);
		this.sessionOwner = sessionOwner;
	}

	void sessionOwnerValidate(WTPrincipalReference sessionOwner) throws WTPropertyVetoException
	{

	}

	/**
	 * Primitive, so it is false until set or read.
	 */
	boolean inheritedDomain;
	/**
	 * True if its domain should be derived from its container.
	**/
	@Override()

	public boolean isInheritedDomain()
	{
		return(this.inheritedDomain);
	}

	@Override()
	public void setInheritedDomain(boolean inheritedDomain) throws WTPropertyVetoException
	{
		inheritedDomainValidate(inheritedDomain);
		this.inheritedDomain = inheritedDomain;
	}

	void inheritedDomainValidate(boolean inheritedDomain) throws WTPropertyVetoException
	{

	}

	/**
	 * No validate hook, so any reference, including null, is stored.
	 */
	AdminDomainRef domainRef;
	/**
	 * Reference to the administrative domain associated with this object.
	**/
	@Override()

	public AdminDomainRef getDomainRef()
	{
		return(domainRef);
	}

	@Override()
	public void setDomainRef(AdminDomainRef domainRef)
	{
		this.domainRef = domainRef;
	}

	/**
	 * Plain field; written to the store with the true flag.
	 */
	SecurityLabels securityLabels;

	public SecurityLabels getSecurityLabels()
	{
		return(this.securityLabels);
	}

	public void setSecurityLabels(SecurityLabels securityLabels)
	{
		this.securityLabels = securityLabels;
	}

	TypeDefinitionReference typeDefinitionReference;
	/**
	 * The type information reference for
	 * this object as managed by the type manager service
	**/
	@Override()

	public TypeDefinitionReference getTypeDefinitionReference()
	{
		return(typeDefinitionReference);
	}

	@Override()
	public void setTypeDefinitionReference(TypeDefinitionReference typeDefinitionReference) throws WTPropertyVetoException
	{
		typeDefinitionReferenceValidate(typeDefinitionReference);
		this.typeDefinitionReference = typeDefinitionReference;
	}

	/**
	 * Vetoes null, so once set the type reference cannot be cleared through the setter.
	 */
	void typeDefinitionReferenceValidate(TypeDefinitionReference typeDefinitionReference) throws WTPropertyVetoException
	{
		if(typeDefinitionReference == null)
			throw new WTPropertyVetoException("wt.fc.fcResource", "22", new Object[] { new PropertyDisplayName(CLASSNAME, "typeDefinitionReference")}, new PropertyChangeEvent(this, "typeDefinitionReference", this.typeDefinitionReference, typeDefinitionReference));

	}

	/**
	 * Like controlBranch, it travels only in non-persistent-store streams and is left untouched by
	 * the store reader.
	 */
	AttributeContainer theAttributeContainer;
	/**
	 * This holds the set of attributes associated with this class.
	**/
	@Override()
	public AttributeContainer getAttributeContainer()
	{
		return theAttributeContainer;
	}

	@Override()
	public void setAttributeContainer(AttributeContainer attributeContainer)
	{
		this.theAttributeContainer = attributeContainer;
	}

	/**
	 * Reads the name from the container reference without resolving the container object; null
	 * when no reference is held.
	 */
	@Override()
	public String getContainerName()
	{
		try {
			return(getContainerReference().getName());
		} catch (NullPointerException np) {
			return null;
		}
	}

	/**
	 * Resolves the container on each call; null only when no reference is held.
	 */
	@Override()
	public WTContainer getContainer()
	{
		if(this.containerReference != null)
			return((WTContainer)this.containerReference.getObject());
		else
			return(null);
	}

	WTContainerRef containerReference;
	/**
	 * A reference to the WTContainer to which this object is contained.
	**/
	@Override()

	public WTContainerRef getContainerReference()
	{
		return(this.containerReference);
	}

	/**
	 * A null container becomes a null reference, which the validator vetoes, so the container can
	 * be changed but not cleared.
	 */
	public void setContainer(WTContainer container) throws WTPropertyVetoException, wt.util.WTException
	{
		setContainerReference((container == null) ? null : WTContainerRef.newWTContainerRef(container));
	}

	@Override()
	public void setContainerReference(WTContainerRef containerReference) throws WTPropertyVetoException
	{
		containerReferenceValidate(containerReference);
		this.containerReference = containerReference;
	}

	/**
	 * Same two checks as masterReferenceValidate, with WTContainer as the required class.
	 */
	void containerReferenceValidate(WTContainerRef object) throws WTPropertyVetoException
	{
		if((object == null) || (object.getReferencedClass() == null))
			throw new WTPropertyVetoException("wt.introspection.introspectionResource", "22", new Object[] { new PropertyDisplayName(CLASSNAME, "containerReference")}, new PropertyChangeEvent(this, "containerReference", this.containerReference, this.containerReference));

		if(object != null && object.getReferencedClass() != null)
		{
			Class objClass = object.getReferencedClass();
			if(!WTContainer.class.isAssignableFrom(objClass))
				throw new WTPropertyVetoException("wt.introspection.introspectionResource", "35", new Object[] { new PropertyDisplayName(CLASSNAME, "containerReference"), "WTContainerRef"}, new PropertyChangeEvent(this, "containerReference", this.containerReference, this.containerReference));

		}
	}

	/**
	 * The cast always holds because this class implements OrganizationOwned; getOrganization goes
	 * through the master, so a missing master, organization or identifier yields null.
	 */
	@Override()
	public String getOrganizationUniqueIdentifier()
	{
		try {
			return(((OrganizationOwned)this).getOrganization().getOrganizationIdentifier().getUniqueIdentifier());
		} catch (NullPointerException np) {
			return null;
		}
	}

	@Override()
	public String getOrganizationCodingSystem()
	{
		try {
			return(((OrganizationOwned)this).getOrganization().getOrganizationIdentifier().getCodingSystem());
		} catch (NullPointerException np) {
			return null;
		}
	}

	/**
	 * Uses the part master's organization reference, reached through getOrganizationReference, not
	 * the product instance master's organization.
	 */
	@Override()
	public String getOrganizationName()
	{
		try {
			return(getOrganizationReference().getName());
		} catch (NullPointerException np) {
			return null;
		}
	}

	/**
	 * Created eagerly, so it is non-null until a setter call or a read replaces it.
	 */
	WTProductInstance2TypeInfo typeInfoWTProductInstance2 = new WTProductInstance2TypeInfo();

	@Override()
	public WTProductInstance2TypeInfo getTypeInfoWTProductInstance2()
	{
		return(this.typeInfoWTProductInstance2);
	}

	@Override()
	public void setTypeInfoWTProductInstance2(WTProductInstance2TypeInfo typeInfoWTProductInstance2)
	{
		this.typeInfoWTProductInstance2 = typeInfoWTProductInstance2;
	}

	/**
	 * Returns WTProductInstance2's name even though this abstract class is what declares the
	 * method.
	 */
	@Override()

	public String getConceptualClassname()
	{
		return CLASSNAME;
	}

	/**
	 * Looks up introspection data for the conceptual class name, not for the runtime class.
	 */
	@Override()
	public ClassInfo getClassInfo() throws WTIntrospectionException
	{
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}

	/**
	 * Uses the introspected display name; if introspection fails, it falls back to
	 * WTStringUtilities.tail of the conceptual class name on '.'.
	 */
	@Override()

	public String getType()
	{
		try
		{
			return getClassInfo().getDisplayName();
		}
		catch (WTIntrospectionException wte)
		{
			return WTStringUtilities.tail(getConceptualClassname(), '.');
		}
	}

	// -------------------------------------------------------------------------
	// Serialization
	// -------------------------------------------------------------------------

	public static final long EXTERNALIZATION_VERSION_UID = 3162188618503225397L;

	//---------------------------------------------------------------------------
	// -- writeExternal
	//---------------------------------------------------------------------------

	@Override()
	public void writeExternal(ObjectOutput output) throws IOException
	{
		// Same value as EXTERNALIZATION_VERSION_UID; readExternal reads this long first, and
		// readVersion compares it to pick readVersion3162188618503225397L, so a change to the
		// field layout must change both this value and the matching reader.
		output.writeLong(3162188618503225397L);
		// Superclass state follows the version number and precedes this class's fields; the reader
		// calls super.readExternal at the same point unless it is told to skip it.
		super.writeExternal(output);
		// Stream entries carry no names, so this order, alphabetical by field, must match
		// readVersion3162188618503225397L exactly; adding or reordering a field on one side only
		// misaligns every read after it.
		output.writeObject(this.administrativeLock);
		output.writeObject(this.configurationReference);
		output.writeObject(this.containerReference);
		output.writeObject(this.domainRef);
		output.writeObject(this.entrySet);
		output.writeObject(this.eventSet);
		output.writeBoolean(this.hasHangingChange);
		output.writeBoolean(this.hasPendingChange);
		output.writeBoolean(this.hasResultingChange);
		output.writeBoolean(this.hasVariance);
		output.writeObject(this.incorporated);
		output.writeObject(this.indexerSet);
		output.writeBoolean(this.inheritedDomain);
		output.writeObject(this.iterationInfo);
		output.writeObject(this.masterReference);
		output.writeObject(this.plannedIncorporation);
		output.writeObject(this.securityLabels);
		output.writeObject(this.sessionOwner);
		output.writeObject(this.state);
		output.writeObject(this.teamId);
		output.writeObject(this.teamTemplateId);
		output.writeObject(this.typeDefinitionReference);
		output.writeObject(this.typeInfoWTProductInstance2);
		output.writeObject(this.unIncorporated);
		output.writeObject(this.versionInfo);
		// These two fields are written only when the stream is not a PDSObjectOutput; the reader
		// applies the same test to PDSObjectInput, so both sides must see the same kind of stream.
		if (!(output instanceof PDSObjectOutput))
		{
			output.writeObject(this.controlBranch);
			output.writeObject(this.theAttributeContainer);
		}
	}

	/**
	 * Lets subclasses run the superclass writer without this class's fields or version prefix.
	 */
	protected void super_writeExternal_WTProductInstance2(ObjectOutput output) throws IOException
	{
		super.writeExternal(output);
	}

	//---------------------------------------------------------------------------
	// -- readExternal
	//---------------------------------------------------------------------------

	@Override()
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
	{
		// Passes doSuper and reload as false; reload reaches the version reader as skipSuper, so a
		// plain read also restores the superclass state.
		long version = input.readLong();
		readVersion((WTProductInstance2)this, input, version, false, false);
	}

	/**
	 * Lets subclasses run the superclass reader alone.
	 */
	protected void super_readExternal_WTProductInstance2(ObjectInput input) throws IOException, ClassNotFoundException
	{
		super.readExternal(input);
	}

	//---------------------------------------------------------------------------
	// -- writeExternal
	//---------------------------------------------------------------------------

	@Override()
	public void writeExternal(PersistentStoreIfc store) throws java.sql.SQLException, DatastoreException
	{
		// Column-based write; controlBranch and theAttributeContainer are not stored here, and the
		// event and indexer sets are stored as strings, null when the set is null.
		super.writeExternal(store);
		store.writeObject("administrativeLock", this.administrativeLock, AdministrativeLock.class, false);
		store.writeObject("configurationReference", this.configurationReference, VersionReference.class, true);
		store.writeObject("containerReference", this.containerReference, WTContainerRef.class, true);
		store.writeObject("domainRef", this.domainRef, AdminDomainRef.class, true);
		// entrySet is stored inline rather than as a referenced object, using the column name and
		// its blob name.
		store.setInlineObject("entrySet", "blob$entrySet", this.entrySet);
		store.setString("eventSet", this.eventSet == null ? null : this.eventSet.toString());
		store.setBoolean("hasHangingChange", this.hasHangingChange);
		store.setBoolean("hasPendingChange", this.hasPendingChange);
		store.setBoolean("hasResultingChange", this.hasResultingChange);
		store.setBoolean("hasVariance", this.hasVariance);
		store.setTimestamp("incorporated", this.incorporated);
		store.setString("indexerSet", this.indexerSet == null ? null : this.indexerSet.toString());
		store.setBoolean("inheritedDomain", this.inheritedDomain);
		store.writeObject("iterationInfo", this.iterationInfo, IterationInfo.class, true);
		store.writeObject("masterReference", this.masterReference, ObjectReference.class, true);
		store.setTimestamp("plannedIncorporation", this.plannedIncorporation);
		store.writeObject("securityLabels", this.securityLabels, SecurityLabels.class, true);
		store.writeObject("sessionOwner", this.sessionOwner, WTPrincipalReference.class, false);
		store.writeObject("state", this.state, LifeCycleState.class, true);
		store.writeObject("teamId", this.teamId, TeamReference.class, false);
		store.writeObject("teamTemplateId", this.teamTemplateId, TeamTemplateReference.class, false);
		store.writeObject("typeDefinitionReference", this.typeDefinitionReference, TypeDefinitionReference.class, true);
		store.writeObject("typeInfoWTProductInstance2", this.typeInfoWTProductInstance2, WTProductInstance2TypeInfo.class, true);
		store.setTimestamp("unIncorporated", this.unIncorporated);
		store.writeObject("versionInfo", this.versionInfo, VersionInfo.class, true);
	}

	//---------------------------------------------------------------------------
	// -- readExternal
	//---------------------------------------------------------------------------

	@Override()
	public void readExternal(PersistentRetrieveIfc retrieve) throws java.sql.SQLException, DatastoreException
	{
		// Mirrors the store writer column by column; fields it does not read, namely controlBranch
		// and theAttributeContainer, keep whatever the object already held.
		super.readExternal(retrieve);
		this.administrativeLock = (AdministrativeLock)retrieve.readObject("administrativeLock", this.administrativeLock, AdministrativeLock.class, false);
		this.configurationReference = (VersionReference)retrieve.readObject("configurationReference", this.configurationReference, VersionReference.class, true);
		this.containerReference = (WTContainerRef)retrieve.readObject("containerReference", this.containerReference, WTContainerRef.class, true);
		this.domainRef = (AdminDomainRef)retrieve.readObject("domainRef", this.domainRef, AdminDomainRef.class, true);
		this.entrySet = (AclEntrySet)retrieve.getInlineObject("entrySet", "blob$entrySet");
		// Always replaces the field with a new set built from the stored string instead of reading
		// an object; indexerSet is rebuilt the same way two steps below.
		this.eventSet = new WTStringSet((String)retrieve.getString("eventSet"));
		this.hasHangingChange = retrieve.getBoolean("hasHangingChange");
		this.hasPendingChange = retrieve.getBoolean("hasPendingChange");
		this.hasResultingChange = retrieve.getBoolean("hasResultingChange");
		this.hasVariance = retrieve.getBoolean("hasVariance");
		this.incorporated = retrieve.getTimestamp("incorporated");
		this.indexerSet = new IndexerSet((String)retrieve.getString("indexerSet"));
		this.inheritedDomain = retrieve.getBoolean("inheritedDomain");
		this.iterationInfo = (IterationInfo)retrieve.readObject("iterationInfo", this.iterationInfo, IterationInfo.class, true);
		this.masterReference = (ObjectReference)retrieve.readObject("masterReference", this.masterReference, ObjectReference.class, true);
		this.plannedIncorporation = retrieve.getTimestamp("plannedIncorporation");
		this.securityLabels = (SecurityLabels)retrieve.readObject("securityLabels", this.securityLabels, SecurityLabels.class, true);
		this.sessionOwner = (WTPrincipalReference)retrieve.readObject("sessionOwner", this.sessionOwner, WTPrincipalReference.class, false);
		this.state = (LifeCycleState)retrieve.readObject("state", this.state, LifeCycleState.class, true);
		this.teamId = (TeamReference)retrieve.readObject("teamId", this.teamId, TeamReference.class, false);
		this.teamTemplateId = (TeamTemplateReference)retrieve.readObject("teamTemplateId", this.teamTemplateId, TeamTemplateReference.class, false);
		this.typeDefinitionReference = (TypeDefinitionReference)retrieve.readObject("typeDefinitionReference", this.typeDefinitionReference, TypeDefinitionReference.class, true);
		this.typeInfoWTProductInstance2 = (WTProductInstance2TypeInfo)retrieve.readObject("typeInfoWTProductInstance2", this.typeInfoWTProductInstance2, WTProductInstance2TypeInfo.class, true);
		this.unIncorporated = retrieve.getTimestamp("unIncorporated");
		this.versionInfo = (VersionInfo)retrieve.readObject("versionInfo", this.versionInfo, VersionInfo.class, true);
	}

	//---------------------------------------------------------------------------
	// -- readVersion
	//---------------------------------------------------------------------------

	boolean readVersion3162188618503225397L(ObjectInput input, long version, boolean skipSuper) throws IOException, ClassNotFoundException
	{
		// Receives readVersion's reload argument; true skips the superclass state, for a stream
		// positioned after it.
		if (!skipSuper)
			super.readExternal(input);
		// Reads in the exact order writeExternal wrote, casting each object to its field type, so
		// a stream entry of another type throws ClassCastException.
		this.administrativeLock = (AdministrativeLock)input.readObject();
		this.configurationReference = (VersionReference)input.readObject();
		this.containerReference = (WTContainerRef)input.readObject();
		this.domainRef = (AdminDomainRef)input.readObject();
		this.entrySet = (AclEntrySet)input.readObject();
		this.eventSet = (WTStringSet)input.readObject();
		this.hasHangingChange = input.readBoolean();
		this.hasPendingChange = input.readBoolean();
		this.hasResultingChange = input.readBoolean();
		this.hasVariance = input.readBoolean();
		this.incorporated = (Timestamp)input.readObject();
		this.indexerSet = (IndexerSet)input.readObject();
		this.inheritedDomain = input.readBoolean();
		this.iterationInfo = (IterationInfo)input.readObject();
		this.masterReference = (ObjectReference)input.readObject();
		this.plannedIncorporation = (Timestamp)input.readObject();
		this.securityLabels = (SecurityLabels)input.readObject();
		this.sessionOwner = (WTPrincipalReference)input.readObject();
		this.state = (LifeCycleState)input.readObject();
		this.teamId = (TeamReference)input.readObject();
		this.teamTemplateId = (TeamTemplateReference)input.readObject();
		this.typeDefinitionReference = (TypeDefinitionReference)input.readObject();
		this.typeInfoWTProductInstance2 = (WTProductInstance2TypeInfo)input.readObject();
		this.unIncorporated = (Timestamp)input.readObject();
		this.versionInfo = (VersionInfo)input.readObject();
		// Matches the writer's test: a persistent-store stream holds neither controlBranch nor the
		// attribute container.
		if (!(input instanceof PDSObjectInput))
		{
			this.controlBranch = (ControlBranch)input.readObject();
			this.theAttributeContainer = (AttributeContainer)input.readObject();
		}
		// True reports that the fields were filled from this layout.
		return true;
	}

	/**
	 * The current version is read here, three other known version numbers go to reader methods on
	 * WTProductInstance2, and any other value goes to readOldVersion; doSuper reaches only
	 * readOldVersion, while reload is passed as skipSuper to the known readers.
	 */
	protected boolean readVersion(WTProductInstance2 obj, ObjectInput input, long version, boolean doSuper, boolean reload) throws IOException, ClassNotFoundException
	{
		int min = 1;
		if(version == 3162188618503225397L)
			return readVersion3162188618503225397L(input, version, reload);
		else if (version == 7504311446815760489L)
			 return ((WTProductInstance2)this).readVersion7504311446815760489L(input, version, reload);
		else if (version == -6991023990339776343L)
			 return ((WTProductInstance2)this).readVersion_6991023990339776343L(input, version, reload);
		else if (version == 80599034271733757L)
			 return ((WTProductInstance2)this).readVersion80599034271733757L(input, version, reload);

		// readOldVersion as defined here always throws, so the rewrite request below is reached
		// only when a same-package override returns a result.
		boolean set = readOldVersion(input, version, doSuper, reload);
		// Need to check if the stream is PDSObjectInput. If it is, request re-serialization of the object
		if (input instanceof PDSObjectInput)
		{
			// For a persistent-store stream holding an older layout, asks EvolvableHelper to
			// rewrite the stored object so that later reads find the current version.
			EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		}
		return set;
	}

	/**
	 * Gives subclasses direct access to the superclass version reader, skipping this class's
	 * dispatch.
	 */
	protected boolean super_readVersion_WTProductInstance2(_WTProductInstance2 obj, ObjectInput input, long version, boolean doSuper, boolean reload) throws IOException, ClassNotFoundException
	{
		return super.readVersion(obj, input, version, doSuper, reload);
	}

	/**
	 * Always throws InvalidClassException naming both numbers, for example a stream version of 5
	 * gives "stream classdesc externalizationVersionUID=5 local class
	 * externalizationVersionUID=3162188618503225397".
	 */
	boolean readOldVersion(ObjectInput input, long version, boolean doSuper, boolean doTrueSuper) throws IOException, ClassNotFoundException
	{
		throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + 3162188618503225397L);
	}
}
