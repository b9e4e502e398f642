/*
 * Pairs one shared transaction container with any number of batch containers. Each add, remove or
 * replace on a batch container appends an assertion to that transaction container's vector, so
 * getAssertions enumerates the changes of all its batch containers in call order.
 */
package wt.container.batch;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Makes transaction containers and the batch containers that record their assertions in them.
 */
public class BatchContainerFactory {

	public static TransactionContainer instantiateTransactionContainer() {
		return new Transactions();
	}

	/**
	 * A batch container whose changes go into the transaction container.
	 */
	public static BatchContainer instantiateBatchContainer(TransactionContainer transactions) {
		return new Batch(transactions);
	}

	private static class Transactions implements TransactionContainer, Serializable {
		private static final long serialVersionUID = 1L;

		/**
		 * Raw Vector of Assertion objects, in the order record appended them.
		 */
		private final Vector assertions = new Vector();

		private TransactionResult[] results;

		public Enumeration getAssertions() {
			return assertions.elements();
		}

		public void setTransactionResults(TransactionResult[] results) {
			this.results = results;
		}
	}

	private static class Batch implements BatchContainer, Serializable {
		private static final long serialVersionUID = 1L;

		private final TransactionContainer transactions;

		Batch(TransactionContainer transactions) {
			this.transactions = transactions;
		}

		public TransactionContainer getTransactionContainer() {
			return transactions;
		}

		public void add(Object object) {
			record(new AddAssertion(this, object));
		}

		public void remove(Object object) {
			record(new RemoveAssertion(this, object));
		}

		public void replace(Object object) {
			record(new ReplaceAssertion(this, object));
		}

		/**
		 * The cast holds only for transaction containers made by instantiateTransactionContainer;
		 * a batch container built on any other TransactionContainer throws ClassCastException on
		 * its first change.
		 */
		private void record(Assertion assertion) {
			((Transactions) transactions).assertions.addElement(assertion);
		}
	}
}
