/*
 * Adds external systems and the hosts they run on to a WindchillConfiguration.
 * fillInExternalElements first seeds the CNID and HOST counters from IDs already present in the
 * configuration. It then takes the systems chosen by InstalledExternalSystems. That list always
 * holds a DatabaseManagementSystem, plus a WindchillDS only when its JMX connector opens. For each
 * system that returns data, a Host is added or merged first, then the system is attached with a
 * node reference, a CNID and third-party software details. The configuration and both counters are
 * instance fields, and init resets them on every call.
 */
package wt.phonehome.reports;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.management.remote.JMXConnector;

import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.phonehome.reports.elements.ArchitectureType;
import wt.phonehome.reports.elements.DatabaseManagementSystem;
import wt.phonehome.reports.elements.ExternalSystem;
import wt.phonehome.reports.elements.ExternalSystemList;
import wt.phonehome.reports.elements.Host;
import wt.phonehome.reports.elements.Memory;
import wt.phonehome.reports.elements.MemoryClassificationType;
import wt.phonehome.reports.elements.NodeList;
import wt.phonehome.reports.elements.ReferenceNode;
import wt.phonehome.reports.elements.ThirdPartySoftware;
import wt.phonehome.reports.elements.WindchillConfiguration;
import wt.phonehome.reports.elements.WindchillDS;
import wt.util.jmx.WDSJMXConnector;

public class BuildExternalElements extends AbstractReportElementBuilder {
    private static final Logger logger = LogR.getLogger(BuildExternalElements.class.getName());

    /**
     * The caller's preset object, which is mutated in place, or a new configuration when none is
     * given.
     */
    private WindchillConfiguration windchillConfig;
    /**
     * Next number for "CNID" ids given to external systems; init seeds it past the highest
     * existing cluster node id.
     */
    private int referenceNodeCounter;
    /**
     * Next number for "HOST" ids; init seeds it past the highest existing host id.
     */
    private int hostIDCounter;

    public WindchillConfiguration fillInExternalElements(WindchillConfiguration presetConfig) {
        init(presetConfig);

        // InstalledExternalSystems probes for its systems in its constructor, so each call probes
        // again.
        createExternalSystemElements(new InstalledExternalSystems());
        return windchillConfig;
    }

    private void createExternalSystemElements(InstalledExternalSystems installedExternalSystems) {
        List externalSystems = installedExternalSystems.getExternalSystems();
        if (logger.isTraceEnabled())
            logger.trace("ExternalSystems size=" + externalSystems.size() + "installed...");

        Iterator externalSystemIter = externalSystems.iterator();
        while (externalSystemIter.hasNext()) {
            ExternalSystem externalSystem = (ExternalSystem) externalSystemIter.next();
            if (logger.isTraceEnabled())
                logger.trace(externalSystem.getClass().getName());

            // A system whose data map is null is skipped with only a trace message.
            Map externalData = externalSystem.getExternalSystemData();
            if (externalData != null) {
                // Both host_name and host_name_full must be present: a missing one makes trim
                // throw a NullPointerException, which nothing here catches, ending the whole fill.
                String hostName = ((String) externalData.get("host_name")).trim();
                String hostNameFull = ((String) externalData.get("host_name_full")).trim();
                // The host is added or merged before the system is attached, so the host loop in
                // createExternalSystemElement can find it.
                createHostElement(externalData, hostName, hostNameFull);
                createExternalSystemElement(externalSystem, externalData, hostName, hostNameFull);
            } else if (logger.isTraceEnabled())
                logger.trace(
                        "ExternalSystem " + externalSystem.getClass().getName() + " data is null");
        }
    }

    private void createExternalSystemElement(ExternalSystem externalSystem,
            Map<String, String> externalData, String host_name, String host_name_full) {
        externalSystem.setDescription((String) externalData.get("external_description"));

        boolean hostFound = false;
        List<Host> existingHosts = windchillConfig.getNodes().getNodes();
        for (Host node : existingHosts) {
            // A match on either the short or the full name counts, compared case-insensitively,
            // because hosts may have been stored under either form.
            if (node.getHostName().equalsIgnoreCase(host_name) || node.getHostName().equalsIgnoreCase(host_name_full)) {
                externalSystem.setNodeRef(node.getId());
                hostFound = true;
                break;
            }
        }
        // Fallback that adds the host again and resolves the reference through the base-class
        // lookup by short name.
        if (!hostFound) {
            createHostElement(externalData, host_name, host_name_full);
            externalSystem.setNodeRef(this.getHostIDFromHostName(this.windchillConfig, host_name));
        }
        // Ids are sequential: with the counter at 3, this system gets CNID3 and the next one gets
        // CNID4.
        externalSystem.setId("CNID" + referenceNodeCounter);
        referenceNodeCounter++;

        // Software fields come from the "third_" keys; absent keys leave the fields null.
        ThirdPartySoftware software = new ThirdPartySoftware();
        software.setName((String) externalData.get("third_name"));
        software.setVendor((String) externalData.get("third_vendor"));
        software.setVersion((String) externalData.get("third_version"));

        externalSystem.setSoftware(software);

        // The list is created lazily so that the add below never dereferences null.
        if (windchillConfig.getExternalSystems() == null
                || windchillConfig.getExternalSystems().getExternalSystems() == null) {
            ExternalSystemList list = new ExternalSystemList();
            list.setExternalSystems(new ArrayList());
            windchillConfig.setExternalSystem(list);
        }

        windchillConfig.getExternalSystems().getExternalSystems().add(externalSystem);
    }

    private void createHostElement(Map<String, String> externalData, String host_name, String host_name_full) {
        // Lazily creates the node list so that the search and the add below can assume it exists.
        if (windchillConfig.getNodes() == null || windchillConfig.getNodes().getNodes() == null) {
            NodeList list = new NodeList();
            list.setNodes(new ArrayList());
            windchillConfig.setNodes(list);
        }
        List<Host> existingHosts = windchillConfig.getNodes().getNodes();
        boolean hostFound = false;
        Host existingHost = null;
        for (Host node : existingHosts) {
            if (node.getHostName().equalsIgnoreCase(host_name) || node.getHostName().equalsIgnoreCase(host_name_full)) {
                hostFound = true;
                existingHost = node;
                break;
            }
        }

        // The new Host is built even when a match exists, so its data can be merged into the
        // existing entry instead of being added as a duplicate.
        Host newHost = buildHostObject(externalData, host_name_full);
        if (!hostFound) {
            // Post-increment: with the counter at 2, the host gets HOST2 and the counter becomes
            // 3.
            newHost.setId("HOST" + hostIDCounter++);
            existingHosts.add(newHost);
        } else {
            existingHost.mergeHostData(newHost);
        }

        // Wraps the same list object in a fresh NodeList; the list contents are unchanged.
        NodeList tmpNodeList = new NodeList();
        tmpNodeList.setNodes(existingHosts);
        windchillConfig.setNodes(tmpNodeList);
    }

    private Host buildHostObject(Map<String, String> externalData, String host_name_full) {
        String phys_mem_total = (String) externalData.get("phys_mem_total");
        String phys_mem_used = (String) externalData.get("phys_mem_used");

        String swap_mem_total = (String) externalData.get("swap_mem_total");
        String swap_mem_used = (String) externalData.get("swap_mem_used");

        Host host = new Host();
        // The full name is stored, and later lookups compare against it.
        host.setHostName(host_name_full);

        host.setCpu((String) externalData.get("host_arch"));

        String availableProcessors = (String) externalData.get("AvailableProcessors");
        // The CPU count is set only when the AvailableProcessors key is present.
        if (availableProcessors != null) {
            host.setNoOfCPUs(availableProcessors);
        }
        ThirdPartySoftware software = new ThirdPartySoftware();
        software.setName((String) externalData.get("host_third_name"));
        software.setVendor((String) externalData.get("host_third_vendor"));
        software.setVersion((String) externalData.get("host_third_version"));

        String archBitStr = (String) externalData.get("host_arch_bit");

        // Only the exact strings "32 bit" and "64 bit" map to an architecture; anything else,
        // including null, becomes UNKNOWN.
        if ("32 bit".equals(archBitStr))
            software.setArch(ArchitectureType.BIT_32);
        else if ("64 bit".equals(archBitStr))
            software.setArch(ArchitectureType.BIT_64);
        else {
            software.setArch(ArchitectureType.UNKNOWN);
        }

        host.setOs(software);

        Memory memory = new Memory();
        memory.setType(MemoryClassificationType.PHYSICAL);
        // Each memory value falls back to UNSET_MEMORY_VALUE on its own, so one bad value does not
        // discard the others. Long.parseLong throws NumberFormatException for null as well as for
        // non-numeric text.
        try {
            memory.setTotal(Long.parseLong(phys_mem_total));
        } catch (NumberFormatException nfe) {
            memory.setTotal(Memory.UNSET_MEMORY_VALUE);
        }
        try {
            memory.setUsed(Long.parseLong(phys_mem_used));
        } catch (NumberFormatException nfe) {
            memory.setUsed(Memory.UNSET_MEMORY_VALUE);
        }
        host.setPhysicalMemory(memory);

        // A separate Memory object is used for swap so that the physical memory values set above
        // are not overwritten.
        memory = new Memory();
        memory.setType(MemoryClassificationType.SWAP);
        try {
            memory.setTotal(Long.parseLong(swap_mem_total));
        } catch (NumberFormatException nfe) {
            memory.setTotal(Memory.UNSET_MEMORY_VALUE);
        }
        try {
            memory.setUsed(Long.parseLong(swap_mem_used));
        } catch (NumberFormatException nfe) {
            memory.setUsed(Memory.UNSET_MEMORY_VALUE);
        }

        host.setSwapMemory(memory);

        return host;
    }

    private void init(WindchillConfiguration presetConfig) {
        if (presetConfig == null) {
            this.windchillConfig = new WindchillConfiguration();
        } else
            this.windchillConfig = presetConfig;
        // The counter becomes the highest numeric suffix plus one, with a minimum of 1: ids CNID2
        // and CNID5 give 6. Every id must be "CNID" followed by an integer, or substring or
        // parseInt throws.
        this.referenceNodeCounter = 1;
        if (this.windchillConfig.getClusterNodes() != null) {
            // Only the wrapper is checked for null; its inner list is iterated directly.
            Iterator clusterNodeIter = this.windchillConfig.getClusterNodes().getClusterNodes().iterator();
            while (clusterNodeIter.hasNext()) {
                ReferenceNode node = (ReferenceNode) clusterNodeIter.next();
                String id = node.getId();
                id = id.substring("CNID".length());
                int k = Integer.parseInt(id) + 1;

                if (k > this.referenceNodeCounter) {
                    this.referenceNodeCounter = k;
                }
            }
        }
        // Same rule for host ids: HOST1 and HOST3 give 4; a non-numeric suffix throws.
        this.hostIDCounter = 1;
        if (this.windchillConfig.getNodes() != null) {
            Iterator hostIter = this.windchillConfig.getNodes().getNodes().iterator();
            while (hostIter.hasNext()) {
                Host host = (Host) hostIter.next();
                String id = host.getId();
                id = id.substring("HOST".length());
                int k = Integer.parseInt(id) + 1;
                if (k > this.hostIDCounter)
                    this.hostIDCounter = k;
            }
        }
    }

    /**
     * Chooses which external systems are reported; the list is built once, in the constructor.
     */
    private static class InstalledExternalSystems {
        private List<ExternalSystem> externalSystems;
        private boolean isInit = false;

        public InstalledExternalSystems() {
            if (!this.isInit) {
                init();

                this.isInit = true;
            }
        }

        public List<ExternalSystem> getExternalSystems() {
            return this.externalSystems;
        }

        private void init() {
            this.externalSystems = new ArrayList();
            // The DatabaseManagementSystem is added unconditionally, so the list always has at
            // least one entry.
            if (isWindchillDSReferenced()) {
                this.externalSystems.add(new WindchillDS());
            }

            this.externalSystems.add(new DatabaseManagementSystem());
            if (BuildExternalElements.logger.isTraceEnabled())
                BuildExternalElements.logger.trace("External Systems size=" + this.externalSystems.size());
        }

        /**
         * Opens a JMX connector and closes it straight away. The result only records whether
         * getJMXPort and getWDSJMXConnector completed without throwing.
         */
        private boolean isWindchillDSReferenced() {
            boolean isWindchillDS = true;

            JMXConnector jmxConnector = null;

            String jmxHost = WDSJMXConnector.getJMXHost();
            int jmxLDAPPort = WDSJMXConnector.getLDAPPort();
            String jmxPort = null;

            String errorMessage = null;
            String endPoint = null;
            int timeout = 0;
            try {
                jmxPort = WDSJMXConnector.getJMXPort();
                jmxConnector = WDSJMXConnector.getWDSJMXConnector();
            } catch (Exception ex) {
                isWindchillDS = false;
                String server = "WindchillDS - Host " + jmxHost;
                // A null jmxPort means the failure came at or before getJMXPort, so the message
                // names the LDAP port instead of the JMX port.
                if (jmxPort == null) {
                    errorMessage = "Error accessing WindchillDS on " + server + " LDAP port: " + jmxLDAPPort;

                    endPoint = server + ":" + jmxLDAPPort;
                } else {
                    errorMessage = "Error accessing WindchillDS on " + server + " JMX port: " + jmxPort;

                    endPoint = server + ":" + jmxPort;
                }
                BuildExternalElements.logger.debug(errorMessage, ex);
            } finally {
                // A failure while closing is logged but does not change the result, so a connector
                // that opened still counts as present.
                try {
                    if (jmxConnector != null)
                        jmxConnector.close();
                } catch (IOException ioe) {
                    BuildExternalElements.logger.error("Error closing JMXConnection to WindchillDS.", ioe);
                }

                jmxConnector = null;
            }
            if (BuildExternalElements.logger.isTraceEnabled())
                BuildExternalElements.logger.trace("isWindchillDS=" + isWindchillDS);
            return isWindchillDS;
        }
    }
}
