package wt.part;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;

import wt.configuration.SerialNumberedConfiguredInstanceMaster;
import wt.fc.WTObject;
import wt.inf.container.WTContained;
import wt.org.OrganizationOwned;
import wt.org.WTPrincipalReference;
import wt.util.WTPropertyVetoException;

/**
 * The master of one serial-numbered, lot-numbered or series-numbered instance of a product.
 */
@GenAsPersistable(superClass = WTObject.class, interfaces = { SerialNumberedConfiguredInstanceMaster.class, WTContained.class, OrganizationOwned.class })
public class WTProductInstanceMaster extends _WTProductInstanceMaster {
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
