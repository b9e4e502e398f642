/*
 * Collects file vault free-disk figures from every method server in the cluster over JMX and
 * records them as FileVaultNode entries. fetchAllValues asks the server manager's method server
 * proxy to run getAttributes in each cluster method server for the File Servers monitor MBeans.
 * parseResults flattens the nested per-server results into beans, using convertAttributeListToBean
 * to derive total and free space. createFileVaultNodesElement then links each bean to a Host,
 * found by name or newly added. A failed JMX call yields no vault nodes rather than an exception,
 * except for VirtualMachineError.
 */
package wt.phonehome.reports;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MBeanServerInvocationHandler;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;

import org.apache.log4j.Logger;

import wt.jmx.core.MBeanRegistry;
import wt.log4j.LogR;
import wt.manager.jmx.MethodServerMProxyMBean;
import wt.phonehome.reports.elements.FileVaultNode;
import wt.phonehome.reports.elements.FileVaultNodes;
import wt.phonehome.reports.elements.Host;
import wt.phonehome.reports.elements.NodeList;
import wt.phonehome.reports.elements.WindchillConfiguration;
import wt.util.WTContext;
import wt.util.jmx.JmxConnectUtil;

/**
 * Retrieves all of the fileVaultAttributes from each
 * MethodServer in the Windchill cluster
 */

public class BuildFileVaultElements extends AbstractReportElementBuilder {
    private static final Logger logger = LogR.getLogger(BuildFileVaultElements.class.getName());

    private static final String PERCENT_FREE_DISK_SPACE_ATTR = "PercentFreeDiskSpace";
    private static final String ACTUAL_FREE_DISK_SPACE_ATTR = "ActualFreeDiskSpace";
    /**
     * The wildcards for SiteName and VaultName let one query match every vault's monitor MBean.
     */
    private static final ObjectName FILES_SERVERS_MBEAN_NAME = newObjectName(
            MBeanRegistry.DOMAIN + ":wt.subsystem=Monitors,wt.monitorType=File Servers,SiteName=*,VaultName=*");
    /**
     * Order of the attributes requested; parsing matches them by name, not by position.
     */
    private static final String[] FILE_SERVERS_MBEAN_ATTRS = {"ActualFreeDiskSpace", "PercentFreeDiskSpace"};
    /**
     * Each attribute value is an array of "mount : value" strings; the text after this separator
     * is taken as the value.
     */
    private static final String VAULT_DATA_DELIM = " : ";

    private WindchillConfiguration windchillConfig;
    /**
     * VN ids restart at 1 on every call, while host ids continue past those already present.
     */
    private int vaultNodeIDIndex;
    private int hostIDCounter;

    public WindchillConfiguration fillInFileServerElements(WindchillConfiguration conf) {
        init(conf);
        // The new vault nodes replace any FileVaultNodes already set on the configuration.
        conf.setFileVaultNodes(createFileVaultNodesElement(fetchAllValues()));
        return conf;
    }

    private FileVaultNodes createFileVaultNodesElement(List<FileVaultDataBean> values) {
        List nodeList = new ArrayList();
        // One node per bean; several vaults on the same host share one host reference.
        for (FileVaultDataBean ndb : values) {

            String hostId = createHostElement(ndb);

            FileVaultNode node = new FileVaultNode();
            node.setNodeRef(hostId);
            // Post-increment: with the index at 1, the node gets VN1 and the next one gets VN2.
            node.setId("VN" + vaultNodeIDIndex++);

            node.setAllocatedStorage(ndb.getAllocatedSpace());
            node.setRemainingStorage(ndb.getRemainingSpace());
            node.setStorageUnit(ndb.getUnit());

            nodeList.add(node);
        }
        return new FileVaultNodes(nodeList);
    }

    private String createHostElement(FileVaultDataBean ndb) {
        if (windchillConfig.getNodes() == null || windchillConfig.getNodes().getNodes() == null) {
            windchillConfig.setNodes(new NodeList(new ArrayList()));
        }

        // Reuses an existing host id through the base-class name lookup. Only when that lookup
        // returns null is a Host with a fresh HOST id appended.
        String hostId = getHostIDFromHostName(windchillConfig, ndb.getHost());
        if (hostId == null) {
            Host nodeHost = new Host();
            nodeHost.setHostName(ndb.getHost());
            hostId = "HOST" + hostIDCounter++;
            nodeHost.setId(hostId);

            NodeList nodeList = windchillConfig.getNodes();
            List nodes = nodeList.getNodes();
            nodes.add(nodeHost);
            nodeList.setNodes(nodes);
            windchillConfig.setNodes(nodeList);
        }

        return hostId;
    }

    private FileVaultDataBean convertAttributeListToBean(String host, AttributeList attrs) {
        String actualDiskSpace = null;

        String percentDiskSpace = null;
        // Every entry of each attribute is scanned, so when an attribute holds several well-formed
        // entries the last one wins. delimIdx > 0 also requires a non-empty mount before the
        // separator.
        for (Attribute a : (List<Attribute>) attrs.asList()) {
            for (String s : (String[]) a.getValue()) {
                int delimIdx = s.indexOf(VAULT_DATA_DELIM);
                if (delimIdx > 0) {
                    if (a.getName().equals(ACTUAL_FREE_DISK_SPACE_ATTR)) {
                        actualDiskSpace = s.substring(delimIdx + VAULT_DATA_DELIM.length());
                    } else if (a.getName().equals(PERCENT_FREE_DISK_SPACE_ATTR)) {
                        percentDiskSpace = s.substring(delimIdx + VAULT_DATA_DELIM.length());
                    } else {
                        logger.warn("Found some unexpected file vault attribute, will ignore for now: " + a.getName());
                    }
                } else
                    logger.warn("The file vault data was not in the expected format (mount : value), ignoring");
            }
        }
        FileVaultDataBean bean = null;

        // Both values are required; otherwise the bean stays null and parseResults drops it.
        if ((actualDiskSpace != null && percentDiskSpace != null)) {
            // The actual free space is expected as "number unit": for "1,234.5 GB" the number part
            // is "1,234.5" and the unit is "GB".
            int unitSpaceDelim = actualDiskSpace.indexOf(' ');
            String unit = actualDiskSpace.substring(unitSpaceDelim + 1);

            // The number is parsed with the current context's locale, so grouping and decimal
            // separators follow that locale. On a parse failure freeDisk stays 0, which also makes
            // the total 0.
            DecimalFormat localeFormat = (DecimalFormat) NumberFormat
                    .getInstance(WTContext.getContext().getLocale());
            double freeDisk = 0.0D;
            try {
                freeDisk = localeFormat.parse(actualDiskSpace.substring(0, unitSpaceDelim)).doubleValue();
            } catch (ParseException pe) {
                logger.warn("Unable to parse free disk space value: " + actualDiskSpace);
            }

            String percentSpaceTrim = percentDiskSpace;
            // 32 is the space character: "25 %" is cut to "25" before being parsed as a double.
            int percentSpaceDelim = percentSpaceTrim.indexOf(32);
            percentSpaceTrim = percentSpaceTrim.substring(0, percentSpaceDelim);

            // total = free space scaled up by the free percentage
            double totalDisk = 100.0D / Double.parseDouble(percentSpaceTrim) * freeDisk;

            // The constructor takes (host, allocated, remaining, unit), so the derived total
            // becomes the allocated space and the free space becomes the remaining space. Both are
            // rounded to whole units.
            bean = new FileVaultDataBean(host, Math.round(totalDisk), Math.round(freeDisk), unit);
        } else {
            logger.warn("Could not find file vault attributes in the correct format, ignoring");
        }

        return bean;
    }

    /**
     * The connector is closed in finally even when the proxy call throws. VirtualMachineError is
     * rethrown; any other throwable is logged and leaves result null, which parseResults turns
     * into an empty list.
     */
    private List<FileVaultDataBean> fetchAllValues() throws VirtualMachineError {
        Map result = null;
        try {
            JMXConnector jmxConnector = JmxConnectUtil.getDefaultServerManagerLocalConnector();
            try {
                MethodServerMProxyMBean methodServerProxy = (MethodServerMProxyMBean) MBeanServerInvocationHandler
                        .newProxyInstance(jmxConnector.getMBeanServerConnection(),
                                METHOD_SERVER_MPROXY_MBEAN_NAME, MethodServerMProxyMBean.class, false);

                // Per the JMX invoke convention, the argument array (pattern array, null query,
                // attribute-name arrays) must line up position by position with the signature
                // class names.
                result = methodServerProxy.invokeInfoOpInAllClusterMethodServers(DUMPER_MBEAN_NAME,
                        "getAttributes", new Object[]{new ObjectName[]{FILES_SERVERS_MBEAN_NAME}, null,
                                new String[][]{FILE_SERVERS_MBEAN_ATTRS}},
                        new String[]{OBJECT_NAME_ARRAY_CLASSNAME, QUEUE_EXP_ARRAY_CLASSNAME,
                                STRING_ARRAY_ARRAY_CLASSNAME});
            } finally {
                jmxConnector.close();
            }
        } catch (VirtualMachineError vme) {
            throw vme;
        } catch (Throwable t) {
            logger.error("Failed to retrieve results for file vault", t);
        }

        return parseResults(result);
    }

    private void init(WindchillConfiguration conf) {
        if (conf == null) {
            this.windchillConfig = new WindchillConfiguration();
        } else {
            this.windchillConfig = conf;
        }

        // Host ids continue after those already in the configuration, through the base-class
        // getNextHostID.
        this.hostIDCounter = getNextHostID(this.windchillConfig);
        this.vaultNodeIDIndex = 1;
    }

    /**
     * The expected shape is server name → map of keys → array of maps from object name to
     * AttributeList; each AttributeList yields at most one bean.
     */
    private List<FileVaultDataBean> parseResults(Map results) {
        List<FileVaultDataBean> vaultData = new ArrayList();
        if (results == null) {
            return vaultData;
        }
        for (Iterator serverIter = results.keySet().iterator(); serverIter.hasNext(); ) {
            String serverName = (String) serverIter.next();
            // Every vault reported by this server is attributed to the host derived from the
            // server manager name.
            String host = getHostFromServerManagerName(serverName);
            Map serverAttrs = (Map) results.get(serverName);

            for (Iterator attrIter = serverAttrs.keySet().iterator(); attrIter.hasNext(); ) {
                Object object = attrIter.next();

                Map[] objectResults = (Map[]) serverAttrs.get(object);
                for (Map oneResult : objectResults) {
                    for (Object objectName : oneResult.keySet()) {
                        FileVaultDataBean bean = convertAttributeListToBean(host,
                                (AttributeList) oneResult.get(objectName));
                        if (bean != null) {
                            vaultData.add(bean);
                        }
                    }
                }
            }
        }
        return vaultData;
    }

    private class FileVaultDataBean {
        private final String host;
        private final long remainingSpace;
        private final long allocatedSpace;
        private final String unit;

        public FileVaultDataBean(String host, long allocated, long remaining, String unit) {
            this.host = host;
            this.allocatedSpace = allocated;
            this.remainingSpace = remaining;
            this.unit = unit;
        }

        public long getAllocatedSpace() {
            return this.allocatedSpace;
        }

        public String getHost() {
            return this.host;
        }

        public long getRemainingSpace() {
            return this.remainingSpace;
        }

        public String getUnit() {
            return this.unit;
        }
    }
}
