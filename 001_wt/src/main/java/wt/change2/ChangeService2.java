package wt.change2;

import wt.folder.Folder;
import wt.method.RemoteInterface;
import wt.util.WTException;

/**
 * The remote interface of the change management service.
 */
@RemoteInterface
public interface ChangeService2 {

    /**
     * Returns the folder the objects of the change item (its workflow, its related changes) are
     * filed in.
     */
    public Folder getRelevantFolder(ChangeItemIfc changeItem) throws WTException;
}
