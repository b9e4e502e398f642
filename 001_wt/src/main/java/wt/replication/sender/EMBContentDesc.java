package wt.replication.sender;

import java.io.Serializable;

/**
 * What a content file of a unit dropped in a mailbox folder tells about itself: file name,
 * description, the path it was uploaded from and its unique federated ID.
 */
public class EMBContentDesc implements Serializable {
    /**
     * Fixed at 1, so a serialized description can still be read after fields are added. Removing
     * or retyping a field still breaks that.
     */
    static final long serialVersionUID = 1;

    private String fileName;
    private String description;
    private String path;
    /**
     * Any field may be null; nothing here checks or defaults them.
     */
    private String ufid;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getUfid() {
        return ufid;
    }

    public void setUfid(String ufid) {
        this.ufid = ufid;
    }
}
