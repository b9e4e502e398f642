package wt.pds;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that counts the bytes read through it, so that the size of a LOB written from a
 * stream of unknown length is known afterwards.
 */
public class LobFilterInputStream extends FilterInputStream {

    private long count;
    private long max;
    private long mark;

    public LobFilterInputStream(InputStream in) {
        super(in);
    }

    /** @return the number of bytes read: the furthest position reached in the stream */
    public long getMaxByteCountRead() {
        return max;
    }

    private void advance(long n) {
        count += n;
        // max keeps the furthest position, so a reset does not lower it. For example: read 100,
        // reset to a mark at 40, read 30, and count is 70 while max stays 100.
        max = Math.max(max, count);
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        if (b >= 0) {
            advance(1);
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        // End of stream (-1) and empty reads (0) add nothing.
        if (n > 0) {
            advance(n);
        }
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        long skipped = super.skip(n);
        // Bytes skipped count as read: they advance the position like a read.
        advance(skipped);
        return skipped;
    }

    @Override
    public synchronized void mark(int readlimit) {
        super.mark(readlimit);
        mark = count;
    }

    @Override
    public synchronized void reset() throws IOException {
        super.reset();
        // Only the position moves back to the mark. max is unchanged.
        count = mark;
    }
}
