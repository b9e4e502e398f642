/*
 * Describes a payload read from a file on the local file system, given by its path.
 */
package wt.wrmf.delivery;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A payload read from a file.
 */
public class FileIS extends PayloadInputStreamDesc {
    static final long serialVersionUID = 1;

    private String path;

    public FileIS() {
    }

    public FileIS(String path) {
        this.path = path;
    }

    public InputStream getStream() throws WTDeliveryException {
        try {
            // Each call opens a new stream at the start of the file. An IOException, such as a
            // missing file, is rethrown as WTDeliveryException.
            return new FileInputStream(path);
        }
        catch (IOException e) {
            throw new WTDeliveryException(e);
        }
    }

    public long getSize() {
        // File.length returns 0 for a missing file instead of failing, so the size alone does not
        // show that the file exists.
        return new File(path).length();
    }

    public boolean isRewindSupported() {
        return true;
    }

    public void rewind() {
    }
}
