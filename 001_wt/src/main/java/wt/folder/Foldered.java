package wt.folder;

import wt.util.WTPropertyVetoException;

/**
 * A cabinet based object that records where it is filed in its FolderingInfo: its cabinet and parent folder.
 */
public interface Foldered extends CabinetBased {

    public FolderingInfo getFolderingInfo();

    public void setFolderingInfo(FolderingInfo folderingInfo) throws WTPropertyVetoException;

    public CabinetReference getCabinet();

    public String getCabinetName();

    /**
     * Null when the object is filed directly in its cabinet rather than in a sub folder.
     */
    public SubFolderReference getParentFolder();
}
