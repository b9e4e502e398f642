package wt.replication.unit;

import wt.services.ServiceFactory;

/**
 * Access to the server side of the replication unit service.
 */
public class WTUnitServerHelper {

    /**
     * Looked up once when the class loads; all callers share it.
     */
    public static final WTUnitServerService service = (WTUnitServerService) ServiceFactory.getService(WTUnitServerService.class);
}
