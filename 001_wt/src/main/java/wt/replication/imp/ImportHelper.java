package wt.replication.imp;

import wt.services.ServiceFactory;

/**
 * Access to the unit import service.
 */
public class ImportHelper {

    /**
     * Looked up once when the class loads; every caller shares this instance.
     */
    public static final ImportService service = (ImportService) ServiceFactory.getService(ImportService.class);
}
