package wt.security;

import java.applet.Applet;
import java.applet.AppletStub;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

/**
 * This class provides the access to AWT operations that the platform guards: the system
 * clipboard and the stub of an applet.
 */
public class AWTAccess extends Access {
	Clipboard getSystemClipboard0() {
		// The system clipboard is shared with other applications, so reading or replacing its
		// contents needs the clipboard capability.
		checkAccess(Capability.CLIPBOARD);
		try {
			return Toolkit.getDefaultToolkit().getSystemClipboard();
		} catch (SecurityException e) {
			// A platform SecurityException is rethrown as WTSecurityException, so callers handle
			// one exception type for a refused operation.
			throw new WTSecurityException(e);
		}
	}

	/**
	 * The contents may come from the system clipboard, so reading them needs the clipboard
	 * capability too.
	 */
	Object getTransferData0(Transferable transferable, DataFlavor flavor) throws UnsupportedFlavorException, IOException, WTSecurityException {
		checkAccess(Capability.CLIPBOARD);
		try {
			return transferable.getTransferData(flavor);
		} catch (SecurityException e) {
			throw new WTSecurityException(e);
		}
	}

	/**
	 * The stub supplies an applet's parameters, code base and context, so replacing it is allowed
	 * only with every capability.
	 */
	void setAppletStub0(Applet applet, AppletStub stub) {
		checkAccess(Capability.ALL);
		try {
			applet.setStub(stub);
		} catch (SecurityException e) {
			throw new WTSecurityException(e);
		}
	}
}
