/*
 * Registers service implementations by service name and keeps each name's list ordered by
 * priority, highest first. addImplementation wraps a descriptor in an implementation and inserts
 * it at its place, and getImplementations hands out a copy of one list.
 */
package wt.services.ac.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import wt.services.ac.ACRuntimeException;
import wt.services.ac.ACServices;
import wt.services.ac.ServiceDescriptor;
import wt.services.ac.ServiceImplementation;
import wt.util.WTPropertyVetoException;

/**
 * The services of an application context: for each service name, its implementations, highest
 * priority first.
 */
public class DefaultACServices implements ACServices {
    private static final String RESOURCE = "wt.services.ac.impl.implResource";

    private String contextName;
    private final Map<String, List<ServiceImplementation>> implementations = new HashMap<String, List<ServiceImplementation>>();

    public String getContextName() {
        return contextName;
    }

    public void setContextName(String contextName) {
        this.contextName = contextName;
    }

    public boolean addImplementation(ServiceDescriptor descriptor) {
        ServiceImplementation implementation;
        try {
            implementation = new DefaultServiceImplementation(descriptor);
        } catch (WTPropertyVetoException e) {
            // A veto while building the implementation becomes unchecked, with message 11 of
            // implResource, which says the descriptor is not a DefaultServiceDescriptor.
            throw new ACRuntimeException(e, RESOURCE, "11", null);
        }
        List<ServiceImplementation> list = implementations.get(descriptor.getServiceName());
        if (list == null) {
            list = new ArrayList<ServiceImplementation>();
            implementations.put(descriptor.getServiceName(), list);
        }
        // Skips every entry of higher or equal priority, so equal priorities keep the order they
        // were added in: with priorities 5, 3, 3, a new 3 goes to index 3 and a new 4 to index 1.
        int i = 0;
        while (i < list.size() && list.get(i).comparePriority(implementation) >= 0)
            i++;
        list.add(i, implementation);
        return true;
    }

    /**
     * The implementations of the service, highest priority first (empty when none is).
     */
    public List<ServiceImplementation> getImplementations(String serviceName) {
        List<ServiceImplementation> list = implementations.get(serviceName);
        // Returns a copy, so a caller changing it does not alter the registered order.
        return (list == null) ? new ArrayList<ServiceImplementation>() : new ArrayList<ServiceImplementation>(list);
    }
}
