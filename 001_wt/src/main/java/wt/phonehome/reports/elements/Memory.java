/*
 * Holds one memory reading, a classification type plus total and used figures, as a leaf report
 * element. A new instance starts as UNKNOWN with both figures at UNSET_MEMORY_VALUE.
 * Host.mergeHostData relies on those defaults to detect which values are missing.
 */
package wt.phonehome.reports.elements;

import com.ptc.wa.report.WAReportElement;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

public class Memory implements WAReportElement {

	private final String MEMORY_ELEMENT_NAME = "Memory";
	private final String TYPE_ATTR = "type";
	private final String TOTAL_ATTR = "total";
	private final String USED_ATTR = "used";
	
	private MemoryClassificationType type;
	private long total;
	private long used;
	
	/**
	 * -1 marks a figure as not set; the merge code compares against this value to decide what to
	 * fill.
	 */
	public static long UNSET_MEMORY_VALUE = -1;
	
	public Memory() {
		setType(MemoryClassificationType.UNKNOWN);
		setTotal(UNSET_MEMORY_VALUE);
		setUsed(UNSET_MEMORY_VALUE);
	}
	
	public MemoryClassificationType getType() {
		return type;
	}
	
	public void setType(MemoryClassificationType type) {
		this.type = type;
	}

	public long getTotal() {
		return total;
	}
	
	public void setTotal(long total) {
		this.total = total;
	}
	
	public long getUsed() {
		return used;
	}

	public void setUsed(long used) {
		this.used = used;
	}

	@Override
	public Element getElement() {
		DocumentFactory factory = DocumentFactory.getInstance();
		Element memory = factory.createElement(MEMORY_ELEMENT_NAME);
		
		// Unset figures are written as "-1" rather than left out, so readers of the XML must treat
		// -1 as missing.
		memory.addAttribute(TYPE_ATTR, getType().toString());
		memory.addAttribute(TOTAL_ATTR, Long.valueOf(getTotal()).toString());
		memory.addAttribute(USED_ATTR, Long.valueOf(getUsed()).toString());
		return memory;
	}

	@Override
	public String getWAElementName() {
		return MEMORY_ELEMENT_NAME;
	}

	@Override
	public Map<String, Object> getWAElementAttributes() {
		Map<String, Object> waAttributes = new LinkedHashMap<>();

		// The WA form passes the enum and the numbers as objects, not as their string forms.
		waAttributes.put(TYPE_ATTR, getType());
		waAttributes.put(TOTAL_ATTR, getTotal());
		waAttributes.put(USED_ATTR, getUsed());

		return waAttributes;
	
	}

	@Override
	public List<WAReportElement> getChildElements() {
		return null;
	}

	@Override
	public Object getWAElementValue() {
		return null;
	}
	
}
