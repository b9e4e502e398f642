package wt.clients.beans.query;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Texts of the search clients.
 */
@RBUUID("wt.clients.beans.query.BeansQueryRB")
public class BeansQueryRB extends WTListResourceBundle {

    /**
     * The display of the boolean value true in search criteria.
     */
    @RBEntry("True")
    public static final String TRUE_DISPLAY = "17";
}
