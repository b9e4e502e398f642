/*
 * Collects name/value properties and renders them only as XML, one "Property" child per entry
 * under a "PTCWindchillIntegrationforMES" element. It does not implement the WA report interface.
 */
package wt.phonehome.reports.elements;

import java.util.LinkedHashMap;
import java.util.Map;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

public class MESLicense {

	private static final String MES_LICENSE_ELEMENT_NAME = "PTCWindchillIntegrationforMES";
	private static final String PROPERTY_ELEMENT_NAME = "Property";
	private static final String NAME_ATTR = "name";
	private static final String VALUE_ATTR = "value";
	
	private Map<String, String> properties = new LinkedHashMap<>();
	
	/**
	 * Properties keep their insertion order. Adding a name that already exists replaces its value
	 * but keeps its original position.
	 */
	public void addProperty(String name, String value) {
		properties.put(name, value);
	}

	public Map<String, String> getProperties() {
		return properties;
	}
	
	/**
	 * getProperties returns this same live map, so any changes made through it appear here as
	 * well.
	 */
	public Element getElement() {
		DocumentFactory factory = DocumentFactory.getInstance();
		Element mesLicense = factory.createElement(MES_LICENSE_ELEMENT_NAME);
		
		for (String property : properties.keySet()) {
			Element property_element = factory.createElement(PROPERTY_ELEMENT_NAME);
			property_element.addAttribute(NAME_ATTR, property);
			property_element.addAttribute(VALUE_ATTR, properties.get(property));
			mesLicense.add(property_element);
		}
		
		return mesLicense;
	}

}
