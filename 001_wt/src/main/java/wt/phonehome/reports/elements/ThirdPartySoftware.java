/*
 * Describes one piece of installed software by name, vendor, version and architecture.
 * addAttributes writes these four values as XML attributes, and both getElement forms call it: one
 * uses the fixed Software name and the other a name the caller chooses. The name given to the
 * report framework is kept in a separate field that setWAElementName changes. So the framework
 * name and the name written by the no-argument getElement can differ.
 */
package wt.phonehome.reports.elements;

import com.ptc.wa.report.WAReportElement;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

public class ThirdPartySoftware implements WAReportElement {
    private final String THIRDPARTYSOFTWARE_ELEMENT_NAME = "Software";
    private final String NAME_ATTR = "name";
    private final String VENDOR_ATTR = "vendor";
    private final String VERSION_ATTR = "version";
    private final String ARCH_ATTR = "arch";
    private String name;
    private String vendor;
    private String version;
    private ArchitectureType arch;
    /**
     * Starts as Software; setWAElementName changes only what getWAElementName returns, not the
     * name getElement writes.
     */
    private String elementName = THIRDPARTYSOFTWARE_ELEMENT_NAME;

    public ThirdPartySoftware() {
    	// The UNKNOWN default keeps the getArch().toString() call in addAttributes from failing
    	// when no architecture was set.
    	setArch(ArchitectureType.UNKNOWN);
    }
    
    public ArchitectureType getArch() {
		return arch;
	}

	public String getName() {
		return name;
	}

	public String getVendor() {
		return vendor;
	}

	public String getVersion() {
		return version;
	}

	public void setArch(ArchitectureType arch) {
		this.arch = arch;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setVendor(String vendor) {
		this.vendor = vendor;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	@Override
	public Object getWAElementValue() {
		return null;
	}
	
	public Element getElement() {
		Element swElem = DocumentFactory.getInstance().createElement(THIRDPARTYSOFTWARE_ELEMENT_NAME);
		addAttributes(swElem);
		return swElem;
	}
	
	/**
	 * For example, getElement("Database") yields a Database element with the same four attributes;
	 * the stored elementName is not consulted.
	 */
	public Element getElement(String elementName) {
		Element swElem = DocumentFactory.getInstance().createElement(elementName);
		addAttributes(swElem);
		return swElem;
	}
	
	protected void addAttributes(Element swElem) {
		swElem.addAttribute(NAME_ATTR, getName());
		swElem.addAttribute(VENDOR_ATTR, getVendor());
		swElem.addAttribute(VERSION_ATTR, getVersion());
		swElem.addAttribute(ARCH_ATTR, getArch().toString());
	}

	@Override
	public String getWAElementName() {
		return this.elementName;
	}
	
	public void setWAElementName(String elementName) {
		this.elementName = elementName;
	}

	@Override
	public Map<String, Object> getWAElementAttributes() {
		Map<String, Object> attributes = new LinkedHashMap<String, Object>();
		attributes.put(NAME_ATTR, getName());
		attributes.put(VENDOR_ATTR, getVendor());
		attributes.put(VERSION_ATTR, getVersion());
		// The map holds the ArchitectureType value itself, while the XML holds its toString text.
		attributes.put(ARCH_ATTR, getArch());
		return attributes;
	}

	@Override
	public List<WAReportElement> getChildElements() {
		// A leaf element with no children, reported as null rather than an empty list.
		return null;
	}
}
