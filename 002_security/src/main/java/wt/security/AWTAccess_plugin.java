/*
 * Runs the clipboard, transfer-data and applet-stub operations of the inherited AWTAccess
 * implementation inside AccessController.doPrivileged blocks, so they execute with this class's
 * own permissions rather than those of every caller on the stack. Each override only wraps the
 * super call and hands back its result or exception.
 */
package wt.security;

import java.applet.Applet;
import java.applet.AppletStub;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

final class AWTAccess_plugin extends AWTAccess {
	Clipboard getSystemClipboard0() {
		return AccessController.doPrivileged((PrivilegedAction<Clipboard>) () -> AWTAccess_plugin.super.getSystemClipboard0());
	}

	Object getTransferData0(Transferable transferable, DataFlavor flavor) throws UnsupportedFlavorException, IOException, WTSecurityException {
		try {
			return AccessController.doPrivileged((PrivilegedExceptionAction<Object>) () -> AWTAccess_plugin.super.getTransferData0(transferable, flavor));
		} catch (PrivilegedActionException ex) {
			// UnsupportedFlavorException and IOException are the only checked exceptions the super
			// call declares, so the wrapped cause is one of these two; unchecked exceptions never
			// reach this catch.
			Throwable cause = ex.getCause();
			if (cause instanceof UnsupportedFlavorException) {
				throw (UnsupportedFlavorException)cause;
			}
			throw (IOException)cause;
		}
	}

	void setAppletStub0(Applet applet, AppletStub stub) {
		AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
			AWTAccess_plugin.super.setAppletStub0(applet, stub);
			return null;
		});
	}
}
