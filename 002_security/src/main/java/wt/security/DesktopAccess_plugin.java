/*
 * Runs the edit, mail, open and print operations of the inherited DesktopAccess implementation
 * inside privileged blocks, so they use this class's permissions instead of those of its callers.
 * Every method follows one pattern: it wraps the super call in a PrivilegedExceptionAction that
 * returns null, then unwraps any PrivilegedActionException.
 */
package wt.security;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

final class DesktopAccess_plugin extends DesktopAccess {
	void edit0(File file) throws WTSecurityException, IOException {
		try {
			AccessController.doPrivileged((PrivilegedExceptionAction<Void>) () -> {
				DesktopAccess_plugin.super.edit0(file);
				return null;
			});
		} catch (PrivilegedActionException ex) {
			// PrivilegedActionException only carries checked exceptions, and IOException is the
			// only checked one the super call declares, so the cause is rethrown as that;
			// WTSecurityException is unchecked and passes straight through.
			throw (IOException)ex.getCause();
		}
	}

	void mail0() throws WTSecurityException, IOException {
		try {
			AccessController.doPrivileged((PrivilegedExceptionAction<Void>) () -> {
				DesktopAccess_plugin.super.mail0();
				return null;
			});
		} catch (PrivilegedActionException ex) {
			throw (IOException)ex.getCause();
		}
	}

	void mail0(URI uri) throws WTSecurityException, IOException {
		try {
			AccessController.doPrivileged((PrivilegedExceptionAction<Void>) () -> {
				DesktopAccess_plugin.super.mail0(uri);
				return null;
			});
		} catch (PrivilegedActionException ex) {
			throw (IOException)ex.getCause();
		}
	}

	void open0(File file) throws WTSecurityException, IOException {
		try {
			AccessController.doPrivileged((PrivilegedExceptionAction<Void>) () -> {
				DesktopAccess_plugin.super.open0(file);
				return null;
			});
		} catch (PrivilegedActionException ex) {
			throw (IOException)ex.getCause();
		}
	}

	void print0(File file) throws IOException {
		try {
			AccessController.doPrivileged((PrivilegedExceptionAction<Void>) () -> {
				DesktopAccess_plugin.super.print0(file);
				return null;
			});
		} catch (PrivilegedActionException ex) {
			throw (IOException)ex.getCause();
		}
	}
}
