/*
 * A preference name and value with two renderings: a dom4j element, and the WAReportElement form
 * of element name and ordered attribute map. Both use the same element and attribute names.
 */
package wt.phonehome.reports.elements;

import com.ptc.wa.report.WAReportElement;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * A site preference and its value, rendered as a "Preference" element with name and value
 * attributes.
 */
public class Preference implements WAReportElement {
	private final String PREFERENCE_ELEMENT_NAME = "Preference";
	private final String NAME_ATTR = "name";
	private final String VALUE_ATTR = "value";

	private String name;
	private String value;

	public Preference() {
	}

	/**
	 * Goes through the setters, so both constructors leave the fields set the same way.
	 */
	public Preference(String name, String value) {
		setName(name);
		setValue(value);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public Element getElement() {
		Element element = DocumentFactory.getInstance().createElement(PREFERENCE_ELEMENT_NAME);
		element.addAttribute(NAME_ATTR, getName());
		element.addAttribute(VALUE_ATTR, getValue());
		return element;
	}

	@Override
	public String getWAElementName() {
		return PREFERENCE_ELEMENT_NAME;
	}

	@Override
	public Map<String, Object> getWAElementAttributes() {
		Map<String, Object> attributes = new LinkedHashMap<String, Object>();
		attributes.put(NAME_ATTR, getName());
		attributes.put(VALUE_ATTR, getValue());
		return attributes;
	}

	@Override
	public List<WAReportElement> getChildElements() {
		return null;
	}

	@Override
	public Object getWAElementValue() {
		return null;
	}
}
