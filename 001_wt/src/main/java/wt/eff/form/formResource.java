package wt.eff.form;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Display names of the effectivity forms, keyed by the short name of the form interface.
 */
@RBUUID("wt.eff.form.formResource")
public class formResource extends WTListResourceBundle {

	/**
	 * Each constant value is a key EffFormHelper looks up, so it must equal the short name of its
	 * form interface, or the lookup will not find it.
	 */
	@RBEntry("Date")
	public static final String DATE_EFF_FORM = "DateEffForm";

	@RBEntry("Serial Number")
	public static final String SERIAL_EFF_FORM = "SerialEffForm";

	@RBEntry("Lot Number")
	public static final String LOT_EFF_FORM = "LotEffForm";

	@RBEntry("Manufacturing Sequence Number")
	public static final String MSN_EFF_FORM = "MSNEffForm";

	@RBEntry("Block")
	public static final String BLOCK_EFF_FORM = "BlockEffForm";
}
