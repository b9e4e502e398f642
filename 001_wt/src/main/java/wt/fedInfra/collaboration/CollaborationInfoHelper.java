package wt.fedInfra.collaboration;

import wt.services.ServiceFactory;

/**
 * Gives access to the collaboration information service.
 */
public class CollaborationInfoHelper {

    /**
     * Resolved once, when this class is initialized.
     */
    public static final CollaborationInfoService service = ServiceFactory.getService(CollaborationInfoService.class);
}
