package wt.method;

/**
 * Feedback a method server call sends to its client, which executes it on receipt.
 */
public interface MethodFeedback
{
	/**
	 * Runs in the client, before the call's result or exception is handled.
	 */
	public void execute();
}
