/*
 * Groups installed module descriptors under one "InstalledModules" element with no attributes or
 * value. A null module list is treated as empty in both output forms. Each module's XML is nested
 * in list order, and the same modules are returned as WA children.
 */
package wt.phonehome.reports.elements;

import com.ptc.wa.report.WAReportElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

public class InstalledModules implements WAReportElement {

	private final String INSTALLED_MODULES_ELEMENT_NAME = "InstalledModules";
	
	private List<WindchillModuleDescriptorType> modules;
	
	public InstalledModules() {
		
	}
	
	public InstalledModules(List<WindchillModuleDescriptorType> modules) {
		setModules(modules);
	}
	
	public List<WindchillModuleDescriptorType> getModules() {
		return modules;
	}
	
	public void setModules(List<WindchillModuleDescriptorType> modules) {
		this.modules = modules;
	}
		
	@Override
	public Element getElement() {
		DocumentFactory factory = DocumentFactory.getInstance();
		Element modulesElement = factory.createElement(INSTALLED_MODULES_ELEMENT_NAME);
		// When no list is set, the element is still produced, just without children.
		if (getModules() != null) {
			for (WindchillModuleDescriptorType module : getModules()) {
				modulesElement.add(module.getElement());
			}
		}
		
		return modulesElement;
	}

	@Override
	public String getWAElementName() {
		return INSTALLED_MODULES_ELEMENT_NAME;
	}

	@Override
	public Map<String, Object> getWAElementAttributes() {
		return null;
	}

	@Override
	public List<WAReportElement> getChildElements() {
		List<WAReportElement> waElements = new ArrayList<>();
		// A null list gives an empty child list, never null, so callers can iterate the result
		// directly.
		if (getModules() != null) {
			for (WindchillModuleDescriptorType module : getModules()) {
				waElements.add(module);
			}
		}
		return waElements;
	}

	@Override
	public Object getWAElementValue() {
		return null;
	}

}
