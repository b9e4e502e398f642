/*
 * Adds a URL location to the state of a content item. The location is written after the superclass
 * state in both Java externalization and the persistent store, and the read methods take it back
 * in the same order. getDisplayName picks the label from the content identity or the location.
 */
package wt.content;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;

/**
 * Content that is a link to a URL.
 */
public class URLData extends ContentItem {

    static final long serialVersionUID = 1L;

    /**
     * The link's target as given, which may be null until set.
     */
    private String urlLocation;

    public URLData() {
    }

    public String getUrlLocation() {
        return urlLocation;
    }

    public void setUrlLocation(String urlLocation) {
        this.urlLocation = urlLocation;
    }

    /** The name the link is shown by: its content identity, else its location. */
    public String getDisplayName() {
        // With the identity "Spec" and any location, the name is "Spec"; with no identity it is
        // the location. When both are null the result is null.
        return (getContentIdentity() != null) ? getContentIdentity() : urlLocation;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(urlLocation);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        urlLocation = (String) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        // Kept in the store column "urlLocation", which the readExternal method below reads back
        // by that name.
        output.setString("urlLocation", urlLocation);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        urlLocation = input.getString("urlLocation");
    }
}
