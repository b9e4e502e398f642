package wt.vc.sessioniteration;

import wt.services.ServiceFactory;

/**
 * Gives access to the session iteration service and tells session iterations apart.
 */
public class SessionIterationHelper {

    /**
     * Looked up once, when the class is initialized, and shared by all callers.
     */
    public static final SessionIterationService service = ServiceFactory.getService(SessionIterationService.class);

    /**
     * Returns whether the object is a session iteration, that is whether it has a session owner.
     */
    public static boolean isSessionIteration(SessionEditedIteration iteration) {
        // Throws NullPointerException for a null argument.
        return iteration.getSessionOwner() != null;
    }
}
