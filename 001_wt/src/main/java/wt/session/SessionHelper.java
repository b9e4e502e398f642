package wt.session;

import java.util.Locale;

import wt.method.RemoteMethodServer;
import wt.org.WTPrincipal;
import wt.services.ServiceFactory;
import wt.util.WTContext;
import wt.util.WTException;

/**
 * Access to the session service.
 */
public final class SessionHelper
{
	/** Key of the client feedback sent when the session principal changes. */
	public static final String PrincipalKey = "wt.session.SessionHelper.PrincipalKey";

	/**
	 * Resolved once, when the class is initialized. Every static method here calls this instance.
	 */
	public static final SessionManager manager = ServiceFactory.getService(SessionManager.class);

	private SessionHelper()
	{
	}

	public static WTPrincipal getPrincipal() throws WTException
	{
		return manager.getPrincipal();
	}

	/**
	 * Returns the locale of the session in the method server, the locale of the client's context
	 * elsewhere.
	 */
	public static Locale getLocale() throws WTException
	{
		// ServerFlag tells whether this VM is the method server. Elsewhere the locale comes from
		// the client's own context, not from the session service.
		return RemoteMethodServer.ServerFlag ? manager.getLocale() : WTContext.getContext().getLocale();
	}
}
