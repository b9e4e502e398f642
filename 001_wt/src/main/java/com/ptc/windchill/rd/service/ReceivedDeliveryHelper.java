package com.ptc.windchill.rd.service;

import wt.services.ServiceFactory;

/**
 * Entry point to the received delivery service.
 */
public class ReceivedDeliveryHelper {

    /**
     * Looked up once when the class loads; all callers share this instance.
     */
    public static final ReceivedDeliveryService service = ServiceFactory.getService(ReceivedDeliveryService.class);
}
