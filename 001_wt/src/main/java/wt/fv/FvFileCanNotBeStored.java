/*
 * Exception raised for content that could not be stored in a file vault; its constructors pass a
 * cause, a resource bundle key with message arguments, or both on to ObjectStorageException.
 */
package wt.fv;

import wt.objectstorage.exception.ObjectStorageException;

/**
 * Raised when content cannot be stored in a file vault.
 */
public class FvFileCanNotBeStored extends ObjectStorageException {
	private static final long serialVersionUID = 1;

	public FvFileCanNotBeStored(Throwable cause) {
		super(cause);
	}

	public FvFileCanNotBeStored(String resource, String key, Object[] args) {
		super(resource, key, args);
	}

	public FvFileCanNotBeStored(Throwable cause, String resource, String key, Object[] args) {
		super(cause, resource, key, args);
	}
}
