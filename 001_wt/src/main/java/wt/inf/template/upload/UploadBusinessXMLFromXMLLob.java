package wt.inf.template.upload;

import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;

import wt.inf.template.UploadTemplateRequest;
import wt.xml.XMLLob;

/**
 * A request to give a container template the business XML held in an XML lob. The XML is taken
 * in the lob's encoding (UTF-8 when it names none).
 */
public class UploadBusinessXMLFromXMLLob implements UploadTemplateRequest, Serializable {

    static final long serialVersionUID = 1L;

    private final byte[] xml;
    private final String encoding;

    /** @throws IOException when the lob names an encoding that is not supported */
    public UploadBusinessXMLFromXMLLob(XMLLob lob) throws IOException {
        encoding = (lob.getEncoding() == null) ? StandardCharsets.UTF_8.name() : lob.getEncoding();
        // The text is encoded now, so later changes to the lob do not reach the request. Null
        // contents give an empty string.
        xml = (lob.getContents() == null) ? new byte[0] : lob.getContents().getBytes(encoding);
    }

    public String getEncoding() {
        return encoding;
    }

    public String getContents() {
        // Decodes with the encoding used in the constructor, so the text comes back as it was.
        return new String(xml, java.nio.charset.Charset.forName(encoding));
    }
}
