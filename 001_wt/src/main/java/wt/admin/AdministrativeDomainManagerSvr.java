package wt.admin;

import wt.util.WTException;

/**
 * The server-side operations of the administrative domain service.
 */
public interface AdministrativeDomainManagerSvr {

    /**
     * The path of the domain as written in logs and reports.
     */
    String getLogDomainPath(AdminDomainRef domain) throws WTException;

    /**
     * Gives each object of targets the administrative domain of the object at the same place in
     * sources; with persist, saves the targets.
     */
    default void replaceAdministrativeDomain(wt.fc.collections.WTList sources, wt.fc.collections.WTList targets, boolean persist)
            throws WTException {
        // Runs over the targets, so sources must hold at least as many objects, in the same order.
        for (int i = 0; i < targets.size(); i++) {
            DomainAdministered source = (DomainAdministered) sources.getPersistable(i);
            DomainAdministered target = (DomainAdministered) targets.getPersistable(i);
            // Only the domain is copied; the target's inherited-domain flag is left unchanged.
            target.setDomainRef(source.getDomainRef());
        }
        // Without persist, the change exists only on the objects in memory.
        if (persist) {
            wt.fc.PersistenceServerHelper.manager.update(targets);
        }
    }
}
