package wt.services.ac;

/**
 * One entry of a service properties file: for a service (an interface name), a selector and a
 * requestor (null for any), the implementation (a class name for a service entry, a value for a
 * resource entry), its priority and its cardinality.
 */
public interface ServiceDescriptor {

    /** Entry type of a service entry ("svc"); 1 is a resource entry ("rsc"). */
    int SERVICE_ENTRY = 0;

    /** Cardinality of a service whose every request gets a new instance ("duplicate"); 1 is one shared instance ("singleton"). */
    int DUPLICATE_CARDINALITY = 0;

    String getServiceName();

    Object getSelector();

    String getRequestorName();

    int getPriority();

    /**
     * A class name for a service entry, or the value itself for a resource entry.
     */
    Object getImplementation();

    int getEntryType();

    int getCardinality();

    String getFileName();

    boolean isServiceEntry();

    /**
     * True for any cardinality other than DUPLICATE_CARDINALITY, not only for 1.
     */
    boolean isSingletonCardinality();
}
