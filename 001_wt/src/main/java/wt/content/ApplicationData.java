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

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(fileName);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        fileName = (String) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString("fileName", fileName);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        fileName = input.getString("fileName");
    }

    /** A reference to the bytes of this file, as kept in the vault (see StreamData). */
    public wt.fc.ObjectReference getStreamData() throws WTException {
        wt.fc.ObjectReference ref = new wt.fc.ObjectReference();
        ref.setObject(new StreamData(this));
        return ref;
    }

    /** The URL that shows (downloads) this file of the holder. */
    public java.net.URL getViewContentURL(ContentHolder holder) throws WTException {
        return ContentHelper.getDownloadURL(holder, this);
    }
}
