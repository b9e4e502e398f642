package wt.container.batch;

/**
 * A set of objects being edited together: each add, remove or replace is recorded as an
 * assertion in the transaction container, to be applied later in one transaction.
 */
public interface BatchContainer {

	/**
	 * The container where the add, remove and replace calls of this container are recorded.
	 */
	public TransactionContainer getTransactionContainer();

	public void add(Object object);

	public void remove(Object object);

	public void replace(Object object);
}
