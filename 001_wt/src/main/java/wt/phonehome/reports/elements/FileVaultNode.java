/*
 * Reports one file vault node: the base class attributes followed by allocated storage, remaining
 * storage and the storage unit. The XML form writes the two storage figures as decimal strings,
 * and the WA form keeps them as numbers. It is a leaf with no children and no value.
 */
package wt.phonehome.reports.elements;

import com.ptc.wa.report.WAReportElement;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

public class FileVaultNode extends ReferenceNode {

	private final String VAULT_NODE_ELEMENT_NAME = "VaultNode";
	private final String ALLOCATED_ATTR = "allocatedStorage";
	private final String REMAINING_ATTR = "remainingStorage";
	private final String STORAGE_UNIT_ATTR = "storageUnit";
	public static final String ID_BASE = "VN";
	
	private long allocatedStorage;
	private long remainingStorage;
	private String storageUnit;
	
	
	public long getAllocatedStorage() {
		return allocatedStorage;
	}

	public long getRemainingStorage() {
		return remainingStorage;
	}

	public String getStorageUnit() {
		return storageUnit;
	}

	public void setAllocatedStorage(long allocatedStorage) {
		this.allocatedStorage = allocatedStorage;
	}

	public void setRemainingStorage(long remainingStorage) {
		this.remainingStorage = remainingStorage;
	}

	public void setStorageUnit(String storageUnit) {
		this.storageUnit = storageUnit;
	}

	@Override
	public Element getElement() {
		DocumentFactory factory = DocumentFactory.getInstance();
		Element vaultNode = factory.createElement(VAULT_NODE_ELEMENT_NAME);
				
		// The base class attributes go first, so they precede the storage attributes on the
		// element.
		super.addAttributes(vaultNode);
				
		// Each number becomes its decimal string, e.g. 500 becomes "500". The unit travels in its
		// own attribute, so the figures themselves carry no unit.
		vaultNode.addAttribute(ALLOCATED_ATTR, Long.valueOf(getAllocatedStorage()).toString());
		vaultNode.addAttribute(REMAINING_ATTR, Long.valueOf(getRemainingStorage()).toString());
		vaultNode.addAttribute(STORAGE_UNIT_ATTR, getStorageUnit());
		return vaultNode;
	}

	@Override
	public String getWAElementName() {
		return VAULT_NODE_ELEMENT_NAME;
	}

	@Override
	public Map<String, Object> getWAElementAttributes() {
		Map<String, Object> waAttributes = new LinkedHashMap<>();

		super.getWAElementAttributes(waAttributes);
		// The base class fills the map first, then the storage entries follow; the values stay
		// boxed longs rather than strings.
		waAttributes.put(ALLOCATED_ATTR, getAllocatedStorage());
		waAttributes.put(REMAINING_ATTR, getRemainingStorage());
		waAttributes.put(STORAGE_UNIT_ATTR, getStorageUnit());

		return waAttributes;
	}

	@Override
	public List<WAReportElement> getChildElements() {
		// A vault node reports no children.
		return null;
	}

	@Override
	public Object getWAElementValue() {
		return null;
	}

}
