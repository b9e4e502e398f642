package wt.part;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;

import wt.configuration.BaselineConfigurationMaster;
import wt.fc.WTObject;
import wt.org.OrganizationOwned;
import wt.org.WTPrincipalReference;
import wt.util.WTPropertyVetoException;

/**
 * The master of the configurations of one product; the product is the part master it is a
 * configuration for.
 */
@GenAsPersistable(superClass = WTObject.class, interfaces = { BaselineConfigurationMaster.class, OrganizationOwned.class })
public class WTProductConfigurationMaster extends _WTProductConfigurationMaster {
	// Kept fixed so serialized masters stay readable after the class is recompiled.
	static final long serialVersionUID = 1L;

	// The organization is that of the part master, so direct assignment is always vetoed.
	@Override
	public void setOrganizationReference(WTPrincipalReference organizationReference) throws WTPropertyVetoException {
		throw new WTPropertyVetoException("Reference to an organization is not allowed to be set for this object", null);
	}

	// Vetoed the same way as the reference setter, so neither route sets an organization.
	@Override
	public void setOrganization(wt.org.WTOrganization organization) throws WTPropertyVetoException {
		throw new WTPropertyVetoException("Reference to an organization is not allowed to be set for this object", null);
	}
}
