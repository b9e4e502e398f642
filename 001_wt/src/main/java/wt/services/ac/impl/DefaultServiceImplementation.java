package wt.services.ac.impl;

import java.beans.PropertyChangeEvent;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import wt.services.ac.ACRuntimeException;
import wt.services.ac.ServiceDescriptor;
import wt.services.ac.ServiceImplementation;
import wt.util.ThrowableUtils;
import wt.util.WTPropertyVetoException;

/**
 * The default service implementation, backed by a DefaultServiceDescriptor.
 */
public final class DefaultServiceImplementation implements ServiceImplementation {
    private static final String RESOURCE = "wt.services.ac.impl.implResource";

    private static final String CLASSNAME = DefaultServiceImplementation.class.getName();

    private DefaultServiceDescriptor descriptor;

    private Class implementationClass;

    private Object singleton;

    public DefaultServiceImplementation() {
    }

    /**
     * Creates a new service implementation with the given service descriptor.
     */
    public DefaultServiceImplementation(ServiceDescriptor descriptor)
            throws WTPropertyVetoException {
        setDescriptor(descriptor);
    }

    /**
     * Convenience delegate method to <tt>getDescriptor().getRequestorName()</tt>
     */
    public String getRequestorName() {
        return getDescriptor().getRequestorName();
    }


    /**
     * Returns the service implementation instance appropriate to the cardinality
     * described by the descriptor -- singleton or duplicated.
     */
    public Object getService() {
        Object service;

        // Singleton cardinality reuses one cached instance per implementation object and is built
        // on first use.
        if (descriptor.isSingletonCardinality()) {
            service = getSingleton();
        } else {
            Class implementationClass = getImplementationClass();

            try {
                // A new instance is created on every call for duplicated cardinality; this
                // requires a public no-argument constructor.
                service = implementationClass.newInstance();
            } catch (Exception e) {
                throw new ACRuntimeException(e, RESOURCE, "10", new Object[]{
                        implementationClass.getName()});
            }
        }
        return service;
    }

    /**
     * @param implementation The implementation to compare with.
     * @return The difference in the priorities, i.e. the value of <tt>this</tt>'s
     *         priority minus <tt>implementation</tt>'s priority. The value zero if they
     *         have the same priority and positive if <tt>this</tt> has the higher
     *         priority, negative otherwise.
     * @see wt.services.ac.ServiceDescriptor#getPriority
     */
    public int comparePriority(ServiceImplementation implementation) {
        // Throws ClassCastException if the other implementation is not a
        // DefaultServiceImplementation.
        DefaultServiceImplementation other =
                (DefaultServiceImplementation) implementation;

        // Plain subtraction: priorities 5 and 3 give 2, 3 and 5 give -2. Values near the int
        // limits can overflow and flip the sign.
        return descriptor.getPriority() - other.descriptor.getPriority();
    }

    /**
     * Returns the service descriptor of this implementation.
     */
    public ServiceDescriptor getDescriptor() {
        return descriptor;
    }

    /**
     * Sets the service descriptor of this implementation. No verification is made
     * that a singleton can be instantiated.
     */
    public void setDescriptor(ServiceDescriptor descriptor)
            throws WTPropertyVetoException {
        try {
            // Only DefaultServiceDescriptor is accepted; any other descriptor type becomes a
            // property veto and leaves the old descriptor in place.
            this.descriptor = (DefaultServiceDescriptor) descriptor;
        } catch (ClassCastException e) {
            throw new WTPropertyVetoException(e, RESOURCE, "11", null,
                    new PropertyChangeEvent(this, "descriptor", this.descriptor, descriptor));
        }
    }

    /**
     * Attempts to instantiate the singleton service instance defined by the given
     * implementationClass.
     *
     * @return The constructed singleton.
     * @throws ACRuntimeException If the implementationClass is not instantiable or
     *                            does not implement a getInstance method.
     */
    public static Object instantiateSingleton(Class implementationClass) {
        Object instance;
        Constructor[] constructors = implementationClass.getConstructors();
        int n = constructors.length;
        int i;

        // Scans for a public constructor with no parameters; i stops at its index, or equals n if
        // none exists.
        for (i = 0;
             i < n
                     && (constructors[i].getParameterTypes().length != 0 || !Modifier.isPublic(constructors[i].getModifiers()));
             i++)
            ;

        // A public no-argument constructor takes precedence over any static getInstance method.
        if (i < n) {
            try {
                instance = implementationClass.newInstance();
            } catch (Exception e) {
                throw new ACRuntimeException(e, RESOURCE, "6", new Object[]{implementationClass.getName()});
            }
        } else {
            Method singleton = getSingletonMethod(implementationClass);

            if (singleton == null) {
                throw new ACRuntimeException(RESOURCE, "7", new Object[]{implementationClass.getName()});
            } else {
                try {
                    // A null target is passed because getSingletonMethod returns only static
                    // methods.
                    instance = singleton.invoke(null);
                } catch (Exception e) {
                    // Virtual machine errors are rethrown as they are; any other failure is
                    // wrapped with the class name.
                    throw new ACRuntimeException(ThrowableUtils.unwrapAndRethrowVirtualMachineErrors(e),
                            RESOURCE, "8", new Object[]{implementationClass.getName()});
                }
            }
        }

        return instance;
    }


    /**
     * Returns the static, parameterless "getInstance" method in <tt>implementationClass</tt>
     * or null if it does not have one.
     *
     * @param implementationClass The implementation class to be inspected.
     * @return The static, parameterless "getInstance" method in
     * <tt>implementationClass</tt> or null if it does not have one.
     */
    public static Method getSingletonMethod(Class implementationClass) {
        // getMethods covers public methods only, including inherited ones, so an inherited static
        // getInstance also matches.
        Method[] methods = implementationClass.getMethods();
        int n = methods.length;
        int i;

        for (i = 0; i < n; i++) {
            Method m = methods[i];

            if ("getInstance".equals(m.getName())
                    && m.getParameterTypes().length == 0
                    && Modifier.isStatic(m.getModifiers())) {
                break;
            }
        }
        // The first matching method is returned; when the loop finishes without a break, i equals
        // n and null is returned.
        return (i < n) ? methods[i] : null;
    }

    /**
     * Returns the singleton for this implementation.
     */
    private Object getSingleton() {
        // Not synchronized, so concurrent first calls may each build a singleton, and the last one
        // stored wins.
        if (singleton == null) {
            singleton = instantiateSingleton(getImplementationClass());
        }
        return singleton;
    }

    /**
     * Returns the implementation Class defined by the descriptor.
     */
    private Class getImplementationClass() {
        // The class is resolved once and cached; a failed lookup is not cached and is retried on
        // the next call.
        if (implementationClass == null) {
            try {
                implementationClass = Class.forName((String)
                        descriptor.getImplementation());
            } catch (Exception e) {
                throw new ACRuntimeException(e, RESOURCE, "9", new Object[]{descriptor.getImplementation()});
            }
        }
        return implementationClass;
    }
}
