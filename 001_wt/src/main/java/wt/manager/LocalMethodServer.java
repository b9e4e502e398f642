package wt.manager;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.rmi.server.RemoteStub;

import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.method.RemoteAccess;
import wt.method.RemoteMethodServer;
import wt.org.WTPrincipal;
import wt.session.SessionHelper;
import wt.util.WTException;

/**
 * Stand-in for the server manager's handle on a method server: it stands for the one local method
 * server (the one RemoteMethodServer reaches) and stops it by a call into it. Like the server
 * manager's stubs, it is a RemoteStub that names its endpoint (host and port) in its text.
 */
public class LocalMethodServer extends RemoteStub implements ManagedServer, RemoteAccess, Serializable
{
	private static final long serialVersionUID = 1L;

	public void stop() throws RemoteException
	{
		try
		{
			// The call runs shutdown inside the method server, so the administrator check there
			// applies to the calling user.
			RemoteMethodServer.getDefault().invoke("shutdown", LocalMethodServer.class.getName(), null, new Class[0], new Object[0]);
		}
		catch (InvocationTargetException e)
		{
			// The cause is the server-side failure itself, for example the WTException a
			// non-administrator gets.
			throw new RemoteException("Method server call failed", e.getTargetException());
		}
	}

	/**
	 * Runs in the method server: exits its VM shortly after the call has answered; the method
	 * server's shutdown hook stops its services. Only a site administrator may stop it.
	 */
	public static void shutdown() throws WTException
	{
		WTPrincipal user = SessionHelper.manager.getPrincipal();
		WTContainerRef site = WTContainerRef.newWTContainerRef(WTContainerHelper.service.getExchangeContainer());
		if (!WTContainerHelper.service.isAdministrator(site, user))
			throw new WTException("Only a site administrator can stop the method server");
		Thread exit = new Thread("MethodServerStop")
		{
			@Override
			public void run()
			{
				try
				{
					// The pause lets the reply to this call reach the client before the VM exits.
					// An interrupt only shortens it.
					Thread.sleep(500);
				}
				catch (InterruptedException e)
				{
				}
				System.exit(0);
			}
		};
		exit.start();
	}

	public String toString()
	{
		// This mimics the text of an RMI stub, e.g. "MethodServer[liveRef:
		// [endpoint:[localhost:5001](local),objID:[0]]]" when the port property is 5001.
		return "MethodServer[liveRef: [endpoint:[localhost:" + System.getProperty(RemoteMethodServer.PORT_PROPERTY, String.valueOf(RemoteMethodServer.DEFAULT_PORT)) + "](local),objID:[0]]]";
	}
}
