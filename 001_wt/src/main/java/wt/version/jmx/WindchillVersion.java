/*
 * Publishes installed assemblies, temporary patches and installed locales as three JMX tabular
 * attributes. Static initializers build a row type and a table type for each list, with
 * descriptions read from the resource bundle, and a failure there stops the class from loading.
 * Each getter opens a WTContextBeanHandler, reads an array from wt.util.version.WindchillVersion,
 * turns every element into one CompositeData row and destroys the handler in a finally block.
 * createMBeanInfo links each attribute name to its table type so the MBean info carries these open
 * types.
 */
package wt.version.jmx;

import com.ptc.windchill.instassm.InstalledLocale;
import com.ptc.windchill.instassm.InstalledTempPatch;
import com.ptc.windchill.instassm.ReleaseId;

import java.util.Map;
import java.util.ResourceBundle;

import javax.management.MBeanInfo;
import javax.management.NotCompliantMBeanException;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularType;

import wt.httpgw.WTContextBeanHandler;
import wt.jmx.core.MBeanUtilities;
import wt.jmx.core.SelfAwareMBean;

/**
 * This bean for monitoring Windchill version. Release numbers, date codes and
 * patch information are provided.
 */
public final class WindchillVersion extends SelfAwareMBean implements
    WindchillVersionMBean {

  /**
   * Key/value pairs handed out by getObjectNameSuffix to complete this bean's object name.
   */
  public static final String[][] OBJECT_NAME_POSTFIX = { { "wt.subsystem", "WindchillVersion" } };

  /**
   * Constructor.
   */
  public WindchillVersion() throws NotCompliantMBeanException {
    // Passes the management interface whose getters become this bean's attributes.
    super(WindchillVersionMBean.class);
  }


  /* Override this method to choose the desired object name key/value pairs */
  public String[][] getObjectNameSuffix() {
    return OBJECT_NAME_POSTFIX;
  }

  /**
   * 
   * @see javax.management.StandardMBean#createMBeanInfo(javax.management.MBeanInfo)
   */
  protected MBeanInfo createMBeanInfo(final MBeanInfo info) {
    // Keys are the attribute names taken from the getters, for example getTempPatches yields
    // TempPatches; the map is sized for these three entries.
    final Map map = MBeanUtilities.newHashMap(3, 0.75f);
    map.put("InstalledAssemblies", installedAssemblyTableType);
    map.put("TempPatches", tempPatchTableType);
    map.put("LocaleSupport", localeTableType);
    // The MBean info built by the superclass is passed with this map to MBeanUtilities, and its
    // result is the info this bean reports.
    return MBeanUtilities.fixOpenMBeanAttrInfo(super.createMBeanInfo(info), map);
  }

  /**
   * Declared before the description arrays because static fields initialize in source order, and
   * those arrays call getString on it while the class loads.
   */
  private static final ResourceBundle RESOURCE = ResourceBundle.getBundle(jmxResource.class.getName());

  /**
   * Names, descriptions and types are matched by index, so all three arrays must keep the same
   * length and order; CompositeType rejects unequal lengths and duplicate names. The same name
   * array pairs values with items in getInstalledAssemblies.
   */
  private static final String[] installedAssemblyStructItemNames = {

  "assemblyId", "displayLabel", "releaseId", "releaseNumber", "dateCode", "sequence",
      "complete",

  };

  private static final String[] installedAssemblyStructItemDescrs = {

      RESOURCE.getString("18"), // "assemblyId",
      RESOURCE.getString("3"), // "displayLabel",
      RESOURCE.getString("4"), // "releaseId",
      RESOURCE.getString("5"), // "releaseNumber",
      RESOURCE.getString("6"), // "dateCode",
      RESOURCE.getString("7"), // "sequence",
      RESOURCE.getString("8"), // "complete"

  };

  /**
   * Each type must fit the value placed at that index in getInstalledAssemblies, where only the
   * last is a Boolean; CompositeDataSupport rejects a mismatch with OpenDataException.
   */
  private static final OpenType[] installedAssemblyStructItemTypes = {

  SimpleType.STRING, // "assemblyId",
      SimpleType.STRING, // "displayLabel",
      SimpleType.STRING, // "releaseId",
      SimpleType.STRING, // "releaseNumber",
      SimpleType.STRING, // "dateCode",
      SimpleType.STRING, // "sequence",
      SimpleType.BOOLEAN, // "complete"

  };

  private static final CompositeType installedAssemblyStructType;
  static {
    try {
      // The class name plus a suffix gives the type a distinct name.
      installedAssemblyStructType = new CompositeType(
          WindchillVersion.class.getName() + ".installedAssemblyStructType",
          RESOURCE.getString("2"), installedAssemblyStructItemNames,
          installedAssemblyStructItemDescrs, installedAssemblyStructItemTypes);
    }
    catch (final OpenDataException e) {
      // Wrapping the checked exception makes class loading fail, so no getter runs with a missing
      // type.
      throw new ExceptionInInitializerError(e);
    }
  }

  private static final TabularType installedAssemblyTableType;
  static {
    try {
      // Rows are indexed by assemblyId, so two release ids with the same assembly id would make
      // put throw KeyAlreadyExistsException.
      installedAssemblyTableType = new TabularType(
          WindchillVersion.class.getName() + ".installedAssemblyTableType",
          RESOURCE.getString("1"), installedAssemblyStructType, new String[] {
              "assemblyId"
          });
    }
    catch (final OpenDataException e) {
      throw new ExceptionInInitializerError(e);
    }
  }


  /**
   * Return the assemblies directly installed with Windchill.
   *
   * @return the installed assemblies.
   */
  public TabularData getInstalledAssemblies() throws Exception {
    // Created before the try so the finally block destroys it on every exit, including the early
    // null returns and any exception.
    final WTContextBeanHandler h = new WTContextBeanHandler();
    try {
      ReleaseId[] releaseIds = wt.util.version.WindchillVersion.getInstalledAssemblyReleaseIds();
      // A null or empty array yields null rather than an empty table.
      if (releaseIds == null) return null;
      final int size = releaseIds.length;
      if (size == 0) return null;
      // The array length serves as initial capacity, with 0.75 as load factor.
      final TabularData data = MBeanUtilities.newTabularDataSupport(
          installedAssemblyTableType, size, 0.75f);
      for (int i = 0; i < size; i++) {
        final ReleaseId releaseId = releaseIds[i];
        // Values must follow the order of installedAssemblyStructItemNames: id, label, release id
        // string, release number, date code, sequence, completeness flag.
        final Object[] itemValues = { releaseId.getAssemblyId(),
            wt.util.version.WindchillVersion.getDisplayLabelFor(releaseId), releaseId.toString(),
            wt.util.version.WindchillVersion.getSupportReleaseNumberFor(releaseId),
            wt.util.version.WindchillVersion.getSupportDateCodeFor(releaseId),
            wt.util.version.WindchillVersion.getInstallerSequenceFor(releaseId),
            wt.util.version.WindchillVersion.isComplete(releaseId) };
        final CompositeData line = new CompositeDataSupport(installedAssemblyStructType,
            installedAssemblyStructItemNames, itemValues);
        data.put(line);
      }
      return data;
    }
    finally {
      h.destroy();
    }
  }


  /**
   * Assigned in the static block below; these temporary-patch definitions follow the same pattern
   * as the assembly ones.
   */
  private static final String[] tempPatchStructItemNames;
  private static final String[] tempPatchStructItemDescrs;
  private static final OpenType[] tempPatchStructItemTypes;
  private static final CompositeType tempPatchStructType;

  static {
    tempPatchStructItemNames = new String[] {

    "label", "description",

    };
    tempPatchStructItemDescrs = new String[] {

    RESOURCE.getString("10"), // "label",
        RESOURCE.getString("11"), // "description",

    };
    tempPatchStructItemTypes = new OpenType[] {

    SimpleType.STRING, // "label",
        SimpleType.STRING, // "description",

    };
    try {
      tempPatchStructType = new CompositeType(WindchillVersion.class.getName()
          + ".tempPatchStructType", RESOURCE.getString("12"), tempPatchStructItemNames,
          tempPatchStructItemDescrs, tempPatchStructItemTypes);
    }
    catch (final OpenDataException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  private static final TabularType tempPatchTableType;
  static {
    try {
      // Indexed by label, which getTempPatches fills from the patch name; two patches with one
      // name would make put throw KeyAlreadyExistsException.
      tempPatchTableType = new TabularType(WindchillVersion.class.getName() + ".tempPatchTableType",
          RESOURCE.getString("13"), tempPatchStructType, new String[] {
            "label"
      });
    }
    catch (final OpenDataException e) {
      throw new ExceptionInInitializerError(e);
    }
  }


  /**
   * Return the temporary patches that have been installed.
   *
   * @return the temporary patches installed.
   */
  public TabularData getTempPatches() throws Exception {
    // Same lifetime rule as in getInstalledAssemblies: destroyed in finally on every path.
    final WTContextBeanHandler h = new WTContextBeanHandler();
    try {
      InstalledTempPatch[] patches = wt.util.version.WindchillVersion.getInstalledTempPatches();
      // Null and empty both return null.
      if (patches == null) return null;
      final int size = patches.length;
      if (size == 0) return null;
      final TabularData data = MBeanUtilities.newTabularDataSupport(tempPatchTableType, size, 0.75f);
      for (int i = 0; i < size; i++) {
        final InstalledTempPatch patch = patches[i];
        // The patch name fills the label item and its description the description item.
        final Object[] itemValues = { patch.getName(), patch.getDescription() };
        final CompositeData line = new CompositeDataSupport(tempPatchStructType,
            tempPatchStructItemNames, itemValues);
        data.put(line);
      }
      return data;
    }
    finally {
      h.destroy();
    }
  }


  private static final String[] localeStructItemNames;
  private static final String[] localeStructItemDescrs;
  private static final OpenType[] localeStructItemTypes;
  private static final CompositeType localeStructType;

  static {
    localeStructItemNames = new String[] {

    "localeCode", "name"

    };
    localeStructItemDescrs = new String[] {

    RESOURCE.getString("14"), // "localeCode",
        RESOURCE.getString("15"), // "name"

    };
    localeStructItemTypes = new OpenType[] {

    SimpleType.STRING, // "localeCode",
        SimpleType.STRING, // "name"

    };
    try {
      localeStructType = new CompositeType(WindchillVersion.class.getName() + ".localeStructType",
          RESOURCE.getString("16"), localeStructItemNames, localeStructItemDescrs,
          localeStructItemTypes);
    }
    catch (final OpenDataException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  private static final TabularType localeTableType;
  static {
    try {
      // Rows are keyed by localeCode, so each locale code may appear only once in the array.
      localeTableType = new TabularType(WindchillVersion.class.getName() + ".localeTableType",
          RESOURCE.getString("17"), localeStructType, new String[] {
            "localeCode"
      });
    }
    catch (final OpenDataException e) {
      throw new ExceptionInInitializerError(e);
    }
  }


  /**
   * Return the non-default locales that have been supported.
   *
   * @return the supported non-default locales.
   */
  public TabularData getLocaleSupport() throws Exception {
    final WTContextBeanHandler h = new WTContextBeanHandler();
    try {
      InstalledLocale[] locales = wt.util.version.WindchillVersion.getInstalledLocales();
      // As with the other getters, no locales gives null, not an empty table.
      if (locales == null) return null;
      final int size = locales.length;
      if (size == 0) return null;
      final TabularData data = MBeanUtilities.newTabularDataSupport(localeTableType, size, 0.75f);
      for (int i = 0; i < size; i++) {
        final InstalledLocale locale = locales[i];
        final Object[] itemValues = { locale.getLocaleCode(), locale.getName() };
        final CompositeData line = new CompositeDataSupport(localeStructType, localeStructItemNames, itemValues);
        data.put(line);
      }
      return data;
    }
    finally {
      h.destroy();
    }
  }

}
