package wt.container.batch;

import java.util.Enumeration;

/**
 * Collects the changes (assertions: add, remove, replace) made to batch containers, so they can
 * be applied in one transaction; the results of applying them are set back on it.
 */
public interface TransactionContainer {

	/**
	 * The assertions, in the order they were made.
	 */
	public Enumeration getAssertions();

	/**
	 * Set after the assertions are applied, reporting each failure by the index of its assertion.
	 */
	public void setTransactionResults(TransactionResult[] results);
}
