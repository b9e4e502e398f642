/*
 * Extends JFileChooser so that directory setup, rescans and directory changes each first pass a
 * FileAccess capability check and then run inside a privileged block. Any SecurityException from
 * the Swing code is rethrown as WTSecurityException. All constructors end in one of the
 * two-argument super constructors, which call setup and then setCurrentDirectory, so building a
 * chooser already passes both the FILE_READ and the THREAD check.
 */
package wt.security;

import java.io.File;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileSystemView;

/**
 * {@link JFileChooser} associated with FileAccess capabilities.
 * 
 * <p>
 * The {@code HttpFileChooser} overrides methods of the base class
 * {@link JFileChooser} in order to implement the access restrictions.
 * 
 */
public class HttpFileChooser extends JFileChooser {
	private static final long serialVersionUID = 1L;
	/**
	 * Must stay static so that it is already set when the super constructor calls the overridden
	 * setup; an instance field would still be null at that point.
	 */
	private static final FileAccess access = FileAccess.getFileAccess();

	public HttpFileChooser() {
		this((File)null, (FileSystemView)null);
	}

	public HttpFileChooser(String currentDirectoryPath) {
		this(currentDirectoryPath, (FileSystemView)null);
	}

	public HttpFileChooser(File currentDirectory) {
		this(currentDirectory, (FileSystemView)null);
	}

	public HttpFileChooser(FileSystemView fsv) {
		this((File)null, fsv);
	}

	public HttpFileChooser(File currentDirectory, FileSystemView fsv) {
		super(currentDirectory, fsv);
	}

	public HttpFileChooser(String currentDirectoryPath, FileSystemView fsv) {
		super(currentDirectoryPath, fsv);
	}

	@Override
	protected void setup(final FileSystemView view){
		AccessController.doPrivileged((PrivilegedAction<Void>)() -> {
			access.checkAccess(Capability.FILE_READ);

			try {
				super.setup(view);
			} catch (SecurityException e) {
				throw new WTSecurityException(e);
			}
			return null;
		});
	}

	@Override
	public void rescanCurrentDirectory() {
		AccessController.doPrivileged((PrivilegedAction<Void>)() -> {
			access.checkAccess(Capability.THREAD);

			try {
				super.rescanCurrentDirectory();
			} catch (SecurityException e) {
				throw new WTSecurityException(e);
			}
			return null;
		});
	}

	@Override
	public void setCurrentDirectory(final File dir) {
		AccessController.doPrivileged((PrivilegedAction<Void>)() -> {
			access.checkAccess(Capability.THREAD);

			try {
				super.setCurrentDirectory(dir);
			} catch (SecurityException e) {
				throw new WTSecurityException(e);
			}
			return null;
		});
	}
}
