package wt.epm;

import wt.services.ServiceFactory;

/**
 * Gives access to the CAD document service.
 */
public class EPMDocumentHelper {

    /**
     * Looked up once when the class loads; every caller shares this one service instance.
     */
    public static final EPMDocumentService service = ServiceFactory.getService(EPMDocumentService.class);
}
