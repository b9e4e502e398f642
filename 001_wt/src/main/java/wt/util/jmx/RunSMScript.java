package wt.util.jmx;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import wt.jmx.core.AttributeListWrapper;
import wt.jmx.core.MBeanRegistry;
import wt.util.WTContext;

/**
 * Runs a list of scripts in the default Server Manager (which must be already
 * running).  The scripts can be of any the scripting languages for which a
 * javax.script compatible scripting engine has been installed in the
 * classpath.  All scripts must be of the same scripting language.
 * <p>
 * The extension of the first script file determines the scripting language;
 * if it is not recognized, JavaScript is assumed.
 */
public final class RunSMScript {

  private final static String CLASSNAME = RunSMScript.class.getName();


  public static void main(final String[] args)
      throws Exception {
    RunSMScript impl = null;
    try {
      impl = new RunSMScript(args);
    }
    catch (Exception ex) {
      // After a bad argument list the usage text is printed and the process exits with status 1,
      // so run is never reached with a null instance.
      impl = null;
      usage();
      System.exit(1);
    }
    impl.run();
  }


  private static void usage() {
    System.err.println("");

    CommandLineUtils.outputAndUnderscoreString(System.err, CLASSNAME + ':');
    CommandLineUtils.breakAndOutputString(System.err,
        "Runs a list of scripts in the default server manager (which must be " +
            "already running).  The scripts can be in any scripting language " +
            "for which a javax.script compatible scripting engine has been " +
            "installed in the classpath (of both the command line utility and " +
            "the server manager).  All scripts must be of the same scripting " +
            "language.  This language must be discernible from the extension " +
            "of the first script file specified, else it is assumed to be " +
            "JavaScript.");

    System.err.println("");

    CommandLineUtils.outputAndUnderscoreString(System.err, "USAGE:");
    CommandLineUtils.breakAndOutputString(System.err,
        "java " + CLASSNAME + " <scriptFile1>" + " [<scriptFile2>...]" +
            " [-args <arg1> ...]");

  }


  private final String[] args;


  // Implementation of the non-static parts of the work
  private RunSMScript(final String[] args)
      throws Exception {
    super();

    if (args.length < 1) {
      throw (new IllegalArgumentException(
          "Inappropriate number of arguments"));
    }
    else if ("-args".equals(args[0])) {
      throw (new IllegalArgumentException("Inappropriate arguments"));
    }

    // Initialize wt environment
    WTContext.init(args, true);

    // The rest are left for re-parsing as required
    this.args = args;
  }


  private void run()
      throws Exception {

    final ArrayList<File> scriptFiles = new ArrayList<>(1);
    String[] scriptArgs = new String[0];

    int scriptFileArgCount = 0;
    for (String arg : this.args) {
      if ("-args".equals(arg)) {
        // In which case, all remaining arguments are for the scripting
        // environment
        final int scriptArgCount =
            this.args.length - scriptFileArgCount - 1;
        if (scriptArgCount > 0) {
          scriptArgs = new String[this.args.length - scriptFileArgCount - 1];
          System.arraycopy(this.args,
              scriptFileArgCount + 1,
              scriptArgs,
              0,
              scriptArgCount);
        }
        break;
      }
      else {
        scriptFiles.add(new File(arg));
        scriptFileArgCount++;
      }
    } // for each command argument

    // Determine the scripting language
    String scriptLang = null;
    ScriptEngine engine = null;

    // The language comes only from the first file, so all files must share that language.
    final String firstScriptFileName = this.args[0];

    final ScriptEngineManager engineManager = new ScriptEngineManager();
    final int sepIdx = firstScriptFileName.lastIndexOf('.');
    if (sepIdx >= 0) {
      engine =
          engineManager.getEngineByExtension(firstScriptFileName.substring(sepIdx + 1));
    }
    if (engine != null) {
      final List<String> langNames = engine.getFactory().getNames();
      if (langNames != null && !langNames.isEmpty()) {
        scriptLang = langNames.get(0);
      }
    }
    if (scriptLang == null) {
      scriptLang = "JavaScript"; //                                                                    $NON-NLS$
    }

    // Preload all script files
    final StringWriter allScriptFiles = new StringWriter();
    final PrintWriter allScriptLines = new PrintWriter(allScriptFiles);

    for (File file : scriptFiles) {
      try (final BufferedReader streamInput =
          new BufferedReader(new FileReader(file))) {

        // Files are joined line by line, in command order, into one script run in a single call.
        for (String line = null; (line = streamInput.readLine()) != null;) {
          allScriptLines.println(line);
        }
      }
    }
    final String script = allScriptFiles.toString();

    // Execute the combined script through the server manager's Dumper MBean
    try (final JMXConnector defaultServerManagerConnector =
        JmxConnectUtil.getDefaultServerManagerLocalConnector()) {
      final MBeanServerConnection conn =
          defaultServerManagerConnector.getMBeanServerConnection();

      // The script runs inside the server manager, so its engine must be on that process's
      // classpath as well as this one's.
      final Object scriptResult =
          conn.invoke(new ObjectName(MBeanRegistry.DOMAIN + ":wt.subsystem=Dumper"), //    $NON-NLS$
              "executeScript", //                                          $NON-NLS$
              new Object[] { scriptLang, script, scriptArgs },
              new String[] { //
                  String.class.getName(), //
                      String.class.getName(), //
                      Object[].class.getName() //
              });

      // A null result prints nothing.
      if (scriptResult != null) {
        System.out.println(AttributeListWrapper.defaultRenderObjectAsString(scriptResult,
            true));
      }
    }
  }

}
