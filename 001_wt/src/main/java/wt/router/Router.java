/*
 * Listens for service events and turns matching keyed events into routed method calls. newRouter
 * creates the router, then its RouterConfig, which receives the router itself, then a
 * RoundRobinRouter built from the config's queue count. The config must therefore be set before
 * the round-robin router. notifyVetoableEvent filters each event and passes the chosen method,
 * target and arguments to the routing service.
 */
package wt.router;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Method;

import wt.events.KeyedEvent;
import wt.services.ServiceEventListenerAdapter;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

class Router extends ServiceEventListenerAdapter implements RouterIfc {

    private RouterConfig config;
    private RoundRobinRouter rrr;

    /**
     * Private, so instances come only from newRouter.
     */
    private Router(String serviceName) {
        super(serviceName);
    }

    public static Router newRouter(String resourceBundle, int instanceNumber,
                                   String serviceName) throws IOException,

            WTPropertyVetoException,
            WTException {
        Router router = new Router(serviceName);

        router.setConfig(RouterConfig.newRouterConfig(resourceBundle, instanceNumber, router));
        router.setRoundRobinRouter(RoundRobinRouter.newRoundRobinRouter(resourceBundle, instanceNumber, router.config.getNQueues()));


        return router;
    }

    /**
     * Events that are not KeyedEvents, or whose target is not Serializable, are ignored. Only a
     * RoutingEvent supplies arguments; other events pass null.
     */
    public void notifyVetoableEvent(Object obj) throws WTException {
        if (!(obj instanceof KeyedEvent)) {
            return;
        }
        KeyedEvent ke = (KeyedEvent) obj;
        Class ecl = ke.getClass();

        Object o = ke.getEventTarget();

        if (!(o instanceof Serializable))  {
              return;
        }
        Serializable target = (Serializable)o;
        Serializable[] args = null;
        if (ke instanceof RoutingEvent) {
            args = ((RoutingEvent) ke).getMethodArgs();
        }

        // The method is chosen by event class and target class; null means nothing is configured,
        // so the event is dropped.
        Method m = config.getEffectiveMethod(ecl, target.getClass());
        if (m == null){
            return;
        }

        RoutingServerHelper.service.postMethod(this, m, target, args);
    }


    public RouterConfig getConfig() {

        return config;
    }

    public void setConfig(RouterConfig cfg) {

        config = cfg;
    }


    public RoundRobinRouter getRoundRobinRouter() {

        return rrr;
    }


    public void setRoundRobinRouter(RoundRobinRouter r) {

        rrr = r;

    }
}
