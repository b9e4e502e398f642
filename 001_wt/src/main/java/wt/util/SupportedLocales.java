package wt.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A set of locales that something is available in (the languages of a language set, or those of
 * the software's localization), and the choice among them of the best match for a list of
 * preferred locales: the first preferred locale that is supported exactly, else by its language,
 * else the first supported locale.
 */
public final class SupportedLocales
{
	/** One supported locale. */
	public static final class SupportedLocale
	{
		/** The locale supported. */
		public final Locale baseLocale;

		SupportedLocale(Locale baseLocale)
		{
			this.baseLocale = baseLocale;
		}

		public String toString()
		{
			return baseLocale.toLanguageTag();
		}
	}

	/** The root locale: what is used when nothing more specific is supported. */
	public static final SupportedLocale ROOT_SUPPORTED_LOCALE = new SupportedLocale(Locale.ROOT);

	/** The locales of the software's localization ("wt.locale.set"; English when unset). */
	public static final SupportedLocales SOFTWARE_LOCALIZATION_LOCALES = newSupportedLocales(softwareLocales());

	private final List<SupportedLocale> locales;

	private SupportedLocales(List<SupportedLocale> locales)
	{
		this.locales = locales;
	}

	public static SupportedLocales newSupportedLocales(List<Locale> locales)
	{
		List<SupportedLocale> list = new ArrayList<SupportedLocale>(locales.size());
		for (Locale locale : locales)
			list.add(new SupportedLocale(locale));
		return new SupportedLocales(Collections.unmodifiableList(list));
	}

	/**
	 * The supported locale that best matches the preferred locales (most preferred first).
	 */
	public SupportedLocale getSupportedLocale(List<Locale> preferred)
	{
		// An empty set answers the root locale instead of failing on get(0).
		if (locales.isEmpty())
			return ROOT_SUPPORTED_LOCALE;
		if (preferred != null)
		{
			// Each preferred locale is tried exactly and then by language before the next one is
			// tried. With preferred [fr_CA, en] and supported [en, fr_FR], fr_CA matches fr_FR by
			// language and wins over the exact en.
			for (Locale p : preferred)
			{
				for (SupportedLocale s : locales)
				{
					if (s.baseLocale.equals(p))
						return s;
				}
				for (SupportedLocale s : locales)
				{
					// The first supported locale of that language wins, so list order decides
					// between fr_FR and fr_CA.
					if (s.baseLocale.getLanguage().equals(p.getLanguage()))
						return s;
				}
			}
		}
		// When nothing matched, or no preference was given, the first supported locale is the
		// default.
		return locales.get(0);
	}

	private static List<Locale> softwareLocales()
	{
		List<Locale> list = new ArrayList<Locale>();
		Collections.addAll(list, LocaleUtilities.getSupportedLocales());
		// English is added when the list is empty, so SOFTWARE_LOCALIZATION_LOCALES is never
		// empty.
		if (list.isEmpty())
			list.add(Locale.ENGLISH);
		return list;
	}
}
