package wt.wrmf.delivery;

import wt.services.ServiceFactory;

/**
 * Access to the shipping service.
 */
public class ShippingHelper {

    /**
     * Looked up once at class load and shared by every caller.
     */
    public static final ShippingService service = (ShippingService) ServiceFactory.getService(ShippingService.class);
}
