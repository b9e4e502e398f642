/*
 * Describes a payload that puts the serialized form of one object in front of another payload's
 * stream, so a reader gets the object first and then the data. The object and the inner payload
 * description are serialized with it, and the inner stream is opened only when getStream runs.
 */
package wt.wrmf.delivery;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.SequenceInputStream;
import java.io.Serializable;

/**
 * A payload made of a serialized object (a description of what follows) and then a stream.
 */
public class ObjectIS extends PayloadInputStreamDesc {
    static final long serialVersionUID = 1;

    private Serializable object;
    private PayloadInputStreamDesc data;

    public ObjectIS() {
    }

    public ObjectIS(Serializable object, PayloadInputStreamDesc data) {
        this.object = object;
        this.data = data;
    }

    public InputStream getStream() throws WTDeliveryException {
        try {
            // The object is serialized into memory when the stream is opened. SequenceInputStream
            // reads those bytes to the end before it starts on the inner payload's stream.
            return new SequenceInputStream(new ObjectReadingInputStream(object), data.getStream());
        }
        catch (IOException e) {
            throw new WTDeliveryException(e);
        }
    }

    public long getSize() {
        // Returns -1, because no combined length is worked out from the object bytes and the inner
        // payload.
        return -1L;
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeObject(object);
        // The inner payload description is written as an object, so it must be serializable too,
        // and it is read back at the same position.
        out.writeObject(data);
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        object = (Serializable) in.readObject();
        data = (PayloadInputStreamDesc) in.readObject();
    }
}
