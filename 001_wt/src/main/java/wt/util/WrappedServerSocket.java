/*
 * Listens through another ServerSocket, passing accept and address queries to it and retrying
 * failed accepts a configured number of times. Each accepted connection gets the configured read
 * timeout and is returned wrapped in a WrappedSocket or WrappedPostlessSocket with the given
 * stream buffer sizes.
 */
package wt.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

public class WrappedServerSocket extends ServerSocket {

	private static final String versionID = "$Header: /Windchill/current/wt/util/WrappedServerSocket.java 9     12/23/98 8:47p dev $";

	private static final int ACCEPT_RETRY;
	private static final boolean USE_POSTLESS_SOCKET;

	static {
		// wt.rmi.acceptRetry is a retry count or "abort"; a value that does not parse as an
		// integer is caught below and falls back to 2, keeping usePostlessSocket if it was already
		// read.
		int acceptRetry = 2;
		boolean usePostlessSocket = false;
		try {
			WTProperties localProperties = WTProperties.getLocalProperties();
			usePostlessSocket = localProperties.getProperty(
					"wt.rmi.usePostlessSocket", false);
			String valStr = localProperties.getProperty("wt.rmi.acceptRetry",
					"2");
			if ("abort".equalsIgnoreCase(valStr)) {
				acceptRetry = -1;
			} else {
				acceptRetry = Integer.parseInt(valStr);
			}
		} catch (Exception ex) {
			// if we have trouble getting initial value, proceed with default
			// value
			System.err.println("Warning - exception initializing "
					+ WrappedServerSocket.class.getName());
			ex.printStackTrace();
			acceptRetry = 2;
		} finally {
			// Assigning in finally gives both final fields a value on every path.
			ACCEPT_RETRY = acceptRetry;
			USE_POSTLESS_SOCKET = usePostlessSocket;
		}
	}

	public static boolean VERBOSE = false;

	private final int timeout;
	private final int inBufSize;
	private final int outBufSize;
	private final ServerSocket socket;

	private boolean closed;

	public WrappedServerSocket(ServerSocket socket, int timeout, int inBufSize,
			int outBufSize) throws IOException {
		// The superclass binds its own socket to a free port with a backlog of 1; accept, the
		// address getters and the receive-buffer methods below use the wrapped socket instead.
		super(0, 1, null);
		this.socket = socket;
		this.timeout = timeout;
		this.inBufSize = inBufSize;
		this.outBufSize = outBufSize;

		if (VERBOSE) {
			String hostname = socket.getInetAddress().getHostName();
			int port = socket.getLocalPort();
			System.out.println("Server socket created [" + hostname + ":"
					+ port + "]");
		}
	}

	public Socket accept() throws IOException {

		// The retry budget is per call. With the default 2, a first failure leaves 1 and retries,
		// a second leaves 0 and retries, and a third finds 0, so three attempts are made before
		// the exception is thrown.
		int retries = ACCEPT_RETRY;
		while (true) {
			Socket sock;
			try {
				sock = socket.accept();
			} catch (IOException ie) {
				System.err.println("Server socket accept exception: " + ie);
				// A negative budget means abort mode: the context is stopped, and the exception is
				// still thrown if stop returns.
				if (retries < 0) {
					// always aborts
					WTContext.getContext().stop();
				} else {
					if (retries-- > 0) {
						System.err.println("Retrying...");
						continue;
					}
				}
				throw ie;
			}

			// Apply the configured timeout to the accepted socket.
			if (timeout > 0) {
				sock.setSoTimeout(timeout);
			}

			if (VERBOSE) {
				String hostname = sock.getInetAddress().getHostName();
				int port = sock.getPort();
				System.out.println("Accepted socket connection [" + hostname
						+ ":" + port + "]");
			}

			if (USE_POSTLESS_SOCKET) {
				return new WrappedPostlessSocket(sock, inBufSize, outBufSize);
			} else {
				return new WrappedSocket(sock, inBufSize, outBufSize);
			}
		}
	}

	public InetAddress getInetAddress() {
		return socket.getInetAddress();
	}

	public int getLocalPort() {
		return socket.getLocalPort();
	}

	public void setReceiveBufferSize(int size) throws SocketException {
		socket.setReceiveBufferSize(size);
	}

	public int getReceiveBufferSize() throws SocketException {
		return socket.getReceiveBufferSize();
	}

	/**
	 * closed is only set when VERBOSE is on, so it just keeps the message to one print; the
	 * super.close in finally runs even if closing the wrapped socket fails.
	 */
	public void close() throws IOException {
		if (VERBOSE && !closed) {
			System.out.println("Closing listener.");
			closed = true;
		}
		try {
			if (socket != null) {
				socket.close();
			}
		} finally {
			super.close();
		}
	}

	public String toString() {
		return "Wrapped" + socket.toString();
	}
}
