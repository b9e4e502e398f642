/*
 * Collects name/value properties for a PLM connector server license and renders them as a dom4j
 * element with one Property child per entry. It does not implement WAReportElement, so the XML
 * element is the only output it offers.
 */
package wt.phonehome.reports.elements;

import java.util.LinkedHashMap;
import java.util.Map;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

public class PLMConnectorServerLicense {
	private static final String PLM_CONNECTOR_SERVER_LICENSE_ELEMENT_NAME = "PLMConnectorServerLicense";
	private static final String PROPERTY_ELEMENT_NAME = "Property";
	private static final String NAME_ATTR = "name";
	private static final String VALUE_ATTR = "value";
	
	private Map<String, String> properties;
	
	public PLMConnectorServerLicense() {
		// The map keeps insertion order, so Property children come out in the order they were
		// added; adding an existing name replaces its value but keeps its first position.
		properties = new LinkedHashMap<String, String>();
	}
	
	public void addProperty(String name, String value) {
		properties.put(name,  value);
	}
	
	public Map<String, String> getProperties() {
		return properties;
	}
	
	public Element getElement() {
		Element pcsElem = DocumentFactory.getInstance().createElement(PLM_CONNECTOR_SERVER_LICENSE_ELEMENT_NAME);
		for (String prop : properties.keySet()) {
			Element propElem = DocumentFactory.getInstance().createElement(PROPERTY_ELEMENT_NAME);
			propElem.addAttribute(NAME_ATTR, prop);
			propElem.addAttribute(VALUE_ATTR, properties.get(prop));
			pcsElem.add(propElem);
		}
		return pcsElem;
	}
}
