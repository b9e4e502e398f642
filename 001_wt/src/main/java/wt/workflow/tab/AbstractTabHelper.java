package wt.workflow.tab;

import java.util.Locale;
import java.util.MissingResourceException;

import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.util.WTMessage;

/**
 * This is a helper class for AbstractTab methods
 */
public class AbstractTabHelper {
  private static final String CLASSNAME = AbstractTabHelper.class.getName();
  private static final Logger logger = LogR.getLogger(CLASSNAME);

  /**
   * Get the localized value based on the passed in tasktab locale.
   *
   * @param tasktabLocale
   * @param str
   * @return String
   */
  public static String getLocalizedValue(final Locale tasktabLocale, final String str) {
    // A null input gives "" rather than null, so callers never receive null from this method.
    if (str == null) {
      return "";
    }

    String displayValue = str;

    try {
      final String resourceName = getResourceName(str);
      final String resourceKey = getResourceKey(str);

      // Both parts come from the same first colon, so they are either both null (no colon) or both
      // set. For example, "my.Res:TAB1" looks up key "TAB1" in bundle "my.Res".
      if ((resourceName != null) && (resourceKey != null)) {
        logger.debug("Found resource key and name. Attempting to get localized display value.");
        displayValue = WTMessage.getLocalizedMessage(resourceName, resourceKey, null, tasktabLocale);
      }
    } catch (MissingResourceException e) {
      // An unknown bundle or key falls back to the persisted string rather than failing.
      logger.error("Resource bundle entry not found, returning the persisted value");
      displayValue = str;
    }

    if (logger.isDebugEnabled()) {
      logger.debug("Task tab name : " + displayValue);
    }

    return displayValue;
  }

  /**
   * Get the resource bundle name, the part before the first colon.
   *
   * @param str
   * @return resourceName
   */
  private static String getResourceName(final String str) {
    String resourceName = null;

    if (str == null) {
      logger.debug("No resource name found. String was null.");
      return resourceName;
    }
    // Splits at the first colon only. For "a:b:c" the name is "a", and a leading colon gives an
    // empty name.
    final int index = str.indexOf(":");

    if (logger.isDebugEnabled()) {
      logger.debug("str is " + str);
    }

    if (index >= 0) {
      resourceName = str.substring(0, index);
    }
    return resourceName;
  }

  /**
   * Get the resource key, the part after the first colon.
   *
   * @param str
   * @return resourceKey
   */
  private static String getResourceKey(final String str) {
    String resourceKey = null;
    if (str == null) {
      logger.debug("No resource key found. String was null.");
      return resourceKey;
    }
    // Everything after the first colon is the key. For "a:b:c" the key is "b:c", and a trailing
    // colon gives an empty key.
    final int index = str.indexOf(":");

    if (logger.isDebugEnabled()) {
      logger.debug("str is " + str);
    }

    if (index >= 0) {
      resourceKey = str.substring(index + 1);
    }
    return resourceKey;
  }
}
