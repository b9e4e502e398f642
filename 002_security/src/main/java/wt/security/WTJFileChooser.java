package wt.security;

import java.awt.Component;
import java.io.File;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileSystemView;

public class WTJFileChooser extends JFileChooser {

    private static final long serialVersionUID = 1L;

    /**
     * One shared view serves every chooser built with the default constructors.
     */
    private static final FileSystemView defaultFSV = WTFileSystemView.getFileSystemView();

    /**
     * Transient, so it is null after deserialization and refetched lazily by getFileAccess.
     */
    private transient FileAccess access;

	public WTJFileChooser() {
		this((File) null, defaultFSV);
	}

	public WTJFileChooser(String currentDirectoryPath) {
		this(currentDirectoryPath, defaultFSV);
	}

	public WTJFileChooser(File currentDirectory) {
		this(currentDirectory, defaultFSV);
	}

	/**
	 * Uses the FileAccess returned by FileAccess.getFileAccess().
	 * 
	 */
	public WTJFileChooser(String currentDirectoryPath, FileSystemView fsv) {
		this(FileAccess.getFileAccess(), currentDirectoryPath, fsv);
	}

	public WTJFileChooser(File currentDirectory, FileSystemView fsv) {
		this(FileAccess.getFileAccess(), currentDirectory, fsv);
	}

	protected WTJFileChooser(FileAccess access) {
		this(access, (File) null, defaultFSV);
	}

	protected WTJFileChooser(FileAccess access, File currentDirectory) {
		this(access, currentDirectory, defaultFSV);
	}

	private WTJFileChooser(FileAccess access, String currentDirectoryPath, FileSystemView fsv) {
		super(currentDirectoryPath, fsv);
		this.access = access;
	}

	private WTJFileChooser(FileAccess access, File currentDirectory, FileSystemView fsv) {
		super(currentDirectory, fsv);
		this.access = access;
	}

	/**
	 * Pop-up an open dialog through the
	 * wt.security.FileAccess instance associated with this object.
	 *
	 */
	@Override
	public int showOpenDialog(Component parent) {
		setDialogType(JFileChooser.OPEN_DIALOG);
		return getFileAccess().JFileChooser_showDialog(this, parent, null);
	}

	/**
	 * Pop-up a save dialog through the
	 * wt.security.FileAccess instance associated with this object.
	 *
	 */
	@Override
	public int showSaveDialog(Component parent) {
		setDialogType(JFileChooser.SAVE_DIALOG);
		return getFileAccess().JFileChooser_showDialog(this, parent, null);
	}

	/**
	 * Pop-up a dialog through the
	 * wt.security.FileAccess instance associated with this object.
	 *
	 */
	@Override
	public int showDialog(Component parent, String approveButtonText) {
		return getFileAccess().JFileChooser_showDialog(this, parent, approveButtonText);
	}

	/**
	 * Pop-up a dialog either through the wt.security.FileAccess object (useSuper = false)
	 * or the super object (useSuper = true).
	 *
	 * @param useSuper if true, invokes super.showDialog(component, approveButtontext); otherwise invokes this.showDialog(component, approveButtontext)
	 * @see #showDialog(Component, String)
	 */
	protected int showDialog(Component parent, String approveButtonText, boolean useSuper) {
		return useSuper?
			super.showDialog(parent, approveButtonText) : 
			getFileAccess().JFileChooser_showDialog(this, parent, approveButtonText);
	}

	/**
	 * Set the selected file using the wt.security.FileAccess object associated with this object.
	 *
	 */
	@Override
	public void setSelectedFile(File file) {
		getFileAccess().JFileChooser_setSelectedFile(this, file);
	}

	/**
	 * Set the selected file using either the wt.security.FileAccess object (useSuper = false)
	 * or the super object (useSuper = true).
	 *
	 * @param useSuper if true, invokes super.setSelectedFile(file); otherwise invokes this.setSelectedFile(file)
	 */
	protected void setSelectedFile(File file, boolean useSuper) {
		if (useSuper) super.setSelectedFile(file); else getFileAccess().JFileChooser_setSelectedFile(this, file);
	}

	/**
	 * Set the current directory using the wt.security.FileAccess object associated with this object.
	 *
	 */
	@Override
	public void setCurrentDirectory(File file) {
		FileAccess fileAccess = getFileAccess();
		// JFileChooser's constructor calls this before the field is set; skipping then avoids
		// calling into FileAccess during super construction.
		if (fileAccess != null) {
			fileAccess.JFileChooser_setCurrentDirectory(this, file);
		}
	}

	/*
	 * Set the current directory using either the wt.security.FileAccess object (useSuper = false)
	 * or the super object (useSuper = true).
	 *
	 * @param useSuper if true, invokes super.setCurrentDirectory(file); otherwise invokes this.setCurrentDirectory(file)
	 * 
	 */
	protected void setCurrentDirectory(File file, boolean useSuper) {
		if (useSuper) super.setCurrentDirectory(file); else getFileAccess().JFileChooser_setCurrentDirectory(this, file);
	}

	/**
	 * Set the FileSystemView using the wt.security.FileAccess object associated with this object.
	 *
	 * @see wt.security.WTFileSystemView
	 * @see javax.swing.JFileChooser#setFileSystemView(FileSystemView)
	 */
	@Override
	public void setFileSystemView(FileSystemView fileSystemView) {
		// Any other view is wrapped so file operations go through the access checks.
		if (!(fileSystemView instanceof WTFileSystemView)) {
			fileSystemView = new WTFileSystemView(fileSystemView, getFileAccess());
		}
		super.setFileSystemView(fileSystemView);
		// Shell folders are enabled only when the underlying view is the platform default.
		if (WTFileSystemView.isFileSystemViewDefault(fileSystemView)) {
			putClientProperty("FileChooser.useShellFolder", Boolean.TRUE);
		}
	}

	/**
	 * Set up the JFileChooser with an access check
	 *
	 * @see javax.swing.JFileChooser#setup(FileSystemView)
	 */
	@Override
	protected void setup(FileSystemView view) {
		AccessController.doPrivileged(
			(PrivilegedAction<Void>) () -> {
				getFileAccess().checkAccess(Capability.FILE_READ);
				try {
					super.setup(view);
					return(null);
				} catch (java.lang.SecurityException se) {
					throw new WTSecurityException(se);
				}
			}
		);
	}

	/**
	 * Set the file filter for the dialog with an access check
	 *
	 * @see javax.swing.JFileChooser#setFileFilter
	 */
	@Override
	public void setFileFilter(FileFilter filter) {
		AccessController.doPrivileged(
			(PrivilegedAction<Void>) () -> {
				// Setting a filter may start background file loading, hence the THREAD capability.
				getFileAccess().checkAccess(Capability.THREAD);
				try {
					super.setFileFilter(filter);
					return(null);
				} catch (java.lang.SecurityException se) {
					throw new WTSecurityException(se);
				}
			}
		);
	}

	/**
	 * Determine if a file is traversable with an access check
	 *
	 * @see javax.swing.JFileChooser#isTraversable(File)
	 */
	@Override
	public boolean isTraversable(File f) {
		return AccessController.doPrivileged(
			(PrivilegedAction<Boolean>) () -> {
				getFileAccess().checkAccess(Capability.FILE_READ);
				try {
					return super.isTraversable(f);
				} catch (java.lang.SecurityException se) {
					throw new WTSecurityException(se);
				}
			}
		);
	}



	// wt.security.FileAccess object associated with this object
	// the field may be null during construction or after deserialization
	private FileAccess getFileAccess() {
		// Lazily fetches the default FileAccess when the field is unset, whether from construction
		// or deserialization.
		if (access == null) access = FileAccess.getFileAccess();
		return access;
	}
}
