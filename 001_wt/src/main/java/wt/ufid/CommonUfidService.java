package wt.ufid;

import wt.services.StandardManager;

/**
 * The base of the federation identifier services (UfidService and UfidSrvService): both are
 * standard managers started by the method server.
 */
@SuppressWarnings("serial")
public abstract class CommonUfidService extends StandardManager {
}
