package wt.workflow.tab;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;
import com.ptc.windchill.annotations.metadata.SupportedAPI;

import java.util.Locale;

import org.apache.log4j.Logger;

import wt.fc.WTObject;
import wt.log4j.LogR;
import wt.session.SessionHelper;
import wt.util.WTException;

/**
 * The generated properties are:
 * <CODE><BR><PRE>
 * {
 *   "constraints" : {
 *     "required" : "true"
 *   },
 *   "name" : "name",
 *   "supportedAPI" : "public",
 *   "type" : "String",
 *   "javaDoc" : "This is the name of the tab."
 * }
 * {
 *   "constraints" : {
 *     "upperLimit" : "4000"
 *   },
 *   "name" : "components",
 *   "type" : "String",
 *   "javaDoc" : "This is a JSON string of the table action name and object type. This is an array of json data that could potentially have many components in that array"
 * }
 * {
 *   "constraints" : {
 *     "required" : "true"
 *   },
 *   "name" : "tabSetKey",
 *   "supportedAPI" : "public",
 *   "type" : "String",
 *   "javaDoc" : "tabSetKey for each type Identifier. TabSetKey usually the component specific like 'infoPage', 'home-page', 'miniInfoPage' etc."
 * }
 * </PRE></CODE>
 */
@GenAsPersistable(
  superClass = WTObject.class,
  extendable = true,
  properties = {
    @GeneratedProperty(
      name = "name",
      type = String.class,
      constraints = @PropertyConstraints(required = true),
      supportedAPI = SupportedAPI.PUBLIC,
      javaDoc = "This is the name of the tab."
    ),
    @GeneratedProperty(
      name = "components",
      type = String.class,
      constraints = @PropertyConstraints(upperLimit = 4000),
      javaDoc = "This is a JSON string of the table action name and object type. This is an array of json data that could potentially have many components in that array"
    ),
    @GeneratedProperty(
      name = "tabSetKey",
      type = String.class,
      constraints = @PropertyConstraints(required = true),
      supportedAPI = SupportedAPI.PUBLIC,
      javaDoc = "tabSetKey for each type Identifier. TabSetKey usually the component specific like 'infoPage', 'home-page', 'miniInfoPage' etc."
    )
  }
)
public abstract class AbstractTab extends _AbstractTab {
  static final long serialVersionUID = 1L;
  private static final String CLASSNAME = AbstractTab.class.getName();
  private static final Logger logger = LogR.getLogger(CLASSNAME);

  /**
   * Get the localized name of the Tab based on the passed in locale.
   *
   * @param locale
   * @return tab name
   */
  public String getDisplayName(final Locale locale) {
    // The stored name may be a "bundle:key" reference, which is resolved for the given locale. Any
    // other text comes back unchanged, and a null name gives "".
    return AbstractTabHelper.getLocalizedValue(locale, name);
  }

  /**
   * Get the localized name of the Tab based on the current session locale.
   *
   * @return String
   */
  public String getDisplayName() {
    // Starts empty so that a failure to get the session locale yields "" rather than the raw
    // stored name.
    String displayName = "";
    try {
      displayName = AbstractTabHelper.getLocalizedValue(SessionHelper.getLocale(), name);
    } catch (WTException e) {
      // Only a WTException from the locale lookup is logged and swallowed here. A missing bundle
      // entry is already handled inside the helper, which falls back to the stored name.
      logger.error("Error getting tab name: " + e);
    }
    return displayName;
  }

}
