package wt.folder;

import wt.admin.DomainAdministered;
import wt.fc.Persistable;

/**
 * An object that can be placed in a folder or cabinet; it is known there by its name.
 */
public interface FolderEntry extends Persistable, DomainAdministered {

    /**
     * The name is the last step of the entry's folder path.
     */
    public String getName();
}
