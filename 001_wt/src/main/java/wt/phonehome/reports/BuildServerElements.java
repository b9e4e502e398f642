/*
 * Fills a configuration report object with server manager, method server, host and cluster node
 * elements built from server MBean attributes. fillInServerElements first calls init to reset the
 * ID counters and name-to-ID maps. It then reads the attribute maps through ReadServerMBeanValues
 * and walks each server manager: it builds that manager's element, merges its host into the node
 * list and builds its method servers. Last, createNodeElements links each cluster node ID to a
 * matching host ID. The maps and counters are instance state shared by all these steps, so a name
 * seen twice within one fill gets the same ID, and init must run before any ID is generated.
 */
package wt.phonehome.reports;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.TabularData;

import wt.phonehome.reports.elements.ArchitectureType;
import wt.phonehome.reports.elements.ClusterNodes;
import wt.phonehome.reports.elements.Host;
import wt.phonehome.reports.elements.InstalledLocales;
import wt.phonehome.reports.elements.InstalledModules;
import wt.phonehome.reports.elements.InstalledTempPatches;
import wt.phonehome.reports.elements.JVMProcess;
import wt.phonehome.reports.elements.Memory;
import wt.phonehome.reports.elements.MemoryClassificationType;
import wt.phonehome.reports.elements.MethodServer;
import wt.phonehome.reports.elements.MethodServerType;
import wt.phonehome.reports.elements.NodeList;
import wt.phonehome.reports.elements.ReferenceNode;
import wt.phonehome.reports.elements.ServerManager;
import wt.phonehome.reports.elements.ThirdPartySoftware;
import wt.phonehome.reports.elements.WindchillConfiguration;
import wt.phonehome.reports.elements.WindchillLocaleSupportDescriptor;
import wt.phonehome.reports.elements.WindchillModuleDescriptorType;
import wt.phonehome.reports.elements.WindchillTempPatchDescriptor;
import wt.phonehome.reports.elements.WindchillVersion;

/**
 * Create report elements from the attributes pulled from the registered Server MBeans.
 */
public class BuildServerElements extends AbstractReportElementBuilder {
    // Report and its child element objects
    private WindchillConfiguration windchillConfig;

    // Controlling variables
    private int clusterNodeIDIndex;
    /**
     * These counters hold the next numeric suffix for each ID kind; each getter post-increments
     * its counter when it assigns a new ID.
     */
    private int serverManagerIDIndex;
    private int methodServerIDIndex;
    private int hostIDCounter;
    /**
     * Each map goes from a name to the ID already given to it. init replaces all three with empty
     * maps, so IDs are stable only within one fill.
     */
    private Map<String, String> clusterNodeIDMap;
    private Map<String, String> serverManagerIDMap;
    private Map<String, String> methodServerIDMap;

    /**
     * init strips CLUSTER_NODE_ID_PREFIX off existing cluster node IDs and parses the rest as an
     * integer, so existing IDs must carry exactly this prefix.
     */
    private static final String CLUSTER_NODE_ID_PREFIX = "CNID";
    private static final String SERVER_MANAGER_ID_PREFIX = "SMID";
    private static final String METHOD_SERVER_ID_PREFIX = "MSID";

    /**
     * Examine the server MBeans and retrieve the information into the specified Windchill Configuration object.
     * @param windchillConfig The already existing and associated Windchill Configuration object.
     * @return The Windchill Configuration object that now has server information.
     */
    public WindchillConfiguration fillInServerElements(WindchillConfiguration windchillConfig) {
        Map<String, Map<String, Object>> serverManagerAttributes;
        Map<String, Map<String, Map<String, Object>>> serverManagerToMethodServerAttributes;

        // This must come first: it sets this.windchillConfig (a new object when the argument is
        // null) and resets the counters and maps that every ID getter below uses.
        init(windchillConfig);

        ReadServerMBeanValues readServerMBeans = new ReadServerMBeanValues();
        // The MBean values are read here, and the two attribute maps are fetched only after that.
        readServerMBeans.readMBeanValues();

        serverManagerAttributes = readServerMBeans.getServerManagerAttributes();
        serverManagerToMethodServerAttributes = readServerMBeans.getServerManagerToMethodServerAttributes();

        // Server managers are processed before nodes because that pass fills clusterNodeIDMap and
        // the host list, and createNodeElements matches one against the other.
        createServerManagerElements(serverManagerAttributes, serverManagerToMethodServerAttributes);
        createNodeElements();

        // This is the argument object when one was given, or the new object init created for a
        // null argument.
        return this.windchillConfig;
    }

    /**
     * Merges updates into the hosts currently being reported.
     * Note: this is more than just the Host, their various memory elements
     *       also are updated.
     * 
     * @param hostAgentMBeanAttrs The MBean attributes.
     * @param hostName            The host name we seek.
     */
    private void createHostElement(Map<String, Object> hostAgentMBeanAttrs,
                                   String hostName) {
        // This makes sure a host list exists, because the code below iterates over it and may add
        // to it.
        if ((windchillConfig.getNodes() == null) || (windchillConfig.getNodes().getNodes() == null))
            windchillConfig.setNodes(new NodeList(new ArrayList()));

        Host host;
        Memory physicalMemory;
        Memory swapMemory;
        ThirdPartySoftware software;

        // A missing attribute yields null, and the matching figure then stays at
        // Memory.UNSET_MEMORY_VALUE.
        Long totalPhysicalMemorySize = (Long)hostAgentMBeanAttrs.get("TotalPhysicalMemorySize");
        Long freePhysicalMemorySize = (Long)hostAgentMBeanAttrs.get("FreePhysicalMemorySize");
        Long totalSwapSpaceSize = (Long)hostAgentMBeanAttrs.get("TotalSwapSpaceSize");
        Long freeSwapSpaceSize = (Long)hostAgentMBeanAttrs.get("FreeSwapSpaceSize");

        Long physTotal = Memory.UNSET_MEMORY_VALUE;
        Long physUsed = Memory.UNSET_MEMORY_VALUE;
        Long swapTotal = Memory.UNSET_MEMORY_VALUE;
        Long swapUsed = Memory.UNSET_MEMORY_VALUE;

        // Used memory is total minus free. For example, a total of 16000 and a free value of 4000
        // give 12000 used. Without a total, both figures stay unset even when the free value is
        // present. Without the free value, the total is set and used stays unset.
        if (totalPhysicalMemorySize != null) {
            physTotal = totalPhysicalMemorySize;
            if (freePhysicalMemorySize != null)
                physUsed = physTotal - freePhysicalMemorySize;
        }

        if (totalSwapSpaceSize != null) {
            swapTotal = totalSwapSpaceSize;
            if (freeSwapSpaceSize != null)
                swapUsed = swapTotal - freeSwapSpaceSize;
        }

        host = new Host();
        host.setHostName(hostName);
        host.setCpu((String)hostAgentMBeanAttrs.get("Arch"));
        host.setNoOfCPUs((Integer)hostAgentMBeanAttrs.get("AvailableProcessors"));

        software = new ThirdPartySoftware();
        software.setName((String)hostAgentMBeanAttrs.get("Name"));
        // The vendor is always the literal "Unknown"; only the OS name and version come from the
        // attributes.
        software.setVendor("Unknown");
        software.setVersion((String)hostAgentMBeanAttrs.get("Version"));
        host.setOs(software);

        physicalMemory = new Memory();
        physicalMemory.setType(MemoryClassificationType.PHYSICAL);
        physicalMemory.setTotal(physTotal);
        physicalMemory.setUsed(physUsed);

        host.setPhysicalMemory(physicalMemory);

        swapMemory = new Memory();
        swapMemory.setType(MemoryClassificationType.SWAP);
        swapMemory.setTotal(swapTotal);
        swapMemory.setUsed(swapUsed);

        host.setSwapMemory(swapMemory);

        boolean foundIt = false;

        @SuppressWarnings("unchecked")
        List<Host> hosts = windchillConfig.getNodes().getNodes();
        // Hosts match by name, ignoring case. A matched host keeps its existing ID, which is
        // copied onto the new data before mergeHostData, and only the first match is updated.
        for (Host curHost : hosts) {
            if (curHost.getHostName().equalsIgnoreCase(hostName)) {
                // Update the necessary bits here.
                foundIt = true;
                host.setId(curHost.getId());

                curHost.mergeHostData(host);
                break;
            }
        }

        // An unmatched host gets "HOST" plus the counter. For example, a counter of 3 gives
        // "HOST3" and leaves the counter at 4. The same list, now with the host added, is wrapped
        // in a new NodeList.
        if (!foundIt) {
            host.setId("HOST" + hostIDCounter++);
            hosts.add(host);
            windchillConfig.setNodes(new NodeList(hosts));
        }

        return;
    }

    /**
     * Create a new JVM Process element.
     * 
     * @param processName
     * @param vendor
     * @param version
     * @param bitWidth
     */
    private JVMProcess createJVMProcessElement(String processName, String vendor, String version,
                                               String bitWidth, CompositeData heapMem, CompositeData nonHeapMem) {
        Memory memUsage;

        JVMProcess jvmProcess = new JVMProcess();
        jvmProcess.setName(processName);
        jvmProcess.setVendor(vendor);
        jvmProcess.setVersion(version);
        // Only the exact strings "32" and "64" map to a width; any other value, including null,
        // gives UNKNOWN.
        if ("32".equals(bitWidth))
            jvmProcess.setArch(ArchitectureType.BIT_32);
        else if ("64".equals(bitWidth))
            jvmProcess.setArch(ArchitectureType.BIT_64);
        else
            jvmProcess.setArch(ArchitectureType.UNKNOWN);

        memUsage = new Memory();
        memUsage.setType(MemoryClassificationType.HEAP);
        // heapMem and nonHeapMem must be non-null, since get is called on them directly. The "max"
        // and "used" items follow JMX MemoryUsage, where max is -1 when undefined, so a total of
        // -1 can pass straight into the report.
        memUsage.setTotal((Long)heapMem.get("max"));
        memUsage.setUsed((Long)heapMem.get("used"));
        jvmProcess.setHeapMemory(memUsage);

        memUsage = new Memory();
        memUsage.setType(MemoryClassificationType.NON_HEAP);
        memUsage.setTotal((Long)nonHeapMem.get("max"));
        memUsage.setUsed((Long)nonHeapMem.get("used"));
        jvmProcess.setNonHeapMemory(memUsage);

        return jvmProcess;
    }

    /**
     * Create a new MethodServer element.
     * 
     * @param methodServer 
     * @param clusterNodeID
     */
    private MethodServer createMehtodServerElement(Map.Entry<String, Map<String, Object>> methodServer,
                                                   String clusterNodeID) {
        String serverName = methodServer.getKey();
        Map<String, Object> serverAttributes = methodServer.getValue();
        JVMProcess serverJVM;
        MethodServer newMS = new MethodServer();

        newMS.setClusterNodeRef(clusterNodeID);
        // Method server IDs come from getMethodServerID, so the same server name within one fill
        // always gets the same "MSID" number.
        newMS.setId(getMethodServerID(serverName));
        // The type is chosen by a case-sensitive substring test. For example,
        // "MethodServer-Background-1" contains "Background" and becomes a background server; any
        // other name becomes a foreground server.
        newMS.setType((serverName.indexOf("Background") >= 0) ? MethodServerType.BACKGROUND_METHOD_SERVER :
                      MethodServerType.FOREGROUND_METHOD_SERVER);

        serverJVM = createJVMProcessElement((String)serverAttributes.get("VmName"),
                                            (String)serverAttributes.get("VmVendor"),
                                            (String)serverAttributes.get("java.version"),
                                            (String)serverAttributes.get("sun.arch.data.model"),
                                            (CompositeData)serverAttributes.get("HeapMemoryUsage"),
                                            (CompositeData)serverAttributes.get("NonHeapMemoryUsage"));
        newMS.setJvmProcess(serverJVM);

        // When this entry's name equals the display name returned by
        // wt.method.jmx.MethodServer.getStaticDisplayName(), its cluster node is recorded as the
        // responding node.
        if (wt.method.jmx.MethodServer.getStaticDisplayName().equals(serverName)) {
            windchillConfig.setRespondingNode(clusterNodeID);
        }

        return newMS;
    }

    /**
     * Adds one ReferenceNode per cluster node name recorded during this fill. Each reference
     * points to the host with the same name (ignoring case), or holds null when no host matches.
     * It must run after createServerManagerElements, which fills both clusterNodeIDMap and the
     * host list.
     */
    private void createNodeElements() {
        List<Host> hostList;
        String clusterNodeID;
        String clusterNodeName;
        String nodeRef;
        ReferenceNode newNodeRef;
        List<ReferenceNode> clusterNodeList;

        // An existing ClusterNodes object and its list are reused, so references from the
        // passed-in configuration stay and new ones are appended after them. init numbers new IDs
        // past the highest existing one, so the new IDs do not collide with them.
        ClusterNodes clusterNodes = windchillConfig.getClusterNodes();
        if (clusterNodes == null)
            clusterNodes = new ClusterNodes();

        clusterNodeList = clusterNodes.getClusterNodes();
        if (clusterNodeList == null)
            clusterNodeList = new ArrayList<>();

        // Without a node list, no references are added, but clusterNodes (possibly a new, empty
        // object) is still stored below.
        if (windchillConfig.getNodes() != null) {
            hostList = windchillConfig.getNodes().getNodes();

            // HashMap iteration order is unspecified, so the order of the appended references is
            // not tied to the order in which the IDs were assigned.
            for (Iterator<String> itr = clusterNodeIDMap.keySet().iterator(); itr.hasNext();) {
                clusterNodeName = itr.next();
                clusterNodeID = clusterNodeIDMap.get(clusterNodeName);

                nodeRef = null;
                for (Host h : hostList) {
                    if (clusterNodeName.equalsIgnoreCase(h.getHostName())) {
                        nodeRef = h.getId();
                        break;
                    }
                }

                newNodeRef = new ReferenceNode();
                newNodeRef.setNodeRef(nodeRef);
                newNodeRef.setId(clusterNodeID);
                clusterNodeList.add(newNodeRef);
            }

            clusterNodes.setClusterNodes(clusterNodeList);
        }
        windchillConfig.setClusterNodes(clusterNodes);

        return;
    }

    /**
     * Create new Server Manager elements.
     * 
     * @param serverManagerAttributes
     * @param perServerManagerMethodServerAttributes
     */
    private void createServerManagerElements(Map<String, Map<String, Object>> serverManagerAttributes,
                                             Map<String, Map<String, Map<String, Object>>> perServerManagerMethodServerAttributes) {
        // For each server manager...
        for (Map.Entry<String, Map<String, Object>> serverManager : serverManagerAttributes.entrySet()) {
            // Resolve.  The Clusternode name is derived from the Server Manager's name.
            String serverManagerName = serverManager.getKey();
            // The method server attributes are looked up with the same server manager name key, so
            // both reader maps must use identical keys.
            Map<String, Object> curServerManagerAttributes = serverManager.getValue();
            Map<String, Map<String, Object>> curMethodServerAttributes =
                perServerManagerMethodServerAttributes.get(serverManagerName);
            // The derived name serves both as the cluster node key and as the host name, and this
            // shared name is how createNodeElements later pairs cluster nodes with hosts.
            String clusterNodeName = getHostFromServerManagerName(serverManagerName);
            String clusterNodeID = getClusterNodeID(clusterNodeName);
            String serverManagerID = getServerManagerID(serverManagerName);

            ServerManager newSM = new ServerManager();

            // Boolean.TRUE.equals yields false for a missing or non-Boolean value, so
            // setCacheMaster always receives true or false.
            newSM.setCacheMaster(Boolean.TRUE.equals(curServerManagerAttributes.get("CacheMaster")));
            newSM.setClusterNodeRef(clusterNodeID);
            newSM.setId(serverManagerID);
            newSM.setJvmProcess(createJVMProcessElement((String)curServerManagerAttributes.get("VmName"),
                                                        (String)curServerManagerAttributes.get("VmVendor"),
                                                        (String)curServerManagerAttributes.get("java.version"),
                                                        (String)curServerManagerAttributes.get("sun.arch.data.model"),
                                                        (CompositeData)curServerManagerAttributes.get("HeapMemoryUsage"),
                                                        (CompositeData)curServerManagerAttributes.get("NonHeapMemoryUsage")));
            newSM.setWindchillVersion(createWindchillVersionElements(curServerManagerAttributes));
            windchillConfig.addServerManager(newSM);

            // Now the Host
            createHostElement(curServerManagerAttributes, clusterNodeName);

            // Method Servers
            for (Map.Entry<String, Map<String, Object>> curMethodServer : curMethodServerAttributes.entrySet()) {
                // Each method server inherits its manager's cluster node ID, and the manager
                // reference is set after creation because createMehtodServerElement does not take
                // it.
                MethodServer newMS = createMehtodServerElement(curMethodServer, clusterNodeID);
                newMS.setServerManagerRef(serverManagerID);
                windchillConfig.addMethodServer(newMS);
            }
        }

        return;
    }

    /**
     * Create the Windchill Version elements, namely Installed Modules.
     * 
     * @param windchillVersionAttributes
     */
    private WindchillVersion createWindchillVersionElements(Map<String, Object> windchillVersionAttributes) {
        WindchillVersion windchillVersion = new WindchillVersion();

        // Unlike the locale and temp patch tables below, InstalledAssemblies is read without a
        // null check, so that attribute must be present.
        TabularData windchillModules = (TabularData)windchillVersionAttributes.get("InstalledAssemblies");
        List<WindchillModuleDescriptorType> installedModules = new ArrayList<>();

        // TabularData.values() is typed as a Collection of unknown element type, so each row is
        // cast to CompositeData and read by item name.
        for (CompositeData module : (Collection<CompositeData>)windchillModules.values()) {
            WindchillModuleDescriptorType newModule = new WindchillModuleDescriptorType();
            newModule.setDisplayLabel((String)module.get("displayLabel"));
            newModule.setInstallerSequence((String)module.get("sequence"));
            newModule.setReleaseId((String)module.get("releaseId"));
            newModule.setSupportDatecode((String)module.get("dateCode"));
            newModule.setSupportReleaseNumber((String)module.get("releaseNumber"));
            installedModules.add(newModule);
        }

        windchillVersion.setInstalledModules(new InstalledModules(installedModules));

        // Locale support...
        TabularData localeSupport = (TabularData)windchillVersionAttributes.get("LocaleSupport");
        // When the locale table is absent, installed locales are left unset rather than set to an
        // empty list; temp patches are handled the same way below.
        if (localeSupport != null) {
            List<WindchillLocaleSupportDescriptor> locales = new ArrayList<>();

            for (CompositeData localeName : (Collection<CompositeData>)localeSupport.values()) {
                WindchillLocaleSupportDescriptor newLocale = new WindchillLocaleSupportDescriptor();
                newLocale.setCode((String)localeName.get("localeCode"));
                newLocale.setName((String)localeName.get("name"));
                locales.add(newLocale);
            }

            windchillVersion.setInstalledLocales(new InstalledLocales(locales));
        }

        // Temp patches...
        TabularData tempPatchSupport = (TabularData)windchillVersionAttributes.get("TempPatches");
        if (tempPatchSupport != null) {
            List<WindchillTempPatchDescriptor> collectedPatches = new ArrayList<>();

            for (CompositeData curPatch : (Collection<CompositeData>)tempPatchSupport.values()) {
                WindchillTempPatchDescriptor newTempPatch = new WindchillTempPatchDescriptor();
                newTempPatch.setLabel((String)curPatch.get("label"));
                newTempPatch.setDescription((String)curPatch.get("description"));
                collectedPatches.add(newTempPatch);
            }

            windchillVersion.setInstalledTempPatches(new InstalledTempPatches(collectedPatches));
        }

        return windchillVersion;
    }

    /**
     * Generate a ClusterNode ID for a Host.
     * 
     * @param hostName
     */
    private String getClusterNodeID(String hostName) {
        // Returns the cached ID or assigns the next one. For example, with the index at 3, a first
        // call for "hostA" returns "CNID3" and moves the index to 4, and a later call for "hostA"
        // returns "CNID3" again. Keys are case-sensitive, unlike the host matching elsewhere in
        // this class.
        String clusterNodeID;

        if (clusterNodeIDMap.containsKey(hostName)) {
            clusterNodeID = clusterNodeIDMap.get(hostName);
        } else {
            clusterNodeID = CLUSTER_NODE_ID_PREFIX + clusterNodeIDIndex++;
            clusterNodeIDMap.put(hostName, clusterNodeID);
        }

        return clusterNodeID;
    }

    /**
     * Generate a MethodServer ID.
     * 
     * @param methodServerName
     */
    private String getMethodServerID(String methodServerName) {
        // Lookup or assignment works as in getClusterNodeID, but numbering always restarts at
        // "MSID1" after init.
        String methodServerID;

        if (methodServerIDMap.containsKey(methodServerName)) {
            methodServerID = methodServerIDMap.get(methodServerName);
        } else {
            methodServerID = METHOD_SERVER_ID_PREFIX + methodServerIDIndex++;
            methodServerIDMap.put(methodServerName, methodServerID);
        }

        return methodServerID;
    }

    /**
     * Generate a ServerManager ID.
     * 
     * @param serverManagerName
     */
    private String getServerManagerID(String serverManagerName) {
        // Lookup or assignment works as in getClusterNodeID, but numbering always restarts at
        // "SMID1" after init.
        String serverManagerID;

        if (serverManagerIDMap.containsKey(serverManagerName)) {
            serverManagerID = serverManagerIDMap.get(serverManagerName);
        } else {
            serverManagerID = SERVER_MANAGER_ID_PREFIX + serverManagerIDIndex++;
            serverManagerIDMap.put(serverManagerName, serverManagerID);
        }

        return serverManagerID;
    }

    /**
     * Resets all per-fill state. fillInServerElements calls this first on every run, so IDs and
     * maps never carry over between fills.
     */
    private void init(WindchillConfiguration windchillConfig) {
        if (windchillConfig == null) {
            this.windchillConfig = new WindchillConfiguration();
        } else {
            this.windchillConfig = windchillConfig;
        }

        // Normalize ClusterNodeIDs
        //  Start numbering after the highest existing cluster node ID.
        clusterNodeIDIndex = 1;
        // The next cluster node index is one past the highest existing suffix. For example,
        // existing IDs "CNID1" and "CNID4" give 2 and 5, so new IDs start at "CNID5". Each
        // existing ID must be the prefix followed by an integer, or parseInt throws
        // NumberFormatException.
        if (this.windchillConfig.getClusterNodes() != null) {
            for (ReferenceNode curNodeRef : this.windchillConfig.getClusterNodes().getClusterNodes()) {
                int curNodeRefIndex = Integer.parseInt(curNodeRef.getId().substring(CLUSTER_NODE_ID_PREFIX.length())) + 1;
                if (curNodeRefIndex > clusterNodeIDIndex) clusterNodeIDIndex = curNodeRefIndex;
            }
        }

        // Host IDs: continue after the ones already present
        hostIDCounter = getNextHostID(this.windchillConfig);

        // Unlike cluster node IDs, server manager and method server numbering ignores what the
        // passed-in configuration already holds.
        serverManagerIDIndex = 1;
        methodServerIDIndex = 1;

        clusterNodeIDMap = new HashMap<>();
        serverManagerIDMap = new HashMap<>();
        methodServerIDMap = new HashMap<>();
    }
}
