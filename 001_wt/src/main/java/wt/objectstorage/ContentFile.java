package wt.objectstorage;

import java.io.File;

/**
 * A file of an object store that holds content.
 */
public class ContentFile extends File {
	private static final long serialVersionUID = 1;

	/**
	 * Adds no state to File; the path is resolved exactly as File resolves it.
	 */
	public ContentFile(String path) {
		super(path);
	}

	public ContentFile(File directory, String name) {
		super(directory, name);
	}
}
