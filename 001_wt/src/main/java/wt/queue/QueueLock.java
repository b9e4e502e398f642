/*
 * Defines a minimal persistable lock object: newQueueLock creates and initializes an instance,
 * initialize and checkAttributes do nothing, and getIdentity and getType return null.
 */
package wt.queue;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.Serialization;

import wt.fc.InvalidAttributeException;
import wt.util.WTException;

@GenAsPersistable(serializable=Serialization.EXTERNALIZABLE_BASIC)

public class QueueLock
  extends _QueueLock
{
	static final long serialVersionUID = 1L;

	public static QueueLock newQueueLock()
    throws WTException{
		QueueLock queueLock = new QueueLock();
		queueLock.initialize();
		return queueLock;
	}
	protected void initialize() throws WTException {
	}

  public void checkAttributes() throws InvalidAttributeException
   {
   }

  @Override
  public String getIdentity()
   {
     return null;
   }

  @Override
  public String getType()
  {
    return null;
  }
}
