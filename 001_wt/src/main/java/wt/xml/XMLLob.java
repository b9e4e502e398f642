package wt.xml;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import wt.util.WTException;

/**
 * An XML text stored as a large object, with its encoding.
 */
public class XMLLob extends _XMLLob {
    static final long serialVersionUID = 1;

    /**
     * The given text as a stream of bytes in the encoding of this object (UTF-8 when none is
     * set).
     */
    public InputStream getInputStream(String text) throws UnsupportedEncodingException {
        // An encoding name the JVM does not know throws UnsupportedEncodingException. A null text
        // throws NullPointerException.
        return new ByteArrayInputStream(text.getBytes(getEncoding() == null ? "UTF-8" : getEncoding()));
    }

    public static XMLLob newXMLLob() throws WTException {
        return new XMLLob();
    }
}
