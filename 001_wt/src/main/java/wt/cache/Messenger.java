package wt.cache;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base class of the messengers. The messengers of one subclass are the peers of each other: a
 * message sent by one reaches the receivers of all the others (the other servers' instances),
 * not its own. A null message is delivered as a reset.
 */
public abstract class Messenger implements MessengerIfc
{
	/**
	 * Keyed by the concrete class, so only instances of the same subclass are peers.
	 */
	private static final Map<Class<?>, List<Messenger>> PEERS = new ConcurrentHashMap<Class<?>, List<Messenger>>();

	private final List<MessageReceiverIfc> receivers = new CopyOnWriteArrayList<MessageReceiverIfc>();

	protected Messenger() throws RemoteException
	{
		List<Messenger> peers = PEERS.get(getClass());
		if (peers == null)
		{
			// putIfAbsent and a second get make two constructors racing here end up sharing one
			// list.
			PEERS.putIfAbsent(getClass(), new CopyOnWriteArrayList<Messenger>());
			peers = PEERS.get(getClass());
		}
		peers.add(this);
	}

	public void addReceiver(MessageReceiverIfc receiver)
	{
		receivers.add(receiver);
	}

	public void sendMessage(Object message)
	{
		// The snapshot means a peer added during the send does not get this message.
		for (Messenger peer : new ArrayList<Messenger>(PEERS.get(getClass())))
		{
			if (peer != this)
				peer.deliver(message);
		}
	}

	protected void deliver(Object message)
	{
		// Receivers added during a delivery are not reached by that delivery.
		for (MessageReceiverIfc receiver : receivers)
		{
			if (message == null)
				receiver.receiveReset();
			else
				receiver.receiveMessage(message);
		}
	}

	/** A receiver of this messenger's messages. */
	public interface MessageReceiver extends MessageReceiverIfc
	{
	}
}
