package wt.part;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * Compares rows by the number of the part found at index 1 of each
 * Object[] row, using a Collator for the given locale. The element at
 * index 1 must be a WTPart or a WTPartMaster.
 * 
 */
public class PartStructureNumberComparator
implements Comparator
{
	/**
	 * Locale
	 */
	private Locale locale = null;

	/**
	 * This is comparator method.
	 * 
	 * @param obj1
	 * 
	 * @param obj2
	 * 
	 * @return int negative, zero or positive if obj1 is less than, equal to or
	 *         greater than obj2.
	 * 
	 */
	@Override
	public int compare(Object obj1, Object obj2)
	{
		// Rows must be Object[] with a WTPart or WTPartMaster at index 1; anything else throws
		// ClassCastException, and a shorter array throws ArrayIndexOutOfBoundsException.
		String number1 = getString(obj1);
		String number2 = getString(obj2);
		// A Collator is fetched on every comparison, so ordering follows the locale's rules rather
		// than plain character codes.
		return Collator.getInstance(locale).compare(number1,number2);
	}

	/**
	 * 
	 * Gets string representation of an object.
	 * 
	 * @param o generic object
	 * 
	 * @return String
	 */
	protected String getString(Object o)
	{
		String number = "";
		if (o instanceof Object[]) {
			Object[] array = (Object[])o;
			if (array[1] instanceof WTPart) {
				number = ((WTPart)array[1]).getNumber();
			} else if (array[1] instanceof WTPartMaster) {
				number = ((WTPartMaster)array[1]).getNumber();
			} else {
				throw new ClassCastException("Expecting " + WTPart.class + " or " + WTPartMaster.class + " in location 1 or array, but found " + array[1].getClass());
			}
		} else {
			throw new ClassCastException("Expecting array of Objects, but found " + o.getClass());
		}

		return number;
	}

	/**
	 * The locale is used as given; passing null would make Collator.getInstance fail.
	 */
	public PartStructureNumberComparator(Locale locale)
	{
		this.locale = locale;
	}
}
