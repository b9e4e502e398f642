package wt.content;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * The content part of a multipart HTTP upload, read as a stream by the content handlers.
 */
public class ContentHTTPStream extends FilterInputStream {

    /**
     * Every read, skip and close passes straight through to the wrapped stream.
     */
    public ContentHTTPStream(InputStream in) {
        super(in);
    }
}
