package wt.wrmf.transport.httptransport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.SequenceInputStream;
import java.io.ByteArrayInputStream;

import wt.httpgw.HTTPRequest;
import wt.httpgw.HTTPResponse;
import wt.util.WTProperties;
import wt.wrmf.delivery.PayloadShippingItem;
import wt.wrmf.delivery.ShippingItem;
import wt.wrmf.delivery.SiteAddress;
import wt.wrmf.delivery.WTDeliveryException;
import wt.wrmf.transport.WTTransportException;

/**
 * The HTTP pipe: posts the serialized item, followed by its payload, to the receiving path of the
 * destination site (property "wt.wrmf.transport.http.pushPath", by default this class's gateway
 * method "push") and gives back the answer. At the receiving site the gateway calls push with the
 * request: the receiver service reads the item and its answer is written back.
 */
public class HttpPipe extends HTTPPipeAdapter {
    static final long serialVersionUID = 1;

    protected boolean isGzip() {
        return false;
    }

    public InputStream push(ShippingItem item, SiteAddress destination) throws WTTransportException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            // The item goes first; the receiver reads this object, and the bytes after it are the
            // payload.
            out.writeObject(item);
            out.flush();
            InputStream in = new ByteArrayInputStream(bytes.toByteArray());
            // The payload stream follows the item bytes directly, with no separator between them.
            if (item instanceof PayloadShippingItem && ((PayloadShippingItem) item).getPayload() != null) {
                in = new SequenceInputStream(in, ((PayloadShippingItem) item).getPayload().getStream());
            }
            // A local property can point pushes at another receiving path.
            String path = WTProperties.getLocalProperties().getProperty("wt.wrmf.transport.http.pushPath", HttpPipe.class.getName() + "/push");
            // -1 means the length is not known in advance.
            return pushInGeneral(in, -1L, destination, path, isGzip(), false, false);
        }
        catch (WTTransportException e) {
            // Must come before the WTDeliveryException catch, which would otherwise wrap this
            // subclass a second time.
            throw e;
        }
        catch (WTDeliveryException e) {
            throw new WTTransportException(e);
        }
        catch (IOException e) {
            throw new WTTransportException(e);
        }
    }

    /**
     * Gateway method of the receiving site: hands the posted item to the receiver service and
     * writes its answer (gzipped when the sender asked for gzip).
     */
    public static void push(HTTPRequest request, HTTPResponse response, InputStream in) throws IOException {
        // Only the literal "true" turns gzip on; a missing parameter means plain answers.
        boolean gzip = "true".equals(request.splitQueryStringMultivalue().get("gzip"));
        performPushInGeneral(request, response, in, false, gzip, false);
        // The answer is written only when taking the item left status 200.
        if (response.getStatus() == 200) {
            performPushInGeneral(request, response, false, gzip, false);
        }
    }
}
