/*
 * Resource bundle of the two DerivationType values. For each value it holds the stored value, the
 * display text and the sort order, and for published also the default flag.
 */
package wt.viewmarkup;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.viewmarkup.DerivationTypeRB")
public class DerivationTypeRB extends WTListResourceBundle {

    @RBEntry("published")
    public static final String PUBLISHED_VALUE = "published.value";

    @RBEntry("Published")
    public static final String PUBLISHED_DISPLAY = "published.display";

    /**
     * Order 0 sorts published ahead of uploaded, whose order is 10.
     */
    @RBEntry("0")
    public static final String PUBLISHED_ORDER = "published.order";

    /**
     * Only published has a default entry, so it is the default value.
     */
    @RBEntry("true")
    public static final String PUBLISHED_DEFAULT = "published.defaultValue";

    @RBEntry("uploaded")
    public static final String UPLOADED_VALUE = "uploaded.value";

    @RBEntry("Uploaded")
    public static final String UPLOADED_DISPLAY = "uploaded.display";

    @RBEntry("10")
    public static final String UPLOADED_ORDER = "uploaded.order";
}
