/*
 * Supplies the only DocumentType entry, stored as $$Document and shown as Document, with sort
 * order 0 and marked default; each constant is a bundle key.
 */
package wt.doc;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.doc.DocumentTypeRB")
public class DocumentTypeRB extends WTListResourceBundle {

    @RBEntry("$$Document")
    public static final String VALUE = "$$Document.value";

    @RBEntry("Document")
    public static final String DISPLAY = "$$Document.display";

    @RBEntry("0")
    public static final String ORDER = "$$Document.order";

    @RBEntry("true")
    public static final String DEFAULT = "$$Document.defaultValue";
}
