package wt.router;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Hashtable;

import wt.queue.ProcessingQueue;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * Routing: the routers configured in wt.properties listen for events and post the method that
 * their configuration names for the event's target to their processing queues, in turn.
 */
public interface RoutingService {

    /**
     * Posts the method for the target to the router's queues, at once or as a to-do item, as the
     * router is configured.
     */
    public void postMethod(RouterIfc router, Method method, Serializable target, Serializable[] args) throws WTException;

    /**
     * Returns the method named "package.Class.method".
     */
    public Method toMethod(String mName) throws WTPropertyVetoException;

    /**
     * Name of one of the router's queues, chosen by queue number.
     */
    public String getQueueName(RouterIfc router, int queueNumber);

    /**
     * Same as the method above, with the router given by its router number instead of its object.
     */
    public String getQueueName(int router, int queueNumber);

    public boolean isEmpty(ProcessingQueue queue) throws WTException;

    public void subscribeOnRoutingEvent(Class eventClass, RouterIfc router);

    /**
     * Returns the routers, keyed by name.
     */
    public Hashtable getRouters();
}
