package wt.fv.uploadtocache;

import java.io.Serializable;

/**
 * Describes a file uploaded to a content cache before it is stored with its holder.
 */
public class CachedContentDescriptor implements Serializable {
	private static final long serialVersionUID = 1L;

	private long fileSize;

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}
}
