/*
 * Models a product configuration as a versioned, iterated object whose master links it to a part
 * master, and rebuilds its fields from several externalized stream layouts. The static factories
 * build a configuration master pointing at the given part master, attach it, copy the part
 * master's container, then set the name and description. The name is the ad hoc string identifier,
 * checked for blankness and stored length. Product number, name, default unit and organization are
 * read through the master and never stored, and both organization setters always veto.
 * Deserialization enters through readOldVersion, which reads the two named legacy ids itself and
 * passes any other id on.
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

import java.beans.PropertyChangeEvent;
import java.io.IOException;
import java.io.ObjectInput;

import wt.access.SecurityLabels;
import wt.admin.DomainAdministered;
import wt.configuration.ConfigurationHelper;
import wt.configuration.ConfiguredVersion;
import wt.configuration.SerialNumberedBaselineConfigurationVersion;
import wt.fc.EnumeratedTypeUtil;
import wt.fc.PersistenceHelper;
import wt.fc.WTObject;
import wt.index.Indexable;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerRef;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.lifecycle.IteratedLifeCycleManaged;
import wt.lifecycle.LifeCycleState;
import wt.notify.Notifiable;
import wt.org.OrganizationOwned;
import wt.org.WTOrganization;
import wt.org.WTPrincipalReference;
import wt.org.electronicIdentity.ElectronicallySignable;
import wt.session.SessionHelper;
import wt.team.TeamReference;
import wt.team.TeamTemplateReference;
import wt.type.TypeManaged;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.vc.AdHocStringVersioned;
import wt.vc.ControlBranch;
import wt.vc.sessioniteration.SessionEditedIteration;
import wt.vc.views.Variation1;
import wt.vc.views.Variation2;
import wt.vc.views.ViewManageable;
import wt.vc.views.ViewReference;
import wt.viewmarkup.Viewable;
import wt.workflow.forum.IteratedSubjectOfForum;
import wt.workflow.notebook.IteratedSubjectOfNotebook;

/**
 * The composite unique key uses upper(adHocStringIdentifier), so two names differing only in
 * letter case collide when the master, iteration id, view, both variations and session owner also
 * match. Every derived product property follows master>configurationFor, and only the
 * configuration name comes from this object's own identifier.
 */
@GenAsPersistable(superClass = WTObject.class, interfaces = { SerialNumberedBaselineConfigurationVersion.class,
		ViewManageable.class, Indexable.class, IteratedLifeCycleManaged.class, Notifiable.class,
		SessionEditedIteration.class, ElectronicallySignable.class, AdHocStringVersioned.class, WTContained.class,
		Viewable.class, OrganizationOwned.class, DomainAdministered.class, IteratedSubjectOfNotebook.class,
		IteratedSubjectOfForum.class, TypeManaged.class }, versions = {
				1910585216668030772L, 155752547013014703L, 3938075969845474330L, -8850209012406016934L }, foreignKeys = 
						@GeneratedForeignKey(name = "ConfigurationMasterConfiguration", foreignKeyRole = @ForeignKeyRole(name = "master", type = WTProductConfigurationMaster.class, supportedAPI = SupportedAPI.PUBLIC, cascade = false, constraints = @PropertyConstraints(required = true)), myRole = @MyRole(name = "iteration", supportedAPI = SupportedAPI.PUBLIC, cascade = false)), derivedProperties = {
								@DerivedProperty(name = "productNumber", derivedFrom = "master>configurationFor>number", supportedAPI = SupportedAPI.PUBLIC, accessors = 
										@PropertyAccessors(setAccess = SetAccess.PRIVATE)),
								@DerivedProperty(name = "productName", derivedFrom = "master>configurationFor>name", supportedAPI = SupportedAPI.PUBLIC, accessors = 
										@PropertyAccessors(setAccess = SetAccess.PRIVATE)),
								@DerivedProperty(name = "productDefaultUnit", derivedFrom = "master>configurationFor>defaultUnit", supportedAPI = SupportedAPI.PUBLIC, accessors = 
										@PropertyAccessors(setAccess = SetAccess.PRIVATE)),
								@DerivedProperty(name = "configurationName", derivedFrom = "adHocStringIdentifier"),
								@DerivedProperty(name = "organizationReference", derivedFrom = "master>configurationFor>organizationReference", supportedAPI = SupportedAPI.PUBLIC, accessors = 
										@PropertyAccessors(setAccess = SetAccess.PRIVATE)),
								@DerivedProperty(name = "organization", derivedFrom = "master>configurationFor>organization", type = WTOrganization.class, supportedAPI = SupportedAPI.PUBLIC,

										getBody = "try { return ((wt.part.WTProductConfigurationMaster) getMaster()).getOrganization(); } catch (java.lang.NullPointerException npe) { return null; }", accessors = 
										@PropertyAccessors(setAccess = SetAccess.PRIVATE)) }, tableProperties = @TableProperties(compositeUnique1 = "masterReference.key.id+upper(adHocStringIdentifier)+iterationInfo.identifier.iterationId+view.key.id+variation1+variation2+sessionOwner.key.id"), iconProperties = @IconProperties(standardIcon = "wtcore/images/prod_config.gif", openIcon = "wtcore/images/prod_config.gif"))
public class WTProductConfiguration extends _WTProductConfiguration {
	static final long serialVersionUID = 1L;
	// Stream id compared in readOldVersion to pick the layout without team fields and with two
	// discarded objects.
	public static final long R60_EXTERNALIZATION_VERSION_UID = -2927866686619558784L;
	// Stream id for the layout that adds team and team template references and has one discarded
	// object.
	public static final long R62_EXTERNALIZATION_VERSION_UID = 315576643527775597L;

	// Returns whether a version read took place. The two named ids are decoded here, field by
	// field in the exact order they were written. Any other id goes to the superclass reader, and
	// then possibly to a second read keyed by a long taken from the stream.
	@Override
	boolean readOldVersion(ObjectInput input, long serialID, boolean isLatestReleaseVersion, boolean callReadVersion)
			throws IOException, ClassNotFoundException {
		boolean calledReadVersion = true;
		if (serialID == R60_EXTERNALIZATION_VERSION_UID) {
			// The superclass portion precedes this class's fields in the stream, so it must be
			// read first or every later cast would see the wrong object.
			this.super_readExternal_WTProductConfiguration(input);
			this.adHocStringIdentifier = (String) input.readObject();
			this.description = (String) input.readObject();
			this.domainRef = (wt.admin.AdminDomainRef) input.readObject();
			this.entrySet = (wt.access.AclEntrySet) input.readObject();
			this.eventSet = (wt.fc.WTStringSet) input.readObject();
			this.indexerSet = (wt.index.IndexerSet) input.readObject();
			this.inheritedDomain = input.readBoolean();
			this.iterationInfo = (wt.vc.IterationInfo) input.readObject();
			this.lock = (wt.locks.Lock) input.readObject();
			// This layout carries no basic flag, container reference, security labels or
			// variations, so those fields keep their constructor values.
			this.masterReference = (wt.fc.ObjectReference) input.readObject();

			// obsolete field, skipped
			input.readObject();

			// The discarded read just before this keeps the stream aligned; dropping it would
			// shift every later field by one object.
			this.sessionOwner = (WTPrincipalReference) input.readObject();
			this.state = (LifeCycleState) input.readObject();

			// obsolete field, skipped
			input.readObject();

			// As with the earlier discard, the object read just before is thrown away only to stay
			// in step with the writer.
			this.view = (ViewReference) input.readObject();
			// Streams from PDSObjectInput never carry the control branch, so reading it there
			// would consume bytes belonging to whatever follows.
			if (!(input instanceof wt.pds.PDSObjectInput)) {
				this.controlBranch = (ControlBranch) input.readObject();
			}
		} else if (serialID == R62_EXTERNALIZATION_VERSION_UID) {
			this.super_readExternal_WTProductConfiguration(input);
			this.adHocStringIdentifier = (String) input.readObject();
			this.description = (String) input.readObject();
			this.domainRef = (wt.admin.AdminDomainRef) input.readObject();
			this.entrySet = (wt.access.AclEntrySet) input.readObject();
			this.eventSet = (wt.fc.WTStringSet) input.readObject();
			this.indexerSet = (wt.index.IndexerSet) input.readObject();
			this.inheritedDomain = input.readBoolean();
			this.iterationInfo = (wt.vc.IterationInfo) input.readObject();
			this.lock = (wt.locks.Lock) input.readObject();
			this.masterReference = (wt.fc.ObjectReference) input.readObject();
			this.sessionOwner = (WTPrincipalReference) input.readObject();
			this.state = (LifeCycleState) input.readObject();
			// The team and team template references come right after the state in this layout,
			// which is the only difference from the R60 read order before the discarded object.
			this.teamId = (TeamReference) input.readObject();
			this.teamTemplateId = (TeamTemplateReference) input.readObject();
			// obsolete field, skipped
			input.readObject();

			this.view = (ViewReference) input.readObject();
			if (!(input instanceof wt.pds.PDSObjectInput)) {
				this.controlBranch = (ControlBranch) input.readObject();
			}
		} else {
			// With callReadVersion set, an unknown id is fatal: the exception names the stream id
			// and the local id so the mismatch can be traced.
			if (callReadVersion)
				throw new java.io.InvalidClassException(CLASSNAME,
						"Local class not compatible:" + " stream classdesc externalizationVersionUID=" + serialID
								+ " local class externalizationVersionUID=" + 3806606034698547959L);

			// The superclass reader is asked with both flags false, so it may consume its own
			// portion but won't itself raise the incompatibility error.
			calledReadVersion = super_readVersion_WTProductConfiguration(this, input, serialID, false, false);

			// A nested id is read only when the superclass reported a read, the caller is not on
			// the latest release layout, and the id differs from the current one. Otherwise the
			// fields are left as the superclass read set them.
			if (calledReadVersion && !isLatestReleaseVersion && serialID != EXTERNALIZATION_VERSION_UID) {
				long localSerialId = input.readLong();
				readVersion(this, input, localSerialId, false, true);
			}
		}
		return calledReadVersion;
	}

	// Derived from the master's product number. If there is no master, or a null occurs anywhere
	// in that lookup, the NullPointerException is caught and null is returned instead.
	@Override
	public String getProductNumber() {
		try {
			return ((WTProductConfigurationMaster) this.getMaster()).getProductNumber();
		} catch (java.lang.NullPointerException npe) {
			return null;
		}
	}

	// Same null-tolerant lookup as the product number, taking the product name from the master.
	@Override
	public String getProductName() {
		try {
			return ((WTProductConfigurationMaster) this.getMaster()).getProductName();
		} catch (java.lang.NullPointerException npe) {
			return null;
		}
	}

	// Null-tolerant lookup of the product's default unit through the master.
	@Override
	public QuantityUnit getProductDefaultUnit() {
		try {
			return ((WTProductConfigurationMaster) this.getMaster()).getProductDefaultUnit();
		} catch (java.lang.NullPointerException npe) {
			return null;
		}
	}

	// Null-tolerant lookup through the master. The matching setter always vetoes, so this is the
	// only source for the value.
	@Override
	public WTPrincipalReference getOrganizationReference() {
		try {
			return ((WTProductConfigurationMaster) this.getMaster()).getOrganizationReference();
		} catch (java.lang.NullPointerException npe) {
			return null;
		}
	}

	// Mirrors the getBody given for the organization derived property in the class annotation.
	@Override
	public wt.org.WTOrganization getOrganization() {
		try {
			return ((WTProductConfigurationMaster) this.getMaster()).getOrganization();
		} catch (java.lang.NullPointerException npe) {
			return null;
		}
	}

	// Builds a configuration for the part master and names it. A null or blank name fails
	// validation, and that veto reaches the caller wrapped in a WTException.
	public static WTProductConfiguration newWTProductConfiguration(WTPartMaster wtPartMaster, String name,
			String description) throws WTException {
		WTProductConfiguration config = new WTProductConfiguration();
		config.initialize(wtPartMaster, name, description);
		return config;
	}

	// The master and container must be in place before the name is set. Setting the configuration
	// name writes the ad hoc string identifier, which runs adHocStringIdentifierValidate.
	protected void initialize(WTPartMaster wtPartMaster, String name, String description) throws WTException {
		initialize(wtPartMaster);

		try {
			setConfigurationName(name);
			setDescription(description);
		} catch (WTPropertyVetoException pve) {
			throw new WTException(pve);
		}

	}

	// Falls back to a reference for the current session principal when the iteration info is
	// missing, for example on an object not yet given one. If that lookup fails too, null is
	// returned.
	@Override
	public wt.org.WTPrincipalReference getCreator() {
		try {
			return (getIterationInfo().getCreator());
		} catch (NullPointerException e) {
			try {
				return (WTPrincipalReference.newWTPrincipalReference(SessionHelper.manager.getPrincipal()));
			} catch (WTException e1) {
				return (null);
			}
		}
	}

	// Rejects every call, whatever the argument, because the organization comes from the product
	// behind the master.
	@Override
	public void setOrganizationReference(WTPrincipalReference newOrganizationReference)
			throws WTPropertyVetoException {
		throw new WTPropertyVetoException("Reference to an organization is not allowed to be set for this object",
				null);
	}

	// Rejects every call for the same reason as setOrganizationReference.
	@Override
	public void setOrganization(WTOrganization newOrganization) throws WTPropertyVetoException {
		throw new WTPropertyVetoException("Reference to an organization is not allowed to be set for this object",
				null);
	}

	// Reader for the first id in the versions list. When callReadVersion is false the superclass
	// portion is read here first. The fields then follow in a fixed order ending with the
	// variations, view and control branch.
	boolean readVersion1910585216668030772L(ObjectInput input, long localSerialId, boolean callReadVersion)
			throws IOException, ClassNotFoundException {
		if (!callReadVersion)
			super_readExternal_WTProductConfiguration(input);

		this.adHocStringIdentifier = (String) input.readObject();
		this.basic = input.readBoolean();
		this.containerReference = (WTContainerRef) input.readObject();
		this.description = (String) input.readObject();
		this.domainRef = (wt.admin.AdminDomainRef) input.readObject();
		this.entrySet = (wt.access.AclEntrySet) input.readObject();
		this.eventSet = (wt.fc.WTStringSet) input.readObject();
		this.indexerSet = (wt.index.IndexerSet) input.readObject();
		this.inheritedDomain = input.readBoolean();
		this.iterationInfo = (wt.vc.IterationInfo) input.readObject();
		this.lock = (wt.locks.Lock) input.readObject();
		this.masterReference = (wt.fc.ObjectReference) input.readObject();
		this.securityLabels = (wt.access.SecurityLabels) input.readObject();
		this.sessionOwner = (WTPrincipalReference) input.readObject();
		this.state = (LifeCycleState) input.readObject();
		this.teamId = (TeamReference) input.readObject();
		this.teamTemplateId = (TeamTemplateReference) input.readObject();

		// The variation arrives as a string. EnumeratedTypeUtil is tried first, and if it rejects
		// the value with WTInvalidParameterException, Variation1.toVariation1 parses it instead.
		String tempVar = (String) input.readObject();
		try {
			this.variation1 = (Variation1) EnumeratedTypeUtil.toEnumeratedType(tempVar);
		} catch (WTInvalidParameterException e) {
			this.variation1 = Variation1.toVariation1(tempVar);
		}

		// The same two-step decoding is applied to the second variation, with
		// Variation2.toVariation2 as the fallback.
		tempVar = (String) input.readObject();
		try {
			this.variation2 = (Variation2) EnumeratedTypeUtil.toEnumeratedType(tempVar);
		} catch (WTInvalidParameterException e) {
			this.variation2 = Variation2.toVariation2(tempVar);
		}

		this.view = (ViewReference) input.readObject();

		if (!(input instanceof wt.pds.PDSObjectInput)) {
			this.controlBranch = (ControlBranch) input.readObject();
		}

		return true;
	}

	// Reader for the second listed id. It differs from the first in storing the security labels as
	// a string rebuilt with newSecurityLabels.
	boolean readVersion155752547013014703L(ObjectInput input, long localSerialId, boolean callReadVersion)
			throws IOException, ClassNotFoundException {
		if (!callReadVersion)
			super_readExternal_WTProductConfiguration(input);

		this.adHocStringIdentifier = (String) input.readObject();
		this.basic = input.readBoolean();
		this.containerReference = (WTContainerRef) input.readObject();
		this.description = (String) input.readObject();
		this.domainRef = (wt.admin.AdminDomainRef) input.readObject();
		this.entrySet = (wt.access.AclEntrySet) input.readObject();
		this.eventSet = (wt.fc.WTStringSet) input.readObject();
		this.indexerSet = (wt.index.IndexerSet) input.readObject();
		this.inheritedDomain = input.readBoolean();
		this.iterationInfo = (wt.vc.IterationInfo) input.readObject();
		this.lock = (wt.locks.Lock) input.readObject();
		this.masterReference = (wt.fc.ObjectReference) input.readObject();
		try {
			// A failure while building the labels is rethrown unchecked, because this method may
			// only declare IO and class-not-found exceptions.
			this.securityLabels = wt.access.SecurityLabels.newSecurityLabels((String) input.readObject());
		} catch (WTException ex) {
			throw new WTRuntimeException(ex);
		}
		this.sessionOwner = (WTPrincipalReference) input.readObject();
		this.state = (LifeCycleState) input.readObject();
		this.teamId = (TeamReference) input.readObject();
		this.teamTemplateId = (TeamTemplateReference) input.readObject();

		String tempVar = (String) input.readObject();
		try {
			this.variation1 = (Variation1) EnumeratedTypeUtil.toEnumeratedType(tempVar);
		} catch (WTInvalidParameterException e) {
			this.variation1 = Variation1.toVariation1(tempVar);
		}

		tempVar = (String) input.readObject();
		try {
			this.variation2 = (Variation2) EnumeratedTypeUtil.toEnumeratedType(tempVar);
		} catch (WTInvalidParameterException e) {
			this.variation2 = Variation2.toVariation2(tempVar);
		}

		this.view = (ViewReference) input.readObject();

		// On streams that are not PDSObjectInput, a security labels object follows the control
		// branch and must be consumed.
		if (!(input instanceof wt.pds.PDSObjectInput)) {
			this.controlBranch = (ControlBranch) input.readObject();
			SecurityLabels sl = (SecurityLabels) input.readObject();
		}

		return true;
	}

	// Reader for the third listed id. The labels are still a string, but this layout has no
	// variations, so the view follows the team template reference directly.
	boolean readVersion3938075969845474330L(ObjectInput input, long localSerialId, boolean callReadVersion)
			throws IOException, ClassNotFoundException {
		if (!callReadVersion)
			super_readExternal_WTProductConfiguration(input);

		this.adHocStringIdentifier = (String) input.readObject();
		this.basic = input.readBoolean();
		this.containerReference = (WTContainerRef) input.readObject();
		this.description = (String) input.readObject();
		this.domainRef = (wt.admin.AdminDomainRef) input.readObject();
		this.entrySet = (wt.access.AclEntrySet) input.readObject();
		this.eventSet = (wt.fc.WTStringSet) input.readObject();
		this.indexerSet = (wt.index.IndexerSet) input.readObject();
		this.inheritedDomain = input.readBoolean();
		this.iterationInfo = (wt.vc.IterationInfo) input.readObject();
		this.lock = (wt.locks.Lock) input.readObject();
		this.masterReference = (wt.fc.ObjectReference) input.readObject();
		try {
			this.securityLabels = wt.access.SecurityLabels.newSecurityLabels((String) input.readObject());
		} catch (WTException ex) {
			throw new WTRuntimeException(ex);
		}
		this.sessionOwner = (WTPrincipalReference) input.readObject();
		this.state = (LifeCycleState) input.readObject();
		this.teamId = (TeamReference) input.readObject();
		this.teamTemplateId = (TeamTemplateReference) input.readObject();
		this.view = (ViewReference) input.readObject();

		if (!(input instanceof wt.pds.PDSObjectInput)) {
			this.controlBranch = (ControlBranch) input.readObject();
		}

		return true;
	}

	// Reader for the last listed id. It has neither security labels nor variations, so both keep
	// their constructor values.
	boolean readVersion_8850209012406016934L(ObjectInput input, long localSerialId, boolean callReadVersion)
			throws IOException, ClassNotFoundException {
		if (!callReadVersion)
			super_readExternal_WTProductConfiguration(input);

		this.adHocStringIdentifier = (String) input.readObject();
		this.basic = input.readBoolean();
		this.containerReference = (WTContainerRef) input.readObject();
		this.description = (String) input.readObject();
		this.domainRef = (wt.admin.AdminDomainRef) input.readObject();
		this.entrySet = (wt.access.AclEntrySet) input.readObject();
		this.eventSet = (wt.fc.WTStringSet) input.readObject();
		this.indexerSet = (wt.index.IndexerSet) input.readObject();
		this.inheritedDomain = input.readBoolean();
		this.iterationInfo = (wt.vc.IterationInfo) input.readObject();
		this.lock = (wt.locks.Lock) input.readObject();
		this.masterReference = (wt.fc.ObjectReference) input.readObject();
		this.sessionOwner = (WTPrincipalReference) input.readObject();
		this.state = (LifeCycleState) input.readObject();
		this.teamId = (TeamReference) input.readObject();
		this.teamTemplateId = (TeamTemplateReference) input.readObject();
		this.view = (ViewReference) input.readObject();

		// The control branch is again read only from streams that are not PDSObjectInput.
		if (!(input instanceof wt.pds.PDSObjectInput)) {
			this.controlBranch = (ControlBranch) input.readObject();
		}

		return true;
	}

	// Creates an unnamed configuration. A name must be set before the object can pass validation,
	// since a null identifier is vetoed.
	public static WTProductConfiguration newWTProductConfiguration(WTPartMaster wtPartMaster) throws WTException {
		WTProductConfiguration config = new WTProductConfiguration();
		config.initialize(wtPartMaster);
		return config;
	}

	// The no-argument initialize runs first so the base state exists before VersionControlHelper
	// creates a master for this object. Vetoes from the setters are wrapped as WTException.
	protected void initialize(WTPartMaster wtPartMaster) throws WTException {
		this.initialize();

		try {
			WTProductConfigurationMaster configMaster = (WTProductConfigurationMaster) wt.vc.VersionControlHelper
					.newMasterFor(this);
			configMaster.setConfigurationFor(wtPartMaster);
			this.setMaster(configMaster);
			// The configuration lives in the same container as the part master it configures.
			this.setContainerReference(wtPartMaster.getContainerReference());
		} catch (WTPropertyVetoException pve) {
			throw new WTException(pve);
		}

	}

	// Identity is the configuration name, so two configurations with the same name show the same
	// identity.
	@Override
	public String getIdentity() {
		return getConfigurationName();
	}

	// The lookup is delegated entirely to the configuration service. Its failures surface as
	// WTException.
	public ConfiguredVersion getConfiguredVersion() throws WTException {
		return ConfigurationHelper.service.getConfiguredVersion(this);
	}

	@Override
	void adHocStringIdentifierValidate(String newAdHocStringIdentifier) throws WTPropertyVetoException {
		if ((newAdHocStringIdentifier == null) || (newAdHocStringIdentifier.trim().length() == 0)) {
			throw new WTPropertyVetoException("wt.fc.fcResource", "22",
					new Object[] { new PropertyDisplayName(CLASSNAME, "adHocStringIdentifier") },
					new PropertyChangeEvent(this, "adHocStringIdentifier", this.adHocStringIdentifier,
							newAdHocStringIdentifier));
		}
		// lazily load the length limit from introspection, falling back to 60
		if (AD_HOC_STRING_IDENTIFIER_UPPER_LIMIT < 1) {
			// The limit is read from the introspected UpperLimit value of the property. If
			// introspection throws, 60 is used, so later calls skip the lookup either way.
			try {
				java.beans.PropertyDescriptor info = wt.introspection.WTIntrospector.getClassInfo(CLASSNAME)
						.getPropertyDescriptor("adHocStringIdentifier");
				AD_HOC_STRING_IDENTIFIER_UPPER_LIMIT = ((Integer) info.getValue("UpperLimit")).intValue();
			} catch (WTIntrospectionException intro) {
				AD_HOC_STRING_IDENTIFIER_UPPER_LIMIT = 60;
			}
		}
		// The length check runs through PersistenceHelper.checkStoredLength, not String.length.
		// The veto message reports the smaller of the limit and the database string size per
		// character. For example, with a limit of 60 and a larger quotient, it reports 60.
		if ((newAdHocStringIdentifier != null) && (!PersistenceHelper.checkStoredLength(newAdHocStringIdentifier.toString(),
				AD_HOC_STRING_IDENTIFIER_UPPER_LIMIT, true))) {
			throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20",
					new Object[] { new PropertyDisplayName(CLASSNAME, "adHocStringIdentifier"),
							String.valueOf(
									Math.min(AD_HOC_STRING_IDENTIFIER_UPPER_LIMIT,
											PersistenceHelper.DB_MAX_SQL_STRING_SIZE
													/ PersistenceHelper.DB_MAX_BYTES_PER_CHAR)) },
					new PropertyChangeEvent(this, "adHocStringIdentifier", this.adHocStringIdentifier,
							newAdHocStringIdentifier));
		}
	}

}
