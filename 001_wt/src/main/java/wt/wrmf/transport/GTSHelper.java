/*
 * Resolves a transport type name to a fresh, initialized Pipe and provides the stream copy the
 * pipes use. A name is looked up first in the local property wt.wrmf.transport.pipe.<name>, then
 * among the built-in defaults. A null type, or a null name, means HttpPipe.
 */
package wt.wrmf.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import wt.util.WTProperties;
import wt.wrmf.delivery.TransportType;

/**
 * Helpers of the transport: copies streams and finds the pipe of a transport type. The pipe class
 * of a type is set by the property "wt.wrmf.transport.pipe.&lt;type&gt;".
 */
public class GTSHelper {

    private static final String RESOURCE = "wt.wrmf.transport.httptransport.httptransportResource";

    /**
     * These fallback class names are used when the local properties name no class for the type.
     */
    private static final java.util.Properties DEFAULT_PIPES = new java.util.Properties();

    static {
        DEFAULT_PIPES.setProperty("HttpPipe", "wt.wrmf.transport.httptransport.HttpPipe");
        DEFAULT_PIPES.setProperty("GZIPHttpPipe", "wt.wrmf.transport.httptransport.GZIPHttpPipe");
        DEFAULT_PIPES.setProperty("EMBPipe", "wt.wrmf.transport.EMBPipe");
    }

    public static long copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        long total = 0;
        int n;
        // The loop stops only at end of stream (-1); a read of 0 bytes just loops again.
        while ((n = in.read(buffer)) >= 0) {
            out.write(buffer, 0, n);
            total += n;
        }
        // The output is flushed but not closed, and neither stream is closed here.
        out.flush();
        // The total is a long, so copies over 2 GB do not overflow the count.
        return total;
    }

    public static Pipe getPipe(TransportType type) throws WTTransportException {
        // For example, type "GZIPHttpPipe" with no property set resolves to
        // wt.wrmf.transport.httptransport.GZIPHttpPipe.
        String name = (type == null || type.getTransportType() == null) ? "HttpPipe" : type.getTransportType();
        String className;
        try {
            className = WTProperties.getLocalProperties().getProperty("wt.wrmf.transport.pipe." + name, DEFAULT_PIPES.getProperty(name));
        }
        catch (IOException e) {
            throw new WTTransportException(e);
        }
        if (className == null) {
            // A name with neither a property nor a default gives a localized transport error under
            // key 3, with the name as its argument.
            throw new WTTransportException(RESOURCE, "3", new Object[] { name });
        }
        try {
            // A new instance is created and initialized on every call, and nothing is cached. The
            // class needs an accessible no-arg constructor, and any failure to load, create or
            // cast it is wrapped.
            Pipe pipe = (Pipe) Class.forName(className).newInstance();
            pipe.initialize();
            return pipe;
        }
        catch (Exception e) {
            throw new WTTransportException(e);
        }
    }
}
