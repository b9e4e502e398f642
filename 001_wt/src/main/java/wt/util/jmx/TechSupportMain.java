/*
 * Command-line tool that takes a support call number and triggers sending files to technical
 * support. It first tries a JMX connection to the default server manager and calls
 * sendFilesToSupport through a TechSupport2MBean proxy. If no connection can be obtained, it
 * registers a set of MBeans in this process and calls a locally created TechSupport bean instead.
 * The outcome is logged, and the logger is raised to INFO when needed so the progress messages
 * appear.
 */
package wt.util.jmx;

import java.util.ResourceBundle;

import javax.management.MBeanServerConnection;
import javax.management.MBeanServerInvocationHandler;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.jmx.core.MBeanRegistry;
import wt.jmx.core.MBeanUtilities;
import wt.jmx.core.SelfAwareMBean;
import wt.jmx.core.mbeans.TechSupport;
import wt.jmx.core.mbeans.TechSupport2MBean;
import wt.log4j.LogR;
import wt.util.WTContext;

public final class TechSupportMain {
	/**
	 * Object name of the TechSupport bean on the server manager, built from the registry domain
	 * and the bean's name postfix.
	 */
	private static final String MBEAN_NAME = MBeanRegistry.DOMAIN + ':' + MBeanRegistry.getPropString(TechSupport.OBJECT_NAME_POSTFIX);
	private static final ResourceBundle RESOURCE = ResourceBundle.getBundle(jmxResource.class.getName());
	private static final String CLASSNAME = TechSupportMain.class.getName();
	private static final Logger logger = LogR.getLogger(CLASSNAME);
	static {
		// Forces INFO only when INFO is not already enabled, so a more verbose configured level is
		// kept.
		if (!logger.isInfoEnabled()) logger.setLevel(Level.INFO);
	}
	private static final String[] LOCAL_MBEAN_CLASSNAMES = new String[] {
		"wt.jmx.core.mbeans.Dumper",
		"wt.logs.LogsDirViewer",
		"wt.logs.WebServerLogsDirViewer",
		"wt.jmx.core.mbeans.PropertiesMonitor",
		"wt.util.jmx.PropertiesManager",
		"wt.version.jmx.WindchillVersion"
	};
	/**
	 * Used instead of LOCAL_MBEAN_CLASSNAMES when the wt.isServiceCenterDeployment property is
	 * "true".
	 */
	private static final String[] SC_OHIO_LOCAL_MBEAN_CLASSNAMES = new String[] {
		"wt.jmx.core.mbeans.Dumper",
		"wt.logs.EnigmaLogsDirViewer",
		"wt.logs.JBossServerLogsDirViewer",
		"wt.logs.SciInstallerDirViewer",
		"wt.jmx.core.mbeans.PropertiesMonitor",
		"wt.util.jmx.PropertiesManager",
		"wt.version.jmx.WindchillVersion"
	};

	/**
	 * Parsed from the only argument; a non-numeric value or a different argument count leads to
	 * usage and exit status 1.
	 */
	private final long callNumber;
	
	public static void main(final String[] args) throws Exception {
		TechSupportMain tSM = null;
		try {
			tSM = new TechSupportMain(args);
		}
		catch (Exception ignore) {
			usage();
			System.exit(1);
		}
		tSM.run();
	}
	
	@SuppressWarnings("boxing")
	private static void usage() {
		System.err.println("");
		CommandLineUtils.outputAndUnderscoreString(System.err, CLASSNAME + ':');
		CommandLineUtils.breakAndOutputString(System.err, RESOURCE.getString("32"));
		System.err.println("");
		CommandLineUtils.outputAndUnderscoreString(System.err, RESOURCE.getString("33"));
		CommandLineUtils.breakAndOutputString(System.err, "java " + CLASSNAME + " <" + RESOURCE.getString("34") + '>');
	}
	
	private TechSupportMain(final String[] args) throws Exception {
		WTContext.init(args, true);
		if (args.length != 1) {
			throw new IllegalArgumentException("Inappropriate number of arguments");
		}
		this.callNumber = Long.parseLong(args[0]);
	}

	private void run() throws Exception {
		JMXConnector c = null;
		try {
			logger.info("Attempting to send files using server manager");
			c = JmxConnectUtil.getDefaultServerManagerLocalConnector();
		}
		catch (Throwable t) {
			if (t instanceof VirtualMachineError) {
				throw (VirtualMachineError) t;
			}
			else {
				logger.error("Could not reach server manager", t);
			}
		}
		if (c != null) {
			// The connection is closed after the remote call; if that call throws, the exception
			// propagates and no local attempt is made.
			try (JMXConnector conn = c) {
				sendFilesToSupport(conn.getMBeanServerConnection(), new ObjectName(MBEAN_NAME));
				logSuccess();
			}
		}
		else {
			runLocally();
			logSuccess();
		}
	}
	
	private void logSuccess() {
		logger.info("Sent files to technical support for call number " + callNumber);
	}

	private void sendFilesToSupport(final MBeanServerConnection mSC, final ObjectName oN) throws Exception {
		// The proxy is created without notification support and forwards the call number to the
		// remote bean.
		MBeanServerInvocationHandler.newProxyInstance(mSC, oN, TechSupport2MBean.class, false).sendFilesToSupport(callNumber);
	}
	
	private static String[] getAppropriateLocalMBeanClasses() {
		if ("true".equals(MBeanUtilities.getProperties().getProperty("wt.isServiceCenterDeployment"))) {
			return SC_OHIO_LOCAL_MBEAN_CLASSNAMES;
		}
		else {
			return LOCAL_MBEAN_CLASSNAMES;
		}
	}

	private void runLocally() throws Exception {
		logger.info("Attempting to send files using local MBeans");
		// Each bean that cannot be created or registered is logged and skipped, so the others are
		// still registered.
		for (String lMBCN : getAppropriateLocalMBeanClasses()) {
			try {
				((SelfAwareMBean) Class.forName(lMBCN).newInstance()).register();
			}
			catch (VirtualMachineError vME) {
				throw vME;
			}
			catch (Throwable t) {
				logger.error("Could not create MBean: " + lMBCN, t);
			}
		}
		TechSupport mBean = new TechSupport();
		mBean.register();
		try {
			// Exceptions here are logged rather than rethrown, so runLocally returns normally to
			// run.
			mBean.sendFilesToSupport(callNumber, null, true, true, false);
		}
		catch (Exception e) {
			logger.error("Complete or partial failure to send files via in-process MBeans", e);
		}
	}
}
