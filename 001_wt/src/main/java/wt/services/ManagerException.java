package wt.services;

import wt.util.WTException;

/**
 * A failure in a manager (service) of the method server: the manager that raised it is kept as
 * the source.
 */
public class ManagerException extends WTException
{
	private static final long serialVersionUID = 1L;

	/**
	 * transient, so the source is not serialized and getSource returns null on a deserialized
	 * exception.
	 */
	private final transient Object source;

	public ManagerException(String message)
	{
		super(message);
		// This constructor records no source.
		this.source = null;
	}

	public ManagerException(Object source, String message)
	{
		super(message);
		this.source = source;
	}

	public ManagerException(Object source, Throwable t)
	{
		super(t);
		this.source = source;
	}

	public ManagerException(Object source, Throwable t, String message)
	{
		super(t, message);
		this.source = source;
	}

	public ManagerException(Object source, Throwable t, String resource, String key, Object[] inserts)
	{
		super(t, resource, key, inserts);
		this.source = source;
	}

	public Object getSource()
	{
		return source;
	}
}
