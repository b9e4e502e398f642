/*
 * JMX management bean for configuring and running headless profiling remotely. Setters store a
 * user filter, SQL and task flags and a base file name. startProfiling requires the file name and
 * runs a new HeadlessProfiler on its own thread. That thread enables the matching adapter keys,
 * opens an object stream to "<fileName>_<vmID>.ser", puts the stream in a MethodContext under
 * ProfilerFeedback.class and calls startHeadlessProfiling. stopProfiling disables the keys that
 * this thread looked up. The static main connects to a JMX server using credentials from its
 * arguments, asks the loader to add this bean in every cluster method server, and rethrows the
 * first exception it finds in the results.
 */
package wt.tools.profiler;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.lang.management.ManagementFactory;
import java.net.MalformedURLException;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.management.MBeanServerConnection;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import wt.jmx.core.SelfAwareMBean;
import wt.method.MethodContext;
import wt.util.WTException;

/**
 * @see WindchillProfilerMBean
 */
public class WindchillProfilerMBeanImpl extends SelfAwareMBean implements WindchillProfilerMBean {

    /**
     * The single key/value pair returned by getObjectNameSuffix.
     */
    public static final String[][] OBJECT_NAME_POSTFIX = new String[][] { { "wt.subsystem", "WindchillProfiler" } };
    /**
     * Names this JVM so that each process writes to its own output file.
     */
    private static String vmID = ManagementFactory.getRuntimeMXBean().getName();
    private String profileUserName;
    private boolean sqlTracingEnabled;
    private boolean taskTracingEnabled;
    private String logDir;
    private String fileName;
    /**
     * Null until the first startProfiling; each start replaces it, so only the latest profiler is
     * stopped or queried.
     */
    HeadlessProfiler headlessProfiler;

    public WindchillProfilerMBeanImpl() throws NotCompliantMBeanException {
        super(WindchillProfilerMBean.class);
    }

    public String[][] getObjectNameSuffix() {
        return OBJECT_NAME_POSTFIX;
    }

    /**
     * Only fileName is checked; the user name and both flags may still hold their defaults of null
     * and false.
     */
    public void startProfiling() throws Exception {
        if (fileName == null)
            throw new Exception("fileName must not be null");
        headlessProfiler = new HeadlessProfiler();
        headlessProfiler.startProfiling();
    }

    public void stopProfiling() throws Exception {
        // Does nothing if profiling was never started through this bean.
        if (headlessProfiler != null)
            headlessProfiler.stopProfiling();
    }

    public void setProfilerUserName(String v) {
        profileUserName = v;
    }

    public String getProfilerUserName() {
        return profileUserName;
    }

    public void setSQLProfilingEnabled(boolean v) {
        sqlTracingEnabled = v;
    }

    public boolean getSQLProfilingEnabled() {
        return sqlTracingEnabled;
    }

    public void setTaskProfilingEnabled(boolean v) {
        taskTracingEnabled = v;
    }

    public boolean getTaskProfilingEnabled() {
        return taskTracingEnabled;
    }

    public void setCanonicalFileName(String v) {
        fileName = v;
    }

    public String getCanonicalFileName() {
        return fileName;
    }

    /**
     * True only while the latest run thread is alive.
     */
    public boolean getProfilerRunning() {
        if (headlessProfiler == null)
            return false;
        return headlessProfiler.isRunning();
    }

    /**
     * Reads the outer bean's flags, user name and file name when run starts, not when the profiler
     * is created.
     */
    public class HeadlessProfiler implements Runnable {
        private ProfilingKey[] profilingKeyAdapters;
        private Thread runThread;

        public void startProfiling() {
            runThread = new Thread(this);
            runThread.start();
        }

        public boolean isRunning() {
            if (runThread == null)
                return false;
            return runThread.isAlive();
        }

        /**
         * Same flag-true, disable, flag-false sequence as WindchillProfiler.stopProfiling, applied
         * to the keys fetched in run.
         */
        public void stopProfiling() {
            try {
                for (int i = 0; i < profilingKeyAdapters.length; i++) {
                    ((ProfilingKeyAdapter) (profilingKeyAdapters[i])).EnabledInGUI(true);
                }
                ProfilerHelper.service.disableAdapters(profilingKeyAdapters);
                for (int i = 0; i < profilingKeyAdapters.length; i++) {
                    ((ProfilingKeyAdapter) (profilingKeyAdapters[i])).EnabledInGUI(false);
                }
            } catch (WTException e) {
                e.printStackTrace();
            }
        }

        public void run() {
            FileOutputStream fos = null;
            ObjectOutputStream oos = null;
            BufferedOutputStream bos = null;
            MethodContext methodContext = null;
            try {
                // Check what adapters have been registered with the profiler
                profilingKeyAdapters = ProfilerHelper.service.getRegAdapters();

                // Each key is printed to standard output and then flagged.
                for (int i = 0; i < profilingKeyAdapters.length; i++) {

                    System.out.println(profilingKeyAdapters[i]);
                    // A key is flagged true only if its trimmed name matches the SQL or task key
                    // and the matching option is on; every other key is cleared.
                    if (sqlTracingEnabled
                            && profilingKeyAdapters[i].toString().trim().equals("SQL+Execution Time+Bind Parameters")) {
                        ((ProfilingKeyAdapter) (profilingKeyAdapters[i])).EnabledInGUI(true);
                    } else if (taskTracingEnabled
                            && profilingKeyAdapters[i].toString().trim().equals("QUERY+-x-+TASK")) {
                        ((ProfilingKeyAdapter) (profilingKeyAdapters[i])).EnabledInGUI(true);
                    } else {
                        ((ProfilingKeyAdapter) (profilingKeyAdapters[i])).EnabledInGUI(false);
                    }
                }

                // Adapters are enabled before the output file is opened.
                ProfilerHelper.service.enableAdapters(profilingKeyAdapters);

                String fn = fileName + "_" + vmID + ".ser";
                System.out.println("WindchillProfilerMBean: writing Profile to " + fn);

                File saveProfFile = new File(fn);
                // Any existing file is removed so that each run starts with an empty stream.
                if (saveProfFile.exists()) {
                    saveProfFile.delete();
                }
                saveProfFile.createNewFile();
                fos = new FileOutputStream(saveProfFile);
                int bufferSize = 8192;
                bos = new BufferedOutputStream(fos, bufferSize);
                oos = new ObjectOutputStream(bos);

                // The stream is stored in a fresh MethodContext under ProfilerFeedback.class
                // before profiling starts on this thread.
                methodContext = new MethodContext(null, null);
                methodContext.put(ProfilerFeedback.class, oos);
                // When this call returns, the finally block closes the streams, so output is
                // written only while it runs.
                ProfilerHelper.service.startHeadlessProfiling(Boolean.TRUE, profileUserName, Boolean.FALSE);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (WTException e) {
                e.printStackTrace();
            } finally {
                // The context is unregistered before its stream is closed.
                if (methodContext != null) {
                    methodContext.unregister();
                }
                try {
                    // Streams are closed from the outermost wrapper inward: object stream, then
                    // buffer, then file.
                    if (oos != null)
                        oos.close();
                    if (bos != null)
                        bos.close();
                    if (fos != null)
                        fos.close();
                } catch (IOException ie) {
                    ie.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the value of a "name=value" argument, matching the name case-insensitively.
     * 
     * @param args
     * @param name
     * @return the value, or null if the argument is absent
     */
    private static String getParameter(String[] args, String name) {
        // Matches a whole "name=" prefix, so for name "msurl" the argument "MsUrl=x" yields "x"
        // and "msurl2=x" is skipped.
        String prefix = (name + '=').toLowerCase();
        for (int i = 0; i < args.length; ++i) {
            if (args[i].toLowerCase().startsWith(prefix)) {
                return args[i].substring(prefix.length());
            }
        }
        return null;
    }

    /*
     * Registers the profiler MBean in all cluster MethodServers
     */
    @SuppressWarnings("unchecked")
    public static void main(String[] args) {
        // Arguments take the form smuser=..., smpassword=... and msurl=...; any that is missing
        // comes back as null.
        String smUser = getParameter(args, "smuser");
        String smPassword = getParameter(args, "smpassword");
        String msUrl = getParameter(args, "msurl");
        
        try {
            JMXServiceURL url = new JMXServiceURL(msUrl);
            Map<String, String[]> environment = new HashMap<>();
            String[] credentials = new String[] {smUser, smPassword};
            // The user name and password are passed as a two-element array under the standard JMX
            // remote credentials key.
            environment.put("jmx.remote.credentials", credentials);
            JMXConnector conn = JMXConnectorFactory.connect(url, environment);
            MBeanServerConnection connection = conn.getMBeanServerConnection();

            // The MethodServers process-group object is asked to run the Loader's addObject
            // operation, with this class name as the argument, in every cluster method server.
            ObjectName loaderObjectName = new ObjectName(
                    "com.ptc:wt.processGroup=MethodServers");
            // Add the agent in all MethodServers of the cluster
            Object[] parameters = new Object[] { new ObjectName(
                    "com.ptc:wt.subsystem=Loader"), "addObject",
                    new Object[]{"wt.tools.profiler.WindchillProfilerMBeanImpl"}, new String[]{java.lang.String.class.getName()} };
            // The four type names match, in order, the four entries of parameters.
            String [] signature = new String[] { javax.management.ObjectName.class.getName(),
                    java.lang.String.class.getName(),
                    java.lang.Object[].class.getName(),
                    java.lang.String[].class.getName() };
            // The result maps each key to a map of per-server results; any value that is an
            // Exception marks a failure on that server.
            Map<String,TreeMap<String,Object>> resultMap = (Map<String,TreeMap<String,Object>>)connection.invoke(loaderObjectName,
                    "invokeInAllClusterMethodServers", parameters, signature);
            Iterator<Map.Entry<String,TreeMap<String, Object>>> it = resultMap.entrySet().iterator();
            while (it.hasNext()) {
                TreeMap<String, Object> msMap = it.next().getValue();
                Iterator<Map.Entry<String, Object>> it_ms = msMap.entrySet()
                        .iterator();
                while (it_ms.hasNext()) {
                    Object obj = it_ms.next().getValue();
                    if (obj instanceof Exception) {
                        Exception ex = (Exception) obj;
                        // The rethrown exception is caught by the generic handler below and only
                        // printed, so main still returns normally.
                        throw ex;
                    }
                }
            }

        } catch (MalformedURLException e1) {
            // A malformed msurl escapes main as an ExceptionInInitializerError rather than being
            // printed.
            throw new ExceptionInInitializerError(e1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
