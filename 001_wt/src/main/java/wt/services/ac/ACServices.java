package wt.services.ac;

/**
 * The services of one application context (named, e.g. "default"): the implementations that a
 * loader reads for it.
 */
public interface ACServices {

    /**
     * The context name, such as "default", that these services belong to.
     */
    String getContextName();

    void setContextName(String contextName);

    /**
     * Registers the implementation that the descriptor names; false if it is not taken.
     */
    boolean addImplementation(ServiceDescriptor descriptor);
}
