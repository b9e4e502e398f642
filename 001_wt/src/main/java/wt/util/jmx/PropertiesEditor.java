/*
 * Edits one properties file through its management interface. Every mutating call first rejects
 * names the owning manager marks as secured, then queues a structured-configuration command
 * instead of touching the file. applyPendingChanges runs the queue plus a trailing Propagate
 * command, notifies the owner with before/after rows, and empties the queue; clearPendingChanges
 * drops the queue without applying it. The text outputs (viewFile, searchFile, emailTextFile,
 * sendFileToSupport) all pass through viewFile, which masks the values of secured property lines,
 * while collectProperties loads the file directly with java.util.Properties. The file is named by
 * its path relative to wt.home, and that path also forms the MBean name suffix.
 */
package wt.util.jmx;

import com.ptc.windchill.structconf.AddToProperty;
import com.ptc.windchill.structconf.Propagate;
import com.ptc.windchill.structconf.RemoveFromProperty;
import com.ptc.windchill.structconf.ResetSiteProperty;
import com.ptc.windchill.structconf.SetSiteProperty;
import com.ptc.windchill.structconf.StructConfManager;
import com.ptc.windchill.structconf.StructConfManagerCommand;
import com.ptc.windchill.structconf.StructConfManagerException;
import com.ptc.windchill.structconf.UndefineSiteProperty;
import com.ptc.windchill.structconf.xconf.Paths;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.NotCompliantMBeanException;

import wt.jmx.core.MBeanUtilities;
import wt.jmx.core.mbeans.Emailer;
import wt.jmx.core.transport.Transport;
import wt.jmx.core.transport.TransportFactory;
import wt.util.WTProperties;

/**
 * A {@link AbstractPropertiesManager} implementation for editing a single
 * property file.  Changes are queued as StructConfManager commands and are
 * only written when the pending changes are applied.
 * 
 * @see PropertiesEditorMBean
 * @see AbstractPropertiesManager
 */
public class PropertiesEditor extends AbstractPropertiesManager implements
    PropertiesEditorMBean {
  //************************************************************************
  //  Static Fields
  //************************************************************************

  private static final String DIR_SEP = File.separatorChar + "/";

  /** A property line up to its value: the name (group 1) and the separator with its white space. */
  private static final Pattern PROPERTY_NAME =
      Pattern.compile("[ \\t\\f]*([^=: \\t\\f]+)([ \\t\\f]*[=:]|[ \\t\\f]+)[ \\t\\f]*");


  //************************************************************************
  //  Fields
  //************************************************************************

  private String relFilePath = null;

  /**
   * Holds the commands in call order. Duplicate or conflicting entries are not merged, so they run
   * in the order they were queued. The mutators, clearPendingChanges and applyPendingChanges hold
   * this object's monitor while they touch the list, but getPendingChanges hands out this same
   * list.
   */
  private final ArrayList<StructConfManagerCommand> pendingChanges =
      new ArrayList<StructConfManagerCommand>();


  //************************************************************************
  //  Factory Method
  //************************************************************************

  public static PropertiesEditor newPropertiesEditor(final File propertiesFile) {
    // Rethrows the checked exception from the MBean superclass constructor as
    // IllegalArgumentException, so callers of this factory need no throws clause.
    try {
      return new PropertiesEditor(propertiesFile);
    }
    catch (NotCompliantMBeanException nocme) {
      throw (new IllegalArgumentException(nocme));
    }
  }


  //************************************************************************
  //  Constructor
  //************************************************************************

  public PropertiesEditor(final File propertiesFile)
      throws NotCompliantMBeanException {
    // Exposes this object through PropertiesEditorMBean; a compliance failure surfaces as the
    // declared NotCompliantMBeanException.
    super(PropertiesEditorMBean.class, propertiesFile);
  }


  //************************************************************************
  //  MBean View
  //************************************************************************

  /**
   * A utility method for use in constructing an ObjectName instance
   * 
   * @return A 2-dimensional array of additional name segments derived from
   *         the path of the target file; one per path segment when the owner
   *         uses hierarchical display, else a single one for the whole path
   */
  public String[][] getObjectNameSuffix() {
    final ArrayList<String[]> objNameSuffix = new ArrayList<String[]>();

    // Tokens are split on both the platform separator and '/'. For example,
    // "codebase/wt.properties" gives {pfc-1, codebase} and {pfc-2, wt.properties} with
    // hierarchical display. Otherwise only the last token adds an entry, giving {pfc-2,
    // codebase/wt.properties}, so the key number equals the segment count.
    int pfcNum = 0;
    for (StringTokenizer st = new StringTokenizer(getTargetFile(), DIR_SEP); st.hasMoreTokens();) {
      final String t = st.nextToken();
      pfcNum++;
      if (((PropertiesManager) getOwnerMBean()).isHierarchicalDisplay()) {
        objNameSuffix.add(new String[] { "pfc-" + pfcNum, t });
      }
      else if (!((PropertiesManager) getOwnerMBean()).isHierarchicalDisplay() && !st.hasMoreTokens()) {
        objNameSuffix.add(new String[] { "pfc-" + pfcNum, getTargetFile() });
      }
    }

    return (objNameSuffix.toArray(new String[objNameSuffix.size()][]));
  }


  /**
   * The result is relative to the wt.home value from the MBeanUtilities properties. It is stored
   * in each queued set command, heads the review output and fills the first column of every
   * notification row.
   */
  @Override
  public String getTargetFile() {
    // Paths must know the product root before it can relativize the file
    Paths.initThreadLocal(new File(
        MBeanUtilities.getProperties().getProperty("wt.home")));
    return (Paths.relativizePathToProductRoot(getFile()));
  }


  @Override
  public synchronized void setProperty(final String name, final String value)
      throws IllegalAccessException {
    // Secured names are refused before anything is queued, so a rejected call leaves the queue
    // unchanged; the message formats resource key "9" with the name.
    if (isSecuredProperty(name)) {
      throw new IllegalAccessException(MBeanUtilities.formatMessage(
          RESOURCE.getString("9"), new Object[] { name }));
    }

    // Only set commands carry the target file. The reset, add, remove and undefine commands queued
    // below are built from the name, and the value where one applies.
    this.pendingChanges.add(new SetSiteProperty(name, value, getTargetFile()));
  }


  @Override
  public synchronized void setProperty(final String name,
      final String value,
      final String comment)
      throws IllegalAccessException {
    if (isSecuredProperty(name)) {
      throw new IllegalAccessException(MBeanUtilities.formatMessage(
          RESOURCE.getString("9"), new Object[] { name }));
    }

    // Same as the two-argument form, except that the comment travels with the command and appears
    // in reviewPendingChanges and in the notification rows.
    this.pendingChanges.add(new SetSiteProperty(name,
        value,
        getTargetFile(),
        comment));
  }


  @Override
  public synchronized void resetProperty(final String name)
      throws IllegalAccessException {
    if (isSecuredProperty(name)) {
      throw new IllegalAccessException(MBeanUtilities.formatMessage(
          RESOURCE.getString("9"), new Object[] { name }));
    }

    this.pendingChanges.add(new ResetSiteProperty(name));
  }


  @Override
  public synchronized void addToProperty(final String name, final String value)
      throws IllegalAccessException {
    if (isSecuredProperty(name)) {
      throw new IllegalAccessException(MBeanUtilities.formatMessage(
          RESOURCE.getString("9"), new Object[] { name }));
    }

    this.pendingChanges.add(new AddToProperty(name, value));
  }


  @Override
  public synchronized void removeFromProperty(final String name,
      final String value)
      throws IllegalAccessException {
    if (isSecuredProperty(name)) {
      throw new IllegalAccessException(MBeanUtilities.formatMessage(
          RESOURCE.getString("9"), new Object[] { name }));
    }

    this.pendingChanges.add(new RemoveFromProperty(name, value));
  }


  @Override
  public synchronized void undefineProperty(final String name)
      throws IllegalAccessException {
    if (isSecuredProperty(name)) {
      throw new IllegalAccessException(MBeanUtilities.formatMessage(
          RESOURCE.getString("9"), new Object[] { name }));
    }

    this.pendingChanges.add(new UndefineSiteProperty(name));
  }


  @Override
  public String[] reviewPendingChanges() {
    final ArrayList<String> changes =
        new ArrayList<String>(this.pendingChanges.size());
    // An empty queue yields an empty array with no file header line.
    if (this.pendingChanges.size() > 0) {
      // Example for one queued set of a=1 with no comment: the header "<target file>:", then a
      // line of three spaces, the text of resource key "10" and ": a=1". Every entry line carries
      // the same three-space indent.
      changes.add(getTargetFile() + ":");

      this.pendingChanges.forEach((final
      StructConfManagerCommand c) -> {
        String pc = null;
        if (c instanceof SetSiteProperty) {
          pc =
              ("   " + RESOURCE.getString("10") + ": " +
              ((SetSiteProperty) c).getPropertyName() + "=" + ((SetSiteProperty) c).getPropertyValue());

          final String comment = ((SetSiteProperty) c).getComment();
          if (comment != null) {
            pc += (" " + RESOURCE.getString("2") + ": " + comment);
          }
        }
        else if (c instanceof AddToProperty) {
          pc =
              ("   " + RESOURCE.getString("3") + ": " +
              ((AddToProperty) c).getPropertyName() + "=" + ((AddToProperty) c).getPropertyValue());
        }
        else if (c instanceof RemoveFromProperty) {
          pc =
              ("   " + RESOURCE.getString("4") + ": " +
              ((RemoveFromProperty) c).getPropertyName() + "=" + ((RemoveFromProperty) c).getPropertyValue());
        }
        else if (c instanceof ResetSiteProperty) {
          pc =
              ("   " + RESOURCE.getString("5") + ": " + ((ResetSiteProperty) c).getPropertyName());
        }
        else if (c instanceof UndefineSiteProperty) {
          pc =
              ("   " + RESOURCE.getString("6") + ": " + ((UndefineSiteProperty) c).getPropertyName());
        }
        else {
          // Command types not handled above are still reported by class name through message key
          // "7", so each queued command produces exactly one line.
          pc =
              ("   " + MBeanUtilities.formatMessage(RESOURCE.getString("7"),
              new Object[] { c.getClass().getName() }));
        }
        changes.add(pc);
      });
    }

    return changes.toArray(new String[changes.size()]);
  }


  /**
   * Builds one row per queued command, in queue order: file, operation label, property name,
   * current value, new value and comment. Reset and undefine rows have a null new value, and only
   * set rows carry a comment; an unrecognised command type leaves the label and name null.
   */
  public synchronized ArrayList<Object[]> getOpenDataForNotification() {
    final ArrayList<Object[]> changes =
        new ArrayList<Object[]>(this.pendingChanges.size());
    final String fileName = getTargetFile();
    this.pendingChanges.forEach((final
    StructConfManagerCommand c) -> {
      String opType = null;
      String propName = null;
      String newValue = null;
      String oldValue = null;
      String propComment = null;

      if (c instanceof SetSiteProperty) {
        opType = RESOURCE.getString("10");
        propName = ((SetSiteProperty) c).getPropertyName();
        newValue = ((SetSiteProperty) c).getPropertyValue();
        propComment = ((SetSiteProperty) c).getComment();
      }
      else if (c instanceof AddToProperty) {
        opType = RESOURCE.getString("3");
        propName = ((AddToProperty) c).getPropertyName();
        newValue = ((AddToProperty) c).getPropertyValue();
      }
      else if (c instanceof RemoveFromProperty) {
        opType = RESOURCE.getString("4");
        propName = ((RemoveFromProperty) c).getPropertyName();
        newValue = ((RemoveFromProperty) c).getPropertyValue();
      }
      else if (c instanceof ResetSiteProperty) {
        opType = RESOURCE.getString("5");
        propName = ((ResetSiteProperty) c).getPropertyName();
      }
      else if (c instanceof UndefineSiteProperty) {
        opType = RESOURCE.getString("6");
        propName = ((UndefineSiteProperty) c).getPropertyName();
      }

      try {
        // Reads the current value through getPropertyValue, which is why applyPendingChanges calls
        // this method before execute. A failed lookup is logged and leaves the old value null
        // instead of aborting the remaining rows.
        oldValue = getPropertyValue(propName);
      }
      catch (Exception e) {
        logger.error("Error retrieving original property value", e);
      }

      changes.add(new String[] { fileName, opType, propName, oldValue, newValue,
          propComment });
    });

    return changes;
  }


  @Override
  public synchronized void clearPendingChanges() {
    // Discards the queued commands without writing them; applyPendingChanges also calls this after
    // a successful run and notification.
    this.pendingChanges.clear();
  }


  @Override
  public synchronized void applyPendingChanges() throws Exception {
    final ArrayList<StructConfManagerCommand> changes =
        new ArrayList<StructConfManagerCommand>();
    // Works on a copy, so the appended Propagate command never enters the pending queue itself and
    // sits after all the edits in the array passed to execute.
    changes.addAll(getPendingChanges());
    changes.add(new Propagate());

    final ClassLoader oldccl =
        Thread.currentThread().getContextClassLoader();
    try {
      // run the changes with this class's loader as the context class loader
      Thread.currentThread().setContextClassLoader(getClass().getClassLoader());

      Paths.initThreadLocal(new File(
          MBeanUtilities.getProperties().getProperty("wt.home")));

      // The notification data is built before execute so it holds the old values from the file;
      // it is sent only after a successful execute, and pending changes are cleared only after it
      // is sent; on StructConfManagerException the queue is kept for a retry or clear.
      final ArrayList<Object[]> openData = getOpenDataForNotification();
      new StructConfManager().execute(changes.toArray(new StructConfManagerCommand[changes.size()]));

      ((PropertiesManager) getOwnerMBean()).sendNotification(PropertiesManager.PROPMGR_MODIFIED_NOTIF_TYPE,
          openData.toArray(new Object[openData.size()]),
          Arrays.asList(reviewPendingChanges()));

      clearPendingChanges();
    }
    catch (StructConfManagerException smce) {
      logger.error("Error applying property changes.", smce);

      // Only StructConfManagerException is logged and rewrapped with its localized message; any
      // other exception, including one from sendNotification, propagates unchanged. In both cases
      // the queue stays intact because clearPendingChanges was not reached.
      throw (new Exception(smce.getLocalizedMessage()));
    }
    finally {
      // Restores the caller's context class loader on every exit path, including a failed execute
      // or notification.
      Thread.currentThread().setContextClassLoader(oldccl);
    }
  }


  /**
   * Returns the live queue rather than a copy, so callers see, and can alter, the same list that
   * the synchronized methods guard.
   */
  public Collection<StructConfManagerCommand> getPendingChanges() {
    return pendingChanges;
  }


  /**
   * This method parses the property line and replaces any known secured
   * property value with a canned, hard-coded value.
   * 
   * @param propertyLine
   * 
   * @return The same property line with possibly a replacement value
   */
  public String securePropertyLine(final String propertyLine) {
    String str = propertyLine;

    final Matcher m = PROPERTY_NAME.matcher(str);
    // The name is read as java.util.Properties reads it: after any leading white space, up to the
    // first '=', ':' or white space, so "a =b", "  a=b", "a:b" and "a b" all name "a". A line with
    // no separator after the name, or starting with one, is passed through unchanged.
    if (m.lookingAt()) {
      // Comment lines are not skipped: "#a=b" yields the name "#a", so such a line is masked only
      // if the owner treats that name as secured.
      final String name = m.group(1);

      if (isSecuredProperty(name)) {
        // Keeps the matched prefix, including the separator and its white space, and replaces
        // everything after it with the text of resource key "8". For example, "pw = x" becomes "pw
        // = " plus that text when pw is secured.
        str = m.group() + RESOURCE.getString("8");
      }
    }

    return str;
  }


  @Override
  public boolean isSecuredProperty(final String propName) {
    // The rule for which names are secured lives in the owning manager; this editor only asks it.
    return ((PropertiesManager) getOwnerMBean()).isSecuredProperty(propName);
  }


  /**
   * Calls the superclass method and invokes
   * {@link #securePropertyLine securePropertyLine} for each property line
   * present in the same.
   */
  @Override
  public String[] viewFile(final long startLineNum, final long endLineNum)
      throws IOException {
    final String[] buffer = super.viewFile(startLineNum, endLineNum);

    // Masks each returned line in place, so every caller of viewFile receives masked lines,
    // including the search, email and support-upload paths in this class.
    for (int n = 0; n < buffer.length; n++) {
      buffer[n] = securePropertyLine(buffer[n]);
    }

    return buffer;
  }


  /**
   * Searches the secured contents of the file using
   * {@link MBeanUtilities#searchText(BufferedReader,String,boolean) searchText}.
   * 
   * @param pattern
   * @param caseInsensitive
   * 
   * @return The matching lines
   * @throws IOException
   */
  @Override
  public String[] searchFile(final String pattern,
      final boolean caseInsensitive)
      throws IOException {
    // Searches the masked text, so a secured property's real value can never match; only its name
    // and the replacement text can.
    final String[] result =
        MBeanUtilities.searchText(new BufferedReader(new StringReader(getSecuredFileContents(-1,
        -1))), pattern, caseInsensitive);

    return result;
  }


  private String getSecuredFileContents(final long headLineCount,
      final long tailLineCount)
      throws IOException {
    final StringBuilder sb = new StringBuilder();
    // Joins the lines with CR LF, including after the last one; a view with no lines gives an
    // empty string.
    String[] lines = viewFile(headLineCount, tailLineCount);
    for (String line : lines) {
      sb.append(line).append("\r\n");
    }

    return sb.toString();
  }


  @Override
  public void emailTextFile(final String recipients,
      final String subject,
      final long headLineCount,
      final long tailLineCount)
      throws IOException {
    String subj = MBeanUtilities.cleanupString(subject, null);
    // A subject that cleans up to null, or to the literal "String", falls back to the file's full
    // path.
    if (subj == null || "String".equals(subj)) {
      subj = getFile().toString();
    }

    final Emailer.SimpleTextProvider stp =
        new Emailer.SimpleTextProvider(getSecuredFileContents(headLineCount,
        tailLineCount));
    final Emailer emailer = Emailer.getInstance(this, true);

    emailer.sendEmail(recipients, subj, stp);
  }


  @Override
  public void sendFileToSupport(final long crNumber,
      final String description)
      throws Exception {
    final Map<String, Object> attrs =
        Transport.createAttributes(crNumber, description);
    // Sends only the file's base name as Filename, not its path.
    attrs.put("Filename", getFile().getName());

    final Transport tr = TransportFactory.getSupportTransport();

    // Lines come from the masking viewFile, so secured values are replaced before upload. Each
    // line is written as UTF-8 followed by CR LF, and closing the writer also closes the transport
    // stream.
    final String[] lines = viewFile(-1, -1);

    try (
        OutputStream os = tr.getOutputStream(attrs);
        OutputStreamWriter osw =
        new OutputStreamWriter(os, "UTF-8");) {

      for (String line : lines) {
        osw.write(line);
        osw.write(13); // CR
        osw.write(10); // LF
      }
    }
  }


  /**
   * Load the file for this instance and add all the properties to the map.
   * 
   * @see #convertPropertiesToMap(Properties)
   */
  @Override
  public Map<String, Map<String, String>> collectProperties()
      throws IOException {
    final Properties fileProps = new Properties();

    try (final InputStream in =
        new BufferedInputStream(new FileInputStream(getFile()))) {

      // Loads the file with java.util.Properties directly, not through viewFile.
      fileProps.load(in);
    }

    final Map<String, Map<String, String>> fileProperties =
        new TreeMap<String, Map<String, String>>();

    Map<String, String> propertiesVals = convertPropertiesToMap(fileProps);

    // The result is a one-entry map keyed by the path relative to the canonical wt.home.
    fileProperties.put(getRelFilePath(), propertiesVals);

    return fileProperties;
  }


  /**
   * Computes and caches the path relative to the canonical wt.home from the local WTProperties,
   * with backslashes turned into '/'. For example, wt.home /opt/wt and file
   * /opt/wt/codebase/wt.properties give "codebase/wt.properties"; the +1 skips the separator after
   * the home path.
   */
  private String getRelFilePath() {
    if (this.relFilePath == null) {
      String fn = getPath();
      try {
        fn = getFile().getCanonicalPath();
        fn = fn.replace('\\', '/');
        final String wthome =
            WTProperties.getLocalProperties().getProperty("wt.home");
        final String wthomeCP = new File(wthome).getCanonicalPath();

        this.relFilePath = fn.substring(wthomeCP.length() + 1); // leading slash
      }
      catch (IOException ioe) {
        logger.debug("Failed to determine WT_HOME", ioe);

        // On IOException nothing is cached, so the next call tries again. The returned value keeps
        // the leading '/' of the last segment, for example "/wt.properties".
        final int sepIdx = fn.lastIndexOf('/');
        return fn.substring(sepIdx);
      }
    }

    return this.relFilePath;
  }

}
