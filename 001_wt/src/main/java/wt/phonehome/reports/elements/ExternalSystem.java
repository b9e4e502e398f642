/*
 * Abstract report node for an external system that adds a description and an optional third-party
 * software entry to the id and nodeRef kept by ReferenceNode. The XML form and the WA form carry
 * the same three attributes, description, id and nodeRef, in that order. Each form includes the
 * software entry as its only child when one is set. Subclasses must supply getExternalSystemData
 * as a map of string keys to string values.
 */
package wt.phonehome.reports.elements;

import com.ptc.wa.report.WAReportElement;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

public abstract class ExternalSystem extends ReferenceNode {

	private static final String EXTERNAL_SYSTEM_ELEMENT_NAME = "ExternalSystem";
	private static final String DESCRIPTION_ATTR = "description";
	public static final String ID_BASE = "EXTSYS";
	
	private String description;
	private ThirdPartySoftware software;
	
	public String getDescription() {
		return description;
	}
	
	public ThirdPartySoftware getSoftware() {
		return software;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setSoftware(ThirdPartySoftware software) {
		this.software = software;
	}
	
	public abstract Map<String,String> getExternalSystemData();
	
	@Override
	public Element getElement() {
		DocumentFactory factory = DocumentFactory.getInstance();
		Element externalSystem = factory.createElement(EXTERNAL_SYSTEM_ELEMENT_NAME);
				
		externalSystem.addAttribute(DESCRIPTION_ATTR, getDescription());
		externalSystem.addAttribute("id", getId());
		externalSystem.addAttribute("nodeRef", getNodeRef());
		
		// Software is optional; when it is absent the element carries attributes only and no
		// child.
		if (software != null) {
			externalSystem.add(getSoftware().getElement());
		}
		
		return externalSystem;
	}

	@Override
	public String getWAElementName() {
		return EXTERNAL_SYSTEM_ELEMENT_NAME;
	}

	@Override
	public Map<String, Object> getWAElementAttributes() {
		// The LinkedHashMap keeps the same attribute order as the XML form: description, id,
		// nodeRef.
		Map<String, Object> waAttributes = new LinkedHashMap<>();

		waAttributes.put(DESCRIPTION_ATTR, getDescription());
		waAttributes.put("id", getId());
		waAttributes.put("nodeRef", getNodeRef());
		
		return waAttributes;
	}

	@Override
	public List<WAReportElement> getChildElements() {
		List<WAReportElement> waElements = new ArrayList<>();
		
		if (software != null) {
			waElements.add(getSoftware());
		}
		
		return waElements;
	}

	@Override
	public Object getWAElementValue() {
		return null;
	}

}
