package wt.objectstorage;

import java.io.InputStream;
import java.io.OutputStream;

import wt.fv.uploadtocache.BackupedFile;
import wt.objectstorage.exception.ObjectStorageException;

/**
 * Writes content streams to the files of an object store, and tells whether the last store met a
 * read or a write fault.
 */
public interface ContentFileWriter {

	public boolean isReadException() throws ObjectStorageException;

	public boolean isWriteException() throws ObjectStorageException;

	/**
	 * Stores the stream in the file and its backups and returns the number of bytes stored;
	 * progressCounter[0] advances as bytes are stored.
	 */
	public long storeStream(InputStream stream, BackupedFile file, long expectedSize, long[] progressCounter, int numberOfRetries, boolean append) throws ObjectStorageException;

	public long storeStream(InputStream stream, BackupedFile file, long expectedSize, long[] progressCounter, int numberOfRetries) throws ObjectStorageException;

	public OutputStream getOutputStream(BackupedFile file, boolean append) throws ObjectStorageException;

	/**
	 * Writes to one ContentFile, not to a BackupedFile and its backups.
	 */
	public long writeStream(InputStream stream, ContentFile targetFile) throws ObjectStorageException;
}
