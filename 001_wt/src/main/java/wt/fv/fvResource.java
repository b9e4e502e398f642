/*
 * Message bundle of the file vaults; the value of each constant is the key of the message
 * annotated on it.
 */
package wt.fv;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * The messages of the file vaults.
 */
@RBUUID("wt.fv.fvResource")
public class fvResource extends WTListResourceBundle {

	@RBEntry("The content could not be written to the vault file.")
	public static final String WRITE_FAILED = "17";

	@RBEntry("The content stream could not be read.")
	public static final String READ_FAILED = "65";
}
