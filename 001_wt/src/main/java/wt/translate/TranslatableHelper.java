/*
 * Resolves the authoring language of translatable objects and refuses to change it once the object
 * has been saved. Static initialization captures the server locale as a language tag, builds the
 * attribute identifier and reads and checks the override property. These results live in shared
 * static fields that later calls read. Every public path first asks PersistenceHelper whether the
 * object is persistent. Unsaved objects use, and may change, the TranslationInfo passed in.
 * Persisted objects get a veto on change, and reads normalise the stored value or fall back to the
 * property or the server locale.
 */
package wt.translate;

import com.ptc.core.meta.common.AttributeTypeIdentifier;

import java.beans.PropertyChangeEvent;

import org.apache.log4j.Logger;

import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.fcResource;
import wt.introspection.PropertyDisplayName;
import wt.log4j.LogR;
import wt.session.SessionHelper;
import wt.type.TypedUtility;
import wt.util.InstalledProperties;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;

public class TranslatableHelper {

	private static final Logger LOG = LogR.getLogger(TranslatableHelper.class.getName());

	public static final String AUTHORING_LANGUAGE_ATI_STR = "translationInfo.authoringLanguage";
	public static final String AUTHORING_LANGUAGE_ATTR_ID = "authoringLanguage";

	public static final AttributeTypeIdentifier AUTHORING_LANGUAGE_ATI;



	/**
	 * Server locale as a language tag; set in static initialization and fetched again by
	 * getAuthoringLanguage() while it is still null.
	 */
	private static String SERVER_LOCALE_STR = null;	
	/**
	 * Raw value of the override property, or null when unset, in which case the server locale is
	 * used instead.
	 */
	public static String DEFAULT_AUTHORING_LANGUAGE = null;

	public static final String AUTHORING_LANGUAGE_PROPERTY = "com.ptc.core.td.localeForNullAuthoringLanguage";
	/**
	 * Stays true when the property is unset; static initialization sets it false if the property
	 * value fails the language-set check, and getAuthoringLanguage() reads it on each call.
	 */
	public static boolean validLanguage = true;

	public static final String errMessage = "The value of property \"" + AUTHORING_LANGUAGE_PROPERTY + "\" is invalid. It must follow BCP-47 Java language tag code syntax, e.g. en-US ([language code]-[country code]).";

	static {
		// A failure here is only logged at debug level; getServerLocale already turns WTException
		// into a null result.
		try {
			SERVER_LOCALE_STR = getServerLocale();
		} catch (Exception e) {
			LOG.debug("Unable to getServerLocale from SessionHelper ", e);
		}

		AUTHORING_LANGUAGE_ATI = TypedUtility.getAttributeTypeIdentifier(AUTHORING_LANGUAGE_ATI_STR,
				TypedUtility.getTypeIdentifier(Translatable.class.getName()));

		// Any throwable in this block aborts class initialization, so later uses of the class fail
		// instead of running with half-set statics.
		try {
			DEFAULT_AUTHORING_LANGUAGE = WTProperties.getLocalProperties().getProperty(AUTHORING_LANGUAGE_PROPERTY, null);

			if (DEFAULT_AUTHORING_LANGUAGE != null) {
				// An invalid value is kept and logged but the class still loads;
				// getAuthoringLanguage() then ignores it and returns null.
				validLanguage = isAuthoringLanguageValidString(DEFAULT_AUTHORING_LANGUAGE);
				if (!validLanguage)
					LOG.error(errMessage);
			}
		} catch (Throwable t) {
			LOG.error("Error initializing " + TranslatableHelper.class.getName(), t);
			throw new ExceptionInInitializerError(t);
		}
	}



	private static String getDefaultAuthoringLanguage() {
		return DEFAULT_AUTHORING_LANGUAGE;
	}


	/**
	 * True when either of the two named installed-properties entries is present; checked on each
	 * call, not cached.
	 */
	public static boolean isEnabled() {
		boolean enabled = InstalledProperties.isInstalled("Windchill.SIS") || InstalledProperties.isInstalled("PTC.ServiceCenter");
		if (LOG.isDebugEnabled()) LOG.debug("isEnabled: " + enabled);
		return enabled;
	}


	/**
	 * For an unsaved object returns the supplied info unchanged; for a persisted one vetoes, with
	 * the object's current language as old value and the supplied language (null when the info is
	 * null) as new value.
	 */
	public static TranslationInfo getTranslationInfoToSet(Translatable wtObject, TranslationInfo translationInfo) throws WTPropertyVetoException {
		if (!isTranslationInfoPersisted(wtObject)) {
			return translationInfo;
		} else {
			String missingInfo = translationInfo == null ? null : translationInfo.authoringLanguage;
			throw new WTPropertyVetoException(fcResource.class.getName(), "36",
					new Object[] { new PropertyDisplayName(TranslationInfo.CLASSNAME, TranslationInfo.AUTHORING_LANGUAGE) },
					new PropertyChangeEvent(translationInfo, TranslationInfo.AUTHORING_LANGUAGE,
							wtObject.getTranslationInfo().getAuthoringLanguage(), missingInfo));
		}
	}

	/**
	 * Persisted objects get a fresh ImmutableTranslationInfo built from the resolved language; a
	 * veto while building it is logged with locale diagnostics and rethrown unchecked. Unsaved
	 * objects get the argument back as is.
	 */
	public static TranslationInfo getTranslationInfo(Translatable wtObject, TranslationInfo translationInfo) {
		if (isTranslationInfoPersisted(wtObject)) {
			// use information stored in TranslationInfo objects from when wtObject instances were written to database
			final String authLang = getAuthoringLanguage(wtObject, translationInfo);
			try {
				return new ImmutableTranslationInfo(authLang);
			} catch (WTPropertyVetoException e) {
				LOG.error("wtObject [" + wtObject + "]");
				LOG.error("authLang [" + authLang + "]");
				LOG.error("translationInfo.getAuthoringLanguage() [" + translationInfo.getAuthoringLanguage() + "]");
				LOG.error("getDefaultAuthoringLanguage() [" + getDefaultAuthoringLanguage() + "]");
				LOG.error("SERVER_LOCALE_STR [" + SERVER_LOCALE_STR + "]");
				try {
					LOG.error("SessionHelper.manager.getServerLocale() [" + SessionHelper.manager.getServerLocale() + "]");
					LOG.error("SessionHelper.manager.getLocale() [" + SessionHelper.manager.getLocale() + "]");
				} catch (WTException ee) {
					LOG.error("EXCEPTION ", ee);
				}
				LOG.error("WTPropertyVetoException ", e);

				throw new WTRuntimeException(e);
			}
		} else {
			// use information stored in TranslationInfo objects since they haven't been written to database yet
			return translationInfo;
		}
	}

	/**
	 * Only unsaved objects may change; the info must be non-null then because it is dereferenced,
	 * and its own setter may still veto the value.
	 */
	public static void setAuthoringLanguage(Persistable wtObject, TranslationInfo translationInfo, String authoringLanguageStr) throws WTPropertyVetoException {
		if (!isTranslationInfoPersisted(wtObject)) {
			// not persisted yet, so the value may still be changed
			translationInfo.setAuthoringLanguage(authoringLanguageStr);
		} else {
			throw new WTPropertyVetoException(fcResource.class.getName(), "36",
					new Object[] { new PropertyDisplayName(TranslationInfo.CLASSNAME, TranslationInfo.AUTHORING_LANGUAGE) },
					new PropertyChangeEvent(translationInfo, TranslationInfo.AUTHORING_LANGUAGE,
							translationInfo.getAuthoringLanguage(), authoringLanguageStr));
		}
	}

	/**
	 * The info is read before the persistence check, so it must be non-null. Unsaved objects
	 * return the raw value, possibly null. For persisted ones a null value falls back to
	 * getAuthoringLanguage(), and "en_US" becomes "en-US".
	 */
	public static String getAuthoringLanguage(Persistable wtObject, TranslationInfo translationInfo) {
		String language = translationInfo.getAuthoringLanguage();

		if (isTranslationInfoPersisted(wtObject)) {
			if (language == null) {
				language = getAuthoringLanguage();
			} else {
				language = convertAuthoringLanguage(language);
			}
		}

		return language;
	}

	// use brute force to tell whether a wtObject was previously persisted, and we must use its
	// previously stored TranslationInfo information rather than attempting to set it using the user's current locale

	private static boolean isTranslationInfoPersisted(Persistable wtObject) {
		// Persistence is judged only by PersistenceHelper.isPersistent; the info object itself is
		// not consulted.
		return PersistenceHelper.isPersistent(wtObject);
	}

	/**
	 * Null is invalid; any other string counts as valid only if LanguageSetEntry knows it as an
	 * internal name.
	 */
	public static boolean isAuthoringLanguageValidString(final String language) {
		boolean result = false;
		if (language != null) {
			result = LanguageSetEntry.getInstance().isValidInternalName(language);
		}

		return result;
	}


	/**
	 * Precedence: a valid override property wins. A set but invalid property logs and returns
	 * null. With no property, the server locale tag is returned, fetched now if static
	 * initialization got none, and may still be null.
	 */
	public static String getAuthoringLanguage() {

		final String propertyOverrideLanguage = getDefaultAuthoringLanguage();
		String language = null;

		if (propertyOverrideLanguage != null) {
			if (TranslatableHelper.validLanguage)
				language = propertyOverrideLanguage;
			else
				LOG.error(TranslatableHelper.errMessage);
		} else {
			if (SERVER_LOCALE_STR == null) {
				SERVER_LOCALE_STR = getServerLocale();
			}

			language = SERVER_LOCALE_STR;
		}

		return language;
	}


	/*
	 * Goes from a Locale to ToLanguageTag format, if a locale input looks like a Java Locale.toString() with underscore, rather than a HTML5 Locale format language tag with a hyphen
	 */



	public static String convertAuthoringLanguage(String language) {

		// Only underscores change: "fr_CA" becomes "fr-CA", "de-DE" and case stay as they are, and
		// null passes through.
		String newLanguage = language;

		if (language != null) {
			if (language.contains(UNDERSCORE)) {
				newLanguage = language.replace(UNDERSCORE, HYPHEN);
			}
		}

		return newLanguage;
	}

	private static final String UNDERSCORE = "_";
	private static final String HYPHEN = "-";

	/**
	 * Returns the server locale's language tag; on WTException, or when no tag results, it logs,
	 * dumps the current stack to stderr and returns null.
	 */
	private static String getServerLocale() {
		String locale = null;
		try {
			locale = SessionHelper.manager.getServerLocale().toLanguageTag();
		} catch (WTException e) {
			LOG.error("Exception while getting Server Locale from SessionHelper...", e);
		}
		if (locale == null) {
			LOG.error("Server Locale from SessionHelper is null....");
			Thread.dumpStack();
		}
		return (locale);
	}
}
