/*
 * Holds the persistent fields of a versioned, iterated business object. These are its master
 * reference, iteration and version info, control branch, checkout info, foldering info, life-cycle
 * state, team and team template, lock, ownership, domain and inherited flag. initialize gives a
 * new object a master from VersionControlHelper when none is set. Derived getters read these
 * holders and answer null, false or 0 when a holder is absent, and getVersionDisplayIdentifier
 * joins the version and iteration values into one label. The Java stream form writes a version
 * stamp and then every field. The persistence form writes every field except controlBranch, and
 * read must mirror write in each form.
 */
package wt.enterprise;

import wt.util.LocaleIndependentMessage;
import wt.util.LocalizableMessage;
import wt.ownership.Ownership;
import wt.locks.Lock;
import java.sql.Timestamp;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import wt.fc.ObjectReference;
import wt.admin.AdminDomainRef;
import wt.fc.WTObject;
import wt.folder.Cabinet;
import wt.folder.CabinetReference;
import wt.folder.FolderHelper;
import wt.folder.FolderingInfo;
import wt.folder.SubFolderReference;
import wt.lifecycle.LifeCycleState;
import wt.lifecycle.LifeCycleTemplateReference;
import wt.lifecycle.State;
import wt.org.WTPrincipalReference;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.team.TeamReference;
import wt.team.TeamTemplateReference;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.vc.ControlBranch;
import wt.vc.IterationIdentifier;
import wt.vc.IterationInfo;
import wt.vc.Mastered;
import wt.vc.VersionIdentifier;
import wt.vc.VersionInfo;
import wt.vc.wip.CheckoutInfo;
import wt.vc.wip.Workable;
import wt.vc.Versioned;
import wt.folder.IteratedFoldered;
import wt.lifecycle.IteratedLifeCycleManaged;

/**
 * The base of business objects under revision control: versioned and iterated, checked out and in, filed in folders and following a life cycle with a team.
 */
@GenAsPersistable
public abstract class RevisionControlled extends WTObject implements Versioned, Workable, IteratedFoldered, IteratedLifeCycleManaged {
    static final long serialVersionUID = 1;

    public static final String MASTER_REFERENCE = "masterReference";
    /**
     * Points at the master that the versions share; getMaster resolves it, and initialize fills it
     * when it is still null.
     */
    ObjectReference masterReference;

    public ObjectReference getMasterReference() {
        return masterReference;
    }

    public void setMasterReference(ObjectReference masterReference) throws WTPropertyVetoException {
        this.masterReference = masterReference;
    }

    public static final String ITERATION_INFO = "iterationInfo";
    /**
     * Feeds the iteration identifier, branch, latest flag, creator, modifier and note getters, and
     * the iteration part of the display label.
     */
    IterationInfo iterationInfo;

    public IterationInfo getIterationInfo() {
        return iterationInfo;
    }

    public void setIterationInfo(IterationInfo iterationInfo) throws WTPropertyVetoException {
        this.iterationInfo = iterationInfo;
    }

    public static final String CONTROL_BRANCH = "controlBranch";
    /**
     * Travels only in the Java stream form; the persistence methods neither write nor read it.
     */
    ControlBranch controlBranch;

    public ControlBranch getControlBranch() {
        return controlBranch;
    }

    public void setControlBranch(ControlBranch controlBranch) throws WTPropertyVetoException {
        this.controlBranch = controlBranch;
    }

    public static final String VERSION_INFO = "versionInfo";
    /**
     * Supplies the version identifier and the version part of the display label.
     */
    VersionInfo versionInfo;

    public VersionInfo getVersionInfo() {
        return versionInfo;
    }

    public void setVersionInfo(VersionInfo versionInfo) throws WTPropertyVetoException {
        this.versionInfo = versionInfo;
    }

    public static final String CHECKOUT_INFO = "checkoutInfo";
    /**
     * Kept and serialized here; no derived getter reads it.
     */
    CheckoutInfo checkoutInfo;

    public CheckoutInfo getCheckoutInfo() {
        return checkoutInfo;
    }

    public void setCheckoutInfo(CheckoutInfo checkoutInfo) throws WTPropertyVetoException {
        this.checkoutInfo = checkoutInfo;
    }

    public static final String FOLDERING_INFO = "folderingInfo";
    FolderingInfo folderingInfo;

    public FolderingInfo getFolderingInfo() {
        return folderingInfo;
    }

    public void setFolderingInfo(FolderingInfo folderingInfo) throws WTPropertyVetoException {
        this.folderingInfo = folderingInfo;
    }

    public static final String STATE = "state";
    LifeCycleState state;

    public LifeCycleState getState() {
        return state;
    }

    public void setState(LifeCycleState state) throws WTPropertyVetoException {
        this.state = state;
    }

    public static final String TEAM_ID = "teamId";
    TeamReference teamId;

    /** The object's team, or null when it has none (a reference read from empty columns has no key). */
    public TeamReference getTeamId() {
        // A reference object whose key is null is reported as no team, so callers cannot tell it
        // apart from a null field. getTeamName below still asks such a reference for its name.
        return teamId == null || teamId.getKey() == null ? null : teamId;
    }

    /** The name of the object's team, or null when it has none. */
    public String getTeamName() {
        return teamId == null ? null : teamId.getName();
    }

    public void setTeamId(TeamReference teamId) throws WTPropertyVetoException {
        this.teamId = teamId;
    }

    public static final String TEAM_TEMPLATE_ID = "teamTemplateId";
    TeamTemplateReference teamTemplateId;

    /** The name of the team template; null when there is none. */
    public String getTeamTemplateName() {
        // Reads the name from the reference itself; only a null reference gives null.
        return (teamTemplateId == null) ? null : teamTemplateId.getName();
    }

    public TeamTemplateReference getTeamTemplateId() {
        return teamTemplateId;
    }

    public void setTeamTemplateId(TeamTemplateReference teamTemplateId) throws WTPropertyVetoException {
        this.teamTemplateId = teamTemplateId;
    }

    /**
     * Getting the master may load it.
     */
    public Mastered getMaster() {
        return (masterReference == null) ? null : (Mastered) masterReference.getObject();
    }

    public void setMaster(Mastered master) throws WTPropertyVetoException, WTException {
        // A null master clears the reference; otherwise a new ObjectReference is built, and going
        // through setMasterReference keeps that setter's veto path.
        setMasterReference((master == null) ? null : ObjectReference.newObjectReference(master));
    }

    /**
     * A new version gets a master of its own master class, so that the master-backed setters
     * (number, name, ...) work before the first save.
     */
    protected void initialize() throws WTException {
        super.initialize();
        // Only fills an empty reference, so an object that already has a master keeps it.
        if (masterReference == null) {
            try {
                setMaster(wt.vc.VersionControlHelper.newMasterFor(this));
            }
            catch (WTPropertyVetoException e) {
                // initialize declares only WTException, so a veto from the setter is wrapped in
                // it.
                throw new WTException(e);
            }
        }
    }

    public IterationIdentifier getIterationIdentifier() {
        return (iterationInfo == null) ? null : iterationInfo.getIdentifier();
    }

    /**
     * 0 when no iteration info is set.
     */
    public long getBranchIdentifier() {
        return (iterationInfo == null) ? 0L : iterationInfo.getBranchId();
    }

    public boolean isLatestIteration() {
        // False without iteration info, so an unset object never counts as latest.
        return (iterationInfo != null) && iterationInfo.isLatest();
    }

    public WTPrincipalReference getCreator() {
        // Creator and modifier come from the iteration, so each iteration reports its own and both
        // are null while no iteration info is set.
        return (iterationInfo == null) ? null : iterationInfo.getCreator();
    }

    public WTPrincipalReference getModifier() {
        return (iterationInfo == null) ? null : iterationInfo.getModifier();
    }

    public String getIterationNote() {
        // Null both without iteration info and when the iteration has no note.
        return (iterationInfo == null) ? null : iterationInfo.getNote();
    }

    public VersionIdentifier getVersionIdentifier() {
        return (versionInfo == null) ? null : versionInfo.getIdentifier();
    }

    public CabinetReference getCabinet() {
        return (folderingInfo == null) ? null : folderingInfo.getCabinet();
    }

    public String getCabinetName() {
        CabinetReference cabinet = getCabinet();
        // Resolves the cabinet reference to its Cabinet to read the name; no foldering info or no
        // cabinet gives null.
        return (cabinet == null) ? null : ((Cabinet) cabinet.getObject()).getName();
    }

    public SubFolderReference getParentFolder() {
        return (folderingInfo == null) ? null : folderingInfo.getParentFolder();
    }

    public CabinetReference getCabinetReference() {
        // Same result as getCabinet, offered under a second name.
        return getCabinet();
    }

    /**
     * Folder lookup failures are rethrown unchecked because this getter declares none.
     */
    public String getLocation() {
        try {
            return FolderHelper.getLocation(this);
        } catch (WTException e) {
            throw new WTRuntimeException(e);
        }
    }

    public String getFolderPath() {
        // Wrapped like getLocation: a checked WTException from FolderHelper becomes
        // WTRuntimeException.
        try {
            return FolderHelper.getFolderPath(this);
        } catch (WTException e) {
            throw new WTRuntimeException(e);
        }
    }

    public String getLifeCycleName() {
        // Null when there is no state or the state has no template reference.
        return (state == null || state.getLifeCycleId() == null) ? null : state.getLifeCycleId().getName();
    }

    public State getLifeCycleState() {
        return (state == null) ? null : state.getState();
    }

    public boolean isLifeCycleAtGate() {
        // A missing state counts as not at a gate.
        return (state != null) && state.isAtGate();
    }

    public LifeCycleTemplateReference getLifeCycleTemplate() {
        return (state == null) ? null : state.getLifeCycleId();
    }

    public boolean isLifeCycleBasic() {
        // True only with a state, a template reference and that template reporting basic; any
        // missing link gives false.
        return (state != null) && state.getLifeCycleId() != null && state.getLifeCycleId().isBasic();
    }

    /**
     * Returns the version and iteration of the object as they are shown, for example "A.3";
     * a part that is not yet set is left out.
     */
    public LocalizableMessage getVersionDisplayIdentifier() {
        StringBuilder display = new StringBuilder();
        // Each part is checked down to its value, so a holder without an identifier or value is
        // skipped instead of failing. With version "A" and iteration "3" the label is "A.3".
        if (versionInfo != null && versionInfo.getIdentifier() != null && versionInfo.getIdentifier().getValue() != null) {
            display.append(versionInfo.getIdentifier().getValue());
        }
        if (iterationInfo != null && iterationInfo.getIdentifier() != null && iterationInfo.getIdentifier().getValue() != null) {
            if (display.length() > 0) {
                // The dot is added only after version text, so with no version and iteration "3"
                // the label is "3"; with neither it is an empty string.
                display.append('.');
            }
            display.append(iterationInfo.getIdentifier().getValue());
        }
        // The label is wrapped as a locale-independent message, so it reads the same in every
        // locale.
        return new LocaleIndependentMessage(display.toString());
    }

    public static final String LOCK = "lock";
    /**
     * Source of the lock date, note, locker and locked flag; each answers null or false while it
     * is null.
     */
    Lock lock;

    public Lock getLock() {
        return lock;
    }

    public void setLock(Lock lock) throws WTPropertyVetoException {
        this.lock = lock;
    }

    /**
     * Whether the lock is seized; false when there is no lock object.
     */
    public boolean isLocked() {
        return lock != null && lock.isSeized();
    }

    public Timestamp getLockDate() {
        // Null both without a lock object and when the lock carries no date.
        return (lock == null) ? null : lock.getDate();
    }

    public String getLockNote() {
        return (lock == null) ? null : lock.getNote();
    }

    public WTPrincipalReference getLocker() {
        return (lock == null) ? null : lock.getLocker();
    }

    public static final String OWNERSHIP = "ownership";
    /**
     * Kept and serialized here; no derived getter reads it.
     */
    Ownership ownership;

    public Ownership getOwnership() {
        return ownership;
    }

    public void setOwnership(Ownership ownership) {
        this.ownership = ownership;
    }

    public static final String DOMAIN_REF = "domainRef";
    AdminDomainRef domainRef;

    public AdminDomainRef getDomainRef() {
        return domainRef;
    }

    public void setDomainRef(AdminDomainRef domainRef) {
        this.domainRef = domainRef;
    }

    public static final String INHERITED_DOMAIN = "inheritedDomain";
    /**
     * A primitive, so it defaults to false until set or read back.
     */
    boolean inheritedDomain;

    public boolean isInheritedDomain() {
        return inheritedDomain;
    }

    public void setInheritedDomain(boolean inheritedDomain) {
        this.inheritedDomain = inheritedDomain;
    }

    /**
     * Compared with the first long of every Java stream read. Any change to the fields or their
     * order in the stream methods needs a new value here.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 1689875580064308L;

    public void writeExternal(ObjectOutput output) throws IOException {
        // The stamp precedes the superclass data so that a foreign stream is refused before
        // anything is consumed.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        // Order of the fields in the stream; readExternal must take them back in this same
        // sequence, because the casts depend on it.
        output.writeObject(masterReference);
        output.writeObject(iterationInfo);
        output.writeObject(controlBranch);
        output.writeObject(versionInfo);
        output.writeObject(checkoutInfo);
        output.writeObject(folderingInfo);
        output.writeObject(state);
        output.writeObject(teamId);
        output.writeObject(teamTemplateId);
        output.writeObject(lock);
        output.writeObject(ownership);
        output.writeObject(domainRef);
        output.writeBoolean(inheritedDomain);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        if (version != EXTERNALIZATION_VERSION_UID) {
            // Any other stamp stops the read with InvalidClassException, and the message reports
            // both numbers.
            throw new InvalidClassException(getClass().getName(), "Local class not compatible: stream classdesc externalizationVersionUID="
                + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
        super.readExternal(input);
        // Mirrors the write order above, with controlBranch third.
        masterReference = (ObjectReference) input.readObject();
        iterationInfo = (IterationInfo) input.readObject();
        controlBranch = (ControlBranch) input.readObject();
        versionInfo = (VersionInfo) input.readObject();
        checkoutInfo = (CheckoutInfo) input.readObject();
        folderingInfo = (FolderingInfo) input.readObject();
        state = (LifeCycleState) input.readObject();
        teamId = (TeamReference) input.readObject();
        teamTemplateId = (TeamTemplateReference) input.readObject();
        lock = (Lock) input.readObject();
        ownership = (Ownership) input.readObject();
        domainRef = (AdminDomainRef) input.readObject();
        inheritedDomain = input.readBoolean();
    }

    /**
     * Each field is written under its name constant with the flag true; controlBranch is not among
     * them.
     */
    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.writeObject(MASTER_REFERENCE, masterReference, ObjectReference.class, true);
        output.writeObject(ITERATION_INFO, iterationInfo, IterationInfo.class, true);
        output.writeObject(VERSION_INFO, versionInfo, VersionInfo.class, true);
        output.writeObject(CHECKOUT_INFO, checkoutInfo, CheckoutInfo.class, true);
        output.writeObject(FOLDERING_INFO, folderingInfo, FolderingInfo.class, true);
        output.writeObject(STATE, state, LifeCycleState.class, true);
        output.writeObject(TEAM_ID, teamId, TeamReference.class, true);
        output.writeObject(TEAM_TEMPLATE_ID, teamTemplateId, TeamTemplateReference.class, true);
        output.writeObject(LOCK, lock, Lock.class, true);
        output.writeObject(OWNERSHIP, ownership, Ownership.class, true);
        output.writeObject(DOMAIN_REF, domainRef, AdminDomainRef.class, true);
        output.setBoolean(INHERITED_DOMAIN, inheritedDomain);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        // The current value goes in with the name and class, and the returned object replaces the
        // field. controlBranch is not read, so it keeps whatever value the object already holds.
        masterReference = (ObjectReference) input.readObject(MASTER_REFERENCE, masterReference, ObjectReference.class, true);
        iterationInfo = (IterationInfo) input.readObject(ITERATION_INFO, iterationInfo, IterationInfo.class, true);
        versionInfo = (VersionInfo) input.readObject(VERSION_INFO, versionInfo, VersionInfo.class, true);
        checkoutInfo = (CheckoutInfo) input.readObject(CHECKOUT_INFO, checkoutInfo, CheckoutInfo.class, true);
        folderingInfo = (FolderingInfo) input.readObject(FOLDERING_INFO, folderingInfo, FolderingInfo.class, true);
        state = (LifeCycleState) input.readObject(STATE, state, LifeCycleState.class, true);
        teamId = (TeamReference) input.readObject(TEAM_ID, teamId, TeamReference.class, true);
        teamTemplateId = (TeamTemplateReference) input.readObject(TEAM_TEMPLATE_ID, teamTemplateId, TeamTemplateReference.class, true);
        lock = (Lock) input.readObject(LOCK, lock, Lock.class, true);
        ownership = (Ownership) input.readObject(OWNERSHIP, ownership, Ownership.class, true);
        domainRef = (AdminDomainRef) input.readObject(DOMAIN_REF, domainRef, AdminDomainRef.class, true);
        // The flag is read with getBoolean to match setBoolean on write.
        inheritedDomain = input.getBoolean(INHERITED_DOMAIN);
    }
}
