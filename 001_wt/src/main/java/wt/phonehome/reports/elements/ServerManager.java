/*
 * Describes a server manager: its id, the cluster node it belongs to, whether it is the cache
 * master, and two children, the JVM process it runs in and the Windchill version it reports.
 * getElement writes the three attributes and nests both child elements, JVM process first. The
 * WAReportElement methods return the same data as an ordered map and a two-item child list.
 */
package wt.phonehome.reports.elements;

import com.ptc.wa.report.WAReportElement;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

public class ServerManager implements WAReportElement {
    private final String SERVERMANAGER_ELEMENT_NAME = "ServerManager";
    private final String ID_ATTR = "id";
    private final String CLUSTER_NODE_REF_ATTR = "clusterNodeRef";
    private final String CACHE_MASTER_ATTR = "cacheMaster";
    public static final String ID_BASE = "SMID";
    private String id;
    private String clusterNodeRef;
    /**
     * Defaults to false, so a manager never passed to setCacheMaster is reported as
     * cacheMaster="false".
     */
    private boolean cacheMaster;
	private JVMProcess jvmProcess;
	private WindchillVersion windchillVersion;

    public String getClusterNodeRef() {
		return clusterNodeRef;
	}

	public String getId() {
		return id;
	}

	public JVMProcess getJvmProcess() {
		return jvmProcess;
	}

	public WindchillVersion getWindchillVersion() {
		return windchillVersion;
	}

	public boolean isCacheMaster() {
		return cacheMaster;
	}

	public void setCacheMaster(boolean cacheMaster) {
		this.cacheMaster = cacheMaster;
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

	public void setWindchillVersion(WindchillVersion windchillVersion) {
		this.windchillVersion = windchillVersion;
	}

	@Override
	public Element getElement() {
		Element smElem = DocumentFactory.getInstance().createElement(SERVERMANAGER_ELEMENT_NAME);
		smElem.addAttribute(ID_ATTR, getId());
		smElem.addAttribute(CLUSTER_NODE_REF_ATTR, getClusterNodeRef());
		// The boolean is written as the text true or false.
		smElem.addAttribute(CACHE_MASTER_ATTR, Boolean.valueOf(isCacheMaster()).toString());
		// Both jvmProcess and windchillVersion must be set before this call; neither is
		// null-checked, so a missing one throws NullPointerException.
		smElem.add(getJvmProcess().getElement());
		smElem.add(getWindchillVersion().getElement());
		return smElem;
	}

	@Override
	public String getWAElementName() {
		return SERVERMANAGER_ELEMENT_NAME;
	}

	@Override
	public Object getWAElementValue() {
		return null;
	}

	@Override
	public Map<String, Object> getWAElementAttributes() {
		Map<String, Object> attributes = new LinkedHashMap<String, Object>();
		attributes.put(ID_ATTR, getId());
		attributes.put(CLUSTER_NODE_REF_ATTR, getClusterNodeRef());
		// Stored as a Boolean object here, while the XML uses its string form.
		attributes.put(CACHE_MASTER_ATTR, isCacheMaster());
		return attributes;
	}

	@Override
	public List<WAReportElement> getChildElements() {
		List<WAReportElement> children = new ArrayList<WAReportElement>();
		children.add(getJvmProcess());
		// The list always has two entries in this order, and either may be null if it was never
		// set.
		children.add(getWindchillVersion());
		return children;
	}
}
