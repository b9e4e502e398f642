package wt.util.jmx;

import java.io.IOException;
import java.util.Map;

import wt.jmx.core.mbeans.FileViewerMBean;

/**
 * Management interface shared by the properties manager and its property file editors.
 */
public interface AbstractPropertiesManagerMBean extends FileViewerMBean {

  String getLogger();

  String getLogLevel();

  void setLogLevel(String logLevel);

  String getCmpClusterPropsStyleSheet();

  void setCmpClusterPropsStyleSheet(String styleSheet);

  String getCmpDefaultPropValuesStylesheet();

  void setCmpDefaultPropValuesStylesheet(String styleSheet);

  void emailFile(String addresses, String fileToEmail) throws IOException;

  /** The property as a one element array "name = value". */
  String[] getProperty(String propName) throws Exception;

  void emailClusterPropertyComparison(String recipients) throws Exception;

  /** Property file name to the names and values of its properties. */
  Map<String, Map<String, String>> collectProperties() throws IOException;

  void emailDefaultPropertyValueComparison(String recipients, boolean nonEmptyDefaultsOnly) throws Exception;

  /**
   * These act on the changes the property file editors keep pending: review lists them, apply
   * writes them, clear discards them.
   */
  String[] reviewPendingChanges();

  void applyPendingChanges() throws Exception;

  void clearPendingChanges();
}
