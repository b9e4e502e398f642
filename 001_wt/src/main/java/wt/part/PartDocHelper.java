package wt.part;

import java.io.IOException;

import wt.doc.WTDocument;
import wt.services.ServiceFactory;
import wt.type.TypedUtility;
import wt.util.WTProperties;
import wt.util.WTRuntimeException;

/**
 * Access to the part-document service, and the two questions its callers ask: is a document a
 * reference document (linked to parts through its master), and does the server associate
 * documents the PDM way (every version of a master may be linked, not only the highest).
 */
public final class PartDocHelper {
    /**
     * Looked up once, when the class loads.
     */
    public static final PartDocService service = ServiceFactory.getService(PartDocService.class);

    /** The soft type (and its subtypes) of the documents that parts reference through the master. */
    private static final String REFERENCE_DOCUMENT_TYPE = "ReferenceDocument";

    /** The wt.properties entry that turns the PDM way of associating documents on. */
    private static final String WC_PDM_METHOD_PROPERTY = "wt.part.PartDocHelper.wcPDMMethod";

    private PartDocHelper() {
    }

    /** True if the document's type is the reference document type or one of its subtypes. */
    public static boolean isReferenceDocument(WTDocument doc) {
        String type = TypedUtility.getPersistedType(doc);
        // This is a substring match, so any persisted type name containing "ReferenceDocument"
        // counts. A document with no persisted type name does not.
        return type != null && type.indexOf(REFERENCE_DOCUMENT_TYPE) >= 0;
    }

    /** True if the server associates parts and documents the PDM way (wt.properties, false by default). */
    public static boolean isWcPDMMethod() {
        try {
            // Read on every call; a missing entry means false. A failure to read wt.properties is
            // rethrown unchecked.
            return WTProperties.getLocalProperties().getProperty(WC_PDM_METHOD_PROPERTY, false);
        }
        catch (IOException e) {
            throw new WTRuntimeException(e);
        }
    }
}
