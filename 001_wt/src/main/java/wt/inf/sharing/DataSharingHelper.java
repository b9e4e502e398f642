package wt.inf.sharing;

import wt.services.ServiceFactory;

/**
 * Entry point to the data sharing service.
 */
public class DataSharingHelper {

    /** The data sharing service. */
    public static final DataSharingService service = ServiceFactory.getService(DataSharingService.class);
}
