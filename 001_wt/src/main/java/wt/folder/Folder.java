package wt.folder;

import wt.admin.DomainAdministered;
import wt.inf.container.WTContained;
import wt.ownership.Ownable;

/**
 * A folder: a cabinet or a sub folder, holding folder entries. It lives in a container and
 * belongs to an administrative domain and has an owner (a personal cabinet: its user).
 */
public interface Folder extends CabinetBased, WTContained, DomainAdministered, Ownable {
}
