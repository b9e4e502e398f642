package wt.vc.baseline;

import wt.services.ServiceFactory;

/**
 * Entry point to the baseline service.
 */
public class BaselineHelper {

    /**
     * Looked up once, when the class is initialized; every caller shares this one instance.
     */
    public static final BaselineService service = ServiceFactory.getService(BaselineService.class);
}
