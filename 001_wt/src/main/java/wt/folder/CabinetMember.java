package wt.folder;

/**
 * A cabinet based object that is filed directly in a cabinet, not in a sub folder.
 */
public interface CabinetMember extends CabinetBased {
}
