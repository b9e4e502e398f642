package wt.epm.structure;

import wt.services.ServiceFactory;

/**
 * Entry point to the CAD document structure service.
 */
public class EPMStructureHelper {

    /**
     * Resolved once at class load; all callers share this instance.
     */
    public static final EPMStructureService service = ServiceFactory.getService(EPMStructureService.class);
}
