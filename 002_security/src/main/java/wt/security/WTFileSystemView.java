package wt.security;

import java.io.File;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;

import javax.swing.filechooser.FileSystemView;

public class WTFileSystemView extends FileSystemView {

	private final FileSystemView wrappedView;
	private final FileAccess fileAccess;

	/**
	 * Creates a new FileSystemView using the default wrapped view and FileAccess
	 * @see #WTFileSystemView(FileSystemView, FileAccess)
	 */
	public WTFileSystemView() {
		this(null, null);
	}

	/**
	 * Creates a new WTFileSystemView
	 * 
	 * @param wrappedFileSystemView  the FileSystemView to wrap;
	 *    if {@code null}, the result of {@code FileSystemView.getFileSystemView()} is used
	 * @param fileAccess  the FileAccess used for access checks;
	 *    if {@code null}, the result of {@code FileAccess.getFileAccess(null)} is used
	 */
	public WTFileSystemView(FileSystemView wrappedFileSystemView, FileAccess fileAccess) {
		this.wrappedView = wrappedFileSystemView != null? wrappedFileSystemView : FileSystemView.getFileSystemView();
		this.fileAccess = fileAccess != null? fileAccess : FileAccess.getFileAccess(null);
	}

	public static FileSystemView getFileSystemView() {
		return new WTFileSystemView();
	}

	/**
	 * A WTFileSystemView is compared by the view it wraps, so wrapping the platform default still
	 * counts as default.
	 */
	static boolean isFileSystemViewDefault(FileSystemView fsv) {
		if (fsv == null) return false;
		FileSystemView toCompare = fsv instanceof WTFileSystemView? ((WTFileSystemView) fsv).wrappedView : fsv;
		return toCompare.equals(FileSystemView.getFileSystemView());
	}

	@Override
	public boolean isRoot(File f) {
		return AccessController.doPrivileged(
			(PrivilegedAction<Boolean>) () -> {
				fileAccess.checkAccess(Capability.FILE_READ);
				try {
					return wrappedView.isRoot(f);
				} catch (java.lang.SecurityException se) {
					throw new WTSecurityException(se);
				}
			}
		);
	}

	/**
	 * Create a new folder in the given directory
	 *
	 */
	@Override
	public File createNewFolder(File containingDir) throws IOException {
		try {
			return AccessController.doPrivileged(
				(PrivilegedExceptionAction<File>) () -> {
					fileAccess.checkAccess(Capability.FILE_READ, Capability.FILE_WRITE);
					try {
						return wrappedView.createNewFolder(containingDir);
					} catch (java.lang.SecurityException se) {
						throw new WTSecurityException(se);
					}
				}
			);
		} catch (PrivilegedActionException pae) {
			// The action only throws IOException as a checked exception, so the cast holds.
			throw (IOException)pae.getException();
		}
	}

	@Override
	public boolean isHiddenFile(File f) {
		return AccessController.doPrivileged(
			(PrivilegedAction<Boolean>) () -> {
				fileAccess.checkAccess(Capability.FILE_READ);
				try {
					return wrappedView.isHiddenFile(f);
				} catch (java.lang.SecurityException se) {
					throw new WTSecurityException(se);
				}
			}
		);
	}

	/**
	 * Return array of roots on system
	 */
	@Override
	public File[] getRoots() {
		// No access check here; the call goes straight to the wrapped view.
		return wrappedView.getRoots();
	}

	/**
	 * Return home directory
	 */
	@Override
	public File getHomeDirectory() {
		return wrappedView.getHomeDirectory();
	}

	@Override
	public File createFileObject(File dir, String filename) {
		return wrappedView.createFileObject(dir, filename);
	}

	/*
	 * Lists the directory through fileAccess.listFiles(dir),
	 * so the listing is subject to the checks of the FileAccess.
	 * @see javax.swing.filechooser.FileSystemView#getFiles(File dir, boolean useFileHiding)
	 */
	@Override
	public File[] getFiles(File dir, boolean useFileHiding) {
		// Listing goes through fileAccess rather than the wrapped view so access rules apply; a
		// null listing yields an empty array.
		final File[] files = fileAccess.listFiles(dir);

		if (files == null) {
			return new File[0];
		}

		final ArrayList<File> result = new ArrayList<File>(files.length);

		for (File f : files) {
			// Entries that are neither file nor directory by fileAccess are left out.
			if (fileAccess.isFile(f) || fileAccess.isDirectory(f))
				if (!useFileHiding || !isHiddenFile(f))
					result.add(f);
		}

		return(result.toArray(new File[result.size()]));
	}

	@Override
	public File getParentDirectory(File dir) {
		return fileAccess.getParentDirectory(wrappedView, dir);
	}
}
