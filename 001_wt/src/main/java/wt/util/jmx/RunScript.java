/*
 * Runs one or more script files through a javax.script engine chosen from the first file's
 * extension, falling back to the JavaScript engine. The constructor checks how the arguments are
 * laid out and initializes WTContext. run then splits the arguments into script files and the
 * values after -args, and binds those values into the engine. If -smjmx is given, it also binds an
 * MBeanServerConnection to the default server manager. It then evaluates each file in order in
 * that one engine and closes the connection afterwards.
 */
package wt.util.jmx;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import javax.management.remote.JMXConnector;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import wt.util.WTContext;

public final class RunScript {
	private static final String CLASSNAME = RunScript.class.getName();
	
	private final String[] args;

	/**
	 * Any constructor failure prints usage and exits with status 1, so run is reached only with
	 * arguments that passed validation.
	 */
	public static void main(final String[] args) throws Exception {
		RunScript rS = null;
		try {
			rS = new RunScript(args);
		}
		catch (Exception ignore) {
			usage();
			System.exit(1);
		}
		rS.run();
	}
	
	@SuppressWarnings("boxing")
	private static void usage() {
		System.err.println("");
		CommandLineUtils.outputAndUnderscoreString(System.err, CLASSNAME + ':');
		CommandLineUtils.breakAndOutputString(System.err, "Runs a list of scripts.  The scripts can be in any scripting " +
				"language for which a javax.script compatible scripting engine has been installed in the classpath.  " +
				"All the scripts must be of the same scripting language.  This language must be discernible from the " +
				"extension of the first script file specified else it is assumed to be JavaScript.  If -smjmx is " +
				"specified, then a JMX connection will be formed to the default server manager and the connection " +
				"will be passed to the script as \"mbeanServerConnection\".");
		System.err.println("");
		CommandLineUtils.outputAndUnderscoreString(System.err, "USAGE:");
		CommandLineUtils.breakAndOutputString(System.err, "java " + CLASSNAME + " [-smjmx] <scriptFile1> [<scriptFile2>...]" +
				" [-args <arg1> ...]");
	}
	
	/**
	 * Rejects an empty list, a leading -args, and -smjmx with no script after it; for example
	 * "-smjmx -args x" fails, while "a.js -args" passes with no script arguments.
	 */
	private RunScript(final String[] args) throws Exception {
		if (args.length < 1) {
			throw new IllegalArgumentException("Inappropriate number of arguments");
		}
		if ("-args".equals(args[0])) {
			throw new IllegalArgumentException("Inappropriate arguments");
		}
		if ("-smjmx".equals(args[0]) && (args.length == 1 || "-args".equals(args[1]))) {
			throw new IllegalArgumentException("Inappropriate arguments");
		}
		WTContext.init(args, true);
		this.args = args;
	}

	private void run() throws IOException, ScriptException {
		final boolean useSmJmx = "-smjmx".equals(args[0]);
		// Script files start after the -smjmx flag when it is present.
		final int firstScriptFileIndex = useSmJmx ? 1 : 0;
		final ArrayList<File> fList = new ArrayList<File>(1);
		String[] scriptArgs = new String[0];
		
		// Iterate through command-line arguments and deduce where the scripts end, if applicable
		for (int i = firstScriptFileIndex; i < args.length; ++i) {
			final String tmp = args[i];
			if ("-args".equals(tmp)) {
				// For "a.js b.js -args x y", -args is found at i=2, so numArgs is 5-2-1=2 and
				// scriptArgs becomes {"x","y"}; a trailing -args leaves the empty array.
				final int numArgs = args.length - i - 1;
				if (numArgs > 0) {
					scriptArgs = new String[args.length - i - 1];
					System.arraycopy(args, i + 1, scriptArgs, 0, numArgs);
				}
				// Everything after -args belongs to the scripts, so the scan stops here instead of
				// treating those values as files.
				break;
			}
			fList.add(new File(tmp));
		}
		
		// Only the first file decides the language; the constructor's checks guarantee this index
		// exists and is not -args.
		final String firstScriptFile = args[firstScriptFileIndex];
		final ScriptEngineManager sem = new ScriptEngineManager();
		ScriptEngine se = null;
		
		// Attempt to find a script engine compatible with the language
		final int dotIndex = firstScriptFile.lastIndexOf('.');
		if (dotIndex >= 0) {
			// For "job.groovy" the lookup uses "groovy"; a name without a dot, or an extension no
			// installed engine claims, leaves se null.
			se = sem.getEngineByExtension(firstScriptFile.substring(dotIndex + 1)); 
		}

		// Default to JavaScript
		if (se == null) {
			se = sem.getEngineByName("JavaScript");
		}

		// Make the script arguments available
		se.put(ScriptEngine.ARGV, scriptArgs);
		// The same array is bound under the standard ARGV key and under the name "scriptArgs".
		se.put("scriptArgs", scriptArgs);

		// Load the connection if we intend to use server manager's JMX
		try (JMXConnector connection = useSmJmx ? JmxConnectUtil.getDefaultServerManagerLocalConnector() : null) {

			// Pass the connection to the script, if applicable
			if (connection != null) {
				// Without -smjmx the resource is null, which try-with-resources skips when
				// closing; otherwise the connection is closed only after every script has run.
				se.put("mbeanServerConnection", connection.getMBeanServerConnection());
			}
			
			for (final File f : fList) {
				// FILENAME is updated before each evaluation so it names the file currently
				// running.
				se.put(ScriptEngine.FILENAME, f.toString());
				try (final FileReader fr = new FileReader(f);
						final BufferedReader br = new BufferedReader(fr)) {
					// All files share one engine and its bindings, so the values put above reach
					// every script; an exception from one file stops the files after it.
					se.eval(br);
				}
			}
		}
	}
}
