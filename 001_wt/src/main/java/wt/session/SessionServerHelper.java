package wt.session;

import wt.services.ServiceFactory;

/**
 * Access to the server side session service.
 */
public final class SessionServerHelper
{
	/**
	 * Looked up once at class initialization and shared by all callers.
	 */
	public static final SessionManagerSvr manager = ServiceFactory.getService(SessionManagerSvr.class);

	private SessionServerHelper()
	{
	}
}
