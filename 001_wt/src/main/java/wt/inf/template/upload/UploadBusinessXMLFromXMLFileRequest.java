package wt.inf.template.upload;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import wt.util.WTException;

/**
 * A request to give a container template the business XML of a file.
 */
public class UploadBusinessXMLFromXMLFileRequest implements wt.inf.template.UploadTemplateRequest, Serializable {

    static final long serialVersionUID = 1L;

    private final File file;

    public UploadBusinessXMLFromXMLFileRequest(File file) {
        // Nothing is read or checked here; a bad path fails only in getContents.
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    /** The XML of the file. */
    public String getContents() throws WTException {
        try {
            // Reads the whole file on each call as UTF-8, whatever the XML declares. Malformed
            // bytes are replaced, not rejected.
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        }
        catch (IOException e) {
            throw new WTException(e);
        }
    }
}
