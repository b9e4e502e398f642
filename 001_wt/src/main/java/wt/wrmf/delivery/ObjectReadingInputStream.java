package wt.wrmf.delivery;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * The serialized form of an object, to be read as a stream (an answer or an item sent back).
 */
public class ObjectReadingInputStream extends ByteArrayInputStream {

    public ObjectReadingInputStream(Serializable object) throws IOException {
        super(serialize(object));
    }

    /**
     * The whole object is serialized into memory at once, and the stream holds the complete byte
     * array.
     */
    private static byte[] serialize(Serializable object) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(object);
        // Closing flushes the object stream, so the bytes are complete before toByteArray.
        out.close();
        return bytes.toByteArray();
    }
}
