package wt.replication.unit;

import java.io.Serializable;

/**
 * One item listed in a unit's manifest: a metadata document or a content file of the unit, with
 * the URL it is downloaded from and its ufid.
 */
public class UnitContentSelectedData implements Serializable {
    /**
     * Kept at 1 so that serialized instances stay readable; change it only when the stored fields
     * change incompatibly.
     */
    static final long serialVersionUID = 1;

    private final String url;
    private final String fileName;
    private final String description;
    private final String uploadedFromPath;
    private final String ufid;

    /**
     * Every field is set once here and never changes afterwards; nulls are kept as given.
     */
    public UnitContentSelectedData(String url, String fileName, String description, String uploadedFromPath, String ufid) {
        this.url = url;
        this.fileName = fileName;
        this.description = description;
        this.uploadedFromPath = uploadedFromPath;
        this.ufid = ufid;
    }

    public String getUrl() {
        return url;
    }

    public String getFileName() {
        return fileName;
    }

    public String getDescription() {
        return description;
    }

    /** For a metadata document its descriptor, for a content file its stream id. */
    public String getUploadedFromPath() {
        return uploadedFromPath;
    }

    public String getUfid() {
        return ufid;
    }
}
