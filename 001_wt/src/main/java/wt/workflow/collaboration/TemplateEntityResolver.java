package wt.workflow.collaboration;

import java.io.InputStream;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

import wt.util.WTContext;

/**
 * Resolves the DTD of a collaboration template from the resources of the context, rather than
 * fetching its system id.
 */
public class TemplateEntityResolver implements EntityResolver {

    private final WTContext context;
    private final String dtdLocation;

    public TemplateEntityResolver(WTContext context, String dtdLocation) {
        this.context = context;
        this.dtdLocation = dtdLocation;
    }

    public InputSource resolveEntity(String publicId, String systemId) {
        // Matching is by suffix, so a system id with any prefix before dtdLocation resolves to the
        // copy in the resources.
        if (systemId != null && systemId.endsWith(dtdLocation)) {
            InputStream in = context.getResourceAsStream(dtdLocation);
            // If the resource is not found, this falls through to null and the parser resolves the
            // id itself.
            if (in != null) {
                InputSource source = new InputSource(in);
                // The original system id is kept so that relative references inside the DTD
                // resolve against it.
                source.setSystemId(systemId);
                return source;
            }
        }
        // Null tells the parser to use its default resolution.
        return null;
    }
}
