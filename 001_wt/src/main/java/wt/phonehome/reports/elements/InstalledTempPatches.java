/*
 * Groups installed temporary patch descriptors under one "InstalledTempPatches" element with no
 * attributes or value. A null patch list is treated as empty in both output forms. Each patch's
 * XML is nested in list order, and the same patches are returned as WA children.
 */
package wt.phonehome.reports.elements;

import com.ptc.wa.report.WAReportElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

public class InstalledTempPatches implements WAReportElement {

	private final String INSTALLED_TEMP_PATCHES_ELEMENT_NAME = "InstalledTempPatches";
	
	private List<WindchillTempPatchDescriptor> tempPatches;
	
	public InstalledTempPatches() {
		
	}
	
	public InstalledTempPatches(List<WindchillTempPatchDescriptor> tempPatches) {
		setTempPatches(tempPatches);
	}
	
	public List<WindchillTempPatchDescriptor> getTempPatches() {
		return tempPatches;
	}
	
	public void setTempPatches(List<WindchillTempPatchDescriptor> tempPatches) {
		this.tempPatches = tempPatches;
	}
		
	@Override
	public Element getElement() {
		DocumentFactory factory = DocumentFactory.getInstance();
		Element tempPatchesElement = factory.createElement(INSTALLED_TEMP_PATCHES_ELEMENT_NAME);
		// Without a list the element is emitted empty, so the section still appears in the report.
		if (getTempPatches() != null) {
			for (WindchillTempPatchDescriptor tempPatch : getTempPatches()) {
				tempPatchesElement.add(tempPatch.getElement());
			}
		}
		
		return tempPatchesElement;
	}

	@Override
	public String getWAElementName() {
		return INSTALLED_TEMP_PATCHES_ELEMENT_NAME;
	}

	@Override
	public Map<String, Object> getWAElementAttributes() {
		return null;
	}

	@Override
	public List<WAReportElement> getChildElements() {
		List<WAReportElement> waElements = new ArrayList<>();
		// A null list gives an empty child list, keeping it in line with the empty XML element.
		if (getTempPatches() != null) {
			for (WindchillTempPatchDescriptor tempPatch : getTempPatches()) {
				waElements.add(tempPatch);
			}
		}
		return waElements;
	}

	@Override
	public Object getWAElementValue() {
		return null;
	}

}
