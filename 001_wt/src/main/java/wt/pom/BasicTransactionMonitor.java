/*
 * Forwards transaction start, commit, rollback and activity checks to one TransactionManager, and
 * keeps a scratch map that is dropped whenever the manager returns true from a commit or rollback.
 * The map and the lock monitor are both created lazily, and the lock monitor is kept for the life
 * of this object.
 */
package wt.pom;

import java.util.HashMap;
import java.util.Map;

import wt.util.WTException;

public class BasicTransactionMonitor implements TransactionMonitor
{
  private TransactionManager manager;
  /**
   * Null until getMap is first called, and reset to null after a commit or rollback the manager
   * reports as done, so the next getMap starts empty.
   */
  private HashMap map = null;
  private TransactionLockMonitor lockMonitor = null;


  public BasicTransactionMonitor(TransactionManager manager)
  {
    this.manager = manager;
  }


  public int startTransaction(Transaction caller)
  throws WTException
  {
    return manager.startTransaction(caller);
  }


  public void commitTransaction(int id)
  throws WTException
  {
    if (manager.commitTransaction(id))
    {
      map = null;
    }
  }


  public void rollbackTransaction(int id)
  throws WTException
  {
    if (manager.rollbackTransaction(id))
    {
      map = null;
    }
  }


  public void rollbackTransaction()
  throws WTException
  {
    if (manager.rollbackTransaction())
    {
      map = null;
    }
  }


  public boolean isDistributed()
  {
    // Reports non-distributed whatever the manager does.
    return false;
  }


  public boolean isTransactionActive()
  {
    return manager.isTransactionActive();
  }


  public TransactionManager getTransactionManager()
  throws PersistenceException
  {
    return manager;
  }


  public Map getMap()
  throws WTException
  {
    if (map == null) { map = new HashMap(); }
    return map;
  }


  public TransactionLockMonitor getTransactionLockMonitor()
  throws PersistenceException
  {
    if (lockMonitor == null)
    {
      lockMonitor = new TransactionLockMonitor();
    }
    return lockMonitor;
  }

}
