package wt.replication.sender;

import wt.services.ServiceFactory;

/**
 * Access to the unit sender service.
 */
public class SenderHelper {

    /**
     * Looked up once when the class loads, and shared by every caller.
     */
    public static final SenderService service = (SenderService) ServiceFactory.getService(SenderService.class);
}
