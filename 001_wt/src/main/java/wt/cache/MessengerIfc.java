package wt.cache;

/**
 * A messenger carries messages from one server to the others of a cluster.
 */
public interface MessengerIfc
{
	/** Sends the message to the receivers of the other servers; a null message is a reset. */
	void sendMessage(Object message);

	/**
	 * A receiver gets only messages that other messengers send, never those of its own messenger.
	 */
	void addReceiver(MessageReceiverIfc receiver);

	/** Receives the messages that the messengers of the other servers send. */
	public interface MessageReceiverIfc
	{
		void receiveMessage(Object message);

		void receiveReset();
	}
}
