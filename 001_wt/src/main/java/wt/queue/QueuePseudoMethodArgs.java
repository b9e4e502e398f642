package wt.queue;

import wt.method.MethodArgs;

/**
 * Method arguments naming the queue work a method context is made for, when no remote call
 * starts it.
 */
public class QueuePseudoMethodArgs extends MethodArgs {
	private static final long serialVersionUID = 1L;

	/**
	 * Callers pass their class name and an operation, such as "getWtQueueStats", to label the
	 * context.
	 */
	public QueuePseudoMethodArgs(String targetClass, String method) {
		super(targetClass, method);
	}
}
