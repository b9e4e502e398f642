package wt.security;

import java.awt.Desktop;
import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.net.URI;

/**
 * This class provides the access to the {@link Desktop} operations that hand a file or address
 * to the applications registered with the platform.
 */
public class DesktopAccess extends Access {
	/**
	 * Return the {@code DesktopAccess} instance and set its parent window.
	 *
	 * @param parentFrame parent window
	 * @return the instance, or {@code null} if none is available
	 */
	public static DesktopAccess getDesktopAccess(Frame parentFrame) {
		DesktopAccess instance = getAccessImpl(DesktopAccess.class);
		if (instance != null) {
			// The frame is set on the shared instance, so it stays in effect for all callers until
			// it is set again.
			instance.setParentFrame(parentFrame);
		}

		return instance;
	}

	/**
	 * Tells whether the desktop of this platform supports the action; no capability is needed to
	 * ask.
	 */
	public boolean isSupported(Desktop.Action action) {
		// isDesktopSupported is asked first, because getDesktop throws
		// UnsupportedOperationException on platforms without a desktop.
		return Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(action);
	}

	/**
	 * See {@link Desktop#open(File)}.
	 */
	public final void open(File file) throws WTSecurityException, IOException {
		// The public method is final and passes straight to open0, where the checks are made.
		open0(file);
	}

	void edit0(File file) throws WTSecurityException, IOException {
		// The editor the platform launches may change the file, so editing needs read, write and
		// exec.
		checkClass(file);
		checkAccess(Capability.FILE_READ, Capability.FILE_WRITE, Capability.EXEC);
		try {
			Desktop.getDesktop().edit(file);
		} catch (SecurityException e) {
			throw new WTSecurityException(e);
		}
	}

	void mail0() throws WTSecurityException, IOException {
		// Opening the mail client only launches an application, so exec is the one capability
		// needed.
		checkAccess(Capability.EXEC);
		try {
			Desktop.getDesktop().mail();
		} catch (SecurityException e) {
			throw new WTSecurityException(e);
		}
	}

	void mail0(URI uri) throws WTSecurityException, IOException {
		checkAccess(Capability.EXEC);
		try {
			Desktop.getDesktop().mail(uri);
		} catch (SecurityException e) {
			throw new WTSecurityException(e);
		}
	}

	void open0(File file) throws WTSecurityException, IOException {
		// checkClass runs before checkAccess, so a foreign File subclass is refused before any
		// permission dialog is shown.
		checkClass(file);
		checkAccess(Capability.FILE_READ, Capability.EXEC);
		try {
			Desktop.getDesktop().open(file);
		} catch (SecurityException e) {
			throw new WTSecurityException(e);
		}
	}

	void print0(File file) throws IOException {
		checkClass(file);
		// Printing reads the file and hands it to the printer.
		checkAccess(Capability.FILE_READ, Capability.PRINT);
		try {
			Desktop.getDesktop().print(file);
		} catch (SecurityException e) {
			throw new WTSecurityException(e);
		}
	}
}
