/*
 * Extends the third-party software entry with the heap and non-heap memory of a JVM and renders it
 * as a "JVMProcess" element. Its attributes come from the base class, and each memory block that
 * is set becomes a child in the XML and WA forms alike.
 */
package wt.phonehome.reports.elements;

import com.ptc.wa.report.WAReportElement;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

public class JVMProcess extends ThirdPartySoftware {

	private final String JVMPROCESS_ELEMENT_NAME="JVMProcess";

	private Memory heapMemory;
	private Memory nonHeapMemory;
	
	public Memory getHeapMemory() {
		return heapMemory;
	}

	public Memory getNonHeapMemory() {
		return nonHeapMemory;
	}

	public void setHeapMemory(Memory heapMemory) {
		this.heapMemory = heapMemory;
	}

	public void setNonHeapMemory(Memory nonHeapMemory) {
		this.nonHeapMemory = nonHeapMemory;
	}

	@Override
	public Element getElement() {
		DocumentFactory factory = DocumentFactory.getInstance();
		Element jvmProcess = factory.createElement(JVMPROCESS_ELEMENT_NAME);
		
		// The base class writes the software attributes before the memory children are appended.
		super.addAttributes(jvmProcess);
		
		if (getHeapMemory() != null) {
			jvmProcess.add(getHeapMemory().getElement());
		}
		
		if (getNonHeapMemory() != null) {
			jvmProcess.add(getNonHeapMemory().getElement());
		}
		
		return jvmProcess;
	}

	@Override
	public String getWAElementName() {
		return JVMPROCESS_ELEMENT_NAME;
	}

	/**
	 * The children always come in the same order, heap first and then non-heap, and a memory block
	 * that is not set is skipped.
	 */
	@Override
	public List<WAReportElement> getChildElements() {
		List<WAReportElement> waElements = new ArrayList<>();

		if (getHeapMemory() != null) {
			waElements.add(getHeapMemory());
		}

		if (getNonHeapMemory() != null) {
			waElements.add(getNonHeapMemory());
		}
		
		return waElements;
	}

	@Override
	public Object getWAElementValue() {
		return null;
	}
	
}
