package wt.folder;

import wt.admin.DomainAdministered;
import wt.inf.container.WTContained;

/**
 * A folder: a cabinet or a sub folder, holding folder entries. It lives in a container and
 * belongs to an administrative domain.
 */
public interface Folder extends CabinetBased, WTContained, DomainAdministered {
}
