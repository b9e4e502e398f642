/*
 * Collects JVM, operating-system and server attributes from a cluster over JMX and flattens them
 * into nested maps. readMBeanValues opens the local server-manager connector and asks every
 * cluster method server, then every server manager, for named attributes of several MBeans through
 * a dumper MBean. It then appends two JVM system properties to each reply. Each reply arrives as
 * an array of maps from MBean name to AttributeList, and the collate methods merge that array into
 * one attribute-name-to-value map per server. The getters return the live maps, which stay empty
 * until readMBeanValues has run.
 */
package wt.phonehome.reports;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MBeanServerConnection;
import javax.management.MBeanServerInvocationHandler;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;

import org.apache.log4j.Logger;

import wt.jmx.core.MBeanRegistry;
import wt.log4j.LogR;
import wt.manager.jmx.MethodServerMProxyMBean;
import wt.util.jmx.JmxConnectUtil;

public class ReadServerMBeanValues extends AbstractReportElementBuilder {
    private static final Logger logger = LogR.getLogger(ReadServerMBeanValues.class.getName());
    /**
     * MBean names used in the dumper requests; within a request, each name is paired by position
     * with the attribute-name array for that MBean.
     */
    private static final ObjectName serverManagerMBeanName = newObjectName(MBeanRegistry.DOMAIN + ":wt.type=ServerManager");
    private static final ObjectName javaRuntimeMBeanName = newObjectName("java.lang:type=Runtime");
    private static final ObjectName javaMemoryMBeanName = newObjectName("java.lang:type=Memory");
    private static final ObjectName javaOSMBeanName = newObjectName("java.lang:type=OperatingSystem");
    private static final ObjectName windchillVersionMBeanName = newObjectName(MBeanRegistry.DOMAIN + ":wt.subsystem=WindchillVersion");
    private static final ObjectName propertiesMBeanName = newObjectName(MBeanRegistry.DOMAIN + ":wt.subsystem=Properties");

    /**
     * Attribute names to read, one array per MBean; the order of these arrays in a request must
     * match the order of the ObjectName array they go with.
     */
    private static final String[] serverManagerMBeanAttrs = { "CacheMaster" };
    private static final String[] javaRuntimeMBeanAttrs = { "VmName", "VmVendor", "VmVersion", "SystemProperties" };
    private static final String[] javaMemoryMBeanAttrs = { "HeapMemoryUsage", "NonHeapMemoryUsage" };
    private static final String[] javaOSMBeanAttrs = { "Arch",
                                                       "AvailableProcessors",
                                                       "Name",
                                                       "Version",
                                                       "FreePhysicalMemorySize",
                                                       "FreeSwapSpaceSize",
                                                       "TotalPhysicalMemorySize",
                                                       "TotalSwapSpaceSize" };
    private static final String[] windchillVersionMBeanAttrs = { "InstalledAssemblies", 
                                                                 "LocaleSupport", 
                                                                 "TempPatches" };
    
    /**
     * Standard JVM property giving the data model, such as 32 or 64; it is read through the
     * properties MBean together with java.version.
     */
    private static final String jvmArchPropertyName = "sun.arch.data.model";
    static final String JAVA_VERSION = "java.version";
    
    /**
     * Maps a server-manager key to its merged attribute names and values; as a TreeMap it iterates
     * in key order. Only server managers that answered with data get an entry.
     */
    private Map<String,Map<String,Object>> smToAttrMap = new TreeMap<String,Map<String,Object>>();
    /**
     * Maps a server-manager key to a method-server key to merged attributes. Every server manager
     * in the reply gets an entry, which is empty when its own reply failed or none of its method
     * servers answered.
     */
    private Map<String,Map<String,Map<String,Object>>> smToMsToAttrMap = new HashMap<String,Map<String,Map<String,Object>>>();
    
    public Map<String, Map<String,Object>> getServerManagerAttributes() {
        return this.smToAttrMap;
    }
    
    public Map<String,Map<String,Map<String,Object>>> getServerManagerToMethodServerAttributes() {
        return this.smToMsToAttrMap;
    }
    
    /**
     * Each call puts entries into the same two maps without clearing them, so keys from an earlier
     * call that are missing from a later reply are kept.
     */
    public void readMBeanValues() {
        fetchAllValues();
    }
    
    /**
     * The property reply is keyed by server manager, then by method server. The nested loops match
     * keys present on both sides and skip server managers whose reply is not a map, such as a
     * Throwable. For each method server found in both, the property value is attached to that
     * method server's reply array.
     */
    private void addMSProperty( Map<String,Object> attributes, MethodServerMProxyMBean bean, String property ) {
        Map<String,Object> msProps = bean.invokeInfoOpInAllClusterMethodServers(propertiesMBeanName, "getProperty",
                                                                               new Object[] { property }, new String[] { String.class.getName() });
        Set<String> keySet = msProps.keySet();
        for(String key1 : keySet) {
            for(String attrKey : attributes.keySet() ) {
                if( key1.equals(attrKey) && attributes.get(attrKey) instanceof Map ) {
                    Map<String,Object> propsMap = (Map<String, Object>)msProps.get(key1);
                    Map<String,Object> attrMap = (Map<String, Object>)attributes.get(attrKey);
                    for(String key2 : propsMap.keySet() ) {
                        for(String attrtMapKey : attrMap.keySet() ) {
                            if( key2.equals(attrtMapKey) ) {
                                addPropertyToInnerMap(attrMap, property, propsMap, key2);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds an Attribute, named after the property and holding that server's value, to the
     * properties-MBean entry of the reply array stored under key2, then stores a rebuilt array
     * back under key2. Replies that are not a Map array, such as errors, are left unchanged.
     */
    private void addPropertyToInnerMap( Map<String, Object> attrMap, String property, Map<String, Object> numProps, String key2 ) {
        if( !(attrMap.get(key2) instanceof Map[]) ) {
            return;
        }
        Map[] mapArray = (Map[])attrMap.get(key2);
        boolean propsFound = false;
        AttributeList innerPropsList = null;
        for(Map map : mapArray) {
            Set<ObjectName> keys2 = map.keySet();
            for(ObjectName objName : keys2) {
                // An entry keyed by the properties MBean means an earlier call already added a
                // property here, so its list is extended in place.
                if( objName.equals(propertiesMBeanName) ) {
                    innerPropsList = (AttributeList)map.get(objName);
                    innerPropsList.add(new Attribute(property,numProps.get(key2)));
                    propsFound = true;
                }
            }
        }
        
        // no properties entry yet: start a new one that is appended below
        if( !propsFound ) {
            innerPropsList = new AttributeList();
            innerPropsList.add(new Attribute(property,numProps.get(key2)));
        }
        boolean innerPropsListFound = innerPropsList != null;
        
        // Example: the first call finds a two-map reply (Runtime, Memory), so increment is 1, both
        // maps are copied and a new properties map lands at index 2. The second call finds that
        // map at index 2, copies indexes 0 and 1, and puts a new singleton map over the same, now
        // longer, list at index 2. This relies on the properties entry being the array's last
        // element.
        int increment = propsFound ? 0 : 1;
        if( innerPropsListFound ) {
            Map[] result = new Map[mapArray.length + increment];
            for(int i = 0; i < mapArray.length - (propsFound ? 1 : 0); ++i ) {
                result[i] = mapArray[i];
            }
            result[result.length - 1] = Collections.singletonMap(propertiesMBeanName, innerPropsList );
            attrMap.put(key2, result);
        }
    } 
    
    /**
     * Server-manager counterpart of addMSProperty: here the property reply is keyed by server
     * manager directly, so each value is attached to that server manager's own reply array under
     * the same key.
     */
    private void addSMProperty( Map<String,Object> attributes, MethodServerMProxyMBean bean, String property ) {
        Map<String,Object> numProps = bean.invokeInfoOpInAllServerManagers(propertiesMBeanName, "getProperty",
                                                                           new Object[] { property }, new String[] { String.class.getName() });
        Set<String> keySet = numProps.keySet();
        for(String key : keySet) {
            for(String attrKey : attributes.keySet() ) {
                if( key.equals(attrKey) ) {
                    addPropertyToInnerMap(attributes, property, numProps, key);
                }
            }
        }
    }
    
    /**
     * Flattens a reply array into one map from attribute name to value across all its MBeans.
     * Every map value is cast to AttributeList, and if two MBeans report the same attribute name
     * the one seen later wins.
     */
    private Map<String,Object> collate( Map[] maps) {
        final HashMap<String,Object> newMap = new HashMap<String,Object>();
        for(Map map : maps) {
            final Set<Map.Entry> entrySet = map.entrySet();
            for (final Map.Entry entry : entrySet) {
                collate(newMap, ((AttributeList)entry.getValue()));
            }
        }
        return newMap;
    }

    private void collate( Map<String,Object> newMap, final AttributeList attrList ) {
        // The double cast lets the raw AttributeList be iterated as Attributes; put replaces any
        // earlier value with the same name.
        for (final Attribute attr : (Iterable<Attribute>)(Iterable)attrList) {
            newMap.put(attr.getName(), attr.getValue());
        }
    }
    
    /**
     * For one server manager, picks its entry out of the cluster-wide method-server result. A Map
     * array is flattened into msMap, a Throwable goes to msErrMap, and any other value, or a null
     * result, is ignored.
     */
    private void collateResultsFromServerManager(String serverManagerKey, Map<String,Object> results, Map<String,Map<String,Object>> msMap, Map<String,Throwable> msErrMap) {
        if( results != null ) {
            final Object obj = results.get(serverManagerKey);
            if (obj instanceof Map) {
                final Set<Map.Entry> entrySet = ((Map)obj).entrySet();
                for (Map.Entry e : entrySet) {
                    final String key = (String)e.getKey();
                    final Object val = e.getValue();
                    if (val instanceof Map[]) {
                        final Map collate = collate((Map[])val );
                        msMap.put(key, collate);
                    } else if (val instanceof Throwable) {
                        final Throwable t = (Throwable)val;
                        msErrMap.put(key, t);
                    }
                }
            }
        }
    }
    
    
    private void fetchAllValues() throws VirtualMachineError {
        Map<String,Object> results = null;
        Map<String,Throwable> smErrorMap = new TreeMap<String,Throwable>();
        Map<String,Map<String,Throwable>> msErrorMap = new HashMap<String,Map<String,Throwable>>();
        
        Map<String,Object> methodServerResults = null;
        // Both remote calls and their property additions finish before any reply is processed. If
        // the method-server call fails, results stays null and nothing below is filled.
        try {
            final JMXConnector connector = JmxConnectUtil.getDefaultServerManagerLocalConnector();
            try {
                final MBeanServerConnection mbeanServer = connector.getMBeanServerConnection();
                final MethodServerMProxyMBean msProxy = MBeanServerInvocationHandler.newProxyInstance(mbeanServer, METHOD_SERVER_MPROXY_MBEAN_NAME, MethodServerMProxyMBean.class, false);
                // The three arguments match the three-entry signature: the MBean names, a null
                // query-expression array, and one attribute-name array per MBean.
                methodServerResults = msProxy.invokeInfoOpInAllClusterMethodServers(DUMPER_MBEAN_NAME, "getAttributes",
                    new Object[] {
                        new ObjectName[] { javaRuntimeMBeanName, javaMemoryMBeanName }, null,
                        new String[][] {
                            javaRuntimeMBeanAttrs, javaMemoryMBeanAttrs
                        }
                    },
                    new String[] {
                        OBJECT_NAME_ARRAY_CLASSNAME, QUEUE_EXP_ARRAY_CLASSNAME,
                        STRING_ARRAY_ARRAY_CLASSNAME
                    });
                // The properties can only be attached once the dumper reply exists, because they
                // are appended to its arrays.
                addMSProperty(methodServerResults, msProxy, jvmArchPropertyName);
                addMSProperty(methodServerResults, msProxy, JAVA_VERSION);
                
                results = msProxy.invokeInfoOpInAllServerManagers(DUMPER_MBEAN_NAME, "getAttributes",
                    new Object[] {
                        new ObjectName[] { serverManagerMBeanName, javaRuntimeMBeanName, javaMemoryMBeanName, javaOSMBeanName, windchillVersionMBeanName }, null,
                        new String[][] {
                            serverManagerMBeanAttrs, javaRuntimeMBeanAttrs, javaMemoryMBeanAttrs, javaOSMBeanAttrs, windchillVersionMBeanAttrs
                        }
                    },
                    new String[] {
                        OBJECT_NAME_ARRAY_CLASSNAME, QUEUE_EXP_ARRAY_CLASSNAME,
                        STRING_ARRAY_ARRAY_CLASSNAME
                    });
                addSMProperty(results, msProxy, jvmArchPropertyName);
                addSMProperty(results, msProxy, JAVA_VERSION);
            } finally {
                // The connector is closed on every path, including failure, before the exception
                // handlers run.
                connector.close();
            }
        } catch (VirtualMachineError e) {
            throw e;
        } catch (Throwable t) {
            logger.error("Failed to retrieve results from server manager", t);
        }
        if( results != null ) {
            final Set<Map.Entry<String,Object>> entrySet = results.entrySet();
            for (Map.Entry e : entrySet) {
                final String key = (String)e.getKey();
                // msMap is registered before the value is checked, so a server manager whose reply
                // failed still appears in smToMsToAttrMap with an empty map.
                Map<String,Map<String,Object>> msMap = new TreeMap<String,Map<String,Object>>();
                this.smToMsToAttrMap.put(key, msMap);
                Map<String,Throwable> msErrMap = new TreeMap<String,Throwable>();
                msErrorMap.put(key, msErrMap);
                
                Object val = e.getValue();
                if( val instanceof Map[]) {
                    Map collate = collate((Map[])val );
                    this.smToAttrMap.put(key, collate);
                    // Method-server data is collected only for server managers whose own reply
                    // held data.
                    collateResultsFromServerManager(key, methodServerResults, msMap, msErrMap);
                } else if (val instanceof Throwable){
                    final Throwable t = (Throwable) val;
                    smErrorMap.put(key, t);
                }
                
            }
        }
    }    
}
