/*
 * Reports how many workflow records carry a process context that holds a variable whose value
 * cannot be loaded because a listed class is missing. The command-line entry runs in the client
 * and asks the method server to run findProcesses there. That method walks every concrete,
 * persistable descendant of WfExecutionObject whose table has a CONTEXT column, reads the context
 * of matching rows, and hands each to iterateContext to test its variables. The static flags read
 * from local properties decide whether tables are scanned at all and whether the SQL is printed.
 */
package wt.workflow.utility;

import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Hashtable;

import wt.fc.ObjectNoLongerExistsException;
import wt.fc.PersistenceHelper;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospector;
import wt.method.MethodContext;
import wt.method.RemoteAccess;
import wt.method.RemoteMethodServer;
import wt.pds.WTResultSet;
import wt.pom.Transaction;
import wt.pom.WTConnection;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTRuntimeException;
import wt.workflow.engine.ProcessData;
import wt.workflow.engine.WfContainer;
import wt.workflow.engine.WfExecutionObject;
import wt.workflow.engine.WfVariable;

public class FindProcessesByVariableType implements RemoteAccess {
  public static String CLASSNAME = "wt.workflow.utility.FindProcessesByVariableType" ;

  /**
   * Read from wt.workflow.migrateAllProcesses (default false); while false, findProcesses never
   * runs a query.
   */
  private static boolean MIGRATE_ALL_WFLS;

  private static WTProperties properties = null;
  /**
   * The initializer replaces this with wt.workflow.migrate.verbose, whose default is false, so the
   * initial true never takes effect; it only gates printing of each SQL statement.
   */
  private static boolean VERBOSE = true ;
  /**
   * Any failure reading properties becomes an ExceptionInInitializerError, which leaves the class
   * unusable in this JVM.
   */
  static
  {
    try
    {
      properties = WTProperties.getLocalProperties() ;
      VERBOSE =  properties.getProperty("wt.workflow.migrate.verbose", false ) ;
      MIGRATE_ALL_WFLS =  properties.getProperty("wt.workflow.migrateAllProcesses", false);
    }
    catch (Throwable t)
    {
      System.out.println("Exception in initializer");
      t.printStackTrace(System.err);
      throw new ExceptionInInitializerError(t);
    }
  }
  /**
   * Static and reassigned on each findProcesses call, so concurrent calls on one server share and
   * overwrite these values.
   */
  private static Connection connection = null;
  private static boolean isOracleDatabase = true;

  public FindProcessesByVariableType(String p[]) {
    try {
      System.out.println("FindProcessesByVariableType : started execution ... ");
      SessionHelper.manager.setAdministrator();
      // The named method runs on the method server with no arguments, and its Integer result is
      // the count of matching records.
      int retValue = ((Integer)RemoteMethodServer.getDefault().invoke("findProcesses", CLASSNAME,null,null,null)).intValue();
      System.out.println("FindProcessesByVariableType : executed successfully.  :: " + retValue);
    }catch (RemoteException e) {
      System.out.println("FindProcessesByVariableType : RemoteException is being thrown.....see MethosServer logs.");
      e.printStackTrace();
    }catch (InvocationTargetException e) {
      System.out.println("FindProcessesByVariableType : InvocationTargetException is being thrown.....see MethosServer logs.");
      e.printStackTrace();
    }catch (Exception e) {
      System.out.println("FindProcessesByVariableType : Exception is being thrown.....see MethosServer logs.");
      e.printStackTrace();
    }
  }

  /**
   * Server side method
   */
  public static int findProcesses() throws Exception {
    int pCnt = 0;
    String sqlstatement = null;
    ClassInfo classInfo = null;

    ClassInfo targetClassInfo =WTIntrospector.getClassInfo(WfExecutionObject.class);
    // Each descendant is checked against its own table; abstract or non-persistable ones are
    // skipped below.
    ClassInfo[] classInfoArr = targetClassInfo.getDescendentInfos();

    Statement statement = null;
    ResultSet resultSet = null;
    Hashtable columns = null;
    WTResultSet wtResultSet = null;
    boolean hasContext = false;

    connection = ((WTConnection)MethodContext.getContext().getConnection()).getConnection();
    isOracleDatabase = connection.getMetaData().getDatabaseProductName().toLowerCase().contains("oracle")?true:false;

    DatabaseMetaData dbMetaData = connection.getMetaData();
    String userName = dbMetaData.getUserName();
    String contextColumn = "CONTEXT";
    String blobContextColumn = "BLOB$CONTEXT";
    ProcessData contextData = null;

    for ( int i = 0; i < classInfoArr.length; i++) {
       classInfo = classInfoArr[i];
       hasContext = false;
       if ( classInfo.isConcrete() && classInfo.isPersistable()) {
         Class myClass = classInfo.getConcreteClass();
         String strClassName = classInfo.getClassname();
         // The table name is the unqualified class name, e.g. wt.workflow.work.WfAssignedActivity
         // gives WfAssignedActivity.
         String strTableName = strClassName.substring(strClassName.lastIndexOf(".")+1,strClassName.length());

         //Check if there's a context column in this table, named in the case the database stores
         boolean lowerCase = dbMetaData.storesLowerCaseIdentifiers();
         // Metadata lookups match identifiers exactly, so both table and column names are folded
         // to the case the database stores, e.g. WFASSIGNEDACTIVITY and CONTEXT.
         ResultSet cols = dbMetaData.getColumns(null, connection.getSchema(),
             lowerCase ? strTableName.toLowerCase() : strTableName.toUpperCase(), lowerCase ? "context" : "CONTEXT");
         if ( cols.next() ) {
           hasContext = true;
         }
         if (hasContext) {
            // When wt.workflow.migrateAllProcesses is false, the method stops at the first table
            // with a context column and returns 0.
            if(!MIGRATE_ALL_WFLS) {
              System.out.println("Please set wt.property --> wt.workflow.migrateAllProcesses=true");
              return pCnt;
            } else {
              /** -- ITERATE OPEN PROCESSES -- **/
              if ( WfContainer.class.isAssignableFrom(myClass) ) { /* For Process Objects */
                // Every container class reads WFPROCESS instead of its own table, and only rows
                // whose state begins with OPEN.
                sqlstatement = "SELECT IDA2A2, CONTEXT, BLOB$CONTEXT, NAME FROM WFPROCESS WHERE STATE LIKE 'OPEN%'";

              } else { /* For non Process HLI Objects */
                // Selects rows that are open, plus completed-executed rows whose parent process is
                // still open.
                sqlstatement ="SELECT IDA2A2, CONTEXT, BLOB$CONTEXT, NAME FROM "
                  + strTableName + " " +
                      "WHERE " +
                      "((STATE LIKE 'OPEN%') OR " +
                      "(STATE LIKE 'CLOSED_COMPLETED_EXECUTED' " +
                      "AND IDA2A2 IN (SELECT IDA2A2 FROM " + strTableName + " " +
                      "WHERE IDA3PARENTPROCESSREF IN " +
                      "(SELECT IDA2A2 FROM WFPROCESS WHERE STATE " +
                      "LIKE 'OPEN%'))))";

              }
            }

              // Runs only for a class whose table has a context column.
              if (VERBOSE)
                System.out.println( "sqlstatement = " + sqlstatement );

              statement = connection.createStatement();
              resultSet = statement.executeQuery( sqlstatement);
              // Keys map to the SELECT positions: IDA2A2 is read as OID at 1, CONTEXT at 2 and
              // BLOB$CONTEXT at 3; NAME at 4 is not mapped.
              columns = new Hashtable(1);
              columns.put("OID", new Integer(1));
              columns.put(contextColumn, new Integer(2));
              columns.put(blobContextColumn, new Integer(3));
              wtResultSet = new WTResultSet( resultSet, columns);

              Transaction trs = new Transaction();
              try {
                trs.start();
                while ( wtResultSet.next()) {
                  long oid = wtResultSet.getLong("OID");
                  // The inline reader takes the context from either the CONTEXT or the
                  // BLOB$CONTEXT column; rows with no context are skipped.
                  contextData = (ProcessData)wtResultSet.getInlineObject(contextColumn, blobContextColumn);
                  if (contextData !=null) {
                      if (iterateContext(contextData)) {
                        pCnt++;
                        System.out.println("Found object with unloadable variable, OID :: " + oid + " in " + strTableName);
                      }
                  }

            }
            // Clearing trs after commit keeps the finally block from rolling back work that has
            // already committed.
            trs.commit(); trs = null;
         }finally {
            if (trs != null) trs.rollback();
         }
         wtResultSet.close();
      resultSet.close();
      statement.close();
         }

      }
     }

    return pCnt;
  }

  /**
   * Returns true as soon as one variable's value fails with a missing class of the listed name,
   * and false when every variable loads or only refers to deleted objects; any other failure is
   * rethrown as a WTException.
   */
  public static boolean iterateContext(ProcessData contextData) throws WTException {
    System.out.println("iterateContext IN...");
    boolean result = false;

    Class myVarClass= null;
    WfVariable[] contextVars = contextData.getVariableList();
    // A context with no variables cannot match.
    if (contextVars == null) return false;
    if (contextVars.length <=0) return false;
    for ( int idx = 0; idx < contextVars.length; idx++) {
      String varTypeName = contextVars[idx].getTypeName();
      try {
       myVarClass = contextVars[idx].getVariableClass();
      }
      catch (WTRuntimeException rtxn) {
    	  // If the variable's type class is missing, the type name is replaced by its persistence
    	  // mapping and the class lookup is retried once; a second failure propagates.
    	  if (rtxn.getNestedThrowable() instanceof ClassNotFoundException) {
        	  String mappedClassName = PersistenceHelper.getMappedClassname(varTypeName);
        	  contextVars[idx].setTypeName(mappedClassName);
        	  myVarClass = contextVars[idx].getVariableClass();
        	  System.out.println("Alternative class :: " + myVarClass);
          }
          else {
        	  throw new WTException(rtxn);
          }
       }

      try {
       // The value is fetched only to force it to load; the result itself is discarded.
       contextVars[idx].getValue();
      }
      catch (WTRuntimeException rtxn) {
    	  System.out.println("Runtime Exception found: ");
    	  rtxn.printStackTrace();
    	  boolean myResult = false;
    	  Throwable tempThrowable = rtxn.getNestedThrowable();
    	  // Walks the nested chain, because the cause can be wrapped in several WTRuntimeException
    	  // layers.
    	  while (tempThrowable != null) {
    		  if (tempThrowable instanceof ObjectNoLongerExistsException) {
        		  // A referenced object that was deleted is tolerated: the variable is skipped and
        		  // the loop moves to the next one.
        		  myResult = true;
        		  break;
        	  }
        	  else if (tempThrowable instanceof ClassNotFoundException) {
        		  // The exception's message carries the name of the class that could not be
        		  // found, which is compared against the listed name.
        		  String myVarClassName = tempThrowable.getMessage();
        		  System.out.println("myVarClassName :: " + myVarClassName);
            	  // Only this exact class name, ignoring case, counts as a match; any other
            	  // missing class falls through to the rethrow.
            	  if ( "com.objectspace.jgl.HashMap".equalsIgnoreCase(myVarClassName) ) {
              		  result = true;
              		  return result;
            		  }
            	  break;
              	  }
        	  else if (!(tempThrowable instanceof WTRuntimeException)) {
        		  // Any cause that is not a WTRuntimeException ends the walk, because it carries
        		  // no further nested throwable to follow.
        		  break;
        	  }
			  tempThrowable = ((WTRuntimeException) tempThrowable).getNestedThrowable();
    	  }
    	  // Reached for every failure except a deleted object, so unexpected errors stop the whole
    	  // scan.
    	  if (!myResult) throw new WTException(rtxn);
       }
    }
    System.out.println("iterateContext OUT...");
    return result;
  }

  public static void main(String p[]) {
    new FindProcessesByVariableType(p);
  }
}
