package wt.part;

import wt.admin.AdminDomainRef;
import wt.fc.Persistable;
import wt.util.WTException;

/**
 * Gives the administrative domain of the first iteration of a new object (registered in
 * service.properties).
 */
public interface DefaultDomainDelegate {

	/**
	 * An implementation may read the object's container, as ContainerDefaultDomainDelegate does.
	 */
	public AdminDomainRef getDefaultDomain(Persistable object) throws WTException;
}
