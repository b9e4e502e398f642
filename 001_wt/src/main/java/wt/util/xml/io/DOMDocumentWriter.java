/*
 * Serializes a whole DOM document through a JDK identity Transformer into the writer given at
 * construction, indenting the output and, when a DTD is named, adding a DOCTYPE system identifier.
 * flush and close act directly on that writer; write itself neither flushes nor closes it.
 */
package wt.util.xml.io;

import java.io.IOException;
import java.io.Writer;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Writes a DOM document as indented XML text to a writer, with a document type that names its
 * DTD.
 */
public class DOMDocumentWriter {

    private final Writer writer;

    public DOMDocumentWriter(Writer writer) {
        this.writer = writer;
    }

    public void write(Document document, String systemDTD) throws IOException {
        try {
            // A new Transformer is made for each call, so output properties set for one write
            // never carry over to the next.
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            // With a null DTD, no DOCTYPE is written.
            if (systemDTD != null) {
                transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, systemDTD);
            }
            transformer.transform(new DOMSource(document), new StreamResult(writer));
        } catch (TransformerException e) {
            // Transformer failures are wrapped as IOException, so callers handle a single
            // exception type.
            throw new IOException(e);
        }
    }

    public void flush() throws IOException {
        writer.flush();
    }

    public void close() throws IOException {
        writer.close();
    }
}
