/*
 * Static shortcuts that only forward to the session service in SessionHelper.manager, so they
 * behave as its methods do.
 */
package wt.session;

import wt.org.WTPrincipal;
import wt.util.WTException;

/**
 * Static shortcuts to the session service.
 */
public final class SessionMgr
{
	private SessionMgr()
	{
	}

	public static WTPrincipal getPrincipal() throws WTException
	{
		return SessionHelper.manager.getPrincipal();
	}

	public static WTPrincipal setPrincipal(String name) throws WTException
	{
		return SessionHelper.manager.setPrincipal(name);
	}
}
