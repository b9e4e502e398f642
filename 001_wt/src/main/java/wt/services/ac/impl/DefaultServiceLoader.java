package wt.services.ac.impl;

import java.beans.PropertyChangeEvent;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import wt.introspection.PropertyDisplayName;
import wt.services.ac.ACException;
import wt.services.ac.ACRuntimeException;
import wt.services.ac.ACServices;
import wt.services.ac.ServiceDescriptor;
import wt.services.ac.ServiceLoader;
import wt.util.PropertiesConsumer;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;

/**
 * A ServiceLoader implementation that reads property files to import
 * multiple service descriptors into the parent ACServices object. In a properties file each
 * entry defines the identifying attributes of the service, requestor and serving implementation.
 */
public final class DefaultServiceLoader implements ServiceLoader {
    private static final String RESOURCE = "wt.services.ac.impl.implResource";

    private static final String CLASSNAME = DefaultServiceLoader.class.getName();

    private ACServices services;

    private static final String FILE_KEY_START = "wt.services.applicationcontext.";

    private static final String DEFAULT_FILE_KEY_END = ".defaultPropertyFiles";

    private static final String CUSTOM_FILE_KEY_END = ".customPropertyFiles";

    private static final String DEFAULT_FILE = "service.properties";

    private static final String ENTRY_SEPARATOR = "/";

    private static final String SERVICE_PREFIX = "wt.services" + ENTRY_SEPARATOR;

    private static final int SERVICE_PREFIX_LENGTH = SERVICE_PREFIX.length();

    private static final String SERVICE_ENTRY_TYPE_NAME = "svc";

    private static final String RESOURCE_ENTRY_TYPE_NAME = "rsc";

    private static final String DUPLICATE_CARDINALITY_NAME = "duplicate";

    private static final String SINGLETON_CARDINALITY_NAME = "singleton";

    private static final String NULL = "null";

    private static final int RESOURCE_ENTRY_TOKENS_PER_LINE = 5;

    private static final Map PROPERTY_MAPPINGS;

    private static boolean VERBOSE;

    private String propertyName;

    static {
        try {
            // Context names mapped to the property name used in configuration keys; unmapped
            // contexts use their own name.
            PROPERTY_MAPPINGS = new HashMap();
            String[] s = new String[]{
                    "default", "WTServiceProviderFromProperties",
                    "remote", "RemoteServiceProviderFromProperties",
                    "typeBased", "TypeBasedServiceProviderFromProperties"};
            // Reads the array as key, value pairs; it must have an even length or the second index
            // goes out of bounds.
            for (int i = 0; i < s.length; PROPERTY_MAPPINGS.put(s[i++], s[i++])) ;

            VERBOSE = WTProperties.getLocalProperties().getProperty(FILE_KEY_START + "loader.verbose", false);
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public ACServices getServices() {
        return services;
    }

    public void setServices(ACServices services)
            throws WTPropertyVetoException {
        servicesValidate(services);
        this.services = services;

        String contextName = this.services.getContextName();

        // For example, context "remote" produces keys that start with
        // wt.services.applicationcontext.RemoteServiceProviderFromProperties.
        if (PROPERTY_MAPPINGS.containsKey(contextName)) {
            propertyName = (String) PROPERTY_MAPPINGS.get(contextName);
        } else {
            propertyName = contextName;
        }
    }

    public DefaultServiceLoader() {
    }

    /**
     * Creates an DefaultServicesLoader with the designated ACServices object to load
     * entries into.
     *
     * @param services The services to load descriptors into.
     * @throws WTPropertyVetoException If services is invalid.
     * @see ACServices
     */
    public DefaultServiceLoader(ACServices services) throws WTPropertyVetoException {
        setServices(services);
    }

    /**
     * Loads service descriptors into the parent ACServices object. The property files are
     * named by the local properties
     * wt.services.applicationcontext.&lt;name&gt;[.server].defaultPropertyFiles and
     * wt.services.applicationcontext.&lt;name&gt;[.server].customPropertyFiles, where the
     * non-server default list falls back to service.properties. Without local properties,
     * only service.properties is loaded.
     *
     * @throws ACRuntimeException If the designated services property file could not be
     *                            loaded or if an error was encountered in processing its contents.
     * @throws IllegalStateException if services hasn't been set yet.
     */
    public void load() throws ACRuntimeException {
        if (services == null) {
            throw new IllegalStateException(WTMessage
                    .getLocalizedMessage(RESOURCE, "12", null));
        }

        WTProperties properties = null;

        PropertiesConsumer consumer = null;

        try {
            properties = WTProperties.getLocalProperties();
        } catch (IOException e) {
            throw new ACRuntimeException(e, RESOURCE, "1", null);
        }

        try {
            if (properties == null) {
                /*
                 * In the case where there is no wt.properties, load
                 * default context only.
                 */
                consumer = new PropertiesConsumer(DEFAULT_FILE);
                load(consumer);
            } else {
                // Runs four passes in a fixed order: default, default.server, custom,
                // custom.server. Later passes add their descriptors after earlier ones.
                for (boolean doCustomContext = false; true; doCustomContext = true) {

                    for (boolean doMachineName = false; true; doMachineName = true) {
                        StringBuffer sb = new StringBuffer(FILE_KEY_START).append(propertyName);

                        if (doMachineName) {
                            sb.append(".server");
                        }

                        sb.append((doCustomContext) ? CUSTOM_FILE_KEY_END : DEFAULT_FILE_KEY_END);

                        String key = sb.toString();
                        String entry = properties.getProperty(key);

                        // Only the plain default key falls back to service.properties; the server
                        // and custom keys load nothing when unset.
                        if (entry == null &&
                                !(doCustomContext || doMachineName)) {
                            entry = DEFAULT_FILE;
                        }

                        consumer = new PropertiesConsumer(entry, doMachineName);

                        int n = load(consumer);

                        if (VERBOSE) {
                            System.out.println("DefaultServiceLoader.load()... " + key + ": "
                                    + n + " entries");
                        }

                        if (doMachineName) {
                            break;
                        }
                    }
                    if (doCustomContext) {
                        break;
                    }
                }
            }
        } catch (ACRuntimeException e) {
            throw e;
        } catch (Exception e) {
            // When no consumer was created, the file name in the message is empty.
            String fileName = (consumer == null) ? "" : consumer.getCurrentFile();
            throw new ACRuntimeException(e, RESOURCE, "13", new Object[]{fileName});
        }
    }

    private void servicesValidate(ACServices services)
            throws WTPropertyVetoException {
        if (services == null) {
            Object[] values = {
                    new PropertyDisplayName(CLASSNAME, "services")
            };

            throw new WTPropertyVetoException(
                    "wt.introspection.introspectionResource",
                    "22", values,
                    new PropertyChangeEvent(this, "services", this.services, services));
        }
    }


    /**
     * Loads the service descriptors (from consumer, if any) into the services object.
     *
     * @return The number of service descriptors read (and loaded).
     * @throws ACRuntimeException If an entry could not be parsed.
     */
    private int load(PropertiesConsumer consumer) throws ACException {
        int size = 0;

        // Returns 0 when the consumer has no entries.
        if (!consumer.hasNext()) {
            return 0;
        }

        while (consumer.hasNext()) {
            String fileName = consumer.getCurrentFile();
            Map.Entry aliasEntry = consumer.next();
            ServiceDescriptor descriptor = null;

            try {
                descriptor = parseDescriptor((String) aliasEntry.getKey(),
                        (String) aliasEntry.getValue(), fileName);
            } catch (Exception e) {
                throw new ACRuntimeException(e, RESOURCE, "14",
                        new Object[]{consumer.getCurrentFile()});
            }

            // Non-descriptor keys are skipped and not counted.
            if (descriptor == null) {
                continue;
            }

            size++;

            services.addImplementation(descriptor);
        }
        return size;
    }

    /**
     * Creates a service descriptor from a property key and value.
     *
     * @throws WTException        If an invalid field is read in the key String of the property entry.
     * @throws WTPropertyVetoException
     */
    private ServiceDescriptor parseDescriptor(String key, String value, String fileName)
            throws WTException, WTPropertyVetoException {
        // Keys without the service prefix are not descriptors; ignore them.
        if (!key.startsWith(SERVICE_PREFIX)) {
            return null;
        }

        // StringTokenizer drops empty tokens, so a doubled "/" in a key does not create an empty
        // field.
        StringTokenizer st = new StringTokenizer(key.substring(SERVICE_PREFIX_LENGTH), ENTRY_SEPARATOR);

        // Nothing follows the prefix.
        if (!st.hasMoreTokens()) {
            return null;
        }

        int tokenCount = st.countTokens();

        // At least five fields are needed after the prefix: type, an unused field, service,
        // selector, and requestor. The priority is a sixth field, so a key with exactly five fails
        // with NoSuchElementException, which load wraps.
        if (tokenCount < RESOURCE_ENTRY_TOKENS_PER_LINE) {
            throw new WTException(RESOURCE, "16", new Object[]{new Integer(tokenCount)});
        }

        DefaultServiceDescriptor descriptor = new DefaultServiceDescriptor();

        descriptor.setFileName(fileName);

        String token = st.nextToken().intern();

        // Entry type: 0 for service entries, 1 for resource entries.
        if (SERVICE_ENTRY_TYPE_NAME.equals(token)) {
            descriptor.setEntryType(0);
        } else if (RESOURCE_ENTRY_TYPE_NAME.equals(token)) {
            descriptor.setEntryType(1);
        } else {
            throw new WTException(RESOURCE, "5", new Object[]{token});
        }

        descriptor.setContextName(services.getContextName());

        // Second token is not used.
        st.nextToken();

        // Next token is the service name.
        token = st.nextToken().intern();

        descriptor.setServiceName(token);

        // Next token is the selector.
        token = st.nextToken();

        // The literal "null" leaves the selector unset.
        if (!NULL.equals(token)) {
            descriptor.setSelector(token);
        }

        // Next token is the requestor name.
        token = st.nextToken().intern();

        // The literal "null" leaves the requestor unset.
        if (!NULL.equals(token)) {
            descriptor.setRequestorName(token);
        }

        // Next token is the requestor priority.
        token = st.nextToken();

        int priority;
        try {
            priority = Integer.parseInt(token);
        } catch (NumberFormatException e) {
            throw new WTException(e, RESOURCE, "17", new Object[]{token});
        }
        descriptor.setPriority(priority);

        // For service entries the value may carry a cardinality after the separator.
        String entryValue;

        if (descriptor.isServiceEntry()) {
            String entryType;
            // Example: "a.b.Impl/singleton" gives implementation a.b.Impl with cardinality 1. A
            // value with no "/" leaves the cardinality at its default.
            int i = value.indexOf(ENTRY_SEPARATOR);

            if (i < 0) {
                entryValue = value;
            } else {
                entryValue = value.substring(0, i);
                entryType = value.substring(i + 1).trim();
                // Cardinality: 0 for duplicate, 1 for singleton.
                int n;
                if (DUPLICATE_CARDINALITY_NAME.equals(entryType)) {
                    n = 0;
                } else if (SINGLETON_CARDINALITY_NAME.equals(entryType)) {
                    n = 1;
                } else {
                    throw new WTException(RESOURCE, "4", new Object[]{entryType});
                }
                descriptor.setCardinality(n);
            }
        } else {
            // Resource entries keep the whole value, including any "/".
            entryValue = value;
        }

        descriptor.setImplementation(entryValue);

        return descriptor;
    }
}
