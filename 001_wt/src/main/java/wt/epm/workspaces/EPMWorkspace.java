package wt.epm.workspaces;

import wt.fc.WTObject;
import wt.folder.Folder;

/**
 * A CAD workspace: the folder a user checks CAD documents out to.
 */
public class EPMWorkspace extends WTObject {
    static final long serialVersionUID = 1;

    /**
     * This is null until setFolder is called.
     */
    private Folder folder;

    public Folder getFolder() {
        return folder;
    }

    public void setFolder(Folder folder) {
        this.folder = folder;
    }
}
