/*
 * Declares the message text an HTML table shows when it has no items, looked up by the key
 * NO_RESULTS_IN_TABLE.
 */
package wt.templateutil.table;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Messages of the HTML tables.
 */
@RBUUID("wt.templateutil.table.tableResource")
public class tableResource extends WTListResourceBundle {

	@RBEntry("No Items to Display")
	public static final String NO_RESULTS_IN_TABLE = "NO_RESULTS_IN_TABLE";
}
