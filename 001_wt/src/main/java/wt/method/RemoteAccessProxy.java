package wt.method;

/**
 * A serializable stand-in, sent by a client as the target of a remote call, for an object that
 * lives in the method server.
 */
public interface RemoteAccessProxy
{
	/**
	 * Returns, in the method server, the object the call is made on.
	 */
	public Object getInvocationTarget();

	public String getRemoteInterfaceName();
}
