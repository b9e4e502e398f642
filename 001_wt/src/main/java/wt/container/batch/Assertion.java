package wt.container.batch;

import java.io.Serializable;

/**
 * A change made to a batch container: its target object is added to, removed from or replaced
 * in the container. The assertions are kept, in order, by the container's transaction container.
 */
public abstract class Assertion implements Serializable {
	private static final long serialVersionUID = 1L;

	private final BatchContainer container;

	private final Object target;

	/**
	 * Protected, so assertions are made through subclasses such as AddAssertion.
	 */
	protected Assertion(BatchContainer container, Object target) {
		this.container = container;
		this.target = target;
	}

	public BatchContainer getContainer() {
		return container;
	}

	public Object getTarget() {
		return target;
	}

	/**
	 * Shows the concrete class and the target, e.g. "wt.container.batch.AddAssertion[obj]".
	 */
	public String toString() {
		return getClass().getName() + "[" + target + "]";
	}
}
