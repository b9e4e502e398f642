package wt.fc.collections;

import wt.services.ServiceFactory;

/**
 * Gives the server-side collections service.
 */
public class CollectionsServerHelper {

   public static final CollectionsManagerSvr manager = ServiceFactory.getService(CollectionsManagerSvr.class);
}
