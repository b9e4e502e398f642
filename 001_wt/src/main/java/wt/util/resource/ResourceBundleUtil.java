package wt.util.resource;

import com.ptc.windchill.instassm.InstallationRegistry;

import java.applet.Applet;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.util.CollationKeyFactory;
import wt.util.LocaleUtilities;
import wt.util.OutputFile;
import wt.util.SortedEnumeration;
import wt.util.WTContext;
import wt.util.WTProperties;
import wt.util.WTStringUtilities;

/**
 * A utility class for inspecting a <code>ResourceBundle</code> using a
 * compiled-in main method, which lists the bundle entries to a file.
 *
 *
 */
public class ResourceBundleUtil {

  private final static Logger logger = LogR
      .getLogger(ResourceBundleUtil.class.getName());

  /**
   * Mode specifying how to handle pseudo translated strings.
   */
  public static enum PseudoMode {
    /**
     * A non-substitution mode that leaves pseudo translated strings untouched. This is the default mode.
     */
    mixed {
      @Override
      public String substitute(String s) {
        return s;
      }
    },

    /**
     * A mode that strips the leading numeric ID from pseudo translated strings, keeping the opening bracket.
     */
    pseudo {
      @Override
      public String substitute(String s) {
        // Only a bracketed hex ID at the very start is replaced; "[1a.2b]text" becomes "[text",
        // other strings pass through unchanged.
        return s.replaceFirst("^\\[\\p{XDigit}+\\.\\p{XDigit}+\\]", "[");
      }
    },

    /**
     * A mode that keeps the leading numeric ID and the quoted text of pseudo translated strings,
     * dropping the remaining pseudo markers.
     */
    numid {
      @Override
      public String substitute(String s) {
        // Keeps group 1 (the bracketed ID) and group 2 (text between the opening quote pair and
        // the last marker character); a string without that exact shape is returned unchanged.
        return s.replaceFirst("^(\\[\\p{XDigit}+\\.\\p{XDigit}+\\])'\"(.*)失.*$", "$1$2");
      }
    };

    public abstract String substitute(String s);
  }

  private static final String PSEUDO_LOCALE_INSTALLED_FILENAME = "pseudoLocale.installed";

  private static final String RESOURCE = "wt.util.utilResource";

  public static final PseudoMode PSEUDO_MODE;

  public static final boolean PSEUDO_INSTALLED;

  static {
    PseudoMode mode = PseudoMode.mixed;
    boolean pseudoInstalled = false;
    try {
      WTProperties properties = WTProperties.getLocalProperties();
      // An unknown mode name makes valueOf throw, which the catch turns into the mixed default.
      mode = PseudoMode.valueOf(properties.getProperty("wt.pseudo.mode", PseudoMode.mixed.name()));
      // Runs during class initialization, so any failure here must be swallowed or the class would
      // fail to load.
      pseudoInstalled = getPseudoLocaleInstalled(properties);
    }
    catch (Exception ex) {
      // completely fine for this to fail: we'll just keep the default values
    }
    // Finals are assigned after the try so they are set exactly once even when the lookup throws.
    PSEUDO_MODE = mode;
    PSEUDO_INSTALLED = pseudoInstalled;
  }

  private static boolean getPseudoLocaleInstalled(final WTProperties properties)
      throws Exception {
    final Applet applet = WTContext.findApplet();
    if (applet != null) {
      // client applet case: check if the pseudoLocale.installed resource exists
      final Boolean installed = evaluatePseudoLocaleInstalledFile(properties, applet, false);
      // An applet only reads the marker file; when it is missing or empty the registry decides.
      return installed != null ? installed.booleanValue() : getPseudoLocaleInstalledByRegistry();
    }

    final boolean pseudoLocaleInstalledByRegistry = getPseudoLocaleInstalledByRegistry();
    // Only the server manager rewrites the marker file, keeping it in step with the registry for
    // applet clients to read.
    if (isInServerManager()) {
      // server manager case: check if the pseudoLocale.installed resource exists:
      // - if it does not exist or it does exist but does not agree, then write its correct value
      final Boolean installed = evaluatePseudoLocaleInstalledFile(properties, null, true);
      // The file is written only when absent, empty, or disagreeing with the registry, avoiding a
      // write on every start.
      if (installed == null || installed.booleanValue() != pseudoLocaleInstalledByRegistry) {
        writePseudoLocaleInstalledFile(properties, pseudoLocaleInstalledByRegistry);
      }
    }
    return pseudoLocaleInstalledByRegistry;
  }

  /**
   * Reads the pseudoLocale.installed resource and returns whether its content starts with
   * 't' (<code>true</code>) or not (<code>false</code>), or indicates that the resource
   * does not exist or is empty (<code>null</code>).<br><br>
   *
   * Resource lookup happens in 3 different ways:<br>
   * <ul><li><em>Applet:</em> The resource is opened relative to the applet's code base URL.</li>
   * <li><em>Codebase:</em> The resource is read as a file from the configured codebase location.</li>
   * <li><em>Otherwise:</em> The resource is retrieved via the class loader.</li></ul>
   *
   * This lookup is done while this class is being initialized.
   *
   * @param properties  the local configuration properties
   * @param applet  the client applet, or <code>null</code> for all other cases
   * @param useCodebase  use the codebase location to look for the resource
   */
  private static Boolean evaluatePseudoLocaleInstalledFile(final WTProperties properties,
      final Applet applet, final boolean useCodebase) {
    // Applet reads by code base URL, server manager reads from the codebase directory, anything
    // else uses the class loader.
    try (InputStream ins = applet != null
        ? getInputStream(applet, PSEUDO_LOCALE_INSTALLED_FILENAME)
        : (useCodebase
            ? getCodebaseResourceAsStream(properties, PSEUDO_LOCALE_INSTALLED_FILENAME)
            : ResourceBundleUtil.class.getClassLoader().getResourceAsStream(PSEUDO_LOCALE_INSTALLED_FILENAME)
        )
    ) {
      if (ins != null) {
        // Only the first byte is examined: 't' means true, any other byte means false.
        final int c = ins.read();
        // An empty resource yields null, same as a missing one, so callers fall back to the
        // registry.
        if (c != -1) {
          final boolean value = (c == 't');
          return Boolean.valueOf(value);
        }
      }
    }
    catch (final IOException ex) {
      System.out.println("Failed to read " + PSEUDO_LOCALE_INSTALLED_FILENAME + " resource");
      ex.printStackTrace();
    }
    return null;
  }

  private static InputStream getCodebaseResourceAsStream(final WTProperties properties, final String resource)
      throws IOException {
    final File resourceFile = new File(
        properties.getProperty("wt.codebase.location"), resource.replace('/', File.separatorChar)
    );
    // Null, not an exception, signals a missing file so the caller treats it like an absent
    // resource.
    if (!resourceFile.isFile()) {
      return null;
    }
    return new FileInputStream(resourceFile);
  }

  private static InputStream getInputStream(final Applet applet, final String resource) {
    final URL codeBase = applet.getCodeBase();
    try {
      return new URL(codeBase, resource).openStream();
    }
    catch (final IOException fallback) {
      return null;
    }
  }

  private static boolean getPseudoLocaleInstalledByRegistry() {
    try {
      final InstallationRegistry installationRegistry = InstallationRegistry.readFromContext();
      // Any failure reading the registry counts as not installed.
      return installationRegistry.isPseudoLocaleInstalled();
    }
    catch (final Exception ex) {
      // bad luck: we can't find out if the pseudo Locale has been installed or not
      return false;
    }
  }

  private static boolean isInServerManager() {
    try {
      // Read reflectively so this class carries no compile-time dependency on the server manager;
      // the static field is read with a null target.
      return Class.forName("wt.manager.RemoteServerManager").getField("ServerFlag").getBoolean(null);
    }
    catch (final VirtualMachineError err) {
      throw err;
    }
    catch (final Throwable t) {
      // the server manager flag is not available: assume we are not in the server manager
      return false;
    }
  }

  private static void writePseudoLocaleInstalledFile(final WTProperties properties, final boolean value) {
    final File resourceFile = new File(properties.getProperty("wt.codebase.location"), PSEUDO_LOCALE_INSTALLED_FILENAME);
    try {
      // Opened with append false, so the file is overwritten and holds only "true" or "false",
      // whose first letter matches the read side.
      try (final FileWriter writer = new FileWriter(resourceFile, false)) {
        writer.write(value ? "true" : "false");
      }
    }
    catch (final Exception ex) {
      System.out.println("Failed to write " + PSEUDO_LOCALE_INSTALLED_FILENAME + " file");
      ex.printStackTrace();
    }
  }

  /**
   * Get a <code>ResourceBundle</code> for the named <code>bundleName</code>,
   * using the default <code>Locale</code>.
   *
   * @param bundleName the fully qualified name of your <tt>ResourceBundle</tt>
   * class
   *
   *
   */
  public static ResourceBundle getBundle(String bundleName) {
    return (getBundle(bundleName, null));
  }

  /**
   * Get a <code>ResourceBundle</code> for the named <code>bundleName</code>
   * and <code>locale</code>.
   *
   * @param bundleName the fully qualified name of your <tt>ResourceBundle</tt>
   * class
   * @param locale the <tt>Locale</tt> of the resource bundle requested; if
   * <tt>null</tt>, the default locale will be used
   *
   *
   */
  public static ResourceBundle getBundle(final String bundleName, final Locale locale) {
    try {
      // Serialized bundles are tried first; the standard lookup runs only when that throws
      // MissingResourceException.
      return (SerializedResourceBundle.getSerializedBundle(bundleName, locale));
    } catch (MissingResourceException mre) {
      // A null locale selects the default-locale overload of ResourceBundle.getBundle.
      if (locale == null)
        return (ResourceBundle.getBundle(bundleName));
      else
        return (ResourceBundle.getBundle(bundleName, locale));
    }
  }

  /**
   * Prints all entries of the bundle, sorted by key.
   * @param rb the bundle to list
   * @param pw the writer to print to
   * @param locale the locale used to sort the keys; if <tt>null</tt>, the context locale is used
   */
  public static void list(ResourceBundle rb, PrintWriter pw, Locale locale) {
    pw.println("-- " + rb.getClass() + " extends " + rb.getClass().getSuperclass() + " --");
    pw.println(
      "-- listing " +
      "ResourceBundle entries --"
    );

    if (locale == null)
    	locale = WTContext.getContext().getLocale();
    Enumeration bundleKeys = rb.getKeys();
    // Keys are sorted with locale-aware collation so the listing order follows the chosen locale.
    Enumeration sortedKeys = new SortedEnumeration(bundleKeys,new CollationKeyFactory(locale));
    while (sortedKeys.hasMoreElements()) {
      String key = (String)sortedKeys.nextElement();
      // Values are printed via toString, so non-string entries are listed too; a null value would
      // throw here.
      String val = rb.getObject(key).toString();
      pw.println(key + "=" + val);
    }
  }

  /**
   * List this resource bundle to a file.
   *
   * @param bundleName the fully qualified name of the resource bundle
   * @param locale the <tt>Locale</tt> of the resource bundle requested
   *
   */
  public static void listToFile(String bundleName, Locale locale) {
    ResourceBundle rb;
    boolean opened=false;
    OutputFile of=null;
    try {
      rb = getBundle(bundleName, locale);
      if (rb != null) {
        String newPath =
          System.getProperty("wt.temp", "C:" + File.separator + "temp");
        // File name is the last two dot-separated parts of the bundle name plus a locale suffix,
        // e.g. "doc.docResource_de.RB.lst".
        of = OutputFile.get(newPath + File.separator +
          WTStringUtilities.tail(bundleName, '.', 2) +
          ((locale != null && !"".equals(locale.getLanguage())) ? ("_" + LocaleUtilities.toString(locale)) : "") +
          ".RB.lst"
        );
        if(locale != null) {
          // Without a locale the output file keeps its default encoding.
          of.setEncoding(LocaleUtilities.getEncoding(locale));
        }
        opened=of.open();
        list(rb, of.getWriter(), locale);
      }
    } catch (Exception e) {
        e.printStackTrace();
        // The error is written to the file only if it was opened, since 'of' may be null or
        // unopened.
        if (opened) {
            of.println(e.toString());
        }
    } finally {
        if (opened) {
            of.close();
        }
    }
  }

  /**
   * Examines the given <code>string</code> and performs substitution on it in
   * accordance with how the pseudo Locale and the configured pseudo mode are set.<br><br>
   *
   * The input <code>string</code> <em>must</em> be given in the pseudo Locale-translated
   * form (i.e., [nnnn.nnnn] translations), or be <code>null</code>, otherwise no
   * substitution will occur.<br><br>
   *
   * The method performs substitution when all the following conditions are satisfied:
   * <ul><li><em>locale</em> equals {@link Locale#JAPANESE}</li>
   * <li>The pseudo Locale resource has been installed (see {@link #PSEUDO_INSTALLED})</li>
   * <li>The configured pseudo mode is not "mixed" (see {@link #PSEUDO_MODE} and
   *     see {@link wt.util.WTProperties}).</li></ul>
   *
   * In any other case, i.e., when at least one of the above is not satisfied,
   * then no substitution occurs and the <code>string</code> argument
   * is returned without any changes.<br><br>
   *
   * @param string  the string to perform substitution on, or <code>null</code>.
   * @param locale  the locale that was used for the string's translation.
   */
  public static String substitutePseudoAsNeeded(final String string, final Locale locale) {
    // Substitution needs the pseudo locale installed, a non-null string and exactly
    // Locale.JAPANESE; mixed mode then returns the string unchanged.
    if (PSEUDO_INSTALLED && string != null && Locale.JAPANESE.equals(locale)) {
      return PSEUDO_MODE.substitute(string);
    }
    return string;
  }

  /**
   * The main method for this starter app. A ResourceBundle is listed to a
   * file. The first runtime parameter is the name of the resource bundle
   * requested; the optional following parameters give the Locale, either as
   * language, country and variant, or as a single underscore-separated
   * locale string (e.g. fr or zh_Hant_TW).
   *
   * @param args the command line arguments
   */
  public static void main(String[] args) {
    if (args.length == 0) {
      System.out.println("Usage: <fully.qualified.ResourceName>" +
        " [<language>] [<country>] [<variant>]");
      System.out.println("  e.g. user locale:                  wt.doc.docResource");
      System.out.println("  e.g. GERMAN:                       wt.doc.docResource de");
      System.out.println("  e.g. CANADA_FRENCH:                wt.doc.docResource fr CA");
      System.out.println("  e.g. Traditional Chinese (Taiwan): wt.doc.docResource zh_Hant_TW");
    }
    else {
      try {
        WTContext.init(args, true);
        // Local properties replace the system properties so later lookups like wt.temp see
        // configured values.
        System.setProperties(WTProperties.getLocalProperties());
        int lastArg = args.length;
        // Ignore any passed in Java Properties
        while (args[lastArg - 1].indexOf('=') > -1) {
          lastArg--;
        }
        if (lastArg < args.length) {
          String[] areYouGoingToEatThat = new String[lastArg];
          System.arraycopy(args, 0, areYouGoingToEatThat, 0, lastArg);
          args = areYouGoingToEatThat;
        }
      } catch (java.io.IOException ioe) {
        // Not the end of the world if we can't initialise WTContext
      }
      if (args.length > 1) {
        // An underscore means a single combined locale string such as zh_Hant_TW; otherwise
        // language, country and variant are separate arguments.
        if(args[1].indexOf("_")> -1)
          listToFile(args[0], LocaleUtilities.makeLocale(args[1]));
        else
          listToFile(args[0], LocaleUtilities.makeLocale(args, 1));
      }
      else
        listToFile(args[0], null); // Locale gets set from RB Loader
    }
  }
}
