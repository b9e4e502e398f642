package wt.pds;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * A byte array output stream whose bytes can then be read back as an input stream, without a
 * copy of the buffer.
 */
public class ByteArrayInputOutputStream extends ByteArrayOutputStream {

    public ByteArrayInputOutputStream() {
        super();
    }

    public ByteArrayInputOutputStream(int size) {
        super(size);
    }

    /** @return the bytes written so far, as a stream */
    public synchronized InputStream getBytesAsStream() {
        // The stream reads the live buffer. Bytes written after a reset() overwrite what an
        // earlier stream returns.
        return new ByteArrayInputStream(buf, 0, count);
    }

    /** @return the number of bytes written so far */
    public synchronized long getByteCount() {
        return count;
    }
}
