package wt.workflow.externalize;

import wt.services.ServiceFactory;

/**
 * Access to the workflow externalization service.
 */
public class WfExternalizeHelper {

    /**
     * The service is looked up once, when the class loads, and every caller shares it.
     */
    public static final WfExternalizeService service = (WfExternalizeService) ServiceFactory.getService(WfExternalizeService.class);
}
