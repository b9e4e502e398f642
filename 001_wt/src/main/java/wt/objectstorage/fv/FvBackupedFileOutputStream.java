/*
 * Sends each written byte to the vault file and to every backup, through one FileOutputStream per
 * content file of the BackupedFile. For example, with a main file and two backups, write(bytes, 0,
 * 10) writes the same 10 bytes to all three files.
 */
package wt.objectstorage.fv;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import wt.fv.uploadtocache.BackupedFile;
import wt.objectstorage.ContentFile;

/**
 * Writes the same bytes to a vault file and to each of its backups.
 */
public class FvBackupedFileOutputStream extends OutputStream {

	private final List<OutputStream> outputs = new ArrayList<OutputStream>();

	/**
	 * append is passed to every file stream, so all copies are either extended or overwritten
	 * together.
	 */
	public FvBackupedFileOutputStream(BackupedFile file, boolean append) throws IOException {
		try {
			for (ContentFile contentFile : file.getContentFiles())
				outputs.add(new FileOutputStream(contentFile, append));
		} catch (IOException e) {
			// Closes the streams already opened before the failure, so none stays open when the
			// constructor throws.
			close();
			throw e;
		}
	}

	@Override
	public void write(int b) throws IOException {
		for (OutputStream output : outputs)
			output.write(b);
	}

	@Override
	public void write(byte[] bytes, int offset, int length) throws IOException {
		for (OutputStream output : outputs)
			output.write(bytes, offset, length);
	}

	@Override
	public void flush() throws IOException {
		for (OutputStream output : outputs)
			output.flush();
	}

	/**
	 * Tries to close every stream even after one fails, then rethrows the last failure it caught.
	 */
	@Override
	public void close() throws IOException {
		IOException failure = null;
		for (OutputStream output : outputs) {
			try {
				output.close();
			} catch (IOException e) {
				failure = e;
			}
		}
		if (failure != null)
			throw failure;
	}
}
