/*
 * Static helpers for the build's Ant tasks: they turn locale settings into filename fragments for
 * matching localized jars, and split logical jar-name lists into names. Those names are mapped to
 * the ".includes" description files that exist in a directory. Other helpers expand a FileSet
 * registered in an Ant project into concrete files, write string collections one per line, and
 * read trimmed non-blank lines back into sets. The locale and jar-name methods share the constant
 * tables at the bottom; the file-reading and file-writing pairs are symmetric, so a written
 * collection can be read back with getEntries.
 */
package wt.tools.boot;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.FileSet;

import wt.jmx.core.MBeanUtilities;
import wt.util.WTProperties;

/** Utility methods used by AntTasks. */
class AntTaskUtils {

  /** Convert a collection of extra locales to a Collection of locale substrings
   *  used to match localized jars.
   * @param extraLocales a collection of locales, like ["de_DE", "de_AT", "de_CH"].
   * @return a Collection of locale substrings, like [..., "_de.", "_de_DE.", "_de_AT.", "_de_CH.", ...].
   * @exception IOException caused by failure to find and read the base properties file.
   */
  static Collection getLocaleSubstrings(Collection extraLocales) throws
                                                                 IOException {
    // The result is a set, so a locale that appears in the base list, wt.locale.set and the extras
    // is kept once.
    Collection localeSubstrings = MBeanUtilities.newHashSet(BASE_LOCALE_SUBSTRINGS.length, 0.75f);

    // Always use the base locales.
    for (int i = 0; i < BASE_LOCALE_SUBSTRINGS.length; i++) {
      localeSubstrings.add(BASE_LOCALE_SUBSTRINGS[i]);
    }

    // Add all locales in wt.locale.set.
    String localeSet =
      WTProperties.getLocalProperties().getProperty("wt.locale.set");

    if (localeSet != null) {
      StringTokenizer tokenizer = new StringTokenizer(localeSet, ",");

      while (tokenizer.hasMoreTokens()) {
        // Tokens from wt.locale.set are wrapped as given: "de_AT" becomes "_de_AT.", with no check
        // for an existing underscore or dot.
        String locale = tokenizer.nextToken().trim();

        if (locale.length() == 0) {
          continue;
        }

        localeSubstrings.add("_" + locale + '.');
      }
    }

    // Add extra locales.
    if (extraLocales != null) {
      Iterator local = extraLocales.iterator();

      while (local.hasNext()) {
        String locale = (String) local.next();

        if (locale.length() == 0) {
          continue;
        }

        // Extra locales are normalised: "de_CH" becomes "_de_CH.", "_fr" becomes "_fr.", and "ja."
        // becomes "_ja."; empty strings are skipped.
        if (locale.charAt(0) != '_') {
          locale = "_" + locale;
        }

        if (locale.charAt(locale.length() - 1) != '.') {
          locale = locale + '.';
        }
        localeSubstrings.add(locale);
      }
    }
    return localeSubstrings;
  }

  /**
   * Splits on commas and whitespace and collapses duplicates, so "foo, bar\tfoo" yields {foo,
   * bar}.
   */
  static Set getLogicalJarNameSet(String jarNames) {
    StringTokenizer tokenizer = new StringTokenizer(jarNames,
      LOGICAL_JAR_NAME_DELIMS);
    int n = tokenizer.countTokens();
    Set set = MBeanUtilities.newHashSet(n, 0.75f);

    while (tokenizer.hasMoreTokens()) {
      String name = tokenizer.nextToken();

      if (name == null) {
        continue;
      }
      set.add(name);
    }
    return set;
  }

  static File[] getDsuAndFcsIncludesFiles(File directory, String jarNames) {
    return getJarDescrFiles(directory, jarNames, JAR_INCLUDES_FILE_SUFFIX,
      DSU_AND_FCS_PREFIX_SUFFIXES);
  }

  static File[] getJarIncludesFiles(File directory, String jarNames) {
    return getJarDescrFiles(directory, jarNames, JAR_INCLUDES_FILE_SUFFIX,
      ALL_PREFIX_SUFFIXES);
  }

  static File[] getFcsJarIncludesFiles(File directory, String jarNames) {
    return getJarDescrFiles(directory, jarNames, JAR_INCLUDES_FILE_SUFFIX,
      FCS_PREFIX_SUFFIXES);
  }

  private static File[] getJarDescrFiles(File directory,
    String jarNames,
    String fileSuffix,
    String[] prefixSuffixes) {
    // The array order follows HashSet iteration, not the order of the jar names or suffixes.
    Collection jarDescrFileColl = getJarDescrFileColl(directory,
      jarNames,
      fileSuffix,
      prefixSuffixes);

    return (File[]) jarDescrFileColl.toArray(new File[jarDescrFileColl.size()]);
  }

  private static Collection getJarDescrFileColl(File directory,
    String jarNames,
    String fileSuffix,
    String[] prefixSuffixes) {
    StringTokenizer tokenizer = new StringTokenizer(jarNames,
      LOGICAL_JAR_NAME_DELIMS);
    // Capacity is sized for the worst case of every name combined with every suffix.
    Collection collection = MBeanUtilities.newHashSet(tokenizer.countTokens()
                                                * prefixSuffixes.length, 0.75f);

    while (tokenizer.hasMoreTokens()) {
      String jarName = tokenizer.nextToken();

      if (jarName == null) {
        continue;
      }

      for (int i = 0; i < prefixSuffixes.length; i++) {
        // With ALL_PREFIX_SUFFIXES, jar "foo" is checked as foo.includes, fooFCS.includes,
        // fooDSU.includes and fooCust.includes; only existing regular files are kept.
        String fileName = jarName + prefixSuffixes[i] + fileSuffix;
        File aFile = new File(directory, fileName);
        if (aFile.exists() && !aFile.isDirectory()) {
          collection.add(aFile);
        }
      }
    }
    return collection;
  }

  /**
   * The empty entry matches the plain jar name with no suffix.
   */
  private static final String[] ALL_PREFIX_SUFFIXES = {"", "FCS", "DSU", "Cust"};
  private static final String[] DSU_AND_FCS_PREFIX_SUFFIXES = {"FCS", "DSU"};
  private static final String[] FCS_PREFIX_SUFFIXES = {"FCS"};
  /**
   * Each entry has the "_" + locale + "." form that getLocaleSubstrings also builds for configured
   * locales.
   */
  private static final String[] BASE_LOCALE_SUBSTRINGS = {"_en.", "_en_US.",
                                                          "_en_GB.", "_fr.",
                                                          "_de.", "_es.", "_ja.",
                                                          "_ja_JP.", "_it.",
                                                          "_ko.", "_zh.",
                                                          "_zh_CN.", "_zh_TW."};
  private static final String JAR_INCLUDES_FILE_SUFFIX = ".includes";
  /**
   * Comma plus the standard whitespace characters, so jar names may be separated by commas,
   * spaces, tabs or newlines.
   */
  private static final String LOGICAL_JAR_NAME_DELIMS = ", \t\n\r\f";

  /**
   * Looks up a FileSet registered under referenceID in the Ant project; an unknown reference gives
   * an empty array rather than an error.
   */
  static File[] getFiles(Project project, String referenceID) {
    FileSet fileSet = (FileSet) project.getReference(referenceID);

    if (fileSet == null) {
      return new File[0];
    }

    File dir = fileSet.getDir(project);
    String[] includes = fileSet.getDirectoryScanner(project).
                        getIncludedFiles();
    int l = includes.length;
    File[] files = new File[l];

    for (int i = 0; i < l; i++) {
      // The scanner returns paths relative to the FileSet's base directory, so each is resolved
      // against that directory.
      files[i] = new File(dir, includes[i]);
    }

    return files;
  }

  static void writeStringCollection(File file, Collection style) throws
                                                                 IOException {
    // FileWriter replaces any existing content; closing the buffered writer flushes the lines.
    try (FileWriter fileWriter = new FileWriter(file);
        BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
      ) {
      writeStringCollection(bufferedWriter, style);
    }
  }

  static void writeStringCollection(BufferedWriter bufferedWriter,
                                    Collection collection) throws IOException {

    Iterator localIterator = collection.iterator();
    while (localIterator.hasNext()) {
      // Every element must be a String; each is written with the platform line separator after it.
      String string = (String) localIterator.next();
      bufferedWriter.write(string, 0, string.length());
      bufferedWriter.newLine();
    }

  }

  static Collection getEntries(File file, boolean sort) throws FileNotFoundException,
                                                               IOException {
    AbstractSet entries;
    // Sorting uses a TreeSet with natural String order; otherwise the HashSet gives no defined
    // order.
    if (sort) {
      entries = new TreeSet();
    } else {
      entries = new HashSet();
    }
    addEntries(entries, file);
    return entries;
  }

  static void addEntries(Collection collection, File file) throws FileNotFoundException,
                                                                  IOException {
    try (FileReader fr = new FileReader(file);
        BufferedReader bufferedReader = new BufferedReader(fr);) {

      String line = bufferedReader.readLine();
      while (line != null) {
        // Lines are trimmed before the emptiness check, so lines of only whitespace are dropped,
        // and duplicates collapse when the collection is a set.
        line = line.trim();

        if (line.length() > 0) {
          collection.add(line);
        }
        line = bufferedReader.readLine();
      }
    }
  }
}
