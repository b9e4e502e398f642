package wt.wrmf.delivery;

import java.io.InputStream;
import java.io.Serializable;

import wt.method.RemoteInterface;

/**
 * Takes in the items other sites send, puts them in their inboxes and runs what they ask for.
 */
@RemoteInterface
public interface ReceiverService {

    public void pickUpMessage(InputStream in) throws WTDeliveryException;

    /**
     * Unlike pickUpMessage, gives back an answer stream and declares no checked exception.
     */
    public InputStream pickUpMessageBiDi(InputStream in);

    public void createInbox(Class inboxClass, String name) throws WTDeliveryException;

    public Serializable executeMethod(MethodInvocationDesc desc) throws WTDeliveryException;

    /**
     * The payload goes as a separate stream; the description holds only class, method and
     * arguments.
     */
    public Serializable executeMethodWithPayload(MethodInvocationDesc desc, InputStream payload) throws WTDeliveryException;

    public Object executePulledIS(ActionPullItem item, InputStream in) throws WTDeliveryException;
}
