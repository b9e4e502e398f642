package wt.manager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import wt.util.WTProperties;

/**
 * Stand-in for the launcher of the server manager. The server manager (a program that starts and
 * watches the method servers) is not rebuilt: starting it starts a local method server in a new
 * Java VM with this VM's class path, its output going to the file named by
 * "wt.manager.launcher.log" (default MethodServer.log in the working folder).
 */
public class ServerLauncher
{
	public static void start() throws IOException
	{
		WTProperties properties = WTProperties.getLocalProperties();
		List<String> command = new ArrayList<String>();
		command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		String port = properties.getProperty("wt.method.rmi.port");
		// The port is passed on only when it is set; otherwise the new server uses its own
		// default.
		if (port != null)
			command.add("-Dwt.method.rmi.port=" + port);
		command.add("wt.method.MethodServerImpl");
		File log = new File(properties.getProperty("wt.manager.launcher.log", "MethodServer.log"));
		// Errors are merged into the output and appended, so earlier logs are kept. This returns
		// without waiting for the process.
		new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start();
	}
}
