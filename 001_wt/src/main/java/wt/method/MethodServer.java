package wt.method;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The remote interface of the method server.
 */
public interface MethodServer extends Remote
{
	/**
	 * Invokes a method in the server, in a method context of its own.
	 */
	public MethodResult invoke(MethodArgs args) throws RemoteException;
}
