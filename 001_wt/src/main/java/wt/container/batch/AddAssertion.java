package wt.container.batch;

/**
 * The target object is added in the batch container.
 */
public class AddAssertion extends Assertion {
	private static final long serialVersionUID = 1L;

	/**
	 * Creating one records nothing; Batch.add both creates it and records it.
	 */
	public AddAssertion(BatchContainer container, Object target) {
		super(container, target);
	}
}
