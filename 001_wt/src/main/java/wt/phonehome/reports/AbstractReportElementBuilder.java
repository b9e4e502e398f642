package wt.phonehome.reports;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.QueryExp;

import wt.jmx.core.MBeanRegistry;

import wt.phonehome.reports.elements.Host;
import wt.phonehome.reports.elements.WindchillConfiguration;

/**
 * Base of the builders that fill in the configuration section of the report: host ids and MBean
 * names.
 */
public abstract class AbstractReportElementBuilder {

    /** The server manager's proxy to the method servers of the cluster. */
    protected static final ObjectName METHOD_SERVER_MPROXY_MBEAN_NAME = newObjectName(MBeanRegistry.DOMAIN + ":wt.processGroup=MethodServers");
    /** The dumper MBean, whose getAttributes operation reads the attributes of several MBeans at once. */
    protected static final ObjectName DUMPER_MBEAN_NAME = newObjectName(MBeanRegistry.DOMAIN + ":wt.subsystem=Dumper");

    /** The signature of the dumper's getAttributes operation. */
    protected static final String OBJECT_NAME_ARRAY_CLASSNAME = ObjectName[].class.getName();
    /**
     * Class.getName gives array classes in JVM form, e.g. "[Ljavax.management.ObjectName;", which
     * is the form a JMX invoke signature takes.
     */
    protected static final String QUEUE_EXP_ARRAY_CLASSNAME = QueryExp[].class.getName();
    protected static final String STRING_ARRAY_ARRAY_CLASSNAME = String[][].class.getName();

    /** The host of a server manager named "ServerManager@host" (the whole name if it has no '@'). */
    protected static String getHostFromServerManagerName(String serverManagerName) {
        // Only the first '@' counts: "ServerManager@hostA" gives "hostA" and "a@b@c" gives "b@c".
        // With no '@', indexOf is -1, so substring(0) returns the whole name.
        return serverManagerName.substring(serverManagerName.indexOf('@') + 1);
    }

    /** The object name of the given text; a malformed name is a programming error. */
    protected static ObjectName newObjectName(String name) {
        try {
            return new ObjectName(name);
        } catch (MalformedObjectNameException e) {
            // The two names above are built in static initializers, so a malformed one fails
            // loading of this class.
            throw new IllegalArgumentException(name, e);
        }
    }

    /** The id of the host of the given name (ignoring case) in the configuration, or null. */
    protected String getHostIDFromHostName(WindchillConfiguration config, String hostName) {
        if (config.getNodes() != null && config.getNodes().getNodes() != null) {
            for (Host host : config.getNodes().getNodes()) {
                // Hosts with no name are skipped. A null hostName never matches, because
                // equalsIgnoreCase(null) is false.
                if (host.getHostName() != null && host.getHostName().equalsIgnoreCase(hostName)) {
                    return host.getId();
                }
            }
        }
        return null;
    }

    /** One past the highest number of the host ids ("HOST" + n) in the configuration; 1 if none. */
    protected int getNextHostID(WindchillConfiguration config) {
        int next = 1;
        if (config.getNodes() != null && config.getNodes().getNodes() != null) {
            for (Host host : config.getNodes().getNodes()) {
                String id = host.getId();
                if (id != null && id.startsWith(Host.ID_BASE)) {
                    // Numbers are not reused: ids ending in 1 and 3 give 4. A prefixed id with a
                    // non-numeric suffix throws NumberFormatException to the caller.
                    next = Math.max(next, Integer.parseInt(id.substring(Host.ID_BASE.length())) + 1);
                }
            }
        }
        return next;
    }
}
