package wt.method;

import java.lang.management.ManagementFactory;

/**
 * Status of the method server, as a remote call (RemoteMethodServer.ping) sees it.
 */
public final class MethodServerStatus implements RemoteAccess
{
	private MethodServerStatus()
	{
	}

	/**
	 * Returns who the call runs for, where from, and the state of the server.
	 */
	public static String getStatus()
	{
		MethodContext mc = MethodContext.getContext();
		return "Method server " + ManagementFactory.getRuntimeMXBean().getName() + (MethodServerImpl.isReady() ? " ready" : " not ready")
				+ ", " + MethodContext.getActiveCount() + " active call(s); called by " + mc.getUserName() + " from " + mc.getClientHost();
	}
}
