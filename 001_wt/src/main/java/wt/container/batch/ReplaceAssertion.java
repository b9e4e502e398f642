package wt.container.batch;

/**
 * The target object is replaced (saved again with its changes) in the batch container.
 */
public class ReplaceAssertion extends Assertion {
	private static final long serialVersionUID = 1L;

	/**
	 * Creating one records nothing; Batch.replace both creates it and records it.
	 */
	public ReplaceAssertion(BatchContainer container, Object target) {
		super(container, target);
	}
}
