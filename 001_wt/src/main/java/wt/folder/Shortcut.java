package wt.folder;

/**
 * A folder entry that stands for another object, filed in a cabinet of its own.
 */
public interface Shortcut extends FolderEntry {

    /**
     * Shortcut does not extend CabinetBased, so it declares the cabinet reference itself.
     */
    public CabinetReference getCabinetReference();
}
