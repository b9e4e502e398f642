package wt.dataservice;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.util.WTProperties;

/**
 * The datastore settings: the "wt.properties" settings, overlaid by those of db/db.properties (the
 * resource on the class path, then the file under wt.home when it exists) and by the "wt." Java
 * system properties.
 */
public final class DSProperties {

    private static final Logger logger = LogR.getLogger(DSProperties.class.getName());

    /** Name of the datastore: Oracle, SQLServer, PostgreSQL or DB2. */
    public static final String DATASTORE;
    public static final boolean DB_CLUSTER;
    public static final String JDBC_DRIVER;
    public static final String JDBC_URL;
    public static final String JDBC_HOST;
    public static final String JDBC_PORT;
    public static final String JDBC_SERVICE;
    public static final String JDBC_DATABASE;
    public static final String DB_USER;
    public static final String DB_PASSWORD;
    /** The owner of the schema, or null when it is the connecting user. */
    public static final String DB_SCHEMA_USER;
    public static final String DB_CONNECTION_PROPERTIES_NAME_LIST;
    public static final String DB_CONNECTION_PROPERTIES_VALUE_LIST;
    public static final String USER_DEFINED_FUNCTIONS_FILE_NAME;

    /** The datastore settings, as a class path resource and relative to wt.home. */
    private static final String DB_PROPERTIES = "db/db.properties";

    static {
        // An unreadable settings source does not fail class loading: every setting falls back to
        // its default below (DATASTORE becomes "Oracle"), and each final field is still assigned
        // exactly once.
        Properties p;
        try {
            p = getProperties(true);
        } catch (IOException e) {
            logger.error("Cannot read the datastore properties", e);
            p = new Properties();
        }
        DATASTORE = p.getProperty("wt.db.dataStore", "Oracle").trim();
        DB_CLUSTER = Boolean.parseBoolean(p.getProperty("wt.db.cluster", "false").trim());
        JDBC_DRIVER = p.getProperty("wt.pom.jdbc.driver", "").trim();
        JDBC_URL = p.getProperty("wt.pom.jdbc.url", "").trim();
        JDBC_HOST = p.getProperty("wt.pom.jdbc.host", "localhost").trim();
        JDBC_PORT = p.getProperty("wt.pom.jdbc.port", "").trim();
        JDBC_SERVICE = p.getProperty("wt.pom.jdbc.service", "").trim();
        JDBC_DATABASE = p.getProperty("wt.pom.jdbc.database", "").trim();
        // These have no default and are not trimmed, so they are null when unset;
        // getSchemaUserPrefix relies on DB_SCHEMA_USER being null to fall back to DB_USER.
        DB_USER = p.getProperty("wt.pom.dbUser");
        DB_PASSWORD = p.getProperty("wt.pom.dbPassword");
        DB_SCHEMA_USER = p.getProperty("wt.pom.dbSchemaUser");
        DB_CONNECTION_PROPERTIES_NAME_LIST = p.getProperty("wt.pom.dbConnectionPropertiesNameList", "");
        DB_CONNECTION_PROPERTIES_VALUE_LIST = p.getProperty("wt.pom.dbConnectionPropertiesValueList", "");
        USER_DEFINED_FUNCTIONS_FILE_NAME = p.getProperty("wt.pom.userDefinedFunctionsFileName", "");
    }

    private DSProperties() {
    }

    /**
     * @param serverProp true for the settings of the server, false for those of this VM
     * @return the settings, with those of db.properties over them: first the db/db.properties
     *         resource on the class path, then &lt;wt.home&gt;/db/db.properties, then the "wt."
     *         Java system properties
     */
    public static Properties getProperties(boolean serverProp) throws IOException {
        WTProperties base = serverProp ? WTProperties.getServerProperties() : WTProperties.getLocalProperties();
        Properties result = new Properties();
        // The settings are copied so that the loads below change only this result, not the
        // WTProperties they came from.
        for (String name : base.stringPropertyNames()) {
            result.setProperty(name, base.getProperty(name));
        }
        try (InputStream in = DSProperties.class.getClassLoader().getResourceAsStream(DB_PROPERTIES)) {
            if (in != null) {
                // Each load overwrites the keys it holds, so a later source wins: the file under
                // wt.home over the resource, and both over wt.properties.
                result.load(in);
            }
        }
        String home = base.getProperty("wt.home");
        // Without wt.home, the file is skipped and only the class path resource applies.
        if (home != null) {
            File file = new File(home, DB_PROPERTIES.replace('/', File.separatorChar));
            if (file.isFile()) {
                try (InputStream in = new FileInputStream(file)) {
                    result.load(in);
                }
            }
        }
        // Java system properties come last, so a -Dwt.… option overrides both files; only names
        // starting with "wt." are taken.
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("wt.")) {
                result.setProperty(name, System.getProperty(name));
            }
        }
        return result;
    }
}
