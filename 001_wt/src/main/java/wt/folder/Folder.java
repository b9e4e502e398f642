package wt.folder;

/**
 * A folder: a cabinet or a sub folder, holding folder entries.
 */
public interface Folder extends CabinetBased {
}
