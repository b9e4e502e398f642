/*
 * Picks the locale to use for source-language, target-language and software text by matching an
 * ordered list of preferred locales against the locales on offer. The preferred list is either a
 * single client locale or the session's ACCEPT_LANGUAGE value, with each entry turned into a
 * canonical tag through LanguageSetEntry. The source and target paths both go through
 * getSupportedLanguageLocale. It returns the root supported locale when nothing is on offer;
 * otherwise it builds a SupportedLocales from the available list and stores it in that path's
 * MethodLocal slot. The software path matches against the fixed SOFTWARE_LOCALIZATION_LOCALES set.
 */
package wt.translate;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;

import wt.access.NotAuthorizedException;
import wt.httpgw.LanguagePreference;
import wt.inf.container.WTContainerException;
import wt.log4j.LogR;
import wt.method.MethodLocal;
import wt.session.SessionContext;
import wt.util.SupportedLocales;
import wt.util.WTException;

/**
 * Computes supported locales based on available locales and Accept-language
 */
public final class LanguageSetLocales {


  /**
   * Source and target get separate slots so that one path's SupportedLocales is never matched
   * against the other path's languages. Once a slot is set, later lookups reuse it and ignore the
   * list passed in.
   */
  private static final MethodLocal<SupportedLocales> cachedSourceLangSupportedLocales = new MethodLocal<SupportedLocales>();
  private static final MethodLocal<SupportedLocales> cachedTargetLangSupportedLocales = new MethodLocal<SupportedLocales>();
  private static final Logger logger = LogR.getLogger(LanguageSetLocales.class.getName());

  

  /**
   * Compute the best matching language locale for source languages.
   * 
   * @return Locale
   * @throws NotAuthorizedException
   * @throws WTException 
   * @throws WTContainerException 
   */
  public static Locale getSourceLanguageLocale() throws NotAuthorizedException, WTContainerException, WTException {
    if (logger.isDebugEnabled())
      logger.debug("Inside the logger.isDebugEnabled()d getSourceLanguageLocale()");

    // A null or empty selection short-circuits to ROOT_SUPPORTED_LOCALE, so the caller then gets
    // that entry's base locale.
    List<Locale> availableLanguageList = LanguageSetServiceHelper.getService().getSelectedSourceLanguages();
    List<Locale> preferredLanguages = getBrowserPrefLocales();
    
    if (logger.isDebugEnabled())
      logger.debug(" getSourceLanguageLocale Called with  browser languages " + preferredLanguages);

    SupportedLocales.SupportedLocale supportedLocale = getSupportedLanguageLocale(availableLanguageList,
                                                                 cachedSourceLangSupportedLocales,
                                                                 preferredLanguages );

    if (logger.isDebugEnabled())
      logger.debug("Returning from getSourceLanguageLocale() with result " + supportedLocale);

    // The base locale of the match is returned, not the preferred locale that produced it.
    return supportedLocale.baseLocale;
  }


  /**
   * Compute the best matching language locale for target languages.
   * 
   * @return Locale
   * @throws NotAuthorizedException
   * @throws WTException 
   * @throws WTContainerException 
   */

  public static Locale getTargetLanguageLocale() throws NotAuthorizedException, WTContainerException, WTException {
    if (logger.isDebugEnabled())
      logger.debug("Inside method getTargetLanguageLocale()");

    // Passing null makes the overload fall back to the browser preferences.
    Locale locale = getTargetLanguageLocale(null);

    if (logger.isDebugEnabled())
      logger.debug("Returning from getTargetLanguageLocale() with result " + locale);
    return locale;
  }

  /**
   * Compute the best matching language locale for target languages.
   * 
   * If a client locale other than root is given, it is the only preferred locale;
   * otherwise the browser preferred locales are used.
   * 
   * @param aClientLocale
   * @return Locale
   * @throws WTException
   * @throws WTContainerException
   * @throws NotAuthorizedException
   */
  public static Locale getTargetLanguageLocale(Locale aClientLocale) throws NotAuthorizedException, WTContainerException, WTException {

    if (logger.isDebugEnabled())
      logger.debug("Inside method getTargetLanguageLocale()");

    List<Locale> preferredLanguages;
    // The root locale counts as no client locale, so browser preferences are used in its place.
    if (aClientLocale == null || Locale.ROOT.equals(aClientLocale)) {
      preferredLanguages = getBrowserPrefLocales();
    } else {
      // With a client locale given, it is the only candidate, and the browser preferences are not
      // consulted at all.
      preferredLanguages = new ArrayList<Locale>();
      preferredLanguages.add(aClientLocale);
    }

    if (logger.isDebugEnabled())
      logger.debug(" getTargetLanguageLocale Called with  preferred languages " + preferredLanguages);

    List<Locale> availableLanguageList = LanguageSetServiceHelper.getService().getSelectedTargetLanguages();

    SupportedLocales.SupportedLocale supportedLocale = getSupportedLanguageLocale(availableLanguageList,
                                                                 cachedTargetLangSupportedLocales,
                                                                 preferredLanguages);

    if (logger.isDebugEnabled())
      logger.debug("Returning from getTargetLanguageLocale() with result " + supportedLocale);
    return supportedLocale.baseLocale;

  }

  /**
   * Compute the best matching locale among the software localization locales.
   * 
   * @return Locale
   * @throws WTException 
   */

  public static Locale getSoftwareLanguageLocale() throws WTException {
    if (logger.isDebugEnabled())
      logger.debug("Inside method getSoftwareLanguageLocale()");

    List<Locale> preferredLanguages = getBrowserPrefLocales();

    Locale locale;
    // This covers the case where no Accept-Language entry yields a canonical tag. ROOT is then
    // returned without consulting the software localization set.
    if (preferredLanguages == null || preferredLanguages.isEmpty()) {
      if (logger.isDebugEnabled())
        logger.debug("Returning from getSoftwareLanguageLocale() as preferences is null or Empty so returning root");
      locale = Locale.ROOT;
    } else {
      SupportedLocales.SupportedLocale supportedLocale = SupportedLocales.SOFTWARE_LOCALIZATION_LOCALES.getSupportedLocale(preferredLanguages);
      if (logger.isDebugEnabled())
        logger.debug("Returning from getSoftwareLanguageLocale() with result " + supportedLocale);
      locale = supportedLocale.baseLocale;
    }
    return locale;
  }




  private static  SupportedLocales.SupportedLocale getSupportedLanguageLocale(List<Locale> availableLanguageList,
                                                         MethodLocal<SupportedLocales> cachedSupportedLocales,
                                                         List<Locale> preferredLanguages ) throws WTException {

    if (logger.isDebugEnabled())
      logger.debug("Inside getSupportedLanguageLocale() with inputLocales" + availableLanguageList +
                   " cachedSupportedLocales " + cachedSupportedLocales);


    SupportedLocales.SupportedLocale supportedLocale;

    // Guarding here also keeps an empty list from being built into, and cached as, a
    // SupportedLocales.
    if (availableLanguageList == null || availableLanguageList.isEmpty()) {
      supportedLocale = SupportedLocales.ROOT_SUPPORTED_LOCALE;

      if (logger.isDebugEnabled())
        logger.debug("Available Language List is Empty so returning root " + supportedLocale);

    } else {

      // The SupportedLocales may come from the cache, so it can reflect an earlier available list
      // rather than this one.
      supportedLocale = getSupportedLocales(availableLanguageList, cachedSupportedLocales).getSupportedLocale(preferredLanguages);

      if (logger.isDebugEnabled())
        logger.debug(" getSupportedLanguageLocale () returning " + supportedLocale);

    }
    return supportedLocale;

  }

  private static SupportedLocales getSupportedLocales(List<Locale> availableLanguageList,
                                                      MethodLocal<SupportedLocales> cachedSupportedLocales) {
    SupportedLocales supportedLocales = getFromCache(cachedSupportedLocales);
    // Building happens only on a cache miss. After that, every call that reads the same slot
    // reuses the stored object.
    if (null == supportedLocales) {
      supportedLocales = SupportedLocales.newSupportedLocales(availableLanguageList);
      
      
      cachedSupportedLocales.set(supportedLocales);
    }
    return supportedLocales;
  }

  private static SupportedLocales getFromCache(MethodLocal<SupportedLocales> cachedSupportedLocales) {

    // Null here means nothing has been stored in this slot yet.
    SupportedLocales cached = (SupportedLocales) cachedSupportedLocales.get();

    if (cached == null)
      return null;

    return cached;
  }

  /**
   * This method returns list of language locales preference supported by browser Or, user
   * 
   * @return langList List of language locales supported by browser/user.
   */
  static List<Locale> getBrowserPrefLocales() {
    // The raw header value is read from the session context and split into separate language
    // strings by LanguagePreference.
    String acceptLanguage = (String)SessionContext.getContext().get("ACCEPT_LANGUAGE");
    
    List<String> preferredLanguages = LanguagePreference.getAcceptLanguageLanguageStrings(acceptLanguage);

    List<Locale> localeList = new ArrayList<>();
    for (String preferredLanguage : preferredLanguages) {
      // The canonical tag is used even when isValid is false. An entry that passes validation but
      // differs from its canonical form is therefore kept in canonical form, and only entries that
      // fail validation or resolve to no language are dropped.
      String localeStr = LanguageSetEntry.getInstance().validateInternalName(preferredLanguage).getCanonicalLanguageTag();
      if (null != localeStr) {
        // The canonical tag is parsed back into a Locale, so the list keeps the header's order
        // minus the dropped entries.
        Locale lco = Locale.forLanguageTag(localeStr);
        localeList.add(lco);
      }
    }

    return localeList;
  }
}
