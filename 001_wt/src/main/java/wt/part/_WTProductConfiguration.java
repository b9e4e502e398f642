package wt.part;

import java.beans.PropertyChangeEvent;
import java.io.IOException;
import java.io.ObjectInput;
import java.sql.SQLException;

import wt.access.AclEntrySet;
import wt.access.SecurityLabels;
import wt.admin.AdminDomainRef;
import wt.fc.EnumeratedTypeUtil;
import wt.fc.EvolvableHelper;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.WTStringSet;
import wt.fc.adminlock.AdministrativeLock;
import wt.index.IndexerSet;
import wt.inf.container.WTContainerRef;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.lifecycle.LifeCycleState;
import wt.locks.Lock;
import wt.org.WTPrincipalReference;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.team.TeamReference;
import wt.team.TeamTemplateReference;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;
import wt.vc.ControlBranch;
import wt.vc.IterationInfo;
import wt.vc.views.ViewReference;

/**
 * A configuration of a Product Master.
 */


public abstract class _WTProductConfiguration extends wt.fc.WTObject
    implements wt.configuration.SerialNumberedBaselineConfigurationVersion, wt.vc.views.ViewManageable, wt.index.Indexable, wt.lifecycle.IteratedLifeCycleManaged, wt.notify.Notifiable, wt.vc.sessioniteration.SessionEditedIteration, wt.org.electronicIdentity.ElectronicallySignable, wt.vc.AdHocStringVersioned, wt.inf.container.WTContained, wt.viewmarkup.Viewable, wt.org.OrganizationOwned, wt.admin.DomainAdministered, wt.workflow.notebook.IteratedSubjectOfNotebook, wt.workflow.forum.IteratedSubjectOfForum, wt.type.TypeManaged, java.io.Externalizable
{
    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.part.partResource";
    /**
     * Name of the concrete subclass rather than this abstract base; it is the key for
     * introspection lookups in the validators and the class named in every veto message.
     */
    static final String CLASSNAME = WTProductConfiguration.class.getName();
    
    /**
     * Attribute path strings that reach the configured part master through the configuration
     * master; each matches a getter below that walks the same chain in code.
     */
    public static final String PRODUCT_NUMBER = "master>configurationFor>number";
    public static final String PRODUCT_NAME = "master>configurationFor>name";
    public static final String PRODUCT_DEFAULT_UNIT = "master>configurationFor>defaultUnit";
    /**
     * The configuration name is not a separate field: it is stored in adHocStringIdentifier, which
     * is where getConfigurationName and setConfigurationName read and write.
     */
    public static final String CONFIGURATION_NAME = "adHocStringIdentifier";
    public static final String ORGANIZATION_REFERENCE = "master>configurationFor>organizationReference";
    public static final String ORGANIZATION = "master>configurationFor>organization";
    
    /**
     * Required link to the configuration master; set only through setMasterReference or setMaster
     * so the null and type checks apply, or directly by the read methods, which skip those checks.
     */
    wt.fc.ObjectReference masterReference;

    /**
     * Walks master, then getConfigurationFor, then the part master's number; a missing master
     * reference or configured product raises NullPointerException, which is caught and turns into
     * null, while a configured object that is not a WTPartMaster raises an uncaught
     * ClassCastException.
     */
    public String getProductNumber() {
        try {
            WTPartMaster master = (WTPartMaster) ((WTProductConfigurationMaster) getMaster()).getConfigurationFor();
            return master.getNumber();
        } catch (NullPointerException e) {
            return null;
        }
    }

    /**
     * Same chain as getProductNumber, ending at the part master's name.
     */
    public String getProductName() {
        try {
            WTPartMaster master = (WTPartMaster) ((WTProductConfigurationMaster) getMaster()).getConfigurationFor();
            return master.getName();
        } catch (NullPointerException e) {
            return null;
        }
    }

    /**
     * Same chain as getProductNumber, ending at the part master's default unit.
     */
    public QuantityUnit getProductDefaultUnit() {
        try {
            WTPartMaster master = (WTPartMaster) ((WTProductConfigurationMaster) getMaster()).getConfigurationFor();
            return master.getDefaultUnit();
        } catch (NullPointerException e) {
            return null;
        }
    }

    /**
     * Reads the ad hoc identifier field directly; the catch only matters if a subclass override of
     * getAdHocStringIdentifier throws.
     */
    public String getConfigurationName() {
        try {
            return getAdHocStringIdentifier();
        } catch (NullPointerException e) {
            return null;
        }
    }

    /**
     * Delegates to setAdHocStringIdentifier, so a rename is refused when the identity is not
     * changeable and when the name is blank or too long.
     */
    public void setConfigurationName(String name) throws wt.util.WTPropertyVetoException {
        setAdHocStringIdentifier(name);
    }

    
    /**
     * Reads the organization reference from the part master behind the configuration master, not
     * from the configuration master itself.
     */
    public wt.org.WTPrincipalReference getOrganizationReference() {
        try {
            WTPartMaster master = (WTPartMaster) ((WTProductConfigurationMaster) getMaster()).getConfigurationFor();
            return master.getOrganizationReference();
        } catch (NullPointerException e) {
            return null;
        }
    }

    /**
     * Unlike getOrganizationReference, this asks the configuration master for its organization
     * directly; getOrganizationUniqueIdentifier and getOrganizationCodingSystem reach this method
     * through the OrganizationOwned cast.
     */
    public wt.org.WTOrganization getOrganization() {
        try {
            WTProductConfigurationMaster master = (WTProductConfigurationMaster) getMaster();
            return master.getOrganization();
        } catch (NullPointerException e) {
            return null;
        }
    }

    
    /**
     * Resolves the reference on each call through ObjectReference.getObject; returns null only
     * when no reference is held.
     */
    public wt.vc.Mastered getMaster() {
        return (masterReference != null) ? (wt.vc.Mastered) masterReference.getObject() : null;
    }

    public wt.fc.ObjectReference getMasterReference() {
        return masterReference;
    }

    /**
     * Wraps the master in a new ObjectReference after casting it to WTProductConfigurationMaster,
     * so any other Mastered type fails with ClassCastException; a null master produces a null
     * reference, which masterReferenceValidate rejects.
     */
    public void setMaster(wt.vc.Mastered master)
        throws wt.util.WTPropertyVetoException, wt.util.WTException {
        setMasterReference(master != null ? wt.fc.ObjectReference.newObjectReference((WTProductConfigurationMaster) master) : null);
    }

    /**
     * Validation runs before assignment, so a vetoed reference leaves the previous value in place.
     */
    public void setMasterReference(wt.fc.ObjectReference reference)
        throws wt.util.WTPropertyVetoException {
        masterReferenceValidate(reference);
        this.masterReference = reference;
    }

    /**
     * Applies two checks in order: a null reference or one with no referenced class fails with
     * message 22, then a referenced class that is not assignable to Mastered fails with message
     * 35; both events carry the current value as both old and new value.
     */
    void masterReferenceValidate(wt.fc.ObjectReference reference)
        throws wt.util.WTPropertyVetoException {
        if (reference == null || (reference != null && reference.getReferencedClass() == null)) {
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "22", new Object[] { new PropertyDisplayName(CLASSNAME, "masterReference") }, new PropertyChangeEvent(this, "masterReference", masterReference, masterReference));
        }
        if (reference != null && reference.getReferencedClass() != null && !wt.vc.Mastered.class.isAssignableFrom(reference.getReferencedClass())) {
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "35", new Object[] { new PropertyDisplayName(CLASSNAME, "masterReference"), "ObjectReference" }, new PropertyChangeEvent(this, "masterReference", masterReference, masterReference));
        }
    }

    /**
     * A value of -1 means the limit has not been loaded yet; the first call to descriptionValidate
     * replaces it for all instances.
     */
    static int DESCRIPTION_UPPER_LIMIT = -1;
    String description;
    boolean basic;
    wt.locks.Lock lock;
    wt.vc.ControlBranch controlBranch;
    wt.vc.IterationInfo iterationInfo;
    wt.vc.views.ViewReference view;
    
    public String getDescription() {
        return description;
    }

    public void setDescription(String description)
        throws wt.util.WTPropertyVetoException {
        descriptionValidate(description);
        this.description = description;
    }

    /**
     * Loads the limit from the introspected UpperLimit value of the description property on first
     * use, falling back to 2000 if introspection fails; a null description passes without any
     * length check.
     */
    void descriptionValidate(String description)
        throws wt.util.WTPropertyVetoException {
        if (DESCRIPTION_UPPER_LIMIT < 1) {
            try {
                wt.introspection.ClassInfo classInfo = wt.introspection.WTIntrospector.getClassInfo(CLASSNAME);
                DESCRIPTION_UPPER_LIMIT = ((Integer) classInfo.getPropertyDescriptor("description").getValue("UpperLimit")).intValue();
            } catch (wt.introspection.WTIntrospectionException exception) {
                DESCRIPTION_UPPER_LIMIT =  2000;
            }
        }
        // The message reports the smaller of the configured limit and DB_MAX_SQL_STRING_SIZE
        // divided by DB_MAX_BYTES_PER_CHAR, so if that quotient were 1000 against a limit of 2000,
        // the user would see 1000.
        if (description != null && !PersistenceHelper.checkStoredLength(description.toString(), DESCRIPTION_UPPER_LIMIT, true)) {
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20", new Object[] { new PropertyDisplayName(CLASSNAME, "description"), String.valueOf(Math.min(DESCRIPTION_UPPER_LIMIT, PersistenceHelper.DB_MAX_SQL_STRING_SIZE  / PersistenceHelper.DB_MAX_BYTES_PER_CHAR)) }, new PropertyChangeEvent(this, "description", this.description, description));
        }
    }

    public boolean isBasic() {
        return basic;
    }

    public void setBasic(boolean basic)
        throws wt.util.WTPropertyVetoException {
        basicValidate(basic);
        this.basic = basic;
    }

    /**
     * Empty hook: every boolean value is accepted.
     */
    void basicValidate(boolean basic)
        throws wt.util.WTPropertyVetoException {
    }

    public wt.locks.Lock getLock() {
        return lock;
    }

    public void setLock(wt.locks.Lock lock)
        throws wt.util.WTPropertyVetoException {
        lockValidate(lock);
        this.lock = lock;
    }

    /**
     * A null lock is vetoed, so once set the field stays non-null through the setter; the read
     * methods can still assign null from stored data, which is why the lock getters below catch
     * NullPointerException.
     */
    void lockValidate(wt.locks.Lock lock)
        throws wt.util.WTPropertyVetoException {
        if (lock == null) {
            throw new WTPropertyVetoException("wt.fc.fcResource", "22", new Object[] { new PropertyDisplayName(CLASSNAME, "lock") }, new PropertyChangeEvent(this, "lock", this.lock, lock));
        }
    }

    /**
     * Reports false both when no lock object exists and when the lock exists but is not seized.
     */
    public boolean isLocked() {
        try {
            wt.locks.Lock l = getLock();
            return l.isSeized();
        } catch (NullPointerException e) {
            return false;
        }
    }

    /**
     * The date, note and locker getters each read one property of the lock and return null when
     * the lock is absent.
     */
    public java.sql.Timestamp getLockDate() {
        try {
            wt.locks.Lock l = getLock();
            return l.getDate();
        } catch (NullPointerException e) {
            return null;
        }
    }

    public String getLockNote() {
        try {
            wt.locks.Lock l = getLock();
            return l.getNote();
        } catch (NullPointerException e) {
            return null;
        }
    }

    public wt.org.WTPrincipalReference getLocker() {
        try {
            wt.locks.Lock l = getLock();
            return l.getLocker();
        } catch (NullPointerException e) {
            return null;
        }
    }

    /**
     * Walks the lock and then its locker; a missing lock or a lock with no locker both yield null.
     */
    public String getLockerEMail() {
        try {
            wt.locks.Lock lock = getLock();
            wt.org.WTPrincipalReference locker = lock.getLocker();
            return locker.getEMail();
        } catch (NullPointerException e) {
            return null;
        }
    }

    public String getLockerName() {
        try {
            wt.locks.Lock lock = getLock();
            wt.org.WTPrincipalReference locker = lock.getLocker();
            return locker.getName();
        } catch (NullPointerException e) {
            return null;
        }
    }

    public String getLockerFullName() {
        try {
            wt.locks.Lock lock = getLock();
            wt.org.WTPrincipalReference locker = lock.getLocker();
            return locker.getFullName();
        } catch (NullPointerException e) {
            return null;
        }
    }

    /**
     * The control branch is carried only by the Java stream path and only for non-PDS streams; the
     * named-column write and read methods do not touch it.
     */
    public wt.vc.ControlBranch getControlBranch() {
        return controlBranch;
    }

    public void setControlBranch(wt.vc.ControlBranch controlBranch)
        throws wt.util.WTPropertyVetoException {
        controlBranchValidate(controlBranch);
        this.controlBranch = controlBranch;
    }

    /**
     * Empty hook: any control branch, including null, is accepted.
     */
    void controlBranchValidate(wt.vc.ControlBranch controlBranch)
        throws wt.util.WTPropertyVetoException {
    }

    public wt.vc.IterationInfo getIterationInfo() {
        return iterationInfo;
    }

    public void setIterationInfo(wt.vc.IterationInfo iterationInfo)
        throws wt.util.WTPropertyVetoException {
        iterationInfoValidate(iterationInfo);
        this.iterationInfo = iterationInfo;
    }

    /**
     * Null iteration info is vetoed with message 22 from the fc resource bundle; every
     * iteration-derived getter below depends on this field.
     */
    void iterationInfoValidate(wt.vc.IterationInfo iterationInfo)
        throws wt.util.WTPropertyVetoException {
        if (iterationInfo == null) {
            throw new WTPropertyVetoException("wt.fc.fcResource", "22", new Object[] { new PropertyDisplayName(CLASSNAME, "iterationInfo") }, new PropertyChangeEvent(this, "iterationInfo", this.iterationInfo, iterationInfo));
        }
    }

    /**
     * Returns the note kept in the iteration info, or null when there is no iteration info.
     */
    public String getIterationNote() {
        try {
            wt.vc.IterationInfo ii = getIterationInfo();
            return ii.getNote();
        } catch (NullPointerException e) {
            return null;
        }
    }

    /**
     * The creator getters go through getCreator, which itself reads the iteration info, so a
     * missing iteration info or creator both return null.
     */
    public String getCreatorEMail() {
        try {
            wt.org.WTPrincipalReference principal = getCreator();
            return principal.getEMail();
        } catch (NullPointerException e) {
            return null;
        }
    }

    public String getCreatorName() {
        try {
            wt.org.WTPrincipalReference principal = getCreator();
            return principal.getName();
        } catch (NullPointerException e) {
            return null;
        }
    }

    public String getCreatorFullName() {
        try {
            wt.org.WTPrincipalReference principal = getCreator();
            return principal.getFullName();
        } catch (NullPointerException e) {
            return null;
        }
    }

    /**
     * The modifier is read from the iteration info rather than kept as a separate field.
     */
    public wt.org.WTPrincipalReference getModifier() {
        try {
            wt.vc.IterationInfo ii = getIterationInfo();
            return ii.getModifier();
        } catch (NullPointerException e) {
            return null;
        }
    }

    /**
     * The modifier email, name and full name getters walk iteration info and then modifier,
     * returning null if either link is missing.
     */
    public String getModifierEMail() {
        try {
            wt.vc.IterationInfo ii = getIterationInfo();
            wt.org.WTPrincipalReference principal = ii.getModifier();
            return principal.getEMail();
        } catch (NullPointerException e) {
            return null;
        }
    }

    public String getModifierName() {
        try {
            wt.vc.IterationInfo ii = getIterationInfo();
            wt.org.WTPrincipalReference principal = ii.getModifier();
            return principal.getName();
        } catch (NullPointerException e) {
            return null;
        }
    }

    public String getModifierFullName() {
        try {
            wt.vc.IterationInfo ii = getIterationInfo();
            wt.org.WTPrincipalReference principal = ii.getModifier();
            return principal.getFullName();
        } catch (NullPointerException e) {
            return null;
        }
    }

    /**
     * Returns the identifier object held by the iteration info, or null when no iteration info
     * exists.
     */
    public wt.vc.IterationIdentifier getIterationIdentifier() {
        try {
            wt.vc.IterationInfo info = getIterationInfo();
            return info.getIdentifier();
        } catch (NullPointerException e) {
            return null;
        }
    }

    /**
     * A primitive cannot be null, so 0L is returned when iteration info is missing; callers cannot
     * tell that case apart from a real branch id of zero.
     */
    public long getBranchIdentifier() {
        try {
            wt.vc.IterationInfo info = getIterationInfo();
            return info.getBranchId();
        } catch (NullPointerException e) {
            return 0L;
        }
    }

    /**
     * Returns false when the iteration info is missing, the same result as an iteration that is
     * not the latest.
     */
    public boolean isLatestIteration() {
        try {
            wt.vc.IterationInfo info = getIterationInfo();
            return info.isLatest();
        } catch (NullPointerException e) {
            return false;
        }
    }

    public wt.org.WTPrincipalReference getCreator() {
        try {
            wt.vc.IterationInfo ii = getIterationInfo();
            return ii.getCreator();
        } catch (NullPointerException e) {
            return null;
        }
    }

    public wt.vc.views.ViewReference getView() {
        return view;
    }

    /**
     * No validation: any view reference, including null, is stored.
     */
    public void setView(wt.vc.views.ViewReference view) {
        this.view = view;
    }

    static int VARIATION1_UPPER_LIMIT = -1;
    wt.vc.views.Variation1 variation1;
    public wt.vc.views.Variation1 getVariation1() {
        return this.variation1; 
    }
    public void setVariation1(wt.vc.views.Variation1 variation1) { 
        this.variation1 = variation1; 
    }
    static int VARIATION2_UPPER_LIMIT = -1;
    wt.vc.views.Variation2 variation2;
    public wt.vc.views.Variation2 getVariation2() {
        return this.variation2; 
    }
    public void setVariation2(wt.vc.views.Variation2 variation2) { 
        this.variation2 = variation2; 
    }
    { 
        variation1 = wt.vc.views.Variation1.getVariation1Default(); 

        variation2 = wt.vc.views.Variation2.getVariation2Default(); 

    }

    /**
     * Returns null when no view reference is set.
     */
    public String getViewName() {
        try {
            wt.vc.views.ViewReference ref = getView();
            return ref.getName();
        } catch (NullPointerException e) {
            return null;
        }
    }

    /**
     * Group of fields for indexing, lifecycle, access control, administrative locking and team
     * membership; indexerSet, eventSet and the variations are stored as strings in the
     * named-column path.
     */
    static int INDEXER_SET_UPPER_LIMIT = -1;
    wt.index.IndexerSet indexerSet;
    wt.lifecycle.LifeCycleState state;
    wt.access.AclEntrySet entrySet;
    wt.fc.adminlock.AdministrativeLock administrativeLock;
    wt.team.TeamTemplateReference teamTemplateId;
    wt.team.TeamReference teamId;
    public wt.index.IndexerSet getIndexerSet() {
        return indexerSet;
    }

    /**
     * No validation: any indexer set, including null, is stored.
     */
    public void setIndexerSet(wt.index.IndexerSet indexerSet) {
        this.indexerSet = indexerSet;
    }

    public wt.lifecycle.LifeCycleState getState() {
        return state;
    }

    public void setState(wt.lifecycle.LifeCycleState state)
        throws wt.util.WTPropertyVetoException {
        stateValidate(state);
        this.state = state;
    }

    /**
     * Null lifecycle state is vetoed; the lifecycle getters below still guard against null because
     * the read methods assign without validation.
     */
    void stateValidate(wt.lifecycle.LifeCycleState state)
        throws wt.util.WTPropertyVetoException {
        if (state == null) {
            throw new WTPropertyVetoException("wt.fc.fcResource", "22", new Object[] { new PropertyDisplayName(CLASSNAME, "state") }, new PropertyChangeEvent(this, "state", this.state, state));
        }
    }

    /**
     * Walks state, then its lifecycle template reference, then that reference's name; a missing
     * link at either step yields null.
     */
    public String getLifeCycleName() {
        try {
            wt.lifecycle.LifeCycleState st = getState();
            wt.lifecycle.LifeCycleTemplateReference ref = st.getLifeCycleId();
            return ref.getName();
        } catch (NullPointerException e) {
            return null;
        }
    }

    /**
     * Returns the state value held inside the lifecycle state object, or null when none is set.
     */
    public wt.lifecycle.State getLifeCycleState() {
        try {
            return getState().getState();
        } catch (NullPointerException e) {
            return null;
        }
    }

    /**
     * Returns false when no lifecycle state is set, the same as a lifecycle that is not at a gate.
     */
    public boolean isLifeCycleAtGate() {
        try {
            wt.lifecycle.LifeCycleState st = getState();
            return st.isAtGate();
        } catch (NullPointerException e) {
            return false;
        }
    }

    public wt.lifecycle.LifeCycleTemplateReference getLifeCycleTemplate() {
        try {
            return getState().getLifeCycleId();
        } catch (NullPointerException e) {
            return null;
        }
    }

    /**
     * Walks state and template reference and returns false if either is missing.
     */
    public boolean isLifeCycleBasic() {
        try {
            return getState().getLifeCycleId().isBasic();
        } catch (NullPointerException e) {
            return false;
        }
    }

    public wt.access.AclEntrySet getEntrySet() {
        return entrySet;
    }

    /**
     * No validation; in the named-column path this set is stored inline under the blob$entrySet
     * column.
     */
    public void setEntrySet(wt.access.AclEntrySet entrySet) {
        this.entrySet = entrySet;
    }

    public wt.fc.adminlock.AdministrativeLock getAdministrativeLock() {
        return administrativeLock;
    }

    public void setAdministrativeLock(wt.fc.adminlock.AdministrativeLock administrativeLock)
        throws wt.util.WTPropertyVetoException {
        administrativeLockValidate(administrativeLock);
        this.administrativeLock = administrativeLock;
    }

    /**
     * Empty hook: any administrative lock, including null, is accepted.
     */
    void administrativeLockValidate(wt.fc.adminlock.AdministrativeLock administrativeLock)
        throws wt.util.WTPropertyVetoException {
    }

    public wt.team.TeamTemplateReference getTeamTemplateId() {
        return teamTemplateId;
    }

    public void setTeamTemplateId(wt.team.TeamTemplateReference teamTemplateId)
        throws wt.util.WTPropertyVetoException {
        teamTemplateIdValidate(teamTemplateId);
        this.teamTemplateId = teamTemplateId;
    }

    /**
     * Empty hooks for the team template and team references: null is accepted, and the team
     * getters below return null in that case.
     */
    void teamTemplateIdValidate(wt.team.TeamTemplateReference teamTemplateId)
        throws wt.util.WTPropertyVetoException {
    }

    public wt.team.TeamReference getTeamId() {
        return teamId;
    }

    public void setTeamId(wt.team.TeamReference teamId)
        throws wt.util.WTPropertyVetoException {
        teamIdValidate(teamId);
        this.teamId = teamId;
    }

    void teamIdValidate(wt.team.TeamReference teamId)
        throws wt.util.WTPropertyVetoException {
    }

    /**
     * The team and team template name and identity getters each dereference the reference once and
     * return null when it is absent.
     */
    public String getTeamName() {
        try {
            return getTeamId().getName();
        } catch (NullPointerException e) {
            return null;
        }
    }

    public String getTeamIdentity() {
        try {
            return getTeamId().getIdentity();
        } catch (NullPointerException e) {
            return null;
        }
    }

    public String getTeamTemplateName() {
        try {
            return getTeamTemplateId().getName();
        } catch (NullPointerException e) {
            return null;
        }
    }

    public String getTeamTemplateIdentity() {
        try {
            return getTeamTemplateId().getIdentity();
        } catch (NullPointerException e) {
            return null;
        }
    }

    /**
     * The event set is written as its string form in the named-column path and rebuilt by the
     * WTStringSet string constructor on read.
     */
    static int EVENT_SET_UPPER_LIMIT = -1;
    wt.fc.WTStringSet eventSet;
    wt.org.WTPrincipalReference sessionOwner;
    boolean inheritedDomain;
    wt.admin.AdminDomainRef domainRef;
    wt.access.SecurityLabels securityLabels;
   
    public wt.fc.WTStringSet getEventSet() {
        return eventSet;
    }

    public void setEventSet(wt.fc.WTStringSet eventSet) {
        this.eventSet = eventSet;
    }

    public wt.org.WTPrincipalReference getSessionOwner() {
        return sessionOwner;
    }

    public void setSessionOwner(wt.org.WTPrincipalReference sessionOwner)
        throws wt.util.WTPropertyVetoException {
        sessionOwnerValidate(sessionOwner);
        this.sessionOwner = sessionOwner;
    }

    /**
     * Empty hook: any session owner, including null, is accepted.
     */
    void sessionOwnerValidate(wt.org.WTPrincipalReference sessionOwner)
        throws wt.util.WTPropertyVetoException {
    }

    public boolean isInheritedDomain() {
        return inheritedDomain;
    }

    public void setInheritedDomain(boolean inheritedDomain)
        throws wt.util.WTPropertyVetoException {
        inheritedDomainValidate(inheritedDomain);
        this.inheritedDomain = inheritedDomain;
    }

    /**
     * Empty hook: both boolean values are accepted.
     */
    void inheritedDomainValidate(boolean inheritedDomain)
        throws wt.util.WTPropertyVetoException {
    }

    public wt.admin.AdminDomainRef getDomainRef() {
        return domainRef;
    }

    /**
     * No validation: any domain reference, including null, is stored.
     */
    public void setDomainRef(wt.admin.AdminDomainRef domainRef) {
        this.domainRef = domainRef;
    }

    public wt.access.SecurityLabels getSecurityLabels() {
        return securityLabels;
    }

    public void setSecurityLabels(wt.access.SecurityLabels securityLabels) {
        this.securityLabels = securityLabels;
    }

    /**
     * A value of -1 means the identifier limit has not been loaded yet;
     * adHocStringIdentifierValidate fills it on first use for all instances.
     */
    static int AD_HOC_STRING_IDENTIFIER_UPPER_LIMIT = -1;
    String adHocStringIdentifier;
    wt.inf.container.WTContainerRef containerReference;

    public String getAdHocStringIdentifier() {
        return adHocStringIdentifier;
    }

    public void setAdHocStringIdentifier(String adHocStringIdentifier)
        throws wt.util.WTPropertyVetoException {
        adHocStringIdentifierValidate(adHocStringIdentifier);
        this.adHocStringIdentifier = adHocStringIdentifier;
    }

    /**
     * Checks run in this order: identity changeability first, so even a valid name is refused when
     * IdentityHelper reports the object cannot change identity; then null or blank after trimming,
     * so a name like three spaces fails with message 22; then the stored length limit, loaded
     * lazily with a fallback of 60.
     */
    void adHocStringIdentifierValidate(String adHocStringIdentifier)
        throws wt.util.WTPropertyVetoException {
        if (wt.fc.IdentityHelper.isChangeable(this) == false) {
            throw new WTPropertyVetoException("wt.fc.fcResource", "36", new Object[] { new PropertyDisplayName(CLASSNAME, "adHocStringIdentifier") }, new PropertyChangeEvent(this, "adHocStringIdentifier", this.adHocStringIdentifier, adHocStringIdentifier));
        }
        if (adHocStringIdentifier == null || adHocStringIdentifier.trim().length() == 0) {
            throw new WTPropertyVetoException("wt.fc.fcResource", "22", new Object[] { new PropertyDisplayName(CLASSNAME, "adHocStringIdentifier") }, new PropertyChangeEvent(this, "adHocStringIdentifier", this.adHocStringIdentifier, adHocStringIdentifier));
        }
        if (AD_HOC_STRING_IDENTIFIER_UPPER_LIMIT < 1) {
            try {
                wt.introspection.ClassInfo classInfo = wt.introspection.WTIntrospector.getClassInfo(CLASSNAME);
                AD_HOC_STRING_IDENTIFIER_UPPER_LIMIT = ((Integer) classInfo.getPropertyDescriptor("adHocStringIdentifier").getValue("UpperLimit")).intValue();
            } catch (wt.introspection.WTIntrospectionException exception) {
                AD_HOC_STRING_IDENTIFIER_UPPER_LIMIT =  60;
            }
        }
        if (adHocStringIdentifier != null && !PersistenceHelper.checkStoredLength(adHocStringIdentifier.toString(), AD_HOC_STRING_IDENTIFIER_UPPER_LIMIT, true)) {
            // As with the description, the message reports the smaller of the configured limit and
            // the database string size divided by bytes per character.
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20", new Object[] { new PropertyDisplayName(CLASSNAME, "adHocStringIdentifier"), String.valueOf(Math.min(AD_HOC_STRING_IDENTIFIER_UPPER_LIMIT, PersistenceHelper.DB_MAX_SQL_STRING_SIZE  / PersistenceHelper.DB_MAX_BYTES_PER_CHAR)) }, new PropertyChangeEvent(this, "adHocStringIdentifier", this.adHocStringIdentifier, adHocStringIdentifier));
        }
    }

    /**
     * Returns the container reference's name, or null when no container is set.
     */
    public String getContainerName() {
        try {
            wt.inf.container.WTContainerRef ref = getContainerReference();
            return ref.getName();
        } catch (NullPointerException e) {
            return null;
        }
    }

    /**
     * Resolves the container through the reference on each call; returns null only when no
     * reference is held.
     */
    public wt.inf.container.WTContainer getContainer() {
        return (containerReference != null) ? (wt.inf.container.WTContainer) containerReference.getObject() : null;
    }

    public wt.inf.container.WTContainerRef getContainerReference() {
        return containerReference;
    }

    /**
     * Wraps the container in a new WTContainerRef; a null container leads to a null reference,
     * which containerReferenceValidate vetoes.
     */
    public void setContainer(wt.inf.container.WTContainer container)
        throws wt.util.WTPropertyVetoException, wt.util.WTException {
        setContainerReference(container != null ? wt.inf.container.WTContainerRef.newWTContainerRef(container) : null);
    }

    public void setContainerReference(wt.inf.container.WTContainerRef containerReference)
        throws wt.util.WTPropertyVetoException {
        containerReferenceValidate(containerReference);
        this.containerReference = containerReference;
    }

    /**
     * Mirrors masterReferenceValidate: a null reference or one with no referenced class fails with
     * message 22, and a referenced class that is not a WTContainer fails with message 35.
     */
    void containerReferenceValidate(wt.inf.container.WTContainerRef containerReference)
        throws wt.util.WTPropertyVetoException {
        if (containerReference == null || (containerReference != null && containerReference.getReferencedClass() == null)) {
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "22", new Object[] { new PropertyDisplayName(CLASSNAME, "containerReference") }, new PropertyChangeEvent(this, "containerReference", this.containerReference, this.containerReference));
        }
        if (containerReference != null && containerReference.getReferencedClass() != null && !wt.inf.container.WTContainer.class.isAssignableFrom(containerReference.getReferencedClass())) {
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "35", new Object[] { new PropertyDisplayName(CLASSNAME, "containerReference"), "WTContainerRef" }, new PropertyChangeEvent(this, "containerReference", this.containerReference, this.containerReference));
        }
    }

    /**
     * Reaches the organization through the configuration master via getOrganization, then its
     * identifier; a null at any step yields null.
     */
    public String getOrganizationUniqueIdentifier() {
        try {
            wt.org.WTOrganization org = ((wt.org.OrganizationOwned) this).getOrganization();
            return org.getOrganizationIdentifier().getUniqueIdentifier();
        } catch (NullPointerException e) {
            return null;
        }
    }

    public String getOrganizationCodingSystem() {
        try {
            wt.org.WTOrganization org = ((wt.org.OrganizationOwned) this).getOrganization();
            return org.getOrganizationIdentifier().getCodingSystem();
        } catch (NullPointerException e) {
            return null;
        }
    }

    /**
     * Unlike the two getters above, this takes the name from the part master's organization
     * reference, so the two routes can differ if the masters disagree.
     */
    public String getOrganizationName() {
        try {
            return getOrganizationReference().getName();
        } catch (NullPointerException e) {
            return null;
        }
    }



    /**
     * Fixed conceptual name, independent of the runtime subclass; getClassInfo uses it, so
     * introspected type data is always looked up under this name.
     */
    public String getConceptualClassname() {
        return "wt.part.WTProductConfiguration";
    }

    public wt.introspection.ClassInfo getClassInfo()
        throws wt.introspection.WTIntrospectionException {
        return wt.introspection.WTIntrospector.getClassInfo(getConceptualClassname());
    }

    /**
     * Uses the introspected display name, and if introspection fails, falls back to
     * WTStringUtilities.tail applied to the conceptual class name with a dot as the separator.
     */
    public String getType() {
        try {
            ClassInfo classinfo = getClassInfo();
            return classinfo.getDisplayName();
        } catch (WTIntrospectionException e) {
            return WTStringUtilities.tail(getConceptualClassname(), '.');
        }
        
    }
 
    /**
     * Written as the first long of every Java stream; readVersion compares the incoming value with
     * this one to choose a reader.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 3806606034698547959L;
    
    public _WTProductConfiguration() {
    }
    
    /**
     * Order matters: the version id, then the superclass state, then the fields in the fixed order
     * that readVersion3806606034698547959L reads them back.
     */
    public void writeExternal(java.io.ObjectOutput output)
        throws java.io.IOException {
        output.writeLong( EXTERNALIZATION_VERSION_UID );
        super.writeExternal(output);
        output.writeObject(this.adHocStringIdentifier);
        output.writeObject(this.administrativeLock);
        output.writeBoolean(this.basic);
        output.writeObject(this.containerReference);
        output.writeObject(this.description);
        output.writeObject(this.domainRef);
        output.writeObject(this.entrySet);
        output.writeObject(this.eventSet);
        output.writeObject(this.indexerSet);
        output.writeBoolean(this.inheritedDomain);
        output.writeObject(this.iterationInfo);
        output.writeObject(this.lock);
        output.writeObject(this.masterReference);
        output.writeObject(this.securityLabels);
        output.writeObject(this.sessionOwner);
        output.writeObject(this.state);
        output.writeObject(this.teamId);
        output.writeObject(this.teamTemplateId);
        // Variations travel as their string values, or null when unset, and are turned back into
        // enumerated types on read.
        output.writeObject((this.variation1 == null) ? null : this.variation1.getStringValue());
        output.writeObject((this.variation2 == null) ? null : this.variation2.getStringValue());
        output.writeObject(this.view);
    	// The control branch is appended only for streams that are not PDSObjectOutput; the reader
    	// applies the matching check on PDSObjectInput.
    	if( !(output instanceof wt.pds.PDSObjectOutput ))
        output.writeObject( this.controlBranch );
    }

    /**
     * Lets subclasses write the WTObject superclass state without going through this class's field
     * writes.
     */
    protected void super_writeExternal_WTProductConfiguration( java.io.ObjectOutput output)
    throws java.io.IOException {
        super.writeExternal( output);
    }
    
    /**
     * Reads the leading version id and hands off to readVersion; the cast requires this object to
     * be a WTProductConfiguration, otherwise it throws ClassCastException.
     */
    public void readExternal( java.io.ObjectInput input ) throws java.io.IOException, java.lang.ClassNotFoundException {
          long version = input.readLong();
          readVersion((WTProductConfiguration) this, input, version, false, false);
    }

    /**
     * Lets subclasses read the WTObject superclass state without going through this class's field
     * reads.
     */
    protected void super_readExternal_WTProductConfiguration( ObjectInput input ) throws IOException, ClassNotFoundException {
        super.readExternal( input);
    }
    
    /**
     * Named-column write: each field goes to a column named after it, the ACL entry set is stored
     * inline under a blob column, and the event set, indexer set and variations are stored by
     * toString; the control branch is not written in this path.
     */
    public void writeExternal( final PersistentStoreIfc output ) throws SQLException, DatastoreException {
        super.writeExternal( output);
        output.setString("adHocStringIdentifier", (this.adHocStringIdentifier));
        output.writeObject("administrativeLock", (this.administrativeLock), AdministrativeLock.class, false);
        output.setBoolean("basic", (this.basic));
        output.writeObject("containerReference", (this.containerReference), WTContainerRef.class, true);
        output.setString("description", (this.description));
        output.writeObject("domainRef", (this.domainRef), AdminDomainRef.class, true);
        output.setInlineObject("entrySet", "blob$entrySet", (this.entrySet));
        output.setString("eventSet", (this.eventSet == null ? null : this.eventSet.toString()));
        output.setString("indexerSet", (this.indexerSet == null ? null : this.indexerSet.toString()));
        output.setBoolean("inheritedDomain", (this.inheritedDomain));
        output.writeObject("iterationInfo", (this.iterationInfo), IterationInfo.class, true);
        output.writeObject("lock", (this.lock), Lock.class, true);
        output.writeObject("masterReference", (this.masterReference), ObjectReference.class, true);
        output.writeObject("securityLabels", (this.securityLabels), SecurityLabels.class, true);
        output.writeObject("sessionOwner", (this.sessionOwner), WTPrincipalReference.class, false);
        output.writeObject("state", (this.state), LifeCycleState.class, true);
        output.writeObject("teamId", (this.teamId), TeamReference.class, false);
        output.writeObject("teamTemplateId", (this.teamTemplateId), TeamTemplateReference.class, false);
        output.setString("variation1", (this.variation1 == null ? null : this.variation1.toString()));
        output.setString("variation2", (this.variation2 == null ? null : this.variation2.toString()));
        output.writeObject("view", (this.view), ViewReference.class, false);
}

    /**
     * Mirrors the named-column write field by field; values are assigned directly, without the
     * validators, so stored nulls can reach fields that the setters would reject.
     */
    public void readExternal( final PersistentRetrieveIfc input ) throws SQLException, DatastoreException {
        super.readExternal( input);
        this.adHocStringIdentifier = ((String)input.getString("adHocStringIdentifier"));
        this.administrativeLock = ((AdministrativeLock)input.readObject("administrativeLock", this.administrativeLock, AdministrativeLock.class, false));
        this.basic = ((input.getBoolean("basic")));
        this.containerReference = ((WTContainerRef)input.readObject("containerReference", this.containerReference, WTContainerRef.class, true));
        this.description = ((String)input.getString("description"));
        this.domainRef = ((AdminDomainRef)input.readObject("domainRef", this.domainRef, AdminDomainRef.class, true));
        this.entrySet = ((AclEntrySet)input.getInlineObject("entrySet", "blob$entrySet"));
        // The event and indexer sets are rebuilt from their stored strings with their string
        // constructors.
        this.eventSet = (new WTStringSet(input.getString("eventSet")));
        this.indexerSet = (new IndexerSet(input.getString("indexerSet")));
        this.inheritedDomain = ((input.getBoolean("inheritedDomain")));
        this.iterationInfo = ((IterationInfo)input.readObject("iterationInfo", this.iterationInfo, IterationInfo.class, true));
        this.lock = ((Lock)input.readObject("lock", this.lock, Lock.class, true));
        this.masterReference = ((ObjectReference)input.readObject("masterReference", this.masterReference, ObjectReference.class, true));
        this.securityLabels = ((SecurityLabels)input.readObject("securityLabels", this.securityLabels, SecurityLabels.class, true));
        this.sessionOwner = ((WTPrincipalReference)input.readObject("sessionOwner", this.sessionOwner, WTPrincipalReference.class, false));
        this.state = ((LifeCycleState)input.readObject("state", this.state, LifeCycleState.class, true));
        this.teamId = ((TeamReference)input.readObject("teamId", this.teamId, TeamReference.class, false));
        this.teamTemplateId = ((TeamTemplateReference)input.readObject("teamTemplateId", this.teamTemplateId, TeamTemplateReference.class, false));
        {
            String enumVal = ((String)input.getString("variation1"));
            
            if( enumVal != null ) 
            {
                this.variation1 = (wt.vc.views.Variation1) ClassInfo.getConstrainedEnum(this.getClass(),"variation1",enumVal);
                if( this.variation1 == null) this.variation1 = wt.vc.views.Variation1.toVariation1(enumVal);
            }
            
        }
        {
            String enumVal = ((String)input.getString("variation2"));
            
            if( enumVal != null ) 
            {
                this.variation2 = (wt.vc.views.Variation2) ClassInfo.getConstrainedEnum(this.getClass(),"variation2",enumVal);
                if( this.variation2 == null) this.variation2 = wt.vc.views.Variation2.toVariation2(enumVal);
            }
            
        }
        this.view = ((ViewReference)input.readObject("view", this.view, ViewReference.class, false));
    }

    /**
     * Reader for the current stream layout; it must consume values in exactly the order
     * writeExternal produced them, and when isOptimizedInput is true the superclass state is not
     * read here.
     */
    boolean readVersion3806606034698547959L(ObjectInput input, long struct, boolean isOptimizedInput) throws IOException, ClassNotFoundException {
        //immediate superclass read to avoid external version.
        if (!isOptimizedInput){
        super.readExternal(input);
          }
        this.adHocStringIdentifier = (String)  input.readObject();
        this.administrativeLock = (AdministrativeLock)  input.readObject();
        this.basic = (boolean)  input.readBoolean();
        this.containerReference = (WTContainerRef)  input.readObject();
        this.description = (String)  input.readObject();
        this.domainRef = (AdminDomainRef)  input.readObject();
        this.entrySet = (AclEntrySet)  input.readObject();
        this.eventSet = (WTStringSet)  input.readObject();
        this.indexerSet = (IndexerSet)  input.readObject();
        this.inheritedDomain = (boolean)  input.readBoolean();
        this.iterationInfo = (IterationInfo)  input.readObject();
        this.lock = (Lock)  input.readObject();
        this.masterReference = (ObjectReference)  input.readObject();
        this.securityLabels = (SecurityLabels)  input.readObject();
        this.sessionOwner = (WTPrincipalReference)  input.readObject();
        this.state = (LifeCycleState)  input.readObject();
        this.teamId = (TeamReference)  input.readObject();
        this.teamTemplateId = (TeamTemplateReference)  input.readObject();
        // The variation string is first converted by EnumeratedTypeUtil; if that throws
        // WTInvalidParameterException, Variation1.toVariation1 interprets the same string instead.
        String enumVal = (String) input.readObject();
        try {
            this.variation1 = (wt.vc.views.Variation1)  EnumeratedTypeUtil.toEnumeratedType(enumVal);
        }
        catch (WTInvalidParameterException wtipe) {
            this.variation1 = wt.vc.views.Variation1.toVariation1(enumVal);
        }
        // The same local variable is reused for the second variation string, converted the same
        // way with Variation2 as the fallback.
        enumVal = (String) input.readObject();
        try {
            this.variation2 = (wt.vc.views.Variation2)  EnumeratedTypeUtil.toEnumeratedType(enumVal);
        }
        catch (WTInvalidParameterException wtipe) {
            this.variation2 = wt.vc.views.Variation2.toVariation2(enumVal);
        }
        this.view = (ViewReference)  input.readObject();
        // Read only for non-PDS input, matching the condition under which writeExternal appended
        // the control branch.
        if( !(input instanceof wt.pds.PDSObjectInput) )
            this.controlBranch = (ControlBranch)  input.readObject();
        return true;
    }
    
    /**
     * Routes by the stream's version id: the current id is read here, four older ids are handed to
     * readers on the WTProductConfiguration subclass, and any other id goes to readOldVersion; the
     * theWTProductConfiguration parameter is not used for the routing.
     */
    protected boolean readVersion(WTProductConfiguration theWTProductConfiguration, java.io.ObjectInput input, long struct, boolean isAssocVersion, boolean isOptimizedInput) throws IOException, ClassNotFoundException {
        if(struct == 3806606034698547959L){
            return readVersion3806606034698547959L(input, struct,isOptimizedInput);
        }
        else if(struct == 1910585216668030772L){
        return ((WTProductConfiguration) this).readVersion1910585216668030772L(input, struct,isOptimizedInput);
        }
        else if(struct == 155752547013014703L){
        return ((WTProductConfiguration) this).readVersion155752547013014703L(input, struct,isOptimizedInput);
        }
        else if(struct == 3938075969845474330L){
        return ((WTProductConfiguration) this).readVersion3938075969845474330L(input, struct,isOptimizedInput);
        }
        else if(struct == -8850209012406016934L){
        return ((WTProductConfiguration) this).readVersion_8850209012406016934L(input, struct,isOptimizedInput);
        }
        else{
            // In this class readOldVersion throws, so the rewrite request for PDS input is reached
            // only when an override returns normally.
            boolean result = readOldVersion(  input,  struct,  isAssocVersion,  isOptimizedInput);
            if(input instanceof wt.pds.PDSObjectInput)
                EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            return result;
        }
    }
    /**
     * Lets subclasses reach the superclass version reader directly, skipping this class's routing.
     */
    protected boolean super_readVersion_WTProductConfiguration(wt.part._WTProductConfiguration theWTProductConfiguration, java.io.ObjectInput input, long struct, boolean isAssocVersion, boolean isOptimizedInput) throws IOException, ClassNotFoundException {
        return super.readVersion( theWTProductConfiguration,  input,  struct,  isAssocVersion,  isOptimizedInput);
    }
    
    
    /**
     * Reports both the stream's version id and the local one in the InvalidClassException message
     * so a mismatch can be diagnosed.
     */
    boolean readOldVersion( java.io.ObjectInput input, long struct, boolean isAssocVersion, boolean isOptimizedInput) throws IOException, ClassNotFoundException {
        throw new java.io.InvalidClassException(_WTProductConfiguration.CLASSNAME, "Local class not compatible:"
        +" stream classdesc externalizationVersionUID="+struct
        + " local class externalizationVersionUID="+EXTERNALIZATION_VERSION_UID );
    }
    
}
