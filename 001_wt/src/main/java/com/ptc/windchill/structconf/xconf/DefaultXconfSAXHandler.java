package com.ptc.windchill.structconf.xconf;

import java.io.StringReader;

import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler of the declaration files: an external entity (such as the document type of a
 * declaration file) resolves to nothing, so reading one never reaches the network.
 */
public class DefaultXconfSAXHandler extends DefaultHandler {

    @Override
    public InputSource resolveEntity(String publicId, String systemId) {
        // Every public or system id gets empty content, so a declared document type adds nothing
        // to the parsed document.
        return new InputSource(new StringReader(""));
    }
}
