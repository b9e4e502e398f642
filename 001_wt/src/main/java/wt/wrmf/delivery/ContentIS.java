/*
 * Describes a payload held as a content item. It opens the stream by following the reference to
 * the ApplicationData and then to that object's stream data.
 */
package wt.wrmf.delivery;

import java.io.InputStream;

import wt.content.ApplicationData;
import wt.content.Streamed;
import wt.fc.ObjectReference;
import wt.util.WTException;

/**
 * A payload read from a content item (an ApplicationData) of the vault.
 */
public class ContentIS extends PayloadInputStreamDesc {
    static final long serialVersionUID = 1;

    private ObjectReference content;

    public ContentIS() {
    }

    public ContentIS(ObjectReference content) {
        this.content = content;
    }

    public InputStream getStream() throws WTDeliveryException {
        try {
            // Each call resolves the reference again and opens a new stream. The two casts require
            // that the reference points to an ApplicationData whose stream data is Streamed.
            return ((Streamed) ((ApplicationData) content.getObject()).getStreamData().getObject()).retrieveStream();
        }
        catch (WTException e) {
            throw new WTDeliveryException(e);
        }
    }

    public long getSize() {
        // The size comes from the file size recorded on the ApplicationData, without opening the
        // stream.
        return ((ApplicationData) content.getObject()).getFileSize();
    }
}
