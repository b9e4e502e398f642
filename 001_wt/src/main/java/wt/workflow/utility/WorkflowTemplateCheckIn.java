package wt.workflow.utility;

import wt.inf.container.WTContainerHelper;
import wt.method.RemoteAccess;
import wt.org.WTPrincipal;
import wt.session.SessionHelper;
import wt.util.WTException;

/**
 * Check-in of workflow templates by the administrator; its server side check that the calling
 * user administers the site is shared by the workflow utilities.
 */
public class WorkflowTemplateCheckIn {

    public static class Server implements RemoteAccess {

        /**
         * Throws unless the user of the session is an administrator of the site container.
         */
        public static void _server_checkAdminUser() throws WTException {
            WTPrincipal user = SessionHelper.manager.getPrincipal();
            // Only administrators of the exchange container, the site, pass this check.
            if (!WTContainerHelper.service.isAdministrator(WTContainerHelper.getExchangeRef(), user)) {
                // The user may be null here, so its name is read only when present.
                throw new WTException("User " + (user == null ? null : user.getName()) + " is not a site administrator");
            }
        }
    }
}
