/*
 * Groups a list of reference nodes under one "ClusterNodes" element, offered both as a dom4j XML
 * element and as a tree of WA report elements. getElement nests each node's own XML element in
 * list order, while getChildElements hands back the node objects themselves; the container has no
 * attributes or value of its own.
 */
package wt.phonehome.reports.elements;

import com.ptc.wa.report.WAReportElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

public class ClusterNodes implements com.ptc.wa.report.WAReportElement {

	private final String CLUSTERNODES_ELEMENT_NAME = "ClusterNodes";
	
	private List<ReferenceNode> clusterNodes;

	public List<ReferenceNode> getClusterNodes() {
		return clusterNodes;
	}

	public void setClusterNodes(List<ReferenceNode> clusterNodes) {
		this.clusterNodes = clusterNodes;
	}

	@Override
	public Element getElement() {
		
		DocumentFactory factory = DocumentFactory.getInstance();
		Element clusterElement = factory.createElement(CLUSTERNODES_ELEMENT_NAME);

		// The list must be set first: the loop reads it directly, so an unset list throws a
		// NullPointerException here and in getChildElements.
		for (ReferenceNode node : getClusterNodes()) {		
			clusterElement.add(node.getElement());
		}

		return clusterElement;
	}

	@Override
	public String getWAElementName() {
		return CLUSTERNODES_ELEMENT_NAME;
	}

	@Override
	public Map<String, Object> getWAElementAttributes() {
		return null;
	}

	@Override
	public List<WAReportElement> getChildElements() {
		List<WAReportElement> waElements = new ArrayList<>();
		for (ReferenceNode node : getClusterNodes()) {
			waElements.add(node);
		}
		return waElements;
	}

	@Override
	public Object getWAElementValue() {
		return null;
	}
	
}
