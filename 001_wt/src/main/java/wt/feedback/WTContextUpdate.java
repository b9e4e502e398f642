package wt.feedback;

import java.io.Serializable;

/**
 * Feedback telling the client to update a value of its context, e.g. after the session principal
 * changed.
 */
public class WTContextUpdate implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String key;
	/**
	 * The value must itself be serializable for the update to be serialized.
	 */
	private final Object value;

	public WTContextUpdate(String key, Object value)
	{
		this.key = key;
		this.value = value;
	}

	public String getKey()
	{
		return key;
	}

	public Object getValue()
	{
		return value;
	}

	public String toString()
	{
		return "Context update: " + key + "=" + value;
	}
}
