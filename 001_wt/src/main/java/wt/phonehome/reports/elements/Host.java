/*
 * Describes one machine as a "Node" report element: its id, CPU, core count, physical and swap
 * memory, and operating system. mergeHostData fills gaps in this host from a second description of
 * the same machine. A field counts as a gap when it is null, is the text "Unknown", is zero for
 * the core count, or holds Memory.UNSET_MEMORY_VALUE. The XML form writes id and cpu as attributes
 * and nests memory and OS as children. The WA form adds the core count as a "cores" attribute and
 * lists memory and OS as children.
 */
package wt.phonehome.reports.elements;

import com.ptc.wa.report.WAReportElement;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

public class Host implements WAReportElement {

	private final String HOST_ELEMENT_NAME = "Node";
	private final String ID_ATTR = "id";
	private final String CPU_ATTR = "cpu";
	private final String CORES_ATTR = "cores";
	private final String OS_THIRD_PARTY_ELEMENT_NAME = "OS";
	public static final String ID_BASE = "HOST";
	
	private String id;
	private String cpu;
	/**
	 * Zero here means the core count is not known; both mergeHostData and setNoOfCPUs(String) rely
	 * on that.
	 */
	private int noOfCPUs;
	private Memory physicalMemory;
	private Memory swapMemory;
	private ThirdPartySoftware os;
	private String hostName;
	
	public int getNoOfCPUs() {
		return noOfCPUs;
	}

	public void setNoOfCPUs(int noOfCPUs) {
		this.noOfCPUs = noOfCPUs;
	}

	public String getCpu() {
		return cpu;
	}

	public String getHostName() {
		return hostName;
	}
	
	public String getId() {
		return id;
	}

	public ThirdPartySoftware getOs() {
		return os;
	}

	public Memory getPhysicalMemory() {
		return physicalMemory;
	}

	public Memory getSwapMemory() {
		return swapMemory;
	}

	public void setCpu(String cpu) {
		this.cpu = cpu;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setOs(ThirdPartySoftware os) {
		this.os = os;
	}

	public void setPhysicalMemory(Memory physicalMemory) {
		this.physicalMemory = physicalMemory;
	}

	public void setSwapMemory(Memory swapMemory) {
		this.swapMemory = swapMemory;
	}

	/**
	 * Known values on this host are kept, and only gaps are filled from the other host. For
	 * example, a cpu of "Unknown" merged with "Xeon" becomes "Xeon", while "Xeon" merged with
	 * anything stays "Xeon". The argument must not be null.
	 */
	public void mergeHostData(Host host) {
		if (this.id == null || "Unknown".equals(this.id)) {
			this.setId(host.getId());
		}
		if (this.cpu == null || "Unknown".equals(this.cpu)) {
			this.setCpu(host.getCpu());
		}
		if (this.noOfCPUs == 0) {
			this.setNoOfCPUs(host.getNoOfCPUs());
		}
		// When this side has no memory, it takes the other host's Memory object itself, so both
		// hosts then share that one instance.
		if (this.physicalMemory == null) {
			this.setPhysicalMemory(host.getPhysicalMemory());
		} else if (host.getPhysicalMemory() != null) {
			if (this.physicalMemory.getType() == MemoryClassificationType.UNKNOWN) {
				// Only reached when both this side and the other host have memory.
				this.physicalMemory.setType(host.getPhysicalMemory().getType());
			}
			// A total of -1 on this side becomes the other side's total, e.g. -1 and 16384 gives
			// 16384. This runs even when the other side is also -1.
			if (this.physicalMemory.getTotal() == Memory.UNSET_MEMORY_VALUE) {
				this.physicalMemory.setTotal(host.getPhysicalMemory().getTotal());
			}
			if (this.physicalMemory.getUsed() == Memory.UNSET_MEMORY_VALUE) {
				this.physicalMemory.setUsed(host.getPhysicalMemory().getUsed());
			}
		}
		if (this.swapMemory == null) {
			this.setSwapMemory(host.getSwapMemory());
		} else if (host.getSwapMemory() != null) {
			if (this.swapMemory.getType() == MemoryClassificationType.UNKNOWN) {
				this.swapMemory.setType(host.getSwapMemory().getType());
			}
			if (this.swapMemory.getTotal() == Memory.UNSET_MEMORY_VALUE) {
				this.swapMemory.setTotal(host.getSwapMemory().getTotal());
			}
			if (this.swapMemory.getUsed() == Memory.UNSET_MEMORY_VALUE) {
				this.swapMemory.setUsed(host.getSwapMemory().getUsed());
			}
		}
		// The OS follows the same rule as memory: the object is adopted whole when absent,
		// otherwise name, vendor and version are filled field by field.
		if (this.os == null) {
			this.setOs(host.getOs());
		} else if (host.getOs() != null) {
			if (this.os.getName() == null || "Unknown".equals(this.os.getName())) {
				this.os.setName(host.getOs().getName());
			}
			if (this.os.getVendor() == null || "Unknown".equals(this.os.getVendor())) {
				this.os.setVendor(host.getOs().getVendor());
			}
			if (this.os.getVersion() == null || "Unknown".equals(this.os.getVersion())) {
				this.os.setVersion(host.getOs().getVersion());
			}			
		}

	}
	
	/**
	 * Unlike the WA attributes, the XML form leaves out the core count. Children are added in a
	 * fixed order: physical memory, swap memory, then OS.
	 */
	public Element getElement() {
		DocumentFactory factory = DocumentFactory.getInstance();
		Element node = factory.createElement(HOST_ELEMENT_NAME);
		
		node.addAttribute(ID_ATTR, getId());
		node.addAttribute(CPU_ATTR, getCpu());
		
		if (getPhysicalMemory() != null) {
			node.add(getPhysicalMemory().getElement());
		}
		
		if (getSwapMemory() != null) {
			node.add(getSwapMemory().getElement());
		}
		
		if (getOs() != null) {
			node.add(getOs().getElement(OS_THIRD_PARTY_ELEMENT_NAME));
		}
		
		return node;
	}

	@Override
	public String getWAElementName() {
		return HOST_ELEMENT_NAME;
	}

	@Override
	public Map<String, Object> getWAElementAttributes() {
		Map<String, Object> waAttributes = new LinkedHashMap<>();

		waAttributes.put(ID_ATTR, getId());
		waAttributes.put(CPU_ATTR, getCpu());
		waAttributes.put(CORES_ATTR, getNoOfCPUs());

		return waAttributes;
	}

	@Override
	public List<WAReportElement> getChildElements() {
		List<WAReportElement> waElements = new ArrayList<>();

		if (getPhysicalMemory() != null) {
			waElements.add(getPhysicalMemory());
		}
		if (getSwapMemory() != null) {
			waElements.add(getSwapMemory());
		}

		if (getOs() != null) {
			// This renames the shared OS object, so the change persists on it after the call.
			getOs().setWAElementName("OS");
			waElements.add(getOs());
		}

		return waElements;
	}

	@Override
	public Object getWAElementValue() {
		return null;
	}

	/**
	 * A string count is parsed into an int, e.g. "8" gives 8. A null, blank, padded or non-numeric
	 * string gives 0, which mergeHostData then treats as unknown.
	 */
	public void setNoOfCPUs(String noOfCPUs) {
		try {
			this.noOfCPUs = Integer.valueOf(noOfCPUs);
		} catch (NumberFormatException nfe) {
			this.noOfCPUs = 0;
		}
	}

}
