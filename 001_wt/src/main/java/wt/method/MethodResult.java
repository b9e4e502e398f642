package wt.method;

import java.io.Serializable;
import java.util.List;

/**
 * The outcome of a remote call: its return value, or the exception the invoked method threw,
 * and the feedback the call sent to its client.
 */
public class MethodResult implements Serializable
{
	private static final long serialVersionUID = 1L;

	public Object result;
	public Throwable exception;
	/**
	 * The client executes items that implement MethodFeedback and otherwise only logs them.
	 */
	public List feedback;
}
