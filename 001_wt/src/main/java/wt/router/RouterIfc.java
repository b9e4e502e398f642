package wt.router;

import wt.events.KeyedEventListener;

/**
 * A router: a listener for the events of its configuration, which posts their targets to its
 * queues through its round robin router.
 */
public interface RouterIfc extends KeyedEventListener {

    /**
     * The configuration whose event entries this router was subscribed for.
     */
    public RouterConfig getConfig();

    public RoundRobinRouter getRoundRobinRouter();
}
