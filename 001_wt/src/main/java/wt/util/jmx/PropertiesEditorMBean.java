package wt.util.jmx;

/**
 * Management interface of the editor of one property file: changes are kept pending until they
 * are applied through the property configuration tool.
 */
public interface PropertiesEditorMBean extends AbstractPropertiesManagerMBean {

  /** The property file, relative to the product root. */
  String getTargetFile();

  /**
   * Every change method declares IllegalAccessException, so a refused change must be handled on
   * each call.
   */
  void setProperty(String name, String value) throws IllegalAccessException;

  void setProperty(String name, String value, String comment) throws IllegalAccessException;

  void resetProperty(String name) throws IllegalAccessException;

  void addToProperty(String name, String value) throws IllegalAccessException;

  void removeFromProperty(String name, String value) throws IllegalAccessException;

  void undefineProperty(String name) throws IllegalAccessException;
}
