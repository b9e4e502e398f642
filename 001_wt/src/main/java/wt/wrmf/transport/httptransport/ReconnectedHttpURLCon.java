/*
 * Opens a real HttpURLConnection on the URL and hands the standard calls to it; this object only
 * carries the URL. The first constructor prepares a push, through pushStream, of a stream whose
 * length may be known or unknown. The second prepares a pull whose input may be gzip-decoded.
 */
package wt.wrmf.transport.httptransport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import wt.wrmf.transport.GTSHelper;

/**
 * An HTTP connection that pushes a stream (or pulls, gzip or not) over a connection opened on the
 * URL; it answers as that connection does.
 */
public class ReconnectedHttpURLCon extends HttpURLConnection {

    private final HttpURLConnection connection;
    private InputStream source;
    private long length;
    private boolean gzip;

    public ReconnectedHttpURLCon(URL url, InputStream source, long length) throws IOException {
        super(url);
        this.connection = (HttpURLConnection) url.openConnection();
        this.source = source;
        this.length = length;
    }

    public ReconnectedHttpURLCon(URL url, boolean gzip) throws IOException {
        super(url);
        this.connection = (HttpURLConnection) url.openConnection();
        this.gzip = gzip;
    }

    /** Posts the stream to the URL. */
    public void pushStream() throws IOException {
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("content-type", "application/octet-stream");
        // A negative length leaves the body buffered by the connection. A length of zero or more
        // streams the body with that exact size, which must match the bytes copied. These settings
        // must come before getOutputStream, which connects.
        if (length >= 0) {
            connection.setFixedLengthStreamingMode(length);
        }
        OutputStream out = connection.getOutputStream();
        try {
            GTSHelper.copyStream(source, out);
        }
        finally {
            // Closing in finally ends the request body even when the copy fails.
            out.close();
        }
    }

    public void connect() throws IOException {
        connection.connect();
        // Sets the inherited flag so this object reports itself connected, although only the inner
        // connection really is.
        connected = true;
    }

    public void disconnect() {
        connection.disconnect();
    }

    public boolean usingProxy() {
        return connection.usingProxy();
    }

    public void setAllowUserInteraction(boolean allow) {
        connection.setAllowUserInteraction(allow);
    }

    public int getResponseCode() throws IOException {
        return connection.getResponseCode();
    }

    public String getResponseMessage() throws IOException {
        return connection.getResponseMessage();
    }

    public InputStream getInputStream() throws IOException {
        return gzip ? new GZIPInputStream(connection.getInputStream()) : connection.getInputStream();
    }
}
