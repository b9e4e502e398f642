package wt.content;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import wt.fc.ReferenceFactory;
import wt.httpgw.HTTPRequest;
import wt.httpgw.HTTPResponse;
import wt.util.WTException;
import wt.wrmf.transport.GTSHelper;
import wt.wrmf.transport.httptransport.PullStream;

/**
 * Gives the bytes of a content file over HTTP: the file (an ApplicationData) is named by the
 * "oid" parameter of the request. Other sites pull content from here with the method "viewContent".
 */
public class ContentHttp implements PullStream {

    public void findStream(HTTPRequest request, HTTPResponse response) throws IOException, WTException {
        String oid = (String) request.splitQueryStringMultivalue().get("oid");
        // A request without an oid fails, with the full URL in the message.
        if (oid == null) {
            throw new WTException("No content is named (oid) in " + request.getFullURL());
        }
        // The oid must name an ApplicationData; any other object fails this cast.
        ApplicationData data = (ApplicationData) new ReferenceFactory().getReference(oid).getObject();
        // The type is set before the output stream is taken, since headers go ahead of the body.
        response.setContentType("application/octet-stream");
        InputStream in = ((Streamed) data.getStreamData().getObject()).retrieveStream();
        try {
            OutputStream out = response.getOutputStream();
            GTSHelper.copyStream(in, out);
        }
        finally {
            // The vault stream is closed even when the copy fails. The response stream is left
            // open.
            in.close();
        }
    }
}
