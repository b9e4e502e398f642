package wt.wvs;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;
import org.apache.log4j.PropertyConfigurator;

import wt.access.AccessControlled;
import wt.content.ContentHolder;
import wt.identity.DisplayIdentity;
import wt.identity.IdentityFactory;
import wt.log4j.LogR;

/*
 * This class serves as a wrapper to the log4j logging classes. The intention
 * is to provide a standard interface to logging and standard logging groups.
 */
@SuppressWarnings("deprecation")
public final class WVSLogger {
	private static String newline = System.getProperty("line.separator");
	
	private Logger logger;

	// The prefix names for different groups of log messages.
	public static final String PUBLISH_GROUP = "wt.wvs.publish";
	public static final String PRINT_GROUP = "wt.wvs.print";
	public static final String CLASH_GROUP = "wt.wvs.clash";
	public static final String LOADER_GROUP = "wt.wvs.loader";
	public static final String CONTENT_GROUP = "wt.wvs.content";
	public static final String WORKERAGENT_GROUP = "wt.wvs.workeragent";
	public static final String FTP_GROUP = "wt.wvs.ftp";
	public static final String CAPTUREDATA_GROUP = "capturedata";

	public static final String UI_GROUP = "wt.wvs.ui";
	public static final String UI_BATCHPRINT_GROUP = "wt.wvs.ui.batchprint";
	public static final String UI_REPSANDMARKUPS_GROUP = "wt.wvs.ui.repsandmarkups";
	public static final String UI_PUBLISHMONITOR_GROUP = "wt.wvs.ui.publishmonitor";

	public static final String SCHEDULE_GROUP = "wt.wvs.schedule";

	public static final String PRODUCTVIEW_GROUP = "wt.wvs.creoview";
	public static final String REPRESENTATION_GROUP = "wt.wvs.representation";
	public static final String VIEWMARKUP_GROUP = "wt.wvs.viewmarkup";

	public static final String PUBLISH_RULES_GROUP = "wt.wvs.publishrules";
	
	public static final String PREFERENCE_RULES_GROUP = "wt.wvs.preference";

    private WVSLogger(Logger logger) {
        this.logger = logger;
    }

    /**
     * getLogger
     * Get a logger with a specific name.
     */
    public static WVSLogger getLogger(String loggerName) {
    	return new WVSLogger(LogR.getLogger(loggerName));
    }

    /**
     * getLogger
     * Get a logger by concatenating a group prefix to a loggerName.
     * i.e.  logger = WVSLogger.getLogger( "MyLogger", WVSLogger.PUBLISH_GROUP ).
     * Make sure to use the group names defined by this class.
     */
    public static WVSLogger getLogger(String loggerName, String group) {
        // For example "MyLogger" with PUBLISH_GROUP gives the logger "wt.wvs.publish.MyLogger".
        return getLogger( group + "." + loggerName );
    }

    /**
     * getLogger
     * Get a logger from Class name, but remove any package information.
     * i.e. logger = WVSLogger.getLogger( this.getClass(), WVSLogger.PUBLISH_GROUP ).
     * Make sure to use the group names defined by this class.
     */
    public static WVSLogger getLogger(Class<?> clas, String group) {
    	// Just get class name and remove package information.
        return getLogger( group + "." + clas.getSimpleName() );
    }

    /**
     * getLogger
     * Get a logger with no group name and the full class package name.
     * i.e. logger = WVSLogger.getLogger( this.getClass() ).
     */
    public static WVSLogger getLogger(Class<?> clas) {
        // Uses the full package name, so these loggers sit outside the group hierarchy.
        return getLogger( clas.getName() );
    }

    /**
     * log
     * Aggregate methods to send messages to logger 
     */
    
    public void log( Priority priority, Object message ) {
    	// A Throwable passed as the message is logged with its own message text and its stack
    	// trace.
    	if ( message instanceof Throwable ) {
    		logger.log( priority, ((Throwable)message).getMessage(), ((Throwable)message) );
    	}
    	else {
    		logger.log( priority, message );
    	}
    }
    public void log( Priority priority, Object message, Throwable t ) {
    	logger.log( priority, message, t );
    }

    public void info( Object s ) {
    	log(Level.INFO, s);
    }
    public void info( Object s, Throwable t ) {
    	log(Level.INFO, s, t);
    }

    public void debug( Object s ) {
    	log(Level.DEBUG, s);
    }
    public void debug( Object s, Throwable t ) {
    	log(Level.DEBUG, s, t);
    }

    public void error( Object s ) {
    	log(Level.ERROR, s);
    }
    public void error( Object s, Throwable t ) {
    	log(Level.ERROR, s, t);
    }

    public void fatal( Object s ) {
    	log(Level.FATAL, s);
    }
    public void fatal( Object s, Throwable t ) {
    	log(Level.FATAL, s, t);
    }

    public void trace( Object s ) {
    	log(Level.TRACE, s);
    }
    public void trace( Object s, Throwable t ) {
    	log(Level.TRACE, s, t);
    }

    public void warn( Object s ) {
    	log(Level.WARN, s);
    }
    public void warn( Object s, Throwable t ) {
    	log(Level.WARN, s, t);
    }
  

    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    public boolean isInfoEnabled() {
        return logger.isInfoEnabled();
    }

    public boolean isTraceEnabled() {
        return logger.isTraceEnabled();
    }

    // Sets the level of the wrapped logger.
    public void setLevel(Level level) {
    	logger.setLevel(level);
    }

    public Level getLevel() {
    	return logger.getLevel();
    }

    public Level getEffectiveLevel() {
    	return logger.getEffectiveLevel();
    }

    public String getName() {
        return logger.getName();
    }

    public void debugVars(String msgIn, String names, Object[] vars) {
        logVars( logger, Level.DEBUG, msgIn, names, vars );
    }

    public void debugVars(String names, Object[] vars) {
        logVars( logger, Level.DEBUG, null, names, vars );
    }

    public void debugVars(Object[] vars) {
        logVars( logger, Level.DEBUG, null, null, vars );
    }

    public void traceVars(String msgIn, String names, Object[] vars) {
        logVars( logger, Level.TRACE, msgIn, names, vars );
    }

    public void traceVars(String names, Object[] vars) {
        logVars( logger, Level.TRACE, null, names, vars );
    }

    public void traceVars(Object[] vars) {
        logVars( logger, Level.TRACE, null, null, vars );
    }

    public void traceMethodEntryVars(String names, Object[] vars) {
        logVars( logger, Level.TRACE, "Enter", names, vars );
    }

    public void traceMethodEntryVars(Object[] vars) {
        logVars( logger, Level.TRACE, "Enter", null, vars );
    }

    public void traceMethodExitVars(String names, Object[] vars) {
        logVars( logger, Level.TRACE, "Exit", names, vars );
    }

    public void traceMethodExitVars(Object[] vars) {
        logVars( logger, Level.TRACE, "Exit", null, vars );
    }

    /**
     * Does nothing when the logger, priority or vars is null; every variable is logged even when
     * the level is disabled, since no level check is made here.
     */
    public static void logVars(Logger logger, Priority priority, String msgIn, String names, Object[] vars ) {
    	if ( logger == null || priority == null || vars == null ) {
    		return;
    	}
		String nameIndent = "";
		// With a heading, the heading is logged first and each variable line is indented three
		// spaces under it.
		if ( msgIn !=null ) {
			logger.log(priority, msgIn);
			nameIndent = "   ";
		}
		// Use the comma separated names only if there is one per variable
		String[] nameArray = null;
		if ( names != null ) {
			nameArray = names.split(",");
			// Names are used only when their count matches the variables; "a,b" with three vars
			// falls back to lowercase class names, e.g. "string=...". Names are not trimmed, so a
			// space after a comma is kept.
			if ( nameArray.length != vars.length )
				nameArray = null;
		}
		for ( int i = 0; i < vars.length; ++i ) {
			Object obj = vars[i];
			StringBuffer var = new StringBuffer();
			var.append(nameIndent);
			if ( nameArray != null )
				var.append(nameArray[i]);
			else
				var.append( obj == null ? "null" : getBaseClassName(obj).toLowerCase() );
			var.append("=");
			var.append( obj == null ? "null" : obj.toString() );
			String displayString = null;
			try {
				// Object may be null or have no display identity
				DisplayIdentity displayIdentity = IdentityFactory.getDisplayIdentity(obj);
				if ( displayIdentity != null )
					displayString = displayIdentity.toString();
			}
			catch( Exception e ) {
				displayString = null;
			}
			// The display identity is appended in brackets only when it is not blank, e.g.
			// "part=... [Bolt]".
			if ( displayString != null && displayString.trim().length() > 0 ) {
				var.append(" [");
				var.append(displayString);
				var.append("]");
			}
			logger.log(priority, var);
		}
    }
    
    
    /**
     * setLevel
     *   Used to set a specified log level for the logger of the given name,
     *   i.e. a Class package namespace or group name.
     */
    public static void setLevel(Level newLevel, String loggerName) {
    	// A null level is ignored, leaving the current level unchanged.
    	if ( newLevel != null )
    		LogR.getLogger( loggerName ).setLevel(newLevel);
    }	

    /**
     * setLevel
     *   Used to set a log level given by name for the logger of the given name.
     */
    public static void setLevel(String newLevel, String loggerName) {
    	if ( newLevel != null )
    		WVSLogger.setLevel( Level.toLevel(newLevel), loggerName);
    }

    /**
     * initializeLog4jConfigurationForClient()
     *   This is so Client logging can work when it is run in a client process space from the command line.
     */	
	public static void initializeLog4jConfigurationForClient() {
		// Set up a simple configuration that logs on the console.
		Properties props = new Properties();
		// Fallback used when no log4j.properties is found or it cannot be read: ERROR and above to
		// the console.
		props.put("log4j.rootLogger", "ERROR, stdout");
		props.put("log4j.appender.stdout", "org.apache.log4j.ConsoleAppender");
		props.put("log4j.appender.stdout.layout", "org.apache.log4j.SimpleLayout");

		try {
			// An explicit log4j.configuration system property wins; then nothing is configured
			// here.
			if ( System.getProperty("log4j.configuration") == null ) {
				InputStream log4jStream = ClassLoader.getSystemResourceAsStream("log4j.properties");
				if (log4jStream != null) {
					Properties log4jProps = new Properties();
					log4jProps.load( log4jStream );
					PropertyConfigurator.configure(log4jProps);
				}
				else
					PropertyConfigurator.configure(props);
			}
		}
		catch (IOException e) { PropertyConfigurator.configure(props); }
	}
    
    
	// Helper Methods - get a class object and resolve its simple class name
    private static String getBaseClassName(Object obj) {
    	return getBaseClassName( obj.getClass() );
    }
    
    private static String getBaseClassName(Class<?> clas ) {
		String name = clas.getName();
		// For example "java.lang.String" gives "String"; a nested class keeps its "$" part, as in
		// "Outer$Inner".
		String[] parts = name.split("\\.");
		return parts[parts.length -1];
    }

    
    // ContentHolder and ACL utility methods
	public void traceContents(ContentHolder holder) {
		String content = WVSLoggerHelper.getContents(holder);

		// The leading line separator starts the multi-line dump on a fresh line after the log
		// prefix.
		logger.trace(newline + content);
	}

	public void traceAcl(AccessControlled obj) {
		String aclText = WVSLoggerHelper.getAcl(obj);
		logger.trace(newline + aclText);
	}
    
}
