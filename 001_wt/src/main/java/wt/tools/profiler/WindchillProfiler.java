/*
 * Command-line entry point for the profiler, which runs in one of two modes chosen from its
 * arguments: a Swing window, or a headless mode that acts on one method server picked by process
 * id. main scans the arguments and exits with usage text if window options (-inFile, -queue) are
 * mixed with headless ones. Otherwise it either builds the window or calls getServerMap,
 * getDataTypes and setDataTypes in turn. getServerMap stores the chosen server on
 * ProfilerRemoteMethodServer before the key lookup and the start or stop calls that follow.
 * Starting and stopping both work by setting the EnabledInGUI flag on each ProfilingKeyAdapter and
 * then handing the whole array to ProfilerHelper.service.
 */
package wt.tools.profiler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JFrame;

import wt.method.MethodServer;
import wt.util.WTContext;
import wt.util.WTException;

public class WindchillProfiler {

    /**
     * Used as the window title in GUI mode only.
     */
    static String title = "Windchill Performance Profiler";

    /**
     * @param args
     *            the command line arguments
     */
    @SuppressWarnings("unchecked")
    public static void main(String[] args) {
        // Stays null unless some argument matches none of the known options; only such unmatched
        // arguments are passed on to WTContext.init.
        String[] wtArgs = null;
        ArrayList<String> wtArgList = new ArrayList<String>();

        String inFileName = null;
        int queueSize = 100;
        boolean hasInFile = false;
        boolean useQueue = false;
        boolean headless = false;
        String pid = null;
        String userFilter = null;
        String outFile = null;
        boolean optSQL = false;
        boolean optIE = false;
        boolean optStart = false;
        boolean optStop = false;

        if (args.length > 0) {
            // Loop through the command arguments
            for (int i = 0; i < args.length; i++) {
                // Options are matched case-insensitively by prefix, so "-sql", "-SQL" and
                // "-sqlxyz" all select SQL profiling. Valued options take the text after the first
                // '='. The checks run in this order, so an argument matching an earlier prefix
                // never reaches a later one.
                if (args[i].toUpperCase().startsWith("-INFILE")) {
                    // Found command argument InFileName
                    inFileName = args[i].substring(args[i].indexOf('=') + 1);
                    if (inFileName == null) {
                        System.out.println("\nInput profile specified, but no file name given");
                        System.exit(0);
                    } else {
                        // Specified that we want to initialize profiling panels
                        // with a previously saved profile
                        hasInFile = true;
                    }
                } else if (args[i].toUpperCase().startsWith("-QUEUE")) {
                    // Specified that we want to collect profile data in a queue
                    // prior to updating the display - should specify size of
                    // queue
                    // to collect before updating display
                    String tmpStr = args[i].substring(args[i].indexOf('=') + 1);

                    if (tmpStr != null) {
                        // For -queue=250 this gives 250; a value that is not a number makes
                        // parseInt throw NumberFormatException, which main does not catch.
                        queueSize = Integer.parseInt(tmpStr);
                    }
                    useQueue = true;
                } else if (args[i].toUpperCase().startsWith("-HEADLESS")) {
                    // Specified headless profiling
                    // Specifying this without any further arguments simply
                    // produces a list of available method servers
                    headless = true;
                } else if (args[i].toUpperCase().startsWith("-PID")) {
                    // Specified headless profiling and method server pid
                    pid = args[i].substring(args[i].indexOf('=') + 1);
                    if (pid == null) {
                        System.out.println("\nPID argument, but no value given");
                        System.exit(0);
                    } else {
                        // Each headless option also sets headless, so -headless itself never has
                        // to be given alongside them.
                        headless = true;
                    }
                } else if (args[i].toUpperCase().startsWith("-USERFILTER")) {
                    // Specified headless profiling and filter by user name
                    userFilter = args[i].substring(args[i].indexOf('=') + 1);
                    if (userFilter == null) {
                        System.out.println("\nuserFilter argument, but no name given");
                        System.exit(0);
                    } else {
                        headless = true;
                    }
                } else if (args[i].toUpperCase().startsWith("-OUTFILE")) {
                    // Specified headless profiling and the file to store profile data
                    outFile = args[i].substring(args[i].indexOf('=') + 1);
                    if (outFile == null) {
                        System.out.println("\nprofileFileName argument, but no name given");
                        System.exit(0);
                    } else {
                        headless = true;
                    }
                } else if (args[i].toUpperCase().startsWith("-SQL")) {
                    //There is only a single type of sql profiling:  "enabled" or "not enabled"
                    optSQL = true;
                    headless = true;
                } else if (args[i].toUpperCase().startsWith("-IE")) {
                    //There is only a single type of InfoEngine profiling:  "enabled" or "not enabled"
                    optIE = true;
                    headless = true;
                } else if (args[i].toUpperCase().startsWith("-START")) {
                    //operation start profiling
                    optStart = true;
                    headless = true;
                } else if (args[i].toUpperCase().startsWith("-STOP")) {
                    //operation stop profiling
                    optStop = true;
                    headless = true;
                } else if (args[i].toUpperCase().startsWith("-HELP")) {
                    // show usage
                    usage();
                    // Exits as soon as -help is seen, so any arguments after it are ignored.
                    System.exit(0);
                } else {
                    // pass the argument to Windchill
                    wtArgList.add(args[i]);
                }
            }
        }

        //Show usage statement if there's a mix of GUI and headless arguments
        if ((inFileName != null || useQueue) && (headless == true || pid != null || userFilter != null || outFile != null || optSQL == true || optIE == true || optStart == true || optStop == true)) {
            // Both option groups are checked together so that the window and headless paths never
            // run in the same invocation.
            System.out.println("INFILENAME and QUEUE are profiler client parameters");
            System.out.println("HEADLESS, PID, USERFILTER, OUTFILE, SQL, IE, START, STOP are command line headless profiling properties");
            System.out.println("The two types of properties must not be mixed");
            usage();
            // A status of -1 marks misuse, unlike the status 0 used after -help.
            System.exit(-1);
        }

        // Headless profiling runs without creating the GUI
        if (headless == true) {
            // Runs even without -pid, which is how "-headless" on its own prints the list of
            // servers and does nothing else.
            getServerMap(pid);
            Object o = null;

            //Get data types
            ProfilingKey[] profKeys = null;
            // Without a pid, only the server list above is printed.
            if (pid != null) {
                profKeys = getDataTypes(pid);

                //Set data types to collect
                if ((optStart == true) && (pid != null) && (profKeys != null) && (optSQL == true || optIE == true)) {
                    // setDataTypes flags the entries of profKeys in place and returns the same
                    // array, so theKeys and profKeys refer to the same keys.
                    ProfilingKey[] theKeys = setDataTypes(profKeys, optSQL, optIE);

                    //start profiling in the specified method server
                    try {
                        System.out.println(" ");
                        System.out.println("Start Profiling.  To stop profiling, from another command window do:  ");
                        System.out.println("windchill wt.tools.profiler.WindchillProfiler -headless -stop -pid=<methodServerPid>");

                        // The stop instructions are printed before this call because "Profiling
                        // stopped" is printed only after it returns.
                        ProfilerHelper.service.startHeadlessProfileForCmd(theKeys, true, userFilter, false, outFile);

                        System.out.println(" ");
                        System.out.println("Profiling stopped");

                    } catch (WTException e) {
                        // A failed start is reported here and main then ends normally, with exit
                        // status 0.
                        System.out.println(e.toString());
                        System.out.println("WARNING: Cannot connect to Windchill Server");
                        System.out.println("ERROR:" + e.toString());
                        e.printStackTrace();
                    }
                } else if ((optStop == true) && (pid != null) && (profKeys != null)) {
                    //stop profiling in the specified method server
                    //need to turn select keys to true and invoke disableAdapters
                    for (int i = 0; i < profKeys.length; i++) {
                        ((ProfilingKeyAdapter) profKeys[i]).EnabledInGUI(true);
                    }

                    // Every key is flagged true first so that disableAdapters acts on all of them.
                    // These are the same steps as stopProfiling, except that the flags are not
                    // reset to false afterwards.
                    try {
                        ProfilerHelper.service.disableAdapters(profKeys);
                    } catch (WTException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Also reached when a pid was given but getDataTypes returned null because the
                    // service call failed.
                    System.out.println("serverPid specified without start or stop or sqlEnabled or ieEnabled");
                }
            }
        } else {
            // Converts the list only when there is something to pass on; an empty list leaves
            // wtArgs null for WTContext.init.
            if (wtArgList.size() > 0) {
                wtArgs = wtArgList.toArray(new String[0]);
            }

            // initialize Windchill
            WTContext.init(wtArgs);

            JFrame frame = new JFrame(title);
            ProfilerMainPanel theMainPanel = new ProfilerMainPanel(frame);

            // Swing content panes must be opaque to paint their background correctly.
            theMainPanel.mainPanel.setOpaque(true);

            if (hasInFile) {
                // The saved profile is loaded into the panels before the frame is shown.
                theMainPanel.menus.openFileProf(inFileName);
            }

            if (useQueue == true) {
                // These are static settings on ControlPanel, so they hold for the whole process.
                // They are assigned only when -queue was given; otherwise ControlPanel keeps its
                // own values.
                ControlPanel.useDataCollectorQueue = useQueue;
                ControlPanel.dataCollectorQueueSize = queueSize;
            }

            frame.addWindowListener(new ProfilerWindowHandler(theMainPanel));

            // display the frame
            frame.setContentPane(theMainPanel.mainPanel);
            // Fixed initial size of 800 by 680 pixels; setLocationRelativeTo(null) then centers a
            // frame of that size.
            frame.setSize(800, 680);

            //Center the window
            frame.setLocationRelativeTo(null);

            //display it
            frame.setVisible(true);
        }
    }

    /**
     * Prints every method server in the map returned by ProfilerHelper.getServerMap and selects
     * each one whose pid equals the argument, marking it with "**". It returns that map, or null
     * after printing a message. Selection is stored statically on ProfilerRemoteMethodServer, and
     * main ignores the return value.
     */
    public static HashMap getServerMap(String pid) {
        HashMap serverMap = null;
        serverMap = ProfilerHelper.getServerMap();
        if (serverMap != null) {
            System.out.println(" ");
            System.out.println("MethodServers available for profiling");
            MethodServer methodServer = null;
            String selPid = null;
            String[] splitpidname = null;
            Iterator mapIter = serverMap.keySet().iterator();
            while (mapIter.hasNext()) {
                String pidname = (String) (mapIter.next());
                // Keys have the form "pid,name", e.g. "9114, MethodServer" gives pid "9114" and
                // name "MethodServer". A key without a comma would throw
                // ArrayIndexOutOfBoundsException at the next-but-one line.
                splitpidname = pidname.split(",");
                String nextPid = splitpidname[0].trim();
                String nextName = splitpidname[1].trim();
                selPid = pid;

                // With a null pid every entry matches, so each server is printed as selected and
                // the last one in iteration order is the one left selected.
                if (selPid == null || nextPid.equals(selPid)) {

                    System.out.println("** Pid/Name: " + nextPid + "/" + nextName);
                    //select the method server
                    methodServer = (MethodServer) (serverMap.get(pidname));
                    // A fresh ProfilerRemoteMethodServer instance is created for each match before
                    // the matched server is set as selected.
                    ProfilerRemoteMethodServer.prmsInstance = ProfilerRemoteMethodServer.newProfilerRemoteMethodServer();
                    ProfilerRemoteMethodServer.setSelectedMethodServer(methodServer);
                    pid = nextPid;
                } else {
                    System.out.println("   Pid/Name: " + nextPid + "/" + nextName);
                }
            }
        } else {
            System.out.println("Could not get server map from Windchill");
        }
        return serverMap;
    }

    /**
     * Returns the adapter keys registered with the profiler service. If the call fails with
     * WTException, it prints the error and returns null, which main treats as nothing to start or
     * stop.
     */
    public static ProfilingKey[] getDataTypes(String pid) {
        ProfilingKey[] profilingKeys = null;
        try {
            profilingKeys = ProfilerHelper.service.getRegAdapters();
        } catch (WTException e) {
            System.out.println(e.toString());
            System.out.println("WARNING: Cannot connect to Windchill Server");
            System.out.println("Profilable Operations Found: 0");
            System.out.println("ERROR:" + e.toString());
            e.printStackTrace();
        }

        return profilingKeys;
    }

    /**
     * Flags each key by exact comparison of its trimmed toString with two fixed names. The SQL key
     * is flagged only if optSQL is set, the InfoEngine key only if optIE is set, and every other
     * key is cleared. Example: with optSQL true and optIE false, only the SQL entry ends up true.
     * The same array is modified in place and returned.
     */
    public static ProfilingKey[] setDataTypes(ProfilingKey[] pks, boolean optSQL, boolean optIE) {
        //Set the data types collected (set to enabled in GUI)
        String sqlPk = "SQL+Execution Time+Bind Parameters";
        String iePk =  "QUERY+-x-+TASK";

        if (pks != null && pks.length > 0) {
            for (int i = 0; i < pks.length; i++) {
                if (pks[i].toString().trim().equals(sqlPk)) {
                    //set it to selected
                    if (optSQL) {
                        ((ProfilingKeyAdapter) pks[i]).EnabledInGUI(true);
                    } else {
                        ((ProfilingKeyAdapter) pks[i]).EnabledInGUI(false);
                    }
                } else if (pks[i].toString().trim().equals(iePk)) {
                    //set it to selected
                    if (optIE) {
                        ((ProfilingKeyAdapter) pks[i]).EnabledInGUI(true);
                    } else {
                        ((ProfilingKeyAdapter) pks[i]).EnabledInGUI(false);
                    }
                } else {
                    //set it to unselected
                    ((ProfilingKeyAdapter) pks[i]).EnabledInGUI(false);
                }
            }
        } else {
            // A null or empty array is returned unchanged after this message.
            System.out.println(">No profilable operations found.");
        }
        return pks;
    }

    /**
     * Prints each key as its optEnabledInGUI value, then ": ", then its toString, one key per
     * line; a null or empty array prints only a message.
     */
    public static void printDataTypes(ProfilingKey[] pks) {
        //Print out data types collected
        if (pks != null && pks.length > 0) {
            System.out.println(" ");
            System.out.println("Profilable Operations: ");
            //for each data type, print whether it is enabled in GUI, then its name
            for (int i = 0; i < pks.length; i++) {
                System.out.print(((ProfilingKeyAdapter) pks[i]).optEnabledInGUI());
                System.out.print(": ");
                System.out.print(pks[i].toString());
                System.out.print("\n");
            }
        } else {
            System.out.println(">No profilable operations found.");
        }
    }

    /**
     * Flags every key true, asks the service to disable them, then clears the flags again. If
     * disableAdapters throws WTException, the flags stay true and the error is only printed. A
     * null array throws NullPointerException, which the catch does not cover.
     */
    public static void stopProfiling(ProfilingKey[] pks) {
        try {
            for (int i = 0; i < pks.length; i++) {
                ((ProfilingKeyAdapter) pks[i]).EnabledInGUI(true);
            }
            ProfilerHelper.service.disableAdapters(pks);
            for (int i = 0; i < pks.length; i++) {
                ((ProfilingKeyAdapter) pks[i]).EnabledInGUI(false);
            }
        } catch (WTException e) {
            e.printStackTrace();
        }
    }

    /**
     * Prints help text only; callers decide whether to exit afterwards.
     */
    public static void usage() {
        //for normal (gui) profiling
        System.out.println("WindchillProfiler Usage: ");
        System.out.println("");
        System.out.println("To use profiler client: ");
        System.out.println("  windchill --javaargs=-Xmx2048M wt.tools.profiler.WindchillProfile -inFile=saveProf.prof");
        System.out.println("  windchill --javaargs=-Xmx2048M wt.tools.profiler.WindchillProfile -queue=100");
        System.out.println("");
        //for headless profiling
        System.out.println("To use headless profiler from command line: ");
        System.out.println("java wt.tools.profiler.WindchillProfiler <-pid={pid}> <-sql> <-ie> <-userFilter={userName}>");
        System.out.println(" ");
        System.out.println("    -pid={pid}:  pid of target MethodServer");
        System.out.println("    -sql:  enable sql profiling");
        System.out.println("    -ie:   enable infoEngine task profiling");
        System.out.println("    -start:   start profiliing");
        System.out.println("    -stop:   stop profiliing");
        System.out.println("    -outfile:   file to store profile data");
        System.out.println("    -userFilter={userName}:  only profile operations on behalf of specified user name");
        System.out.println(" ");
        System.out.println("    Specifying -headless with no other arguments produces listing of available MethodServers and BackgroundMethodServers.");
        System.out.println("    Just -pid={pid} adds specification of sql and ie data options.");
        System.out.println("    -pid={pid} with -sql, -ie, or both will show selected MethodServer and selected data.");
        System.out.println(" ");
        System.out.println("Examples:");
        System.out.println(" ");
        System.out.println("   java wt.tools.profiler.WindchillProfiler");
        System.out.println("       Get list of methodServers and background methodServers with their pids");
        System.out.println(" ");
        System.out.println("   java wt.tools.profiler.WindchillProfiler -start -pid=9114 -sql -file=profFile.prof");
        System.out.println("       Get list of methodServers with their pids");
        System.out.println("       Shows methodServer with pid 9114 selected");
        System.out.println("       start profiling");
        System.out.println("       write profiling data to profFile.prof");
        System.out.println(" ");
        System.out.println("   java wt.tools.profiler.WindchillProfiler -stop  -pid=9114");
        System.out.println("       Get list of methodServers with their pids");
        System.out.println("       Shows methodServer with pid 9114 selected");
        System.out.println("       Stops profiling, correct pid must be specified");
        System.out.println("To use headless profiling");
        System.out.println("");
        System.out.println("To get a list of methodservers and background methodservers on this machine");
        System.out.println("  windchill wt.tools.profiler.WindchillProfile -headless");
        System.out.println("");
        System.out.println("To start and stop headless profiling");
        System.out.println("  windchill wt.tools.profiler.WindchillProfile -headless -pid=11345 -start -sql -ie -outfile=saveProf.ser");
        System.out.println("  windchill wt.tools.profiler.WindchillProfile -headless -pid=11345 -start -userFilter=jsmith -ie -outfile=saveProf.ser");
        System.out.println("  windchill wt.tools.profiler.WindchillProfile -headless -pid=11345 -stop");
        System.out.println("");
    }
}
