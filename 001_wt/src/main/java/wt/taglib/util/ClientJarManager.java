package wt.taglib.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.CodeSigner;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.tools.boot.MakeJar;
import wt.util.WTProperties;

/**
 * This class manages the list of applet jar files for use
 * in &lt;OBJECT&gt; and &lt;APPLET&gt; tags.  It follows the
 * Class-Path relations of the jar files and checks timestamps
 * on the jar files to keep their versions and signed states
 * up to date.
 *
 */
public class ClientJarManager {

    ////////////////////////////////////////////////////////////
    // Fields
    ////////////////////////////////////////////////////////////
    private static final Logger logger = LogR
            .getLogger(ClientJarManager.class.getName());

    ////////////////////////////////////////////////////////////
    // Main public static methods
    ////////////////////////////////////////////////////////////

    /**
     * Gets the version of the first jar file of the archive.
     * @param webAppDir The directory containing the jar files of
     * interest.
     * @param rootArchive A comma-delimited list of applet jar file
     * names relative to <BASE>.
     * @return The version of the first jar file of the archive, or
     * null if the archive is empty.
     */
    public static String getVersion(File webAppDir, String rootArchive) {
        CacheArchive car = CacheArchive.getCacheArchive(webAppDir, rootArchive);
        return car.getRootVersion();
    }


    /**
     * Gets the list of jar file names to load.
     * @param rootArchive A comma-delimited list of applet jar file
     * names relative to <BASE>.
     * @return The list of jar file names to load
     * (including all classpath relations) relative to <BASE>.
     */
    public static List<String> getCacheArchiveList(String rootArchive) throws IOException {
        File webAppDir = new File(WTProperties.getLocalProperties().getProperty("wt.codebase.location"));
        return convertListStringToListOfStrings(getExpandedCacheArchive(webAppDir, rootArchive));
    }

    /**
     * This splits on commas and spaces, the separators refresh() writes. A null input gives an
     * empty list rather than null.
     */
    private static List<String> convertListStringToListOfStrings(String listString) {
        if (listString == null) {
            return new ArrayList<>();
        } else {
            List<String> temp = new ArrayList<>();
            StringTokenizer toker = new StringTokenizer(listString, ", ");
            while (toker.hasMoreTokens()) {
                String token = toker.nextToken();
                temp.add(token);
            }
            return temp;
        }
    }

    /**
     * Gets the list of jar file names to load.
     * @param webAppDir The directory containing the jar files of
     * interest.
     * @param rootArchive A comma-delimited list of applet jar file
     * names relative to <webAppDir>.
     * @return The list of jar file names to load (including all classpath
     * relations) relative to <webAppDir>.
     */
    public static String getExpandedCacheArchive(File webAppDir, String rootArchive) {
        CacheArchive car = CacheArchive.getCacheArchive(webAppDir, rootArchive);
        return car.getExpandedCacheArchive();
    }

    /**
     * Gets the list of versions for the jar files to load.
     * @return The list of versions of the jar files
     * (including all classpath relations) relative to <BASE>.
     */
    public static List<String> getCacheVersionList(String rootArchive) throws IOException {
        File webAppDir = new File(WTProperties.getLocalProperties().getProperty("wt.codebase.location"));
        return convertListStringToListOfStrings(getCacheVersions(webAppDir, rootArchive));
    }

    /**
     * Gets the list of versions for the jar files to load.
     * @param webAppDir The directory containing the jar files of
     * interest.
     * @param rootArchive A comma-delimited list of applet jar file
     * names relative to <BASE>.
     * @return The list of versions
     * of the jar files (including all classpath relations) relative to
     * <webAppDir>.
     */
    public static String getCacheVersions(File webAppDir, String rootArchive) {
        CacheArchive car = CacheArchive.getCacheArchive(webAppDir, rootArchive);
        return car.getCacheVersions();
    }

    /**
     * For each jar file returned by getExpandedCacheArchive, determines if
     * the jar file is signed and records the information in a boolean
     * array maintaining the same order as the elements of the returned
     * cache archive.  For the jar file at index X, array index X
     * will hold 'true' if the jar is signed or 'false' if the jar is
     * not signed.
     */
    public static boolean[] getSignedJarStates(String rootArchive) throws IOException {
        File webAppDir = new File(WTProperties.getLocalProperties().getProperty("wt.codebase.location"));
        return getSignedJarStates(webAppDir, rootArchive);
    }

    public static boolean[] getSignedJarStates(File webAppDir, String rootArchive) {
        CacheArchive car = CacheArchive.getCacheArchive(webAppDir, rootArchive);
        return car.getSignedJarStates();
    }

    /**
     * This counts cached archives across all web app directories. It is an instance method, but
     * the only constructor is private.
     */
    public int getCacheSize() {
        return CacheArchive.getSize();
    }

    /**
     * ClientJar entries are cleared before archives. Archives built afterwards look up fresh
     * ClientJar objects, while old archives still held by callers keep their old references.
     */
    public static void clearCache() {
        ClientJar.clear();
        CacheArchive.clear();
    }



    ////////////////////////////////////////////////////////////
    // Private constructor
    ////////////////////////////////////////////////////////////

    private ClientJarManager() {
    }



    ////////////////////////////////////////////////////////////
    // Inner class to represent a cached archive (list of jar files)
    ////////////////////////////////////////////////////////////

    private static class CacheArchive {

        ////////////////////////////////////////////////////////////
        // Static singleton management
        ////////////////////////////////////////////////////////////

        static CacheArchive getCacheArchive(File webAppDir, String rootArchive) {
            // Caches are keyed first by web app directory and then by the exact root archive
            // string, so "a.jar,b.jar" and "a.jar, b.jar" get separate entries. Nothing is ever
            // evicted except through clear().
            synchronized (webAppDirToOrigCacheArchiveToDataMapMap) {
                Map<String, CacheArchive> origCacheArchiveToDataMap = webAppDirToOrigCacheArchiveToDataMapMap.get(webAppDir);
                if (origCacheArchiveToDataMap == null) {
                    origCacheArchiveToDataMap = new HashMap<>();
                    webAppDirToOrigCacheArchiveToDataMapMap.put(webAppDir, origCacheArchiveToDataMap);
                }
                CacheArchive car = origCacheArchiveToDataMap.get(rootArchive);
                if (car == null) {
                    car = new CacheArchive(webAppDir, rootArchive);
                    origCacheArchiveToDataMap.put(rootArchive, car);
                }
                return car;
            }
        }

        static int getSize() {
            int size = 0;
            synchronized (webAppDirToOrigCacheArchiveToDataMapMap) {
                for (Map<String, CacheArchive> origCacheArchiveToDataMap : webAppDirToOrigCacheArchiveToDataMapMap.values()) {
                    size += origCacheArchiveToDataMap.size();
                }
            }
            return size;
        }

        static void clear() {
            synchronized (webAppDirToOrigCacheArchiveToDataMapMap) {
                webAppDirToOrigCacheArchiveToDataMapMap.clear();
            }
        }



        ////////////////////////////////////////////////////////////
        // Constructor
        ////////////////////////////////////////////////////////////

        private CacheArchive(File webAppDir, String rootArchive) {
            this.webAppDir = webAppDir;
            // Split the archive into an array of ClientJar objects
            StringTokenizer toker = new StringTokenizer(rootArchive, "\r\n\t\f ,");
            // The array is sized from the token count before tokenizing, so every slot is filled.
            // An empty or separator-only archive gives a zero-length array.
            origArchiveJars = new ClientJar[toker.countTokens()];
            int jar = 0;
            while (toker.hasMoreTokens()) {
                // Whitespace and commas are both delimiters here, while the public list parsers
                // split only on ", ".
                String token = toker.nextToken().trim();
                // Convert forward slashes to the file seperator in
                // case the server is on a different platform from the
                // web ap.
                if (File.separatorChar != '/') {
                    token = token.replace('/', File.separatorChar);
                }
                // ClientJar instances are shared across archives through their own cache. A jar
                // listed in two archives is therefore read only once per refresh interval.
                origArchiveJars[jar] = ClientJar.getClientJar(webAppDir, token);
                jar++;
            }
        }


        ////////////////////////////////////////////////////////////
        // Public methods
        ////////////////////////////////////////////////////////////

        String getExpandedCacheArchive() {
            refresh();
            return expandedCacheArchive;
        }

        String getCacheVersions() {
            refresh();
            return cacheVersions;
        }

        boolean[] getSignedJarStates() {
            refresh();
            return signedJarStates;
        }

        String getRootVersion() {
            refresh();
            // Returns null for an empty archive. Otherwise it reads the first root jar's field
            // directly; that field was filled when refresh() walked the jars.
            if (origArchiveJars == null)
                return null;
            if (origArchiveJars.length == 0)
                return null;
            return origArchiveJars[0].version;
        }


        ////////////////////////////////////////////////////////////
        // Private methods
        ////////////////////////////////////////////////////////////

        private synchronized void refresh() {
            // The expanded list, versions and signed states are rebuilt at most once every 90
            // seconds per archive. The first call always builds them because lastRefresh starts at
            // -1.
            long now = System.currentTimeMillis();
            if (lastRefresh == -1
                    || now - lastRefresh >= checkIntervalMillis) {
                // Build list of all jar files including classpath relations
                List<ClientJar> allJars = new ArrayList<>();
                // The order of the result is a depth-first walk: each root jar comes first, then
                // its Class-Path relations. Jars already seen are skipped, so the order decides
                // which position a shared jar takes.
                for (int i = 0; i < origArchiveJars.length; i++) {
                    addFullClasspath(allJars, origArchiveJars[i]);
                }
                int numJars = allJars.size();
                // Build the expanded path list string
                StringBuilder expandedArchive = new StringBuilder();
                String webAppPath = webAppDir.getAbsolutePath();
                for (int i = 0; i < numJars; i++) {
                    String loc = getRelativePath(webAppPath, allJars.get(i).getFile());
                    expandedArchive.append(loc);
                    if (i < numJars - 1) {
                        expandedArchive.append(", ");
                    }
                }
                expandedCacheArchive = expandedArchive.toString();

                // Build the version list string for jars for the getCacheVersionList method
                StringBuilder versionArchive = new StringBuilder();
                for (int i = 0; i < numJars; i++) {
                    String version = allJars.get(i).getVersion();
                    versionArchive.append(version);
                    if (i < numJars - 1) {
                        versionArchive.append(", ");
                    }
                }
                cacheVersions = versionArchive.toString();

                // The index order matches expandedCacheArchive and cacheVersions, since all three
                // are built from the same allJars list.
                signedJarStates = new boolean[numJars];
                for (int i = 0; i < numJars; i++) {
                    ClientJar clientJar = allJars.get(i);
                    signedJarStates[i] = clientJar.isSignedJar();
                }

                // The timestamp is recorded only after all three results are built. Because this
                // method is synchronized, readers never see a partly rebuilt set.
                lastRefresh = now;
            }
        }

        private static String getRelativePath(String base, File file) {
            String fullPath = file.getAbsolutePath();
            String path;
            if (fullPath.startsWith(base)) {
                path = fullPath.substring(base.length());
                // This strips leading separators so that "/codebase" and "/codebase/lib/x.jar"
                // yield "lib/x.jar". If the full path equals the base exactly, path is empty and
                // charAt(0) throws.
                while (path.charAt(0) == File.separatorChar) {
                    path = path.substring(1);
                }
            } else {
                // A jar outside the web app directory keeps its absolute path, converted to
                // forward slashes below.
                path = fullPath;
            }
            if (File.separatorChar != '/') {
                path = path.replace(File.separatorChar, '/');
            }
            return path;
        }

        private static void addFullClasspath(List<ClientJar> allJars, ClientJar clientJar) {
            // The contains check stops infinite recursion when jars name each other in Class-Path
            // cycles. It also keeps each jar in the list once.
            if (allJars.contains(clientJar)) {
                return;
            }
            allJars.add(clientJar);
            List<ClientJar> directClasspath = clientJar.getDirectClasspath();
            int classpathSize = directClasspath.size();
            for (int i = 0; i < classpathSize; i++) {
                ClientJar curClientJar = directClasspath.get(i);
                addFullClasspath(allJars, curClientJar);
            }
        }


        ////////////////////////////////////////////////////////////
        // Fields
        ////////////////////////////////////////////////////////////

        private final File webAppDir;
        private final ClientJar[] origArchiveJars;
        private String expandedCacheArchive;
        private String cacheVersions;
        private boolean[] signedJarStates;
        private long lastRefresh = -1;

        private static final long checkIntervalMillis = 90000;
        private static final Map<File, Map<String, CacheArchive>> webAppDirToOrigCacheArchiveToDataMapMap = new HashMap<>();
    }



    ////////////////////////////////////////////////////////////
    // Inner class to represent a client side jar file
    ////////////////////////////////////////////////////////////

    private static class ClientJar {

        ////////////////////////////////////////////////////////////
        // Static singleton management
        ////////////////////////////////////////////////////////////

        static ClientJar getClientJar(File file) {
            return getClientJar(file.toString());
        }

        static ClientJar getClientJar(File dir, String file) {
            // A null directory yields a name starting with the separator, which means a path from
            // the filesystem root.
            return getClientJar((dir != null ? dir.toString() : "") + File.separatorChar + file);
        }

        /**
         * The cache is keyed by the exact path string, so different spellings of the same file
         * produce separate ClientJar objects.
         */
        static ClientJar getClientJar(String file) {
            synchronized (jarFileNameToClientJarMap) {
                ClientJar result = jarFileNameToClientJarMap.get(file);
                if (result == null) {
                    result = new ClientJar(file);
                    jarFileNameToClientJarMap.put(file, result);
                }
                return result;
            }
        }

        static void clear() {
            synchronized (jarFileNameToClientJarMap) {
                jarFileNameToClientJarMap.clear();
            }
        }

        ////////////////////////////////////////////////////////////
        // Constructor
        ////////////////////////////////////////////////////////////

        private ClientJar(String jarFileName) {
            file = new File(jarFileName);
            dir = file.getParentFile();
            leafName = file.getName();
        }



        ////////////////////////////////////////////////////////////
        // Public methods
        ////////////////////////////////////////////////////////////

        File getFile() {
            return file;
        }

        String getVersion() {
            refresh();
            return version;
        }

        /**
         * For the jar file represented by this object,
         * determines if the jar file is signed.  Returns 'true' if jar is
         * signed, false otherwise.
         *
         */
        boolean isSignedJar() {
            refresh();
            return isSignedJar;
        }

        List getDirectClasspath() {
            refresh();
            return directClasspath;
        }

        private synchronized void refresh() {
            long now = System.currentTimeMillis();
            // This is checked every 88 seconds, slightly less often than the 90 second archive
            // interval. Within an interval the stored results are reused without touching the
            // file.
            if (lastRefresh == -1L
                    || now - lastRefresh >= checkIntervalMillis) {
                boolean exists = file.exists();
                // A missing jar uses the current time as its date. That value differs on every
                // check, so a missing file is re-evaluated each interval and ends up unsigned with
                // no classpath.
                long date = exists ? file.lastModified() : now;
                // if the jar has changed, re read the jar
                if (date != lastJarFileDate) {
                    String newVersion = null;
                    isSignedJar = false;
                    directClasspath = new ArrayList<>();
                    if (exists) {
                        try (JarFile jarFile = new JarFile(file)) {
                            String classpath = null;
                            Manifest manifest = jarFile.getManifest();
                            if (manifest != null) {
                                Attributes mainAtt = manifest.getMainAttributes();
                                if (mainAtt != null) {
                                    newVersion = mainAtt.getValue("X-Jar-Cache-Version");
                                    classpath = mainAtt.getValue("Class-Path");
                                }
                                //Signer Attributes
                                Enumeration<JarEntry> jarEntries = jarFile.entries();

                                // If the first content entry has code signers,
                                // then set it as signed
                                while (jarEntries.hasMoreElements()) {
                                    JarEntry collbackEntry = jarEntries.nextElement();
                                    if (collbackEntry.isDirectory() || collbackEntry.getName().startsWith("META-INF/")) {
                                        continue;
                                    }
                                    try (InputStream manifestStream = jarFile.getInputStream(collbackEntry)) {
                                        // Read the Jar File to find the code signer's signature
                                        byte[] buffer = new byte[8192];
                                        // Code signers for a JarEntry are only available after its
                                        // stream has been read to the end. The loop exists to
                                        // trigger that verification and discards the bytes.
                                        while ((manifestStream.read(buffer)) != -1) {
                                            // Just Read the Jar
                                        }
                                    }

                                    CodeSigner[] cS = collbackEntry.getCodeSigners();
                                    // A jar counts as signed when its first content entry has at
                                    // least one code signer.
                                    isSignedJar = cS != null && cS.length > 0;
                                    break;
                                }
                            }
                            if (classpath == null)
                                classpath = "";
                            // now process class path
                            StringTokenizer classpathToker = new StringTokenizer(classpath, " ");
                            while (classpathToker.hasMoreTokens()) {
                                String oneClasspath = classpathToker.nextToken().trim();
                                if (oneClasspath.length() > 0) {
                                    // Convert forward slashes to the file seperator in
                                    // case the server is on a different platform from the
                                    // web ap.
                                    if (File.separatorChar != '/') {
                                        oneClasspath = oneClasspath.replace('/', File.separatorChar);
                                    }

                                    ClientJar relation = getClientJar(dir, oneClasspath);
                                    // Duplicate relations within one manifest are listed once.
                                    if (!directClasspath.contains(relation))
                                        directClasspath.add(relation);
                                }
                            }
                        } catch (IOException ex) {
                            logger.error("Error while reading jar file: " + file, ex);
                        }
                    }
                    // Then, if version wasn't retrieved from the manifest, read it from jar.properties file
                    if (newVersion != null) {
                        version = newVersion;
                    } else {
                        version = JarProperties.getJarProperties(dir.toString() + File.separatorChar + "jar.properties").getVersion(leafName);
                    }
                    // The date is stored even when reading failed, so a broken jar is not re-read
                    // until its timestamp changes.
                    lastJarFileDate = date;
                }
                lastRefresh = now;
            }
        }


        ////////////////////////////////////////////////////////////
        // Fields
        ////////////////////////////////////////////////////////////

        private final File file;
        private final File dir;
        private final String leafName;
        private String version;
        private boolean isSignedJar;
        private List<ClientJar> directClasspath;
        private long lastJarFileDate = -1L;
        private long lastRefresh = -1L;

        private static final long checkIntervalMillis = 88000;
        private static final Map<String, ClientJar> jarFileNameToClientJarMap = new HashMap<>();
    }



    ////////////////////////////////////////////////////////////
    // Inner class to represent a jar.properties file
    ////////////////////////////////////////////////////////////

    private static class JarProperties {

        ////////////////////////////////////////////////////////////
        // Static singleton management
        ////////////////////////////////////////////////////////////

        static JarProperties getJarProperties(String file) {
            synchronized (jarPropFileNameToJarPropsMap) {
                JarProperties result = jarPropFileNameToJarPropsMap.get(file);
                if (result == null) {
                    result = new JarProperties(file);
                    jarPropFileNameToJarPropsMap.put(file, result);
                }
                return result;
            }
        }



        ////////////////////////////////////////////////////////////
        // Constructor
        ////////////////////////////////////////////////////////////

        private JarProperties(String propFileName) {
            propertiesFile = new File(propFileName);
        }



        ////////////////////////////////////////////////////////////
        // Public methods
        ////////////////////////////////////////////////////////////

        synchronized String getVersion(String jarFileLeafName) {
            // If the key is missing, the default jar version is stored in the map. That stored
            // default lasts until the properties file's date changes and the map is reloaded.
            String versionKey = jarFileLeafName + ".version";
            String result = getProperty(versionKey);
            if (result == null) {
                result = MakeJar.getDefaultJarVersion();
                if (propertiesMap == null) {
                    // In case above function did not allocate it.
                    propertiesMap = new HashMap<>();
                }
                propertiesMap.put(versionKey, result);
            }
            return result;
        }

        synchronized String getProperty(String key) {
            boolean exists = propertiesFile.exists();
            // A missing file uses 0 as its date, unlike the -1 initial value. So the first check
            // of a missing file still loads an empty map, and later checks skip the reload.
            long date = exists ? propertiesFile.lastModified() : 0L;
            if (date != lastPropFileDate) {
                Properties props = new Properties();
                if (exists) {
                    try (InputStream inputStream = new FileInputStream(propertiesFile);
                         InputStream bufferedInputStream = new BufferedInputStream(inputStream)) {
                        props.load(bufferedInputStream);
                    } catch (IOException ex) {
                        logger.error("Error reading properties file: " + propertiesFile, ex);
                    }
                }
                // A load error still replaces the map with whatever properties were read, possibly
                // none.
                propertiesMap = new HashMap<>((Map) props);
                lastPropFileDate = date;
            }
            return propertiesMap != null ? propertiesMap.get(key) : null;
        }



        ////////////////////////////////////////////////////////////
        // Fields
        ////////////////////////////////////////////////////////////

        private final File propertiesFile;
        private Map<String, String> propertiesMap;
        private long lastPropFileDate = -1L;

        private static final Map<String, JarProperties> jarPropFileNameToJarPropsMap = new HashMap<>();
    }
}
