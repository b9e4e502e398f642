package com.ptc.windchill.bac;

import wt.fc.collections.WTSet;
import wt.method.RemoteInterface;
import wt.ufid.Repository;
import wt.util.WTException;

/**
 * The BAC (business administrative change) service: it records the deletions of administrative
 * objects (through the delete tracking delegates) and answers the BAC command-line tools.
 */
@RemoteInterface
public interface BACService {

    /** The repository of this system, which BAC deliveries name as their source. */
    public Repository getLocalRepository() throws WTException;

    /** Registers a target system of BAC deliveries under a name unique among targets. */
    public BACTarget registerRepository(String name, BACTargetType type, String guid, String hostname) throws WTException;

    /** Removes the target system of the name. */
    public void unRegisterRepository(String name) throws WTException;

    /** All the registered target systems. */
    public WTSet getALLBACTargets() throws WTException;

    /** Fails unless the session user administers the site, as BAC operations require. */
    public void checkAuthorizationForBAC() throws WTException;
}
