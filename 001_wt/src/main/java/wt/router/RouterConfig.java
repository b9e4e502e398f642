package wt.router;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.services.ManagerServiceFactory;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;

/**
 * The configuration of a router, read from wt.properties under "wt.router.&lt;router name&gt;.":
 * <pre>
 *   nQueues=&lt;number of queues, default 1&gt;
 *   immediate=&lt;true to post at once, false to keep to-do items; default true&gt;
 *   method=&lt;package.Class.method posted for the events, unless an event names its own&gt;
 *   event.&lt;k&gt;=&lt;event class listened to&gt;           (k = 1, 2, ...)
 *   event.&lt;k&gt;.type=&lt;event type listened to, e.g. POST_STORE&gt;
 *   event.&lt;k&gt;.targetClass=&lt;class the target must be of, optional&gt;
 *   event.&lt;k&gt;.method=&lt;package.Class.method for this event, optional&gt;
 * </pre>
 * The router is subscribed to each event class.
 */
public class RouterConfig {
    private static final Logger logger = LogR.getLogger("wt.router");

    private String routerName;
    private int routerNumber;
    private int nQueues;
    private boolean immediate;
    private String defaultMethod;
    private final List<Class> eventClasses = new ArrayList<Class>();
    private final List<Class> targetClasses = new ArrayList<Class>();
    private final List<String> methodNames = new ArrayList<String>();

    public static RouterConfig newRouterConfig(String routerName, int routerNumber, RouterIfc router)
            throws IOException, WTPropertyVetoException, WTException {
        RouterConfig config = new RouterConfig();
        config.routerName = routerName;
        config.routerNumber = routerNumber;
        WTProperties props = WTProperties.getServerProperties();
        String prefix = "wt.router." + routerName + ".";
        // The defaults are one queue and immediate posting.
        config.nQueues = props.getProperty(prefix + "nQueues", 1);
        config.immediate = props.getProperty(prefix + "immediate", true);
        // Null when the property is absent. Events without their own method then get null, and
        // getEffectiveMethod returns null for them.
        config.defaultMethod = props.getProperty(prefix + "method");
        String eventName;
        // Reads event.1, event.2 and so on, stopping at the first missing number. With event.1 and
        // event.3 set, only event.1 is read.
        for (int k = 1; (eventName = props.getProperty(prefix + "event." + k)) != null; k++) {
            String targetName = props.getProperty(prefix + "event." + k + ".targetClass");
            try {
                // Names are trimmed, so stray spaces in the properties file do no harm.
                Class eventClass = Class.forName(eventName.trim());
                // The three lists are parallel: index i describes event entry k = i + 1. Add to
                // all three together.
                config.eventClasses.add(eventClass);
                config.targetClasses.add(targetName == null ? null : Class.forName(targetName.trim()));
                config.methodNames.add(props.getProperty(prefix + "event." + k + ".method", config.defaultMethod));
                String type = props.getProperty(prefix + "event." + k + ".type");
                // Subscribes while reading, so if a later entry fails, the subscriptions made for
                // earlier entries remain.
                ManagerServiceFactory.getDefault().addEventListener(router, RoutingEvent.generateEventKey(eventClass, type));
            } catch (ClassNotFoundException e) {
                // An unknown event or target class aborts the whole configuration with a veto
                // naming the event key. Key "2" is the class-not-found text of routerResource.
                throw new WTPropertyVetoException(e, "wt.router.routerResource", "2", new Object[] { e.getMessage() },
                    new java.beans.PropertyChangeEvent(RouterConfig.class, prefix + "event." + k, "", eventName));
            }
        }
        return config;
    }

    public String getRouterName() {
        return routerName;
    }

    public int getRouterNumber() {
        return routerNumber;
    }

    public int getNQueues() {
        return nQueues;
    }

    public boolean isImmediate() {
        return immediate;
    }

    /**
     * Returns the method configured for an event of the class about a target of the class: that of
     * the first event entry that matches both, or null.
     */
    public Method getEffectiveMethod(Class eventClass, Class targetClass) throws WTException {
        // Entries are checked in configured order and the first match wins, so a more specific
        // entry must come before a general one.
        for (int i = 0; i < eventClasses.size(); i++) {
            Class target = targetClasses.get(i);
            if (eventClasses.get(i).isAssignableFrom(eventClass) && (target == null || target.isAssignableFrom(targetClass))) {
                String name = methodNames.get(i);
                // A matching entry without a method ends the search; later entries are not tried.
                if (name == null) {
                    return null;
                }
                try {
                    // A name that cannot be resolved surfaces as a WTException.
                    return RoutingServerHelper.service.toMethod(name);
                } catch (WTPropertyVetoException e) {
                    throw new WTException(e);
                }
            }
        }
        return null;
    }

    public void printConfig() {
        StringBuilder sb = new StringBuilder("Router ").append(routerNumber).append(' ').append(routerName)
            .append(": queues=").append(nQueues).append(", immediate=").append(immediate);
        for (int i = 0; i < eventClasses.size(); i++) {
            sb.append("\n  ").append(eventClasses.get(i).getName());
            if (targetClasses.get(i) != null) {
                sb.append(" on ").append(targetClasses.get(i).getName());
            }
            // Prints "null" for an entry without a method.
            sb.append(" -> ").append(methodNames.get(i));
        }
        logger.info(sb.toString());
    }
}
