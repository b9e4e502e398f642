package wt.pds;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.Deque;

/**
 * Serializes objects for the datastore: the object streams it gives are PDS streams
 * (PDSObjectOutput, PDSObjectInput), so that objects write only what is stored. A value held in a
 * string column is the Base64 text of the serialized bytes. Encoders are pooled (getEncoder,
 * freeEncoder).
 */
public class PDSEncoder {

    /**
     * At most this many idle encoders are kept; an encoder freed into a full pool is dropped.
     */
    private static final int POOL_SIZE = 16;
    private static final Deque<PDSEncoder> POOL = new ArrayDeque<PDSEncoder>();

    public PDSEncoder() {
    }

    /** @return an encoder from the pool, or a new one */
    public static PDSEncoder getEncoder() {
        // ArrayDeque is not thread safe, so every pool access locks on the deque itself.
        synchronized (POOL) {
            PDSEncoder encoder = POOL.poll();
            return encoder != null ? encoder : new PDSEncoder();
        }
    }

    /** Gives an encoder back to the pool; null is ignored. */
    public static void freeEncoder(PDSEncoder encoder) {
        if (encoder == null) {
            return;
        }
        synchronized (POOL) {
            if (POOL.size() < POOL_SIZE) {
                // Pushed to the head that poll takes from, so the most recently freed encoder is
                // reused first.
                POOL.push(encoder);
            }
        }
    }

    /** @return a PDS object stream writing to the given stream */
    public ObjectOutputStream setOutput(OutputStream out) throws IOException {
        return new PDSOutputStream(out);
    }

    /** @return a PDS object stream reading from the given stream */
    public ObjectInputStream setInput(InputStream in) throws IOException {
        return new PDSInputStream(in);
    }

    /** @return a PDS object stream reading the object encoded in the text */
    public ObjectInputStream setInput(String text) throws IOException {
        try {
            // Malformed Base64 throws IllegalArgumentException, which becomes an IOException so
            // callers handle one failure type.
            return setInput(new ByteArrayInputStream(Base64.getDecoder().decode(text)));
        } catch (IllegalArgumentException e) {
            throw new IOException("Not an encoded object", e);
        }
    }

    /** @return the text that holds the serialized object */
    public static String encode(Serializable object) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The stream is closed before toByteArray, so buffered block data is flushed into the
        // bytes.
        try (ObjectOutputStream out = new PDSOutputStream(bytes)) {
            out.writeObject(object);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    /** @return the serialized bytes of the object */
    public static ByteArrayInputOutputStream encodeAsStream(Serializable object) throws IOException {
        ByteArrayInputOutputStream bytes = new ByteArrayInputOutputStream();
        // Closed before returning, so the bytes hold the complete stream.
        try (ObjectOutputStream out = new PDSOutputStream(bytes)) {
            out.writeObject(object);
        }
        return bytes;
    }

    /** @return the object held in the text */
    public static Object decode(String text) throws IOException, ClassNotFoundException {
        PDSEncoder encoder = getEncoder();
        // The encoder goes back to the pool even when reading fails.
        try (ObjectInputStream in = encoder.setInput(text)) {
            return in.readObject();
        } finally {
            freeEncoder(encoder);
        }
    }

    private static final class PDSOutputStream extends ObjectOutputStream implements PDSObjectOutput {
        PDSOutputStream(OutputStream out) throws IOException {
            super(out);
        }
    }

    private static final class PDSInputStream extends ObjectInputStream implements PDSObjectInput {
        PDSInputStream(InputStream in) throws IOException {
            super(in);
        }

        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            // The context class loader is tried first, so classes it sees can be read; initialize
            // false only loads the class.
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader != null) {
                try {
                    return Class.forName(desc.getName(), false, loader);
                } catch (ClassNotFoundException e) {
                    // fall back to the default resolution
                }
            }
            return super.resolveClass(desc);
        }
    }
}
