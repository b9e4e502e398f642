/*
 * Builds references to SubFolder objects: each factory creates a reference and initializes it with
 * nothing, with a folder, or with an object identifier.
 */
package wt.folder;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.util.WTException;

/**
 * A reference to a SubFolder.
 */
public class SubFolderReference extends ObjectReference {
    static final long serialVersionUID = 1;

    public static SubFolderReference newSubFolderReference() throws WTException {
        SubFolderReference reference = new SubFolderReference();
        reference.initialize();
        return reference;
    }

    /**
     * The reference is initialized from the given folder, so it points at that object.
     */
    public static SubFolderReference newSubFolderReference(SubFolder object) throws WTException {
        SubFolderReference reference = new SubFolderReference();
        reference.initialize(object);
        return reference;
    }

    public static SubFolderReference newSubFolderReference(ObjectIdentifier oid) throws WTException {
        SubFolderReference reference = new SubFolderReference();
        reference.initialize(oid);
        return reference;
    }
}
