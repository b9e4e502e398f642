/*
 * Runs the file operations of the inherited FileAccess implementation inside
 * AccessController.doPrivileged, so the work uses this class's permissions rather than those of
 * the callers on the stack. These operations open streams, query and change files, look up paths,
 * and drive the AWT file dialog and the file chooser. Calls that can throw a checked exception use
 * PrivilegedExceptionAction and rethrow the PrivilegedActionException cause as the declared type.
 * The others use a plain PrivilegedAction. Unchecked exceptions such as WTSecurityException pass
 * through both kinds unchanged.
 */
package wt.security;

import java.awt.Component;
import java.awt.FileDialog;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.swing.filechooser.FileSystemView;

final class FileAccess_plugin extends FileAccess {
	FileInputStream getFileInputStream0(String f) throws WTSecurityException, FileNotFoundException {
		try {
			return AccessController.doPrivileged((PrivilegedExceptionAction<FileInputStream>) () -> FileAccess_plugin.super.getFileInputStream0(f));
		} catch (PrivilegedActionException e) {
			// FileNotFoundException is the only checked exception these input-stream overloads
			// declare, so it is the cause expected in the wrapper.
			throw (FileNotFoundException)e.getCause();
		}
	}

	FileInputStream getFileInputStream0(File f) throws WTSecurityException, FileNotFoundException {
		try {
			return AccessController.doPrivileged((PrivilegedExceptionAction<FileInputStream>) () -> FileAccess_plugin.super.getFileInputStream0(f));
		} catch (PrivilegedActionException e) {
			throw (FileNotFoundException)e.getCause();
		}
	}

	/**
	 * The FileDescriptor overloads declare no checked exception, so a plain PrivilegedAction is
	 * enough and there is nothing to unwrap.
	 */
	FileInputStream getFileInputStream0(FileDescriptor f) throws WTSecurityException {
		return AccessController.doPrivileged((PrivilegedAction<FileInputStream>) () -> FileAccess_plugin.super.getFileInputStream0(f));
	}

	FileOutputStream getFileOutputStream0(File f) throws WTSecurityException, IOException {
		try {
			return AccessController.doPrivileged((PrivilegedExceptionAction<FileOutputStream>) () -> FileAccess_plugin.super.getFileOutputStream0(f));
		} catch (PrivilegedActionException e) {
			throw (IOException)e.getCause();
		}
	}

	FileOutputStream getFileOutputStream0(FileDescriptor f) throws WTSecurityException {
		return AccessController.doPrivileged((PrivilegedAction<FileOutputStream>) () -> FileAccess_plugin.super.getFileOutputStream0(f));
	}

	/**
	 * Delegates with append set to false, so this path goes through the privileged two-argument
	 * overload below instead of wrapping the super call a second time.
	 */
	FileOutputStream getFileOutputStream0(String f) throws WTSecurityException, IOException {
		return getFileOutputStream0(f, false);
	}

	FileOutputStream getFileOutputStream0(String f, boolean append) throws WTSecurityException, IOException {
		try {
			return AccessController.doPrivileged((PrivilegedExceptionAction<FileOutputStream>) () -> FileAccess_plugin.super.getFileOutputStream0(f, append));
		} catch (PrivilegedActionException e) {
			throw (FileNotFoundException)e.getCause();
		}
	}

	boolean exists0(File f) throws WTSecurityException {
		// The Boolean returned by doPrivileged is auto-unboxed on return. It cannot be null,
		// because the overridden super method returns a primitive boolean that is boxed inside the
		// lambda; the same holds for the Long and Integer results below.
		return AccessController.doPrivileged((PrivilegedAction<Boolean>) () -> FileAccess_plugin.super.exists0(f));
	}

	String[] list0(File f) throws WTSecurityException {
		return AccessController.doPrivileged((PrivilegedAction<String[]>) () -> FileAccess_plugin.super.list0(f));
	}

	File[] listFiles0(File f) throws WTSecurityException {
		return AccessController.doPrivileged((PrivilegedAction<File[]>) () -> FileAccess_plugin.super.listFiles0(f));
	}

	boolean isFile0(File f) throws WTSecurityException {
		return AccessController.doPrivileged((PrivilegedAction<Boolean>) () -> FileAccess_plugin.super.isFile0(f));
	}

	boolean isDirectory0(File f) throws WTSecurityException {
		return AccessController.doPrivileged((PrivilegedAction<Boolean>) () -> FileAccess_plugin.super.isDirectory0(f));
	}

	long lastModified0(File f) throws WTSecurityException {
		return AccessController.doPrivileged((PrivilegedAction<Long>) () -> FileAccess_plugin.super.lastModified0(f));
	}

	long length0(File f) throws WTSecurityException {
		return AccessController.doPrivileged((PrivilegedAction<Long>) () -> FileAccess_plugin.super.length0(f));
	}

	boolean mkdir0(File f) throws WTSecurityException {
		return AccessController.doPrivileged((PrivilegedAction<Boolean>) () -> FileAccess_plugin.super.mkdir0(f));
	}

	boolean mkdirs0(File f) throws WTSecurityException {
		return AccessController.doPrivileged((PrivilegedAction<Boolean>) () -> FileAccess_plugin.super.mkdirs0(f));
	}

	boolean renameTo0(File f1, File f2) throws WTSecurityException {
		return AccessController.doPrivileged((PrivilegedAction<Boolean>) () -> FileAccess_plugin.super.renameTo0(f1, f2));
	}

	boolean delete0(File f) throws WTSecurityException {
		return AccessController.doPrivileged((PrivilegedAction<Boolean>) () -> FileAccess_plugin.super.delete0(f));
	}

	String getCanonicalPath0(File f) throws WTSecurityException, IOException {
		try {
			return AccessController.doPrivileged((PrivilegedExceptionAction<String>) () -> FileAccess_plugin.super.getCanonicalPath0(f));
		} catch (PrivilegedActionException e) {
			// Resolving a canonical path can fail with IOException, the only checked exception
			// declared, so that is the cause rethrown.
			throw (IOException)e.getCause();
		}
	}

	String getParent0(File f) throws WTSecurityException {
		return AccessController.doPrivileged((PrivilegedAction<String>) () -> FileAccess_plugin.super.getParent0(f));
	}

	File getParentDirectory0(FileSystemView fsv, File f) throws WTSecurityException {
		return AccessController.doPrivileged((PrivilegedAction<File>) () -> FileAccess_plugin.super.getParentDirectory0(fsv, f));
	}

	boolean canRead0(File f) throws WTSecurityException {
		return AccessController.doPrivileged((PrivilegedAction<Boolean>) () -> FileAccess_plugin.super.canRead0(f));
	}

	boolean canWrite0(File f) throws WTSecurityException {
		return AccessController.doPrivileged((PrivilegedAction<Boolean>) () -> FileAccess_plugin.super.canWrite0(f));
	}

	boolean fileEquals0(File f1, File f2) throws WTSecurityException {
		return AccessController.doPrivileged((PrivilegedAction<Boolean>) () -> FileAccess_plugin.super.fileEquals0(f1, f2));
	}

	void FileDialog_show0(FileDialog fd) throws WTSecurityException {
		// Actions with no result are typed Void and return null only to satisfy PrivilegedAction;
		// the super call itself is the whole body.
		AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
			FileAccess_plugin.super.FileDialog_show0(fd);
			return null;
		});
	}

	void FileDialog_setDirectory0(FileDialog fd, String dir) throws WTSecurityException {
		AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
			FileAccess_plugin.super.FileDialog_setDirectory0(fd, dir);
			return null;
		});
	}

	void FileDialog_setFile0(FileDialog fd, String file) throws WTSecurityException {
		AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
			FileAccess_plugin.super.FileDialog_setFile0(fd, file);
			return null;
		});
	}

	WTJFileChooser newJFileChooser0() throws WTSecurityException {
		// The chooser is created inside the block, so its construction runs with this class's
		// permissions as well.
		return AccessController.doPrivileged((PrivilegedAction<WTJFileChooser>) () -> FileAccess_plugin.super.newJFileChooser0());
	}

	WTJFileChooser newJFileChooser0(File f) throws WTSecurityException {
		return AccessController.doPrivileged((PrivilegedAction<WTJFileChooser>) () -> FileAccess_plugin.super.newJFileChooser0(f));
	}

	int JFileChooser_showDialog0(WTJFileChooser fc, Component p, String s) throws WTSecurityException {
		// Returns the int from the super dialog call, boxed by the lambda and unboxed here.
		return AccessController.doPrivileged((PrivilegedAction<Integer>) () -> FileAccess_plugin.super.JFileChooser_showDialog0(fc, p, s));
	}

	void JFileChooser_setCurrentDirectory0(WTJFileChooser fc, File f) throws WTSecurityException {
		AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
			FileAccess_plugin.super.JFileChooser_setCurrentDirectory0(fc, f);
			return null;
		});
	}

	void JFileChooser_setSelectedFile0(WTJFileChooser fc, File f) throws WTSecurityException {
		AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
			FileAccess_plugin.super.JFileChooser_setSelectedFile0(fc, f);
			return null;
		});
	}

	void JFileChooser_setSelectedFiles0(WTJFileChooser fc, File[] files) throws WTSecurityException {
		// The array reference is handed to the super call as given; this method makes no copy.
		AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
			FileAccess_plugin.super.JFileChooser_setSelectedFiles0(fc, files);
			return null;
		});
	}
}
