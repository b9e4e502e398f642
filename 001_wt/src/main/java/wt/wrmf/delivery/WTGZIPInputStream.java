/*
 * Input stream that yields the gzip-compressed form of another stream. read pulls source data in 8
 * KB blocks and writes it through a GZIPOutputStream into an in-memory buffer. It then hands out
 * the bytes that buffer holds, one at a time.
 */
package wt.wrmf.delivery;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Reads a stream in gzip form: the data of the wrapped stream, compressed as it is read.
 */
public class WTGZIPInputStream extends InputStream {

    private final InputStream source;
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private final GZIPOutputStream gzip;
    private byte[] chunk = new byte[0];
    private int pos;
    private boolean done;

    public WTGZIPInputStream(InputStream source) throws IOException {
        this.source = source;
        this.gzip = new GZIPOutputStream(buffer);
    }

    public int read() throws IOException {
        // This loops because a gzip write may produce no output yet, leaving chunk empty. An empty
        // chunk means end of stream only once finish() has written the trailer and done is set.
        while (pos >= chunk.length) {
            if (done) {
                return -1;
            }
            byte[] b = new byte[8192];
            int n = source.read(b);
            if (n < 0) {
                gzip.finish();
                done = true;
            }
            else {
                gzip.write(b, 0, n);
            }
            // The buffer is drained after each block, so memory holds only the compressed output
            // of one block.
            chunk = buffer.toByteArray();
            buffer.reset();
            pos = 0;
        }
        // The mask gives 0 to 255, so a byte 0xFF is returned as 255 rather than -1, which would
        // read as end of stream.
        return chunk[pos++] & 0xff;
    }

    /**
     * Only the source is closed here.
     */
    public void close() throws IOException {
        source.close();
    }
}
