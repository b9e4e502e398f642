/*
 * Groups installed locale descriptors under one "InstalledLocales" element with no attributes or
 * value. Both output forms tolerate a null list and treat it as empty. Each descriptor's XML is
 * nested in list order, and the same descriptors are returned as WA children.
 */
package wt.phonehome.reports.elements;

import com.ptc.wa.report.WAReportElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

public class InstalledLocales implements WAReportElement {

	private final String INSTALLED_LOCALES_ELEMENT_NAME = "InstalledLocales";
	
	private List<WindchillLocaleSupportDescriptor> locales;
	
	public InstalledLocales() {
		
	}
	
	public InstalledLocales(List<WindchillLocaleSupportDescriptor> locales) {
		setLocales(locales);
	}
	
	public List<WindchillLocaleSupportDescriptor> getLocales() {
		return locales;
	}
	
	public void setLocales(List<WindchillLocaleSupportDescriptor> locales) {
		this.locales = locales;
	}
		
	@Override
	public Element getElement() {
		DocumentFactory factory = DocumentFactory.getInstance();
		Element modulesElement = factory.createElement(INSTALLED_LOCALES_ELEMENT_NAME);
		// A null list yields an empty InstalledLocales element rather than an exception.
		if (getLocales() != null) {
			for (WindchillLocaleSupportDescriptor locale : getLocales()) {
				modulesElement.add(locale.getElement());
			}
		}
		
		return modulesElement;
	}

	@Override
	public String getWAElementName() {
		return INSTALLED_LOCALES_ELEMENT_NAME;
	}

	@Override
	public Map<String, Object> getWAElementAttributes() {
		return null;
	}

	@Override
	public List<WAReportElement> getChildElements() {
		List<WAReportElement> waElements = new ArrayList<>();
		// A null list gives an empty child list, matching the empty XML element.
		if (getLocales() != null) {
			for (WindchillLocaleSupportDescriptor locale : getLocales()) {
				waElements.add(locale);
			}
		}
		return waElements;
	}

	@Override
	public Object getWAElementValue() {
		return null;
	}

}
