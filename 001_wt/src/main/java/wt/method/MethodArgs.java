package wt.method;

import java.io.Serializable;

/**
 * The arguments of a remote call, as sent from a client to the method server.
 */
public class MethodArgs implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** Name of the method to invoke. */
	public String method;
	/** Name of the class declaring the method; may be null when a target object is given. */
	public String targetClass;
	/** Object the method is invoked on (or a RemoteAccessProxy for it); null for a static method. */
	public Object targetObject;
	/**
	 * argTypes and args are parallel arrays: the i-th type declares the i-th argument.
	 */
	public Class[] argTypes;
	public Object[] args;
	/** The endorsement of the client's method authenticator. */
	public Object authentication;

	public MethodArgs()
	{
	}

	public MethodArgs(String targetClass, String method)
	{
		this.targetClass = targetClass;
		this.method = method;
	}

	public String toString()
	{
		// E.g. "wt.foo.Bar.run". Without a target class, the target object's class is used; with
		// neither, "?".
		return (targetClass != null ? targetClass : (targetObject != null ? targetObject.getClass().getName() : "?")) + "." + method;
	}
}
