/*
 * Declares what a transaction monitor must offer: starting, committing and rolling back
 * transactions, reporting their status, and exposing the related manager, map and lock monitor.
 */
package wt.pom;

import java.util.Map;

import wt.util.WTException;

public interface TransactionMonitor {
  /**
   * Returns an int, while commitTransaction and the one-argument rollbackTransaction each take an
   * int savepoint number.
   */
  public int startTransaction(Transaction transaction) throws WTException;

  public void commitTransaction(int savePointNumber) throws WTException;

  public void rollbackTransaction(int savePointNumber) throws WTException;

  public void rollbackTransaction() throws WTException;

  public boolean isDistributed();

  public boolean isTransactionActive();

  public TransactionManager getTransactionManager() throws PersistenceException;

  public Map getMap() throws WTException;

  public TransactionLockMonitor getTransactionLockMonitor() throws PersistenceException;
}
