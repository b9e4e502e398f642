/*
 * Builds a tab-delimited report of how many versioned objects use each combination of object type,
 * series and revision, followed by the stored sort order of revision values for each series. The
 * command-line main and revisionUsageReportToString both check that the principal is a site
 * administrator, then call queryDBForReportData, which clears and refills five parallel static
 * lists that the two print methods then read. queryForRevisions must run before queryForSortIds,
 * because revision rows fill indexes 0 to revisionReportSize-1 and sort rows follow them, which is
 * where printSortIdReport starts reading. The report goes either to standard output or into a
 * returned string.
 */
package wt.vc;

import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import wt.introspection.ClassInfo;
import wt.method.MethodContext;
import wt.org.WTPrincipal;
import wt.pom.DataServicesRegistry;
import wt.pom.EmptyTableManager;
import wt.session.SessionHelper;
import wt.util.WTContext;
import wt.util.WTException;

public class RevisionUsageReport {
    private static final String CLASS_NAME =  RevisionUsageReport.class.getName();
    private static final String DELIM = "\t";
    private static final String ESC = "\'";
    /**
     * Written before revision and sort values, so each one starts with an apostrophe, the usual
     * spreadsheet marker for text; a value such as 01 then keeps its leading zero on import.
     */
    private static final String DELIM_ESC = DELIM + ESC;
    
    /**
     * These five lists are kept the same length and read by one shared index; each query fills the
     * columns it lacks with null so a row's entries stay aligned.
     */
    private static final List classNames = new ArrayList();
    private static final List seriesNames = new ArrayList();
    private static final List revisionIds = new ArrayList();
    private static final List sortIds = new ArrayList();
    private static final List counts = new ArrayList();
    /**
     * Number of revision rows at the front of the lists; the sort-ID rows start at this index.
     */
    private static int revisionReportSize = 0;
    private static int sortIdReportSize = 0;
    private static boolean showQuery = false;
    
    //----- wt.vc Revision Report Query
    private static final String VERSIONED_TABLE_NAME = "#VTN#";
    private static final String MASTERED_TABLE_NAME = "#MTN#";
    private static final String CLASSNAME_COLUMN = "classnameA2A2";
    private static final String SERIES_COLUMN = "series";
    private static final String REVISION_COLUMN = "versionIdA2versionInfo";
    private static final String MASTER_REF_COLUMN = "idA3masterReference";
    private static final String MASTER_ID_COLUMN = "idA2A2";
    private static final String GROUPING_COLUMNS = "V.classnameA2A2, M.series, V.versionIdA2versionInfo";
    /**
     * The #VTN# and #MTN# placeholders are replaced with the base tables of a versioned class and
     * of its master class, and the join on the master reference groups revisions by master series.
     */
    private static final String REVISION_TEMPLATE = "SELECT V.classnameA2A2, M.series, V.versionIdA2versionInfo, COUNT(*) FROM #VTN# V, #MTN# M WHERE V.idA3masterReference = M.idA2A2 GROUP BY V.classnameA2A2, M.series, V.versionIdA2versionInfo";
    private static final String UNION = " UNION ALL ";
    /**
     * Appended once after all the UNION ALL parts, so it orders the combined result rather than
     * the last SELECT alone.
     */
    private static final String ORDER_BY = " ORDER BY classnameA2A2, series, versionIdA2versionInfo";
    
    //----- wt.series.SeriesSortValue Query
    private static final String SORT_TABLE_NAME = "#STN#";
    private static final String SORT_VALUE_CLASS_NAME = "wt.series.SeriesSortValue";
    private static final String SORT_SERIES_COLUMN = "uniqueSeriesName";
    private static final String SORT_REVISION_COLUMN = "value";
    private static final String SORT_VALUE_COLUMN = "sortId";
    private static final String SORT_VALUE_TEMPLATE = "SELECT uniqueSeriesName, value, sortId FROM #STN# ORDER BY uniqueSeriesName, sortId";
    
    /** The main method that program execution begins with.
     */
    public static void main(String args[]){
        // Options are matched without regard to case; -help prints usage and exits before any
        // login or query.
        for(int i=0; i<args.length; i++){
            String arg = args[i].toLowerCase();
            if(arg.equals("-showquery")){
                showQuery = true;
            }
            else if(arg.equals("-help")){
                printHelp();
                System.exit(0);
            }
        }
        
        try{
            //All output to std out should be saved
            PrintStream out = System.out;
            boolean loginSuccess = false;
            try{
                try {//Prevent output from other classes during startup
                    // Startup code may print to System.out, which is usually redirected to the
                    // report file, so that output goes to stderr until the report itself is
                    // printed.
                    System.setOut(System.err);
                }catch(Throwable ex){}
                WTContext.init(args);
                System.err.println("Please log in as a site administrator...");

                WTPrincipal principal = SessionHelper.manager.getPrincipal();
                loginSuccess = loginAsAdministrator(principal);

                if(loginSuccess){//No reason to query if not authenticated
                    queryDBForReportData(true);
                }
            } finally {
                try {//Return to std out
                    // Restored in finally so the report can still reach stdout even if login or
                    // the query throws.
                    System.setOut(out);
                }catch(Throwable ex){}
            }
            if(loginSuccess){//No reason to print report if not authenticated
                // false makes the print methods write each line straight to System.out and return
                // null.
                printRevisionReport(false);
                System.out.println();
                printSortIdReport(false);
            }else{
                System.err.print("\nError: Invalid login\n");
            }
        }catch(Throwable tex){ tex.printStackTrace(); }
        System.exit(0);
    }
    
    /** Perform the database queries to get the report data.
     */
    private static void queryDBForReportData(boolean localPropertiesExist) throws Exception, SQLException{
        //Discard data left over from an earlier report
        classNames.clear();
        seriesNames.clear();
        revisionIds.clear();
        sortIds.clear();
        counts.clear();
        // true takes the standalone path in getDBConnection, which builds its own method context
        // instead of using a pooled connection.
        Connection conn = getDBConnection(localPropertiesExist);
        queryForRevisions(conn);
        queryForSortIds(conn);
        conn.close();
    }
    
    /** The main method for accessing this through a method server.
     */
    public static String revisionUsageReportToString(WTPrincipal principal)
    throws WTException{
        String retStr = "";
        try{
            StringBuilder sb = new StringBuilder();
            
            if(loginAsAdministrator(principal)){
                // The lists and row counts are static and shared, so a concurrent call could clear
                // or append rows between this call's query and its printing; locking the class
                // keeps each fill-and-print together.
                synchronized(RevisionUsageReport.class){
                    queryDBForReportData(false);
                    sb.append(printRevisionReport(true));
                    sb.append(" \n");
                    sb.append(printSortIdReport(true));
                    retStr = sb.toString();
                }
            } else {// Authentication failed
                throw new WTException("Error: Invalid login");
            }
        }catch(Throwable tex){
            tex.printStackTrace();
            throw new WTException(tex);
        }
        return retStr;
    }
    
    /**
     * Checks administrator rights in the exchange container; any exception is printed and counted
     * as a failed login.
     */
    private static boolean loginAsAdministrator(WTPrincipal principal){
        try{
            return wt.inf.container.WTContainerHelper.service.isAdministrator
                (wt.inf.container.WTContainerHelper.getExchangeRef(), principal, true);
        }catch(Exception ex){
          ex.printStackTrace();
          return false;
        }
    }
    
    //---------------------- Revision Query ------------------------
    /** Query the database for versioned and mastered objects and use the
     *  foreign keys to return data for the report.
     */
    private static void queryForRevisions(Connection conn) throws Exception{
        // Reset here so that rows from an earlier run are not counted again.
        revisionReportSize = 0;
        String query = null;
        if(showQuery) System.out.println();
        // Builds one grouped SELECT for each valid Versioned subclass, taking the mastered table
        // from the class on the other side of its master role.
        Vector classes = wt.pds.DatabaseInfoUtilities.getValidSubClassInfos(Versioned.class);
        for(Object obj : classes){
            ClassInfo childClassInfo = (ClassInfo)obj;
            Class childClass = childClassInfo.getBusinessClass();
            Class parentClass = wt.introspection.WTIntrospector.getClassInfo(childClass)
                .getOtherSideRole("master").getValidClass();
            
            // For two subclasses A and B, the final query is SELECT for A, UNION ALL, SELECT for
            // B, then ORDER_BY.
            String tmp = REVISION_TEMPLATE.replaceFirst(VERSIONED_TABLE_NAME, wt.pds.DatabaseInfoUtilities.getBaseTableName(childClass));
            tmp = tmp.replaceFirst(MASTERED_TABLE_NAME, wt.pds.DatabaseInfoUtilities.getBaseTableName(parentClass));
            if(query == null){
                query = tmp;
            } else {
                query += UNION + tmp;
                if(showQuery) System.out.println(UNION);
            }
            if(showQuery) System.out.println(tmp);
        }
        query += ORDER_BY;
        
        PreparedStatement stmt = conn.prepareStatement(query);
        ResultSet results = stmt.executeQuery();
        while(results.next()){
            classNames.add(results.getString(1));
            seriesNames.add(results.getString(2));
            revisionIds.add(results.getString(3));
            // The count comes back as a BigDecimal; the sort-ID column gets null so all five lists
            // grow by one.
            counts.add(results.getBigDecimal(4));
            sortIds.add(null);
            revisionReportSize++;
        }
        results.close();
    }
    
    //---------------------- Sort ID Query -------------------------
    private static void queryForSortIds(Connection conn) throws Exception{
        sortIdReportSize = 0;
        // If the sort-value class can't be loaded, sortIdReportSize stays 0 and the sort report
        // prints that there is no data.
        Class klass = null;
        try{
            klass = Class.forName(SORT_VALUE_CLASS_NAME);
        }catch(ClassNotFoundException ex){
            return;
        }
        String query = SORT_VALUE_TEMPLATE.replaceFirst("#STN#", wt.pds.DatabaseInfoUtilities.getBaseTableName(klass));
        PreparedStatement stmt = conn.prepareStatement(query);
        ResultSet results = stmt.executeQuery();
        while(results.next()){
            seriesNames.add(results.getString(1));
            revisionIds.add(results.getString(2));
            sortIds.add(results.getString(3));
            // The null type and count keep these rows aligned with the revision rows that come
            // before them.
            classNames.add(null);
            counts.add(null);
            sortIdReportSize++;
        }
        results.close();
    }

    private static Connection getDBConnection(boolean localPropertiesExist)
    throws Exception{
        // The standalone path changes local properties, creates a method context with a
        // SimpleAuthenticator and sets up the DEFAULT data service before taking the underlying
        // JDBC connection.
        if(localPropertiesExist){//From stand alone client, pre auth, build the context
            wt.method.RemoteMethodServer.ServerFlag = true;
            wt.util.WTProperties props = wt.util.WTProperties.getLocalProperties();
            props.put("wt.cache.rmi.disabled", "true");
            props.put("wt.access.enforce", "false");
            MethodContext context = new wt.method.MethodContext(java.net.InetAddress.getLocalHost().getHostName(), new wt.auth.SimpleAuthenticator());
            DataServicesRegistry registry = new DataServicesRegistry();
            registry.getPdsFor("DEFAULT");
            EmptyTableManager.disable();
            return ((wt.pom.WTConnection)context.getConnection()).getConnection();
        }else{//From method server, get the connection from the pool
            DataServicesRegistry registry = new DataServicesRegistry();
            // Inside a method server the connection comes from the DEFAULT data service's pool.
            return registry.getPdsFor("DEFAULT").getDataSource().getConnection();
        }
    }
    
    //---------------------- Printing ------------------------------
    /** Print the data for revisions.
     */
    private static String printRevisionReport(boolean stringReturn) throws Exception{
        StringBuilder out = null;
        if(stringReturn) out = new StringBuilder();
        
        // With no revision rows only a single message line is printed, with no header.
        if(revisionReportSize == 0){
            out = print("No Revision Usage data", out);
            
        }else{
            out = print("Object Type" + DELIM + "Series Name" +
                DELIM + "Revision ID" + DELIM + "Count", out);
            
            for(int i=0; i<revisionReportSize; i++){
                // Example row: a type name, tab, series name, tab, apostrophe then A, tab, 5.
                out = print(classNames.get(i) + DELIM + seriesNames.get(i) + DELIM_ESC +
                    revisionIds.get(i) + DELIM + counts.get(i),out);
            }
        }
        // Returns null whenever stringReturn is false, because the lines have already been written
        // to stdout.
        return stringReturn && (out != null)? out.toString() : null;
    }
    
    /** Print the data for sort ids.
     */
    private static String printSortIdReport(boolean stringReturn) throws Exception{
        StringBuilder out = null;
        if(stringReturn) out = new StringBuilder();
        
        if(sortIdReportSize == 0){
            out = print("No Sort ID data", out);
            
        }else{
            out = print(DELIM + "Series Name" + DELIM  + 
                "Revision ID" + DELIM + "Sort ID", out);
            // Sort rows start right after the revision rows, at index revisionReportSize.
            for(int i=revisionReportSize; i<revisionReportSize+sortIdReportSize; i++){
                // Each row starts with an empty first column so the series, revision and sort
                // values line up under the same columns as in the revision report.
                out = print(DELIM + seriesNames.get(i) + DELIM_ESC +
                    revisionIds.get(i) + DELIM_ESC + sortIds.get(i), out);
            }
        }
        
        return stringReturn && (out != null)? out.toString() : null;
    }
    
    /**
     * A null builder means write the line to System.out; the builder is returned unchanged so
     * callers can keep assigning it.
     */
    private static StringBuilder print(String out, StringBuilder sb){
        if(sb != null){
            sb.append(out + "\n");
        } else{
            System.out.println(out);
        }
        return sb;
    }
    
    /** Print the program description and command line options.
     */
    private static void printHelp(){
        // Help goes to stderr so it doesn't end up in a redirected report file.
        System.err.println("\nCreate a report of the series names and revision values used by objects in");
        System.err.println("the database.  The output should be redirected to a text file where it can be ");
        System.err.println("opened directly by any spreadsheet software that imports tab-delimited files.\n");
        System.err.println("Usage: java " + CLASS_NAME + " [-help] [-showQuery] > reportdata.txt");  
    }
}
