package wt.content;

import java.io.InputStream;

import wt.fc.Persistable;
import wt.util.WTException;

/**
 * The bytes of a file content item, as kept by the content service: a stream to read them, their
 * size and the identifier of the stream.
 */
public interface Streamed extends Persistable {

    /** A new stream over the bytes; the caller closes it. */
    InputStream retrieveStream() throws WTException;

    /** The identifier of the stream (that of the content item whose bytes it holds). */
    long getStreamId();

    /** The size of the bytes as stored. */
    long getDbFileSize();
}
