/*
 * Wraps a list of hosts as one Nodes report element that has no attributes or value of its own.
 * getElement nests each host's own element in list order, and getChildElements returns the same
 * hosts in a fresh list for the report framework.
 */
package wt.phonehome.reports.elements;

import com.ptc.wa.report.WAReportElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

public class NodeList implements WAReportElement {
    private final String NODES_ELEMENT_NAME = "Nodes";
    private List<Host> nodes;
    
    public NodeList() {
    }
    
    public NodeList(List<Host> nodes) {
    	setNodes(nodes);
    }

	public List<Host> getNodes() {
		return nodes;
	}

	public void setNodes(List<Host> nodes) {
		this.nodes = nodes;
	}

	@Override
	public Element getElement() {
		Element nodesElem = DocumentFactory.getInstance().createElement(NODES_ELEMENT_NAME);
		// The node list must be set first: the no-argument constructor leaves it null, and
		// iterating null throws NullPointerException.
		for (Host node : getNodes()) {
			nodesElem.add(node.getElement());
		}
		return nodesElem;
	}
	
	@Override
	public String getWAElementName() {
		return NODES_ELEMENT_NAME;
	}

	@Override
	public Object getWAElementValue() {
		return null;
	}

	@Override
	public Map<String, Object> getWAElementAttributes() {
		return null;
	}

	@Override
	public List<WAReportElement> getChildElements() {
		// A new list is built on each call, so callers can change it without touching the stored
		// nodes.
		List<WAReportElement> children = new ArrayList<WAReportElement>();
		for (Host node : getNodes()) {
			children.add(node);
		}
		return children;
	}
}
