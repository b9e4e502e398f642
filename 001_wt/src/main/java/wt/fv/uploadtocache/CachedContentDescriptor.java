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

	/** The id of the upload stream that carried the file. */
	private long streamId;

	/** The identity of the content (its file name). */
	private String contentIdentity;

	public long getStreamId() {
		return streamId;
	}

	public void setStreamId(long streamId) {
		this.streamId = streamId;
	}

	public String getContentIdentity() {
		return contentIdentity;
	}

	public void setContentIdentity(String contentIdentity) {
		this.contentIdentity = contentIdentity;
	}

	/**
	 * The descriptor in the string form that a form carries back to the server:
	 * "streamId:fileSize:contentIdentity", the identity URL-encoded.
	 */
	public String getEncodedCCD() {
		try {
			// For example, stream 42, size 1024 and identity "a b:c.txt" give
			// "42:1024:a+b%3Ac.txt". Encoding turns ':' into %3A, so only two separators remain. A
			// null identity leaves the string ending in ':'.
			return streamId + ":" + fileSize + ":" + (contentIdentity == null ? "" : java.net.URLEncoder.encode(contentIdentity, "UTF-8"));
		} catch (java.io.UnsupportedEncodingException e) {
			// Every Java platform supports UTF-8, so this is not expected to happen.
			throw new IllegalStateException(e);
		}
	}
}
