package wt.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.ExportException;
import java.rmi.server.ObjID;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteServer;
import java.rmi.server.RemoteStub;
import java.rmi.server.ServerCloneException;
import java.rmi.server.ServerRef;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import sun.rmi.server.UnicastRef;
import sun.rmi.server.UnicastRef2;
import sun.rmi.transport.LiveRef;
import sun.rmi.transport.tcp.TCPEndpoint;

import wt.log4j.LogR;

/**
 * Remote server base that exports itself through the sun.rmi server-ref classes found by
 * reflection, so a subclass can choose the advertised host name, a fixed object ID and socket
 * factories. When that path is unavailable it falls back to a plain export on the static port.
 */
public class RMIServer extends RemoteServer {

    private static final long serialVersionUID = 1L;

    private static final String RESOURCE = "wt.util.utilResource";
    private static final Logger logger = LogR.getLogger(RMIServer.class.getName());
    private static RMIClientSocketFactory CLIENT_SOCKET_FACTORY;
    private static RMIServerSocketFactory SERVER_SOCKET_FACTORY;
    private static final String WT_RMI_HOST_NAME;
    private static int port;
    private String hostname;
    private int oid;
    public RMIClientSocketFactory csf;
    public RMIServerSocketFactory ssf;
    private RemoteStub stub;
    private RemoteStub marshalStub;
    private boolean exported;

    private static final Class<?> CACHE_MANAGER_CLASS;

    private static final Class<?> REMOTE_PROXY_CLASS;

    private static final Class<?> SUN_RMI_UTIL_CLASS;

    private static Method CREATE_PROXY_METHOD;

    static {
        String host = null;
        try {
            final WTProperties props = WTProperties.getLocalProperties();
            host = props.getProperty("wt.rmi.server.hostname");

            String className = "";
            try {
                className = props.getProperty("wt.rmi.clientSocketFactory", "").trim();
                // A blank property makes Class.forName fail, so the factory stays null and the
                // default socket factory is used without logging anything. Only a non-blank class
                // name that fails to load is logged.
                CLIENT_SOCKET_FACTORY = (RMIClientSocketFactory)Class.forName(className).newInstance();
            }
            catch (Throwable ex) {
                if (className != null && !className.isEmpty()) {
                    logger.error("Unable to initialize wt.rmi.clientSocketFactory[" + className + "]: "
                            + "using default factory", ex);
                }
                // VirtualMachineErrors such as OutOfMemoryError are rethrown rather than being
                // treated as a missing factory.
                if (ex instanceof VirtualMachineError) {
                    throw (VirtualMachineError)ex;
                }
            }

            String serverClassName = "";
            try {
                serverClassName = props.getProperty("wt.rmi.serverSocketFactory", "").trim();
                SERVER_SOCKET_FACTORY = (RMIServerSocketFactory)Class.forName(serverClassName).newInstance();
            }
            catch (Throwable ex) {
                if (serverClassName != null && !serverClassName.isEmpty()) {
                    logger.error("Unable to initialize wt.rmi.serverSocketFactory[" + serverClassName + "]: "
                            + "using default factory", ex);
                }
                if (ex instanceof VirtualMachineError) {
                    throw (VirtualMachineError)ex;
                }
            }
        }
        catch (IOException e) {
            logger.error("Error getting WTProperties to initialize class", e);
        }

        WT_RMI_HOST_NAME = host;

        // Loaded without initialization because it is only used for isInstance checks. It is null
        // when the class is absent, and then nothing is treated as a cache manager.
        CACHE_MANAGER_CLASS = getClassForName("wt.cache.CacheManager", false, true);

        REMOTE_PROXY_CLASS = getClassForName("sun.rmi.server.RemoteProxy", true, true);
        // Util is looked up only when RemoteProxy is absent, so at most one of the two is
        // non-null. createProxy builds its arguments in the same order.
        SUN_RMI_UTIL_CLASS = (REMOTE_PROXY_CLASS != null) ? null : getClassForName(
                "sun.rmi.server.Util", true, true);

        // Stays null when neither class, or neither method, is found.
        if (REMOTE_PROXY_CLASS != null) {
            CREATE_PROXY_METHOD = getMethod(REMOTE_PROXY_CLASS, "getStub", new Class[] { String.class, Class.class,
                    RemoteRef.class }, false);
        }
        else if (SUN_RMI_UTIL_CLASS != null) {
            CREATE_PROXY_METHOD = getMethod(SUN_RMI_UTIL_CLASS, "createProxy", new Class[] { Class.class,
                    RemoteRef.class, Boolean.TYPE }, false);
        }
        else {
            CREATE_PROXY_METHOD = null;
        }
    }

    public static RMIClientSocketFactory getClientSocketFactory() {
        return CLIENT_SOCKET_FACTORY;
    }
    public static RMIServerSocketFactory getServerSocketFactory() {
        return SERVER_SOCKET_FACTORY;
    }

    /**
     * An oid of 0 means each export gets a freshly generated ObjID.
     */
    protected RMIServer() throws RemoteException {
        this(( String)null, 0);
    }

    protected RMIServer(final String hostname) throws RemoteException {
        this(hostname, 0);
    }

    protected RMIServer(final int oid) throws RemoteException {
        this(( String)null, oid);
    }

    protected RMIServer(final String hostname, final int oid) throws RemoteException {
        this(hostname, oid, true);
    }

    /**
     * Sub-classes can make this call and skip calling exportObject() to allow
     * them to make the call at a later time or never at all.
     * 
     * @throws RemoteException
     */
    protected RMIServer(final String hostname, final int oid, final boolean export) throws RemoteException {
        this(hostname, oid, export, CLIENT_SOCKET_FACTORY, SERVER_SOCKET_FACTORY);
    }

    /**
     * This constructor allows sub-classes to supply their own socket factories. Normally,
     * they are supplied from RMIServer<code>.getClientSocketFactory()</code> and
     * RMIServer<code>.getServerSocketFactory()</code>.
     * 
     * @throws RemoteException
     */
    protected RMIServer(final String hostname, final int oid, final boolean export, final RMIClientSocketFactory csf,
            final RMIServerSocketFactory ssf) throws RemoteException {
        this.hostname = hostname;
        this.oid = oid;
        this.csf = csf;
        this.ssf = ssf;
        // With export false, stub stays null until exportObject or reexport is called.
        if (export) {
            try {
                this.stub = exportObject(this, hostname, oid, csf, ssf);
            }
            catch (final java.lang.LinkageError ex) {
                //fall back to original with no socket factories on error.
                logger.error("Error exporting RMIServer object", ex);
                // The plain export below ignores hostname, oid and the factories. Those fields are
                // cleared so that a later reexport also takes the plain path.
                this.stub = exportObject(this);
                this.hostname = null;
                this.oid = 0;
                this.csf = null;
                this.ssf = null;
            }
        }
    }

    /**
     * Static and shared by every later export, and it does not affect objects already exported.
     * With 0, the RMI runtime picks a free port.
     */
    public static void setPort(final int aServerPort) {
        port = aServerPort;
    }

    public static int getPort() {
        return port;
    }

    public RemoteStub getStub() {
        return this.stub;
    }

    /** Re-exports the object after deserialization. */
    private void readObject(final ObjectInputStream stream) throws IOException, ClassNotFoundException {
        stream.defaultReadObject();
        // A deserialized instance is a separate object, so it has to be exported itself. The
        // hostname, oid and factories read by defaultReadObject decide which export path reexport
        // takes.
        reexport();
    }

    /**
     * Overridden so the cloned object is re-exported and gets its own object ID.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        try {
            final RMIServer server = (RMIServer)super.clone();
            server.reexport();
            return server;
        }
        catch (final RemoteException ex) {
            // clone may only throw CloneNotSupportedException, so the export failure is wrapped in
            // ServerCloneException, which is a subclass of it.
            throw new ServerCloneException(WTMessage.getLocalizedMessage(RESOURCE, "13", null), ex);
        }
    }

    /** This method gets a new generated id for the object and re-exports it. */
    private void reexport() throws RemoteException {
        // If socket factories were used, keep them; otherwise don't use them
        if (this.csf == null && this.ssf == null) {
            this.stub = exportObject(this);
        }
        else {
            this.stub = exportObject(this, this.hostname, this.oid, this.csf, this.ssf);
        }
    }

    /**
     * Exports on the static port with no host override, no fixed ID and no factories.
     */
    public static RemoteStub exportObject(final Remote obj) throws RemoteException {
        try {
            final String className = "sun.rmi.server.UnicastServerRef";
            final Class c = Class.forName(className);
            Object ref = null;

            try {
                // Not every runtime has a constructor taking a port. On any failure other than a
                // VirtualMachineError, the no-argument constructor is used instead.
                ref = c.getConstructor(Integer.TYPE ).newInstance(port);
            }
            catch (final Exception ex) {
                ThrowableUtils.unwrapAndRethrowVirtualMachineErrors(ex);
                //Something went wrong trying to get the constructor with a port parameter.  Fall back.
                ref = c.newInstance();
            }

            if (ref instanceof ServerRef) {
                final ServerRef sRef = (ServerRef)ref;
                // The object's own ref is set before exporting, so the object refers to the same
                // server ref that the export uses.
                if (obj instanceof RMIServer) {
                    ((RMIServer)obj).ref = sRef;
                    ((RMIServer)obj).exported = true;
                }
                return sRef.exportObject(obj, port);
            }
            throw new ExportException(WTMessage.getLocalizedMessage(RESOURCE, "14", null));
        }
        catch (final Exception ex) {
            // Every failure, including the ExportException just above, reaches the caller as an
            // ExportException carrying message 15.
            throw new ExportException(WTMessage.getLocalizedMessage(RESOURCE, "15", null), ex);
        }
    }

    public static RemoteStub exportObject(final Remote obj, final String hostname, final int objid)
    throws RemoteException {
        return exportObject(obj, hostname, objid, null, null);
    }

    public static RemoteStub exportObject(final Remote obj, String hostname, final int objid,
            final RMIClientSocketFactory csf, final RMIServerSocketFactory ssf) throws RemoteException {
        try {
            // Only UnicastServerRef2 carries socket factories, so it is needed only when at least
            // one factory is given.
            final String refType = (csf == null && ssf == null) ? "UnicastServerRef" : "UnicastServerRef2";
            Class cls = null;
            try {
                cls = Class.forName("sun.rmi.server." + refType);
            }
            catch (final ClassNotFoundException ex) {
                // The retry passes null factories and therefore picks UnicastServerRef, so the
                // recursion is at most one level deep.
                if (refType.equals("UnicastServerRef2")) {
                    //UnicastServerRef2 is unavailable; export without socket factories.
                    return exportObject(obj, hostname, objid, null, null);
                }
                throw new ExportException("No class found for server ref type: " + refType);
            }

            if (!ServerRef.class.isAssignableFrom(cls)) {
                throw new ExportException("Server ref class not instance of " + ServerRef.class.getName() + ": "
                        + cls.getName());
            }
            // Host precedence is the argument, then wt.rmi.server.hostname, then the local host
            // name.
            if (hostname == null) {
                hostname = (WT_RMI_HOST_NAME != null) ? WT_RMI_HOST_NAME : InetAddress.getLocalHost().getHostName();
            }
            final TCPEndpoint localEP = TCPEndpoint.getLocalEndpoint(port, csf, ssf);
            final boolean isCacheManager = (CACHE_MANAGER_CLASS != null) && CACHE_MANAGER_CLASS.isInstance(obj);

            //if there's a hostname supplied and it's not the same as the machine
            //upon which we are running, we need to use it in our TCPEndpoint.
            TCPEndpoint ep = localEP;
            // The comparison ignores case. A cache manager's advertised endpoint never carries
            // socket factories.
            if ((hostname != null) && !hostname.equalsIgnoreCase(localEP.getHost())) {
                //hostname is different from where we are running.
                if (isCacheManager) { //don't pass socket factories to CacheManager
                    ep = new TCPEndpoint(hostname, localEP.getPort());
                }
                else {
                    ep = new TCPEndpoint(hostname, localEP.getPort(), csf, ssf);
                }
            }
            // 0 generates a unique ID. A non-zero value is used as a fixed ID, so two exports with
            // the same objid share one ObjID.
            final ObjID id = (objid == 0) ? new ObjID() : new ObjID(objid);
            final LiveRef ref = new LiveRef(id, ep, true);

            // Both server-ref classes are expected to have a constructor taking a single LiveRef.
            final Constructor constructor = cls.getConstructor(new Class[] { LiveRef.class });
            final Object[] args = { ref };
            final Object m = constructor.newInstance(args);
            final ServerRef sRef = (m instanceof ServerRef) ? (ServerRef)m : null;
            if (sRef != null) {
                if (obj instanceof RMIServer) {
                    ((RMIServer)obj).ref = sRef;
                    ((RMIServer)obj).exported = true;
                }
                try {
                    return sRef.exportObject(obj, port);
                }
                catch (final NullPointerException ex) {
                    //Exporting on the requested endpoint failed: export on the local endpoint
                    //instead and build a marshalStub that refers to the requested endpoint.
                    args[0] = new LiveRef(id, localEP, true);
                    final ServerRef ref2 = (ServerRef)constructor.newInstance(args);
                    if (obj instanceof RMIServer) {
                        ((RMIServer)obj).ref = ref2;
                    }
                    final RemoteStub stub2 = ref2.exportObject(obj, port);
                    final Class clazz = stub2.getClass();
                    final String clazzName = clazz.getName();
                    // Drops the last five characters of the stub class name. For example,
                    // pkg.FooImpl_Stub becomes pkg.FooImpl.
                    final RemoteStub newStub = createProxy(clazzName.substring(0, clazzName.length() - 5), clazz,
                            ref, isCacheManager);
                    // Setting marshalStub makes writeReplace serialize this stub. If createProxy
                    // fails, both marshalStub and the returned stub are null.
                    if (obj instanceof RMIServer) {
                        ((RMIServer)obj).marshalStub = newStub;
                    }
                    return newStub;
                }
            }
            throw new ExportException(WTMessage.getLocalizedMessage(RESOURCE, "14", null));
        }
        catch (final Exception ex) {
            final Throwable nested = ThrowableUtils.unwrapAndRethrowVirtualMachineErrors(ex);
            // ExportException only accepts an Exception as its cause, so a nested Error is wrapped
            // in a RuntimeException. VirtualMachineErrors were already rethrown unwrapped.
            throw new ExportException(WTMessage.getLocalizedMessage(RESOURCE, "15", null), (nested instanceof Exception)
                    ? (Exception)nested : new RuntimeException(nested));
        }
    }

    /**
     * Returns null when the class is missing, and logs that only when quiet is false. The
     * initialize flag controls whether static initializers run.
     */
    private static Class getClassForName(final String className, final boolean initialize, final boolean quiet) {
        Class cls;
        try {
            cls = Class.forName(className, initialize, RMIServer.class.getClassLoader());
        }
        catch (final ClassNotFoundException ex) {
            cls = null;
            if (!quiet) {
                logger.error("Class.forName() failed for " + className, ex);
            }
        }
        return cls;
    }

    /**
     * Returns null on NoSuchMethodException or SecurityException instead of throwing.
     */
    private static Method getMethod(final Class<?> cls, final String name, final Class[] parmTypes,
            final boolean quiet) {
        Method method;
        try {
            method = cls.getMethod(name, parmTypes);
        }
        catch (NoSuchMethodException | SecurityException ex) {
            method = null;
            if (!quiet) {
                logger.error("getMethod failed", ex);
            }
        }
        return method;
    }

    /**
     * 
     * @param stubCN Remote interface class name "stub" class name
     * @param remoteIF Remote interface
     * @param lRef live reference
     * @param isCacheManager true to use a UnicastRef instead of a UnicastRef2
     * @return the resulting stub, or null if it could not be created
     */
    private static RemoteStub createProxy(final String stubCN, final Class remoteIF, final LiveRef lRef,
            final boolean isCacheManager) {
        // UnicastRef2 carries the LiveRef's socket factories. UnicastRef matches the cache manager
        // endpoint, which is built without factories.
        final Object refImpl = isCacheManager ? (Object)new UnicastRef(lRef) : new UnicastRef2(lRef);

        //setup arguments to the target create proxy method.
        Object[] args = null;
        // The argument list has to match the method picked in the static initializer: (String,
        // Class, RemoteRef) for RemoteProxy.getStub, and (Class, RemoteRef, boolean) for
        // Util.createProxy.
        if (REMOTE_PROXY_CLASS != null) {
            args = new Object[] { stubCN, remoteIF, refImpl };
        }
        else if (SUN_RMI_UTIL_CLASS != null) {
            final Class stubClass = getClassForName(stubCN, true, false);
            // If the class cannot be loaded, args stays null and the method returns null.
            if (stubClass != null) {
                args = new Object[] { stubClass, refImpl, Boolean.TRUE };
            }
        }

        RemoteStub result = null;
        if (args != null) {
            try {
                result = (RemoteStub)CREATE_PROXY_METHOD.invoke(null, args);
            }
            catch (InvocationTargetException | IllegalAccessException ex) {
                // VirtualMachineErrors are rethrown. Any other invocation failure is only logged,
                // and null is returned.
                logger.error("Failed to create proxy", ThrowableUtils.unwrapAndRethrowVirtualMachineErrors(ex));
            }
        }

        return result;
    }

    /**
     * When instances of this class are serialized into Java serialization streams, their
     * <code>writeReplace()</code> methods get called. They are replaced by the <code>marshalStub</code>
     * if there is one. Keep in mind that this does not happen for remote calls because JRMP directly
     * marshals the available stub from the object it is calling.
     */
    public Object writeReplace() {
        if (this.marshalStub != null) {
            return this.marshalStub;
        }
        else {
            return this;
        }
    }

    public static boolean isLocalHost(final String hostnameToTest) throws IOException {
        return isLocalHost(hostnameToTest, true);
    }

    /**
     * Lazy caches that are never refreshed. They are not synchronized, so concurrent first calls
     * may each perform the lookup.
     */
    private static String localName = null;
    private static String canonicalName = null;
    private static InetAddress[] localAddrs = null;
    private static InetAddress[] rmiAddrs = null;

    /**
     * Determines if the string that is specified for the run-time name of the server,
     * localhost, or 127.0.0.1 is indeed the current host server you are on.  If the host
     * specified happens to be an alias for the current host, the method will return
     * true.
     * @param hostnameToTest
     * @param followRMIHostName also check the addresses of java.rmi.server.hostname
     * @return boolean - true if it is, or false if it is not.
     */
    public static boolean isLocalHost(final String hostnameToTest, final boolean followRMIHostName)
    throws IOException {

        // Null or empty input is never treated as local.
        if ((hostnameToTest == null) || (hostnameToTest.length() == 0)) {
            return false;
        }
        // Literal IPv4 and IPv6 loopback forms match without any name lookup.
        if ("127.0.0.1".equals(hostnameToTest) || "::1".equals(hostnameToTest)
                || "0:0:0:0:0:0:0:1".equals(hostnameToTest)) {
            return true;
        }

        String tmpName = localName;
        if (tmpName == null) {
            localName = tmpName = InetAddress.getLocalHost().getHostName();
        }
        if (hostnameToTest.equalsIgnoreCase(tmpName)) {
            return true;
        }

        tmpName = canonicalName;
        if (tmpName == null) {
            canonicalName = tmpName = InetAddress.getLocalHost().getCanonicalHostName();
        }
        if (hostnameToTest.equalsIgnoreCase(tmpName)) {
            return true;
        }

        // An unresolvable name throws UnknownHostException, which is an IOException, to the
        // caller.
        final InetAddress testAddr = InetAddress.getByName(hostnameToTest);
        if (testAddr.isLoopbackAddress()) {
            return true;
        }

        //next, check the addresses of all local network interfaces...
        InetAddress[] addrs = localAddrs;
        // A null result (no interfaces or an error) falls back to the addresses of the local host
        // name. localName was already filled in above.
        if (addrs == null) {
            addrs = getAllLocalInetAddresses();
            if (addrs == null) {
                localAddrs = addrs = InetAddress.getAllByName(localName);
            }
            else {
                localAddrs = addrs;
            }
        }

        for (final InetAddress addr : addrs) {
            if (testAddr.equals(addr)) {
                return true;
            }
            // Each address may need a reverse lookup here, so this loop can be slow.
            if (hostnameToTest.equalsIgnoreCase(addr.getHostName())) {
                return true;
            }
        }

        if (followRMIHostName) {
            addrs = rmiAddrs;
            if (addrs == null) {
                //java.rmi.server.hostname is only set when the rmi listener is bound to a different host.
                String host = System.getProperty("java.rmi.server.hostname");

                // When the property is unset or equal to the local name, rmiAddrs stays null, so
                // the property is read again on every call.
                if ((host != null) && !host.equalsIgnoreCase(localName)) {
                    rmiAddrs = addrs = InetAddress.getAllByName(host);
                }
                else {
                    // No explicit binding; it will just be using the default of the returned value
                    // of InetAddress.getLocalHost().
                    return false;
                }
            }

            for (final InetAddress addr : addrs) {
                if (testAddr.equals(addr)) {
                    return true;
                }
                if (hostnameToTest.equalsIgnoreCase(addr.getHostName())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns null when there are no interfaces or when the lookup fails. Interfaces with no
     * addresses yield an empty array, and that empty array gets cached.
     */
    private static InetAddress[] getAllLocalInetAddresses() {
        final ArrayList<InetAddress> inetAddrs = new ArrayList<InetAddress>();

        try {
            final Enumeration<NetworkInterface> enumNics = NetworkInterface.getNetworkInterfaces();
            if (enumNics == null) {
                return null;
            }
            while (enumNics.hasMoreElements()) {
                inetAddrs.addAll(Collections.list(enumNics.nextElement().getInetAddresses()));
            }
        }
        catch (final Exception ex) {
            logger.debug("Failed to retrieve Network Interfaces", ex);
            return null;
        }
        final InetAddress[] addrs = new InetAddress[inetAddrs.size()];
        inetAddrs.toArray(addrs);
        return addrs;
    }

    /**
     * Runs of commas and whitespace act as one separator. For example, "a, b  c" becomes [a, b,
     * c], while a leading separator yields a leading empty entry.
     */
    private static final Pattern HOST_LIST_SPLIT_EXPR = Pattern.compile("[,\\s]+");

    /**
     * Parses given host list to check if given host is equal to any element.
     * 
     * @param host host name to check
     * @param hostList comma/whitespace-separated list of host names
     * @return true if the host matches an entry of the list by name or address
     */
    public static boolean isHostInList(final String host, final String hostList) throws IOException {
        if (host == null || host.length() == 0) {
            return false;
        }
        // A null hostList throws NullPointerException here.
        Collection<String> hosts = Arrays.asList(HOST_LIST_SPLIT_EXPR.split(hostList));

        // An exact match is tried first, then a case-insensitive one, before any name resolution
        // happens.
        if (hosts.contains(host)) {
            return true;
        }
        else {
            for (String hostFromList : hosts) {
                if (host.equalsIgnoreCase(hostFromList)) {
                    return true;
                }
            }
        }

        /*
         * check addr
         */
        Collection<String> hostsSet = new HashSet<String>(hosts);
        InetAddress testAddr = InetAddress.getByName(host);
        for (String hostFromList : hostsSet) {
            // An entry that cannot be resolved throws UnknownHostException and ends the search,
            // even if a later entry would have matched.
            InetAddress[] addrs = InetAddress.getAllByName(hostFromList);
            for (InetAddress addr : addrs) {
                if (testAddr.equals(addr)) {
                    return true;
                }
                if (host.equalsIgnoreCase(addr.getHostName())) {
                    return true;
                }
            }
        }

        //didn't find given host in list of host names
        return false;
    }
}
