package wt.vc.struct;

import wt.services.ServiceFactory;

/**
 * Entry point to the structure service.
 */
public class StructHelper {

    /**
     * Looked up once, when the class is initialized, and shared by all callers.
     */
    public static final StructService service = ServiceFactory.getService(StructService.class);
}
