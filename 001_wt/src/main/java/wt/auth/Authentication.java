package wt.auth;

import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;

import wt.method.RemoteAccess;
import wt.method.RemoteMethodServer;

/**
 * Tells who the calls of this VM run for: in the method server, the user of the current call; in
 * a client, the user the method server authenticated the client as (asking it, which makes the
 * client authenticate if it has not yet).
 */
public final class Authentication implements RemoteAccess
{
	private Authentication()
	{
	}

	public static String getUserName() throws RemoteException
	{
		// In the method server, the user comes from the current call's context without a remote
		// call.
		if (RemoteMethodServer.ServerFlag)
			return AuthenticationServer.getUserName();
		try
		{
			// The method server runs this same method, where ServerFlag takes the first branch.
			return (String) RemoteMethodServer.getDefault().invoke("getUserName", Authentication.class.getName(), null, null, null);
		}
		catch (InvocationTargetException e)
		{
			// The server's exception is kept as the cause.
			throw new RemoteException("The method server could not name the user", e.getTargetException());
		}
	}
}
