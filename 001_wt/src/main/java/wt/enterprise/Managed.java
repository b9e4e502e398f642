/*
 * Holds the persistent fields of an unversioned business object that lives in a folder, follows a
 * life cycle and has a team. The fields are foldering info, life-cycle state, team and team
 * template references, and an administrative domain with its inherited flag. Derived getters read
 * the cabinet, parent folder and life-cycle facts out of the foldering info and life-cycle state,
 * answering null or false when that holder is absent. FolderHelper supplies the location and
 * folder path. The fields travel two ways: a version-stamped Java stream, and named values for the
 * persistence layer. In both forms the superclass goes first and read must mirror write.
 */
package wt.enterprise;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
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
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.team.TeamReference;
import wt.team.TeamTemplateReference;
import wt.folder.Foldered;
import wt.lifecycle.LifeCycleManaged;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;

/**
 * The base of managed business objects that are not versioned: filed in folders and following a life cycle with a team.
 */
@GenAsPersistable
public abstract class Managed extends WTObject implements Foldered, LifeCycleManaged {
    static final long serialVersionUID = 1;

    public static final String FOLDERING_INFO = "folderingInfo";
    /**
     * Source of getCabinet and getParentFolder; while it is null, those getters and getCabinetName
     * answer null.
     */
    FolderingInfo folderingInfo;

    public FolderingInfo getFolderingInfo() {
        return folderingInfo;
    }

    public void setFolderingInfo(FolderingInfo folderingInfo) throws WTPropertyVetoException {
        this.folderingInfo = folderingInfo;
    }

    public static final String STATE = "state";
    /**
     * Life-cycle holder read by every life-cycle getter below; each checks it for null before use.
     */
    LifeCycleState state;

    public LifeCycleState getState() {
        return state;
    }

    public void setState(LifeCycleState state) throws WTPropertyVetoException {
        this.state = state;
    }

    public static final String TEAM_ID = "teamId";
    TeamReference teamId;

    public TeamReference getTeamId() {
        return teamId;
    }

    /** The name of the object's team, or null when it has none. */
    public String getTeamName() {
        // Only a null reference gives null here; any reference present is asked for its name.
        return teamId == null ? null : teamId.getName();
    }

    public void setTeamId(TeamReference teamId) throws WTPropertyVetoException {
        this.teamId = teamId;
    }

    public static final String TEAM_TEMPLATE_ID = "teamTemplateId";
    TeamTemplateReference teamTemplateId;

    public TeamTemplateReference getTeamTemplateId() {
        return teamTemplateId;
    }

    public void setTeamTemplateId(TeamTemplateReference teamTemplateId) throws WTPropertyVetoException {
        this.teamTemplateId = teamTemplateId;
    }

    public CabinetReference getCabinet() {
        return (folderingInfo == null) ? null : folderingInfo.getCabinet();
    }

    public String getCabinetName() {
        CabinetReference cabinet = getCabinet();
        // The cabinet reference is resolved to its Cabinet object to read the name; no cabinet in
        // the foldering info gives null.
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
        // Wrapped the same way as getLocation: a checked WTException from FolderHelper comes out
        // as WTRuntimeException.
        try {
            return FolderHelper.getFolderPath(this);
        } catch (WTException e) {
            throw new WTRuntimeException(e);
        }
    }

    public String getLifeCycleName() {
        // Null when there is no state or the state has no template reference; otherwise the
        // template's name.
        return (state == null || state.getLifeCycleId() == null) ? null : state.getLifeCycleId().getName();
    }

    public State getLifeCycleState() {
        return (state == null) ? null : state.getState();
    }

    public boolean isLifeCycleAtGate() {
        // A missing state counts as not at a gate, so callers get false rather than a
        // NullPointerException.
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
     * A primitive, so it is never null and defaults to false until set or read back.
     */
    boolean inheritedDomain;

    public boolean isInheritedDomain() {
        return inheritedDomain;
    }

    public void setInheritedDomain(boolean inheritedDomain) {
        this.inheritedDomain = inheritedDomain;
    }

    /**
     * Stamped at the head of the Java stream and compared on read. It is the only check that a
     * stream's field layout matches this class, so any change to the fields or their order in the
     * stream methods needs a new value here.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 2604265815806516L;

    public void writeExternal(ObjectOutput output) throws IOException {
        // The stamp goes before the superclass data so that readExternal can reject a foreign
        // stream before consuming anything else.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(folderingInfo);
        output.writeObject(state);
        output.writeObject(teamId);
        output.writeObject(teamTemplateId);
        output.writeObject(domainRef);
        output.writeBoolean(inheritedDomain);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        if (version != EXTERNALIZATION_VERSION_UID) {
            // A stream stamped with any other number stops here with InvalidClassException, and
            // the message shows both numbers; no field of this object has been touched yet.
            throw new InvalidClassException(getClass().getName(), "Local class not compatible: stream classdesc externalizationVersionUID="
                + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
        super.readExternal(input);
        // Read back in exactly the order writeExternal wrote them; the casts depend on that order.
        folderingInfo = (FolderingInfo) input.readObject();
        state = (LifeCycleState) input.readObject();
        teamId = (TeamReference) input.readObject();
        teamTemplateId = (TeamTemplateReference) input.readObject();
        domainRef = (AdminDomainRef) input.readObject();
        inheritedDomain = input.readBoolean();
    }

    /**
     * The persistence form carries no version stamp; each field goes under its name constant, and
     * every object field is written with the flag true.
     */
    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.writeObject(FOLDERING_INFO, folderingInfo, FolderingInfo.class, true);
        output.writeObject(STATE, state, LifeCycleState.class, true);
        output.writeObject(TEAM_ID, teamId, TeamReference.class, true);
        output.writeObject(TEAM_TEMPLATE_ID, teamTemplateId, TeamTemplateReference.class, true);
        output.writeObject(DOMAIN_REF, domainRef, AdminDomainRef.class, true);
        // The primitive flag is stored with setBoolean rather than writeObject.
        output.setBoolean(INHERITED_DOMAIN, inheritedDomain);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        // The current field value is passed in with the name and class, and the returned object
        // replaces the field.
        folderingInfo = (FolderingInfo) input.readObject(FOLDERING_INFO, folderingInfo, FolderingInfo.class, true);
        state = (LifeCycleState) input.readObject(STATE, state, LifeCycleState.class, true);
        teamId = (TeamReference) input.readObject(TEAM_ID, teamId, TeamReference.class, true);
        teamTemplateId = (TeamTemplateReference) input.readObject(TEAM_TEMPLATE_ID, teamTemplateId, TeamTemplateReference.class, true);
        domainRef = (AdminDomainRef) input.readObject(DOMAIN_REF, domainRef, AdminDomainRef.class, true);
        inheritedDomain = input.getBoolean(INHERITED_DOMAIN);
    }
}
