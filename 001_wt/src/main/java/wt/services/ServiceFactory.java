/*
 * Hands out `java.lang.reflect.Proxy` objects that implement a requested service interface and
 * route every call through an invocation handler. A factory, chosen once per class loader from the
 * ".dynamic" local property and the server flag, decides which handler is used. The server-side
 * handler calls the manager from `ManagerServiceFactory` directly. The client-side handler sends
 * the method name, parameter types and arguments to `RemoteMethodServer` along with a
 * `SerializationProxy` that carries only the interface name, which `getInvocationTarget` later
 * resolves back to a class and its manager. The dynamic handler reads the server flag on every
 * call and delegates to a lazily built instance of one of the other two. `getManagerImpl` reverses
 * the wrapping, returning the manager behind a proxy when a server-side handler backs it.
 */
package wt.services;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.RemoteException;

import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.method.RemoteAccessProxy;
import wt.method.RemoteMethodServer;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;

/**
 * Returns a dynamic proxy for the requested service class.
 */
public final class ServiceFactory {

    /**
     * Captured once at class initialization and used only to choose the factory;
     * `DynamicInvocationHandler` reads `RemoteMethodServer.ServerFlag` afresh instead.
     */
    private static final boolean SERVER = RemoteMethodServer.ServerFlag;
    private static final String FC_RESOURCE = "wt.fc.fcResource";
    private static final String CLASSNAME = ServiceFactory.class.getName();
    static final Logger logger = LogR.getLogger(CLASSNAME); 
    private static final boolean DYNAMIC;
    static {
        // The temporary is needed because the final field must be assigned exactly once after the
        // try; a missing property or a failed read leaves dynamic mode off, and the `IOException`
        // is only logged so class initialization still succeeds.
        boolean tempBoolean = false;
        try {
            tempBoolean = WTProperties.getLocalProperties().getProperty(CLASSNAME + ".dynamic", false);
        } catch (IOException e) {
            logger.error("Could not read WTProperties", e);
        }
        DYNAMIC = tempBoolean;
    }

    /**
     * Returns a dynamic proxy for the requested service class.
     */
    public static <T> T getService(Class<T> serviceClass) {
        // A new proxy and a new handler are built on every call; nothing is cached here.
        return Singleton.getImplementation(serviceClass);
    }

    private ServiceFactory() {
    }

    /**
     * Holder class, so the factory is created on first use with JVM class-initialization
     * guarantees, after `DYNAMIC` has been set.
     */
    private static final class Singleton {

        /**
         * Dynamic mode wins over the server flag, e.g. `DYNAMIC` false with `SERVER` true selects
         * `ServerFactory`, and both false select `ClientFactory`.
         */
        private static final Factory factory = DYNAMIC
                ? new DynamicFactory() : SERVER ? new ServerFactory()
                        : new ClientFactory();

        static <T> T getImplementation(Class<T> serviceClass) {
            // The proxy implements only `serviceClass` and is defined in its loader;
            // `newProxyInstance` throws `IllegalArgumentException` if `serviceClass` is not an
            // interface.
            Object serviceProxy = Proxy.newProxyInstance(
                    serviceClass.getClassLoader(), new Class[] { serviceClass },
                    factory.getInvocationHandler(serviceClass));

            if (logger.isTraceEnabled()) {
                logger.trace(factory.getLogMessagePrefix()
                        + serviceClass.getName());
            }

            // The unchecked cast holds because the proxy implements exactly `serviceClass`.
            return (T) serviceProxy;
        }
    }

    private static final class DynamicFactory implements Factory {

        @Override
        public InvocationHandler getInvocationHandler(Class<?> serviceClass) {
            return new DynamicInvocationHandler(serviceClass);
        }

        @Override
        public String getLogMessagePrefix() {
            return "Created dynamic invocation handler for service class: ";
        }
    }

    private static final class ClientFactory implements Factory {

        @Override
        public InvocationHandler getInvocationHandler(Class<?> serviceClass) {
            return new ClientInvocationHandler(serviceClass);
        }

        @Override
        public String getLogMessagePrefix() {
            return "Created client-side invocation handler for service class: ";
        }
    }

    private static final class ServerFactory implements Factory {

        @Override
        public InvocationHandler getInvocationHandler(Class<?> serviceClass) {
            return new ServerInvocationHandler(serviceClass);
        }

        @Override
        public String getLogMessagePrefix() {
            return "Created server-side invocation handler for service class: ";
        }
    }

    private interface Factory {

        InvocationHandler getInvocationHandler(Class<?> serviceClass);

        String getLogMessagePrefix();
    }

    /**
     * Both delegates are transient, so a deserialized handler starts with neither and builds the
     * one matching the receiving process's server flag on its first call.
     */
    private static final class DynamicInvocationHandler implements
    InvocationHandler, Serializable {

        private static final long serialVersionUID = 1L;
        private final Class<?> serviceClass;
        private transient InvocationHandler serverInvocationHandler;
        private transient InvocationHandler clientInvocationHandler;

        public DynamicInvocationHandler(Class<?> serviceClass) {
            this.serviceClass = serviceClass;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args)
                throws Throwable {
            return getInvocationHandlerDelegate().invoke(proxy, method, args);
        }

        /**
         * Package-visible so `getManagerImpl` can reach the delegate; creates it if it does not
         * exist yet.
         */
        InvocationHandler getInvocationHandlerDelegate() {
            return RemoteMethodServer.ServerFlag
                    ? getServerInvocationHandler()
                            : getClientInvocationHandler();
        }

        private InvocationHandler getServerInvocationHandler() {
            // Unsynchronized lazy creation: concurrent first calls may each build a handler and
            // one write replaces the other, while each caller still uses the handler it built.
            InvocationHandler handler = serverInvocationHandler;
            if (handler == null) {
                serverInvocationHandler = handler = new ServerInvocationHandler(
                        serviceClass);
            }
            return handler;
        }

        private InvocationHandler getClientInvocationHandler() {
            InvocationHandler handler = clientInvocationHandler;
            if (handler == null) {
                clientInvocationHandler = handler = new ClientInvocationHandler(
                        serviceClass);
            }
            return handler;
        }

    }

    private static final class ClientInvocationHandler implements
    InvocationHandler, Serializable {

        private static final long serialVersionUID = 1L;
        /**
         * Only the interface name travels with remote calls, not a `Class` object.
         */
        private final SerializationProxy serializationProxy;

        public ClientInvocationHandler(Class<?> serviceClass) {
            serializationProxy = new SerializationProxy(serviceClass.getName());
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args)
                throws Throwable {

            try {
                return RemoteMethodServer.getDefault().invoke(
                        method.getName(), null, serializationProxy,
                        method.getParameterTypes(), args);

            } catch (InvocationTargetException e) {
                // A `WTException` thrown by the remote target is rethrown unchanged; any other
                // cause, e.g. a remote `NullPointerException`, is wrapped with resource key "0"
                // and the method name as argument.
                Throwable cause = e.getTargetException();
                if (cause instanceof WTException) {
                    throw (WTException) cause;
                }
                throw new WTException(cause, FC_RESOURCE, "0",
                        new Object[] { method.getName() });
            } catch (RemoteException e) {
                // Transport failures are wrapped the same way, so callers see a `WTException` for
                // both remote and communication errors.
                throw new WTException(e, FC_RESOURCE, "0",
                        new Object[] { method.getName() });
            }
        }
    }

    private static final class ServerInvocationHandler implements
    InvocationHandler, Serializable {

        private static final long serialVersionUID = 1L;
        private final Class<?> serviceClass;
        /**
         * Transient and resolved on first use, so a deserialized handler fetches its manager again
         * in the new process.
         */
        private transient Manager manager;

        public ServerInvocationHandler(Class<?> serviceClass) {
            this.serviceClass = serviceClass;
        }

        Manager getManager() {
            if (manager == null) {
                manager = ServiceFactory.getManager(serviceClass);
            }
            return manager;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args)
                throws Throwable {
            try {
                // The interface method is invoked reflectively on the manager, so the manager must
                // be an instance of the method's declaring interface, otherwise reflection throws
                // `IllegalArgumentException`.
                return method.invoke(getManager(), args);
            } catch (InvocationTargetException e) {
                // Unwraps so the caller sees the manager's own exception instead of
                // `InvocationTargetException`.
                throw e.getTargetException();
            }
        }
    }

    /**
     * Any failure, checked or runtime, becomes an `IllegalArgumentException` whose message is
     * resource key "40" filled with the class name, with the original exception as cause.
     */
    private static Manager getManager(Class<?> serviceClass) {
        try {
            return ManagerServiceFactory.getDefault().getManager(serviceClass);
        } catch (Exception e) {
            String message = WTMessage.getLocalizedMessage(FC_RESOURCE, "40",
                    new Object[] { serviceClass.getName() });
            throw new IllegalArgumentException(message, e);
        }
    }

    private static final class SerializationProxy implements Externalizable,
    RemoteAccessProxy {

        private static final long serialVersionUID = 1L;
        private String serviceClassName;

        /**
         * `Externalizable` requires this public no-argument constructor for deserialization;
         * `readExternal` then fills in the name.
         */
        public SerializationProxy() {
        }

        public SerializationProxy(String s) {
            serviceClassName = s;
        }

        /**
         * A name that cannot be loaded yields `IllegalArgumentException` here, and a loaded class
         * whose manager cannot be obtained yields one from `getManager`.
         */
        public Object getInvocationTarget() {
            Class clazz = null;
            try {
                clazz = Class.forName(serviceClassName);
            } catch (Exception e) {
                throw new IllegalArgumentException(
                        "Unable to get manager for class: \""
                                + serviceClassName + "\"", e);
            }
            return getManager(clazz);
        }

        public String getRemoteInterfaceName() {
            return serviceClassName;
        }

        @Override
        public void readExternal(ObjectInput in) throws IOException,
        ClassNotFoundException {
            // The wire format is a long marker 1 followed by the UTF name, matching
            // `writeExternal`'s order; any other marker is rejected with `InvalidClassException`.
            long serialVersionUID = in.readLong();
            if (serialVersionUID != 1L) {
                throw new InvalidClassException(SerializationProxy.class
                        .getName(), "Bad serialVersionUID: " + serialVersionUID);
            }
            serviceClassName = in.readUTF();
        }

        @Override
        public void writeExternal(ObjectOutput out) throws IOException {
            out.writeLong(1L);
            out.writeUTF(serviceClassName);
        }
    }

    /**
     * Returns the manager only for proxies served by a server-side handler, either directly or
     * through a dynamic handler while the server flag is set; client-side proxies and non-proxy
     * arguments come back unchanged, and a failed manager lookup throws
     * `IllegalArgumentException`.
     */
    public static <T> T getManagerImpl(T t) {
        if (t instanceof Proxy) {
            InvocationHandler handler = Proxy.getInvocationHandler(t);
            if(handler instanceof DynamicInvocationHandler) {
                handler = ((DynamicInvocationHandler)handler).getInvocationHandlerDelegate();
            }
            if (handler instanceof ServerInvocationHandler) {
                return (T) ((ServerInvocationHandler) handler).getManager();
            }
        }
        return t;
    }
}
