/*
 * Describes one method server for the report: its id, its type, references to its server manager
 * and cluster node, and the JVM process it runs in. The same data comes out two ways. getElement
 * builds a dom4j MethodServer element with four attributes and the JVM process element as its only
 * child. The WAReportElement methods give the report framework the element name, an ordered
 * attribute map and a one-item child list.
 */
package wt.phonehome.reports.elements;

import com.ptc.wa.report.WAReportElement;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

public class MethodServer implements WAReportElement {
    private final String METHODSERVER_ELEMENT_NAME = "MethodServer";
    private final String ID_ATTR = "id";
    private final String TYPE_ATTR = "type";
    private final String SERVERMANAGER_REF_ATTR = "serverManagerRef";
    private final String CLUSTER_NODE_REF_ATTR = "clusterNodeRef";
    /**
     * Public prefix for method server ids; setId stores whatever string it is given without
     * checking it.
     */
    public static final String ID_BASE = "MSID";
    private String id;
    private MethodServerType type;
    private String serverManagerRef;
    private String clusterNodeRef;
	private JVMProcess jvmProcess;

    public MethodServer() {
    	// Starts as UNKNOWN so the toString call on the type in getElement works before a real
    	// type is set.
    	setType(MethodServerType.UNKNOWN);
    }
    
    public String getClusterNodeRef() {
		return clusterNodeRef;
	}

	public String getId() {
		return id;
	}

	public JVMProcess getJvmProcess() {
		return jvmProcess;
	}

	public String getServerManagerRef() {
		return serverManagerRef;
	}

	public MethodServerType getType() {
		return type;
	}

	public void setClusterNodeRef(String clusterNodeRef) {
		this.clusterNodeRef = clusterNodeRef;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setJvmProcess(JVMProcess jvmProcess) {
		this.jvmProcess = jvmProcess;
	}

	public void setServerManagerRef(String serverManagerRef) {
		this.serverManagerRef = serverManagerRef;
	}

	public void setType(MethodServerType type) {
		this.type = type;
	}

	@Override
	public Element getElement() {
		// jvmProcess must be set before this call, because its element is added with no null
		// check; the type is written as its toString text.
		Element msElem = DocumentFactory.getInstance().createElement(METHODSERVER_ELEMENT_NAME);
		msElem.addAttribute(ID_ATTR, getId());
		msElem.addAttribute(TYPE_ATTR, getType().toString());
		msElem.addAttribute(SERVERMANAGER_REF_ATTR, getServerManagerRef());
		msElem.addAttribute(CLUSTER_NODE_REF_ATTR, getClusterNodeRef());
		msElem.add(getJvmProcess().getElement());
		return msElem;
	}
	
	@Override
	public String getWAElementName() {
		return METHODSERVER_ELEMENT_NAME;
	}

	@Override
	public Object getWAElementValue() {
		return null;
	}

	@Override
	public Map<String, Object> getWAElementAttributes() {
		Map<String, Object> attributes = new LinkedHashMap<String, Object>();
		attributes.put(ID_ATTR, getId());
		// Unlike getElement, the map holds the enum value itself rather than its string; the
		// LinkedHashMap keeps the order id, type, server manager, cluster node.
		attributes.put(TYPE_ATTR, getType());
		attributes.put(SERVERMANAGER_REF_ATTR, getServerManagerRef());
		attributes.put(CLUSTER_NODE_REF_ATTR, getClusterNodeRef());
		return attributes;
	}

	@Override
	public List<WAReportElement> getChildElements() {
		List<WAReportElement> children = new ArrayList<WAReportElement>();
		// The child list always has exactly one entry, which is null if no JVM process was set.
		children.add(getJvmProcess());
		return children;
	}

}
