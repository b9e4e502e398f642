package wt.pom;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stream of a lob read from the datastore. It holds the connection the lob is read through and
 * frees it when the stream is closed.
 */
class POMInputStream extends FilterInputStream {

    private WTConnection connection;

    POMInputStream(InputStream in, WTConnection connection) {
        super(in);
        this.connection = connection;
    }

    @Override
    public void close() throws IOException {
        try {
            // The finally frees the connection even when closing the lob stream throws.
            super.close();
        } finally {
            if (connection != null) {
                // The field is cleared before the connection is freed, so a second close does not
                // free it again.
                WTConnection wc = connection;
                connection = null;
                try {
                    PersistentObjectManager.freeUserConnection(wc);
                } catch (DatastoreException e) {
                    // Close may throw only IOException, so a failure to free is wrapped; it
                    // replaces any exception from closing the stream.
                    throw new IOException(e);
                }
            }
        }
    }
}
