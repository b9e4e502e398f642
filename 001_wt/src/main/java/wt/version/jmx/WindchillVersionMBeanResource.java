/*
 * Supplies English descriptions for the version MBean and its three attributes; each key joins a
 * member name with "__descr", and getContents returns the shared static array.
 */
package wt.version.jmx;

import java.util.ListResourceBundle;

/**
 * Localization support for the JMX instrumentation managed bean interface.
 */
public class WindchillVersionMBeanResource extends ListResourceBundle {

  /**
   * @see java.util.ListResourceBundle#getContents()
   */
  public Object[][] getContents() {
    return contents;
  }

  static final Object[][] contents = {
  // LOCALIZE THIS
      { "WindchillVersionMBean__descr", "Provides summary of Windchill version information." },
      { "getInstalledAssemblies__descr",
          "Information on installed product assemblies" },
      { "getLocaleSupport__descr", "Information on non-default locale support" },
      { "getTempPatches__descr", "Information on temporary patches" }

  };

}
