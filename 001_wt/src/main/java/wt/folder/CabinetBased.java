package wt.folder;

/**
 * A folder entry that lives in a cabinet, directly or through folders; its location is the path of the folder holding it.
 */
public interface CabinetBased extends FolderEntry {

    /**
     * Null when the object is not filed yet, as with getLocation below.
     */
    public String getFolderPath();

    public String getLocation();

    /**
     * The cabinet holding the object, whether directly or through sub folders.
     */
    public CabinetReference getCabinetReference();
}
