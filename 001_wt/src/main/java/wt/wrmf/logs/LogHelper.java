package wt.wrmf.logs;

import wt.services.ServiceFactory;

/**
 * Gives access to the log service.
 */
public class LogHelper {

    /**
     * Looked up once when the class loads; every caller shares this one service instance.
     */
    public static final LogService service = ServiceFactory.getService(LogService.class);
}
