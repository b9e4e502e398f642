/*
 * Reads the site's source and target language lists from the local WTProperties and turns each
 * comma-separated tag into a Locale built from the language set's canonical form of that tag. Both
 * public getters call one private parser and differ only in the property name. The property is
 * read again on each call.
 */
package wt.translate;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.services.StandardManager;
import wt.util.WTException;
import wt.util.WTProperties;

/**
 * The language set service: the source and target languages selected for the site are the
 * language tags of the settings "wt.translate.sourceLanguages" and
 * "wt.translate.targetLanguages" (comma-separated); a tag that is not a valid language of the
 * language set is left out (and logged).
 */
public class StandardLanguageSetService extends StandardManager implements LanguageSetService, Serializable {

  static final long serialVersionUID = 1;
  private static final String CLASSNAME = StandardLanguageSetService.class.getName();
  private static final Logger logger = LogR.getLogger(StandardLanguageSetService.class.getName());

  public String getConceptualClassname() {
    return CLASSNAME;
  }

  public static StandardLanguageSetService newStandardLanguageSetService() throws WTException {
    StandardLanguageSetService instance = new StandardLanguageSetService();
    instance.initialize();
    return instance;
  }

  public List<Locale> getSelectedSourceLanguages() throws WTException {
    return languages("wt.translate.sourceLanguages");
  }

  public List<Locale> getSelectedTargetLanguages() throws WTException {
    return languages("wt.translate.targetLanguages");
  }

  /**
   * A missing property defaults to the empty string, and splitting that gives one blank entry that
   * is skipped, so the result is an empty list rather than an error. Order follows the setting,
   * and duplicate tags are not merged. Example: "en, ,xx" gives the Locale of en's canonical tag
   * if en validates, skips the blank entry, and logs xx if it does not validate.
   */
  private static List<Locale> languages(String setting) throws WTException {
    String value;
    try {
      value = WTProperties.getLocalProperties().getProperty(setting, "");
    } catch (IOException e) {
      // An unreadable properties file is reported as a WTException that wraps the IOException.
      throw new WTException(e);
    }
    List<Locale> locales = new ArrayList<Locale>();
    for (String tag : value.split(",")) {
      if (tag.trim().length() == 0)
        continue;
      LanguageSetEntry.ValidationResult result = LanguageSetEntry.getInstance().validateInternalName(tag.trim());
      if (result.isValid() && result.getCanonicalLanguageTag() != null)
        locales.add(Locale.forLanguageTag(result.getCanonicalLanguageTag()));
      else
        logger.warn(setting + ": not a language of the language set: " + tag.trim());
    }
    return locales;
  }
}
