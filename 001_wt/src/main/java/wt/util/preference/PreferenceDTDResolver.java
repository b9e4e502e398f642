package wt.util.preference;

import java.io.File;
import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Serves the DTDs that preference files name from the installation's loadFiles directory
 * (&lt;wt.home&gt;/loadFiles), never from the network: a DTD that is not there is read as empty.
 */
public class PreferenceDTDResolver implements EntityResolver {

    private final File dtdDirectory;

    public PreferenceDTDResolver(File wtHome) {
        this.dtdDirectory = new File(wtHome, "loadFiles");
    }

    public InputSource resolveEntity(String publicId, String systemId) {
        if (systemId != null) {
            // Only the part after the last '/' is used. A remote system id and a bare file name
            // therefore both resolve to the same file in loadFiles.
            File dtd = new File(dtdDirectory, systemId.substring(systemId.lastIndexOf('/') + 1));
            if (dtd.isFile()) {
                return new InputSource(dtd.toURI().toString());
            }
        }
        // An empty source instead of null, so the parser does not fetch the system id itself.
        InputSource empty = new InputSource(new StringReader(""));
        // The system id is kept so parser messages still name the DTD.
        empty.setSystemId(systemId);
        return empty;
    }
}
