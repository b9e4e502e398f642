package wt.security;

import java.awt.Component;
import java.awt.FileDialog;
import java.awt.Frame;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileSystemView;

/**
 * This class provides the access to file operations: streams on files, queries and changes of
 * {@link File} objects, and the file dialogs and choosers through which a user picks files.
 * Reading needs {@link Capability#FILE_READ}, creating or changing needs
 * {@link Capability#FILE_WRITE} and deleting needs {@link Capability#FILE_DELETE}.
 */
public class FileAccess extends Access {
	/**
	 * Return the {@code FileAccess} instance and set its parent window.
	 *
	 * @param parentFrame parent window
	 * @return the instance, or {@code null} if none is available
	 */
	public static FileAccess getFileAccess(Frame parentFrame) {
		FileAccess instance = getAccessImpl(FileAccess.class);
		if (instance != null) {
			instance.setParentFrame(parentFrame);
		}

		return instance;
	}

	/**
	 * Return the {@code FileAccess} instance without a parent window.
	 */
	public static FileAccess getFileAccess() {
		// With no parent frame, the permission dialogs have no owner window.
		return getFileAccess(null);
	}

	/**
	 * See {@link File#listFiles()}.
	 */
	public final File[] listFiles(File f) throws WTSecurityException {
		// Each public final method passes to its 0-suffixed method, where the checks are made.
		return listFiles0(f);
	}

	/**
	 * See {@link File#isFile()}.
	 */
	public final boolean isFile(File f) throws WTSecurityException {
		return isFile0(f);
	}

	/**
	 * See {@link File#isDirectory()}.
	 */
	public final boolean isDirectory(File f) throws WTSecurityException {
		return isDirectory0(f);
	}

	/**
	 * See {@link FileSystemView#getParentDirectory(File)}.
	 */
	public final File getParentDirectory(FileSystemView fsv, File f) throws WTSecurityException {
		return getParentDirectory0(fsv, f);
	}

	/**
	 * Shows the chooser's dialog; see {@link JFileChooser#showDialog(Component, String)}.
	 *
	 * @return the chooser's return state, for example {@link JFileChooser#APPROVE_OPTION}
	 */
	public final int JFileChooser_showDialog(WTJFileChooser fc, Component p, String s) throws WTSecurityException {
		return JFileChooser_showDialog0(fc, p, s);
	}

	/**
	 * See {@link JFileChooser#setCurrentDirectory(File)}.
	 */
	public final void JFileChooser_setCurrentDirectory(WTJFileChooser fc, File f) throws WTSecurityException {
		JFileChooser_setCurrentDirectory0(fc, f);
	}

	/**
	 * See {@link JFileChooser#setSelectedFile(File)}.
	 */
	public final void JFileChooser_setSelectedFile(WTJFileChooser fc, File f) throws WTSecurityException {
		JFileChooser_setSelectedFile0(fc, f);
	}

	/**
	 * A String path needs no checkClass, because String is a platform class.
	 */
	FileInputStream getFileInputStream0(String f) throws WTSecurityException, FileNotFoundException {
		checkAccess(Capability.FILE_READ);
		try {
			return new FileInputStream(f);
		} catch (SecurityException e) {
			throw new WTSecurityException(e);
		}
	}

	FileInputStream getFileInputStream0(File f) throws WTSecurityException, FileNotFoundException {
		checkClass(f);
		checkAccess(Capability.FILE_READ);
		try {
			return new FileInputStream(f);
		} catch (SecurityException e) {
			throw new WTSecurityException(e);
		}
	}

	/**
	 * A file descriptor is already open, so only the capability is checked.
	 */
	FileInputStream getFileInputStream0(FileDescriptor f) throws WTSecurityException {
		checkAccess(Capability.FILE_READ);
		try {
			return new FileInputStream(f);
		} catch (SecurityException e) {
			throw new WTSecurityException(e);
		}
	}

	FileOutputStream getFileOutputStream0(File f) throws WTSecurityException, IOException {
		checkClass(f);
		checkAccess(Capability.FILE_WRITE);
		try {
			return new FileOutputStream(f);
		} catch (SecurityException e) {
			throw new WTSecurityException(e);
		}
	}

	FileOutputStream getFileOutputStream0(FileDescriptor f) throws WTSecurityException {
		checkAccess(Capability.FILE_WRITE);
		try {
			return new FileOutputStream(f);
		} catch (SecurityException e) {
			throw new WTSecurityException(e);
		}
	}

	FileOutputStream getFileOutputStream0(String f, boolean append) throws WTSecurityException, IOException {
		// Appending still changes the file, so it needs write, the same as overwriting.
		checkAccess(Capability.FILE_WRITE);
		try {
			return new FileOutputStream(f, append);
		} catch (SecurityException e) {
			throw new WTSecurityException(e);
		}
	}

	boolean exists0(File f) throws WTSecurityException {
		checkClass(f);
		checkAccess(Capability.FILE_READ);
		try {
			return f.exists();
		} catch (SecurityException e) {
			throw new WTSecurityException(e);
		}
	}

	String[] list0(File f) throws WTSecurityException {
		checkClass(f);
		checkAccess(Capability.FILE_READ);
		try {
			// File.list returns null when f is not a directory or cannot be read.
			return f.list();
		} catch (SecurityException e) {
			throw new WTSecurityException(e);
		}
	}

	File[] listFiles0(File f) throws WTSecurityException {
		checkClass(f);
		checkAccess(Capability.FILE_READ);
		try {
			return f.listFiles();
		} catch (SecurityException e) {
			throw new WTSecurityException(e);
		}
	}

	boolean isFile0(File f) throws WTSecurityException {
		checkClass(f);
		checkAccess(Capability.FILE_READ);
		try {
			return f.isFile();
		} catch (SecurityException e) {
			throw new WTSecurityException(e);
		}
	}

	boolean isDirectory0(File f) throws WTSecurityException {
		checkClass(f);
		checkAccess(Capability.FILE_READ);
		try {
			return f.isDirectory();
		} catch (SecurityException e) {
			throw new WTSecurityException(e);
		}
	}

	long lastModified0(File f) throws WTSecurityException {
		checkClass(f);
		checkAccess(Capability.FILE_READ);
		try {
			// File.lastModified returns 0 when the file does not exist or cannot be read, and
			// length0 does the same.
			return f.lastModified();
		} catch (SecurityException e) {
			throw new WTSecurityException(e);
		}
	}

	long length0(File f) throws WTSecurityException {
		checkClass(f);
		checkAccess(Capability.FILE_READ);
		try {
			return f.length();
		} catch (SecurityException e) {
			throw new WTSecurityException(e);
		}
	}

	boolean mkdir0(File f) throws WTSecurityException {
		checkClass(f);
		checkAccess(Capability.FILE_WRITE);
		try {
			// mkdir returns false without throwing when the directory exists or its parent is
			// missing.
			return f.mkdir();
		} catch (SecurityException e) {
			throw new WTSecurityException(e);
		}
	}

	boolean mkdirs0(File f) throws WTSecurityException {
		checkClass(f);
		checkAccess(Capability.FILE_WRITE);
		try {
			return f.mkdirs();
		} catch (SecurityException e) {
			throw new WTSecurityException(e);
		}
	}

	/**
	 * The source name disappears, so a rename needs the delete capability besides write.
	 */
	boolean renameTo0(File f1, File f2) throws WTSecurityException {
		checkClass(f1);
		checkClass(f2);
		checkAccess(Capability.FILE_WRITE, Capability.FILE_DELETE);
		try {
			// renameTo reports failure by returning false; whether it can move a file across file
			// systems depends on the platform.
			return f1.renameTo(f2);
		} catch (SecurityException e) {
			throw new WTSecurityException(e);
		}
	}

	boolean delete0(File f) throws WTSecurityException {
		checkClass(f);
		checkAccess(Capability.FILE_DELETE);
		try {
			return f.delete();
		} catch (SecurityException e) {
			throw new WTSecurityException(e);
		}
	}

	String getCanonicalPath0(File f) throws WTSecurityException, IOException {
		checkClass(f);
		checkAccess(Capability.FILE_READ);
		try {
			return f.getCanonicalPath();
		} catch (SecurityException e) {
			throw new WTSecurityException(e);
		}
	}

	String getParent0(File f) throws WTSecurityException {
		checkClass(f);
		checkAccess(Capability.FILE_READ);
		try {
			// getParent works on the path string alone and returns null when the path has no
			// parent part.
			return f.getParent();
		} catch (SecurityException e) {
			throw new WTSecurityException(e);
		}
	}

	File getParentDirectory0(FileSystemView fsv, File f) throws WTSecurityException {
		checkClass(f);
		checkAccess(Capability.FILE_READ);
		try {
			return fsv.getParentDirectory(f);
		} catch (SecurityException e) {
			throw new WTSecurityException(e);
		}
	}

	boolean canRead0(File f) throws WTSecurityException {
		checkClass(f);
		checkAccess(Capability.FILE_READ);
		try {
			return f.canRead();
		} catch (SecurityException e) {
			throw new WTSecurityException(e);
		}
	}

	boolean canWrite0(File f) throws WTSecurityException {
		checkClass(f);
		// canWrite only asks about the file, so read is enough.
		checkAccess(Capability.FILE_READ);
		try {
			return f.canWrite();
		} catch (SecurityException e) {
			throw new WTSecurityException(e);
		}
	}

	/**
	 * Two files are equal when they name the same absolute path; resolving a relative path reads
	 * the current directory.
	 */
	boolean fileEquals0(File f1, File f2) throws WTSecurityException {
		checkClass(f1);
		checkClass(f2);
		checkAccess(Capability.FILE_READ);
		try {
			// getAbsoluteFile does not resolve links or "..", so two paths to the same file
			// through different spellings compare unequal.
			return f1.getAbsoluteFile().equals(f2.getAbsoluteFile());
		} catch (SecurityException e) {
			throw new WTSecurityException(e);
		}
	}

	/**
	 * A save dialog lets the user name a file to write, an open dialog a file to read.
	 */
	void FileDialog_show0(FileDialog fd) throws WTSecurityException {
		// The dialog's mode decides the capability: saving needs write, and any other mode needs
		// read.
		checkAccess(fd.getMode() == FileDialog.SAVE ? Capability.FILE_WRITE : Capability.FILE_READ);
		try {
			fd.setVisible(true);
		} catch (SecurityException e) {
			throw new WTSecurityException(e);
		}
	}

	/**
	 * Setting the directory or file only preselects a name, so read is enough.
	 */
	void FileDialog_setDirectory0(FileDialog fd, String dir) throws WTSecurityException {
		checkAccess(Capability.FILE_READ);
		try {
			fd.setDirectory(dir);
		} catch (SecurityException e) {
			throw new WTSecurityException(e);
		}
	}

	void FileDialog_setFile0(FileDialog fd, String file) throws WTSecurityException {
		checkAccess(Capability.FILE_READ);
		try {
			fd.setFile(file);
		} catch (SecurityException e) {
			throw new WTSecurityException(e);
		}
	}

	WTJFileChooser newJFileChooser0() throws WTSecurityException {
		checkAccess(Capability.FILE_READ);
		try {
			// The chooser is given this access, so its own operations can come back through these
			// checks.
			return new WTJFileChooser(this);
		} catch (SecurityException e) {
			throw new WTSecurityException(e);
		}
	}

	WTJFileChooser newJFileChooser0(File f) throws WTSecurityException {
		checkClass(f);
		checkAccess(Capability.FILE_READ);
		try {
			return new WTJFileChooser(this, f);
		} catch (SecurityException e) {
			throw new WTSecurityException(e);
		}
	}

	/**
	 * A save dialog needs the write capability, any other dialog the read capability. The dialog
	 * is shown by the chooser's own JFileChooser code, not by its overriding method, which would
	 * come back here.
	 */
	int JFileChooser_showDialog0(WTJFileChooser fc, Component p, String s) throws WTSecurityException {
		checkAccess(fc.getDialogType() == JFileChooser.SAVE_DIALOG ? Capability.FILE_WRITE : Capability.FILE_READ);
		try {
			return fc.showDialog(p, s, true);
		} catch (SecurityException e) {
			throw new WTSecurityException(e);
		}
	}

	void JFileChooser_setCurrentDirectory0(WTJFileChooser fc, File f) throws WTSecurityException {
		checkClass(f);
		checkAccess(Capability.FILE_READ);
		try {
			// As in showDialog0, the extra true argument runs the chooser's JFileChooser code and
			// does not come back here.
			fc.setCurrentDirectory(f, true);
		} catch (SecurityException e) {
			throw new WTSecurityException(e);
		}
	}

	void JFileChooser_setSelectedFile0(WTJFileChooser fc, File f) throws WTSecurityException {
		checkClass(f);
		checkAccess(Capability.FILE_READ);
		try {
			fc.setSelectedFile(f, true);
		} catch (SecurityException e) {
			throw new WTSecurityException(e);
		}
	}

	/**
	 * JFileChooser selects the first file through setSelectedFile, which comes back through this
	 * access.
	 */
	void JFileChooser_setSelectedFiles0(WTJFileChooser fc, File[] files) throws WTSecurityException {
		checkAccess(Capability.FILE_READ);
		try {
			fc.setSelectedFiles(files);
		} catch (SecurityException e) {
			throw new WTSecurityException(e);
		}
	}
}
