package wt.replication.export;

import wt.services.ServiceFactory;

/**
 * Access to the unit export service.
 */
public class ExportHelper {

    /**
     * Looked up once when the class loads; every caller shares this instance.
     */
    public static final ExportService service = (ExportService) ServiceFactory.getService(ExportService.class);
}
