/*
 * Holds five string attributes that describe one installed module and renders them in two ways.
 * getElement builds a dom4j Module element, and the WAReportElement methods give a name plus an
 * ordered attribute map, with no value and no children. Both paths read the same fields through
 * the getters in the same attribute order, so any field set before rendering appears in both.
 */
package wt.phonehome.reports.elements;

import com.ptc.wa.report.WAReportElement;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

public class WindchillModuleDescriptorType implements WAReportElement
{
	/**
	 * Shared by getElement and getWAElementName, so the two outputs carry the same element name.
	 */
	private final String MODULE_ELEMENT_NAME		="Module";

	private final String SUPPORT_DATECODE_ATTR		="supportDatecode";
	private final String SUPPORT_RELEASE_NUM_ATTR	="supportReleaseNumber";
	private final String RELEASE_ID_ATTR			="releaseId";
	private final String INSTALLER_SEQUENCE_ATTR	="installerSequence";
	private final String DISPLAY_LABEL_ATTR			="displayLabel";

	private String supportDatecode;
	private String supportReleaseNumber;
	private String releaseId;
	private String installerSequence;
	private String displayLabel;

	public String getDisplayLabel()
	{
		return displayLabel;
	}

	public String getInstallerSequence()
	{
		return installerSequence;
	}

	public String getReleaseId()
	{
		return releaseId;
	}

	public String getSupportDatecode()
	{
		return supportDatecode;
	}

	public String getSupportReleaseNumber()
	{
		return supportReleaseNumber;
	}

	public void setDisplayLabel(String displayLabel)
	{
		this.displayLabel = displayLabel;
	}

	public void setInstallerSequence(String installerSequence)
	{
		this.installerSequence = installerSequence;
	}

	public void setReleaseId(String releaseId)
	{
		this.releaseId = releaseId;
	}

	public void setSupportDatecode(String supportDatecode)
	{
		this.supportDatecode = supportDatecode;
	}

	public void setSupportReleaseNumber(String supportReleaseNumber)
	{
		this.supportReleaseNumber = supportReleaseNumber;
	}
	
	public Element getElement()
	{
		// In dom4j, addAttribute with a null value adds no attribute, so an unset field is absent
		// from the element rather than written as an empty string.
		Element element = DocumentFactory.getInstance().createElement(MODULE_ELEMENT_NAME);
		
		element.addAttribute(DISPLAY_LABEL_ATTR,		getDisplayLabel());
		element.addAttribute(SUPPORT_DATECODE_ATTR,		getSupportDatecode());
		element.addAttribute(SUPPORT_RELEASE_NUM_ATTR,	getSupportReleaseNumber());
		element.addAttribute(RELEASE_ID_ATTR,			getReleaseId());
		element.addAttribute(INSTALLER_SEQUENCE_ATTR,	getInstallerSequence());
		
		return element;
	}

	@Override
	public String getWAElementName() 
	{
		return MODULE_ELEMENT_NAME;
	}

	@Override
	public Object getWAElementValue() 
	{
		return null;
	}

	@Override
	public Map<String, Object> getWAElementAttributes() 
	{
		// A LinkedHashMap keeps insertion order, matching the attribute order of getElement.
		// Unlike getElement, a null field stays in the map as a key with a null value.
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put(DISPLAY_LABEL_ATTR,			getDisplayLabel());
		map.put(SUPPORT_DATECODE_ATTR,		getSupportDatecode());
		map.put(SUPPORT_RELEASE_NUM_ATTR,	getSupportReleaseNumber());
		map.put(RELEASE_ID_ATTR,			getReleaseId());
		map.put(INSTALLER_SEQUENCE_ATTR,	getInstallerSequence());
		return map;
	}

	@Override
	public List<WAReportElement> getChildElements() 
	{
		return null;
	}
}
