/*
 * Resource bundle of framework and handler messages; the RBEntry text is the message and the
 * constant's value is the lookup key, which for MSG_107 and MSG_170 is the number "107" or "170"
 * rather than the constant's name.
 */
package wt.ixb.publicforhandlers;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Messages of the import/export framework and its handlers.
 */
@RBUUID("wt.ixb.publicforhandlers.ixbResource")
public class ixbResource extends WTListResourceBundle {

	@RBEntry("Exported object {0}.")
	public static final String MSG_107 = "107";

	@RBEntry("A link could not be imported: one of its ends was not found.")
	public static final String MSG_170 = "170";

	/**
	 * Two inserts: the unknown attribute's name, then where it was found.
	 */
	@RBEntry("Unknown attribute \"{0}\" in \"{1}\".")
	public static final String UNKNOWN_ATTRIBUTE_EXCEPTION = "UNKNOWN_ATTRIBUTE_EXCEPTION";

	@RBEntry("Participant \"{0}\" was not found.")
	public static final String PARTICIPANT_NOT_FOUND_EXCEPTION = "PARTICIPANT_NOT_FOUND_EXCEPTION";

	@RBEntry("Invalid number \"{0}\".")
	public static final String INVALID_NUMBER_FORMAT = "INVALID_NUMBER_FORMAT";

	@RBEntry("The quantity is not defined.")
	public static final String QUANTITY_NOT_DEFINED = "QUANTITY_NOT_DEFINED";

	@RBEntry("The unit has to be \"each\".")
	public static final String UNIT_HAS_TO_BE_EACH = "UNIT_HAS_TO_BE_EACH";

	/**
	 * Takes no inserts, like the quantity and unit entries that follow up to
	 * QUANTITY_AMOUNT_NOT_REAL_NUMBER_VALUE.
	 */
	@RBEntry("The substitute quantity is less than the number of reference designators.")
	public static final String SUBSTITUTE_QUANTITY_LESS_THAN_REFDESIG = "SUBSTITUTE_QUANTITY_LESS_THAN_REFDESIG";

	@RBEntry("The quantity amount is not defined.")
	public static final String QUANTITY_AMOUNT_NOT_DEFINED = "QUANTITY_AMOUNT_NOT_DEFINED";

	@RBEntry("The quantity unit is not defined.")
	public static final String QUANTITY_UNIT_NOT_DEFINED = "QUANTITY_UNIT_NOT_DEFINED";

	@RBEntry("The quantity amount must not be zero.")
	public static final String Quantity_Amount_Zero_Number_Value_Msg = "Quantity_Amount_Zero_Number_Value_Msg";

	@RBEntry("The quantity unit is not valid.")
	public static final String UnitMsg = "UnitMsg";

	@RBEntry("The quantity amount is not a number.")
	public static final String QUANTITY_AMOUNT_NOT_REAL_NUMBER_VALUE = "QUANTITY_AMOUNT_NOT_REAL_NUMBER_VALUE";

	/**
	 * Two inserts, the designators as one string and the quantity, so {"R1,R2,R3", "2"} reads "The
	 * reference designators "R1,R2,R3" exceed the quantity 2."
	 */
	@RBEntry("The reference designators \"{0}\" exceed the quantity {1}.")
	public static final String REFDESIG_EXCEEDS_QUANTITY_LIMIT = "REFDESIG_EXCEEDS_QUANTITY_LIMIT";

}
