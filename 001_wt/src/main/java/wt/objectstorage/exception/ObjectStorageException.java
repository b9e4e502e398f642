package wt.objectstorage.exception;

import wt.util.WTException;

/**
 * Raised when content cannot be written to or read from an object store.
 */
public class ObjectStorageException extends WTException {
	private static final long serialVersionUID = 1;

	public ObjectStorageException(Throwable cause) {
		super(cause);
	}

	/**
	 * resource and key name the localized message; args are its inserts.
	 */
	public ObjectStorageException(String resource, String key, Object[] args) {
		super(resource, key, args);
	}

	/**
	 * The cause is kept alongside the localized message.
	 */
	public ObjectStorageException(Throwable cause, String resource, String key, Object[] args) {
		super(cause, resource, key, args);
	}
}
