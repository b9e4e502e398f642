/*
 * Declares the properties manager's management operations: the hierarchical-display flag read by
 * each editor's getObjectNameSuffix, the xconf contents view, an editor refresh and two collection
 * operations.
 */
package wt.util.jmx;

import java.io.IOException;
import java.util.Map;

import javax.management.MBeanOperationInfo;
import javax.management.openmbean.TabularData;

import wt.jmx.annotations.MBeanOperationImpact;

public interface PropertiesManagerMBean
    extends
    AbstractPropertiesManagerMBean {

  boolean isHierarchicalDisplay();


  void setHierarchicalDisplay(boolean hierarchicalDisplay);


  TabularData getXconfContents()
      throws Exception;


  /**
   * ACTION marks this as changing state, while the two INFO operations below only read.
   */
  @MBeanOperationImpact(MBeanOperationInfo.ACTION)
  public void refreshPropertiesEditors();


  @MBeanOperationImpact(MBeanOperationInfo.INFO)
  public Map<String, String[]> collectPropertyFiles()
      throws IOException;


  @MBeanOperationImpact(MBeanOperationInfo.INFO)
  Map<String, String> collectXconfFiles()
      throws Exception;

}
