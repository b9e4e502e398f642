/*
 * Builds the sockets that RMI uses, optionally through a delegate factory class named by a
 * property. It wraps every client socket in a WrappedSocket or WrappedPostlessSocket and every
 * server socket in a WrappedServerSocket. All tuning values are read once from local properties in
 * the static block and are shared by every instance. The static install method registers one
 * instance as the JVM-wide RMI factory when none is set. RMI then calls createServerSocket and
 * createSocket, and each creates the raw socket, wraps it, and applies the configured kernel
 * buffer sizes through the wrapper.
 */
package wt.util;

import java.io.IOException;
import java.io.Serializable;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMISocketFactory;

import wt.log4j.LoggingFacade;

public class WrappedRMISocketFactory extends RMISocketFactory implements Serializable {
    private static final LoggingFacade.LoggerFacade logger = LoggingFacade.getLogger(WrappedRMISocketFactory.class.getName());
    /**
     * Class name of the delegate factory, loaded by reflection unless HTTP_DISABLED is true.
     */
    private static final String RMI_SOCKET_FACTORY;
    private static final boolean USE_POSTLESS_SOCKET;
    private static final boolean HTTP_DISABLED;

    /**
     * Stream buffer sizes handed to the wrappers; the default 0 leaves a WrappedSocket's streams
     * unbuffered, since it only adds buffering for sizes above 0.
     */
    private static final int CLIENT_INPUT_BUFFER_SIZE;
    private static final int CLIENT_OUTPUT_BUFFER_SIZE;
    private static final int SERVER_INPUT_BUFFER_SIZE;
    private static final int SERVER_OUTPUT_BUFFER_SIZE;
    /**
     * Read timeout in milliseconds used by the no-argument constructor; it reaches only sockets
     * accepted through WrappedServerSocket, where 0 leaves it unset.
     */
    private static final int DEFAULT_TIMEOUT;
    /**
     * Kernel buffer sizes applied after wrapping, 65535 by default; a value of 0 or less skips the
     * call entirely.
     */
    private static final int SEND_BUFFER_SIZE;

    private static final int RECEIVE_BUFFER_SIZE;
    private static final int SERVER_RECEIVE_BUFFER_SIZE;

    /**
     * Set by the first install call whether or not registration succeeded, so later calls only
     * adjust the log level.
     */
    private static boolean installed;

    static {
        // Any failure reading properties is logged and rethrown as ExceptionInInitializerError,
        // which leaves the class unusable for the rest of the JVM's life.
        try {
            WTProperties localProperties = WTProperties.getLocalProperties();
            RMI_SOCKET_FACTORY = localProperties.getProperty("wt.rmi.socketFactory", "sun.rmi.transport.proxy.RMIMasterSocketFactory");
            HTTP_DISABLED = localProperties.getProperty("java.rmi.server.disableHttp", false);
            USE_POSTLESS_SOCKET = localProperties.getProperty("wt.rmi.usePostlessSocket", false);
            CLIENT_INPUT_BUFFER_SIZE = localProperties.getProperty("wt.rmi.clientInputBufferSize", 0);
            CLIENT_OUTPUT_BUFFER_SIZE = localProperties.getProperty("wt.rmi.clientOutputBufferSize", 0);
            SERVER_INPUT_BUFFER_SIZE = localProperties.getProperty("wt.rmi.serverInputBufferSize", 0);
            SERVER_OUTPUT_BUFFER_SIZE = localProperties.getProperty("wt.rmi.serverOutputBufferSize", 0);
            DEFAULT_TIMEOUT = localProperties.getProperty("wt.rmi.timeout", 0);
            SEND_BUFFER_SIZE = localProperties.getProperty("wt.rmi.socketSendBufferSize", 65535);
            RECEIVE_BUFFER_SIZE = localProperties.getProperty("wt.rmi.socketReceiveBufferSize", 65535);
            SERVER_RECEIVE_BUFFER_SIZE = localProperties.getProperty("wt.rmi.serverSocketReceiveBufferSize", 65535);
        } catch (Throwable e) {
            logger.error("Error initializing " + WrappedRMISocketFactory.class.getName(), e);
            throw new ExceptionInInitializerError(e);
        }
        installed = false;
    }

    /**
     * Transient, so a deserialized instance starts with null here; createSocket reloads it, while
     * createServerSocket falls back to a plain ServerSocket when it is null.
     */
    private transient RMISocketFactory factory = null;

    private int timeout;

    public WrappedRMISocketFactory() throws InstantiationException, ClassNotFoundException, IllegalAccessException {
        this(DEFAULT_TIMEOUT);
    }

    /**
     * Reflection failures while loading the delegate propagate to the caller; install catches them
     * and only logs.
     */
    public WrappedRMISocketFactory(int timeout) throws InstantiationException, ClassNotFoundException, IllegalAccessException {
        if (!HTTP_DISABLED) {
            factory = (RMISocketFactory) Class.forName(RMI_SOCKET_FACTORY).newInstance();
        }
        this.timeout = timeout;
    }

    public ServerSocket createServerSocket(int port) throws IOException {
        ServerSocket socket;
        if (factory == null) {
            socket = new ServerSocket(port);
        }
        else {
            socket = factory.createServerSocket(port);
        }
        // The receive-buffer size is set on the wrapper, which passes it to the inner socket;
        // reading it before and after shows what the OS actually granted, since a request of 65535
        // may be adjusted.
        socket = new WrappedServerSocket(socket, timeout, SERVER_INPUT_BUFFER_SIZE,SERVER_OUTPUT_BUFFER_SIZE);
        if (SERVER_RECEIVE_BUFFER_SIZE > 0) {
            int initBufSize = socket.getReceiveBufferSize();
            socket.setReceiveBufferSize(SERVER_RECEIVE_BUFFER_SIZE);
            int newBufSize = socket.getReceiveBufferSize();
            if (WrappedSocket.VERBOSE_IO) {
                System.out.println("WrappedRMISocketFactory.createServerSocket receiveBufferSize"
                + " was " + initBufSize + ", now " + newBufSize);
            }        
        }
        return socket;
    }

    public Socket createSocket(String host, int port) throws IOException {
        // The delegate is transient, so a deserialized instance has none and loads it here on
        // first use unless HTTP is disabled. A load failure is printed and the call falls back to
        // a plain Socket.
        if (factory == null && !HTTP_DISABLED) {
            try {
				factory = (RMISocketFactory) Class.forName(RMI_SOCKET_FACTORY).newInstance();
			} catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
				e.printStackTrace();
			}
        }
        Socket socket;
        if (factory == null) {
            socket = new Socket(host, port);
        }
        else {
            socket = factory.createSocket(host, port);
        }
        // WrappedServerSocket reads the same property, so client sockets and accepted sockets use
        // the same wrapper type.
        if (USE_POSTLESS_SOCKET) {
            socket = new WrappedPostlessSocket(socket, CLIENT_INPUT_BUFFER_SIZE, CLIENT_OUTPUT_BUFFER_SIZE);
        }
        else {
            socket = new WrappedSocket(socket, CLIENT_INPUT_BUFFER_SIZE, CLIENT_OUTPUT_BUFFER_SIZE);
        }
        // Send and receive sizes go through the wrapper's setters to the raw socket, so they must
        // be applied after wrapping or before, with the same effect either way.
        if (SEND_BUFFER_SIZE > 0) {
            int initBufSize = socket.getSendBufferSize();
            socket.setSendBufferSize(SEND_BUFFER_SIZE);
            int newBufSize = socket.getSendBufferSize();
            if (WrappedSocket.VERBOSE_IO) {
                System.out.println("WrappedRMISocketFactory.createSocket sendBufferSize"
                + " was " + initBufSize + ", now " + newBufSize);
            }        
        }
        if (RECEIVE_BUFFER_SIZE > 0) {
            int initBufSize = socket.getReceiveBufferSize();
            socket.setReceiveBufferSize(RECEIVE_BUFFER_SIZE);
            int newBufSize = socket.getReceiveBufferSize();
            if (WrappedSocket.VERBOSE_IO) {
                System.out.println("WrappedRMISocketFactory.createSocket receiveBufferSize"
                + " was " + initBufSize + ", now " + newBufSize);
            }        
        }
        return socket;
    }

    /**
     * Registers a new factory only if no JVM-wide RMI factory exists and no security manager is
     * present; the verbose flag raises the log level on every call, even after installation.
     */
    public static void install(int timeout, boolean verbose) {
        if (verbose) {
            logger.setLevel(LoggingFacade.LoggerFacade.Level.ALL);
        }

        if (!installed) {

            RMISocketFactory current = RMISocketFactory.getSocketFactory();
            if (current == null) {
                if (System.getSecurityManager() == null) {
                    try {
                        // setSocketFactory can only succeed once per JVM; its failures and those
                        // of the constructor are logged at debug level only.
                        RMISocketFactory.setSocketFactory(new WrappedRMISocketFactory(timeout));
                        logger.debug("RMI socket factory installed.");
                    } catch (Exception e) {
                        logger.debug("Unable to install RMI socket factory.");
                    }
                }
                else {
                    logger.debug("Using default RMI socket factory due to security manager");
                }
            }
            else if (!(current instanceof WrappedRMISocketFactory)) {
                logger.debug("RMI socket factory already installed.");
            }
        }
        // Set even when nothing was registered, so a skipped or failed attempt is never retried.
        installed = true;
    }
    
    /**
     * Any two instances of exactly this class are equal, whatever their timeout or delegate, and
     * hashCode uses only the class to match.
     */
    @Override
	public boolean equals(Object obj) {
    	if (obj == this)  {
    		return true;
    	}
    	if (obj == null)  {
    		return false;
    	}
    	return obj.getClass().equals(this.getClass());
	}
    
    @Override
	public int hashCode() {
    	  return this.getClass().hashCode(); 
	}
}
