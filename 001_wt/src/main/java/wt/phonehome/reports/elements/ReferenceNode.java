/*
 * Represents a cluster node reference: its own id plus the id of the node it points to, reported
 * under the ClusterNode name with no children. getElement delegates attribute writing to the
 * protected addAttributes, so a subclass that overrides addAttributes changes what getElement
 * writes. The id and nodeRef attribute names are protected, so subclasses can use them.
 */
package wt.phonehome.reports.elements;

import com.ptc.wa.report.WAReportElement;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

public class ReferenceNode implements WAReportElement {
    private final String REFERENCENODE_ELEMENT_NAME = "ClusterNode";
    protected final String ID_ATTR = "id";
    protected final String NODEREF_ATTR = "nodeRef";
    /**
     * Prefix for cluster node ids; setId accepts any string.
     */
    public static final String ID_BASE = "CNID";
    private String id;
    private String nodeRef;

    public String getId() {
		return id;
	}

	public String getNodeRef() {
		return nodeRef;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setNodeRef(String nodeRef) {
		this.nodeRef = nodeRef;
	}
	
	@Override
	public Object getWAElementValue() {
		return null;
	}

	public Element getElement() {
		Element refElement = DocumentFactory.getInstance().createElement(REFERENCENODE_ELEMENT_NAME);
		
		addAttributes(refElement);
		
		return refElement;
	}

	protected void addAttributes(Element refElement) {
		refElement.addAttribute(ID_ATTR, getId());
		refElement.addAttribute(NODEREF_ATTR, getNodeRef());
	}

	@Override
	public String getWAElementName() {
		return REFERENCENODE_ELEMENT_NAME;
	}

	@Override
	public Map<String, Object> getWAElementAttributes() {
		Map<String, Object> attributes = new LinkedHashMap<String, Object>();
		attributes.put(ID_ATTR, getId());
		attributes.put(NODEREF_ATTR, getNodeRef());
		return attributes;
	}

	@Override
	public List<WAReportElement> getChildElements() {
		// Returns null rather than an empty list, so consumers must handle a null child list for
		// this element.
		return null;
	}
	
	/**
	 * Overload that fills a map the caller passes in instead of returning a new one, which merges
	 * these two attributes into a map the caller already holds; existing id or nodeRef keys are
	 * overwritten.
	 */
	public void getWAElementAttributes(Map<String,Object> attributes) {
		attributes.put(ID_ATTR, getId());
		attributes.put(NODEREF_ATTR, getNodeRef());
	}

}
