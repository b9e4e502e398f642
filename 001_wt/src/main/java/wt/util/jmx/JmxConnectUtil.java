package wt.util.jmx;

import java.io.IOException;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import wt.util.WTProperties;

/**
 * Connects to the JMX agent of the server manager on this host: the service URL is the
 * "wt.manager.jmx.serviceURL" setting, by default the RMI connector at localhost on the port
 * "wt.manager.jmx.port" (9001).
 */
public final class JmxConnectUtil {

	private JmxConnectUtil() {
	}

	public static JMXConnector getDefaultServerManagerLocalConnector() throws IOException {
		WTProperties props = WTProperties.getLocalProperties();
		String url = props.getProperty("wt.manager.jmx.serviceURL");
		if (url == null || url.trim().length() == 0)
			url = "service:jmx:rmi:///jndi/rmi://localhost:" + props.getProperty("wt.manager.jmx.port", 9001) + "/jmxrmi";
		// The connection is already open on return, and the caller closes it.
		return JMXConnectorFactory.connect(new JMXServiceURL(url.trim()));
	}
}
