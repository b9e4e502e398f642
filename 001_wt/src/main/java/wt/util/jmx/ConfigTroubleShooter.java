/*
 * Command-line diagnostic that loads the local WTProperties once and runs a fixed series of checks
 * over hostname, codebase, logging, queue, proxy, port and ie properties settings. Each check
 * reads the shared props field, decides on its own and reports through success or fail, which
 * print PASS or WARNING blocks to standard output. A failing check only prints and returns, so
 * later checks still run. main must call WTContext.init with the arguments before the constructor
 * reads the properties.
 */
package wt.util.jmx;

import com.infoengine.util.IeConfigTroubleShooter;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.log4j.Level;

import wt.util.RMIServer;
import wt.util.WTContext;
import wt.util.WTProperties;

public class ConfigTroubleShooter {
  /**
   * Loaded once in the constructor and read by every check; checks only read it.
   */
  private WTProperties props = null;

  /**
   * Package-private, so main is the entry point; an exception from getLocalProperties reaches
   * main's catch and ends the run with exit code 1.
   */
  ConfigTroubleShooter() throws Exception {
    this.props = WTProperties.getLocalProperties();
  }

  /**
   * Runs every check in this order; none returns a result, so the outcome exists only as printed
   * output.
   */
  public void troubleshoot() {
    checkHostName("java.rmi.server.hostname");
    checkHostName("wt.rmi.server.hostname");
    checkWtServerCodebase();
    checkManagerTee();
    checkMethodTee();
    checkQueueExecution();
    checkSignalReducer();
    checkReverseProxy();
    checkSimpleTaskDispatcher();
    checkInfoEngineProperties();
  }

  /**
   * Passes only when the named property resolves to a host that RMIServer considers local; a
   * lookup exception is reported as a DNS problem.
   */
  public void checkHostName(String pname) {
    System.out.println("Starting hostname check for property " + pname);
    boolean islocal = false;
    String host = null;
    try {
      host = this.props.getProperty(pname);
      // A null or empty value skips the lookup, leaves islocal false, and is reported as not
      // local.
      if ((host != null) && (!host.isEmpty()))
        islocal = RMIServer.isLocalHost(host);
    } catch (Exception e) {
      e.printStackTrace();
      fail("Unable to resolve hostname " + host + " by name.", "Please check DNS resolver configuration.");
      return;
    }
    if (islocal) {
      success(pname + " value " + host + " is a local hostname");
    } else {
      fail(pname + " value " + host + " is not a local hostname", "Under most situations the property " + pname + " should be a hostname local to this Windchill server");
    }
  }

  public void checkWtServerCodebase() {
    System.out.println("Starting validation of wt.server.codebase property");
    String servCbProp = this.props.getProperty("wt.server.codebase");
    String protocol = this.props.getProperty("wt.webserver.protocol");
    String port = this.props.getProperty("wt.webserver.port");
    String host = this.props.getProperty("wt.rmi.server.hostname");
    String appName = this.props.getProperty("wt.webapp.name");

    URL servCbURL = null;
    URL constructed = null;
    try {
      // A failure building either URL, including an unset protocol that concatenates as "null", is
      // reported as an invalid codebase.
      servCbURL = new URL(servCbProp);
      constructed = new URL(protocol + "://" + host + ":" + port + "/" + appName);
    } catch (Exception e) {
      e.printStackTrace();
      fail("wt.server.codebase property is an invalid URL", "wt.server.codebase must be a valid URL to the Windchill server");
      return;
    }

    if (!servCbURL.toString().equals(constructed.toString())) {
      fail("wt.server.codebase property is not constructed from modular properties", "it is recommended that the default value of wt.server.codebase be used and that it's values are derived from the following properties: wt.webserver.protocol, wt.rmi.server.hostname, wt.webserver.port, wt.webapp.name");
      return;
    }

    success(null);
  }

  public void checkManagerTee() {
    System.out.println("Starting check for wt.manager.log.tee value");

    boolean tee = true;
    String managerCmd = this.props.getProperty("wt.manager.cmd.ServerManager", "");

    // A command that opens a terminal (xterm, or cmd.exe in any case) keeps console output
    // visible, so the tee setting is not examined.
    if ((managerCmd.contains("xterm")) || (managerCmd.toLowerCase().contains("cmd.exe")))
    {
      success(null);
      return;
    }

    // Defaults to true when unset, so a background command without an explicit false fails.
    tee = this.props.getProperty("wt.manager.log.tee", true);

    if (tee) {
      fail("The ServerManager is configured for background execution and still attempting to output to stdout", "set wt.manager.log.tee=false");
      return;
    }

    success(null);
  }

  /**
   * Same logic as checkManagerTee, applied to the MethodServer command and wt.method.log.tee.
   */
  public void checkMethodTee() {
    System.out.println("Starting check for wt.method.log.tee value");

    boolean tee = true;
    String methodCmd = this.props.getProperty("wt.manager.cmd.MethodServer", "");

    if ((methodCmd.contains("xterm")) || (methodCmd.toLowerCase().contains("cmd.exe")))
    {
      success(null);
      return;
    }

    tee = this.props.getProperty("wt.method.log.tee", true);

    if (tee) {
      fail("The MethodServer is configured for background execution and still attempting to output to stdout", "set wt.method.log.tee=false");
      return;
    }

    success(null);
  }

  public void checkQueueExecution() {
    System.out.println("Starting check for wt.queue.executeQueues value");

    int counter = this.props.getProperty("wt.manager.monitor.start.MethodServer", 1);
    int bcounter = this.props.getProperty("wt.manager.monitor.start.BackgroundMethodServer", 0);
    String serviceList = this.props.getProperty("wt.manager.monitor.services", "");
    // Splits on space, comma, tab, CR and LF; an empty list yields zero tokens.
    StringTokenizer stk = new StringTokenizer(serviceList, " ,\t\n\r");

    // Passes when there is at most one foreground method server, no background ones and at most
    // one monitored service, or when executeQueues is false or unset. Example: two method servers
    // with executeQueues=true fail.
    if (((counter <= 1) && (bcounter <= 0) && (stk.countTokens() <= 1)) || (!this.props.getProperty("wt.queue.executeQueues", false)))
    {
      success(null);
    } else
      fail("wt.queue.executeQueues is set to true with multiple MethodServers configured", "set wt.queue.executeQueues=false");
  }

  public void checkSignalReducer()
  {
    System.out.println("Starting check for the Java signal reducer option");
    String service = this.props.getProperty("wt.manager.ntServiceName");
    // Fails only when a service name is set and the common java args lack the substring "-Xrs"; no
    // service name always passes.
    if ((service != null) && (!service.isEmpty()) && (this.props.getProperty("wt.manager.cmd.common.java.args", "").contains("-Xrs") == false))
    {
      fail("Windchill is configured to run as a Windows Service but the Java signal reducer option is not enabled", "add the '-Xrs' option to the wt.manager.cmd.common.java.signalReducer property or ensure that the option is added to the wt.manager.cmd.common.java.args property");
    }
    else
      success(null);
  }

  public void checkReverseProxy()
  {
    System.out.println("Starting check for reverse proxy configuration");
    URL servCbURL = null;
    try {
      // An unset codebase makes new URL throw MalformedURLException, landing here.
      servCbURL = new URL(this.props.getProperty("wt.server.codebase"));
    } catch (MalformedURLException e) {
      e.printStackTrace();
      fail("wt.server.codebase property is an invalid URL", "wt.server.codebase must be a valid URL to the Windchill server");
      return;
    }
    String cbHost = servCbURL.getHost();
    String rmiHost = this.props.getProperty("wt.rmi.server.hostname");

    // Matching hosts mean no reverse proxy is assumed and every proxy property check is skipped; a
    // null rmiHost never matches.
    if (!cbHost.equals(rmiHost))
    {
      String dtdr = this.props.getProperty("com.ptc.core.ca.co.client.doer.task.default.repository", "");
      String endpoint = this.props.getProperty("wt.federation.rpc.endpoint", "");
      String port = this.props.getProperty("wt.adapter.simpleTaskDispatcher.minPort");
      String appName = this.props.getProperty("wt.webapp.name");
      String mapCBprop = this.props.getProperty("wt.httpgw.mapCodebase");
      String endpointSugg = "http://" + rmiHost + ":" + port + "/" + appName + "/servlet/RPC";
      String mapCbSugg = "http://" + rmiHost + ":[port]/" + appName;
      String suggestion = "    com.ptc.core.ca.co.client.doer.task.default.repository=" + rmiHost + "\n    wt.federation.rpc.endpoint=" + endpointSugg + "\n    wt.httpgw.mapCodebase=" + mapCbSugg;
      // When mapCodebase is set, only its host is compared, and the repository and endpoint
      // properties are not examined.
      if (mapCBprop != null)
      {
        try {
          URL mapCbURL = new URL(mapCBprop);
          String mapCBHost = mapCbURL.getHost();

          if (!mapCBHost.equals(rmiHost)) {
            fail("wt.httpgw.mapCodebase may not be configured for the correct hostname", "wt.httpgw.mapCodebase needs to be configured for the direct URL to the Windchill server\n     wt.httpgw.mapCodebase=" + mapCbSugg);
            return;
          }

        }
        catch (Exception e)
        {
          e.printStackTrace();
          fail("wt.httpgw.mapCodebase is not a valid URL", "wt.httpgw.mapCodebase must be a valid URL");
          return;
        }
      } else {
        // Without mapCodebase, both properties must be set, the repository must equal rmiHost and
        // the endpoint must match the suggested URL exactly.
        if ((dtdr.isEmpty()) || (endpoint.isEmpty())) {
          fail("The hostname used in the wt.server.codebase URL does not match the wt.rmi.server.hostname", "If this is a system configured to use a reverse proxy the following properties must be set\n" + suggestion);

          return;
        }
        if (!dtdr.equals(rmiHost)) {
          fail("The com.ptc.core.ca.co.client.doer.task.default.repository property is not configured properly if a reverse proxy is used", "If this is a system configured to use a reverse proxy the following properties must be set\n" + suggestion);

          return;
        }if (!endpoint.equals(endpointSugg)) {
          fail("The wt.federation.rpc.endpoint property is not configured properly if a reverse proxy is used", "If this is a system configured to use a reverse proxy the following properties must be set\n" + suggestion);

          return;
        }
      }

    }

    success(null);
  }

  public void checkSimpleTaskDispatcher()
  {
    System.out.println("Starting check wt.adapter.simpleTaskDispatcher.maxPort value");
    // -1 marks the property as unset, which is the preferred state and passes immediately.
    int maxPort = this.props.getProperty("wt.adapter.simpleTaskDispatcher.maxPort", -1);
    if (maxPort == -1)
    {
      success(null);
      return;
    }

    int minPort = this.props.getProperty("wt.adapter.simpleTaskDispatcher.minPort", 18080);
    int numMethodServ = this.props.getProperty("wt.manager.monitor.start.MethodServer", 1);

    // Expected value gives one port per method server starting at minPort: 18080 with 3 servers
    // expects 18082. A match still passes but with an advisory; anything else fails.
    if (maxPort == minPort + numMethodServ - 1)
    {
      success("wt.adapter.simpleTaskDispatcher.maxPort is set.  The current value is not likely to cause a issue but setting this property to any value is not recommended");
    }
    else fail("wt.adapter.simpleTaskDispatcher.maxPort property is set incorrectly", "setting wt.adapter.simpleTaskDispatcher.maxPort is not recommended");
  }

  public void checkInfoEngineProperties()
  {
    System.out.println("Starting Info*Engine configuration checks.  Please examine output below for any warnings or errors");

    Properties ieprops = new Properties();
    try {
      // Both streams close through try-with-resources; a null path makes FileInputStream throw,
      // which the generic catch reports as a load failure.
      try (FileInputStream fis = new FileInputStream(this.props.getProperty("wt.federation.ie.propertyResource"));
        BufferedInputStream bfis = new BufferedInputStream(fis)) {
        ieprops.load(bfis);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      fail("unable to load ie.properties", null);
      return;
    }

    // seeAlso comes from the ie file, the other three from the local properties.
    String ldap = ieprops.getProperty("seeAlso");
    String vmname = this.props.getProperty("wt.federation.ie.VMName");
    String nsname = this.props.getProperty("wt.federation.ie.namingService");
    String wthome = this.props.getProperty("wt.home");

    IeConfigTroubleShooter troubleShooter = new IeConfigTroubleShooter();

    troubleShooter.setLdap(ldap);
    troubleShooter.setVmName(vmname);
    troubleShooter.setNsName(nsname);
    // Lowers the logger threshold to ALL so every message from the ie checker is emitted.
    troubleShooter.getLogger().setLevel(Level.ALL);
    troubleShooter.setWthome(wthome);
    try
    {
      // A normal return prints neither PASS nor WARNING here; results come only from the ie
      // checker's own logging.
      troubleShooter.troubleshoot();
    } catch (Exception e) {
      e.printStackTrace();
      fail("Info*Engine configuration check failed to execute", null);
    }
  }

  /**
   * Prints a header, then the indented message and suggestion when non-null, then a blank line
   * separating it from the next check.
   */
  public void fail(String message, String suggestion)
  {
    System.out.println("WARNING: Test Failed");
    if (message != null)
    {
      System.out.println("   " + message);
    }
    if (suggestion != null) {
      System.out.println("   Suggestion: " + suggestion);
    }
    System.out.println();
  }

  /**
   * Same layout as fail, with an optional message and no suggestion.
   */
  public void success(String message) {
    System.out.println("PASS: Test successful");
    if (message != null) {
      System.out.println("   " + message);
    }
    System.out.println();
  }

  public static void main(String[] args)
  {
    try
    {
      // Must precede construction, because the constructor reads local properties through
      // WTProperties.
      WTContext.init(args);

      ConfigTroubleShooter cts = new ConfigTroubleShooter();
      cts.troubleshoot();
    }
    catch (Throwable t) {
      System.out.println("Unable to initialize troubleshooter");
      t.printStackTrace();
      System.exit(1);
    }
    // Exit 0 is reached whatever the checks reported; failures show only in the output.
    System.exit(0);
  }
}
