package wt.fv.uploadtocache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import wt.objectstorage.ContentFile;

/**
 * A content file together with its backup copies: the first file is the content file proper,
 * the others are written alongside it.
 */
public class BackupedFile {

	private final List<ContentFile> contentFiles;

	public BackupedFile(ContentFile... contentFiles) {
		// Copied into an ArrayList, so the list can grow and does not share the caller's array.
		this.contentFiles = new ArrayList<ContentFile>(Arrays.asList(contentFiles));
	}

	public List<ContentFile> getContentFiles() {
		return contentFiles;
	}

	public ContentFile getFirstContentFile() {
		// Throws IndexOutOfBoundsException when no file was given.
		return contentFiles.get(0);
	}

	public String getAbsolutePath() {
		return getFirstContentFile().getAbsolutePath();
	}

	/** Deletes the file and its backups; true when all are gone. */
	public boolean delete() {
		boolean deleted = true;
		// "&=" evaluates every file, so each delete is tried even after one fails; a file that is
		// already missing counts as deleted.
		for (ContentFile file : contentFiles)
			deleted &= !file.exists() || file.delete();
		return deleted;
	}
}
