/*
 * Forms the root of the configuration report: it records which node responded and gathers the
 * nodes, server managers, method servers, file vault nodes, cluster nodes, external systems and
 * preferences. Every part is optional. getElement and getChildElements each skip any part that is
 * null, and both walk the parts in the same order, so the XML and the framework's child list line
 * up. Server managers and method servers are plain lists whose items become direct children. Each
 * other part is a single object that adds one wrapping element.
 */
package wt.phonehome.reports.elements;

import com.ptc.wa.report.WAReportElement;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

public class WindchillConfiguration implements WAReportElement {
    private final String WINDCHILL_CONFIGURATION_ELEMENT_NAME = "WindchillConfiguration";
    private final String RESPONDING_NODE_ATTR = "respondingNode";
    private String respondingNode;
    private NodeList nodes;
    /**
     * Can be set as a whole by setServerManagers or built up with addServerManager; a list passed
     * to the setter is kept by reference.
     */
    private List<ServerManager> serverManagers;
    private List<MethodServer> methodServers;
    private ExternalSystemList externalSystems;
    private ClusterNodes clusterNodes;
    private FileVaultNodes fileVaultNodes;
    private PreferenceList preferences;
    
    public ClusterNodes getClusterNodes() {
		return clusterNodes;
	}

	public ExternalSystemList getExternalSystems() {
		return externalSystems;
	}

	public PreferenceList getPreferences() {
		return preferences;
	}

	public FileVaultNodes getFileVaultNodes() {
		return fileVaultNodes;
	}

	public List<MethodServer> getMethodServers() {
		return methodServers;
	}

	public NodeList getNodes() {
		return nodes;
	}

	public String getRespondingNode() {
		return respondingNode;
	}

	public List<ServerManager> getServerManagers() {
		return serverManagers;
	}

	public void setClusterNodes(ClusterNodes clusterNodes) {
		this.clusterNodes = clusterNodes;
	}

	/**
	 * Named in the singular, but it stores the whole external system list, which
	 * getExternalSystems reads back.
	 */
	public void setExternalSystem(ExternalSystemList externalSystems) {
		this.externalSystems = externalSystems;
	}

	public void setPreferences(PreferenceList preferences) {
		this.preferences = preferences;
	}

	public void setFileVaultNodes(FileVaultNodes fileVaultNodes) {
		this.fileVaultNodes = fileVaultNodes;
	}

	public void setMethodServers(List<MethodServer> methodServers) {
		this.methodServers = methodServers;
	}

	public void setNodes(NodeList nodes) {
		this.nodes = nodes;
	}

	public void setRespondingNode(String respondingNode) {
		this.respondingNode = respondingNode;
	}

	public void setServerManagers(List<ServerManager> serverManagers) {
		this.serverManagers = serverManagers;
	}
	
	/**
	 * Creates the list on first use, so adding works whether or not setMethodServers was called;
	 * if a list was set, the server is appended to the caller's list.
	 */
	public void addMethodServer(MethodServer msElem) {
		if (methodServers == null) {
			methodServers = new ArrayList<MethodServer>();
		}
		methodServers.add(msElem);
	}

	public void addServerManager(ServerManager smElem) {
		if (serverManagers == null) {
			serverManagers = new ArrayList<ServerManager>();
		}
		serverManagers.add(smElem);
	}

	@Override
	public Element getElement() {
		Element wcElem = DocumentFactory.getInstance().createElement(WINDCHILL_CONFIGURATION_ELEMENT_NAME);
		// respondingNode is the only attribute of this element and is written even when it has not
		// been set.
		wcElem.addAttribute(RESPONDING_NODE_ATTR, getRespondingNode());
		if (getNodes()!=null) {
			wcElem.add(getNodes().getElement());
		}
		// Each server manager becomes a direct child of this element, not wrapped in a list
		// element.
		if (getServerManagers() != null) {
			for (ServerManager sm : getServerManagers()) {
				wcElem.add(sm.getElement());
			}
		}
		if (getMethodServers()!= null) {
			for (MethodServer ms : getMethodServers()) {
				wcElem.add(ms.getElement());
			}
		}
		if (getFileVaultNodes() != null) {
			wcElem.add(getFileVaultNodes().getElement());
		}
		if (getClusterNodes() != null) {
			wcElem.add(getClusterNodes().getElement());
		}
		if (getExternalSystems() != null) {
			wcElem.add(getExternalSystems().getElement());
		}
		if (getPreferences() != null) {
			wcElem.add(getPreferences().getElement());
		}

		return wcElem;
	}

	@Override
	public String getWAElementName() {
		return WINDCHILL_CONFIGURATION_ELEMENT_NAME;
	}

	@Override
	public Object getWAElementValue() {
		return null;
	}

	@Override
	public Map<String, Object> getWAElementAttributes() {
		Map<String, Object> attributes = new LinkedHashMap<String, Object>();
		attributes.put(RESPONDING_NODE_ATTR, getRespondingNode());
		return attributes;
	}

	@Override
	public List<WAReportElement> getChildElements() {
		// Same order as getElement: nodes, server managers, method servers, file vault nodes,
		// cluster nodes, external systems, preferences; the result is an empty list when nothing
		// is set.
		List<WAReportElement> children = new ArrayList<WAReportElement>();
		if (getNodes()!=null) {
			children.add(getNodes());
		}
		if (getServerManagers() != null) {
			for (ServerManager sm : getServerManagers()) {
				children.add(sm);
			}
		}
		if (getMethodServers()!= null) {
			for (MethodServer ms : getMethodServers()) {
				children.add(ms);
			}
		}
		if (getFileVaultNodes() != null) {
			children.add(getFileVaultNodes());
		}
		if (getClusterNodes() != null) {
			children.add(getClusterNodes());
		}
		if (getExternalSystems() != null) {
			children.add(getExternalSystems());
		}
		if (getPreferences() != null) {
			children.add(getPreferences());
		}
		return children;
	}
}
