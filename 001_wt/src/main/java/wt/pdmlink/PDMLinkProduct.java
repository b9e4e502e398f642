/*
 * Defines a product container that wraps a WTPart, which is held in a property with no database
 * column. The product links by foreign key to a WTPartMaster, and productNumber and productName
 * are derived from that master. The factory methods build an instance and run initialize, which
 * attaches fresh container info and sets the team defaults before any part is set. Name, identity
 * and directory context are handed to the container info or the container helper service. The two
 * readVersion methods restore fields from an externalized stream, one for each version listed in
 * the annotation.
 */
package wt.pdmlink;

import com.ptc.windchill.annotations.metadata.Cardinality;
import com.ptc.windchill.annotations.metadata.ColumnProperties;
import com.ptc.windchill.annotations.metadata.DerivedProperty;
import com.ptc.windchill.annotations.metadata.ForeignKeyRole;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedForeignKey;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.GetAccess;
import com.ptc.windchill.annotations.metadata.IconProperties;
import com.ptc.windchill.annotations.metadata.MyRole;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;
import com.ptc.windchill.annotations.metadata.SetAccess;
import com.ptc.windchill.annotations.metadata.TableProperties;

import java.beans.PropertyChangeEvent;
import java.io.IOException;
import java.io.ObjectInput;

import wt.access.AclEntrySet;
import wt.access.SecurityLabels;
import wt.admin.AdminDomainRef;
import wt.fc.IdentificationObject;
import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.fc.WTStringSet;
import wt.iba.value.AttributeContainer;
import wt.index.Indexable;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerInfo;
import wt.inf.container.WTContainerRef;
import wt.inf.container.WTContainerTemplateRef;
import wt.inf.team.ContainerTeamHelper;
import wt.inf.team.ContainerTeamManaged;
import wt.inf.team.ContainerTeamManagedInfo;
import wt.option.OptionSetAssignable;
import wt.org.DirectoryContextProvider;
import wt.org.WTOrganization;
import wt.org.WTPrincipalReference;
import wt.part.WTPart;
import wt.part.WTPartMaster;
import wt.pds.PDSObjectInput;
import wt.type.TypeDefinitionInfo;
import wt.type.TypeDefinitionReference;
import wt.type.Typed;
import wt.ufid.FederatableInfo;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;

/**
 * The annotation drives the generated _PDMLinkProduct superclass. The part is required, is not
 * stored in a column, and has a protected getter. productNumber and productName can only be set
 * privately because they follow the product master.
 */
@GenAsPersistable(superClass = WTObject.class, interfaces = { ContainerTeamManaged.class, Typed.class,
		WTContainer.class, PDMLinkProductTypeInterface.class, OptionSetAssignable.class, Indexable.class }, properties = {
				@GeneratedProperty(name = "part", type = WTPart.class, accessors = {
						@PropertyAccessors(getAccess = GetAccess.PROTECTED) }, constraints = {
								@PropertyConstraints(required = true) }, columnProperties = {
										@ColumnProperties(persistent = false) }) }, derivedProperties = {
												@DerivedProperty(name = "productNumber", derivedFrom = "product>number", accessors = {
														@PropertyAccessors(setAccess = SetAccess.PRIVATE) }),
												@DerivedProperty(name = "productName", derivedFrom = "product>name", accessors = {
														@PropertyAccessors(setAccess = SetAccess.PRIVATE) }) }, foreignKeys = {
																@GeneratedForeignKey(foreignKeyRole = @ForeignKeyRole(name = "product", type = WTPartMaster.class), myRole = @MyRole(name = "thePDMLinkProduct", cardinality = Cardinality.ONE)) }, iconProperties = {
																		@IconProperties(standardIcon = "com/ptc/core/ui/images/iconProductContext.gif", openIcon = "com/ptc/core/ui/images/iconProductContext_24px.gif") }, tableProperties = {
																				@TableProperties(compositeIndex3 = "thePersistInfo.markForDelete") }, versions = {
																						-5726858767724347394L, -1243533430039436512L })
public class PDMLinkProduct extends _PDMLinkProduct {
	static final long serialVersionUID = 1L;

	// initialize(part) runs the base initialize first, so the container info exists before setPart
	// is called. A veto from setPart is rethrown as WTException.
	public static PDMLinkProduct newPDMLinkProduct(WTPart part) throws WTException {
		PDMLinkProduct m = new PDMLinkProduct();
		m.initialize(part);
		return m;
	}

	protected void initialize(WTPart part) throws WTException {
		initialize();
		try {
			setPart(part);
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
	}

	// A product built here has no part, so PDMLinkProductCreator.canCreate rejects it because
	// getPartBackDoor returns null.
	public static PDMLinkProduct newPDMLinkProduct() throws WTException {
		PDMLinkProduct m = new PDMLinkProduct();
		m.initialize();
		return m;
	}

	public DirectoryContextProvider getContextProvider() throws WTException {
		return WTContainerHelper.service.getContextProvider(this);
	}

	public boolean isMetaDataNamespace() {
		return false;
	}

	// The name is not kept in a field of this class; the container info stores it and receives
	// this product as the owner.
	public void setName(String name) throws WTPropertyVetoException {
		getContainerInfo().setName(this, name);
	}

	public IdentificationObject getIdentificationObject() throws WTException {
		return getContainerInfo().getIdentificationObject(this);
	}

	// Returns null when no organization reference is set; otherwise resolves the reference through
	// getObject.
	public WTOrganization getOrganization() {
		return this.organizationReference == null ? null : (WTOrganization) getOrganizationReference().getObject();
	}

	// If the principal reference cannot be built, the failure is raised as a property veto. Its
	// event carries both the current and the requested organization.
	public void setOrganization(WTOrganization organization) throws WTPropertyVetoException {
		try {
			setOrganizationReference(WTPrincipalReference.newWTPrincipalReference(organization));
		} catch (WTException e) {
			throw new WTPropertyVetoException(e, "Could not construct reference to organization",
					new PropertyChangeEvent(this, "organization", getOrganization(), organization));
		}
	}

	public TypeDefinitionInfo getTypeDefinitionInfo() {
		return null;
	}

	public Object getValue() {
		return null;
	}

	public void setValue(String name, String value) {
	}

	public String getFlexTypeIdPath() {
		return null;
	}

	// When includeSuper is false, the superclass fields are read first. Security labels arrive as
	// a string and are rebuilt with newSecurityLabels. A failure there is rethrown unchecked,
	// because the signature allows only IOException and ClassNotFoundException.
	boolean readVersion_1243533430039436512L(ObjectInput input, long version, boolean includeSuper)
			throws IOException, ClassNotFoundException {
		if (!includeSuper) {
			super.super_readExternal_PDMLinkProduct(input);
		}
		// The reads must stay in exactly the order the values were written. Adding, dropping or
		// reordering one read shifts every value after it.
		this.containerInfo = ((WTContainerInfo) input.readObject());
		this.containerReference = ((WTContainerRef) input.readObject());
		this.containerTeamManagedInfo = ((ContainerTeamManagedInfo) input.readObject());
		this.containerTemplateReference = ((WTContainerTemplateRef) input.readObject());
		this.domainRef = ((AdminDomainRef) input.readObject());
		this.entrySet = ((AclEntrySet) input.readObject());
		this.eventSet = ((WTStringSet) input.readObject());
		this.inheritedDomain = input.readBoolean();
		this.organizationReference = ((WTPrincipalReference) input.readObject());
		this.productReference = ((ObjectReference) input.readObject());
		try {
			this.securityLabels = SecurityLabels.newSecurityLabels((String) input.readObject());
		} catch (WTException e) {
			throw new WTRuntimeException(e);
		}
		this.typeDefinitionReference = ((TypeDefinitionReference) input.readObject());
		// A PDS input ends after the type definition reference. Other inputs also carry federation
		// info, the part, a labels object and the attribute container, in that order.
		if (!(input instanceof PDSObjectInput)) {
			this.federatableInfo = ((FederatableInfo) input.readObject());
			this.part = ((WTPart) input.readObject());
			SecurityLabels labels = (SecurityLabels) input.readObject();
			this.theAttributeContainer = ((AttributeContainer) input.readObject());
		}
		return true;
	}

	// Uses the same field order as the other version, except that security labels are read
	// directly as a SecurityLabels object. The non-PDS tail reads three objects instead of four.
	boolean readVersion_5726858767724347394L(ObjectInput input, long version, boolean includeSuper)
			throws IOException, ClassNotFoundException {
		if (!includeSuper) {
			super.super_readExternal_PDMLinkProduct(input);
		}
		this.containerInfo = ((WTContainerInfo) input.readObject());
		this.containerReference = ((WTContainerRef) input.readObject());
		this.containerTeamManagedInfo = ((ContainerTeamManagedInfo) input.readObject());
		this.containerTemplateReference = ((WTContainerTemplateRef) input.readObject());
		this.domainRef = ((AdminDomainRef) input.readObject());
		this.entrySet = ((AclEntrySet) input.readObject());
		this.eventSet = ((WTStringSet) input.readObject());
		this.inheritedDomain = input.readBoolean();
		this.organizationReference = ((WTPrincipalReference) input.readObject());
		this.productReference = ((ObjectReference) input.readObject());
		this.securityLabels = ((SecurityLabels) input.readObject());
		this.typeDefinitionReference = ((TypeDefinitionReference) input.readObject());
		if (!(input instanceof PDSObjectInput)) {
			this.federatableInfo = ((FederatableInfo) input.readObject());
			this.part = ((WTPart) input.readObject());
			this.theAttributeContainer = ((AttributeContainer) input.readObject());
		}
		return true;
	}

	// Gives public access to the protected part getter; PDMLinkProductCreator reads the part
	// through it while creating the container.
	public WTPart getPartBackDoor() {
		return getPart();
	}

	// Both factory paths run this method. It installs new container info and turns off
	// user-configured access and invitations for the container team. A veto is rethrown as
	// WTException.
	protected void initialize() throws WTException {
		try {
			setContainerInfo(WTContainerInfo.newWTContainerInfo());
			ContainerTeamHelper.setAllowUserToConfigureAccess(this, false);
			ContainerTeamHelper.setSendInvitations(this, false);
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
	}
}
