/*
 * Runs the connection, host lookup, JVM name and hardware address operations of NetAccess inside
 * privileged blocks, so the network work uses this class's permissions rather than its callers'.
 * Each override calls the NetAccess version, which first runs checkClass where it applies and
 * checkAccess(Capability.CONNECT), now inside the block. That version also turns a
 * SecurityException into WTSecurityException. The override then unwraps any checked cause from the
 * PrivilegedActionException.
 */
package wt.security;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

/**
 * Plugin variant of {@code NetAccess} that runs the calls in privileged blocks.
 */
final class NetAccess_plugin extends NetAccess {
	void connect0(URLConnection ucon) throws WTSecurityException, IOException {
		try {
			AccessController.doPrivileged((PrivilegedExceptionAction<Void>)() -> {
				NetAccess_plugin.super.connect0(ucon);
				return null;
			});
		} catch (PrivilegedActionException e) {
			// IOException is the only checked exception connect0 declares, so that is the cause
			// rethrown; a denied CONNECT capability arrives unwrapped as the unchecked
			// WTSecurityException.
			throw (IOException)e.getCause();
		}
	}

	InputStream getInputStream0(URLConnection ucon) throws WTSecurityException, IOException {
		try {
			return AccessController.doPrivileged((PrivilegedExceptionAction<InputStream>)() -> NetAccess_plugin.super.getInputStream0(ucon));
		} catch (PrivilegedActionException e) {
			throw (IOException)e.getCause();
		}
	}

	int getResponseCode0(HttpURLConnection hucon) throws WTSecurityException, IOException {
		try {
			return AccessController.doPrivileged((PrivilegedExceptionAction<Integer>)() -> NetAccess_plugin.super.getResponseCode0(hucon));
		} catch (PrivilegedActionException e) {
			throw (IOException)e.getCause();
		}
	}

	String getHostName0(InetAddress ia) throws WTSecurityException {
		// Hostname lookups declare no checked exception, so a plain PrivilegedAction is used and
		// nothing needs unwrapping.
		return AccessController.doPrivileged((PrivilegedAction<String>)() -> NetAccess_plugin.super.getHostName0(ia));
	}

	InetAddress getLocalHost0() throws WTSecurityException, UnknownHostException {
		try {
			return AccessController.doPrivileged((PrivilegedExceptionAction<InetAddress>)() -> NetAccess_plugin.super.getLocalHost0());
		} catch (PrivilegedActionException e) {
			// getLocalHost0 can only fail with the checked UnknownHostException when the local
			// name cannot be resolved.
			throw (UnknownHostException)e.getCause();
		}
	}

	String getCanonicalHostName0(InetAddress ia) throws WTSecurityException {
		return AccessController.doPrivileged((PrivilegedAction<String>)() -> NetAccess_plugin.super.getCanonicalHostName0(ia));
	}

	String getJvmName0() throws WTSecurityException {
		return AccessController.doPrivileged((PrivilegedAction<String>)() -> NetAccess_plugin.super.getJvmName0());
	}

	byte[] getHardwareAddress0(InetAddress ia) throws SocketException, WTSecurityException {
		try {
			return AccessController.doPrivileged((PrivilegedExceptionAction<byte[]>)() -> NetAccess_plugin.super.getHardwareAddress0(ia));
		} catch (PrivilegedActionException e) {
			// NetworkInterface.getByInetAddress can throw SocketException, which comes back here
			// as the cause. When no interface is bound to the address, the super method returns
			// null, and that null is passed through unchanged.
			throw (SocketException)e.getCause();
		}
	}
}
