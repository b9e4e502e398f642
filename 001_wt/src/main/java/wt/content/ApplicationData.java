package wt.content;

import wt.util.WTPropertyVetoException;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;

/**
 * Content that is a file uploaded to the server, by its file name.
 */
public class ApplicationData extends ContentItem {

    static final long serialVersionUID = 1L;

    private String fileName;

    /**
     * A public no-argument constructor is needed so that externalization can recreate the object
     * before readExternal runs.
     */
    public ApplicationData() {
    }

    /** A new file content item for the holder; it is added to the holder by the content service. */
    public static ApplicationData newApplicationData(ContentHolder holder) throws WTException {
        ApplicationData data = new ApplicationData();
        data.initialize();
        return data;
    }

    /** The size of the file in bytes, as given when it is uploaded (not a column of its own). */
    private long fileSize;

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) throws WTPropertyVetoException {
        this.fileName = fileName;
    }

    /** A free description of the file (the replication manifest marks its items by it). */
    private String description;

    /** The path the file was uploaded from. */
    private String uploadedFromPath;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) throws WTPropertyVetoException {
        this.description = description;
    }

    public String getUploadedFromPath() {
        return uploadedFromPath;
    }

    public void setUploadedFromPath(String uploadedFromPath) throws WTPropertyVetoException {
        this.uploadedFromPath = uploadedFromPath;
    }

    /**
     * The writes must match readExternal in count and order. fileSize, checksum, format and the
     * shared stream are not written, so the receiving side gets zero or null for them.
     */
    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(fileName);
        output.writeObject(description);
        output.writeObject(uploadedFromPath);
    }

    /**
     * Reads in the same order as writeExternal writes; if the orders differ, the strings land in
     * the wrong fields.
     */
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        fileName = (String) input.readObject();
        description = (String) input.readObject();
        uploadedFromPath = (String) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        // These column names must match those read in readExternal below.
        output.setString("fileName", fileName);
        output.setString("description", description);
        output.setString("uploadedFromPath", uploadedFromPath);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        // The superclass reads first, mirroring the write, so its columns come before these.
        super.readExternal(input);
        fileName = input.getString("fileName");
        description = input.getString("description");
        uploadedFromPath = input.getString("uploadedFromPath");
    }

    /** The data format of the file, and the bytes it shares with another item (both not stored). */
    private DataFormatReference format;
    private wt.fc.ObjectReference sharedStreamData;

    /** The checksum of the file's bytes, as the upload computed it (not stored). */
    private long checksum;

    public long getChecksum() {
        return checksum;
    }

    public void setChecksum(long checksum) {
        this.checksum = checksum;
    }

    public DataFormatReference getFormat() {
        return format;
    }

    public void setFormat(DataFormatReference format) {
        this.format = format;
    }

    /** Makes this item give the bytes of another item's stream data. */
    public void setStreamData(wt.fc.ObjectReference streamData) {
        this.sharedStreamData = streamData;
    }

    /** A reference to the bytes of this file, as kept in the vault (see StreamData). */
    public wt.fc.ObjectReference getStreamData() throws WTException {
        // A shared reference set through setStreamData takes precedence over this item's own
        // bytes.
        if (sharedStreamData != null) {
            return sharedStreamData;
        }
        // Otherwise a new reference to a new StreamData is built on every call and is not cached.
        wt.fc.ObjectReference ref = new wt.fc.ObjectReference();
        ref.setObject(new StreamData(this));
        return ref;
    }

    /** The URL that shows (downloads) this file of the holder. */
    public java.net.URL getViewContentURL(ContentHolder holder) throws WTException {
        // Both overloads return this same download URL.
        return ContentHelper.getDownloadURL(holder, this);
    }

    /** The URL that shows this file of the holder; the flag is passed by callers that ask for a download. */
    public java.net.URL getViewContentURL(ContentHolder holder, boolean forceDownload) throws WTException {
        return getViewContentURL(holder);
    }
}
