package wt.content;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.util.Vector;

import wt.fc.WTObject;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;

/**
 * A data format: the name, MIME type and file extensions of a kind of content. The formats are
 * stored objects of the installation data (db/data.sql).
 */
public class DataFormat extends WTObject {

    static final long serialVersionUID = 1L;

    private String formatName;

    private String mimeType;

    /** The file extensions, separated by commas. */
    private String extensions;

    public String getFormatName() {
        return formatName;
    }

    /**
     * The name of the format as shown in the locale. Format names are not translated, so it is
     * the name itself.
     */
    public static String getLocalizedFormatName(String formatName, java.util.Locale locale) {
        return formatName;
    }

    /** The file extensions of the format (without the dot), the usual one first. */
    public Vector getExtensions() {
        // Blank entries and the spaces around commas are dropped, so " pdf, ,PDF " gives [pdf,
        // PDF]. With no extensions at all, the Vector is empty.
        Vector v = new Vector();
        if (extensions != null)
            for (String e : extensions.split(","))
                if (e.trim().length() > 0)
                    v.add(e.trim());
        return v;
    }

    /**
     * Fields go out and come back in the same order (name, MIME type, extensions); keep both
     * methods in step.
     */
    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(formatName);
        output.writeObject(mimeType);
        output.writeObject(extensions);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        formatName = (String) input.readObject();
        mimeType = (String) input.readObject();
        extensions = (String) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        // The column names must match those read in readExternal. The extensions are stored as the
        // raw comma-separated string.
        output.setString("formatName", formatName);
        output.setString("mimeType", mimeType);
        output.setString("extensions", extensions);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        formatName = input.getString("formatName");
        mimeType = input.getString("mimeType");
        extensions = input.getString("extensions");
    }
}
