package wt.security;

import java.awt.Frame;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLConnection;
import java.net.UnknownHostException;

/**
 * This class provides the access to i.e. {@link URLConnection} methods such
 * as: {@link URLConnection#connect}, {@link URLConnection#getInputStream} or
 * {@link HttpURLConnection#getResponseCode}. Additionally {@link InetAddress}
 * specific methods like {@link InetAddress#getLocalHost} or
 * {@link InetAddress#getAddress} and
 * {@link NetworkInterface#getHardwareAddress}.
 * 
 */
public class NetAccess extends Access {
	/**
	 * Return the {@code NetAccess} instance and set its parent window.
	 * 
	 * @param parentFrame parent window
	 */
	public static NetAccess getNetAccess(Frame parentFrame) {
		// Returns null when no implementation is registered for NetAccess, so callers must handle
		// null.
		NetAccess instance = getAccessImpl(NetAccess.class);
		if (instance != null) {
			// The parent frame is set on the shared instance, so a later call with a different
			// frame replaces it for every holder.
			instance.setParentFrame(parentFrame);
		}

		return instance;
	}

	/**
	 * Return the {@code NetAccess} instance without a parent window.
	 */
	public static NetAccess getNetAccess() {
		// Clears any parent frame set by an earlier call, because it passes null.
		return getNetAccess(null);
	}

	/**
	 * See {@link URLConnection#connect()}.
	 */
	public final void connect(URLConnection ucon) throws WTSecurityException, IOException {
		connect0(ucon);
	}

	void connect0(URLConnection ucon) throws WTSecurityException, IOException {
		// Verifies the connection class before the capability check, so an unsupported connection
		// type is rejected no matter what the policy allows.
		checkClass(ucon);

		checkAccess(Capability.CONNECT);
		try {
			ucon.connect();
		} catch (SecurityException e) {
			// Platform SecurityException is converted so that callers deal only with
			// WTSecurityException for policy denials.
			throw new WTSecurityException(e);
		}
	}

	/**
	 * Return the input stream associated with the given {@code URLConnection}.
	 * 
	 * @param ucon connection
	 * @return The input stream
	 * @throws WTSecurityException Thrown, if access is denied by policy
	 * @throws IOException Thrown, if a communication error occurred
	 */
	public final InputStream getInputStream(URLConnection ucon) throws WTSecurityException, IOException {
		return getInputStream0(ucon);
	}

	InputStream getInputStream0(URLConnection ucon) throws WTSecurityException, IOException {
		checkClass(ucon);

		checkAccess(Capability.CONNECT);
		try {
			return ucon.getInputStream();
		} catch (SecurityException e) {
			throw new WTSecurityException(e);
		}
	}

	/**
	 * Return the response code associated with the given
	 * {@code HttpURLConnection}.
	 * 
	 * @param hucon connection
	 * @return the response code of the given connection
	 * @throws WTSecurityException Thrown, if access is denied by policy
	 * @throws IOException Thrown, if a communication error occurred
	 */
	public final int getResponseCode(HttpURLConnection hucon) throws WTSecurityException, IOException {
		return getResponseCode0(hucon);
	}

	int getResponseCode0(HttpURLConnection hucon) throws WTSecurityException, IOException {
		checkClass(hucon);

		checkAccess(Capability.CONNECT);
		try {
			return hucon.getResponseCode();
		} catch (SecurityException e) {
			throw new WTSecurityException(e);
		}
	}

	/**
	 * Returns the local host as {@link InetAddress}.
	 * 
	 * @see InetAddress#getLocalHost()
	 * 
	 * @return The local host as {@code InetAddress}
	 * @throws WTSecurityException Thrown, if access is denied by policy
	 * @throws UnknownHostException Thrown, if the hostname could not be resolved
	 */
	public final InetAddress getLocalHost() throws WTSecurityException, UnknownHostException {
		return getLocalHost0();
	}

	InetAddress getLocalHost0() throws WTSecurityException, UnknownHostException {
		// No checkClass here, because InetAddress queries have no connection object; only the
		// CONNECT capability is required.
		checkAccess(Capability.CONNECT);

		try {
			return InetAddress.getLocalHost();
		} catch (SecurityException e) {
			throw new WTSecurityException(e);
		}
	}

	/**
	 * Return the IP address of given {@code InetAddress}.
	 * 
	 * @param ia {@code InetAddress} used to return corresponding IP address
	 * @return The IP address of the given {@code InetAddress}
	 * @throws WTSecurityException Thrown, if access is denied by policy
	 */
	public final byte[] getAddress(InetAddress ia) throws WTSecurityException {
		return getAddress0(ia);
	}

	/**
	 * getAddress itself performs no platform permission check, but the same capability gate is
	 * applied for consistency.
	 */
	byte[] getAddress0(InetAddress ia) throws WTSecurityException {
		checkAccess(Capability.CONNECT);

		try {
			return ia.getAddress();
		} catch (SecurityException e) {
			throw new WTSecurityException(e);
		}
	}

	/**
	 * Return the IP address string of the given {@code InetAddress}.
	 * 
	 * @param ia {@code InetAddress} to determine the IP address string for
	 * @return the IP address string of the given {@code InetAddress}
	 * @throws WTSecurityException Thrown, if access is denied by policy
	 */
	public final String getHostAddress(InetAddress ia) throws WTSecurityException {
		return getHostAddress0(ia);
	}

	String getHostAddress0(InetAddress ia) throws WTSecurityException {
		checkAccess(Capability.CONNECT);

		try {
			return ia.getHostAddress();
		} catch (SecurityException e) {
			throw new WTSecurityException(e);
		}
	}

	/**
	 * Return the hostname of the given {@code InetAddress}.
	 * 
	 * @param ia {@code InetAddress} to determine the hostname for
	 * @return The hostname of the given {@code InetAddress}
	 * @throws WTSecurityException Thrown, if access is denied by policy
	 */
	public final String getHostName(InetAddress ia) throws WTSecurityException {
		return getHostName0(ia);
	}

	/**
	 * Reverse lookup may hit the network; a denied lookup usually yields the textual address
	 * rather than a SecurityException.
	 */
	String getHostName0(InetAddress ia) throws WTSecurityException {
		checkAccess(Capability.CONNECT);

		try {
			return ia.getHostName();
		} catch (SecurityException e) {
			throw new WTSecurityException(e);
		}
	}

	/**
	 * Return the corresponding canonical hostname of the given
	 * {@code InetAddress}.
	 * 
	 * @param ia {@code InetAddress} to determine the canonical hostname for
	 * @return the corresponding canonical hostname of the given
	 *         {@code InetAddress}
	 * @throws WTSecurityException Thrown, if access is denied by policy
	 */
	public final String getCanonicalHostName(InetAddress ia) throws WTSecurityException {
		return getCanonicalHostName0(ia);
	}

	String getCanonicalHostName0(InetAddress ia) throws WTSecurityException {
		checkAccess(Capability.CONNECT);

		try {
			return ia.getCanonicalHostName();
		} catch (SecurityException e) {
			throw new WTSecurityException(e);
		}
	}

	/**
	 * Return the name of the running JVM as reported by its runtime MXBean.
	 */
	public final String getJvmName() throws WTSecurityException {
		return getJvmName0();
	}

	/**
	 * Gated by CONNECT like the network queries, even though it reads JVM runtime data.
	 */
	String getJvmName0() throws WTSecurityException {
		checkAccess(Capability.CONNECT);

		try {
			// On common JVMs the runtime name has the form "pid@hostname", which explains why it
			// sits with the host queries.
			return ManagementFactory.getRuntimeMXBean().getName();
		} catch (SecurityException e) {
			throw new WTSecurityException(e);
		}
	}

	/**
	 * Return the hardware address of the network interface bound to the given
	 * {@code InetAddress}, or {@code null} if there is no such interface.
	 */
	public final byte[] getHardwareAddress(InetAddress ia) throws SocketException, WTSecurityException {
		return getHardwareAddress0(ia);
	}

	/**
	 * This method has no SecurityException wrapping, so a platform denial leaves it as a raw
	 * SecurityException.
	 */
	byte[] getHardwareAddress0(InetAddress ia) throws SocketException, WTSecurityException {
		checkAccess(Capability.CONNECT);

		byte[] result = null;
		// Returns null when no interface has this address bound, and the method then returns null.
		NetworkInterface ni = NetworkInterface.getByInetAddress(ia);
		if (ni != null) {
			// May itself be null, for example for loopback interfaces or when the address is
			// inaccessible.
			result = ni.getHardwareAddress();
		}

		return result;
	}
}
