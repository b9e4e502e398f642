/*
 * Console entry point for the SCM client: main initializes WTContext, creates the command,
 * redirects the CRLogger output to the console, and passes the raw arguments to the inherited
 * WncCMD execute. getLookupKey supplies this class's name as the lookup key for that base class.
 */
package wt.scm.client;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.varia.LevelRangeFilter;

import wt.facade.cli.CRLogger;
import wt.facade.cli.WncCMD;
import wt.util.WTContext;

public class SCMCMD extends WncCMD {
    
    protected String getLookupKey()
    {
        return "wt.scm.client.SCMCMD";
    }
    
    public static void main(String[] args) {
        
        WTContext.init(new String[0], true);
        
        SCMCMD scmCmd = new SCMCMD();        
        // Logging is reconfigured before execute so messages logged while a command runs reach
        // these console appenders.
        configureConsoleLogging();
        scmCmd.execute(args);       
    }    
    
    /**
     * Routes log output to the console: warnings and errors to System.err,
     * debug and info messages to System.out.
     */
    private static void configureConsoleLogging() {
        CRLogger compPartLogger = CRLogger.getInstance();
        // Dropping existing appenders first keeps any earlier configuration from printing each
        // message a second time.
        compPartLogger.getLogger().removeAllAppenders(); 

        PatternLayout pl = new PatternLayout("%m%n");
        ConsoleAppender cAppender = new ConsoleAppender(pl);  
        cAppender.setThreshold(Level.WARN);
        cAppender.setTarget("System.err");
        // activateOptions applies the target chosen above, so it has to follow setTarget.
        cAppender.activateOptions();
        compPartLogger.getLogger().addAppender(cAppender);  

        cAppender = new ConsoleAppender(pl);
        cAppender.setTarget("System.out");

        // The stdout appender has no threshold, so this filter keeps WARN and above off
        // System.out, where they would duplicate System.err.
        LevelRangeFilter filter = new LevelRangeFilter();
        filter.setLevelMin(Level.DEBUG);
        filter.setLevelMax(Level.INFO);
        cAppender.addFilter(filter);

        cAppender.activateOptions();
        compPartLogger.getLogger().addAppender(cAppender);
    }

}
