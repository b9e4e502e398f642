package wt.part;

import wt.fc.Persistable;

/**
 * A target that parts are exported to; the part service records the date a part was last exported
 * to each target.
 */
public interface PartExportTarget extends Persistable {
}
