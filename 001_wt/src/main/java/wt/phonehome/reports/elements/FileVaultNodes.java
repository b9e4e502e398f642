/*
 * The list is rendered in its own order, one VaultNode element per entry, under a "FileVaultNodes"
 * element with no attributes.
 */
package wt.phonehome.reports.elements;

import com.ptc.wa.report.WAReportElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * Class to represent data regarding Windchill file vaults.
 *
 */
public class FileVaultNodes implements WAReportElement {
	private final String FILE_VAULT_NODES_ELEMENT_NAME = "FileVaultNodes";

	private List<FileVaultNode> vaultNodes;
	
	public FileVaultNodes() {
		
	}
	
	/**
	 * Stores the caller's list itself, so later changes to that list show up in the output.
	 */
	public FileVaultNodes(List<FileVaultNode> vaultNodes) {
		setVaultNodes(vaultNodes);
	}
	
	public List<FileVaultNode> getVaultNodes() {
		return vaultNodes;
	}

	public void setVaultNodes(List<FileVaultNode> vaultNodes) {
		this.vaultNodes = vaultNodes;
	}
	
	@Override
	public Element getElement() {
		DocumentFactory factory = DocumentFactory.getInstance();
		Element vaultNodesElement = factory.createElement(FILE_VAULT_NODES_ELEMENT_NAME);
		// As with the other list containers here, the vault list must be set before rendering.
		for (FileVaultNode vaultNode : getVaultNodes()) {
			vaultNodesElement.add(vaultNode.getElement());
		}

		return vaultNodesElement;
	}

	@Override
	public String getWAElementName() {
		return FILE_VAULT_NODES_ELEMENT_NAME;
	}

	@Override
	public Map<String, Object> getWAElementAttributes() {
		return null;
	}

	@Override
	public List<WAReportElement> getChildElements() {
		List<WAReportElement> waElements = new ArrayList<>();
		for (FileVaultNode vaultNode : getVaultNodes()) {
			waElements.add(vaultNode);
		}
		return waElements;
	}

	@Override
	public Object getWAElementValue() {
		return null;
	}

}
