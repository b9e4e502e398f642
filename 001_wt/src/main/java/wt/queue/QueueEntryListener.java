package wt.queue;

import wt.method.MethodContext;
import wt.pom.TransactionListener;
import wt.wait.WaitService;

/**
 * This class implements a TransactionListener and is used to notify
 * the Queue when a transaction is committed or rolledback.  The
 * queue listens for the commit that takes the status state of the
 * queue entry to ready so it then has to try to execute the entry.
 * This is done by notifying threads watching the queue on the
 * queue lock object.
 *
 * @see wt.pom.TransactionListener
 */

public class QueueEntryListener implements TransactionListener
{
  String queueName;
  private final boolean VERBOSE = false;

  public QueueEntryListener(String name)
  {
    this.queueName = name;
  }

  @Override
  public void notifyCommit()
  {

    // The literal quotes are part of the name and must match the name that waiting threads use.
    // notifyOn is called while holding that lock object's monitor.
    String lockName = "\"process"+queueName+"\"";

    synchronized (WaitService.getLockObj(lockName))
    {
      WaitService.notifyOn(lockName);
    }

    // The listener removes itself after either outcome, so it acts for one transaction only.
    MethodContext.getContext().remove(this);
  }

  @Override
  public void notifyRollback()
  {
    MethodContext.getContext().remove(this);

  }


  /**
   * Equality and hash code depend only on queueName, so two listeners for the same queue are
   * equal. A null queueName makes both methods throw.
   */
  @Override
  public int hashCode()
  {
    return this.queueName.hashCode();
  }

  @Override
  public boolean equals(Object obj)
  {
    if(obj == this)
    {
      return true;
    }
    else if(obj instanceof QueueEntryListener)
    {
      QueueEntryListener other = (QueueEntryListener) obj;
      return this.queueName.equals(other.queueName);
    }
    else
      return false;
  }
}
