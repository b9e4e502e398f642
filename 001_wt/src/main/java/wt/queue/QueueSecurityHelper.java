package wt.queue;

import java.io.IOException;

import wt.inf.container.WTContainerHelper;
import wt.method.MethodContext;
import wt.org.WTPrincipal;
import wt.session.SessionHelper;
import wt.util.RMIServer;
import wt.util.WTException;

/**
 * Checks, in the method server, that the queue management call comes from an administrator of
 * the exchange container working on the server's own host.
 */
class QueueSecurityHelper {
	private static final String RESOURCE = "wt.queue.queueResource";

	public void isAdministratorAndLocal() throws WTException {
		WTPrincipal user = SessionHelper.manager.getPrincipal();
		// A session with no principal counts as not being an administrator, rather than failing.
		boolean admin = user != null && WTContainerHelper.service.isAdministrator(WTContainerHelper.getExchangeRef(), user);
		boolean local;
		try {
			MethodContext context = MethodContext.getContext();
			String host = context == null ? null : context.getClientHost();
			// A call made inside the server itself has no client host.
			local = host == null || RMIServer.isLocalHost(host);
		}
		catch (IOException e) {
			throw new WTException(e);
		}
		// Both checks must pass. The same message covers either failure, so the caller cannot tell
		// which check failed.
		if (!admin || !local)
			throw new WTException(RESOURCE, queueResource.NOT_LOCAL_ADMINISTRATOR, null);
	}
}
