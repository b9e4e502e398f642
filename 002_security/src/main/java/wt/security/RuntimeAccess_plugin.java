/*
 * Overrides the package-private hooks that the public exec, load and loadLibrary methods of
 * RuntimeAccess call, running the superclass implementation, which still calls checkAccess, inside
 * AccessController.doPrivileged so it runs with this code's permissions rather than its callers'.
 */
package wt.security;

import java.io.File;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

/**
 * Runs the RuntimeAccess operations in a privileged block.
 *
 * @see wt.security.RuntimeAccess
 */
final class RuntimeAccess_plugin extends RuntimeAccess {

	@Override
	Process exec0(String[] cmdarray, String[] envp) throws WTSecurityException, IOException {
		try {
			// A PrivilegedExceptionAction is needed because exec0 declares checked exceptions.
			return AccessController.doPrivileged((PrivilegedExceptionAction<Process>)
				() -> RuntimeAccess_plugin.super.exec0(cmdarray, envp)
			);
		} catch (PrivilegedActionException pae) {
			// Unwraps the exception thrown inside the privileged action so callers receive its
			// cause instead of the wrapper.
			throw (IOException) pae.getCause();
		}
	}

	@Override
	Process exec0(String[] cmdarray, String[] envp, File dir) throws WTSecurityException, IOException {
		try {
			return AccessController.doPrivileged((PrivilegedExceptionAction<Process>)
				() -> RuntimeAccess_plugin.super.exec0(cmdarray, envp, dir)
			);
		} catch (PrivilegedActionException pae) {
			throw (IOException) pae.getCause();
		}
	}

	@Override
	void load0(final String filename) throws WTSecurityException {
		AccessController.doPrivileged(
			(PrivilegedAction<Void>) () -> {
				RuntimeAccess_plugin.super.load0(filename);
				// PrivilegedAction<Void> must return a value, and null is the only Void value.
				return null;
			}
		);
	}

	@Override
	void loadLibrary0(final String libname) throws WTSecurityException {
		AccessController.doPrivileged(
			(PrivilegedAction<Void>) () -> {
				RuntimeAccess_plugin.super.loadLibrary0(libname);
				return null;
			}
		);
	}
}
