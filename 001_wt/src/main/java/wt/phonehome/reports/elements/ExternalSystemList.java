/*
 * Groups external systems under one "ExternalSystems" element with no attributes or value of its
 * own. getElement nests each system's XML element in list order, and getChildElements returns the
 * same systems as WA children. Because the list holds ExternalSystem, each entry renders through
 * its concrete subclass.
 */
package wt.phonehome.reports.elements;

import com.ptc.wa.report.WAReportElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

public class ExternalSystemList implements com.ptc.wa.report.WAReportElement {

	private final String EXTERNAL_SYSTEMS_ELEMENT_NAME = "ExternalSystems";
	
	private List<ExternalSystem> externalSystems;
	
	public List<ExternalSystem> getExternalSystems() {
		return externalSystems;
	}
	
	public void setExternalSystems(List<ExternalSystem> externalSystems) {
		this.externalSystems = externalSystems;
	}
	
	@Override
	public Element getElement() {

		DocumentFactory factory = DocumentFactory.getInstance();
		Element externalSystemsElement = factory.createElement(EXTERNAL_SYSTEMS_ELEMENT_NAME);
		
		// The list must be set before this is called; the loop reads it without a null guard,
		// unlike the Installed* containers.
		for (ExternalSystem externalSystem : getExternalSystems()) {
			externalSystemsElement.add(externalSystem.getElement());
		}

		return externalSystemsElement;
	}

	@Override
	public String getWAElementName() {
		return EXTERNAL_SYSTEMS_ELEMENT_NAME;
	}

	@Override
	public Map<String, Object> getWAElementAttributes() {
		return null;
	}

	@Override
	public List<WAReportElement> getChildElements() {
		List<WAReportElement> waElements = new ArrayList<>();
		for (ExternalSystem externalSystem : getExternalSystems()) {
			waElements.add(externalSystem);
		}
		return waElements;
	}

	@Override
	public Object getWAElementValue() {
		return null;
	}

}
