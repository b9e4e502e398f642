package wt.templateutil.components;

import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;

/** The checkbox cell of a row, disabled for the working copy of a checked out object. */
public class CheckedOutCopyDisabledCheckBoxCellComponent extends DisableableCheckBoxCellComponent {

    /**
     * Only a Workable can be a working copy, so every other object keeps its checkbox enabled.
     */
    protected boolean isDisabled(Object object) {
        return object instanceof Workable && WorkInProgressHelper.isWorkingCopy((Workable) object);
    }
}
