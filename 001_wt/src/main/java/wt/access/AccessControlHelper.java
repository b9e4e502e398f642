package wt.access;

import wt.services.ServiceFactory;

/**
 * Entry point to the access control service.
 */
public class AccessControlHelper {

    /** The access control service. */
    public static final AccessControlManager manager = ServiceFactory.getService(AccessControlManager.class);

    /** The class whose rows stand in for access-controlled objects in queries. */
    public static final Class SURROGATE_CLASS = AccessControlSurrogate.class;
}
