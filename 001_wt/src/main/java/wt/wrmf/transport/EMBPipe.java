package wt.wrmf.transport;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import wt.wrmf.delivery.ActionPullItem;
import wt.wrmf.delivery.PayloadShippingItem;
import wt.wrmf.delivery.ReceiverHelper;
import wt.wrmf.delivery.ShippingItem;
import wt.wrmf.delivery.SiteAddress;
import wt.wrmf.delivery.WTDeliveryException;

/**
 * The mailbox pipe: writes the payload of an item, gzipped, to the file its address names (a
 * folder another site picks units up from). A pull item is the picking up: the file its URL names
 * is read, ungzipped, and handed to the item's method. There is no answer: the stream given back
 * is empty.
 */
public class EMBPipe implements Pipe {

    public void initialize() {
    }

    public InputStream push(ShippingItem item, SiteAddress destination) throws WTTransportException {
        if (item instanceof ActionPullItem) {
            String url = ((ActionPullItem) item).getFullUrl();
            try (InputStream in = new GZIPInputStream(new FileInputStream(url.startsWith("file://") ? url.substring(7) : url))) {
                ReceiverHelper.service.executePulledIS((ActionPullItem) item, in);
            }
            catch (IOException e) {
                throw new WTTransportException(e);
            }
            catch (WTDeliveryException e) {
                throw new WTTransportException(e);
            }
            // Pulls give no answer: an empty stream, as every other branch returns.
            return new ByteArrayInputStream(new byte[0]);
        }
        // An item with no payload writes no file.
        if (!(item instanceof PayloadShippingItem) || ((PayloadShippingItem) item).getPayload() == null) {
            return new ByteArrayInputStream(new byte[0]);
        }
        try {
            InputStream in = ((PayloadShippingItem) item).getPayload().getStream();
            // Overwrites any file already at the address.
            OutputStream out = new GZIPOutputStream(new FileOutputStream(destination.getAddress()));
            try {
                GTSHelper.copyStream(in, out);
            }
            finally {
                // out is closed first, so the gzip trailer is written before the source is
                // released.
                out.close();
                in.close();
            }
            return new ByteArrayInputStream(new byte[0]);
        }
        catch (IOException e) {
            throw new WTTransportException(e);
        }
        catch (WTDeliveryException e) {
            throw new WTTransportException(e);
        }
    }
}
