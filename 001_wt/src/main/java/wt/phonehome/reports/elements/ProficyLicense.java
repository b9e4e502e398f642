/*
 * Holds name/value properties for the MES Proficy integration license and writes them under a
 * fixed element name, one Property child per entry. It has the same shape as the PLM connector
 * license holder and has no WAReportElement methods.
 */
package wt.phonehome.reports.elements;

import java.util.LinkedHashMap;
import java.util.Map;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

public class ProficyLicense {
	private static final String PROFICY_LICENSE_ELEMENT_NAME = "PTCWindchillIntegrationforMES_Proficy";
	private static final String PROPERTY_ELEMENT_NAME = "Property";
	private static final String NAME_ATTR = "name";
	private static final String VALUE_ATTR = "value";
	
	private Map<String, String> properties;
	
	public ProficyLicense() {
		// LinkedHashMap keeps the properties in insertion order in the XML; a repeated name
		// overwrites its value in place.
		properties = new LinkedHashMap<String, String>();
	}
	
	public void addProperty(String name, String value) {
		properties.put(name,  value);
	}
	
	public Map<String, String> getProperties() {
		return properties;
	}
	
	public Element getElement() {
		Element mesElem = DocumentFactory.getInstance().createElement(PROFICY_LICENSE_ELEMENT_NAME);
		for (String prop : properties.keySet()) {
			Element propElem = DocumentFactory.getInstance().createElement(PROPERTY_ELEMENT_NAME);
			propElem.addAttribute(NAME_ATTR, prop);
			propElem.addAttribute(VALUE_ATTR, properties.get(prop));
			mesElem.add(propElem);
		}
		return mesElem;
	}
}
