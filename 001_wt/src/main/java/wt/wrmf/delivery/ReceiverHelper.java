package wt.wrmf.delivery;

import wt.services.ServiceFactory;

/**
 * Access to the receiver service.
 */
public class ReceiverHelper {

    /**
     * Looked up once at class load and shared by every caller.
     */
    public static final ReceiverService service = (ReceiverService) ServiceFactory.getService(ReceiverService.class);
}
