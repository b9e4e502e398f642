package wt.part;

import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomainHelper;
import wt.fc.Persistable;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.util.WTException;

/**
 * The default domain of a new object: the default domain of its container, else the System
 * domain.
 */
public class ContainerDefaultDomainDelegate implements DefaultDomainDelegate {

	public AdminDomainRef getDefaultDomain(Persistable object) throws WTException {
		if (object instanceof WTContained) {
			WTContainer container = ((WTContained) object).getContainer();
			// A container without its own default domain falls back to System, the same as an
			// object that is not WTContained.
			if (container != null && container.getDefaultDomainReference() != null)
				return container.getDefaultDomainReference();
		}
		return AdministrativeDomainHelper.getGlobalDomainRef(AdministrativeDomainHelper.SYSTEM_DOMAIN);
	}
}
