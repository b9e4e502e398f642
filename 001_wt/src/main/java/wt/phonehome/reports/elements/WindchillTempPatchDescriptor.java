/*
 * Holds a label and a description for one temporary patch and renders them in two ways. One is a
 * dom4j TempPatch element; the other, through WAReportElement, is a name with an ordered two-entry
 * attribute map and no value or children.
 */
package wt.phonehome.reports.elements;

import com.ptc.wa.report.WAReportElement;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

public class WindchillTempPatchDescriptor implements WAReportElement
{
	private final String TEMP_PATCH_ELEMENT_NAME	="TempPatch";

	private final String LABEL_ATTR			="label";
	private final String DESCRIPTION_ATTR	="description";
	
	private String label;
	private String description;

	public String getLabel() 
	{
		return label;
	}

	public String getDescription() 
	{
		return description;
	}

	public void setLabel(String label) 
	{
		this.label = label;
	}

	public void setDescription(String description) 
	{
		this.description = description;
	}

	public Element getElement()
	{
		Element element = DocumentFactory.getInstance().createElement(TEMP_PATCH_ELEMENT_NAME);
		
		element.addAttribute(LABEL_ATTR,			getLabel());
		element.addAttribute(DESCRIPTION_ATTR,		getDescription());

		return element;
	}

	@Override
	public String getWAElementName() 
	{
		return TEMP_PATCH_ELEMENT_NAME;
	}

	@Override
	public Object getWAElementValue() 
	{
		return null;
	}

	@Override
	public Map<String, Object> getWAElementAttributes() 
	{
		// Insertion order matches getElement. A null label or description stays in the map as a
		// null value, whereas dom4j leaves that attribute off the element.
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put(LABEL_ATTR,			getLabel());
		map.put(DESCRIPTION_ATTR,	getDescription());
		return map;
	}

	@Override
	public List<WAReportElement> getChildElements() 
	{
		return null;
	}
}
