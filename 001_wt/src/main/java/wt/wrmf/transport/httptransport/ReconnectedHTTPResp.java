/*
 * Wraps a response so that a resumed pull sends only the bytes the caller lacks. Writes go through
 * a filter that drops the first bytesAlreadyRead bytes, and finish flushes that filter before it
 * finishes the wrapped response.
 */
package wt.wrmf.transport.httptransport;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import wt.httpgw.HTTPResponse;

/**
 * A response for a pull that is resumed: the first bytes, which the caller already has, are skipped.
 */
public class ReconnectedHTTPResp extends HTTPResponse {

    private final FlaggedHTTPResponse wrapped;

    public ReconnectedHTTPResp(FlaggedHTTPResponse wrapped, long bytesAlreadyRead) throws IOException {
        super(skipping(wrapped.getOutputStream(), bytesAlreadyRead));
        this.wrapped = wrapped;
    }

    private static OutputStream skipping(OutputStream out, final long skip) {
        return new FilterOutputStream(out) {
            private long toSkip = skip;

            // FilterOutputStream sends array writes through this method byte by byte, so those
            // bytes are skipped too. With a skip of 3, writing five bytes passes on only the last
            // two.
            public void write(int b) throws IOException {
                if (toSkip > 0) {
                    toSkip--;
                }
                else {
                    out.write(b);
                }
            }
        };
    }

    public void finish() throws IOException {
        getOutputStream().flush();
        wrapped.finish();
    }
}
