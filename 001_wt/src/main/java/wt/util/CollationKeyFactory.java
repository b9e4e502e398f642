package wt.util;

import java.text.CollationKey;
import java.text.Collator;
import java.util.Locale;

/**
 * Makes collation keys for the strings of a locale, to sort them in its order.
 */
public class CollationKeyFactory
{
	private final Collator collator;

	public CollationKeyFactory()
	{
		this(null);
	}

	public CollationKeyFactory(Locale locale)
	{
		// A null locale takes the default locale at construction; later changes to the default do
		// not affect this factory.
		collator = Collator.getInstance(locale != null ? locale : Locale.getDefault());
	}

	public CollationKey getCollationKey(Object o)
	{
		return collator.getCollationKey(getCollationString(o));
	}

	/** The string that an object is sorted by; subclasses name another than its string form. */
	public String getCollationString(Object o)
	{
		// Null gives the text "null" and sorts as that word.
		return String.valueOf(o);
	}
}
