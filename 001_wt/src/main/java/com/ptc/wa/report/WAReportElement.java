package com.ptc.wa.report;

import java.util.List;
import java.util.Map;

import org.dom4j.Element;

/**
 * An element of a usage report: it writes itself as an XML element, and describes itself as a
 * name, attributes, child elements and a text value (for report writers that walk the tree).
 */
public interface WAReportElement {

	/** The XML element of this report element, with its children. */
	public Element getElement();

	/**
	 * The element name, for report writers that walk the tree instead of calling getElement.
	 */
	public String getWAElementName();

	/** The attributes of the element, in order, or null when it has none. */
	public Map<String, Object> getWAElementAttributes();

	/** The child elements, or null for a leaf. */
	public List<WAReportElement> getChildElements();

	/** The text of the element, or null when it has none. */
	public Object getWAElementValue();
}
