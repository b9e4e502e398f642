package wt.folder;

import wt.util.WTException;

/**
 * Raised when no folder has the path given.
 */
public class FolderNotFoundException extends WTException {
    static final long serialVersionUID = 1;

    public FolderNotFoundException(String resource, String key, Object[] inserts) {
        // The inserts fill the resource message; the folder service passes the path it was asked
        // for.
        super(resource, key, inserts);
    }
}
