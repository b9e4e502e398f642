package wt.services.ac;

import wt.util.WTPropertyVetoException;

/**
 * An implementation registered for a service: gives instances of it as its descriptor says.
 */
public interface ServiceImplementation {

    String getRequestorName();

    /**
     * Gives a new instance or the one shared instance, as the descriptor's cardinality says.
     */
    Object getService();

    /**
     * Negative, zero or positive as this implementation's priority is lower than, equal to or
     * higher than the other's.
     */
    int comparePriority(ServiceImplementation implementation);

    ServiceDescriptor getDescriptor();

    void setDescriptor(ServiceDescriptor descriptor) throws WTPropertyVetoException;
}
