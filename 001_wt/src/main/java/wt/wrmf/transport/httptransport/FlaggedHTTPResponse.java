package wt.wrmf.transport.httptransport;

import java.io.IOException;

import wt.httpgw.HTTPResponse;

/**
 * A response written through to a wrapped response; finish() flushes it (and finishes a gzip
 * response). The flags tell whether the body is an object stream and whether it is streamed.
 */
public class FlaggedHTTPResponse extends HTTPResponse {

    private final HTTPResponse wrapped;
    private final boolean objectStream;
    private final boolean streamed;

    public FlaggedHTTPResponse(HTTPResponse wrapped, boolean objectStream, boolean streamed) throws IOException {
        // Writes straight to the wrapped stream, so a gzip wrapper compresses whatever is written
        // here.
        super(wrapped.getOutputStream());
        this.wrapped = wrapped;
        this.objectStream = objectStream;
        this.streamed = streamed;
    }

    public boolean isObjectStream() {
        return objectStream;
    }

    public boolean isStreamed() {
        return streamed;
    }

    /**
     * Flushes first so buffered bytes reach the gzip stream before its trailer is written.
     */
    public void finish() throws IOException {
        getOutputStream().flush();
        if (wrapped instanceof GZIPHTTPResponse) {
            ((GZIPHTTPResponse) wrapped).finish();
        }
    }
}
