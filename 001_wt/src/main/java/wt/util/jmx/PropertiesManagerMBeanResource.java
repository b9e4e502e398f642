/*
 * Supplies the JMX descriptions for PropertiesManagerMBean as a fixed table of keys and texts. A
 * key is the member name, followed by its parameter type and index where needed, and ends in a
 * suffix such as __descr or __name. The interface, each attribute accessor and each operation is
 * described, and setHierarchicalDisplay also gets a display name for its single parameter. Each
 * entry is a two-element array, key first, as ListResourceBundle expects.
 */
package wt.util.jmx;

import java.util.ListResourceBundle;

/**
 * A resource bundle for the interface {@link PropertiesManagerMBean}
 */
public class PropertiesManagerMBeanResource
    extends
    ListResourceBundle {
  //************************************************************************
  // Static fields
  //************************************************************************

  static final Object[][] contents = new Object[][] { {
      "PropertiesManagerMBean__descr", //                                                                $NON-NLS$
      "MBean for editing Windchill properties" },
      {
          "collectPropertyFiles__descr", //                                                              $NON-NLS$
          "Collect all property files across the Property Manager and present in "
              + "form of Map as with Key as relative path and value as array of each" +
          " line in property file." },
      {
          "getXconfContents__descr", //                                                                  $NON-NLS$
          "The contents of site.xconf and all nested xconf files" },
      {
          "isHierarchicalDisplay__descr", //                                                             $NON-NLS$
          "Whether Property Editor MBeans use hierarchically displayable names" },
      {
          "refreshPropertiesEditors__descr", //                                                          $NON-NLS$
          "Scan for new property files and add new Property Editor MBeans" },
      {
          "setHierarchicalDisplay__boolean__descr", //                                                   $NON-NLS$
          "Whether Property Editor MBeans use hierarchically displayable names" },
      {
          "setHierarchicalDisplay__boolean__param_0__name", //                                           $NON-NLS$
          "hierarchicalDisplay" } };


  //************************************************************************
  // Overriding methods
  //************************************************************************

  /**
   * Implementation of
   * {@link java.util.ListResourceBundle#getContents()}
   * 
   * @see java.util.ListResourceBundle#getContents()
   */
  @Override
  public Object[][] getContents() {
    // Returns the shared static array itself rather than a copy. ListResourceBundle reads it as
    // key/value pairs, taking each inner array's first element as the key and its second as the
    // text.
    return (contents);
  }

}
