package wt.phonehome.reports.elements;

import java.util.Map;
import java.util.TreeMap;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * The client programs (user agents) seen by the installation and how often each was used,
 * rendered as a "ClientInformation" element with one "UserAgent" child (name, count) each.
 */
public class ClientInformation {
	private static final String CLIENT_INFORMATION_ELEMENT_NAME = "ClientInformation";
	private static final String USER_AGENT_ELEMENT_NAME = "UserAgent";
	private static final String NAME_ATTR = "name";
	private static final String COUNT_ATTR = "count";

	/**
	 * The TreeMap sorts the agents by name, so the UserAgent children come out in a stable order.
	 * Its natural ordering rejects a null name.
	 */
	private final Map<String, String> userAgentCounts = new TreeMap<String, String>();

	public ClientInformation(Map<String, String> userAgentCounts) {
		if (userAgentCounts != null) {
			this.userAgentCounts.putAll(userAgentCounts);
		}
	}

	/**
	 * This returns the internal map itself, so changes to it show in later getElement calls.
	 */
	public Map<String, String> getUserAgentCounts() {
		return userAgentCounts;
	}

	public Element getElement() {
		DocumentFactory factory = DocumentFactory.getInstance();
		Element element = factory.createElement(CLIENT_INFORMATION_ELEMENT_NAME);
		for (Map.Entry<String, String> entry : userAgentCounts.entrySet()) {
			Element agent = factory.createElement(USER_AGENT_ELEMENT_NAME);
			agent.addAttribute(NAME_ATTR, entry.getKey());
			agent.addAttribute(COUNT_ATTR, entry.getValue());
			element.add(agent);
		}
		return element;
	}
}
