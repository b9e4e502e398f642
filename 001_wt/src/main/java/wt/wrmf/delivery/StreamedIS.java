/*
 * Describes a payload whose bytes come from a stored object held by reference. getStream resolves
 * the reference and retrieves the object's stream, and getSize reports its stored file size.
 */
package wt.wrmf.delivery;

import java.io.InputStream;

import wt.content.Streamed;
import wt.fc.ObjectReference;
import wt.util.WTException;

/**
 * A payload read from stored stream data (the bytes of a content file in the vault).
 */
public class StreamedIS extends PayloadInputStreamDesc {
    static final long serialVersionUID = 1;

    private ObjectReference streamed;

    /**
     * The reference must be set here before either getter is used, since both dereference it.
     */
    public static StreamedIS newStreamedIS(ObjectReference streamed) throws WTException {
        StreamedIS sis = new StreamedIS();
        sis.streamed = streamed;
        return sis;
    }

    public InputStream getStream() throws WTDeliveryException {
        try {
            // The referenced object must implement Streamed, or the cast fails with a
            // ClassCastException that is not wrapped.
            return ((Streamed) streamed.getObject()).retrieveStream();
        }
        catch (WTException e) {
            throw new WTDeliveryException(e);
        }
    }

    public long getSize() throws WTException {
        Object data = streamed.getObject();
        // A result of -1 means the size is unknown because the object is not StreamData.
        return (data instanceof wt.content.StreamData) ? ((wt.content.StreamData) data).getDbFileSize() : -1L;
    }
}
