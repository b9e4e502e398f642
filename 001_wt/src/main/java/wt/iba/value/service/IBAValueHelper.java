package wt.iba.value.service;

import wt.services.ServiceFactory;

/**
 * Entry point to the instance-based attribute value service.
 */
public class IBAValueHelper {

    /** The instance-based attribute value service. */
    public static final IBAValueService service = ServiceFactory.getService(IBAValueService.class);
}
