package wt.load;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import wt.method.RemoteMethodServer;
import wt.util.WTException;
import wt.util.WTProperties;

/**
 * Runs the standard data loads of the installation: the load files are read from
 * "wt.loadFiles" (default &lt;wt.home&gt;/loadFiles).
 */
public class Installer {

    /**
     * Makes the calls to the method server as the administrator, unless a user is already
     * given (the "wt.user" property or a user set on the method server client).
     */
    public static void authenticateAsAdmin() throws IOException {
        RemoteMethodServer server = RemoteMethodServer.getDefault();
        // A wt.user system property or a user already set on the client takes precedence over the
        // default administrator name.
        if (server.getUserName() == null && System.getProperty("wt.user") == null) {
            server.setUserName(WTProperties.getLocalProperties().getProperty("wt.admin.defaultAdministratorName", "Administrator"));
        }
    }

    /**
     * Loads the data file of the load directory with the map file of that directory; the name
     * says what is loaded, for the messages.
     */
    public static boolean runFileLoader(String name, String delimiter, String user, String method,
            String mapFile, String dataFile, Hashtable cmdLineArgs) throws WTException, IOException {
        WTProperties props = WTProperties.getLocalProperties();
        // Both file names are relative to this directory. For example, with wt.loadFiles unset,
        // dataFile "parts.csv" becomes <wt.home>/loadFiles/parts.csv.
        String dir = props.getProperty("wt.loadFiles", props.getProperty("wt.home", ".") + File.separator + "loadFiles");
        System.out.println("Loading " + name + " from " + dir + File.separator + dataFile);
        // The loaded objects go into a fresh Vector that is then dropped, so only the success flag
        // comes back.
        return LoadFromFile.doFileLoad(dir + File.separator + dataFile, dir + File.separator + mapFile, new Vector(),
                delimiter, method, user, cmdLineArgs);
    }
}
