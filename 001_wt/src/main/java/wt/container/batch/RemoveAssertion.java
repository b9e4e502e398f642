package wt.container.batch;

/**
 * The target object is removed in the batch container.
 */
public class RemoveAssertion extends Assertion {
	private static final long serialVersionUID = 1L;

	/**
	 * Creating one records nothing; Batch.remove both creates it and records it.
	 */
	public RemoveAssertion(BatchContainer container, Object target) {
		super(container, target);
	}
}
