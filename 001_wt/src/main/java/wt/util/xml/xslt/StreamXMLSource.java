package wt.util.xml.xslt;

import java.io.InputStream;

/**
 * An XML source read from bytes, with the system id (URL) it came from, if known.
 */
public class StreamXMLSource implements Stylesheet {

    private final InputStream inputStream;
    private final String systemId;

    public StreamXMLSource(InputStream inputStream, String systemId) {
        this.inputStream = inputStream;
        this.systemId = systemId;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    /**
     * The system id serves as the base URI; it is null when the origin of the stream is not known.
     */
    public String getBaseURI() {
        return systemId;
    }
}
