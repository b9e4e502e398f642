package wt.wrmf.transport.httptransport;

import java.io.IOException;
import java.util.zip.GZIPOutputStream;

import wt.httpgw.HTTPResponse;

/**
 * A response whose body is written gzip-compressed to the wrapped response.
 */
public class GZIPHTTPResponse extends HTTPResponse {

    public GZIPHTTPResponse(HTTPResponse response) throws IOException {
        // Uses an 8192-byte gzip buffer. finish() must be called to write the gzip trailer, and it
        // leaves the wrapped stream open.
        super(new GZIPOutputStream(response.getOutputStream(), 8192));
    }

    public void finish() throws IOException {
        ((GZIPOutputStream) getOutputStream()).finish();
    }
}
