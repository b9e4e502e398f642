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

	public CollationKeyFactory(Locale locale)
	{
		collator = Collator.getInstance(locale != null ? locale : Locale.getDefault());
	}

	public CollationKey getCollationKey(Object o)
	{
		return collator.getCollationKey(String.valueOf(o));
	}
}
