package wt.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Holds an IETF BCP 47 Language Tag with its Accept-Language quality value,
 * and parses Accept-Language header information received from an HTTP client,
 * including conversion of 'preferences' to legacy viewing locale strings as
 * needed.
 *
 */
public class BaseLanguagePreference {
	/** IETF BCP 47 language tag, e.g., "en-US" */
	private final String lang;
	/** Quality value to be appended to Accept-Language bearer, ie '1.0 */
	private final double qualityValue;
	
	@Deprecated
	public BaseLanguagePreference() {
		// Leaves both fields at their defaults, so getLanguage returns null and toString yields
		// "null;q=0.0".
		lang = null;
		qualityValue = 0.0;
	}
	
	/**
	 * Constructor
	 * 
	 * @param lang IETF BCP 47 language tag, e.g., "en-US"
	 * @param qualityValue quality value per Accept-Language HTTP header spec
	 */
	public BaseLanguagePreference(final String lang, final double qualityValue) {
		this.lang = lang;
		this.qualityValue = qualityValue;
	}
	
	public double getQualityValue() {
		return qualityValue;
	}
	
	public String getLanguage() {
		return lang;
	}
	
	@Override
	public String toString() {
		return lang + ";q=" + qualityValue;
	}
	
	/**
	 * Converts an Accept-Language string sent by the client into a Vector of
	 * String objects that can be used as preferred viewing locales.
	 * 
	 * @param acceptLanguage
	 * 
	 * @return Vector
	 * 
	 * @see #getLegacyLocaleString(String)
	 */
	@Deprecated
	protected static Vector getAcceptLanguageLocaleStrings(
			final String acceptLanguage) {
		// Entries come back sorted highest quality first, so the Vector keeps the client's order
		// of preference.
		final List<BaseLanguagePreference> langToks =
				getAcceptLanguageBaseLanguagePreferences(acceptLanguage);
		final Vector retVal = new Vector(langToks.size());
		for (BaseLanguagePreference tok : langToks) {
			retVal.add(getLegacyLocaleString(tok.lang));
		}
		return (retVal);
	}
	
	/**
	 * Converts an Accept-Language string sent by the client into a List of
	 * Locale objects that can be used as preferred viewing locales.
	 * 
	 * @param acceptLanguage
	 * 
	 * @return List of preferred viewing Locales
	 * 
	 * @see #getLegacyLocaleString(String)
	 */
	protected static List<Locale> getAcceptLanguageLocaleList(
			final String acceptLanguage) {
		final List<BaseLanguagePreference> langToks =
				getAcceptLanguageBaseLanguagePreferences(acceptLanguage);
		final List<Locale> retVal = new ArrayList<>(langToks.size());
		for (BaseLanguagePreference tok : langToks) {
			// Locale.forLanguageTag turns each tag into a Locale before the legacy mapping, so
			// "zh-Hant" becomes zh_TW here.
			retVal.add(getLegacyLocale(Locale.forLanguageTag(tok.lang)));
		}
		return (retVal);
	}
	
	// compiled patterns used in splitting accept language header
	private static final Pattern acceptLanguageTopSeparator
			= Pattern.compile("\\s*,\\s*");
	private static final Pattern acceptLanguageQualitySeparator
			= Pattern.compile("\\s*;\\s*q\\s*=\\s*");
	
	/**
	 * Splits Accept-Language HTTP header string into individual component
	 * language and quality pairs
	 * as described by Accept-Language header. The resulting list is sorted in
	 * quality order from highest to lowest.
	 * 
	 * @param acceptLanguage HTTP header string
	 * @return ordered list of Accept-Language prioritized language preferences
	 */
	protected static List<BaseLanguagePreference> getAcceptLanguageBaseLanguagePreferences(
			final String acceptLanguage) {
		// A null or empty header gives an empty immutable list rather than a default language.
		if (acceptLanguage == null || acceptLanguage.length() == 0) {
			return Collections.emptyList();
		}
		final String trimmed = acceptLanguage.trim();
		if (trimmed.length() == 0) {
			return Collections.emptyList();
		}
		// Splitting on commas with the spaces around them trimmed off, "en-US, fr;q=0.8" gives
		// "en-US" and "fr;q=0.8".
		final String[] langRows = acceptLanguageTopSeparator.split(trimmed);
		final List<BaseLanguagePreference> result = new ArrayList<>(langRows.length);
		for (String langRow : langRows) {
			// The q parameter may carry spaces around ';' and '='; whatever follows "q=" is taken
			// as the number.
			final String[] langParts = acceptLanguageQualitySeparator
					.split(langRow);
			final String lang = langParts[0];
			double quality = 1.0;
			// A missing q, or a "q=" with nothing after it, keeps the default of 1.0.
			if (langParts.length > 1 && langParts[1].length() > 0) {
				try {
					// A q that does not parse as a double ranks the entry at 0.0, last in the
					// sort.
					quality = Double.parseDouble(langParts[1]);
				} catch(NumberFormatException ignore) {
					// ignore and default quality to 0.0
					quality = 0.0;
				}
			}
			final BaseLanguagePreference blp = new BaseLanguagePreference(lang, quality);
			result.add(blp);
		}
		// Sort list by quality value, highest first.
		Collections.sort(result, (lp1, lp2) -> -(int) Math.signum(lp1.qualityValue - lp2.qualityValue));
		return result;
	}
	
	/**
	 * Converts a single BCP 47 language tag into the legacy locale representation.
	 * Chinese tags with a Hant or Hans script and no region are translated to the
	 * old language and country format. Other languages are returned unmodified.
	 * 
	 * @param bcpLang language tag to be converted
	 * @return String containing the similar *old* Locale name converted from
	 *         the BCP 47 syntax
	 */
	public static String getLegacyLocaleString(final String bcpLang) {
		return getLegacyLocale(Locale.forLanguageTag(bcpLang)).toString();
	}
	
	/**
	 * Constructs a legacy Locale object from a BCP-47 Locale. For Chinese
	 * without a region, the script is dropped and a Hant or Hans script is
	 * mapped to the TW or CN region; any other Locale is returned as is.
	 * 
	 * @param bcpLocale a language tag that can be expressed as a BCP-47 Locale
	 * @return Locale identity for the language tag
	 */
	public static Locale getLegacyLocale(final Locale bcpLocale) {
		if (bcpLocale == null) {
			return null;
		}
		final String lang = bcpLocale.getLanguage();
		String country = bcpLocale.getCountry();
		// Only Chinese without a region is rewritten; "zh-Hant-HK" keeps its script and region.
		if ("zh".equals(lang) && "".equals(country)) {
			// Locale keeps scripts in title case ("Hant"), so lowercasing makes the case labels
			// match.
			switch (bcpLocale.getScript().toLowerCase()) {
				case "hant":
					country = "TW";
					break;
				case "hans":
					country = "CN";
					break;
			}
			// Fix script and country for zh
			final Locale.Builder builder = new Locale.Builder();
			// Copies language and any variant or extensions before the region and script are
			// replaced.
			builder.setLocale(bcpLocale);
			builder.setRegion(country);
			// The script is cleared even when it was neither Hant nor Hans, leaving a bare "zh" in
			// that case.
			builder.setScript("");
			return builder.build();
		}
		return bcpLocale;
	}
}
