/*
 * Models one serial-numbered product instance that is versioned, life-cycle managed and held in a
 * container. Its identifying data lives on a shared WTProductInstanceMaster, not on the instance:
 * serial and lot number, product number, name and unit, organization and cage code. Most getters
 * cast getMaster() to that master type and delegate to it, and they turn a NullPointerException
 * into null when no master is set. The factory methods chain initialize overloads that create the
 * master, link it to a part master, copy that part master's container and optionally attach a
 * product configuration. The readOldVersion and readVersion methods restore fields from
 * externalized streams, and each must read fields in exactly the order the stream holds them.
 */
package wt.part;

import com.ptc.windchill.annotations.metadata.DerivedProperty;
import com.ptc.windchill.annotations.metadata.ForeignKeyRole;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedForeignKey;
import com.ptc.windchill.annotations.metadata.IconProperties;
import com.ptc.windchill.annotations.metadata.MyRole;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;
import com.ptc.windchill.annotations.metadata.SetAccess;
import com.ptc.windchill.annotations.metadata.SupportedAPI;
import com.ptc.windchill.annotations.metadata.TableProperties;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.sql.Timestamp;

import wt.access.AclEntrySet;
import wt.access.SecurityLabels;
import wt.admin.AdminDomainRef;
import wt.admin.DomainAdministered;
import wt.change2.Changeable2;
import wt.configuration.ConfigurationHelper;
import wt.configuration.SerialNumberedConfiguredInstanceVersion;
import wt.facade.persistedcollection.PersistedCollectable;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.WTObject;
import wt.fc.WTStringSet;
import wt.iba.value.AttributeContainer;
import wt.identity.IdentityFactory;
import wt.index.Indexable;
import wt.index.IndexerSet;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerRef;
import wt.lifecycle.IteratedLifeCycleManaged;
import wt.lifecycle.LifeCycleState;
import wt.maturity.Promotable;
import wt.notify.Notifiable;
import wt.org.OrganizationOwned;
import wt.org.WTOrganization;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.electronicIdentity.ElectronicallySignable;
import wt.pds.PDSObjectInput;
import wt.session.SessionHelper;
import wt.team.TeamReference;
import wt.team.TeamTemplateReference;
import wt.type.TypeDefinitionInfo;
import wt.type.TypeDefinitionReference;
import wt.type.Typed;
import wt.util.LocalizableMessage;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.vc.ControlBranch;
import wt.vc.IterationInfo;
import wt.vc.VersionControlException;
import wt.vc.VersionControlHelper;
import wt.vc.VersionIdentifier;
import wt.vc.VersionInfo;
import wt.vc.VersionReference;
import wt.vc.Versioned;
import wt.vc.sessioniteration.SessionEditedIteration;
import wt.viewmarkup.Viewable;
import wt.workflow.forum.IteratedSubjectOfForum;
import wt.workflow.notebook.IteratedSubjectOfNotebook;

/**
 * Declares the persistence mapping. The master foreign key is required and the configuration key
 * is optional. Most derived properties are reached through master>instanceOf, and a composite
 * unique key over master id, version id, iteration id and session owner allows one row per
 * combination of those four values.
 */
@GenAsPersistable(superClass = WTObject.class, interfaces = {
        SerialNumberedConfiguredInstanceVersion.class,
        Changeable2.class, Indexable.class, IteratedLifeCycleManaged.class,
        Notifiable.class, SessionEditedIteration.class, ElectronicallySignable.class,
        Versioned.class, Typed.class, WTContained.class, Viewable.class,
        OrganizationOwned.class, Promotable.class,
        DomainAdministered.class, IteratedSubjectOfNotebook.class, IteratedSubjectOfForum.class,
        PersistedCollectable.class, WTProductInstance2TypeInterface.class
}, versions = {
        7504311446815760489L,
        -6991023990339776343L,
        80599034271733757L
},

        foreignKeys = {
                @GeneratedForeignKey(name = "ProductInstanceMasterProductInstance", foreignKeyRole = @ForeignKeyRole(cascade = false,
                        constraints = @PropertyConstraints(required = true),
                        name = "master",
                        supportedAPI = SupportedAPI.PUBLIC,
                        type = WTProductInstanceMaster.class),
                        myRole = @MyRole(cascade = false,
                                name = "iteration",
                                supportedAPI = SupportedAPI.PUBLIC)),

                @GeneratedForeignKey(name = "ProductInstanceConfiguration", foreignKeyRole = @ForeignKeyRole(cascade = false,
                        constraints = @PropertyConstraints(required = false),
                        name = "configuration",
                        supportedAPI = SupportedAPI.PUBLIC,
                        type = WTProductConfiguration.class),
                        myRole = @MyRole(cascade = false,
                                name = "instance"))


        },

        derivedProperties = {
                @DerivedProperty(name = "productNumber",
                        accessors = @PropertyAccessors(setAccess = SetAccess.PRIVATE),
                        derivedFrom = "master>instanceOf>number",
                        supportedAPI = SupportedAPI.PUBLIC),

                @DerivedProperty(name = "productName",
                        accessors = @PropertyAccessors(setAccess = SetAccess.PRIVATE),
                        derivedFrom = "master>instanceOf>name",
                        supportedAPI = SupportedAPI.PUBLIC),

                @DerivedProperty(name = "productDefaultUnit",
                        accessors = @PropertyAccessors(setAccess = SetAccess.PRIVATE),
                        derivedFrom = "master>instanceOf>defaultUnit",
                        supportedAPI = SupportedAPI.PUBLIC),

                @DerivedProperty(name = "configurationName",
                        derivedFrom = "configuration>adHocStringIdentifier"),

                @DerivedProperty(name = "organizationReference",
                        accessors = @PropertyAccessors(setAccess = SetAccess.PRIVATE),
                        derivedFrom = "master>instanceOf>organizationReference",
                        supportedAPI = SupportedAPI.PUBLIC),

                @DerivedProperty(name = "organization", type = WTOrganization.class,
                        accessors = @PropertyAccessors(setAccess = SetAccess.PRIVATE),
                        supportedAPI = SupportedAPI.PUBLIC,
                        derivedFrom = "master>instanceOf>organization",
                        getBody = "try { return ((wt.part.WTProductInstanceMaster) getMaster()).getOrganization(); } catch (java.lang.NullPointerException npe) { return null; }"),

                @DerivedProperty(name = "mfgCageCode",
                        derivedFrom = "master>mfgCageCode",
                        supportedAPI = SupportedAPI.PUBLIC),
        },
        tableProperties = @TableProperties(compositeUnique1 = "masterReference.key.id"
                + "+versionInfo.identifier.versionId" + "+iterationInfo.identifier.iterationId"
                + "+sessionOwner.key.id"),
        iconProperties = @IconProperties(standardIcon = "wtcore/images/prod_inst.gif",
                openIcon = "wtcore/images/prod_inst.gif"))

public class WTProductInstance2 extends _WTProductInstance2 {
    static final long serialVersionUID = 1L;

    // Stream tags for two older externalized layouts; readOldVersion compares the UID found in the
    // stream against these to choose which field order to read.
    public static final long R60_EXTERNALIZATION_VERSION_UID = 5967555745300489613L;
    public static final long R62_EXTERNALIZATION_VERSION_UID = 8228648047491128890L;

    // Picks a reader by the externalization UID taken from the stream. The two older tags are read
    // inline, field by field, and any other UID goes to the superclass reader; the result tells
    // the caller whether the read finished.
    @Override
    boolean readOldVersion(ObjectInput input, long externalizationVersionUID, boolean toBeFederated, boolean doOneLevelOnly)
            throws IOException, ClassNotFoundException {
        {
            // Stays true for both inline layouts; only the fallback branch can change it.
            boolean done = true;
            // In this layout there is no team or team template, and one extra object sits between
            // plannedIncorporation and sessionOwner.
            if (externalizationVersionUID == R60_EXTERNALIZATION_VERSION_UID) {
                // Parent fields come first in the stream, so the superclass read must run before
                // any of this class's own fields are read.
                super.super_readExternal_WTProductInstance2(input);
                this.configurationReference = (VersionReference) input.readObject();
                this.domainRef = (AdminDomainRef) input.readObject();
                this.entrySet = (AclEntrySet) input.readObject();
                this.eventSet = (WTStringSet) input.readObject();
                this.incorporated = (java.sql.Timestamp) input.readObject();
                this.indexerSet = (IndexerSet) input.readObject();
                this.inheritedDomain = input.readBoolean();
                this.iterationInfo = (IterationInfo) input.readObject();
                this.masterReference = (ObjectReference) input.readObject();
                this.plannedIncorporation = (java.sql.Timestamp) input.readObject();
                // skipped: no longer stored on this class
                input.readObject();

                this.sessionOwner = (WTPrincipalReference) input.readObject();
                this.state = (LifeCycleState) input.readObject();
                this.typeDefinitionReference = (TypeDefinitionReference) input.readObject();
                this.unIncorporated = (java.sql.Timestamp) input.readObject();
                this.versionInfo = (VersionInfo) input.readObject();
                // For PDSObjectInput these two values are not read at all, so controlBranch and
                // theAttributeContainer keep whatever they held before; every other input reads
                // them last.
                if (!(input instanceof PDSObjectInput)) {
                    this.controlBranch = (ControlBranch) input.readObject();

                    this.theAttributeContainer = (AttributeContainer) input.readObject();
                }
            } else if (externalizationVersionUID == R62_EXTERNALIZATION_VERSION_UID) {
                super.super_readExternal_WTProductInstance2(input);
                this.configurationReference = (VersionReference) input.readObject();
                this.domainRef = (AdminDomainRef) input.readObject();
                this.entrySet = (AclEntrySet) input.readObject();
                this.eventSet = (WTStringSet) input.readObject();
                this.incorporated = (java.sql.Timestamp) input.readObject();
                this.indexerSet = (IndexerSet) input.readObject();
                this.inheritedDomain = input.readBoolean();
                this.iterationInfo = (IterationInfo) input.readObject();
                this.masterReference = (ObjectReference) input.readObject();
                this.plannedIncorporation = (java.sql.Timestamp) input.readObject();

                this.sessionOwner = (WTPrincipalReference) input.readObject();
                this.state = (LifeCycleState) input.readObject();
                this.teamId = (TeamReference) input.readObject();
                this.teamTemplateId = (TeamTemplateReference) input.readObject();
                this.typeDefinitionReference = (TypeDefinitionReference) input.readObject();
                this.unIncorporated = (java.sql.Timestamp) input.readObject();
                this.versionInfo = (VersionInfo) input.readObject();
                if (!(input instanceof PDSObjectInput)) {
                    this.controlBranch = (ControlBranch) input.readObject();

                    this.theAttributeContainer = (AttributeContainer) input.readObject();
                }
            } else {
                // A federated read will not fall back for an unknown layout; it fails at once with
                // InvalidClassException.
                if (toBeFederated) {
                    throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" +
                            externalizationVersionUID + " local class externalizationVersionUID=" +
                            3162188618503225397L);
                }
                // Any other UID is passed to the superclass versioned reader, which reports
                // whether it consumed the data.
                done = super.super_readVersion_WTProductInstance2(this, input, externalizationVersionUID, false, false);
                // When that read succeeded, more than one level is wanted and the UID is not the
                // current one, another long UID is read from the stream and readVersion runs again
                // with it, so a chain of layouts is consumed in turn.
                if (done && !doOneLevelOnly && externalizationVersionUID != EXTERNALIZATION_VERSION_UID) {
                    readVersion(this, input, input.readLong(), false, true);
                }
            }
            return done;
        }
    }

    // Product number comes from the part the master is an instance of; with no master the cast
    // yields null, the call throws NullPointerException, and that is returned as null.
    @Override
    public String getProductNumber() {
        try {
            return ((WTProductInstanceMaster) getMaster()).getProductNumber();
        } catch (java.lang.NullPointerException e) {
            return null;
        }
    }

    // Product name is taken from the master in the same way, and is null when there is no master.
    @Override
    public String getProductName() {
        try {
            return ((WTProductInstanceMaster) getMaster()).getProductName();
        } catch (java.lang.NullPointerException e) {
            return null;
        }
    }

    // Default unit is taken from the master's product, and is null when there is no master.
    @Override
    public QuantityUnit getProductDefaultUnit() {
        try {
            return ((WTProductInstanceMaster) getMaster()).getProductDefaultUnit();
        } catch (java.lang.NullPointerException e) {
            return null;
        }
    }

    // Read from the attached product configuration; an instance with no configuration returns
    // null.
    @Override
    public String getConfigurationName() {
        try {
            return ((WTProductConfiguration) getConfiguration()).getConfigurationName();
        } catch (java.lang.NullPointerException e) {
            return null;
        }
    }

    // Writes through to the attached configuration, so one must be set; with none, the method call
    // on null throws NullPointerException.
    @Override
    public void setConfigurationName(String value) throws wt.util.WTPropertyVetoException {
        ((WTProductConfiguration) getConfiguration()).setConfigurationName(value);
    }

    // Builds the version label from the display identity, which must be a
    // StandardWTProductInstance2DisplayIdentity or the cast fails with ClassCastException.
    public LocalizableMessage getVersionDisplayIdentifier() {
        return ((StandardWTProductInstance2DisplayIdentity) getDisplayIdentity()).
                getVersionDisplayIdentity().
                getDisplayIdentifier();
    }

    // Organization reference is read from the master; null when no master is set.
    @Override
    public WTPrincipalReference getOrganizationReference() {
        try {
            return ((WTProductInstanceMaster) getMaster()).getOrganizationReference();
        } catch (java.lang.NullPointerException e) {
            return null;
        }
    }

    @Override
    public wt.org.WTOrganization getOrganization() {
        // Use the organization assigned to the part.
        try {
            return ((WTProductInstanceMaster) getMaster()).getOrganization();
        } catch (java.lang.NullPointerException e) {
            return null;
        }
    }

    // Cage code is held on the master, not here; null when no master is set.
    @Override
    public WTPrincipalReference getMfgCageCode() {
        try {
            return ((WTProductInstanceMaster) getMaster()).getMfgCageCode();
        } catch (java.lang.NullPointerException e) {
            return null;
        }
    }

    // Writes to the master, so a master must already exist.
    @Override
    public void setMfgCageCode(WTPrincipalReference value) throws wt.util.WTPropertyVetoException {
        ((WTProductInstanceMaster) getMaster()).setMfgCageCode(value);
    }

    // Creates an instance tied to the given part master and then stores the serial number on the
    // newly created master.
    public static WTProductInstance2 newWTProductInstance2(WTPartMaster instanceOf, String serialNumber)
            throws wt.util.WTException {
        WTProductInstance2 wtproductinstance2 = new WTProductInstance2();
        wtproductinstance2.initialize(instanceOf, serialNumber);
        return wtproductinstance2;
    }

    // The part-master initializer must run first because it creates the master, and the serial
    // number can only be stored on it afterwards. A property veto is wrapped in WTException.
    protected void initialize(WTPartMaster instanceOf, String serialNumber) throws wt.util.WTException {
        initialize(instanceOf);

        try {
            ((WTProductInstanceMaster) getMaster()).setSerialNumber(serialNumber);
        } catch (wt.util.WTPropertyVetoException e) {
            throw new wt.util.WTException(e);
        }
    }

    // Same as the serial-number factory, but it also attaches the given product configuration.
    public static WTProductInstance2 newWTProductInstance2(WTPartMaster instanceOf,
                                                           String serialNumber,
                                                           WTProductConfiguration wtproductconfiguration)
            throws wt.util.WTException {
        WTProductInstance2 wtproductinstance2 =
                new WTProductInstance2();
        wtproductinstance2.initialize(instanceOf, serialNumber, wtproductconfiguration);
        return wtproductinstance2;
    }

    // Builds on the serial-number initializer and then attaches the configuration; a veto from
    // setConfiguration is rethrown as WTException.
    protected void initialize(WTPartMaster instanceOf, String serialNumber,
                              WTProductConfiguration wtproductconfiguration)
            throws wt.util.WTException {
        initialize(instanceOf, serialNumber);
        try {
            this.setConfiguration(wtproductconfiguration);
        } catch (WTPropertyVetoException e) {
            throw new wt.util.WTException(e);
        }
    }

    // Builds the displayed number from lot and serial number. With both set it gives lot/serial,
    // so lot L7 and serial 0042 give L7/0042. With only one set it gives that one alone, and with
    // neither it gives an empty string.
    public String getNumber() {

        String voNumber = null;
        String voName = null;
        StringBuffer number = new StringBuffer();
        String num = null;
        String seria = this.getSerialNumber();
        String lot = this.getLotNumber();
        if (seria != null && lot != null) {
            number = number.append(lot).append("/").append(seria);
        } else if (seria == null && lot != null) {
            number = number.append(lot);
        } else if (seria != null && lot == null) {
            number = number.append(seria);
        }
        return number.toString();
    }

    // Instances carry no name of their own; the result is always the empty string.
    @Override
    public String getName() {

        return "";
    }

    // Name of the cage-code principal. It is null when there is no cage code, because the null
    // from getMfgCageCode makes getName throw NullPointerException, which is caught here.
    public String getMfgCageCodeName() {
        try {
            return getMfgCageCode().getName();
        } catch (java.lang.NullPointerException e) {
            return null;
        }
    }

    // Serial number is stored on the master, so this reads it there; null when no master is set.
    @Override
    public String getSerialNumber() {
        try {
            return ((WTProductInstanceMaster) getMaster()).getSerialNumber();
        } catch (java.lang.NullPointerException e) {
            return null;
        }
    }

    // Writes the serial number to the master, so a master must be set first.
    @Override
    public void setSerialNumber(String value) throws wt.util.WTPropertyVetoException {
        ((WTProductInstanceMaster) getMaster()).setSerialNumber(value);
    }

    // Lot number is read from the master; null when no master is set.
    @Override
    public String getLotNumber() {
        try {
            return ((WTProductInstanceMaster) getMaster()).getLotNumber();
        } catch (java.lang.NullPointerException e) {
            return null;
        }
    }

    // Writes the lot number to the master, which must already exist.
    @Override
    public void setLotNumber(String value) throws wt.util.WTPropertyVetoException {
        ((WTProductInstanceMaster) getMaster()).setLotNumber(value);
    }

    // Text form of the incorporation date, produced by ConfigurationHelper for this instance.
    public String getIncorporatedAsString() {
        return ConfigurationHelper.getIncorporatedAsString(this);
    }

    // No type definition info is supplied for this object; the result is null.
    @Override
    public TypeDefinitionInfo getTypeDefinitionInfo() {
        return null;
    }

    // Returns null; this object holds no single value.
    @Override
    public java.lang.Object getValue() {
        return null;
    }

    // Takes both arguments and changes nothing.
    @Override
    public void setValue(String str, String str1) {
    }

    @Override
    public java.lang.String getFlexTypeIdPath() {
        return null;
    }

    // Identity text is the display identifier that IdentityFactory builds for this object.
    @Override
    public String getIdentity() {
        return IdentityFactory.getDisplayIdentifier(this).toString();
    }

    // Creator comes from the iteration info when it is present.
    @Override
    public WTPrincipalReference getCreator() {
        try {
            return getIterationInfo().getCreator();
        } catch (java.lang.NullPointerException e) {
            // no iteration info yet: fall back to the session principal
            WTPrincipal current = null;
            // If the session principal cannot be obtained either, the result is null.
            try {
                current = SessionHelper.manager.getPrincipal();
                return WTPrincipalReference.newWTPrincipalReference(current);
            } catch (WTException e1) {
                return null;
            }
        }
    }

    // Version identifier is read through VersionControlHelper; a VersionControlException gives
    // null instead of propagating.
    @Override
    public wt.vc.VersionIdentifier getVersionIdentifier() {
        try {
            return VersionControlHelper.getVersionIdentifier(this);
        } catch (wt.vc.VersionControlException e) {
            return null;
        }
    }

    // Organization is derived from the master, so any attempt to set it here is always vetoed.
    @Override
    public void setOrganizationReference(WTPrincipalReference value)
            throws WTPropertyVetoException {
        throw new WTPropertyVetoException("Reference to an organization is not allowed to be set for this object", null);
    }

    // The same veto applies as for the organization reference; the value is never stored.
    @Override
    public void setOrganization(wt.org.WTOrganization value)
            throws WTPropertyVetoException {
        throw new WTPropertyVetoException("Reference to an organization is not allowed to be set for this object", null);

    }

    // Reads one of the three layouts listed in the class's versions annotation. It is the only one
    // that carries the flags hasHangingChange, hasPendingChange and hasVariance, and it stores
    // securityLabels directly as an object.
    boolean readVersion7504311446815760489L(ObjectInput in, long version, boolean superCalled)
            throws IOException, ClassNotFoundException {
        boolean done = true;
        // superCalled true means the caller has already read the parent fields; reading them again
        // would shift every following field.
        if (!superCalled) {
            super.super_readExternal_WTProductInstance2(in);
        }
        this.configurationReference = (VersionReference) in.readObject();
        this.containerReference = (WTContainerRef) in.readObject();
        this.domainRef = (AdminDomainRef) in.readObject();
        this.entrySet = (AclEntrySet) in.readObject();
        this.eventSet = (WTStringSet) in.readObject();
        this.hasHangingChange = in.readBoolean();
        this.hasPendingChange = in.readBoolean();
        this.hasVariance = in.readBoolean();
        this.incorporated = (Timestamp) in.readObject();
        this.indexerSet = (IndexerSet) in.readObject();
        this.inheritedDomain = in.readBoolean();
        this.iterationInfo = (IterationInfo) in.readObject();
        this.masterReference = (ObjectReference) in.readObject();
        this.plannedIncorporation = (Timestamp) in.readObject();
        this.securityLabels = (SecurityLabels) in.readObject();
        this.sessionOwner = (WTPrincipalReference) in.readObject();
        this.state = (LifeCycleState) in.readObject();
        this.teamId = (TeamReference) in.readObject();
        this.teamTemplateId = (TeamTemplateReference) in.readObject();
        this.typeDefinitionReference = (TypeDefinitionReference) in.readObject();
        this.unIncorporated = (Timestamp) in.readObject();
        this.versionInfo = (VersionInfo) in.readObject();
        if (!(in instanceof PDSObjectInput)) {
            this.controlBranch = (ControlBranch) in.readObject();
            this.theAttributeContainer = (AttributeContainer) in.readObject();
        }
        return done;
    }

    // In this layout securityLabels is stored as a String and converted with
    // SecurityLabels.newSecurityLabels. For non-PDS input it also holds a second SecurityLabels
    // object after controlBranch.
    boolean readVersion_6991023990339776343L(ObjectInput in, long version, boolean superCalled)
            throws IOException, ClassNotFoundException {
        boolean done = true;
        if (!superCalled) {
            super.super_readExternal_WTProductInstance2(in);
        }
        this.configurationReference = (VersionReference) in.readObject();
        this.containerReference = (WTContainerRef) in.readObject();
        this.domainRef = (AdminDomainRef) in.readObject();
        this.entrySet = (AclEntrySet) in.readObject();
        this.eventSet = (WTStringSet) in.readObject();
        this.incorporated = (Timestamp) in.readObject();
        this.indexerSet = (IndexerSet) in.readObject();
        this.inheritedDomain = in.readBoolean();
        this.iterationInfo = (IterationInfo) in.readObject();
        this.masterReference = (ObjectReference) in.readObject();
        this.plannedIncorporation = (Timestamp) in.readObject();
        // The method may throw only IO and class errors, so a conversion failure is rethrown
        // unchecked as WTRuntimeException.
        try {
            this.securityLabels = SecurityLabels.newSecurityLabels((String) in.readObject());
        } catch (WTException e1) {
            throw new WTRuntimeException(e1);
        }

        this.sessionOwner = (WTPrincipalReference) in.readObject();

        this.state = (LifeCycleState) in.readObject();
        this.teamId = (TeamReference) in.readObject();
        this.teamTemplateId = (TeamTemplateReference) in.readObject();
        this.typeDefinitionReference = (TypeDefinitionReference) in.readObject();
        this.unIncorporated = (Timestamp) in.readObject();
        this.versionInfo = (VersionInfo) in.readObject();

        if (!(in instanceof PDSObjectInput)) {
            this.controlBranch = (ControlBranch) in.readObject();
            // read only to advance the stream; the value is discarded
            SecurityLabels securityLabels = null;
            securityLabels = (SecurityLabels) in.readObject();
            this.theAttributeContainer = (AttributeContainer) in.readObject();
        }
        return done;
    }

    // This layout has neither security labels nor change flags; the rest of its order matches the
    // other two readers.
    boolean readVersion80599034271733757L(ObjectInput in, long version, boolean superCalled)
            throws IOException, ClassNotFoundException {
        boolean done = true;
        if (!superCalled) {
            super.super_readExternal_WTProductInstance2(in);
        }
        this.configurationReference = (VersionReference) in.readObject();
        this.containerReference = (WTContainerRef) in.readObject();
        this.domainRef = (AdminDomainRef) in.readObject();
        this.entrySet = (AclEntrySet) in.readObject();
        this.eventSet = (WTStringSet) in.readObject();
        this.incorporated = (Timestamp) in.readObject();
        this.indexerSet = (IndexerSet) in.readObject();
        this.inheritedDomain = in.readBoolean();
        this.iterationInfo = (IterationInfo) in.readObject();
        this.masterReference = (ObjectReference) in.readObject();
        this.plannedIncorporation = (Timestamp) in.readObject();
        this.sessionOwner = (WTPrincipalReference) in.readObject();

        this.state = (LifeCycleState) in.readObject();
        this.teamId = (TeamReference) in.readObject();
        this.teamTemplateId = (TeamTemplateReference) in.readObject();
        this.typeDefinitionReference = (TypeDefinitionReference) in.readObject();
        this.unIncorporated = (Timestamp) in.readObject();
        this.versionInfo = (VersionInfo) in.readObject();

        if (!(in instanceof PDSObjectInput)) {
            this.controlBranch = (ControlBranch) in.readObject();
            this.theAttributeContainer = (AttributeContainer) in.readObject();
        }
        return done;
    }

    // Creates an instance whose new master is an instance of the given part master.
    public static WTProductInstance2 newWTProductInstance2(WTPartMaster instanceOf) throws WTException {
        WTProductInstance2 wtproductinstance2 = new WTProductInstance2();
        wtproductinstance2.initialize(instanceOf);
        return wtproductinstance2;
    }

    // Base initializer for every factory. It runs the no-argument initialize, gets a fresh master
    // from VersionControlHelper, links it to the part master and copies the part master's
    // container so both live in the same container. The other initializers rely on the master that
    // this creates.
    protected void initialize(WTPartMaster instanceOf) throws wt.util.WTException {
        initialize();
        try {
            WTProductInstanceMaster wtpartmaster = (WTProductInstanceMaster) VersionControlHelper.newMasterFor(this);
            wtpartmaster.setInstanceOf(instanceOf);
            this.setMaster(wtpartmaster);
            this.setContainerReference(instanceOf.getContainerReference());
        } catch (WTPropertyVetoException e) {
            throw new wt.util.WTException(e);
        }
    }


    // Creates an instance from a product configuration, deriving its part master from that
    // configuration.
    public static WTProductInstance2 newWTProductInstance2(WTProductConfiguration wtproductconfiguration) throws WTException {
        WTProductInstance2 wtproductinstance2 = new WTProductInstance2();
        wtproductinstance2.initialize(wtproductconfiguration);
        return wtproductinstance2;
    }

    // The part master is looked up from the configuration through ConfigurationHelper and must be
    // a WTPartMaster, or the cast throws ClassCastException. The configuration is attached only
    // after the master exists.
    protected void initialize(WTProductConfiguration wtproductconfiguration) throws WTException {
        WTPartMaster wtpartmaster = (WTPartMaster) ConfigurationHelper.getConfigurationFor(wtproductconfiguration);
        initialize(wtpartmaster);
        try {
            this.setConfiguration(wtproductconfiguration);
        } catch (WTPropertyVetoException e) {
            throw new wt.util.WTException(e);
        }
    }


    // When a configuration is attached, returns the configured version from the configuration
    // service. Otherwise it returns the part master that the master is an instance of, which
    // throws NullPointerException if no master is set.
    public Persistable getSerialNumberedInstanceOf() throws WTException {
        if ((WTProductConfiguration) getConfiguration() != null) {
            return ConfigurationHelper.service.getConfiguredVersion((WTProductConfiguration) getConfiguration());
        } else {
            return ((WTProductInstanceMaster) getMaster()).getInstanceOf();
        }
    }
}
